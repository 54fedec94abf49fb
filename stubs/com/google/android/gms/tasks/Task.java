// Stand-in for Play services Tasks (kept small instead of play-services-tasks and its androidx tree): an already completed operation.
package com.google.android.gms.tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

/**
 * Created complete; listeners are called on the main thread.
 */
public class Task<TResult> {

    private final boolean mSuccessful;

    public Task(final boolean successful) {
        mSuccessful = successful;
    }

    public boolean isSuccessful() {
        return mSuccessful;
    }

    public Task<TResult> addOnCompleteListener(final Activity activity,
            final OnCompleteListener<TResult> listener) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.onComplete(Task.this);
            }
        });
        return this;
    }
}
