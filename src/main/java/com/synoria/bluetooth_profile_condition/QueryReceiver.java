/*
 * Answers a condition query by comparing a saved bundle against Bluetooth state recorded in the
 * device database, then reporting a result through the inherited handleSatisfied or
 * handleUnsatisfied. The scrubbed bundle is read only after super.onReceive has run. The bundle is
 * checked first; a connected or disconnected state then uses the per-profile connection flags, and
 * any other state uses the nearby records. Each path fills a variables bundle that goes along with
 * the result. Nearby queries also schedule scans. Every path except the three early returns ends
 * by checking connected wearables.
 */
package com.synoria.bluetooth_profile_condition;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.crashlytics.android.Crashlytics;
import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.bluetooth_profile_condition.data.DeviceDatabaseHandler;
import com.synoria.bluetooth_profile_condition.data.DeviceInfo;
import com.synoria.bluetooth_profile_condition.service.monitor.WearableConnectionService;
import com.synoria.bluetooth_profile_condition.service.scan.JobManager;
import com.synoria.bluetooth_profile_condition.utility.BluetoothUtils;

import java.util.ArrayList;
import java.util.List;

import static com.twofortyfouram.locale.api.Intent.RESULT_CONDITION_UNKNOWN;

/**
 * Condition querying class.
 */
