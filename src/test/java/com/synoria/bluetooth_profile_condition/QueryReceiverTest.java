/*
 * Sends QUERY_CONDITION to QueryReceiver as an ordered broadcast, as a host does, and checks the
 * result code (16 satisfied, 17 unsatisfied, 18 unknown) and the returned variables. The device
 * database and nearby scan results are filled through the same calls the monitor services and scan
 * receivers make, then conditions built by BundleValues are queried against them. Further tests
 * cover the disable delay kept per bundle id in the profileStates preferences, the requery and
 * scan alarms, and the once-a-day analytics event. The static discovery flag is reset around every
 * test so one test's value cannot leak into the next.
 */
package com.synoria.bluetooth_profile_condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import com.synoria.automationcore.bundle.AutomationBundle;
import com.synoria.automationcore.receiver.Requery_GSM_Service;
import com.synoria.automationcore.utility.PluginUtils;
import com.synoria.bluetooth_profile_condition.data.DataUtils;
import com.synoria.bluetooth_profile_condition.data.DeviceDatabaseHandler;
import com.synoria.bluetooth_profile_condition.data.DeviceInfo;
import com.synoria.bluetooth_profile_condition.service.scan.BtScanService;
import com.synoria.bluetooth_profile_condition.service.scan.JobManager;
import com.synoria.bluetooth_profile_condition.utility.BluetoothUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.UUID;

/** Condition queries sent as the host sends them, answered from the device database. */
@RunWith(RobolectricTestRunner.class)
public class QueryReceiverTest {
    private static final String CAR = "00:11:22:33:44:01";
    private static final String PHONE = "00:11:22:33:44:02";
    /**
     * CONNECTED, DISCONNECTED and NEARBY go in the state argument of condition(); GENERIC goes in
     * its profile argument.
     */
    private static final int CONNECTED = 2, DISCONNECTED = 0, NEARBY = 10, GENERIC = 100;

    private final Application app = RuntimeEnvironment.getApplication();
    private final DeviceDatabaseHandler db = new DeviceDatabaseHandler(app);
    private int code;
    private Bundle vars;

    @Before
    public void setUp() {
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        // The discovery flag is a static field in BluetoothUtils, so it is cleared both before and
        // after each test.
        BluetoothUtils.setIsInDiscovery(false);
    }

    @After
    public void tearDown() {
        BluetoothUtils.setIsInDiscovery(false);
    }

    private Bundle condition(int state, String address, String name, int profile, int majorClass, long delay) {
        // The last argument is the bundle id: null leaves it to generateBundle, while a given UUID
        // comes back from getBundleId unchanged.
        return BundleValues.generateBundle(app, state, address, name, profile, majorClass, delay, null);
    }

    /** Ordered broadcast as the host sends it; keeps the result code and the returned variables. */
    private int query(Bundle condition) {
        Intent intent = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                .setClassName(app, QueryReceiver.class.getName())
                .putExtra("com.twofortyfouram.locale.intent.extra.BUNDLE", condition)
                .putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 4);
        // Reset so a query with no answer leaves 0 and null instead of the previous query's
        // values.
        code = 0;
        vars = null;
        // The result receiver runs after QueryReceiver; idling the looper makes it run before
        // query returns the code.
        app.sendOrderedBroadcast(intent, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent result) {
                code = getResultCode();
                Bundle extras = getResultExtras(true);
                // vars stays null when the result extras carry no variables bundle.
                vars = extras.getBundle("net.dinglisch.android.tasker.extras.VARIABLES");
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        return code;
    }

    /** Stores an A2DP connection change as A2dpConnectionService does. */
    private void setA2dp(String name, String address, boolean connected) {
        // The A2DP flag is set on the record getDevice returns for this name and address, then
        // written back; the last-connected name is written only on connect.
        DeviceInfo device = db.getDevice(new DeviceInfo(name, address));
        device.connectedA2dp = connected;
        db.updateDeviceA2dpConnection(device);
        if (connected) {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString(Constants.LAST_CONNECTED_DEVICE, name).apply();
        }
    }

