package com.synoria.bluetooth_profile_condition.service.monitor;

import android.Manifest;
import android.app.IntentService;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;

import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.automationcore.utility.PluginUtils;
import com.synoria.bluetooth_profile_condition.BluetoothApplication;
import com.synoria.bluetooth_profile_condition.Constants;
import com.synoria.bluetooth_profile_condition.data.DeviceDatabaseHandler;
import com.synoria.bluetooth_profile_condition.data.DeviceInfo;

/**
 * Service for receiving BluetoothA2DP devices' status.
 */
public class A2dpConnectionService extends IntentService {

    /**
     * The name labels the IntentService worker thread; intents are handled one at a time on it,
     * off the main thread.
     */
    public A2dpConnectionService() {
        super("A2dpConnectionService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

        // Checked on every intent because the permission can be revoked at runtime; without it
        // nothing is stored and no requery is sent.
        int permissionCheck = ContextCompat.checkSelfPermission(SynoriaApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // retrieve action & device info
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // A missing state extra reads as STATE_DISCONNECTED, so such an intent is recorded as
            // a disconnect.
            int connectionState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);

            // default to disconnect
            boolean connected = false;

            // is this a BluetoothA2dp state-change action?
            if (action.equals(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)) {
                // Intermediate states such as connecting or disconnecting match neither branch and
                // leave connected false, so they are written as disconnected.
                if (connectionState == BluetoothA2dp.STATE_CONNECTED) {
                    LoggingUtils.debug("A2DPReceiver: BluetoothA2dp.STATE_CONNECTED");

                    connected = true;
                } else if (connectionState == BluetoothA2dp.STATE_DISCONNECTED) {
                    LoggingUtils.debug("A2DPReceiver: BluetoothA2dp.STATE_DISCONNECTED");

                    connected = false;
                }

                // extract device info (bail if device is null)
                if (device == null) {
                    LoggingUtils.debug("A2DPReceiver.onReceive: null device");
                    GenericConnectionReceiver.completeWakefulIntent(intent);
                    return;
                }

                // was device connected? set LastConnectedDevice in shared prefs
                if (connected) {
                    // get user prefs
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BluetoothApplication.getAppContext());

                    // update preferences
                    SharedPreferences.Editor prefedit = prefs.edit();
                    // Stored by display name, not address; getName() can return null.
                    prefedit.putString(Constants.LAST_CONNECTED_DEVICE, device.getName());

                    prefedit.apply();
                }

                // create DeviceInfo from BluetoothDevice
                DeviceInfo tempDevice = new DeviceInfo(device.getName(), device.getAddress());

                // assign major and min device class
                BluetoothClass deviceClass = device.getBluetoothClass();
                // Without a class, majorClass and minorClass keep their DeviceInfo defaults.
                if (deviceClass != null) {
                    tempDevice.majorClass = deviceClass.getMajorDeviceClass();
                    // getDeviceClass() returns the full device class with the major bits included,
                    // not only the minor part.
                    tempDevice.minorClass = deviceClass.getDeviceClass();
                }

                // get device from db
                DeviceDatabaseHandler deviceDb = new DeviceDatabaseHandler(BluetoothApplication.getAppContext());
                // getDevice inserts an unknown device, so deviceInfo is null only when the database
                // fails.
                DeviceInfo deviceInfo = deviceDb.getDevice(tempDevice);

                // found device info in database?
                if (deviceInfo != null) {
                    // update DeviceInfo with new connection status
                    deviceInfo.connectedA2dp = connected;

                    // update with current RSSI & update status
                    deviceInfo.signalStrength = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    // The RSSI falls back to Short.MIN_VALUE (-32768) when the intent carries
                    // none.
                    deviceDb.updateDeviceA2dpConnection(deviceInfo);

                    // notify BTProfile that device connection state changed
                    PluginUtils.requestRequery(1, "A2DP Device Connection Changed");
                }
            }
        } else {
            // ACCESS_COARSE_LOCATION permission denied... don't perform user-sensitive ops (store data necessary for app func.)
            LoggingUtils.warn("ACCESS_COARSE_LOCATION permission not granted - unable to process A2dp connected device");
        }

        // Lets GenericConnectionReceiver release the wake lock it took when starting this service;
        // also reached when the permission is missing.
        GenericConnectionReceiver.completeWakefulIntent(intent);
    }

}
