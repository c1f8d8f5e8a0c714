// Stand-in for Google Play services' fused location (Task): runs its work on the main thread, as
// the location service answers there, then tells its listeners there.
package com.google.android.gms.tasks;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;

public class Task<T> {
  private final Handler main = new Handler(Looper.getMainLooper());
  private boolean successful;
  private T result;

  public Task(Callable<T> work) {
    main.post(() -> {
      try {
        result = work.call();
        successful = true;
      } catch (Exception e) {
        // A failed task has no result.
      }
    });
  }

  /** The work was posted first, so the listener runs once the task is complete. */
  public Task<T> addOnCompleteListener(OnCompleteListener<T> listener) {
    main.post(() -> listener.onComplete(this));
    return this;
  }

  public boolean isSuccessful() {
    return successful;
  }

  public T getResult() {
    return result;
  }
}
