/*
 * Follows monitoring from an event to the stored row. Bluetooth broadcasts, the periodic scan task
 * and wearable peer events each update the device table, and each change must end in a scheduled
 * requery alarm. Broadcasts go through the manifest receivers, which start an IntentService that
 * deliver runs synchronously, while scan work runs on its own thread as the test polls and drives
 * the main looper. The static helpers at the end are shared with MonitorBranchesTest.
 * assertRequeried consumes one alarm per call, so later alarm checks line up only if every
 * expected requery has been taken.
 */
package com.synoria.bluetooth_profile_condition.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanResult;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;

import com.google.android.gms.wearable.Node;
import com.synoria.automationcore.receiver.Requery_GSM_Service;
import com.synoria.bluetooth_profile_condition.data.DeviceDatabaseHandler;
import com.synoria.bluetooth_profile_condition.data.DeviceInfo;
import com.synoria.bluetooth_profile_condition.service.monitor.WearableConnectionService;
import com.synoria.bluetooth_profile_condition.service.scan.BtScanService;
import com.synoria.bluetooth_profile_condition.service.scan.JobManager;
import com.synoria.bluetooth_profile_condition.utility.BluetoothUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Connection monitoring, nearby scanning and wearables: from the event to the device row and the requery. */
@RunWith(RobolectricTestRunner.class)
public class MonitoringTest {

    /**
     * Package-visible so MonitorBranchesTest reuses the same car.
     */
    static final String CAR = "00:11:22:33:44:55";
    /**
     * A full device class, of which rows store only the major class, AUDIO_VIDEO.
     */
    static final int CAR_AUDIO = BluetoothClass.Device.AUDIO_VIDEO_CAR_AUDIO;

    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceDatabaseHandler db = new DeviceDatabaseHandler(app);

    @Before
    public void setUp() {
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothUtils.setIsInDiscovery(false);
    }

    @Test
    public void bluetoothBroadcastsUpdateTheDeviceRowAndRequery() throws Exception {
        BluetoothDevice car = device(CAR, "Car Kit", CAR_AUDIO);
        // An A2DP connection sets only the A2DP flag and nearby, and saves the device name as the
        // last connected device.
        deliver(stateChange(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, car, BluetoothProfile.STATE_CONNECTED));
        DeviceInfo row = db.getDevice(DeviceDatabaseHandler.BY_ADDRESS, CAR);
        assertTrue(row.connectedA2dp && row.isNearby && !row.connectedHeadset && !row.connectedGeneric);
        assertEquals(BluetoothClass.Device.Major.AUDIO_VIDEO, row.majorClass);
        assertEquals("Car Kit", prefs().getString("LastConnectedDevice", null));
        assertRequeried();

        deliver(stateChange(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED, car, BluetoothProfile.STATE_CONNECTED));
        assertRequeried();
        // The headset and ACL connections each add their own flag to the same row.
        deliver(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        assertRequeried();
        row = db.getDevice(DeviceDatabaseHandler.BY_ADDRESS, CAR);
        assertTrue(row.connectedA2dp && row.connectedHeadset && row.connectedGeneric);

        // The ACL and A2DP disconnections clear only their own flags, so the headset connection
        // survives.
        deliver(new Intent(BluetoothDevice.ACTION_ACL_DISCONNECTED).putExtra(BluetoothDevice.EXTRA_DEVICE, car));
        assertRequeried();
        deliver(stateChange(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED, car, BluetoothProfile.STATE_DISCONNECTED));
        assertRequeried();
        row = db.getDevice(DeviceDatabaseHandler.BY_ADDRESS, CAR);
        assertTrue(row.connectedHeadset && !row.connectedA2dp && !row.connectedGeneric);

        // The adapter turning off clears every connection and the nearby flag.
        deliver(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED).putExtra(BluetoothAdapter.EXTRA_STATE, BluetoothAdapter.STATE_OFF));
        assertRequeried();
        row = db.getDevice(DeviceDatabaseHandler.BY_ADDRESS, CAR);
        assertFalse(row.getConnected() || row.isNearby);

        // A pairing request makes the device nearby with the given RSSI without connecting it.
        deliver(new Intent(BluetoothDevice.ACTION_PAIRING_REQUEST).putExtra(BluetoothDevice.EXTRA_DEVICE, car)
                .putExtra(BluetoothDevice.EXTRA_RSSI, (short) -40));
        assertRequeried();
        row = db.getDevice(DeviceDatabaseHandler.BY_ADDRESS, CAR);
        assertTrue(row.isNearby && !row.getConnected());
        assertEquals(-40, row.signalStrength);
    }

