// Stand-in for GCM Network Manager (not served): schedules tasks with the framework's AlarmManager.
package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

/**
 * Each task gets an alarm whose PendingIntent starts the task's service with its tag; the request
 * code is the tag's hash, so a task scheduled again under the same service and tag replaces the
 * earlier alarm.
 */
public class GcmNetworkManager {

    public static final int RESULT_SUCCESS = 0;

    private final Context mContext;

    public static GcmNetworkManager getInstance(final Context context) {
        return new GcmNetworkManager(context.getApplicationContext());
    }

    private GcmNetworkManager(final Context context) {
        mContext = context;
    }

    public void schedule(final Task task) {
        final Intent intent = new Intent(mContext, task.mService)
                .putExtra(GcmTaskService.EXTRA_TAG, task.mTag);
        final PendingIntent operation = PendingIntent.getService(mContext, task.mTag.hashCode(), intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        task.setAlarm((AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE), operation);
    }
}
