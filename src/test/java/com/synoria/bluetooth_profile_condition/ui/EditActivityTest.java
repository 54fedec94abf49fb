/*
 * Drives the condition editor end to end the way the host does: an edit intent opens EditActivity,
 * the test sets spinners, seek bars and text on the connection or nearby tab, then presses Done or
 * Cancel and reads the result intent. Each test starts from the same Bluetooth state, with one
 * paired, named device and the location permission granted. Tests change those shadows before
 * opening when they need Bluetooth off, more devices or a denied permission. The static helpers
 * here (open, idle, selectTab, view, done) are shared with EditRulesTest, so their order of steps
 * matters to both files.
 */
package com.synoria.bluetooth_profile_condition.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.bundle.AutomationBundle;
import com.synoria.automationcore.ui.NoPermissionFragment;
import com.synoria.automationcore.utility.LicenseCheckedEvent;
import com.synoria.bluetooth_profile_condition.BundleValues;
import com.synoria.bluetooth_profile_condition.R;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

/**
 * The editor driven as the host drives it: an EDIT_CONDITION intent to EditActivity, the user's
 * choices on the tabs, then Done, reading the result the host gets.
 */
@RunWith(RobolectricTestRunner.class)
public class EditActivityTest {
    /**
     * Keys under which the host hands the saved condition and its summary text to the editor and
     * reads them back from the result.
     */
    static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";
    /**
     * Address of the single paired device that setUp registers; the tests compare the bundle's
     * stored address against it.
     */
    static final String CAR_KIT = "00:11:22:33:44:55";

