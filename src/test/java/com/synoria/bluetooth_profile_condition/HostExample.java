/*
 * Acts as an automation host from start to finish on Robolectric. It sets up an enabled adapter
 * with one bonded device, opens EditActivity with EDIT_CONDITION, picks the connected state, A2DP
 * and a device, then takes the bundle and blurb from the Done result. Next it sends the platform's
 * A2DP connection broadcast and runs the intent service the receiver started. Finally it sends
 * QUERY_CONDITION as an ordered broadcast with that bundle and expects result code 16. Each step
 * is printed with a host prefix, so a run reads as a transcript.
 */
package com.synoria.bluetooth_profile_condition;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Spinner;

import com.synoria.bluetooth_profile_condition.service.monitor.A2dpConnectionService;
import com.synoria.bluetooth_profile_condition.ui.EditActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import java.util.Collections;

/**
 * The start of this project: plays the automation host (Locale / Tasker), which is not served
 * here, on Robolectric's Android. Run by the README's start command; not part of the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class HostExample {
    /**
     * The editor returns the condition under these two extra keys, and the query carries the
     * bundle back under the first.
     */
    private static final String EXTRA_BUNDLE = "com.twofortyfouram.locale.intent.extra.BUNDLE";
    private static final String EXTRA_BLURB = "com.twofortyfouram.locale.intent.extra.BLURB";

    @Test
    public void hostEditsThenQueriesACondition() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice carKit = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(carKit).setName("Car Kit");
        // Car Kit becomes the adapter's only bonded device; the same device object is put into the
        // A2DP broadcast later.
        shadowOf(adapter).setBondedDevices(Collections.singleton(carKit));
        say("Bluetooth on, bonded device: Car Kit 00:11:22:33:44:55");

        say("Host opens the editor (EDIT_CONDITION)");
        Intent edit = new Intent("com.twofortyfouram.locale.intent.action.EDIT_CONDITION")
                .setClass(app, EditActivity.class);
        ActivityController<EditActivity> controller = Robolectric.buildActivity(EditActivity.class, edit).setup();
        EditActivity editor = controller.get();
        // Runs work the editor posted during setup before any spinner selection is made.
        shadowOf(Looper.getMainLooper()).idle();

        say("Connection tab: state Connected, profile A2DP, device Car Kit");
        // select() looks the wanted value up in the spinner's value array, so the choice does not
        // depend on where the value sits in the resource.
        select(editor, R.id.connection_state_list, R.array.bluetooth_state_values, app.getResources().getInteger(R.integer.state_connected));
        select(editor, R.id.profile_list, R.array.bluetooth_profile_values, BluetoothProfile.A2DP);
        ((Spinner) editor.findViewById(R.id.device_list)).setSelection(1);

        say("Done");
        // Done is pressed by handing a RoboMenuItem with the SDK's done id straight to
        // onOptionsItemSelected, after which the editor's result intent is read.
        editor.onOptionsItemSelected(new RoboMenuItem(R.id.com_twofortyfouram_locale_sdk_client_menu_done));
        Intent result = shadowOf(editor).getResultIntent();
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        Bundle bundle = result.getBundleExtra(EXTRA_BUNDLE);
        say("  blurb:  " + result.getStringExtra(EXTRA_BLURB));
        say("  bundle: " + bundle);
        controller.destroy();

        say("Android broadcasts: A2DP connected, Car Kit");
        // The extras describe a change from connecting to connected for the bonded device, as the
        // platform reports an A2DP connect.
        Intent a2dp = new Intent(BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED)
                .putExtra(BluetoothDevice.EXTRA_DEVICE, carKit)
                .putExtra(BluetoothProfile.EXTRA_PREVIOUS_STATE, BluetoothProfile.STATE_CONNECTING)
                .putExtra(BluetoothProfile.EXTRA_STATE, BluetoothProfile.STATE_CONNECTED);
        app.sendBroadcast(a2dp);
        // Idling delivers the broadcast to the app's receiver, which starts a service; that
        // started intent is then taken from the application's queue.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf(app).getNextStartedService();
        say("  started " + started.getComponent().getShortClassName());
        // Robolectric only records started services, so the intent service is built with the
        // started intent and startCommand makes it handle it.
        Robolectric.buildIntentService(A2dpConnectionService.class, started).create().startCommand(0, 1);
        shadowOf(Looper.getMainLooper()).idle();

        say("Host queries the condition (QUERY_CONDITION, ordered)");
        Intent query = new Intent("com.twofortyfouram.locale.intent.action.QUERY_CONDITION")
                .setClass(app, QueryReceiver.class)
                .putExtra(EXTRA_BUNDLE, bundle)
                .putExtra("net.dinglisch.android.tasker.extras.HOST_CAPABILITIES", 4);
        // One-element arrays let the anonymous result receiver store values, since the locals it
        // captures must be effectively final.
        final int[] code = {0};
        final Bundle[] extras = {null};
        // The final receiver of an ordered broadcast runs after QueryReceiver and sees the result
        // code and extras it set; getResultExtras(true) gives an empty bundle rather than null.
        app.sendOrderedBroadcast(query, null, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                code[0] = getResultCode();
                extras[0] = getResultExtras(true);
            }
        }, null, 0, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        say("  result code: " + code[0] + " (16 satisfied, 17 unsatisfied, 18 unknown)");
        say("  variables:   " + extras[0].getBundle("net.dinglisch.android.tasker.extras.VARIABLES"));
        // 16 is the satisfied code: the recorded A2DP connection matches the edited condition.
        assertEquals(16, code[0]);
    }

    /**
     * Selects every index whose value equals the wanted one, which leaves the last match selected;
     * with no match the spinner is unchanged.
     */
    private static void select(Activity activity, int spinnerId, int valuesId, int value) {
        int[] values = activity.getResources().getIntArray(valuesId);
        for (int i = 0; i < values.length; i++) {
            if (values[i] == value) {
                ((Spinner) activity.findViewById(spinnerId)).setSelection(i);
            }
        }
    }

    private static void say(String line) {
        // The transcript goes to standard output, prefixed so it stands out from test-runner
        // logging.
        System.out.println("[host] " + line);
    }
}
