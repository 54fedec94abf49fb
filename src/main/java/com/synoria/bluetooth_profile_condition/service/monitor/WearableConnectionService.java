package com.synoria.bluetooth_profile_condition.service.monitor;

import android.bluetooth.BluetoothAdapter;
import android.os.Bundle;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.wearable.Node;
import com.google.android.gms.wearable.NodeApi;
import com.google.android.gms.wearable.Wearable;
import com.google.android.gms.wearable.WearableListenerService;
import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.automationcore.utility.PluginUtils;
import com.synoria.bluetooth_profile_condition.BluetoothApplication;
import com.synoria.bluetooth_profile_condition.R;
import com.synoria.bluetooth_profile_condition.data.DeviceDatabaseHandler;
import com.synoria.bluetooth_profile_condition.data.DeviceInfo;

/**
 * Service triggered when wearable devices connect or disconnect.
 * Extends GMS WearableListenerService to track GoogleApiClient
 * connected devices in response to onPeerConnected/onPeerDisconnected events.
 */
public final class WearableConnectionService extends WearableListenerService {

    /**
     * Static, so it lasts only for the process; set true only after a full node scan, so skipped
     * checks run again on the next call.
     */
    private static boolean mInitialized = false;

    @Override
    public void onPeerConnected(final Node peer) {
        super.onPeerConnected(peer);

        // The "cloud" node is not a paired device and is never stored.
        if (peer.getId().equals("cloud")) {
            // ignore cloud connection records
            return;
        }

        LoggingUtils.debug("synoria wear - onPeerConnected name: " + peer.getDisplayName());

        // wearable device class
        int wearableClass = BluetoothApplication.getAppContext().getResources().getInteger(R.integer.class_wearable);

        // create DeviceInfo from wearable node
        DeviceInfo tempDevice = new DeviceInfo(peer.getDisplayName(), peer.getId(), true);
        tempDevice.name = peer.getDisplayName();
        // The node id goes into wearId; for a stored wearable record without an address,
        // GenericConnectionService fills the address in on a later Bluetooth connect.
        tempDevice.wearId = peer.getId();
        tempDevice.isWearDevice = true;

        // assign major and min device class
        tempDevice.majorClass = wearableClass;
        // Major and minor class both take the same wearable resource value, unlike Bluetooth
        // devices, where minorClass holds the full class.
        tempDevice.minorClass = wearableClass;

        // get device from db
        DeviceDatabaseHandler deviceDb = new DeviceDatabaseHandler(BluetoothApplication.getAppContext());
        DeviceInfo deviceInfo = deviceDb.getDevice(tempDevice);

        // found device info in database?
        if (deviceInfo != null) {
            // update DeviceInfo with new connection status
            deviceInfo.connectedGeneric = true;
            // Only connect paths set isNearby; the disconnect handler leaves it unchanged.
            deviceInfo.isNearby = true;

            // update connection state
            deviceDb.updateDeviceGenericConnection(deviceInfo);

            // notify BTProfile that state changed
            PluginUtils.requestRequery(5, "Wearable Connected (peer connected)");
        }
    }

    @Override
    public void onPeerDisconnected(final Node peer) {
        super.onPeerDisconnected(peer);

        if (peer.getId().equals("cloud")) {
            // ignore cloud connection records
            return;
        }

        LoggingUtils.debug("synoria wear - onPeerDisconnected name: " + peer.getDisplayName());

        // wearable device class
        int wearableClass = BluetoothApplication.getAppContext().getResources().getInteger(R.integer.class_wearable);

        // create DeviceInfo from wearable node
        DeviceInfo tempDevice = new DeviceInfo(peer.getDisplayName(), peer.getId(), true);
        tempDevice.name = peer.getDisplayName();
        tempDevice.wearId = peer.getId();
        tempDevice.isWearDevice = true;

        // assign major and min device class
        tempDevice.majorClass = wearableClass;
        tempDevice.minorClass = wearableClass;

        // get device from db
        DeviceDatabaseHandler deviceDb = new DeviceDatabaseHandler(BluetoothApplication.getAppContext());
        DeviceInfo deviceInfo = deviceDb.getDevice(tempDevice);

        // found device info in database?
        if (deviceInfo != null) {
            // update DeviceInfo with new connection status
            deviceInfo.connectedGeneric = false;

            // update connection state
            deviceDb.updateDeviceGenericConnection(deviceInfo);

            // notify BTProfile that state changed
            PluginUtils.requestRequery(5, "Wearable Disconnected");
        }
    }

