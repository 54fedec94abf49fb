// Stand-in for GCM Network Manager (not served): a task run once through AlarmManager.
package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.SystemClock;

/**
 * Runs once at the start of its execution window (seconds from scheduling).
 */
public class OneoffTask extends Task {

    private final long mWindowStartSeconds;

    OneoffTask(final Builder builder) {
        super(builder.mService, builder.mTag);
        mWindowStartSeconds = builder.mWindowStartSeconds;
    }

    @Override
    void setAlarm(final AlarmManager alarmManager, final PendingIntent operation) {
        alarmManager.set(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + mWindowStartSeconds * 1000, operation);
    }

    public static class Builder {
        Class<? extends GcmTaskService> mService;
        String mTag;
        long mWindowStartSeconds;

        public Builder setService(final Class<? extends GcmTaskService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(final String tag) {
            mTag = tag;
            return this;
        }

        public Builder setExecutionWindow(final long windowStartSeconds, final long windowEndSeconds) {
            mWindowStartSeconds = windowStartSeconds;
            return this;
        }

        /**
         * A task scheduled again under the same service and tag always replaces the pending one.
         */
        public Builder setUpdateCurrent(final boolean updateCurrent) {
            return this;
        }

        public OneoffTask build() {
            return new OneoffTask(this);
        }
    }
}
