/*
 * Provides the shared screen for plugin edit activities built on the Locale SDK's
 * AbstractAppCompatPluginActivity. onCreate sets the common edit layout and toolbar and registers
 * with the application event bus, so licenseCheckComplete can receive license results until
 * onDestroy unregisters and empties the external cache directory. The options menu covers logging,
 * a help email with attachments, about screens, a log viewer and the SDK done and cancel items,
 * which finish with RESULT_OK or mark the edit cancelled. Subclasses supply extra email
 * attachments, use the placeholder and root views, and may call addTaskerVars to describe result
 * variables to a host that asks for them. onStart and the static track helpers send analytics
 * screen views and events through the application's tracker.
 */
package com.synoria.automationcore.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.design.widget.Snackbar;
import android.support.v4.app.ShareCompat;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.widget.ScrollView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.synoria.automationcore.Constants;
import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.R;
import com.synoria.automationcore.utility.DialogUtils;
import com.synoria.automationcore.utility.HelpUtils;
import com.synoria.automationcore.utility.LicenseCheckedEvent;
import com.synoria.automationcore.utility.LicenseUtils;
import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.automationcore.utility.NavigationUtils;
import com.synoria.automationcore.utility.PackageUtils;
import com.synoria.automationcore.utility.PluginUtils;
import com.synoria.automationcore.utility.TaskerPlugin;
import com.squareup.otto.Subscribe;
import com.twofortyfouram.locale.sdk.client.ui.activity.AbstractAppCompatPluginActivity;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

/**
 * Base class for every Activity shown as the action edit UI.
 */
public abstract class EditActivityBase extends AbstractAppCompatPluginActivity {
    /**
     * Kept from onCreateOptionsMenu so the logging item can be looked up; null until the menu is
     * first created.
     */
    protected Menu mMenu;

