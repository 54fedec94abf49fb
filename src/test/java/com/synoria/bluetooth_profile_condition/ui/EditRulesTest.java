/*
 * Tests the rules beneath the editor: how each tab turns a bundle into its blurb, how a saved
 * bundle sets the tab, spinners and delay, and which bundles are accepted. It uses the helpers in
 * EditActivityTest to open editors, and builds bundles through BundleValues.generateBundle rather
 * than through the UI. An invalid bundle is shown to open the editor as if no condition had been
 * passed in.
 */
package com.synoria.bluetooth_profile_condition.ui;

import static com.synoria.bluetooth_profile_condition.ui.EditActivityTest.CAR_KIT;
import static com.synoria.bluetooth_profile_condition.ui.EditActivityTest.EXTRA_BLURB;
import static com.synoria.bluetooth_profile_condition.ui.EditActivityTest.EXTRA_BUNDLE;
import static com.synoria.bluetooth_profile_condition.ui.EditActivityTest.hostIntent;
import static com.synoria.bluetooth_profile_condition.ui.EditActivityTest.open;
import static com.synoria.bluetooth_profile_condition.ui.EditActivityTest.selectTab;
import static com.synoria.bluetooth_profile_condition.ui.EditActivityTest.view;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.view.View;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.synoria.bluetooth_profile_condition.BundleValues;
import com.synoria.bluetooth_profile_condition.R;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules the editor's jobs rest on: how the blurb is built, how a saved bundle fills the
 * fields, and which bundles count as valid.
 */
