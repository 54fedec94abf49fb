// Stand-in for GCM Network Manager (not served): a task that the stand-in scheduler runs through AlarmManager.
package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;

/**
 * A task names the {@link GcmTaskService} that runs it and the tag it is run with. The network,
 * charging and persistence requirements are accepted and not enforced.
 */
public abstract class Task {

    public static final int NETWORK_STATE_ANY = 1;

    final Class<? extends GcmTaskService> mService;
    final String mTag;

    Task(final Class<? extends GcmTaskService> service, final String tag) {
        mService = service;
        mTag = tag;
    }

    /**
     * Sets the alarm whose {@code operation} starts the task's service.
     */
    abstract void setAlarm(AlarmManager alarmManager, PendingIntent operation);
}
