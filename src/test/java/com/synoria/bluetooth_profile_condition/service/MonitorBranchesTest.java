/*
 * Covers the edge branches of connection monitoring, nearby scanning and wearable checks, reusing
 * the device, broadcast, alarm and wait helpers from MonitoringTest. Each test sends Bluetooth
 * broadcasts, runs a scan task or runs a wearable check. It then reads the device row through its
 * own DeviceDatabaseHandler and takes the next scheduled alarm, which must be a requery whenever
 * something changed. Scan tasks run on their own thread while the test advances the main looper,
 * so the order between the two rests on waitUntil polling.
 */
package com.synoria.bluetooth_profile_condition.service;

import static com.synoria.bluetooth_profile_condition.service.MonitoringTest.CAR;
import static com.synoria.bluetooth_profile_condition.service.MonitoringTest.CAR_AUDIO;
import static com.synoria.bluetooth_profile_condition.service.MonitoringTest.alarms;
import static com.synoria.bluetooth_profile_condition.service.MonitoringTest.assertRequeried;
import static com.synoria.bluetooth_profile_condition.service.MonitoringTest.deliver;
import static com.synoria.bluetooth_profile_condition.service.MonitoringTest.device;
import static com.synoria.bluetooth_profile_condition.service.MonitoringTest.found;
import static com.synoria.bluetooth_profile_condition.service.MonitoringTest.idle;
import static com.synoria.bluetooth_profile_condition.service.MonitoringTest.node;
import static com.synoria.bluetooth_profile_condition.service.MonitoringTest.prefs;
import static com.synoria.bluetooth_profile_condition.service.MonitoringTest.setStatic;
import static com.synoria.bluetooth_profile_condition.service.MonitoringTest.stateChange;
import static com.synoria.bluetooth_profile_condition.service.MonitoringTest.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.Intent;
import android.os.Looper;

import com.google.android.gms.gcm.GcmTaskService;
import com.google.android.gms.gcm.TaskParams;
import com.google.android.gms.wearable.Wearable;
import com.synoria.bluetooth_profile_condition.data.DeviceDatabaseHandler;
import com.synoria.bluetooth_profile_condition.data.DeviceInfo;
import com.synoria.bluetooth_profile_condition.service.monitor.WearableConnectionService;
import com.synoria.bluetooth_profile_condition.service.scan.BtLegacyNoBleScanService;
import com.synoria.bluetooth_profile_condition.service.scan.BtLegacyScanService;
import com.synoria.bluetooth_profile_condition.service.scan.BtScanService;
import com.synoria.bluetooth_profile_condition.utility.BluetoothUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBluetoothAdapter;

import java.lang.reflect.Field;
import java.time.Duration;