@RunWith(RobolectricTestRunner.class)
public class EditRulesTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // The same permission and single paired device as EditActivityTest, so that the spinner
        // positions and names match there.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothDevice carKit = adapter.getRemoteDevice(CAR_KIT);
        shadowOf(carKit).setName("Car Kit");
        shadowOf(adapter).setEnabled(true);
        shadowOf(adapter).setBondedDevices(Collections.singleton(carKit));
    }

    private Bundle bundle(int state, String address, String name, int profile, int deviceClass, long delay) {
        // Passes null for the last argument in every call, so only the condition fields vary
        // between tests.
        return BundleValues.generateBundle(app, state, address, name, profile, deviceClass, delay, null);
    }

    @Test
    public void blurbJoinsNameProfileOrClassStateAndDelay() {
        EditActivity activity = open(hostIntent());
        ConnectionFragment connection = activity.mConnectionFragment;
        // Empty name and address read "Any BT Device", state 0 reads "Disconnected", and a zero
        // delay adds nothing.
        assertEquals("Any BT Device Disconnected", connection.getBlurb(bundle(0, "", "", 0, 0, 0)));
        assertEquals("Car Kit Connected", connection.getBlurb(bundle(2, CAR_KIT, "Car Kit", 0, 0, 0)));
        // Profile 100 with no device name gives "Generic", and 90 seconds is split into "1 minute
        // 30 seconds".
        assertEquals("Generic Connected (1 minute 30 seconds delay)", connection.getBlurb(bundle(2, "", "", 100, 0, 90)));
        // A bundle with none of the keys yields an empty blurb rather than failing.
        assertEquals("", connection.getBlurb(new Bundle()));

        NearbyFragment nearby = activity.mNearbyFragment;
        assertEquals("Any BT Device Nearby", nearby.getBlurb(bundle(10, "", "", 0, 0, 0)));
        // With no name, class 512 supplies the device word "Phone", and 300 seconds reads as "5
        // minutes".
        assertEquals("Phone Nearby (5 minutes delay)", nearby.getBlurb(bundle(10, "", "", 0, 512, 300)));
        // A stored name is used as it is, and class 0 adds no word.
        assertEquals("Watch Nearby", nearby.getBlurb(bundle(10, "", "Watch", 0, 0, 0)));
        assertEquals("", nearby.getBlurb(new Bundle()));
    }

    @Test
    public void savedBundleFillsTheConnectionTabAndPicksPairedNearbyDevicesByName() {
        // The bundle holds state 0 (Disconnected), profile 1 (Headset) and 300 seconds, which
        // together select the connection tab.
        EditActivity activity = open(hostIntent()
                .putExtra(EXTRA_BUNDLE, bundle(0, CAR_KIT, "Car Kit", 1, 0, 300))
                .putExtra(EXTRA_BLURB, "Car Kit Headset Disconnected (5 minutes delay)"));
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());
        ConnectionFragment connection = activity.mConnectionFragment;
        assertEquals("Disconnected", ((Spinner) view(connection, R.id.connection_state_list)).getSelectedItem().toString());
        assertEquals("Headset", ((Spinner) view(connection, R.id.profile_list)).getSelectedItem().toString());
        assertEquals("Car Kit", ((Spinner) view(connection, R.id.device_list)).getSelectedItem().toString());
        // 300 seconds maps back to progress 8, and the display label is set along with the bar.
        assertEquals(8, ((SeekBar) view(connection, R.id.disable_delay)).getProgress());
        assertEquals("5 minutes", ((TextView) view(connection, R.id.disable_delay_display)).getText().toString());

        // A nearby name that a paired device has selects that device, not the typed-name entry.
        EditActivity nearby = open(hostIntent()
                .putExtra(EXTRA_BUNDLE, bundle(10, CAR_KIT, "Car Kit", 0, 0, 0))
                .putExtra(EXTRA_BLURB, "Car Kit Nearby"));
        assertEquals("Car Kit", ((Spinner) view(nearby.mNearbyFragment, R.id.device_list)).getSelectedItem().toString());
        // Because a paired device matched the name, the free-text field stays hidden.
        assertEquals(View.GONE, view(nearby.mNearbyFragment, R.id.nearby_freetext).getVisibility());
    }

    @Test
    public void bundleNeedsStateAddressAndDelayElseTheEditorStartsANewCondition() {
        Bundle valid = bundle(10, "", "", 0, 0, 0);
        assertTrue(BundleValues.isBundleValid(valid));
        assertFalse(BundleValues.isBundleValid(null));
        // Each key is removed from a copy in turn; only keys ending in the state, device or delay
        // suffixes make the bundle invalid, and dropping any other key must leave it valid.
        for (String key : valid.keySet()) {
            Bundle partial = new Bundle(valid);
            partial.remove(key);
            boolean required = key.endsWith(".extra.INT_STATE") || key.endsWith(".extra.STRING_DEVICE")
                    || key.endsWith(".extra.LONG_DISABLE_DELAY");
            assertEquals(key, !required, BundleValues.isBundleValid(partial));
        }
        Bundle wrongType = new Bundle(valid);
        // A key that is present but holds the wrong type also makes the bundle invalid.
        wrongType.putString(BundleValues.BUNDLE_EXTRA_INT_STATE, "10");
        assertFalse(BundleValues.isBundleValid(wrongType));

        // The host's invalid bundle is ignored: the editor opens as for a new condition.
        Bundle invalid = new Bundle(valid);
        invalid.remove(BundleValues.BUNDLE_EXTRA_STRING_DEVICE_ADDRESS);
        // This bundle lacks the device address, so the editor ignores it along with its blurb and
        // opens on tab 0, as for a new condition.
        EditActivity activity = open(hostIntent().putExtra(EXTRA_BUNDLE, invalid).putExtra(EXTRA_BLURB, "Nearby"));
        assertEquals(0, ((TabLayout) activity.findViewById(R.id.tabs)).getSelectedTabPosition());
        selectTab(activity, 1);
        // The nearby tab is in its new-condition state too, with the unpaired entry selected.
        assertEquals("Unpaired device", ((Spinner) view(activity.mNearbyFragment, R.id.device_list)).getSelectedItem().toString());
    }
}
