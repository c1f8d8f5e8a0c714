// Stand-in for Google Play services' fused location (FusedLocationProviderClient): the current
// location is the freshest fix any of Android's LocationManager providers knows, or null if none.
// The priority is not used: every provider is asked. The task fails if LocationManager refuses
// (SecurityException without location permission).
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import com.google.android.gms.tasks.CancellationToken;
import com.google.android.gms.tasks.Task;

public class FusedLocationProviderClient {
  private final LocationManager manager;

  FusedLocationProviderClient(Context context) {
    manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
  }

  public Task<Location> getCurrentLocation(int priority, CancellationToken token) {
    return new Task<>(() -> {
      Location best = null;
      for (String provider : manager.getProviders(true)) {
        Location fix = manager.getLastKnownLocation(provider);
        if (fix != null && (best == null || fix.getTime() > best.getTime())) {
          best = fix;
        }
      }
      return best;
    });
  }
}
