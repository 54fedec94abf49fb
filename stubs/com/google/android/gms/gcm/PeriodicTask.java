// Stand-in for GCM Network Manager (not served): a task repeated every period through AlarmManager.
package com.google.android.gms.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.os.SystemClock;

/**
 * Runs every {@code period} seconds, first one period after it is scheduled; the flex is
 * accepted and left to the inexact repeating alarm.
 */
public class PeriodicTask extends Task {

    private final long mPeriodSeconds;

    PeriodicTask(final Builder builder) {
        super(builder.mService, builder.mTag);
        mPeriodSeconds = builder.mPeriodSeconds;
    }

    @Override
    void setAlarm(final AlarmManager alarmManager, final PendingIntent operation) {
        final long periodMillis = mPeriodSeconds * 1000;
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP,
                SystemClock.elapsedRealtime() + periodMillis, periodMillis, operation);
    }

    public static class Builder {
        Class<? extends GcmTaskService> mService;
        String mTag;
        long mPeriodSeconds;

        public Builder setService(final Class<? extends GcmTaskService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(final String tag) {
            mTag = tag;
            return this;
        }

        public Builder setPeriod(final long periodSeconds) {
            mPeriodSeconds = periodSeconds;
            return this;
        }

        public Builder setFlex(final long flexSeconds) {
            return this;
        }

        public Builder setPersisted(final boolean persisted) {
            return this;
        }

        public Builder setRequiredNetwork(final int networkState) {
            return this;
        }

        public Builder setRequiresCharging(final boolean requiresCharging) {
            return this;
        }

        public PeriodicTask build() {
            return new PeriodicTask(this);
        }
    }
}