    private Application app;
    private BluetoothAdapter adapter;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // Granted by default so the editor opens straight onto its tabs; the permission test
        // revokes it before opening.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        adapter = BluetoothAdapter.getDefaultAdapter();
        // The adapter's shadow is set up before any activity exists, because the fragments read
        // the bonded devices while the editor starts.
        BluetoothDevice carKit = adapter.getRemoteDevice(CAR_KIT);
        shadowOf(carKit).setName("Car Kit");
        shadowOf(adapter).setEnabled(true);
        // With exactly one bonded device, the connection tab's device spinner has two entries,
        // "Any" and "Car Kit", which several tests count on.
        shadowOf(adapter).setBondedDevices(Collections.singleton(carKit));
    }

    @After
    public void tearDown() {
        // Clears the flag that the deprecation test sets, so that the card stays hidden for the
        // tests that run after it.
        FirebaseRemoteConfig.setServerValue("show_deprecation_alert", null);
    }

    /**
     * An explicit edit intent with no extras stands for a new condition; tests add the bundle and
     * blurb extras to stand for an edit.
     */
    static Intent hostIntent() {
        return new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION")
                .setClassName("com.synoria.bluetooth_profile_condition", EditActivity.class.getName());
    }

    static EditActivity open(Intent intent) {
        // setup() takes the activity through create, start, resume and visible; the idle that
        // follows then runs the work those steps posted, such as fragment transactions that fill
        // the spinners.
        EditActivity activity = Robolectric.buildActivity(EditActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static void idle() {
        // Runs everything queued on the main looper, so that assertions see the settled UI rather
        // than a state halfway through a change.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void selectTab(EditActivity activity, int position) {
        ((TabLayout) activity.findViewById(R.id.tabs)).getTabAt(position).select();
        idle();
    }

    static <T extends View> T view(Fragment tab, int id) {
        // Looks up the view inside the fragment's own view, because both tabs use the same ids
        // (device_list, disable_delay); searching the activity would return whichever tab comes
        // first.
        return tab.getView().findViewById(id);
    }

    /** Done from the menu; returns the extras the host receives. */
    static Intent done(EditActivity activity) {
        // Sends the Done item straight to onOptionsItemSelected without a real menu; the asserts
        // that follow ensure that every caller gets back an intent the activity has already
        // committed as RESULT_OK.
        activity.onOptionsItemSelected(new RoboMenuItem(R.id.com_twofortyfouram_locale_sdk_client_menu_done));
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        return shadowOf(activity).getResultIntent();
    }

    @Test
    public void newConnectionConditionReturnsBundleBlurbAndRelevantVariables() {
        // With this capabilities extra the result carries relevant variables; the nearby test
        // opens without it, and its bundle has none.
        EditActivity activity = open(hostIntent().putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 16));
        ConnectionFragment tab = activity.mConnectionFragment;
        Spinner devices = view(tab, R.id.device_list);
        assertEquals(2, devices.getCount());
        // The "Any" entry is first, so index 1 is the paired device.
        assertEquals("Any", devices.getItemAtPosition(0).toString());

        ((Spinner) view(tab, R.id.connection_state_list)).setSelection(0); // Connected
        ((Spinner) view(tab, R.id.profile_list)).setSelection(1); // A2DP
        devices.setSelection(1);
        ((SeekBar) view(tab, R.id.disable_delay)).setProgress(4);
        // Progress 4 on the delay bar gives 60 seconds, which the blurb writes as "1 minute".
        Intent result = done(activity);

        // The blurb is built as name, profile, state and then the delay in parentheses.
        assertEquals("Car Kit A2DP Connected (1 minute delay)", result.getStringExtra(EXTRA_BLURB));
        Bundle bundle = result.getBundleExtra(EXTRA_BUNDLE);
        assertTrue(BundleValues.isBundleValid(bundle));
        // The Connected spinner entry is stored as state 2, and the A2DP entry at profile index 1
        // is stored as profile 2; spinner positions and stored values differ.
        assertEquals(2, BundleValues.getState(bundle));
        assertEquals(CAR_KIT, BundleValues.getDeviceAddress(bundle));
        assertEquals("Car Kit", BundleValues.getDeviceName(bundle));
        assertEquals(2, BundleValues.getProfile(bundle));
        assertEquals(60, BundleValues.getDisableDelay(bundle));
        // A new condition gets a fixed version code and a fresh id; the edit test checks that
        // editing keeps that id.
        assertEquals(4111, (int) AutomationBundle.getBundleVersionCode(bundle));
        assertNotNull(bundle.getString(AutomationBundle.getBundleIdKey()));
        String[] variables = bundle.getStringArray("net.dinglisch.android.tasker.RELEVANT_VARIABLES");
        // Each variable entry is three newline-separated parts: the variable, a label and a
        // description.
        assertEquals(8, variables.length);
        assertEquals("%connecteddevice\nConnected device\nName of the last connected device", variables[0]);
    }

    @Test
    public void newNearbyConditionForAnUnpairedDeviceByName() {
        EditActivity activity = open(hostIntent());
        // The nearby tab is position 1; selecting it lets its fragment finish its first layout
        // before the test reads it.
        selectTab(activity, 1);

        // A new condition starts the nearby tab on the unpaired entry and its name field; the
        // connection tab keeps its own selection.
        NearbyFragment tab = activity.mNearbyFragment;
        Spinner devices = view(tab, R.id.device_list);
        // Nearby lists three entries with one paired device, and a new condition preselects
        // "Unpaired device".
        assertEquals(3, devices.getCount());
        assertEquals("Unpaired device", devices.getSelectedItem().toString());
        assertEquals(0, ((Spinner) view(activity.mConnectionFragment, R.id.device_list)).getSelectedItemPosition());
        EditText name = view(tab, R.id.nearby_freetext);
        assertEquals(View.VISIBLE, name.getVisibility());

        // The typed name, not an address, identifies the device, which is why the stored address
        // below is empty.
        name.setText("Watch");
        ((Spinner) view(tab, R.id.class_list)).setSelection(7); // Wearable
        ((SeekBar) view(tab, R.id.disable_delay)).setProgress(1);
        Intent result = done(activity);

        // Class index 7 is written as "Wearable", and progress 1 gives a 15-second delay.
        assertEquals("Watch Wearable Nearby (15 seconds delay)", result.getStringExtra(EXTRA_BLURB));
        Bundle bundle = result.getBundleExtra(EXTRA_BUNDLE);
        assertTrue(BundleValues.isBundleValid(bundle));
        // Nearby conditions are stored as state 10, and the wearable class is stored as 1792.
        assertEquals(10, BundleValues.getState(bundle));
        assertEquals("", BundleValues.getDeviceAddress(bundle));
        assertEquals("Watch", BundleValues.getDeviceName(bundle));
        assertEquals(1792, BundleValues.getClass(bundle));
        assertEquals(15, BundleValues.getDisableDelay(bundle));
        // This host did not say it supports relevant variables.
        assertFalse(bundle.containsKey("net.dinglisch.android.tasker.RELEVANT_VARIABLES"));
    }

    @Test
    public void editOpensTheSavedTabWithItsFieldsAndKeepsTheId() {
        // A paired device that reports no name is listed without one.
        HashSet<BluetoothDevice> paired = new HashSet<>(adapter.getBondedDevices());
        // This second paired device has no name set on its shadow; opening must still succeed, and
        // the saved nearby entry must still be restored.
        paired.add(adapter.getRemoteDevice("00:11:22:33:44:66"));
        shadowOf(adapter).setBondedDevices(paired);
        // The argument order is state, address, name, profile, class, delay in seconds, and a
        // final null; this builds the same bundle that the nearby test's Done produced.
        Bundle previous = BundleValues.generateBundle(app, 10, "", "Watch", 0, 1792, 15, null);
        // The id is captured so it can be checked after Done.
        String id = previous.getString(AutomationBundle.getBundleIdKey());
        EditActivity activity = open(hostIntent().putExtra(EXTRA_BUNDLE, previous)
                .putExtra(EXTRA_BLURB, "Watch Wearable Nearby (15 seconds delay)"));

        // A saved state of 10 reopens on the nearby tab.
        assertEquals(1, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());
        NearbyFragment tab = activity.mNearbyFragment;
        assertEquals("Unpaired device", ((Spinner) view(tab, R.id.device_list)).getSelectedItem().toString());
        assertEquals("Watch", ((EditText) view(tab, R.id.nearby_freetext)).getText().toString());
        assertEquals("Wearable", ((Spinner) view(tab, R.id.class_list)).getSelectedItem().toString());
        // A stored 15 seconds maps back to progress 1, the reverse of the mapping Done applies.
        assertEquals(1, ((SeekBar) view(tab, R.id.disable_delay)).getProgress());

        ((SeekBar) view(tab, R.id.disable_delay)).setProgress(2);
        // Only the delay is changed, to progress 2, which is 30 seconds.
        Intent result = done(activity);

        Bundle bundle = result.getBundleExtra(EXTRA_BUNDLE);
        // The id survives the edit, and the blurb is rebuilt from the new bundle rather than
        // reused from the extra passed in.
        assertEquals(id, bundle.getString(AutomationBundle.getBundleIdKey()));
        assertEquals(30, BundleValues.getDisableDelay(bundle));
        assertEquals("Watch Wearable Nearby (30 seconds delay)", result.getStringExtra(EXTRA_BLURB));
    }

    @Test
    public void locationPermissionIsAskedThenExplainedThenGrantedFromSettings() {
        // The permission is denied before opening, so the editor's start-up path must make the
        // request itself.
        shadowOf(app).denyPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        EditActivity activity = open(hostIntent());
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request code is read from what the editor asked for and is replayed unchanged,
        // because the activity matches its answer on that code.
        assertEquals(100, request.requestCode);
        assertEquals(Manifest.permission.ACCESS_COARSE_LOCATION, request.requestedPermissions[0]);

        // Called directly, since Robolectric shows no system permission dialog.
        activity.onRequestPermissionsResult(100, request.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.viewpager).getVisibility());
        Fragment explanation = activity.getSupportFragmentManager().findFragmentByTag("no_permission");
        assertTrue(explanation instanceof NoPermissionFragment);
        // Child 0 as the rationale text and child 1 as the button depend on the order of
        // NoPermissionFragment's layout.
        TextView text = (TextView) ((ViewGroup) explanation.getView()).getChildAt(0);
        assertEquals(activity.getString(R.string.rationale_coarse_location_permission), text.getText().toString());

        // Its button leads to the app's settings; coming back without the grant keeps the
        // explanation, coming back with it shows the tabs.
        ((ViewGroup) explanation.getView()).getChildAt(1).performClick();
        // The settings screen is started for a result, so its return reaches the activity's
        // onActivityResult.
        Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // Both returns carry RESULT_CANCELED, so the outcome shows that the editor checks the
        // permission again rather than trusting the result code.
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.GONE, activity.findViewById(R.id.tabs).getVisibility());

        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.tabs).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.viewpager).getVisibility());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("no_permission"));
        // Once the tabs are shown after the grant, the connection tab has read the bonded devices
        // again.
        assertEquals(2, ((Spinner) view(activity.mConnectionFragment, R.id.device_list)).getCount());
    }

    @Test
    public void bluetoothOffShowsTheCachedDevicesOrTheSettingsButton() {
        // Bluetooth is turned off before opening, so both tabs start in their disabled state.
        shadowOf(adapter).setEnabled(false);
        EditActivity activity = open(hostIntent());
        for (Fragment tab : new Fragment[]{activity.mConnectionFragment, activity.mNearbyFragment}) {
            assertEquals(View.VISIBLE, view(tab, R.id.bt_disabled_container).getVisibility());
            assertEquals(View.GONE, view(tab, R.id.device_list).getVisibility());
        }

        view(activity.mConnectionFragment, R.id.bluetooth_settings).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_BLUETOOTH_SETTINGS, settings.intent.getAction());
        // The Bluetooth settings screen is started with request code 375; the result below is
        // delivered with that same request.
        assertEquals(375, settings.requestCode);

        // Back from the settings with Bluetooth on, both tabs read the bonded devices.
        shadowOf(adapter).setEnabled(true);
        // Only the connection tab's button was pressed, yet both tabs refresh when the result
        // arrives.
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        for (Fragment tab : new Fragment[]{activity.mConnectionFragment, activity.mNearbyFragment}) {
            assertEquals(View.GONE, view(tab, R.id.bt_disabled_container).getVisibility());
            Spinner devices = view(tab, R.id.device_list);
            assertEquals(View.VISIBLE, devices.getVisibility());
            assertEquals("Car Kit", devices.getItemAtPosition(1).toString());
        }

        // That live read filled the DeviceCache preference, which serves while Bluetooth is off.
        shadowOf(adapter).setEnabled(false);
        // With Bluetooth off and nothing bonded, any device the new editor lists can only come
        // from the stored cache.
        shadowOf(adapter).setBondedDevices(Collections.emptySet());
        EditActivity later = open(hostIntent());
        Spinner cached = view(later.mConnectionFragment, R.id.device_list);
        assertEquals(View.GONE, view(later.mConnectionFragment, R.id.bt_disabled_container).getVisibility());
        assertEquals(2, cached.getCount());
        cached.setSelection(1);
        // getBundle reads the tab's current selection, and the cached entry still carries the full
        // address.
        assertEquals(CAR_KIT, BundleValues.getDeviceAddress(later.mConnectionFragment.getBundle()));
    }

    @Test
    public void nearbyTabKeepsTheUnpairedEntryAfterBluetoothIsTurnedOnInSettings() {
        shadowOf(adapter).setEnabled(false);
        EditActivity activity = open(hostIntent());
        // The same flow is started from the nearby tab this time.
        view(activity.mNearbyFragment, R.id.bluetooth_settings).performClick();
        ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();

        BluetoothDevice headphones = adapter.getRemoteDevice("66:77:88:99:AA:BB");
        shadowOf(headphones).setName("Headphones");
        // Two devices are bonded while the settings screen is open, so the refresh has to pick up
        // a new one.
        shadowOf(adapter).setBondedDevices(new HashSet<>(Arrays.asList(adapter.getRemoteDevice(CAR_KIT), headphones)));
        shadowOf(adapter).setEnabled(true);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        selectTab(activity, 1);

        NearbyFragment tab = activity.mNearbyFragment;
        Spinner devices = view(tab, R.id.device_list);
        // One more entry than with a single paired device, because both bonded devices are listed.
        assertEquals(4, devices.getCount());
        // The refresh keeps the new-condition selection on the unpaired entry instead of resetting
        // it to the first device.
        assertEquals("Unpaired device", devices.getSelectedItem().toString());
        EditText name = view(tab, R.id.nearby_freetext);
        assertEquals(View.VISIBLE, name.getVisibility());
        name.setText("Fitness Band");
        ((Spinner) view(tab, R.id.class_list)).setSelection(7); // Wearable
        Intent result = done(activity);

        // The delay bar was left at zero, so the blurb has no delay part.
        assertEquals("Fitness Band Wearable Nearby", result.getStringExtra(EXTRA_BLURB));
        Bundle bundle = result.getBundleExtra(EXTRA_BUNDLE);
        assertEquals("Fitness Band", BundleValues.getDeviceName(bundle));
        assertEquals("", BundleValues.getDeviceAddress(bundle));
    }

    @Test
    public void deprecationCardFollowsRemoteConfigAndStaysDismissed() {
        EditActivity plain = open(hostIntent());
        assertEquals(View.GONE, view(plain.mConnectionFragment, R.id.deprecation_container).getVisibility());

        // Set before opening, because the flag is read when an editor starts; the editor opened
        // before this keeps its hidden card.
        FirebaseRemoteConfig.setServerValue("show_deprecation_alert", "true");
        EditActivity activity = open(hostIntent());
        assertEquals(View.VISIBLE, view(activity.mConnectionFragment, R.id.deprecation_container).getVisibility());
        assertEquals(View.VISIBLE, view(activity.mNearbyFragment, R.id.deprecation_container).getVisibility());

        view(activity.mConnectionFragment, R.id.deprecation_more_info).performClick();
        // More info is started outside the activity's own result queue, so it is read from the
        // application shadow; the session extra marks it as a custom-tab launch.
        Intent tab = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tab.getAction());
        assertEquals(Uri.parse("http://www.vendor.example/BluetoothDeprecation"), tab.getData());
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"));

        view(activity.mConnectionFragment, R.id.deprecation_dismiss).performClick();
        // A dismissal on one tab hides the card on both tabs.
        assertEquals(View.GONE, view(activity.mConnectionFragment, R.id.deprecation_container).getVisibility());
        selectTab(activity, 1);
        assertEquals(View.GONE, view(activity.mNearbyFragment, R.id.deprecation_container).getVisibility());

        // The flag is still "true", so the card staying hidden in a new editor shows that the
        // dismissal is stored.
        EditActivity again = open(hostIntent());
        assertEquals(View.GONE, view(again.mConnectionFragment, R.id.deprecation_container).getVisibility());
        assertEquals(View.GONE, view(again.mNearbyFragment, R.id.deprecation_container).getVisibility());
    }

    @Test
    public void menuLogsHelpAndCancel() throws Exception {
        File log = new File(app.getFilesDir(), "log.txt");
        try (FileWriter writer = new FileWriter(log)) {
            // 10 lines of 11 characters, 90 of 12 and 900 of 13 make 12890 characters, well over
            // the 5000 the log dialog shows, so the view must cut the file.
            for (int i = 0; i < 1000; i++) {
                writer.write("old line " + i + "\n");
            }
        }
        EditActivity activity = open(hostIntent());
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // Logging starts off, which sets how many attachments Help sends below.
        assertFalse(menu.findItem(R.id.enable_logging).isChecked());

        // One selection both checks the item and stores the preference.
        activity.onOptionsItemSelected(menu.findItem(R.id.enable_logging));
        assertTrue(menu.findItem(R.id.enable_logging).isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("LoggingEnabled", false));

        // The newest 5000 characters of the log, each line followed by a blank one.
        activity.onOptionsItemSelected(menu.findItem(R.id.view_logs));
        Dialog dialog = ShadowDialog.getLatestDialog();
        String shown = ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
        // Exactly 5000 characters, taken from the end: enabling logging appended its own line
        // after the old ones, and that line comes last.
        assertEquals(5000, shown.length());
        assertTrue(shown, shown.endsWith("I/Synoria: Logging enabled\n\n"));
        assertTrue(shown.contains("old line 999\n\n"));

        // Help: the log (while logging is on) and the device database as CSV.
        activity.onOptionsItemSelected(menu.findItem(R.id.contact_button));
        // Help opens a chooser that wraps the email; with logging on it attaches two files.
        ArrayList<Uri> streams = emailStreams(app);
        assertEquals(2, streams.size());
        // The log is first copied to external cache storage, and the copy must not be empty.
        assertEquals(new File(app.getExternalCacheDir(), "log.txt").getPath(), streams.get(0).getPath());
        assertTrue(new File(streams.get(0).getPath()).length() > 0);
        try (BufferedReader csv = new BufferedReader(new FileReader(streams.get(1).getPath()))) {
            // The CSV export begins with its header row.
            assertTrue(csv.readLine().startsWith("id,wearId,address,name,"));
        }
        activity.onOptionsItemSelected(menu.findItem(R.id.enable_logging));
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("LoggingEnabled", true));
        // With logging off, only the database export is attached.
        activity.onOptionsItemSelected(menu.findItem(R.id.contact_button));
        streams = emailStreams(app);
        assertEquals(1, streams.size());
        assertTrue(streams.get(0).getPath().endsWith("/device_database.csv"));

        activity.onOptionsItemSelected(menu.findItem(R.id.about_button));
        // About and the apps button each open a VIEW intent.
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());
        activity.onOptionsItemSelected(menu.findItem(R.id.synoria_apps_button));
        assertEquals(Intent.ACTION_VIEW, shadowOf(app).getNextStartedActivity().getAction());

        activity.onOptionsItemSelected(menu.findItem(R.id.com_twofortyfouram_locale_sdk_client_menu_cancel));
        assertTrue(activity.isFinishing());
        // Cancel finishes with RESULT_CANCELED and no intent, so the host gets no new bundle or
        // blurb.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
        assertNull(shadowOf(activity).getResultIntent());
    }

    /**
     * Unwraps the chooser, checks the recipient, and returns the attached file URIs whether one
     * stream or several was sent.
     */
    private static ArrayList<Uri> emailStreams(Application app) {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("help@appmaker.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        if (Intent.ACTION_SEND.equals(email.getAction())) { // ShareCompat's form for one stream
            return new ArrayList<>(Collections.singletonList((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)));
        }
        // With more than one file, ShareCompat uses the multiple-send form, whose streams are a
        // list.
        return email.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }

    @Test
    public void aClosedEditorNoLongerHearsLicenceResults() {
        // The editor is destroyed before the event is posted, so any subscription made while it
        // was running must already be gone.
        EditActivity closed = Robolectric.buildActivity(EditActivity.class, hostIntent()).setup().destroy().get();
        SynoriaApplication.getBus().post(new LicenseCheckedEvent(false));
        idle();
        // No snackbar on the destroyed editor means it stopped listening to the bus when it was
        // destroyed.
        assertNull(closed.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text));
    }

    /**
     * LicenseUtils checks once a process and Robolectric keeps one sandbox for the tests that
     * share a configuration, so this test takes a configuration (and sandbox) of its own.
     */
    @Test
    @Config(instrumentedPackages = "com.google.android.vending.licensing")
    public void editorStartsTheLicenceCheckWhichRefuses() {
        // Opening is enough to start the check; the idle inside open lets the refusal reach the
        // UI.
        EditActivity activity = open(hostIntent());

        TextView snackbar = activity.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_text);
        assertNotNull("no snackbar", snackbar);
        assertEquals("Licensed: false", snackbar.getText().toString());
        // The refusal is shown in a snackbar and also stored in the licence preferences.
        assertEquals("unlicensed", SynoriaApplication.getLicensePreferences().getString("license_key", null));
    }
}
