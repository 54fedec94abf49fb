/*
 * Records each classic Bluetooth device that a device-found broadcast reports, passing its name
 * and signal strength to DataUtils, but only when coarse location permission is granted. Sticky
 * replays and other actions are ignored.
 */
package com.synoria.bluetooth_profile_condition.service.scan;

import android.Manifest;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.bluetooth_profile_condition.data.DataUtils;

public class DeviceFoundReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A sticky broadcast delivered at registration replays an earlier one rather than
        // reporting a new sighting.
        if (!isInitialStickyBroadcast()) {
            int hasCoarseLocation = ContextCompat.checkSelfPermission(SynoriaApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            if (hasCoarseLocation == PackageManager.PERMISSION_GRANTED) {
                if (intent.getAction().equals(BluetoothDevice.ACTION_FOUND)) {
                    BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                    String name = intent.getStringExtra(BluetoothDevice.EXTRA_NAME);
                    // When the broadcast carries no RSSI the value is Short.MIN_VALUE, -32768,
                    // widened to int.
                    int rssi = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);

                    DataUtils.recordNearbyDevice(device, name, rssi);
                }
            } else {
                LoggingUtils.warn("ACCESS_COARSE_LOCATION permission not granted - unable to process found device");
            }
        }
    }
}
