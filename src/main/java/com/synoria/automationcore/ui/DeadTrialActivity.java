/*
 * Screen shown when a trial can no longer be used. A contact button opens an email chooser that
 * asks whether the trial was unlocked before. The screen also listens on the application bus for
 * license-check results: a confirmed license sets RESULT_OK and finishes the screen, while an
 * unconfirmed one shows a snackbar with a help-email action. The bus registration made in onCreate
 * is undone in onDestroy. The options menu toggles logging, and that setting also decides whether
 * log files are attached to help emails.
 */
package com.synoria.automationcore.ui;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ShareCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.synoria.automationcore.Constants;
import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.R;
import com.synoria.automationcore.utility.HelpUtils;
import com.synoria.automationcore.utility.LicenseCheckedEvent;
import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.automationcore.utility.NavigationUtils;
import com.synoria.automationcore.utility.PluginUtils;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Map;

public class DeadTrialActivity extends ActivityBase {
    /**
     * Kept from onCreateOptionsMenu so the logging item can be looked up.
     */
    protected Menu mMenu;


    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dead_trial);

        setupToolbar(this);

        // Registration is needed before licenseCheckComplete can receive LicenseCheckedEvent
        // posts.
        SynoriaApplication.getBus().register(this);

        trackView();

        Button contactMeButton = (Button) findViewById(R.id.contact_button);
        contactMeButton.setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View view) {
                        contactMe();
                    }
                });
    }

    /**
     * Called through the bus for each LicenseCheckedEvent while this screen is registered.
     */
    @Subscribe
    public void licenseCheckComplete(LicenseCheckedEvent event) {
        if (event.isLicensed) {
            final String message = "License Confirmed";

            LoggingUtils.info(message);

            Snackbar.make(findViewById(R.id.layout), message, Snackbar.LENGTH_LONG)
                    .setAction(R.string.email_me, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    sendHelp();
                                }
                            }
                    ).show();

            // RESULT_OK tells the launching screen that the license is now confirmed.
            setResult(RESULT_OK);
            finish();
        } else {
            final String message = "Cannot confirm license";

            LoggingUtils.info(message);

            Snackbar.make(findViewById(R.id.layout), message, Snackbar.LENGTH_LONG)
                    .setAction(R.string.email_me, new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    sendHelp();
                                }
                            }
                    ).show();
        }
    }

    private void contactMe() {
        // If the package lookup fails, appName stays empty and the subject ends after the colon.
        String appName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appName = getPackageManager().getApplicationLabel(pInfo.applicationInfo).toString();

        } catch (PackageManager.NameNotFoundException nameNotFound) {
            // Do nothing special, best effort.
        }

        String subject = "Discontinued Trial Help for: " + appName;

        Crashlytics.getInstance().core.setString("Activity", "DeadTrial");

        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
        // The message/rfc822 type makes the chooser offer email apps.
        builder.setType("message/rfc822");
        builder.addEmailTo("support@app.example");
        builder.setSubject(subject);

        String body = getEmailHeader() +
                "<p><b>Have you previously unlocked this trial?</b></p>";
        builder.setHtmlText(body);
        builder.setChooserTitle("Send Email");
        builder.startChooser();
    }

    private String getEmailHeader() {
        String appVersion = "Unknown";

        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appVersion = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            // Do nothing special, best effort.
        }

        // The support code and version help identify the device; the version reads "Unknown" if
        // the package lookup fails.
        return "<p><b>Support Code: </b>" + SynoriaApplication.getDeviceId_2()
                + "<br><b>App Version: </b>" + appVersion + "</p>";
    }

    private void trackView() {
        SynoriaApplication application = (SynoriaApplication) getApplication();
        Tracker tracker = application.getTracker();

        tracker.setScreenName(Constants.SCREEN_NAME_DEAD_TRIAL);

        String callingApp = PluginUtils.getHostApp(this);
        Map<String, String> map;
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(2, "purchase"); // The type of activity we're loading

        // The host name is compared case-insensitively with "unknown", so any casing of it skips
        // dimension 1.
        if (!callingApp.equalsIgnoreCase("unknown")) {
            builder.setCustomDimension(1, callingApp);
        }

        map = builder
                .build();

        tracker.send(map);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registered in onCreate; a destroyed screen must not receive later events.
        SynoriaApplication.getBus().unregister(this);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Back navigation also reports RESULT_OK to the launching screen.
        setResult(RESULT_OK);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit, menu);

        mMenu = menu;

        // The logging item shows as checked if either the stored preference or forceLogging is
        // true.
        boolean loggingState = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.LOGGING_ENABLED, false) || SynoriaApplication.forceLogging(this);
        MenuItem loggingMenuItem = mMenu.findItem(R.id.enable_logging);
        loggingMenuItem.setChecked(loggingState);

        NavigationUtils.initAboutMenuItem(this, mMenu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = true;
        int id = item.getItemId();

        if (id == R.id.enable_logging) {
            NavigationUtils.toggleLogging(this, item);
        } else if (id == R.id.contact_button) {
            sendHelp();
        } else if (id == R.id.synoria_apps_button) {
            NavigationUtils.viewSynoriaApps(this);
        } else if (id == R.id.about_button) {
            NavigationUtils.viewAbout(this);
        } else {
            // Ids not handled here go to the base class, whose return value is passed on.
            result = super.onOptionsItemSelected(item);
        }

        return result;
    }

    private void sendHelp() {
        String appName = "";
        try {
            PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
            appName = getPackageManager().getApplicationLabel(pInfo.applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            // Do nothing special, best effort.
        }

        String subject = "Help request for " + appName;

        // Logs are attached only when logging is on, by the same test used for the menu check
        // mark.
        ArrayList<Uri> logs = new ArrayList<>();
        boolean loggingState = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.LOGGING_ENABLED, false) || SynoriaApplication.forceLogging(this);
        if (loggingState) {
            HelpUtils.addLogFiles(logs);
        }

        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);
        // The multipart/mixed type allows the log files to be attached as streams.
        builder.setType("multipart/mixed");
        builder.addEmailTo("support@app.example");
        builder.setSubject(subject);

        for (Uri log : logs) {
            builder.addStream(log);
        }

        builder.setHtmlText(HelpUtils.getEmailHeader(this) + "<p><b>Please describe your request or problem:</b></p>");
        builder.setChooserTitle("Send Email");
        builder.startChooser();
    }
}