    @Test
    public void periodicScanRecordsFoundDevicesClearsStaleOnesAndRequeries() throws Exception {
        // Reset so that scheduleScans behaves as if first called in this process.
        setStatic(JobManager.class, "mIsInitialized", false);
        JobManager.scheduleScans();
        // Taken off the queue here; its PendingIntent starts the scan later, and 120000 ms is its
        // repeat interval.
        ShadowAlarmManager.ScheduledAlarm scan = alarms().getNextScheduledAlarm();
        assertEquals(120000, scan.getIntervalMs());
        JobManager.scheduleScans();
        assertNull("scheduled once per process", alarms().peekNextScheduledAlarm());
        // The scheduler lost its tasks and asks the service to schedule them again.
        Robolectric.buildService(BtScanService.class, new Intent()).create().startCommand(0, 1);
        waitUntil(() -> alarms().peekNextScheduledAlarm() != null);
        assertEquals(120000, alarms().getNextScheduledAlarm().getIntervalMs());

        // A device seen long ago, and a BLE tag the scan will find.
        found(device("0A:00:00:00:00:01", "Old Speaker", CAR_AUDIO), -60);
        // Ages every row, so only rows seen by this scan stay nearby.
        db.getWritableDatabase().execSQL("UPDATE device SET lastSeen = ?", new Object[]{"2000-01-01 00:00:00"});
        BluetoothLeScanner scanner = BluetoothAdapter.getDefaultAdapter().getBluetoothLeScanner();
        // Queued on the shadow scanner and returned once the BLE scan starts.
        shadowOf(scanner).addScanResult(new ScanResult(device("0B:00:00:00:00:02", "Tag",
                BluetoothClass.Device.HEALTH_PULSE_RATE), null, -70, 0));

        // The alarm starts the task's service, which runs the scan off the main thread.
        Intent task = shadowOf(scan.operation).getSavedIntent();
        Robolectric.buildService(BtScanService.class, task).create().startCommand(0, 1);
        // Both the adapter and the shared flag must report discovery before a found device counts
        // toward this scan.
        waitUntil(() -> BluetoothAdapter.getDefaultAdapter().isDiscovering() && BluetoothUtils.getIsInDiscovery());
        found(device(CAR, "Car Kit", CAR_AUDIO), -50);
        // Ends discovery by hand. The finished broadcast makes the service record the scan time
        // and clear rows not seen, leaving the car nearby at -50.
        BluetoothAdapter.getDefaultAdapter().cancelDiscovery();
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        idle();
        assertTrue(prefs().contains("LastScanCompleted"));
        assertFalse(db.getDevice(DeviceDatabaseHandler.BY_NAME, "Old Speaker").isNearby);
        DeviceInfo car = db.getDevice(DeviceDatabaseHandler.BY_ADDRESS, CAR);
        assertTrue(car.isNearby);
        assertEquals(-50, car.signalStrength);

        // The BLE scan starts once discovery is over and ends after 3 s of the main looper.
        waitUntil(() -> !shadowOf(scanner).getActiveScans().isEmpty());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // The timer has stopped the scan, and the requery follows on the task's thread.
        assertTrue(shadowOf(scanner).getActiveScans().isEmpty());
        waitUntil(() -> alarms().peekNextScheduledAlarm() != null);
        assertRequeried();
        // The tag's row comes from the queued BLE result, nearby at -70.
        DeviceInfo tag = db.getDevice(DeviceDatabaseHandler.BY_NAME, "Tag");
        assertTrue(tag.isNearby);
        assertEquals(-70, tag.signalStrength);
    }

