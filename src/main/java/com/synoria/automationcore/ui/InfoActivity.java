/*
 * Forwards the user to an installed host automation app, or explains how to get one when none can
 * be started. onCreate tries to launch the first host package, then the second, and finishes as
 * soon as a launch succeeds; a missing package yields a null launch intent, and the failing call
 * moves control to the next catch. When both attempts fail, the info layout is shown with a title
 * and description formatted with the app name, plus two buttons that open each host's Google Play
 * listing. The menu offers logging, a help email, related apps and about, and onStart records a
 * screen view.
 */
package com.synoria.automationcore.ui;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.synoria.automationcore.Constants;
import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.R;
import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.automationcore.utility.NavigationUtils;
import com.synoria.automationcore.utility.PackageUtils;

public class InfoActivity extends ActivityBase {
    /**
     * Listing opened by the tasker_store_listing button.
     */
    private static final String TASKER_URL = "https://play.google.com/store/apps/details?id=net.dinglisch.android.taskerm";
    /**
     * Listing opened by the locale_store_listing button.
     */
    private static final String LOCALE_URL = "https://play.google.com/store/apps/details?id=com.twofortyfouram.locale";

    private Menu mMenu;

    @Override
    public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        PackageManager manager = getPackageManager();

        try {
            // First host package tried; when it is absent, the null intent makes addFlags throw
            // and control moves to the catch.
            Intent i = manager.getLaunchIntentForPackage("net.dinglisch.android.taskerm");
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(i);
            // The host app is shown instead, so this screen closes and leaves nothing behind.
            finish();
        } catch (Exception e) {
            try {
                // Second host package, tried the same way and with the same fallthrough on
                // failure.
                Intent i = manager.getLaunchIntentForPackage("com.twofortyfouram.locale");
                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(i);
                finish();
            } catch (Exception ex) {
                // Reached only when neither launch worked, so the info screen is built here and
                // the activity stays open.
                setContentView(R.layout.info);

                // The name from the manifest label resource is put into both the title and the
                // description format strings.
                int app_name_res = getApplicationInfo().labelRes;
                String app_name = getResources().getString(app_name_res);
                String title_format = getResources().getString(R.string.info_title);
                String title = String.format(title_format, app_name);

                setupToolbar(title);

                LoggingUtils.debug("Locale-compatible package is not installed");

                TextView description = (TextView) findViewById(R.id.info_description);

                String description_format = getResources().getString(R.string.info_description);
                description.setText(String.format(description_format, app_name));

                Button localeButton = (Button) findViewById(R.id.locale_store_listing);
                Button taskerButton = (Button) findViewById(R.id.tasker_store_listing);

                // Each button opens its own listing through openStore.
                localeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View v) {
                        openStore(LOCALE_URL);
                    }
                });

                taskerButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(final View v) {
                        openStore(TASKER_URL);
                    }
                });
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.info, menu);
        mMenu = menu;

        NavigationUtils.initAboutMenuItem(this, mMenu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // Handled ids return true at the end, and any other id goes to the superclass.
        if (id == R.id.enable_logging) {
            NavigationUtils.toggleLogging(this, item);
        } else if (id == R.id.contact_button) {
            sendHelp();
        } else if (id == R.id.synoria_apps_button) {
            NavigationUtils.viewSynoriaApps(this);
        } else if (id == R.id.about_button) {
            NavigationUtils.viewAbout(this);
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    private void sendHelp() {
        String appName = "";
        try {
            PackageInfo pi = PackageUtils.getPackageInfo(getPackageManager(), this.getPackageName(), 0);

            appName = this.getPackageManager().getApplicationLabel(pi.applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        final String subject = "Help request for " + appName;

        // Unlike the edit screen, this message carries only a recipient and subject, with no
        // attachments or body.
        final Intent sendIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        sendIntent.setType("multipart/mixed");
        sendIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{"help@appmaker.example"});
        sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

        // Records a custom Crashlytics key naming this screen before the chooser opens.
        final Crashlytics crashlytics = Crashlytics.getInstance();
        crashlytics.core.setString("Activity", "Info");

        startActivity(Intent.createChooser(sendIntent, "Send Email"));
    }

    private void openStore(String storeURL) {
        try {
            // If no app can view the URL, startActivity throws and the error is only logged.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(storeURL))
                    .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        } catch (final Exception e) {
            LoggingUtils.error("Error launching Activity", e);
        }
    }

    /**
     * Unlike the edit screen's page view, this screen view carries no custom dimensions.
     */
    @Override
    public final void onStart() {
        super.onStart();

        // Get tracker.
        Tracker t = ((SynoriaApplication) getApplication()).getTracker();

        // Set screen name.
        t.setScreenName(Constants.SCREEN_NAME_INFO);

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder().build());
    }

    /**
     * Only calls through to the superclass; being final, it cannot be overridden by subclasses.
     */
    @Override
    public final void onStop() {
        super.onStop();
    }
}
