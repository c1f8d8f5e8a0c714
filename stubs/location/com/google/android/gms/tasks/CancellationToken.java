// Stand-in for Google Play services' fused location (CancellationToken): the caller passes none,
// and the stand-in's tasks are not cancellable.
package com.google.android.gms.tasks;

public abstract class CancellationToken {
}
