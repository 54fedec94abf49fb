/*
 * Answers condition-query broadcasts from a plugin host and keeps per-profile on/off state between
 * queries. onReceive checks the action, records an analytics event at most once a day and stores
 * the incoming bundle, which callers read through getScrubbedBundle. Callers such as subclasses
 * then call handleSatisfied or handleUnsatisfied to set the result code. Both methods keep their
 * state in the PROFILE_STATES preferences under keys that end in the bundle id. The unsatisfied
 * path uses that state to apply a disable delay: the first unsatisfied query after an active
 * period can be deferred, and later queries answer unknown until the delay has passed.
 */
package com.synoria.automationcore.receiver;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.synoria.automationcore.Constants;
import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.bundle.AutomationBundle;
import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.automationcore.utility.PluginUtils;
import com.synoria.automationcore.utility.TaskerPlugin;

import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import static com.twofortyfouram.locale.api.Intent.ACTION_QUERY_CONDITION;
import static com.twofortyfouram.locale.api.Intent.EXTRA_BUNDLE;
import static com.twofortyfouram.locale.api.Intent.RESULT_CONDITION_SATISFIED;
import static com.twofortyfouram.locale.api.Intent.RESULT_CONDITION_UNKNOWN;
import static com.twofortyfouram.locale.api.Intent.RESULT_CONDITION_UNSATISFIED;

public class QueryReceiver extends BroadcastReceiver {
    /**
     * Holds the bundle from the latest query broadcast; it is null after a broadcast with any
     * other action.
     */
    private Bundle mBundle;

    protected Bundle getScrubbedBundle() {
        return mBundle;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Cleared first so a bundle from an earlier broadcast is never returned for a rejected
        // one.
        mBundle = null;

        if (!ACTION_QUERY_CONDITION.equals(intent.getAction())) {
            LoggingUtils.error(String.format(Locale.US, "Received unexpected Intent action %s", intent.getAction()));
            // Unknown leaves the decision to the host instead of reporting satisfied or
            // unsatisfied.
            setResultCode(RESULT_CONDITION_UNKNOWN);
        } else {
            LoggingUtils.debug("----------- Requerying -----------");

            trackQueryEvent(context, "Ongoing");

            mBundle = intent.getBundleExtra(EXTRA_BUNDLE);
        }
    }

    protected final void trackQueryEvent(Context context, String details) {
        // True once a day has passed since the LAST_QUERY_ANALYTIC timestamp, which is written
        // below whenever an event is built.
        boolean isPastDesiredDelay = PluginUtils.isDelayComplete(context, Constants.LAST_QUERY_ANALYTIC, AlarmManager.INTERVAL_DAY);

        if (isPastDesiredDelay) { // At most once a day
            LoggingUtils.info("Daily Analytics for Query");

            Tracker tracker = SynoriaApplication.getApplication().getTracker();
            Map<String, String> event = new HitBuilders.EventBuilder()
                    .setCategory("Query")
                    .setAction(details)
                    .set("cd", "")
                    .build();

            // The timestamp is stored before the hit is sent, so the next day-long window starts
            // from this query.
            PluginUtils.setTimeStamp(context, Constants.LAST_QUERY_ANALYTIC);

            tracker.send(event);
        }
    }

    protected void handleSatisfied(final Context context, final Intent intent, final Bundle bundle, final Bundle vars) {
        handleSatisfied(context, intent, bundle, vars, "");
    }

    private void handleSatisfied(final Context context, final Intent intent, final Bundle bundle, final Bundle vars, final String name) {
        // Add any Variables back to Tasker
        if (TaskerPlugin.Condition.hostSupportsVariableReturn(intent.getExtras()) && vars != null) {
            // Variables go back only when the host reports it supports them and vars is non-null;
            // getResultExtras(true) creates the result extras if none exist yet.
            TaskerPlugin.addVariableBundle(getResultExtras(true), vars);
        }

        UUID id = AutomationBundle.getBundleId(bundle);
        // Each key ends in the bundle id, so every profile keeps its own state in PROFILE_STATES.
        // handleUnsatisfied builds the same keys, so the formats must stay identical.
        String prevStateKey = String.format(Constants.LAST_PROFILE_STATE_KEY, id);
        String stateTimestampKey = String.format(Constants.LAST_STATE_CHANGE_TIMESTAMP_KEY, id);
        String justDisabledKey = String.format(Constants.JUST_DISABLED_KEY, id);
        String handledDelayKey = String.format(Constants.IN_DELAY, id);

        SharedPreferences preferences = context.getSharedPreferences(Constants.PROFILE_STATES, Context.MODE_PRIVATE);

        // Marks the profile active and resets the counters: the timestamp starts a new active
        // period, the unsatisfied counter returns to 0 and the delay flag is cleared, so the next
        // unsatisfied query can start a fresh delay.
        preferences.edit()
                .putBoolean(prevStateKey, true)
                .putLong(stateTimestampKey, System.currentTimeMillis())
                .putInt(justDisabledKey, 0)
                .putBoolean(handledDelayKey, false)
                .apply();

        // An empty name falls back to the UUID text for logging; the public overload always passes
        // an empty name.
        String profileName = name;
        if (name.isEmpty()) {
            profileName = String.valueOf(id);
        }

        LoggingUtils.info("Satisfied: " + profileName);


        setResultCode(RESULT_CONDITION_SATISFIED);
    }

