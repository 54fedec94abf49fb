/*
 * Runs a periodic scan for API 21 and later. After a coarse location permission check it runs a
 * classic Bluetooth discovery, then a 3 s LE scan through BluetoothLeScanner, then requests a
 * requery. The phases are chained through the in-discovery flag in BluetoothUtils. onRunTask sets
 * the flag and sleeps until it is cleared: by the discovery-finished handling in the classic
 * phase, and by endLeScan or onScanFailed in the LE phase. startLeScan posts endLeScan to the
 * handler with the ScanCallback built by getCallback. Each method except getCallback checks the
 * SDK level before touching Lollipop APIs.
 */
package com.synoria.bluetooth_profile_condition.service.scan;

import android.Manifest;
import android.annotation.TargetApi;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.v4.content.ContextCompat;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.automationcore.utility.PluginUtils;
import com.synoria.bluetooth_profile_condition.BluetoothApplication;
import com.synoria.bluetooth_profile_condition.Constants;
import com.synoria.bluetooth_profile_condition.data.DataUtils;
import com.synoria.bluetooth_profile_condition.data.DeviceDatabaseHandler;
import com.synoria.bluetooth_profile_condition.utility.BluetoothUtils;

import java.util.ArrayList;
import java.util.List;

@TargetApi(21)
public class BtScanService extends GcmTaskService {

    /**
     * Addresses seen in the current LE scan, used to record each device once; replaced at every
     * scan start and shared by all instances because it is static.
     */
    private static List<String> mFoundDevices;
    private static final long SCAN_PERIOD = 3000;
    /**
     * Bound to the looper of the thread that creates the service, so the delayed endLeScan runs
     * while onRunTask sleeps on its own thread.
     */
    private final Handler mHandler = new Handler();

    @Override
    public void onInitializeTasks() {
        // On earlier releases nothing is rescheduled here; JobManager picks a legacy service for
        // them.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            JobManager.rescheduleScans();
        }
    }

    @Override
    public int onRunTask(TaskParams taskParams) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Without coarse location the run does no scanning and sends no requery, but still
            // returns RESULT_SUCCESS.
            int hasCoarseLocation = ContextCompat.checkSelfPermission(SynoriaApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            if (hasCoarseLocation == PackageManager.PERMISSION_GRANTED) {
                BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
                if (bluetoothAdapter.isEnabled()) {
                    LoggingUtils.debug("Starting Discovery");
                    BluetoothUtils.setIsInDiscovery(true);
                    // A refused start sends no finished broadcast, so nothing else would clear
                    // the flag.
                    if (!bluetoothAdapter.startDiscovery()) {
                        BluetoothUtils.setIsInDiscovery(false);
                    }
                } else {
                    // With no stored completion time the cutoff is one minute before now, and this
                    // branch does not advance the stored time.
                    long lastScanCompleted = PreferenceManager.getDefaultSharedPreferences(this).getLong(Constants.LAST_SCAN_COMPLETED, System.currentTimeMillis() - 60000);
                    DeviceDatabaseHandler dbHelper = new DeviceDatabaseHandler(BluetoothApplication.getAppContext());
                    dbHelper.clearStaleNearbyDevices(lastScanCompleted);
                }
                // Polls every 5 s; when Bluetooth is off the flag was not set by this run, so the
                // loop is normally skipped.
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

                // With SCAN_PERIOD at 3000 ms each check is 3500 ms apart, so a normal scan has
                // ended by the first check; a skipped scan leaves the flag false and the loop does
                // not run.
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
            } else {
                LoggingUtils.warn("ACCESS_COARSE_LOCATION permission not granted - unable to scan");
            }
        }
        // Reached before Lollipop or when the permission is missing; both cases report success.
        return GcmNetworkManager.RESULT_SUCCESS;
    }

    /**
     * Starts the LE scan only when the adapter exists, is on and no classic discovery is still
     * running; otherwise the flag is left as it was and the caller moves on.
     */
    private void startLeScan(final long scanDuration) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled() && !bluetoothAdapter.isDiscovering()) {
                BluetoothUtils.setIsInDiscovery(true);
                mFoundDevices = new ArrayList<>();
                final ScanCallback scanCallback = getCallback();
                mHandler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        endLeScan(scanCallback);
                    }
                }, scanDuration);
                // Uses the same callback object that the posted stop holds, since stopScan matches
                // the scan by its callback.
                bluetoothAdapter.getBluetoothLeScanner().startScan(scanCallback);
            }
        }
    }

    /**
     * The stop call is skipped when the adapter is missing or off.
     */
    private void endLeScan(ScanCallback scanCallback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.getBluetoothLeScanner().stopScan(scanCallback);
            }
            // Cleared even when Bluetooth went off during the scan.
            BluetoothUtils.setIsInDiscovery(false);
        }
    }

    /**
     * Builds a fresh callback for each scan that writes into the static address list, so it relies
     * on startLeScan having created mFoundDevices first.
     */
    @NonNull
    private ScanCallback getCallback() {
        return new ScanCallback() {
            @Override
            public void onScanResult(int callbackType, ScanResult result) {
                super.onScanResult(callbackType, result);

                // Only the first report of an address is stored: a device reported ten times in
                // the 3 s scan is recorded once, with the RSSI of its first report and an empty
                // name.
                if (!mFoundDevices.contains(result.getDevice().getAddress())) {
                    LoggingUtils.info("synoria ble name", result.getDevice().getName());
                    LoggingUtils.info("synoria ble address", result.getDevice().getAddress());
                    LoggingUtils.info("synoria ble rssi", Integer.toString(result.getRssi()));
                    mFoundDevices.add(result.getDevice().getAddress());

                    DataUtils.recordNearbyDevice(result.getDevice(), "", result.getRssi());
                }
            }

            @Override
            public void onBatchScanResults(List<ScanResult> results) {
                super.onBatchScanResults(results);

                LoggingUtils.info("Batch Scan Results: " + results.size() + " items");
            }

            // Clearing the flag lets the wait loop end at its next check instead of waiting for
            // the posted endLeScan.
            @Override
            public void onScanFailed(int errorCode) {
                super.onScanFailed(errorCode);
                BluetoothUtils.setIsInDiscovery(false);
                LoggingUtils.info("Scan Failed: " + errorCode);
            }
        };
    }

    /**
     * Cancels any classic discovery and clears the flag, so a waiting onRunTask loop exits at its
     * next check.
     */
    @Override
    public void onDestroy() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BluetoothManager bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            BluetoothAdapter bluetoothAdapter = bluetoothManager.getAdapter();
            if (bluetoothAdapter != null && bluetoothAdapter.isEnabled()) {
                bluetoothAdapter.cancelDiscovery();
            }
            BluetoothUtils.setIsInDiscovery(false);
        }
        super.onDestroy();
    }
}
