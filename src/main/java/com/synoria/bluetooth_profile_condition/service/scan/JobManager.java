package com.synoria.bluetooth_profile_condition.service.scan;

import android.os.Build;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.PeriodicTask;
import com.google.android.gms.gcm.Task;
import com.synoria.bluetooth_profile_condition.BluetoothApplication;
import com.synoria.bluetooth_profile_condition.Constants;

/**
 * Schedules the periodic scan task, choosing the service class by API level.
 */
public class JobManager {

    private static boolean mIsInitialized = false;

    public static void scheduleScans() {
        // The static flag makes scheduling happen once per process; rescheduleScans clears it.
        if (!mIsInitialized) {
            // A 120 s period with 30 s flex puts each run in the last 30 s of every two-minute
            // window.
            String tag = BluetoothApplication.getCorePackageName() + "|btScans";

            Class scanClass;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                scanClass = BtScanService.class;
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                scanClass = BtLegacyScanService.class;
            } else {
                scanClass = BtLegacyNoBleScanService.class;
            }
            PeriodicTask task = new PeriodicTask.Builder()
                    .setService(scanClass).setPeriod(Constants.POLLING_INTERVAL_IN_SECONDS)
                    .setFlex(Constants.FLEX_TIME_IN_SECONDS).setTag(tag)
                    .setPersisted(false)
                    .setRequiredNetwork(Task.NETWORK_STATE_ANY)
                    .setRequiresCharging(false)
                    .build();
            GcmNetworkManager.getInstance(BluetoothApplication.getAppContext()).schedule(task);

            mIsInitialized = true;
        }
    }

    /**
     * Called from onInitializeTasks: the scheduler has dropped its tasks, so they are scheduled
     * again although this process scheduled them before.
     */
    public static void rescheduleScans() {
        mIsInitialized = false;
        scheduleScans();
    }
}
