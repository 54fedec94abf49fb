/*
 * Checks DeviceDatabaseHandler against the Robolectric application's database. Devices are
 * inserted or matched through getDevice(DeviceInfo), then read back by name, or by address with an
 * optional major-class filter. They change through the per-flag update methods and are cleared by
 * a staleness cutoff. The last test closes the handler and raises the stored schema version, so a
 * second handler cannot open the file and its queries must fall back to null or an empty list.
 */
package com.synoria.bluetooth_profile_condition.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothProfile;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The lookups and updates the condition queries rest on. */
@RunWith(RobolectricTestRunner.class)
public class DeviceDatabaseHandlerTest {
    /**
     * Upper-case on purpose: the lookup test stores this address lower-cased and still expects the
     * car's row back.
     */
    private static final String CAR = "00:11:22:33:44:0A";
    private static final int AUDIO = BluetoothClass.Device.Major.AUDIO_VIDEO;

    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceDatabaseHandler db = new DeviceDatabaseHandler(app);

    /**
     * Returns the row that getDevice(DeviceInfo) matched or inserted, so the tests compare ids to
     * learn which row a device landed on.
     */
    private DeviceInfo store(String name, String address, int majorClass) {
        DeviceInfo device = new DeviceInfo(name, address);
        device.majorClass = majorClass;
        return db.getDevice(device);
    }

    @Test
    public void looksUpDevicesByNameAddressAndClass() {
        DeviceInfo car = store("Car Kit", CAR, AUDIO);
        DeviceInfo watch = db.getDevice(new DeviceInfo("Watch", "node-1", true));
        // Inserted in the same second as the car, yet read back as its own row.
        assertNotEquals(car.id, watch.id);

        // A new name at the same address, given in lower case, lands on the car's row, and the
        // next lookup shows that row still answers to the car's first name in any case.
        assertEquals(car.id, store("Renamed", CAR.toLowerCase(), 0).id);
        // An unknown address under a stored name is matched to the watch by that name.
        assertEquals(watch.id, store("Watch", "00:11:22:33:44:0B", 0).id);
        assertEquals(CAR, db.getDevice(DeviceDatabaseHandler.BY_NAME, "car kit").address);
        // The class filter matches the stored class or MAJOR_CLASS_NONE, while a different class
        // such as PHONE finds nothing.
        assertEquals(car.id, db.getDevice(DeviceDatabaseHandler.BY_ADDRESS, CAR, AUDIO).id);
        assertEquals(car.id, db.getDevice(DeviceDatabaseHandler.BY_ADDRESS, CAR, DeviceInfo.MAJOR_CLASS_NONE).id);
        assertNull(db.getDevice(DeviceDatabaseHandler.BY_ADDRESS, CAR, BluetoothClass.Device.Major.PHONE));
        assertNull(db.getDevice(DeviceDatabaseHandler.BY_NAME, "Phone"));
        // The watch row stores its missing address as "null", which must not match.
        assertNull(db.getDevice(DeviceDatabaseHandler.BY_ADDRESS, "null"));
    }

    @Test
    public void clearsOnlyStaleUnconnectedNearbyDevices() {
        DeviceInfo speaker = store("Speaker", "00:11:22:33:44:0C", AUDIO);
        speaker.isNearby = true;
        speaker.signalStrength = -60;
        db.updateDeviceNearby(speaker);
        DeviceInfo car = store("Car Kit", CAR, AUDIO);
        car.connectedHeadset = true;
        db.updateDeviceHeadsetConnection(car);
        // The car counts as nearby after only a headset connection update.
        assertEquals(2, db.getAllNearbyDevices(AUDIO).size());

        // A cutoff a minute back leaves both rows nearby, and MAJOR_CLASS_NONE lists nearby
        // devices of every class.
        db.clearStaleNearbyDevices(System.currentTimeMillis() - 60_000);
        assertEquals(2, db.getAllNearbyDevices(DeviceInfo.MAJOR_CLASS_NONE).size());

        // A cutoff past now makes both rows stale, but only the unconnected speaker loses its
        // nearby flag.
        db.clearStaleNearbyDevices(System.currentTimeMillis() + 1_000);
        assertEquals(1, db.getAllNearbyDevices(AUDIO).size());
        assertEquals(car.id, db.getAllNearbyDevices(AUDIO).get(0).id);
        assertFalse(db.getDevice(DeviceDatabaseHandler.BY_NAME, "Speaker").isNearby);
    }

    @Test
    public void anyDevicesConnectedIsFalseWhenNoneAndNullWhenTheDatabaseFails() {
        assertEquals(Boolean.FALSE, db.getAnyDevicesConnected());
        DeviceInfo car = store("Car Kit", CAR, AUDIO);
        car.connectedGeneric = true;
        db.updateDeviceGenericConnection(car);
        assertEquals(Boolean.TRUE, db.getAnyDevicesConnected());
        // Only the plain query and the one given 100 see the generic connection; the A2DP and
        // HEADSET queries check their own flags and stay FALSE.
        assertEquals(Boolean.TRUE, db.getAnyDevicesConnected(100));
        assertEquals(Boolean.FALSE, db.getAnyDevicesConnected(BluetoothProfile.A2DP));
        assertEquals(Boolean.FALSE, db.getAnyDevicesConnected(BluetoothProfile.HEADSET));
        // Closed first so the file can be reopened directly and its version changed.
        db.close();

        // A database from a newer version cannot be opened (no downgrade).
        SQLiteDatabase newer = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("device"), null);
        newer.setVersion(99);
        newer.close();
        // Opening fails inside the handler, so its queries give null or an empty list instead of
        // throwing.
        DeviceDatabaseHandler failing = new DeviceDatabaseHandler(app);
        assertNull(failing.getAnyDevicesConnected());
        assertNull(failing.getDevice(DeviceDatabaseHandler.BY_NAME, "Car Kit"));
        assertTrue(failing.getAllConnectedDevices().isEmpty());
    }
}