    /**
     * Syncs wearables that are already connected; a no-op once mInitialized is set.
     */
    public static void checkConnectedWearables() {
        if (mInitialized) {
            // already checked
            return;
        }

        LoggingUtils.info("synoria wear getConnectedWearables");

        // Null on hardware without Bluetooth.
        BluetoothAdapter bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        if (bluetoothAdapter == null) {
            return;
        }

        // only check when bluetooth is enabled
        if (!bluetoothAdapter.isEnabled()) {
            // Returns without setting mInitialized, so a later call retries once Bluetooth is on.
            return;
        }

        // initialize GoogleApiClient
        final GoogleApiClient client = new GoogleApiClient.Builder(BluetoothApplication.getAppContext()).addApi(Wearable.API).build();

        // register listener for GoogleApiClient events
        client.registerConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
            // Runs on every successful connect, including reconnects after a suspension, and each
            // run starts another scan thread.
            @Override public void onConnected(Bundle bundle) {
                // perform blocking node lookup on a new thread
                new Thread(new Runnable() {
                    @Override public void run() {
                        // await() blocks, so it must not run on the main thread
                        NodeApi.GetConnectedNodesResult nodes = Wearable.NodeApi.getConnectedNodes(client).await();
                        // Every returned node is marked connected and nearby whatever isNearby()
                        // reports; that value is only logged.
                        for (Node node : nodes.getNodes()) {
                            if (node.getId().equals("cloud")) {
                                continue; // ignore cloud connection records
                            }

                            LoggingUtils.info("synoria wear (" + node.getDisplayName() + ") connected: " + Boolean.toString(node.isNearby()));

                            // wearable device class
                            int wearableClass = BluetoothApplication.getAppContext().getResources().getInteger(R.integer.class_wearable);

                            // create DeviceInfo from wearable node
                            DeviceInfo tempDevice = new DeviceInfo(node.getDisplayName(), node.getId(), true);
                            tempDevice.name = node.getDisplayName();
                            tempDevice.wearId = node.getId();
                            tempDevice.isWearDevice = true;

                            // assign major and min device class
                            tempDevice.majorClass = wearableClass;
                            tempDevice.minorClass = wearableClass;

                            // get device from db
                            DeviceDatabaseHandler deviceDb = new DeviceDatabaseHandler(BluetoothApplication.getAppContext());
                            DeviceInfo deviceInfo = deviceDb.getDevice(tempDevice);

                            // found device info in database?
                            if (deviceInfo != null) {
                                // update DeviceInfo with new connection status
                                deviceInfo.connectedGeneric = true;
                                deviceInfo.isNearby = true;

                                // update connection state
                                deviceDb.updateDeviceGenericConnection(deviceInfo);

                                // notify BTProfile that state changed
                                PluginUtils.requestRequery(5, "Wearable Connected (already connected @ start)");
                            }
                        }

                        // Set only after the loop completes, and on the scan thread rather than
                        // the caller's.
                        mInitialized = true;
                        // The client exists only for this scan and is disconnected once the scan
                        // finishes.
                        client.disconnect();
                    }
                }).start();
            }

            @Override
            public void onConnectionSuspended(int cause) {
                // Reconnecting leads back to onConnected, which repeats the scan.
                client.connect();
            }
        });

        // trigger callback via connect
        client.connect();
    }

}
