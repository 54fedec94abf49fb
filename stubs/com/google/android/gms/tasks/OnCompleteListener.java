// Stand-in for Play services Tasks (kept small instead of play-services-tasks and its androidx tree): told when a Task completes.
package com.google.android.gms.tasks;

public interface OnCompleteListener<TResult> {
    void onComplete(Task<TResult> task);
}