public final class QueryReceiver extends com.synoria.automationcore.receiver.QueryReceiver {
    @Override
    public void onReceive(final Context context, final Intent intentReceived) {
        super.onReceive(context, intentReceived);
        final Bundle bundle = getScrubbedBundle();

        // A null bundle, or one missing the state int, address string or disable-delay long, is
        // reported as unknown. Returning here also skips the wearable check at the end.
        if (bundle == null || !BundleValues.isBundleValid(bundle)) {
            setResultCode(RESULT_CONDITION_UNKNOWN);
            return;
        }

        // Attaches the bundle's text to crash reports as a custom key, so a crash shows which
        // condition setup was being evaluated.
        Crashlytics.getInstance().core.setString(Constants.BUNDLE_DESCRIPTION, bundle.toString());

        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();

        // getDefaultAdapter returns null when the hardware has no Bluetooth, so no state can be
        // judged.
        if (btAdapter == null) {
            setResultCode(RESULT_CONDITION_UNKNOWN);
            return;
        }

        final boolean currentlyEnabled = btAdapter.isEnabled();
        // Profile and class both default to -1. generateBundle stores the class only for the
        // nearby state and the profile otherwise, so the unused one is normally -1.
        final int desiredProfile = BundleValues.getProfile(bundle);
        final int desiredClass = BundleValues.getClass(bundle);
        final String desiredDeviceAddress = BundleValues.getDeviceAddress(bundle);
        final String desiredDeviceName = BundleValues.getDeviceName(bundle);
        final int desiredConnectionState = BundleValues.getState(bundle);
        final long desiredDisableDelay = BundleValues.getDisableDelay(bundle);
        // These state numbers come from integer resources. Any state equal to neither of them
        // takes the nearby branch below.
        final int stateConnected = context.getResources().getInteger(R.integer.state_connected);
        final int stateDisconnected = context.getResources().getInteger(R.integer.state_disconnected);

        if (desiredConnectionState == stateConnected || desiredConnectionState == stateDisconnected) {
            LoggingUtils.debug("connection profile");
            // With Bluetooth off nothing can be connected. A "connected" condition is therefore
            // unsatisfied and a "disconnected" one satisfied, and every variable is emptied.
            if (!currentlyEnabled) {
                final Bundle varsBundle = new Bundle();

                varsBundle.putString("%connecteddevice", "");
                varsBundle.putStringArrayList("%connecteddevices", new ArrayList<String>());
                varsBundle.putInt("%connectedcount", 0);
                varsBundle.putStringArrayList("%nearbyrssis", new ArrayList<String>());
                varsBundle.putStringArrayList("%nearbydevices", new ArrayList<String>());
                varsBundle.putString("%nearbycount", "0");

                if (desiredConnectionState == stateConnected) {
                    handleUnsatisfied(context, intentReceived, bundle, varsBundle, desiredDisableDelay);
                } else {
                    handleSatisfied(context, intentReceived, bundle, varsBundle);
                }
            } else {
                // The name reported as %connecteddevice comes from a preference, defaulting to
                // "unknown", not from the database. It need not be the device that matched.
                final String deviceName = PreferenceManager.getDefaultSharedPreferences(context).getString(Constants.LAST_CONNECTED_DEVICE, "unknown");
                final DeviceDatabaseHandler db = new DeviceDatabaseHandler(BluetoothApplication.getAppContext());

                // Counts as "any device" when the address is null or empty, or the name is the
                // literal "Any". The nearby branch compares against the device_any string resource
                // instead.
                if (desiredDeviceAddress == null || desiredDeviceAddress.equals("") || "Any".equals(desiredDeviceName)) {
                    LoggingUtils.debug("Any device desired");
                    Boolean anyDevicesConnected;
                    // A positive profile limits the check to that profile. The -1 default checks
                    // all profiles.
                    if (desiredProfile > 0)
                        anyDevicesConnected = db.getAnyDevicesConnected(desiredProfile);
                    else
                        anyDevicesConnected = db.getAnyDevicesConnected();
                    // A null answer from the database is reported as unknown, and returning here
                    // skips the wearable check.
                    if (anyDevicesConnected == null) {
                        setResultCode(RESULT_CONDITION_UNKNOWN);
                        return;
                    }

                    Bundle varsBundle = new Bundle();
                    // %connecteddevices lists every connected device in the database, whatever
                    // desiredProfile is.
                    if (anyDevicesConnected.booleanValue()) {
                        varsBundle.putString("%connecteddevice", deviceName);
                        final List<DeviceInfo> devicesInfo = db.getAllConnectedDevices();
                        final ArrayList<String> connectedDevices = new ArrayList<>();
                        for (final DeviceInfo device : devicesInfo) {
                            connectedDevices.add(device.name);
                        }
                        varsBundle.putStringArrayList("%connecteddevices", connectedDevices);
                        varsBundle.putInt("%connectedcount", connectedDevices.size());
                    } else {
                        varsBundle.putString("%connecteddevice", "");
                        varsBundle.putString("%connecteddevices", "");
                        varsBundle.putInt("%connectedcount", 0);
                    }

                    // Satisfied when what is observed matches what is desired. For example,
                    // anyDevicesConnected true with stateConnected is satisfied, while true with
                    // stateDisconnected goes to handleUnsatisfied together with the disable delay.
                    if ((anyDevicesConnected.booleanValue() && desiredConnectionState == stateConnected) ||
                            (!anyDevicesConnected.booleanValue() && desiredConnectionState == stateDisconnected)) {
                        handleSatisfied(context, intentReceived, bundle, varsBundle);
                    } else {
                        handleUnsatisfied(context, intentReceived, bundle, varsBundle, desiredDisableDelay);
                    }
                } else {
                    LoggingUtils.debug("Specific device desired", desiredDeviceAddress);
                    boolean connected = false;
                    // An address not in the database gives null and leaves connected false, which
                    // satisfies a "disconnected" condition.
                    final DeviceInfo dbMapping = db.getDevice(DeviceDatabaseHandler.BY_ADDRESS, desiredDeviceAddress);

                    LoggingUtils.debug("desiredProfile", Integer.toString(desiredProfile));

                    // Only the A2DP, HEADSET and profile_generic flags are read. Any other profile
                    // value, including the -1 default, leaves connected false.
                    if (dbMapping == null) {
                        connected = false;
                    } else if (desiredProfile == BluetoothProfile.A2DP) {
                        connected = dbMapping.connectedA2dp;
                    } else if (desiredProfile == BluetoothProfile.HEADSET) {
                        connected = dbMapping.connectedHeadset;
                    } else if (desiredProfile == context.getResources().getInteger(R.integer.profile_generic)) {
                        connected = dbMapping.connectedGeneric;
                    }

                    Bundle varsBundle = new Bundle();
                    if (connected) {
                        varsBundle.putString("%connecteddevice", deviceName);
                        final List<DeviceInfo> devicesInfo = db.getAllConnectedDevices();
                        final ArrayList<String> connectedDevices = new ArrayList<>();
                        for (final DeviceInfo device : devicesInfo) {
                            connectedDevices.add(device.name);
                        }
                        varsBundle.putStringArrayList("%connecteddevices", connectedDevices);
                        varsBundle.putInt("%connectedcount", connectedDevices.size());
                    } else {
                        varsBundle.putString("%connecteddevice", "");
                        varsBundle.putString("%connecteddevices", "");
                        varsBundle.putInt("%connectedcount", 0);
                    }

                    // Same matching rule as the any-device path, applied to the one device's flag.
                    if ((connected && desiredConnectionState == stateConnected) || (!connected && desiredConnectionState == stateDisconnected)) {
                        handleSatisfied(context, intentReceived, bundle, varsBundle);
                    } else {
                        handleUnsatisfied(context, intentReceived, bundle, varsBundle, desiredDisableDelay);
                    }
                }
            }
        } else {
            // While a discovery is running, nearby data is reported as unknown. Scans are still
            // scheduled below.
            if (BluetoothUtils.getIsInDiscovery()) {
                setResultCode(RESULT_CONDITION_UNKNOWN);
            }
            else {
                DeviceDatabaseHandler db = new DeviceDatabaseHandler(BluetoothApplication.getAppContext());
                boolean foundDevice = false;
                String detectedDeviceName = "";
                String detectedDeviceRssi = "";

                // Lookup order is by address first, then by name unless the name is the device_any
                // string, and otherwise the first nearby device of desiredClass. A record counts
                // only when its isNearby flag is set. Empty address and empty name leave
                // foundDevice false.
                if (!TextUtils.isEmpty(desiredDeviceAddress)) {
                    DeviceInfo device = db.getDevice(DeviceDatabaseHandler.BY_ADDRESS, desiredDeviceAddress, desiredClass);
                    if (device != null) {
                        foundDevice = device.isNearby;
                        if (foundDevice) {
                            detectedDeviceName = device.name;
                            detectedDeviceRssi = Integer.toString(device.signalStrength);
                        }
                    }
                } else {
                    // The name lookup is used only when there is no address and the name is a real
                    // device name rather than the "any" string.
                    if (!TextUtils.isEmpty(desiredDeviceName) && !desiredDeviceName.equals(BluetoothApplication.getAppContext().getResources().getString(R.string.device_any))) {
                        DeviceInfo device = db.getDevice(DeviceDatabaseHandler.BY_NAME, desiredDeviceName, desiredClass);
                        if (device != null) {
                            foundDevice = device.isNearby;
                            if (foundDevice) {
                                detectedDeviceName = device.name;
                                detectedDeviceRssi = Integer.toString(device.signalStrength);
                            }
                        }
                    } else {
                        // With "any", the first device in the nearby list supplies %nearbydevice
                        // and its RSSI.
                        if (BluetoothApplication.getAppContext().getResources().getString(R.string.device_any).equals(desiredDeviceName)) {
                            List<DeviceInfo> devices = db.getAllNearbyDevices(desiredClass);
                            // An empty nearby list means no device was found.
                            foundDevice = devices.size() > 0;
                            if (foundDevice) {
                                detectedDeviceName = devices.get(0).name;
                                detectedDeviceRssi = Integer.toString(devices.get(0).signalStrength);
                            }
                        }
                    }
                }

                // On the unsatisfied path this bundle stays empty, so no nearby variables are set
                // at all.
                final Bundle varsBundle = new Bundle();
                if (foundDevice) {
                    varsBundle.putString("%nearbydevice", detectedDeviceName);
                    varsBundle.putString("%nearbydevicerssi", detectedDeviceRssi);
                    // The nearby list is queried again to fill two parallel lists, where a name
                    // and its RSSI share an index. The count is stored as a String.
                    List<DeviceInfo> devicesInfo = db.getAllNearbyDevices(desiredClass);
                    final ArrayList<String> nearbyDevices = new ArrayList<>();
                    final ArrayList<String> nearbyDevicesRssi = new ArrayList<>();
                    for (final DeviceInfo device : devicesInfo) {
                        nearbyDevices.add(device.name);
                        nearbyDevicesRssi.add(Integer.toString(device.signalStrength));
                    }
                    varsBundle.putStringArrayList("%nearbyrssis", nearbyDevicesRssi);
                    varsBundle.putStringArrayList("%nearbydevices", nearbyDevices);
                    varsBundle.putString("%nearbycount", Integer.toString(nearbyDevices.size()));
                    handleSatisfied(context, intentReceived, bundle, varsBundle);
                } else {
                    handleUnsatisfied(context, intentReceived, bundle, varsBundle, desiredDisableDelay);
                }
            }
            // Runs on every nearby query, including during discovery. Connection-state queries
            // never reach this.
            JobManager.scheduleScans();
        }
        // Runs after both branches, whatever the result code was. The early returns above are the
        // only paths that skip it.
        WearableConnectionService.checkConnectedWearables();
    }
}