    protected void handleUnsatisfied(final Context context, final Intent intent, final Bundle bundle, final Bundle vars, final long disableDelaySeconds) {
        // Passes RESULT_CONDITION_UNKNOWN as the answer to give while a delay is being requested.
        handleUnsatisfied(context, intent, bundle, vars, disableDelaySeconds, RESULT_CONDITION_UNKNOWN, "");
    }

    private void handleUnsatisfied(final Context context, final Intent intent, final Bundle bundle, final Bundle vars, final long disableDelaySeconds, int disableRequest, final String name) {
        // Add any Variables back to Tasker
        if (TaskerPlugin.Condition.hostSupportsVariableReturn(intent.getExtras()) && vars != null) {
            TaskerPlugin.addVariableBundle(getResultExtras(true), vars);
        }

        UUID id = AutomationBundle.getBundleId(bundle);
        String prevStateKey = String.format(Constants.LAST_PROFILE_STATE_KEY, id);
        String stateTimestampKey = String.format(Constants.LAST_STATE_CHANGE_TIMESTAMP_KEY, id);
        String justDisabledKey = String.format(Constants.JUST_DISABLED_KEY, id);
        String handledDelayKey = String.format(Constants.IN_DELAY, id);

        SharedPreferences preferences = context.getSharedPreferences(Constants.PROFILE_STATES, Context.MODE_PRIVATE);

        boolean previouslyActive = preferences.getBoolean(prevStateKey, false);
        int previouslyDisabled = preferences.getInt(justDisabledKey, 0);
        boolean handledDelay = preferences.getBoolean(handledDelayKey, false);
        // A delay of zero or less switches off the deferral branch below.
        boolean isDelayEnabledByProfile = disableDelaySeconds > 0;
        long profileDeactivated = System.currentTimeMillis();
        // With no stored timestamp the default is now, which makes secondsSinceActive 0.
        long lastActiveTimestamp = preferences.getLong(stateTimestampKey, profileDeactivated);
        // Integer division truncates; for example, a last change at 10,000 ms and now at 25,500 ms
        // gives 15 seconds.
        long secondsSinceActive = (profileDeactivated - lastActiveTimestamp) / 1000;

        String profileName = name;
        if (name.isEmpty()) {
            profileName = String.valueOf(id);
        }



        // This is the first unsatisfied query after being active, with a delay set. It schedules a
        // requery and answers disableRequest instead of unsatisfied. The public overload passes
        // unknown, so the host keeps the profile as it was.
        if (previouslyActive && isDelayEnabledByProfile && !handledDelay) {
            // Request DisableDelay
            PluginUtils.requestDisableRequery(disableDelaySeconds, id.toString());

            // The timestamp is reset so the delay is counted from this first unsatisfied query,
            // and the flag makes sure this branch runs only once per active period.
            preferences.edit()
                    .putLong(stateTimestampKey, System.currentTimeMillis())
                    .putBoolean(handledDelayKey, true)
                    .apply();

            LoggingUtils.info("Delaying (" + disableDelaySeconds + " s): " + profileName);

            setResultCode(disableRequest);
        } else if (previouslyActive && secondsSinceActive < disableDelaySeconds) {
            setResultCode(RESULT_CONDITION_UNKNOWN);
        } else {
            LoggingUtils.info("Unsatisfied: " + profileName);
            // Counts unsatisfied answers since the last satisfied one, which resets it to 0;
            // repeated unsatisfied queries keep raising it.
            ++previouslyDisabled;

            // Marks the profile inactive and clears the delay flag, so the next active period can
            // start a new delay.
            preferences.edit()
                    .putBoolean(prevStateKey, false)
                    .putLong(stateTimestampKey, System.currentTimeMillis())
                    .putInt(justDisabledKey, previouslyDisabled)
                    .putBoolean(handledDelayKey, false)
                    .apply();

            // Copy, since the set returned by SharedPreferences must not be modified
            Set<String> pendingDisables = new HashSet<String>(preferences.getStringSet("PendingDisables", new HashSet<String>()));
            // Drops this profile from the PendingDisables set, which is stored in the same
            // PROFILE_STATES file.
            pendingDisables.remove(id.toString());

            preferences.edit()
                    .putStringSet("PendingDisables", pendingDisables)
                    .apply();

            // Reached when the profile was not active, or when the delay was already handled and
            // has passed.
            setResultCode(RESULT_CONDITION_UNSATISFIED);
        }
    }
}
