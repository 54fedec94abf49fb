package com.synoria.bluetooth_profile_condition.service.monitor;

import android.Manifest;
import android.app.IntentService;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.automationcore.utility.PluginUtils;
import com.synoria.bluetooth_profile_condition.data.DataUtils;

/**
 * Receive request to pair (not connect) bluetooth devices - used to track nearby devices.
 */
public class PairingRequestService extends IntentService {

    public PairingRequestService() {
        super("PairingRequestService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LoggingUtils.debug("PairingRequestService");

        int permissionCheck = ContextCompat.checkSelfPermission(SynoriaApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        // Checked on every intent because the permission can be revoked at runtime.
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // extract bluetooth device & signal strength (if present)
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // May be null; it is passed on to recordNearbyDevice as it is.
            String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
            // Widened from short; -32768 (Short.MIN_VALUE) means the intent carried no RSSI.
            int signalStrength = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

            // record nearby device & notify BTProfile that the nearby devices are available (bail if device is null)
            if (device != null) {
                // The action is not checked, so any intent with a device is recorded as nearby.
                DataUtils.recordNearbyDevice(device, name, signalStrength);
                PluginUtils.requestRequery(1, "BT Pairing Request Received");
            }
        } else {
            // ACCESS_COARSE_LOCATION permission denied... don't perform user-sensitive ops (store data necessary for app func.)
            LoggingUtils.warn("ACCESS_COARSE_LOCATION permission not granted - unable to process pairing request");
        }

        // This method has no early return, so the wake lock is released on every path.
        GenericConnectionReceiver.completeWakefulIntent(intent);
    }

}