/** The rules and branches that connection monitoring, nearby scanning and the wearable events rest on. */
@RunWith(RobolectricTestRunner.class)
public class MonitorBranchesTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceDatabaseHandler db = new DeviceDatabaseHandler(app);
    private final BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    /**
     * Each test starts with location permission, an enabled adapter and the shared discovery flag
     * cleared, since a scan in an earlier test in the same JVM may have left that flag set.
     */
    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(adapter).setEnabled(true);
        BluetoothUtils.setIsInDiscovery(false);
    }

    /**
     * Looks the car up by address alone, without a class filter; the result is null when no row
     * exists.
     */
    private DeviceInfo car() {
        return db.getDevice(DeviceDatabaseHandler.BY_ADDRESS, CAR);
    }

    @Test
    public void intermediateStatesConnectNothingAndClearNothing() throws Exception {
        BluetoothDevice car = device(CAR, "Car Kit", CAR_AUDIO);
        // A connecting state stores the unknown device but sets no connection flag and records no
        // last connected device, yet a requery is still scheduled.
        deliver(stateChange(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, car, BluetoothProfile.STATE_CONNECTING));
        assertRequeried();
        assertFalse("unknown device stored, not connected", car().getConnected());
        assertFalse(prefs().contains("LastConnectedDevice"));

        // ACL connected sets the generic flag and nearby; these are checked below, after two
        // events that must leave them alone.
        deliver(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        assertRequeried();
        // Neither the adapter's CONNECTING state nor TURNING_OFF schedules a requery, though
        // deliver still needs each event to start the service or it fails.
        deliver(adapterConnection(car, BluetoothAdapter.STATE_CONNECTING));
        deliver(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_TURNING_OFF));
        assertNull(alarms().peekNextScheduledAlarm());
        assertTrue(car().connectedGeneric && car().isNearby);

        // The adapter's last profile connection, to this device, is gone.
        deliver(adapterConnection(car, BluetoothAdapter.STATE_DISCONNECTED));
        assertRequeried();
        assertFalse(car().connectedGeneric);
    }

    /**
     * Builds the adapter-level connection change, always with STATE_CONNECTED as the previous
     * state.
     */
    private static Intent adapterConnection(BluetoothDevice device, int state) {
        return new Intent(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, state)
                .putExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, BluetoothAdapter.STATE_CONNECTED);
    }

    @Test
    public void devicesWithoutClassNameOrSignal() throws Exception {
        // A connecting device without a class is stored without one.
        deliver(stateChange(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, device("0D:00:00:00:00:04", "Buds", 0),
                BluetoothProfile.STATE_CONNECTED));
        DeviceInfo buds = db.getDevice(DeviceDatabaseHandler.BY_NAME, "Buds");
        assertTrue(buds.connectedHeadset);
        // device() with class 0 sets no BluetoothClass, so the row keeps MAJOR_CLASS_NONE.
        assertEquals(DeviceInfo.MAJOR_CLASS_NONE, buds.majorClass);

        // Found nearby: a device without a class is not recorded; a nameless one takes EXTRA_NAME.
        found(device("0E:00:00:00:00:05", "Unclassed", 0), -60);
        assertNull(db.getDevice(DeviceDatabaseHandler.BY_NAME, "Unclassed"));
        // The device has a null name. The broadcast is built by hand because found() adds no
        // EXTRA_NAME, and it carries no EXTRA_CLASS, yet the car is still recorded under the
        // extra's name.
        BluetoothDevice car = device(CAR, null, CAR_AUDIO);
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, car)
                .putExtra(BluetoothDevice.EXTRA_NAME, "Car Kit").putExtra(BluetoothDevice.EXTRA_RSSI, (short) -60));
        idle();
        assertEquals("Car Kit", car().name);
        assertEquals(-60, car().signalStrength);

        // Found again without an RSSI: still nearby, the last signal is kept.
        found(car, null);
        assertTrue(car().isNearby);
        assertEquals(-60, car().signalStrength);
    }

    @Test
    public void withoutLocationPermissionNothingIsStoredOrScanned() throws Exception {
        // Denied after setUp granted it. Every event below must leave no row, no last connected
        // name, no discovery and no alarm: the connection broadcasts, the pairing request, the
        // found device and a direct scan task run.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothDevice car = device(CAR, "Car Kit", CAR_AUDIO);
        deliver(stateChange(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, car, BluetoothProfile.STATE_CONNECTED));
        deliver(stateChange(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, car, BluetoothProfile.STATE_CONNECTED));
        deliver(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        deliver(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        found(car, -60);
        // onRunTask is called on the test thread here, and without the permission it must not
        // start discovery.
        Robolectric.buildService(BtScanService.class).create().get().onRunTask(new TaskParams("scan"));

        assertNull(car());
        assertFalse(prefs().contains("LastConnectedDevice"));
        assertFalse(adapter.isDiscovering());
        assertNull(alarms().peekNextScheduledAlarm());
    }

    @Test
    public void scanWithBluetoothOffClearsStaleDevicesButKeepsConnectedOnes() throws Exception {
        // Adds an old nearby speaker and a car made nearby by its ACL connection, then writes an
        // old lastSeen into every row, the car's included, so both count as stale.
        found(device("0A:00:00:00:00:01", "Old Speaker", CAR_AUDIO), -60);
        deliver(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE,
                device(CAR, "Car Kit", CAR_AUDIO)));
        assertRequeried();
        db.getWritableDatabase().execSQL("UPDATE device SET lastSeen = ?", new Object[]{"2000-01-01 00:00:00"});

        // With Bluetooth off the scan task starts no discovery but still clears stale rows and
        // requeries, and the connected car stays nearby.
        shadowOf(adapter).setEnabled(false);
        Robolectric.buildService(BtScanService.class).create().get().onRunTask(new TaskParams("scan"));
        assertRequeried();
        assertFalse(db.getDevice(DeviceDatabaseHandler.BY_NAME, "Old Speaker").isNearby);
        assertTrue(car().isNearby);
        assertFalse(adapter.isDiscovering());
    }

    /** An adapter that refuses to start classic discovery, as a busy one does. */
    @Implements(BluetoothAdapter.class)
    public static class RefusingAdapter extends ShadowBluetoothAdapter {
        @Implementation
        protected boolean startDiscovery() {
            return false;
        }
    }

    /** Runs the task off the main thread, as the scheduler does, so the main looper can run the scan's timer. */
    private static void runTask(GcmTaskService service) {
        new Thread(() -> service.onRunTask(new TaskParams("scan"))).start();
    }

    @Test
    @Config(shadows = RefusingAdapter.class)
    public void scansEndWhenDiscoveryIsRefusedOrBluetoothGoesOffDuringTheBleScan() throws Exception {
        // Discovery is refused and this service has no BLE step, so the task ends and requeries.
        runTask(Robolectric.buildService(BtLegacyNoBleScanService.class).create().get());
        waitUntil(() -> alarms().peekNextScheduledAlarm() != null);
        assertRequeried();

        // BtScanService still goes on to its BLE scan after discovery is refused. Turning
        // Bluetooth off and running the main looper for 3 s ends that scan, and a requery follows.
        runTask(Robolectric.buildService(BtScanService.class).create().get());
        BluetoothLeScanner scanner = adapter.getBluetoothLeScanner();
        waitUntil(() -> !shadowOf(scanner).getActiveScans().isEmpty());
        shadowOf(adapter).setEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitUntil(() -> alarms().peekNextScheduledAlarm() != null);
        assertRequeried();

        shadowOf(adapter).setEnabled(true);
        // The legacy service scans through the adapter's LE callbacks rather than
        // BluetoothLeScanner, so the wait checks those; the ending is the same.
        runTask(Robolectric.buildService(BtLegacyScanService.class).create().get());
        waitUntil(() -> !shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(adapter).setEnabled(false);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        waitUntil(() -> alarms().peekNextScheduledAlarm() != null);
        assertRequeried();
    }

    @Test
    public void alreadyConnectedWearablesAreStoredOncePerProcess() throws Exception {
        // Cleared so the process behaves as if no check has run yet, since an earlier test may
        // have set it.
        setStatic(WearableConnectionService.class, "mInitialized", false);
        // Two nodes are connected, and only the watch is expected to become a row.
        Wearable.connectedNodes().add(node("cloud", "Cloud"));
        Wearable.connectedNodes().add(node("4a1f", "Pixel Watch"));
        try {
            // Bluetooth off: nothing checked, and the check runs again later.
            shadowOf(adapter).setEnabled(false);
            WearableConnectionService.checkConnectedWearables();
            idle();
            shadowOf(adapter).setEnabled(true);
            WearableConnectionService.checkConnectedWearables();
            idle();
            // The flag is set off the test thread, so the test polls it before reading the row.
            waitUntil(() -> (Boolean) initialized().get(null));
            DeviceInfo watch = db.getDevice(DeviceDatabaseHandler.BY_NAME, "Pixel Watch");
            assertTrue(watch.isWearDevice && watch.connectedGeneric && watch.isNearby);
            assertNull(db.getDevice(DeviceDatabaseHandler.BY_NAME, "Cloud"));
            assertRequeried();

            // Once the flag is set, later checks store nothing: a watch connected now is still
            // absent after a short wait for any background work.
            Wearable.connectedNodes().add(node("77b2", "Galaxy Watch"));
            WearableConnectionService.checkConnectedWearables();
            idle();
            Thread.sleep(200);
            assertNull(db.getDevice(DeviceDatabaseHandler.BY_NAME, "Galaxy Watch"));
        } finally {
            // The connected-node list is shared, so it is cleared here for later tests to see
            // none.
            Wearable.connectedNodes().clear();
        }
    }

    /**
     * Reads the private static flag by reflection, with get(null) because the field is static.
     */
    private static Field initialized() throws Exception {
        Field field = WearableConnectionService.class.getDeclaredField("mInitialized");
        field.setAccessible(true);
        return field;
    }
}