    @Test
    public void wearableIsStoredMarkedAndGetsItsAddressOverBluetooth() throws Exception {
        WearableConnectionService service = Robolectric.buildService(WearableConnectionService.class).create().get();
        Node watch = node("4a1f", "Pixel Watch");
        // A peer node becomes a wearable row holding the node id and the WEARABLE major class,
        // connected and nearby.
        service.onPeerConnected(watch);
        DeviceInfo row = db.getDevice(DeviceDatabaseHandler.BY_NAME, "Pixel Watch");
        assertTrue(row.isWearDevice && row.connectedGeneric && row.isNearby);
        assertEquals("4a1f", row.wearId);
        assertEquals(BluetoothClass.Device.Major.WEARABLE, row.majorClass);
        assertRequeried();

        service.onPeerDisconnected(watch);
        assertFalse(db.getDevice(DeviceDatabaseHandler.BY_NAME, "Pixel Watch").connectedGeneric);
        assertRequeried();

        // The node named Cloud is skipped, leaving no row and no requery alarm.
        service.onPeerConnected(node("cloud", "Cloud"));
        assertNull(db.getDevice(DeviceDatabaseHandler.BY_NAME, "Cloud"));
        assertNull(alarms().peekNextScheduledAlarm());

        // A classic device with the watch's name and no class is matched to the wearable row,
        // which then answers to this address and keeps the node id.
        deliver(new Intent(BluetoothDevice.ACTION_ACL_CONNECTED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, device("0C:00:00:00:00:03", "Pixel Watch", 0)));
        row = db.getDevice(DeviceDatabaseHandler.BY_ADDRESS, "0C:00:00:00:00:03");
        assertEquals("4a1f", row.wearId);
        assertTrue(row.connectedGeneric);
    }

    // ---- helpers shared with MonitorBranchesTest

    /** Sends a broadcast through the manifest and runs the service the receiver starts. */
    static void deliver(Intent broadcast) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Idling runs the receiver, which must start a service; if none was started,
        // getNextStartedService gives null and this helper fails.
        app.sendBroadcast(broadcast);
        idle();
        Intent started = shadowOf(app).getNextStartedService();
        Class<? extends IntentService> service =
                Class.forName(started.getComponent().getClassName()).asSubclass(IntentService.class);
        Robolectric.buildIntentService(service, started).create().handleIntent();
        // Each handled event must have taken a wake lock and released it by the end.
        assertFalse("wake lock released", ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    /**
     * Builds a profile state change whose previous state is always STATE_DISCONNECTED.
     */
    static Intent stateChange(String action, BluetoothDevice device, int state) {
        return new Intent(action).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothProfile.EXTRA_STATE, state)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_DISCONNECTED);
    }

    /** ACTION_FOUND as discovery sends it; no RSSI extra when rssi is null. */
    static void found(BluetoothDevice device, Integer rssi) {
        Intent intent = new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device)
                .putExtra(BluetoothDevice.EXTRA_CLASS, device.getBluetoothClass());
        if (rssi != null) {
            // EXTRA_RSSI is a short extra, so for example -60 is sent as a short.
            intent.putExtra(BluetoothDevice.EXTRA_RSSI, rssi.shortValue());
        }
        RuntimeEnvironment.getApplication().sendBroadcast(intent);
        // Runs the receiver on the main looper before returning.
        idle();
    }

    /** A device with a name and, unless deviceClass is 0, a Bluetooth class. */
    static BluetoothDevice device(String address, String name, int deviceClass) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        if (deviceClass != 0) {
            // The class is read back from a parcel holding the class int, with the position reset
            // to 0 before reading.
            Parcel parcel = Parcel.obtain();
            parcel.writeInt(deviceClass);
            parcel.setDataPosition(0);
            shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
            parcel.recycle();
        }
        return device;
    }

    /**
     * A connected node with a fixed id and display name that always reports itself nearby.
     */
    static Node node(final String id, final String name) {
        return new Node() {
            @Override public String getId() { return id; }
            @Override public String getDisplayName() { return name; }
            @Override public boolean isNearby() { return true; }
        };
    }

    static ShadowAlarmManager alarms() {
        return shadowOf(RuntimeEnvironment.getApplication().getSystemService(AlarmManager.class));
    }

    /** Takes the next alarm, which must start the requery task. */
    static void assertRequeried() {
        // getNextScheduledAlarm removes the alarm, so each call takes one requery, and with no
        // alarm left this fails.
        ShadowAlarmManager.ScheduledAlarm alarm = alarms().getNextScheduledAlarm();
        assertEquals(Requery_GSM_Service.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
    }

    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Polls every 20 ms for up to 20 s and then fails with "timed out"; used where the work
        // runs on another thread.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Resets a once-per-process flag that an earlier test in this JVM may have set. */
    static void setStatic(Class<?> owner, String name, Object value) throws Exception {
        // Works only on a static field, since the value is set with a null receiver.
        Field field = owner.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }
}
