/*
 * Wraps up a classic discovery. It prunes nearby devices against the previous completion time,
 * stores the current time as the new one, then clears the in-discovery flag that the scan
 * services' wait loops poll.
 */
package com.synoria.bluetooth_profile_condition.service.scan;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.bluetooth_profile_condition.BluetoothApplication;
import com.synoria.bluetooth_profile_condition.Constants;
import com.synoria.bluetooth_profile_condition.data.DeviceDatabaseHandler;
import com.synoria.bluetooth_profile_condition.utility.BluetoothUtils;

public class ScanCompleteReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        LoggingUtils.debug("Wrapping up scan");
        // Read before the new time is written, so the cleanup uses the previous scan's completion
        // time; with no stored value the cutoff is one minute before now.
        long lastScanCompleted = PreferenceManager.getDefaultSharedPreferences(context).getLong(Constants.LAST_SCAN_COMPLETED, System.currentTimeMillis() - 60000);
        DeviceDatabaseHandler dbHelper = new DeviceDatabaseHandler(BluetoothApplication.getAppContext());
        dbHelper.clearStaleNearbyDevices(lastScanCompleted);
        PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(Constants.LAST_SCAN_COMPLETED, System.currentTimeMillis()).apply();
        // Cleared last, so a waiting onRunTask moves on only after the cleanup has run.
        BluetoothUtils.setIsInDiscovery(false);
    }
}
