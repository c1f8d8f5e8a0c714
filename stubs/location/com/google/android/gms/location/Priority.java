// Stand-in for Google Play services' fused location (Priority): the accuracy asked of a fix.
package com.google.android.gms.location;

import android.location.LocationRequest;

public class Priority {
  public static final int PRIORITY_HIGH_ACCURACY = LocationRequest.QUALITY_HIGH_ACCURACY;
}
