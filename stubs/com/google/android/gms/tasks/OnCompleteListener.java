// Stand-in for Google Play services' com.google.android.gms.tasks.OnCompleteListener (play-services-tasks,
// not on Maven Central): told once when a Task completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