    /** Records a device found by a scan, as DeviceFoundReceiver does. */
    private void found(String name, String address, int majorClass, int rssi) {
        BluetoothDevice device = ShadowBluetoothDevice.newInstance(address);
        shadowOf(device).setName(name);
        Parcel parcel = Parcel.obtain();
        // The major class and the extra bits are written as one int and read back through
        // BluetoothClass's parcel creator, which builds a class object from that value.
        parcel.writeInt(majorClass | 0x0C);
        // The read position must go back to 0, or createFromParcel would start after the int just
        // written.
        parcel.setDataPosition(0);
        shadowOf(device).setBluetoothClass(BluetoothClass.CREATOR.createFromParcel(parcel));
        parcel.recycle();
        // The rssi recorded here comes back as the nearby RSSI variables, as strings.
        DataUtils.recordNearbyDevice(device, name, rssi);
    }

    private ScheduledAlarm nextAlarm() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm();
    }

    /** Moves the time a condition last changed state back, as if the seconds had passed. */
    private void ageState(Bundle condition, long seconds) {
        String key = "LastProfileStateTimestamp_" + AutomationBundle.getBundleId(condition);
        SharedPreferences states = app.getSharedPreferences("profileStates", Context.MODE_PRIVATE);
        // Subtracting from the stored millisecond timestamp makes the last state change look
        // older; a missing key counts as 0.
        states.edit().putLong(key, states.getLong(key, 0) - seconds * 1000).apply();
    }

    @Test
    public void connectionQueryAnswersFromTheDeviceDatabase() {
        // Car Kit connected on A2DP is the database state for the queries that follow.
        setA2dp("Car Kit", CAR, true);

        // Profile 0 with device Any is satisfied by the A2DP connection and returns the device
        // name, the list and a count of 1.
        assertEquals(16, query(condition(CONNECTED, "", "Any", 0, 0, 0)));
        assertEquals("Car Kit", vars.getString("%connecteddevice"));
        assertEquals(Arrays.asList("Car Kit"), vars.getStringArrayList("%connecteddevices"));
        assertEquals(1, vars.getInt("%connectedcount"));
        // A HEADSET condition is unsatisfied because only the A2DP flag is set, and the count
        // drops to 0.
        assertEquals(17, query(condition(CONNECTED, "", "Any", BluetoothProfile.HEADSET, 0, 0)));
        assertEquals(0, vars.getInt("%connectedcount"));
        assertEquals(16, query(condition(CONNECTED, CAR, "Car Kit", BluetoothProfile.A2DP, 0, 0)));
        // Car Kit has no connection on GENERIC, so the same device on that profile is unsatisfied.
        assertEquals(17, query(condition(CONNECTED, CAR, "Car Kit", GENERIC, 0, 0)));
        // PHONE has nothing recorded, so DISCONNECTED on A2DP is satisfied.
        assertEquals(16, query(condition(DISCONNECTED, PHONE, "Phone", BluetoothProfile.A2DP, 0, 0)));
        Bundle noName = condition(CONNECTED, CAR, "", BluetoothProfile.A2DP, 0, 0);
        // With the name key removed entirely, the address alone still matches Car Kit.
        noName.remove(BundleValues.BUNDLE_EXTRA_STRING_DEVICE_NAME);
        assertEquals(16, query(noName));

        // With the adapter off, a stored connection no longer counts: the connected query fails,
        // and a disconnected Any query succeeds with a count of 0.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        assertEquals(17, query(condition(CONNECTED, CAR, "Car Kit", BluetoothProfile.A2DP, 0, 0)));
        assertEquals(16, query(condition(DISCONNECTED, "", "Any", 0, 0, 0)));
        assertEquals(0, vars.getInt("%connectedcount"));

        // A null bundle and a bundle without the state key both answer 18.
        assertEquals(18, query(null));
        Bundle noState = condition(CONNECTED, "", "Any", 0, 0, 0);
        noState.remove(BundleValues.BUNDLE_EXTRA_INT_STATE);
        assertEquals(18, query(noState));
    }

    @Test
    public void nearbyQueryAnswersFromScanResultsAndSchedulesScans() {
        // Clearing JobManager's static flag makes the next nearby query set up scan scheduling
        // again, whatever earlier tests did.
        ReflectionHelpers.setStaticField(JobManager.class, "mIsInitialized", false);
        // While discovery is flagged as running, a nearby query answers 18 and still leaves the
        // repeating scan alarm scheduled.
        BluetoothUtils.setIsInDiscovery(true);
        assertEquals(18, query(condition(NEARBY, "", "Any", 0, 0, 0)));
        ScheduledAlarm scans = nextAlarm();
        // The alarm repeats every 120000 ms (two minutes), and its pending intent starts
        // BtScanService.
        assertEquals(120_000, scans.interval);
        assertEquals(BtScanService.class.getName(),
                shadowOf(scans.operation).getSavedIntent().getComponent().getClassName());
        // Clearing the flag marks discovery as finished before results are recorded.
        BluetoothUtils.setIsInDiscovery(false);

        found("Phone", PHONE, BluetoothClass.Device.Major.PHONE, -50);
        // Speaker is recorded under the CAR address with the audio/video class, making two nearby
        // devices.
        found("Speaker", CAR, BluetoothClass.Device.Major.AUDIO_VIDEO, -70);

        // An address match returns that device's name and RSSI, while the count and both lists
        // here hold 2 entries.
        assertEquals(16, query(condition(NEARBY, PHONE, "Phone", 0, 0, 0)));
        assertEquals("Phone", vars.getString("%nearbydevice"));
        assertEquals("-50", vars.getString("%nearbydevicerssi"));
        assertEquals("2", vars.getString("%nearbycount"));
        assertEquals(2, vars.getStringArrayList("%nearbydevices").size());
        assertEquals(2, vars.getStringArrayList("%nearbyrssis").size());
        // Name matching ignores case: "phone" with the PHONE class matches Phone.
        assertEquals(16, query(condition(NEARBY, "", "phone", 0, BluetoothClass.Device.Major.PHONE, 0)));
        // Name and class must both match, and Phone is not audio/video.
        assertEquals(17, query(condition(NEARBY, "", "Phone", 0, BluetoothClass.Device.Major.AUDIO_VIDEO, 0)));
        // With name Any the class alone selects Speaker, and the RSSI list then holds only -70.
        assertEquals(16, query(condition(NEARBY, "", "Any", 0, BluetoothClass.Device.Major.AUDIO_VIDEO, 0)));
        assertEquals("Speaker", vars.getString("%nearbydevice"));
        assertEquals(Arrays.asList("-70"), vars.getStringArrayList("%nearbyrssis"));
        // No HEALTH device was found, so nothing matches.
        assertEquals(17, query(condition(NEARBY, "", "Any", 0, BluetoothClass.Device.Major.HEALTH, 0)));
        Bundle noName = condition(NEARBY, "", "", 0, 0, 0);
        noName.remove(BundleValues.BUNDLE_EXTRA_STRING_DEVICE_NAME);
        // With no name key and no address, the nearby query is unsatisfied even though two devices
        // were found.
        assertEquals(17, query(noName));
    }

    @Test
    public void disableDelayAnswersUnknownThenUnsatisfied() {
        // The last argument is the disable delay in seconds: 5 for delayed, 0 for immediate.
        Bundle delayed = condition(CONNECTED, "", "Any", 0, 0, 5);
        Bundle immediate = condition(CONNECTED, "", "Any", 0, 0, 0);
        setA2dp("Car Kit", CAR, true);
        // Both are satisfied while Car Kit is connected, which records the satisfied state that a
        // later delay depends on.
        assertEquals(16, query(delayed));
        assertEquals(16, query(immediate));

        setA2dp("Car Kit", CAR, false);
        assertEquals(17, query(immediate));
        // After the disconnect, the immediate condition is unsatisfied at once, while the delayed
        // one answers 18 and schedules an alarm that starts Requery_GSM_Service.
        assertEquals(18, query(delayed));
        ScheduledAlarm requery = nextAlarm();
        assertEquals(Requery_GSM_Service.class.getName(),
                shadowOf(requery.operation).getSavedIntent().getComponent().getClassName());
        // For the 5-second delay the alarm is due 6000 ms after the current elapsed time.
        assertEquals(6_000, requery.triggerAtTime - SystemClock.elapsedRealtime());
        // A repeat query within the delay still answers 18.
        assertEquals(18, query(delayed));

        // Aging the state change by the full 5 seconds ends the delay, and the answer becomes 17.
        ageState(delayed, 5);
        assertEquals(17, query(delayed));
    }

    @Test
    public void delayStateIsKeptPerBundleId() {
        UUID id = UUID.randomUUID();
        Bundle withId = condition(CONNECTED, "", "Any", 0, 0, 60);
        // legacy has its id key removed, like a bundle stored without one; its copy is made before
        // any change.
        Bundle legacy = condition(CONNECTED, "", "Any", 0, 0, 60);
        legacy.remove(AutomationBundle.getBundleIdKey());
        Bundle legacyCopy = new Bundle(legacy);
        assertEquals(id, AutomationBundle.getBundleId(BundleValues.generateBundle(app, CONNECTED, "", "Any", 0, 0, 60, id)));
        // With no stored id, getBundleId derives one from the contents: equal copies give the same
        // id, and a changed state or a nulled name gives another.
        assertEquals(AutomationBundle.getBundleId(legacy), AutomationBundle.getBundleId(legacyCopy));
        legacyCopy.putInt(BundleValues.BUNDLE_EXTRA_INT_STATE, DISCONNECTED);
        assertNotEquals(AutomationBundle.getBundleId(legacy), AutomationBundle.getBundleId(legacyCopy));
        legacyCopy.putString(BundleValues.BUNDLE_EXTRA_STRING_DEVICE_NAME, null);
        assertNotEquals(AutomationBundle.getBundleId(legacy), AutomationBundle.getBundleId(legacyCopy));

        setA2dp("Car Kit", CAR, true);
        // Both record a satisfied state, so both delay after the disconnect, legacy under its
        // derived id.
        assertEquals(16, query(withId));
        assertEquals(16, query(legacy));
        setA2dp("Car Kit", CAR, false);
        assertEquals(18, query(withId));
        assertEquals(18, query(legacy));
        // Never satisfied, so no delay of its own although the others are delaying.
        assertEquals(17, query(condition(CONNECTED, "", "Any", 0, 0, 60)));
        // Aging only withId's timestamp ends only its delay; legacy's state is kept under its own
        // key and it keeps answering 18.
        ageState(withId, 60);
        assertEquals(17, query(withId));
        assertEquals(18, query(legacy));
    }

    @Test
    public void scheduledRequeryAsksTheHostToQueryTheEditActivity() throws Exception {
        // requestRequery schedules an alarm whose pending intent starts Requery_GSM_Service; that
        // intent is taken and the service is run by hand.
        PluginUtils.requestRequery(1, "A2DP Device Connection Changed");
        Intent started = shadowOf(nextAlarm().operation).getSavedIntent();
        Requery_GSM_Service service = Robolectric.buildService(Requery_GSM_Service.class, started)
                .create().startCommand(0, 1).get();
        // The task runs on its own thread; the service stops itself once it has finished.
        for (int i = 0; i < 250 && !shadowOf(service).isStoppedBySelf(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        Intent request = null;
        // If several REQUEST_QUERY broadcasts were sent, the last one is kept.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.twofortyfouram.locale.intent.action.REQUEST_QUERY".equals(sent.getAction())) {
                request = sent;
            }
        }
        // The request names EditActivity as the activity to query and carries a positive message
        // id in the pass-through data.
        assertEquals("com.synoria.bluetooth_profile_condition.ui.EditActivity",
                request.getStringExtra("com.twofortyfouram.locale.intent.extra.ACTIVITY"));
        assertTrue(request.getBundleExtra("net.dinglisch.android.tasker.extras.PASS_THROUGH_DATA")
                .getInt("net.dinglisch.android.tasker.MESSAGE_ID") > 0);
    }

    @Test
    public void queryAnalyticsEventGoesOutOnceADay() {
        Bundle any = condition(DISCONNECTED, "", "Any", 0, 0, 0);
        // Two queries in a row produce only one analytics log entry.
        query(any);
        query(any);
        assertEquals(1, ShadowLog.getLogsForTag("AnalyticsStandIn").size());

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // Moving lastQueryAnalytic back by one day lets the next query log the event again.
        prefs.edit().putLong("lastQueryAnalytic", prefs.getLong("lastQueryAnalytic", 0) - AlarmManager.INTERVAL_DAY).apply();
        query(any);
        assertEquals(2, ShadowLog.getLogsForTag("AnalyticsStandIn").size());
    }
}
