/*
 * Checks that the application Robolectric creates is BluetoothApplication, and that starting it
 * sets up the global context and the Crashlytics keys and user id. Framework fragment debug
 * logging must come on only when the LoggingEnabled preference is set or the version name marks a
 * beta. Private fields of the crash reporter core and the fragment manager are read and written by
 * reflection.
 */
package com.synoria.bluetooth_profile_condition;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.preference.PreferenceManager;

import com.crashlytics.android.Crashlytics;
import com.synoria.automationcore.SynoriaApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class BluetoothApplicationTest {
    private final SynoriaApplication app = (SynoriaApplication) RuntimeEnvironment.getApplication();

    @Test
    public void startSetsUpContextAndCrashReporter() throws Exception {
        assertTrue(app instanceof BluetoothApplication);
        // assertSame compares identity: getAppContext has to return the base context itself, not
        // the application or an equal wrapper.
        assertSame(app.getBaseContext(), SynoriaApplication.getAppContext());

        Object core = Crashlytics.getInstance().core;
        // mKeys and mUserIdentifier are private fields of the crash reporter core, so read()
        // fetches them by reflection.
        Map<?, ?> keys = (Map<?, ?>) read(core, "mKeys");
        assertEquals("false", keys.get("IsDebug"));
        assertEquals(SynoriaApplication.getDeviceId_2(), read(core, "mUserIdentifier"));
    }

    @Test
    public void debugLoggingFollowsPreferenceOrBetaVersion() throws Exception {
        assertFalse(restartLogs());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("LoggingEnabled", true).commit();
        assertTrue(restartLogs());

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("LoggingEnabled", false).commit();
        // Editing the version name in the shadow package manager's stored info makes forceLogging
        // true, even with the preference now off.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "4.2-Beta1";
        assertTrue(SynoriaApplication.forceLogging(app));
        assertTrue(restartLogs());
    }

    /** Runs onCreate again and tells whether it turned the framework's fragment debug logging on. */
    private boolean restartLogs() throws Exception {
        // DEBUG is a static field, so it is cleared before onCreate to measure only this call, and
        // cleared again so later tests start with it off.
        Field debug = Class.forName("android.app.FragmentManagerImpl").getDeclaredField("DEBUG");
        debug.setAccessible(true);
        debug.setBoolean(null, false);
        app.onCreate();
        boolean on = debug.getBoolean(null);
        debug.setBoolean(null, false);
        return on;
    }

    /**
     * getDeclaredField searches only the target's own class, so a field declared in a superclass
     * is not found here.
     */
    private static Object read(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
