package com.synoria.bluetooth_profile_condition.service.monitor;

import android.Manifest;
import android.app.IntentService;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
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
 * Service for receiving BluetoothHeadset connection and disconnection changes.
 */
public class HeadsetConnectionService extends IntentService {

    /**
     * The name labels the IntentService worker thread; intents are handled one at a time on it.
     */
    public HeadsetConnectionService() {
        super("HeadsetConnectionService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Checked on every intent because the permission can be revoked at runtime.
        int permissionCheck = ContextCompat.checkSelfPermission(SynoriaApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // retrieve action & intent info
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

            // extract device info (bail if device is null)
            if (device == null) {
                LoggingUtils.debug("HeadsetReceiver.onReceive: null device");
                // The device is checked before the action, so any intent without a device ends
                // here.
                GenericConnectionReceiver.completeWakefulIntent(intent);
                return;
            }

            // default to disconnect
            boolean connected = false;

            // A missing state extra reads as STATE_DISCONNECTED and is recorded as a disconnect.
            int connectionState = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_DISCONNECTED);

            if (action.equals(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED)) {
                // Connecting and disconnecting match neither branch and leave connected false, so
                // they are stored as disconnected.
                if (connectionState == BluetoothHeadset.STATE_CONNECTED) {
                    LoggingUtils.debug("HeadsetReceiver: BluetoothHeadset.STATE_CONNECTED");

                    connected = true;
                } else if (connectionState == BluetoothHeadset.STATE_DISCONNECTED) {
                    LoggingUtils.debug("HeadsetReceiver: BluetoothHeadset.STATE_DISCONNECTED");

                    connected = false;
                }

                // was device connected? set LastConnectedDevice in shared prefs
                if (connected) {
                    // get user prefs
                    SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(BluetoothApplication.getAppContext());

                    // update preferences
                    SharedPreferences.Editor prefedit = prefs.edit();
                    // Same preference key as the A2DP and generic services, so the latest connect
                    // of any kind wins.
                    prefedit.putString(Constants.LAST_CONNECTED_DEVICE, device.getName());

                    prefedit.apply();
                }

                // create DeviceInfo from BluetoothDevice
                DeviceInfo tempDevice = new DeviceInfo(device.getName(), device.getAddress());

                // assign major and min device class
                BluetoothClass deviceClass = device.getBluetoothClass();
                if (deviceClass != null) {
                    tempDevice.majorClass = deviceClass.getMajorDeviceClass();
                    // getDeviceClass() returns the full device class with the major bits included.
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
                    deviceInfo.connectedHeadset = connected;

                    // update with current RSSI & update status
                    deviceInfo.signalStrength = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                    // The RSSI falls back to Short.MIN_VALUE (-32768) when the intent carries
                    // none.
                    deviceDb.updateDeviceHeadsetConnection(deviceInfo);

                    // notify BTProfile that device connection state changed
                    PluginUtils.requestRequery(1, "Headset Device Connection Changed");
                }
            }
        } else {
            // ACCESS_COARSE_LOCATION permission denied... don't perform user-sensitive ops (store data necessary for app func.)
            LoggingUtils.warn("ACCESS_COARSE_LOCATION permission not granted - unable to process headset connected device");
        }

        // Lets the receiver release the wake lock it took when starting this service.
        GenericConnectionReceiver.completeWakefulIntent(intent);
    }

}
