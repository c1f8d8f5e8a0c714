// Stand-in for Google Play services' fused location (OnCompleteListener): told on the main thread
// when a Task completes.
package com.google.android.gms.tasks;

import androidx.annotation.NonNull;

public interface OnCompleteListener<T> {
  void onComplete(@NonNull Task<T> task);
}
