// Stand-in for Google Analytics (not served): builds hits locally, sends nothing.
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Holds the dry-run switch and the logger that the trackers it makes share.
 */
public final class GoogleAnalytics {

    private static GoogleAnalytics sInstance;

    private final Logger mLogger = new Logger();
    private boolean mDryRun;

    public static synchronized GoogleAnalytics getInstance(final Context context) {
        if (sInstance == null) {
            sInstance = new GoogleAnalytics();
        }
        return sInstance;
    }

    public void setDryRun(final boolean dryRun) {
        mDryRun = dryRun;
    }

    boolean isDryRun() {
        return mDryRun;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public Tracker newTracker(final String trackingId) {
        return new Tracker(this, trackingId);
    }

    private GoogleAnalytics() {
    }
}
