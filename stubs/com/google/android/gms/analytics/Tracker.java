// Stand-in for Google Analytics (not served): logs each hit it is sent, sends nothing.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Adds the tracking id and the current screen name to each hit, then logs it.
 */
public final class Tracker {

    private static final String TAG = "AnalyticsStandIn";

    private final GoogleAnalytics mAnalytics;
    private final Map<String, String> mParams = new HashMap<String, String>();

    Tracker(final GoogleAnalytics analytics, final String trackingId) {
        mAnalytics = analytics;
        mParams.put("tid", trackingId);
    }

    /**
     * Sets the screen name ("cd") that later hits carry unless they set their own.
     */
    public void setScreenName(final String screenName) {
        mParams.put("cd", screenName);
    }

    public void send(final Map<String, String> params) {
        final Map<String, String> hit = new HashMap<String, String>(mParams);
        hit.putAll(params);
        final String detail = mAnalytics.getLogger().getLogLevel() == Logger.LogLevel.VERBOSE
                ? hit.toString() : "type " + hit.get("t");
        Log.i(TAG, (mAnalytics.isDryRun() ? "Dry-run hit, not sent: " : "Hit, not sent (no server): ")
                + detail);
    }
}
