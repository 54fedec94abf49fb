/*
 * Runs a periodic scan for API 18 and later: a classic discovery, then a 3 s Bluetooth LE scan,
 * then a requery request. Both phases share the BluetoothUtils in-discovery flag. onRunTask sets
 * it and sleeps in a loop until something clears it, then moves on. startLeScan posts endLeScan to
 * the handler to run after SCAN_PERIOD. endLeScan stops the LE scan and clears the flag, which
 * releases the second wait loop.
 */
package com.synoria.bluetooth_profile_condition.service.scan;

import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.preference.PreferenceManager;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.automationcore.utility.PluginUtils;
import com.synoria.bluetooth_profile_condition.BluetoothApplication;
import com.synoria.bluetooth_profile_condition.Constants;
import com.synoria.bluetooth_profile_condition.data.DataUtils;
import com.synoria.bluetooth_profile_condition.data.DeviceDatabaseHandler;
import com.synoria.bluetooth_profile_condition.utility.BluetoothUtils;

import java.util.ArrayList;
import java.util.List;

@TargetApi(18)
public class BtLegacyScanService extends GcmTaskService {

    /**
     * Addresses seen in the current LE scan, so each device is recorded once per scan; it is
     * replaced with a new list at every scan start and is static, so it is shared by all
     * instances.
     */
    private static List<String> mFoundDevices;
    private static final long SCAN_PERIOD = 3000;
    /**
     * Bound to the looper of the thread that creates the service, not the task thread, so the
     * delayed stop can run while onRunTask sleeps.
     */
    private final Handler mHandler = new Handler();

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
            // With no stored completion time the cutoff is one minute before now; this branch does
            // not advance the stored time.
            long lastScanCompleted = PreferenceManager.getDefaultSharedPreferences(this).getLong(Constants.LAST_SCAN_COMPLETED, System.currentTimeMillis() - 60000);
            DeviceDatabaseHandler dbHelper = new DeviceDatabaseHandler(BluetoothApplication.getAppContext());
            dbHelper.clearStaleNearbyDevices(lastScanCompleted);
        }
        while (BluetoothUtils.getIsInDiscovery()) {
            try {
                Thread.sleep(5000);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        LoggingUtils.debug("Finished Discovery");

        LoggingUtils.debug("Starting BLE Discovery");
        // Stops scanning after a pre-defined scan period.
        startLeScan(SCAN_PERIOD);

        // With SCAN_PERIOD at 3000 ms each check is 3500 ms apart, so a normal scan has already
        // ended by the first check; if startLeScan skipped the scan, the flag stays false and the
        // loop does not run.
        while (BluetoothUtils.getIsInDiscovery()) {
            try {
                Thread.sleep(SCAN_PERIOD + 500);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
        LoggingUtils.debug("Finished BLE Discovery");

        PluginUtils.requestRequery(1, "BT & BLE Scans Completed");
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    /**
     * Starts an LE scan only when the adapter exists, is on and no classic discovery is still
     * running; otherwise it changes nothing and the caller's wait loop falls through.
     */
    private void startLeScan(final long scanDuration) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && !bluetoothAdapter.isDiscovering()) {
            BluetoothUtils.setIsInDiscovery(true);
            mFoundDevices = new ArrayList<>();

            // Later reports for an address already seen are dropped; a new device is stored with
            // an empty name and the reported RSSI.
            final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
                @Override
                public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                    if (!mFoundDevices.contains(device.getAddress())) {
                        LoggingUtils.info("synoria ble name", device.getName());
                        LoggingUtils.info("synoria ble address", device.getAddress());
                        LoggingUtils.info("synoria ble rssi", Integer.toString(rssi));
                        mFoundDevices.add(device.getAddress());

                        DataUtils.recordNearbyDevice(device, "", rssi);
                    }
                }
            };
            // After scanDuration ms, 3000 here, the handler calls endLeScan with this same
            // callback, which stopLeScan needs to identify the scan.
            mHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    endLeScan(scanCallback);
                }
            }, scanDuration);
            bluetoothAdapter.startLeScan(scanCallback);
        }
    }

    /**
     * The stop call is skipped when the adapter is off.
     */
    private void endLeScan(BluetoothAdapter.LeScanCallback scanCallback) {
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
        if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
            bluetoothAdapter.stopLeScan(scanCallback);
        }
        // Cleared even when Bluetooth went off during the scan.
        BluetoothUtils.setIsInDiscovery(false);
    }

    /**
     * Cancels a classic discovery still in progress and clears the flag, so a waiting onRunTask
     * loop exits at its next check.
     */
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
