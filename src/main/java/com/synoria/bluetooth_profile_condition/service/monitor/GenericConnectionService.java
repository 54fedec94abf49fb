package com.synoria.bluetooth_profile_condition.service.monitor;

import android.Manifest;
import android.app.IntentService;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;

import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.automationcore.utility.PluginUtils;
import com.synoria.bluetooth_profile_condition.BluetoothApplication;
import com.synoria.bluetooth_profile_condition.Constants;
import com.synoria.bluetooth_profile_condition.data.DeviceDatabaseHandler;
import com.synoria.bluetooth_profile_condition.data.DeviceInfo;
import com.synoria.bluetooth_profile_condition.utility.BluetoothUtils;

/**
 * Generic device connection service.
 */
public class GenericConnectionService extends IntentService {

    /**
     * The name labels the IntentService worker thread; intents are handled one at a time on it,
     * off the main thread.
     */
    public GenericConnectionService() {
        super("GenericConnectionService");
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {

        // Rechecked on every intent since the permission can be revoked at runtime.
        int permissionCheck = ContextCompat.checkSelfPermission(SynoriaApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            // local device database
            DeviceDatabaseHandler deviceDb = new DeviceDatabaseHandler(BluetoothApplication.getAppContext());

            // retrieve action & device info
            String action = intent.getAction();
            BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
            // -1 matches no adapter or connection state, so a missing extra changes nothing below.
            int connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, -1);

            // default to disconnect
            boolean respectChange = false;
            // Only read when respectChange is true; actions other than the three handled below
            // leave both false and nothing is written.
            boolean connected = false;

            // extract device info (bail if device is null)
            if (device == null) {
                // Adapter state broadcasts carry no device, so the power-off case is handled on
                // this null-device path.
                LoggingUtils.debug("GenericProfileReceiver.onReceive: null device");

                // bluetooth disabled? clear all profile-connected devices
                if (action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                    // Only STATE_OFF clears anything; turning on, on and turning off are ignored.
                    if (connectionState == BluetoothAdapter.STATE_OFF) {
                        LoggingUtils.debug("GenericProfileReceiver: BluetoothAdapter.STATE_OFF");

                        // clear all connections & nearby devices
                        deviceDb.clearAllDeviceConnections();
                        // With the adapter off nothing can be connected, nearby or discovering, so
                        // all three are reset before the requery.
                        deviceDb.clearAllNearbyDevices();
                        BluetoothUtils.setIsInDiscovery(false);

                        // notify BTProfile that device connection changed
                        PluginUtils.requestRequery(1, "BT Disabled");
                    }
                }

                // Every intent without a device ends here, whatever its action.
                GenericConnectionReceiver.completeWakefulIntent(intent);
                return;
            }

            // is this a Bluetooth state-change action?
            if (action.equals(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED)) {
                // This action carries its state under EXTRA_CONNECTION_STATE, not EXTRA_STATE.
                connectionState = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, -1);
                // is this a disconnect?
                if (connectionState == BluetoothAdapter.STATE_DISCONNECTED) {
                    LoggingUtils.debug("GenericProfileReceiver: BluetoothAdapter.STATE_DISCONNECTED");

                    // Only a disconnect is acted on for this action; connections are taken from
                    // ACTION_ACL_CONNECTED instead.
                    respectChange = true;
                    connected = false;
                } else {
                    // Any other state is only logged and leaves respectChange false.
                    LoggingUtils.debug("ACTION_CONNECTION_STATE_CHANGED, connectionState = " + Integer.toString(connectionState));
                }
            } else if (action.equals(BluetoothDevice.ACTION_ACL_CONNECTED)) {
                LoggingUtils.debug("GenericProfileReceiver: BluetoothDevice.ACTION_ACL_CONNECTED");

                respectChange = true;
                connected = true;
            } else if (action.equals(BluetoothDevice.ACTION_ACL_DISCONNECTED)) {
                LoggingUtils.debug("GenericProfileReceiver: BluetoothDevice.ACTION_ACL_DISCONNECTED");

                respectChange = true;
                connected = false;
            }

            // device null?
            if (respectChange && device != null) {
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
                DeviceInfo deviceInfo = deviceDb.getDevice(tempDevice);

                // found device info in database?
                if (deviceInfo != null) {
                    // stored wearable record without an address? fill it in from the connected device
                    if (deviceInfo.isWearDevice && (deviceInfo.address == null || deviceInfo.address.equals("null") || TextUtils.isEmpty(deviceInfo.address))
                            && !TextUtils.isEmpty(tempDevice.address)) {
                        // update address for stored device record
                        deviceDb.updateWearableAddress(deviceInfo.wearId, tempDevice.address);
                    }

                    // do we need to update database connection state?
                    if (respectChange) {
                        // update DeviceInfo with new connection status
                        deviceInfo.connectedGeneric = connected;

                        // update with current RSSI & update status
                        deviceInfo.signalStrength = intent.getShortExtra(BluetoothDevice.EXTRA_RSSI, Short.MIN_VALUE);
                        // ACL events and profile disconnects all write connectedGeneric; the RSSI
                        // is Short.MIN_VALUE (-32768) when the intent has none.
                        deviceDb.updateDeviceGenericConnection(deviceInfo);

                        // notify BTProfile that device connection changed
                        PluginUtils.requestRequery(1, "Generic BT Device Connection Changed");
                    }
                }
            }
        } else {
            // ACCESS_COARSE_LOCATION permission denied... don't perform user-sensitive ops (store data necessary for app func.)
            LoggingUtils.warn("ACCESS_COARSE_LOCATION permission not granted - unable to process generic connected device");
        }

        // Lets the receiver release the wake lock it took when starting this service.
        GenericConnectionReceiver.completeWakefulIntent(intent);
    }

}
