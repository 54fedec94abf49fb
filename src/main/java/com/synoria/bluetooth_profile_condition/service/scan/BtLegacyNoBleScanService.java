/*
 * Runs one periodic classic Bluetooth discovery, waits for it to end, then asks for a requery.
 * onRunTask sets the shared in-discovery flag in BluetoothUtils, starts discovery and polls that
 * flag every 5 s; another component, such as ScanCompleteReceiver, must clear it. When Bluetooth
 * is off, onRunTask only prunes stale nearby devices. onDestroy cancels discovery and clears the
 * flag, so a waiting loop exits at its next check.
 */
package com.synoria.bluetooth_profile_condition.service.scan;

import android.bluetooth.BluetoothAdapter;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.automationcore.utility.PluginUtils;
import com.synoria.bluetooth_profile_condition.BluetoothApplication;
import com.synoria.bluetooth_profile_condition.Constants;
import com.synoria.bluetooth_profile_condition.data.DeviceDatabaseHandler;
import com.synoria.bluetooth_profile_condition.utility.BluetoothUtils;

public class BtLegacyNoBleScanService extends GcmTaskService {

    /**
     * Runs when the scheduler has dropped its tasks, so the periodic scan is scheduled again.
     */
    @Override
    public void onInitializeTasks() {
        JobManager.rescheduleScans();
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled()) {
            LoggingUtils.debug("Starting Discovery");
            BluetoothUtils.setIsInDiscovery(true);
            // A refused start sends no finished broadcast, so nothing else would clear the flag.
            if (!bluetoothAdapter.startDiscovery()) {
                BluetoothUtils.setIsInDiscovery(false);
            }
        } else {
            // With no stored completion time the cutoff is one minute before now. The stored time
            // is not advanced here, so repeated runs with Bluetooth off reuse the same cutoff.
            long lastScanCompleted = PreferenceManager.getDefaultSharedPreferences(this).getLong(Constants.LAST_SCAN_COMPLETED, System.currentTimeMillis() - 60000);
            DeviceDatabaseHandler dbHelper = new DeviceDatabaseHandler(BluetoothApplication.getAppContext());
            dbHelper.clearStaleNearbyDevices(lastScanCompleted);
        }
        // With Bluetooth off the flag was not set by this run, so normally the loop is skipped and
        // the requery follows at once.
        while (BluetoothUtils.getIsInDiscovery()) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        LoggingUtils.debug("Finished Discovery");
        PluginUtils.requestRequery(1, "BT Scan Completed");
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    @Override
    public void onDestroy() {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.cancelDiscovery();
        }
        BluetoothUtils.setIsInDiscovery(false);
        super.onDestroy();
    }
}