    protected boolean isEdit = false;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.edit);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);

        // findViewById returns null when the layout has no toolbar, and then the action bar is
        // left as it is.
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            getSupportActionBar().setTitle(getString(R.string.plugin_name));
        }

        // Registration lets licenseCheckComplete receive LicenseCheckedEvent posts; it is paired
        // with the unregister in onDestroy.
        SynoriaApplication.getBus().register(this);
        // The returned instance is not kept; only the call itself matters here.
        LicenseUtils.getInstance();
    }

    /**
     * Only a cancelled result for REQUEST_SHOW_DEPRECATED closes this editor. Any other code or result
     * leaves it open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Handle results from sub-activities
        if (requestCode == Constants.REQUEST_SHOW_DEPRECATED) {

            // Close when the request was cancelled
            if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every start, including a return from another screen, so each start sends one
        // screen view.
        trackPageView();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Registered in onCreate; a destroyed editor must not receive later events.
        SynoriaApplication.getBus().unregister(this);

        // Clear the external cache directory
        File outputDir = SynoriaApplication.getAppContext().getExternalCacheDir();
        // getExternalCacheDir returns null when external storage is unavailable, and listFiles
        // returns null on an I/O error, so both are checked before anything is deleted.
        if (outputDir != null) {
            File files[] = outputDir.listFiles();
            if (files != null && files.length != 0) {
                for (File f : outputDir.listFiles()) {
                    //noinspection ResultOfMethodCallIgnored
                    f.delete();
                }
            }
        }
    }

    /**
     * Subclasses return files to attach to the help email after any log files; null adds nothing.
     */
    protected abstract List<File> getExtraEmailAttachments();

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.edit, menu);
        mMenu = menu;

        // Logging counts as on when the stored preference is true, which defaults to false when
        // unset, or when forceLogging says so.
        boolean enabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.LOGGING_ENABLED, false)
                || SynoriaApplication.forceLogging(this);

        MenuItem enable = mMenu.findItem(R.id.enable_logging);
        enable.setChecked(enabled);

        NavigationUtils.initAboutMenuItem(this, mMenu);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        final int id = item.getItemId();

        // Items handled here fall through to the final return true; view_logs and unknown ids
        // return the superclass's answer instead.
        if (id == R.id.enable_logging) {
            NavigationUtils.toggleLogging(this, item);
        } else if (id == R.id.contact_button) {
            sendHelp();
        } else if (id == R.id.synoria_apps_button) {
            NavigationUtils.viewSynoriaApps(this);
        } else if (id == R.id.about_button) {
            NavigationUtils.viewAbout(this);
        } else if (id == R.id.view_logs) {
            // Reads log.txt from the app's private files directory; when the file is absent no
            // dialog is shown.
            File myFilesDir = new File(this.getFilesDir(), "");
            File logFile = new File(myFilesDir, "log.txt");
            if(logFile.exists()) {
                StringBuilder text = new StringBuilder();

                // Cap on the shown text; the oldest characters are cut so the newest log lines
                // stay visible.
                final int maxChar = 5000;

                try {
                    BufferedReader br = new BufferedReader(new FileReader(logFile));

                    String line;
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                        text.append('\n');
                        // Each line is followed by a blank line, so a file of n lines yields its
                        // text plus 2n newline characters.
                        text.append('\n');
                    }

                    br.close();

                    int charCount = text.length();

                    // Example: a 7200-character buffer loses its first 2200 characters, leaving
                    // the last 5000; the cut can fall mid-line.
                    if(charCount > maxChar) {
                        text.delete(0, charCount - maxChar);
                    }

                    DialogUtils.showSimpleAlert(this, text);
                } catch (Exception e) {
                    // A read failure is only logged, and no dialog appears.
                    LoggingUtils.error("Reading File", e);
                }
            }

            return super.onOptionsItemSelected(item);
        } else if (id == android.R.id.home || id == R.id.com_twofortyfouram_locale_sdk_client_menu_done) {
            // Home and the SDK's done item are treated alike: both finish the editor with
            // RESULT_OK.
            setResult(Activity.RESULT_OK);

            finish();

            return true;
        } else if (id == R.id.com_twofortyfouram_locale_sdk_client_menu_cancel) {
            //Cancel
            mIsCancelled = true;

            // The cancelled flag is set first, then the cancel is tracked, then onBackPressed
            // closes the editor through the normal back path.
            trackCancel(this);

            onBackPressed();

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }

        return true;
    }

    @Subscribe
    public void licenseCheckComplete(LicenseCheckedEvent event) {
        // isLicensed is a nullable Boolean: null means the check gave no answer and is reported as
        // unknown, while true, for example, yields "Licensed: true"; either way the text is logged
        // and shown in a long snackbar on the root layout.
        if (event.isLicensed != null) {
            String blurb = "Licensed: " + Boolean.toString(event.isLicensed);

            LoggingUtils.info(blurb);

            Snackbar.make(findViewById(R.id.layout), blurb, Snackbar.LENGTH_LONG).show();
        } else {
            String blurb = "Unknown license status";

            LoggingUtils.info(blurb);

            Snackbar.make(findViewById(R.id.layout), blurb, Snackbar.LENGTH_LONG).show();
        }
    }

    private void sendHelp() {
        // If the lookup throws NameNotFoundException, the label stays blank and the subject
        // carries no app name.
        String appName = "";
        try {
            PackageInfo pi = PackageUtils.getPackageInfo(getPackageManager(), this.getPackageName(), 0);

            appName = this.getPackageManager().getApplicationLabel(pi.applicationInfo).toString();
        } catch (PackageManager.NameNotFoundException ignored) {
        }

        final String subject = "Help request for " + appName;

        ArrayList<Uri> uris = new ArrayList<>();

        boolean enabled = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(Constants.LOGGING_ENABLED, false)
                || SynoriaApplication.forceLogging(this);

        // Log files are attached only when logging is on, by the same test that sets the menu
        // item's check state.
        if (enabled) {
            HelpUtils.addLogFiles(uris);
        }

        // Add extra attachments
        List<File> extraFiles = getExtraEmailAttachments();
        if (extraFiles != null) {
            for (File file : extraFiles) {
                uris.add(Uri.fromFile(file));
            }
        }

        // ShareCompat builds the send intent and switches to a multiple-send action when more than
        // one stream is added.
        ShareCompat.IntentBuilder builder = ShareCompat.IntentBuilder.from(this);

        builder.setType("multipart/mixed");
        builder.addEmailTo("help@appmaker.example");
        builder.setSubject(subject);

        // Attachments follow the list order: log files first, then subclass extras.
        for (Uri uri : uris) {
            builder.addStream(uri);
        }

        builder.setHtmlText(HelpUtils.getEmailHeader(this) + "<p><b>Please describe your request or problem:</b></p>");
        builder.setChooserTitle("Send Email");

        // Opens the chooser titled "Send Email"; the editor stays open behind it.
        builder.startChooser();
    }

    /**
     * Casts the edit layout's content_placeholder, so the layout must declare it as a ScrollView
     * or a ClassCastException results.
     */
    protected final ScrollView getPlaceholderView() {
        return (ScrollView) findViewById(R.id.content_placeholder);
    }

    protected final ViewGroup getRootView() {
        return (ViewGroup) findViewById(R.id.layout);
    }

    /**
     * Sends a Save event with the blurb as its label.
     */
    protected static void trackSave(Context context, String blurb) {
        trackEditEvent(context, "Save", blurb);
    }

    protected static void trackCancel(Activity activity) {
        trackEditEvent(activity, "Cancel");
    }

    protected static void trackEditEvent(Activity activity, String action) {
        trackEditEvent(activity, action, null);
    }

    /**
     * Both branches set the same dimensions, category and action, and the label is added only when
     * non-null; dimension 1 is the host app from PluginUtils and dimension 2 is the fixed string
     * "purchase".
     */
    protected static void trackEditEvent(Context context, String action, String label) {
        Tracker t = SynoriaApplication.getApplication().getTracker();

        String hostApp = PluginUtils.getHostApp(context);

        HitBuilders.EventBuilder builder;

        if (label == null) {
            builder = new HitBuilders.EventBuilder()
                    .setCustomDimension(1, hostApp)
                    .setCustomDimension(2, "purchase")
                    .setCategory("Edit Profile")
                    .setAction(action);
        } else {
            builder = new HitBuilders.EventBuilder()
                    .setCustomDimension(1, hostApp)
                    .setCustomDimension(2, "purchase")
                    .setCategory("Edit Profile")
                    .setLabel(label)
                    .setAction(action);
        }

        t.send(builder.build());
    }

    /**
     * Unlike trackEditEvent, dimension 2 here carries the app flavor rather than a fixed string.
     */
    private void trackPageView() {
        // Get tracker.
        Tracker t = ((SynoriaApplication) getApplication()).getTracker();

        // Set screen name.
        t.setScreenName(Constants.SCREEN_NAME_EDIT);

        String hostApp = PluginUtils.getHostApp(this);
        String flavor = SynoriaApplication.getFlavor();

        // Send a screen view.
        t.send(new HitBuilders.ScreenViewBuilder()
                .setCustomDimension(1, hostApp)
                .setCustomDimension(2, flavor)
                .build());
    }

    /**
     * Does nothing unless the calling intent's extras show that the host supports relevant
     * variables; otherwise result is left untouched.
     */
    protected void addTaskerVars(Activity runner, Bundle result) {
        if (TaskerPlugin.hostSupportsRelevantVariables(runner.getIntent().getExtras())) {
            String[] vars = getResources().getStringArray(R.array.variables);
            String[] names = getResources().getStringArray(R.array.variable_names);
            String[] descriptions = getResources().getStringArray(R.array.variable_descriptions);

            // Each entry joins the matching items of the three arrays with newlines, so var, name
            // and description give "var\nname\ndescription"; the loop runs over the length of vars
            // and indexes the other two arrays by the same position.
            if (vars != null && vars.length > 0) {
                String[] tasker_vars = new String[vars.length];

                for (int i = 0; i < vars.length; i++) {
                    tasker_vars[i] = vars[i] + "\n" + names[i] + "\n" + descriptions[i];
                }

                // Stored in the result bundle supplied by the caller, under the key the host reads
                // for relevant variables.
                result.putStringArray("net.dinglisch.android.tasker.RELEVANT_VARIABLES", tasker_vars);
            }
        }
    }
}
