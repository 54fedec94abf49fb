// Stand-in for GCM Network Manager (not served): the service that runs scheduled tasks off the main thread.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

/**
 * Started by a task's alarm with the task's tag, it runs {@link #onRunTask} on a new thread; a
 * start without a tag asks it to schedule its tasks again ({@link #onInitializeTasks}). The
 * service stops itself once no run is left.
 */
public abstract class GcmTaskService extends Service {

    static final String EXTRA_TAG = "com.google.android.gms.gcm.stand_in.TAG";

    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private int mRunning;
    private int mLastStartId;

    public abstract int onRunTask(TaskParams params);

    /**
     * Schedules this service's tasks again, after they were lost.
     */
    public void onInitializeTasks() {
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        final String tag = intent == null ? null : intent.getStringExtra(EXTRA_TAG);
        mRunning++;
        mLastStartId = startId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    if (tag == null) {
                        onInitializeTasks();
                    } else {
                        Log.d("GcmTaskService", "Task " + tag + " ended with " + onRunTask(new TaskParams(tag)));
                    }
                } finally {
                    mMainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            if (--mRunning == 0) {
                                stopSelf(mLastStartId);
                            }
                        }
                    });
                }
            }
        }, "GcmTaskService " + tag).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
