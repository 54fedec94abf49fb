package com.synoria.automationcore.utility;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;

import com.synoria.automationcore.Constants;
import com.synoria.automationcore.R;

/**
 * Menu items the editor, info and dead-trial screens share.
 */
public final class NavigationUtils {
    private static final String APPS_URL = "http://www.vendor.example/apps";
    private static final String ABOUT_URL = "http://www.vendor.example/";

    private NavigationUtils() {
    }

    /**
     * Adds the app's version to the about item's title, e.g. "About (v4.1.1)". A menu without
     * the item is left as it is.
     */
    public static void initAboutMenuItem(Activity activity, Menu menu) {
        MenuItem about = menu.findItem(R.id.about_button);
        if (about != null) {
            try {
                String version = PackageUtils.getPackageInfo(activity.getPackageManager(), activity.getPackageName(), 0).versionName;
                about.setTitle(about.getTitle() + " (v" + version + ")");
            } catch (PackageManager.NameNotFoundException ignored) {
            }
        }
    }

    /**
     * Flips the LoggingEnabled preference and the item's check mark together.
     */
    public static void toggleLogging(Activity activity, MenuItem item) {
        boolean enabled = !item.isChecked();
        item.setChecked(enabled);

        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(Constants.LOGGING_ENABLED, enabled).apply();

        LoggingUtils.info("Logging " + (enabled ? "enabled" : "disabled"));
    }

    public static void viewSynoriaApps(Activity activity) {
        view(activity, APPS_URL);
    }

    public static void viewAbout(Activity activity) {
        view(activity, ABOUT_URL);
    }

    /**
     * A failed launch, such as no app able to handle the URL, is logged instead of thrown.
     */
    private static void view(Activity activity, String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (final Exception e) {
            LoggingUtils.error("Error launching Activity", e);
        }
    }
}
