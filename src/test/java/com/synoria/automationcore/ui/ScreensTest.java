/*
 * Drives the shared core screens under Robolectric. It covers the launcher's InfoActivity with its
 * store buttons and toolbar menu, and how the launcher forwards to an installed host app and then
 * finishes. It also covers DeadTrialActivity's support mail and how it reacts to license results
 * posted on the application's static bus. Started activities are popped in order from the shadow
 * activity's queue, and chooser intents are unwrapped before their extras are checked. The bus
 * field is cleared before each test so screens from earlier tests cannot receive its events.
 */
package com.synoria.automationcore.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.widget.TextView;

import com.synoria.automationcore.R;
import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.utility.LicenseCheckedEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    /**
     * Package names of the two host apps; the info screen links to their store listings, and
     * installHost registers them as fake installed packages.
     */
    private static final String TASKER = "net.dinglisch.android.taskerm";
    private static final String LOCALE = "com.twofortyfouram.locale";

    /**
     * Robolectric's application, whose package manager, secure settings and shared preferences the
     * tests change.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void freshBus() throws Exception {
        // The Otto bus is static; screens that earlier tests left open stay registered on it.
        Field bus = SynoriaApplication.class.getDeclaredField("sBus");
        // sBus is private, so setAccessible lifts the access check; null is the target because the
        // field is static.
        bus.setAccessible(true);
        bus.set(null, null);
    }

    @Test
    public void launcherShowsInfoScreenWithStoreButtonsAndMenu() {
        Intent launch = launcher();
        // The launcher intent has to resolve to InfoActivity through the app's manifest before any
        // screen is built.
        assertEquals(InfoActivity.class.getName(),
                app.getPackageManager().resolveActivity(launch, 0).activityInfo.name);

        // setup() runs the activity through create, start, resume and visible, so the layout and
        // toolbar exist when views are looked up.
        Activity info = Robolectric.buildActivity(InfoActivity.class, launch).setup().get();
        ShadowActivity shadow = shadowOf(info);
        Toolbar toolbar = info.findViewById(R.id.toolbar);
        assertEquals("About Bluetooth Condition", toolbar.getTitle().toString());
        assertTrue(((TextView) info.findViewById(R.id.info_description)).getText().toString()
                .startsWith("Bluetooth Condition is a plug-in for Tasker and Locale."));

        // getNextStartedActivity pops started intents one at a time, so each click is followed at
        // once by the check of the intent it started.
        info.findViewById(R.id.locale_store_listing).performClick();
        assertView("https://play.google.com/store/apps/details?id=" + LOCALE, shadow.getNextStartedActivity());
        info.findViewById(R.id.tasker_store_listing).performClick();
        assertView("https://play.google.com/store/apps/details?id=" + TASKER, shadow.getNextStartedActivity());

        // Runs the main looper's pending tasks so work the activity posted has finished before the
        // toolbar menu is read.
        shadowOf(info.getMainLooper()).idle();
        Menu menu = toolbar.getMenu();
        assertEquals("About (v4.1.1)", menu.findItem(R.id.about_button).getTitle().toString());

        // The checked state is asserted both on the item and in default shared preferences under
        // LoggingEnabled, the key BluetoothApplicationTest also sets to turn debug logging on.
        menu.performIdentifierAction(R.id.enable_logging, 0);
        assertTrue(menu.findItem(R.id.enable_logging).isChecked());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("LoggingEnabled", false));

        // The help mail comes inside a chooser; chosen() checks the wrapper and returns the inner
        // SEND_MULTIPLE intent.
        menu.performIdentifierAction(R.id.contact_button, 0);
        Intent email = chosen(shadow.getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND_MULTIPLE, email.getAction());
        assertEquals("Help request for Bluetooth Condition", email.getStringExtra(Intent.EXTRA_SUBJECT));

        menu.performIdentifierAction(R.id.synoria_apps_button, 0);
        assertView("http://www.vendor.example/apps", shadow.getNextStartedActivity());
        menu.performIdentifierAction(R.id.about_button, 0);
        assertView("http://www.vendor.example/", shadow.getNextStartedActivity());
    }

    @Test
    public void launcherOpensInstalledHostTaskerFirst() {
        // With only LOCALE installed, the launcher starts that package, never inflates the info
        // layout and finishes itself.
        installHost(LOCALE);
        Activity info = Robolectric.buildActivity(InfoActivity.class, launcher()).setup().get();
        assertEquals(LOCALE, shadowOf(info).getNextStartedActivity().getPackage());
        assertNull(info.findViewById(R.id.info_description));
        assertTrue("leaves no blank screen behind", info.isFinishing());

        // With TASKER installed as well, both hosts are present and the launcher picks TASKER.
        installHost(TASKER);
        info = Robolectric.buildActivity(InfoActivity.class, launcher()).setup().get();
        assertEquals(TASKER, shadowOf(info).getNextStartedActivity().getPackage());
        assertTrue(info.isFinishing());
    }

    @Test
    public void deadTrialMailsSupportCodeAndClosesOnlyWhenLicensed() {
        // The ANDROID_ID is set before the screen starts; the test expects it in the mail body as
        // the support code.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "support-42");
        Activity trial = Robolectric.buildActivity(DeadTrialActivity.class,
                new Intent(app, DeadTrialActivity.class)).setup().get();

        trial.findViewById(R.id.contact_button).performClick();
        Intent email = chosen(shadowOf(trial).getNextStartedActivity());
        assertEquals("message/rfc822", email.getType());
        assertEquals("support@app.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        assertEquals("Discontinued Trial Help for: Bluetooth Condition",
                email.getStringExtra(Intent.EXTRA_SUBJECT));
        String body = email.getStringExtra(Intent.EXTRA_HTML_TEXT);
        // body is passed as the assertion message, so a failure prints the whole HTML text.
        assertTrue(body, body.contains("Support Code: </b>support-42") && body.contains("App Version: </b>4.1.1"));

        shadowOf(trial.getMainLooper()).idle();
        Menu menu = ((Toolbar) trial.findViewById(R.id.toolbar)).getMenu();
        // With logging switched on, the menu's contact item sends the general help mail with a
        // stream extra whose last path segment is log.txt.
        menu.performIdentifierAction(R.id.enable_logging, 0);
        menu.performIdentifierAction(R.id.contact_button, 0);
        email = chosen(shadowOf(trial).getNextStartedActivity());
        assertEquals("Help request for Bluetooth Condition", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("log.txt", ((Uri) email.getParcelableExtra(Intent.EXTRA_STREAM)).getLastPathSegment());

        // A second trial screen is built and destroyed at once, to show that a destroyed screen
        // reacts to no bus event.
        Activity closed = Robolectric.buildActivity(DeadTrialActivity.class,
                new Intent(app, DeadTrialActivity.class)).setup().destroy().get();
        SynoriaApplication.getBus().post(new LicenseCheckedEvent(false));
        // The looper is idled after the failed result so the snackbar is attached to the open
        // screen before it is looked up.
        shadowOf(trial.getMainLooper()).idle();
        assertNull("a closed screen hears no result", closed.findViewById(R.id.snackbar_text));
        assertFalse(trial.isFinishing());
        assertEquals("Cannot confirm license",
                ((TextView) trial.findViewById(R.id.snackbar_text)).getText().toString());

        // No idle is needed here: the screen has finished with RESULT_OK by the time post returns.
        SynoriaApplication.getBus().post(new LicenseCheckedEvent(true));
        assertTrue(trial.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(trial).getResultCode());
    }

    private Intent launcher() {
        // setPackage limits resolution to this app, so launcher activities of fake installed hosts
        // are not matched.
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    }

    private void installHost(String packageName) {
        // A PackageInfo carrying only the package name is enough for the shadow package manager to
        // list it as installed.
        PackageInfo host = new PackageInfo();
        host.packageName = packageName;
        shadowOf(app.getPackageManager()).installPackage(host);
        // The fake host gets a launcher activity named after its package, so a MAIN/LAUNCHER
        // intent aimed at that package can resolve.
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }


    /**
     * Checks that the started intent is a VIEW intent for exactly the given URL; a null intent
     * fails with NullPointerException.
     */
    private static void assertView(String url, Intent started) {
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(url, started.getDataString());
    }

    /**
     * Fails unless the intent is a chooser, then returns the intent it offers.
     */
    private static Intent chosen(Intent chooser) {
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }
}
