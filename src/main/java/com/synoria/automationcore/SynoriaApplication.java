/*
 * Base Application class whose onCreate stores the running instance in a static field, so the
 * static helpers can reach the app context without one being passed in. It then starts crash
 * reporting, tagged with the debug flag and a device identifier, and turns on loader and fragment
 * debug logging when the saved preference or a beta version name asks for it. An event bus and an
 * analytics tracker are each created on first request and then reused. Static accessors that go
 * through getApplication need onCreate to have run first.
 */
package com.synoria.automationcore;

import android.app.Application;
import android.app.FragmentManager;
import android.app.LoaderManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Logger;
import com.google.android.gms.analytics.Tracker;
import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.automationcore.utility.PackageUtils;
import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import io.fabric.sdk.android.Fabric;

import java.util.Locale;

public abstract class SynoriaApplication extends Application {

    /**
     * Created on the first getBus call and reused after that; ThreadEnforcer.ANY lets events be
     * posted from any thread.
     */
    private static Bus sBus;

    /**
     * Null until onCreate assigns it, so getAppContext, getCorePackageName and getFullPackageName
     * throw NullPointerException if they are called before that.
     */
    private static SynoriaApplication sApp;

    /**
     * Built once inside the synchronized getTracker, so every caller shares the same tracker.
     */
    private Tracker mTracker;

    public static String getFlavor() {
        return BuildConfig.FLAVOR;
    }

    public static String getCorePackageName() {
        return getAppContext().getString(R.string.core_package_name);
    }

    public static String getFullPackageName() {
        return getAppContext().getPackageName();
    }

    public static SynoriaApplication getApplication() {
        return sApp;
    }

    public static Context getAppContext() {
        return getApplication().getBaseContext();
    }

    /**
     * The preferences LicenseUtils keeps the license_key result in.
     */
    public static SharedPreferences getLicensePreferences() {
        return getAppContext().getSharedPreferences("license", Context.MODE_PRIVATE);
    }

    public static Bus getBus() {
        if (sBus == null) {
            sBus = new Bus(ThreadEnforcer.ANY);
        }

        return sBus;
    }

    /**
     * On beta versions the analytics instance is put in dry-run mode, so hits are not dispatched,
     * and its logger is set to verbose before the tracker is created.
     */
    public final synchronized Tracker getTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(getAppContext());
            if (forceLogging(this)) {
                analytics.setDryRun(true);
                analytics.getLogger().setLogLevel(Logger.LogLevel.VERBOSE);
            }

            mTracker = analytics.newTracker(getString(R.string.ga_tracking_id));
        }

        return mTracker;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        LoggingUtils.debug("Starting app");


        // Set the app
        sApp = this;

        Fabric.with(this, new Crashlytics());

        // Set IsDebug flag on all reports
        Crashlytics.getInstance().core.setBool(Constants.IS_DEBUG, BuildConfig.DEBUG);

        // Must come after sApp is assigned, because getDeviceId_2 reads getAppContext().
        Crashlytics.getInstance().core.setUserIdentifier(getDeviceId_2());

        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);

        if (forceLogging(this)) {
            enableDebugging();
        }

        // True when the user turned logging on or the version name contains "beta". In the beta
        // case the debug logging was already enabled just above.
        boolean loggingEnabled = prefs.getBoolean(
                Constants.LOGGING_ENABLED, false) || forceLogging(this);

        if (loggingEnabled) {
            LoaderManager.enableDebugLogging(true);
            FragmentManager.enableDebugLogging(true);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();

        LoggingUtils.debug("Terminating App");
    }

    private static void enableDebugging() {
        LoaderManager.enableDebugLogging(true);
        FragmentManager.enableDebugLogging(true);
    }

    public static String getFileDirectory(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Matches "beta" without regard to case, so a version name such as "2.1-Beta3" gives true. The
     * fallback "Unknown" gives false.
     */
    public static boolean forceLogging(Context context) {
        String versionName = getVersionName(context);
        return (versionName.toLowerCase(Locale.US).contains("beta"));
    }

    /**
     * Falls back to "Unknown" when PackageUtils throws UnsupportedOperationException. Any other
     * exception is rethrown wrapped in a RuntimeException.
     */
    private static String getVersionName(Context context) {
        String versionName = "Unknown";
        try {
            PackageInfo pInfo = PackageUtils.getPackageInfo(context.getPackageManager(), context.getPackageName(), 0);
            versionName = pInfo.versionName;
        }
        catch ( final UnsupportedOperationException e ) {
            // Ignored; the default version name is kept
        }
        catch ( final Exception e ) {
            throw new RuntimeException( e );
        }

        return versionName;
    }

    /**
     * Uses the secure ANDROID_ID setting, and Build.SERIAL only when that setting returns null.
     */
    public static String getDeviceId_2() {
        String id = Settings.Secure.getString(getAppContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        if(id == null) {
            id = Build.SERIAL;
        }

        return id;
    }
}
