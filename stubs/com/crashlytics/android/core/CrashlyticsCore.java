// Stand-in for Crashlytics (not served): the keys and user id later crash reports would carry, kept in memory.
package com.crashlytics.android.core;

import java.util.HashMap;
import java.util.Map;

public class CrashlyticsCore {

    private final Map<String, String> mKeys = new HashMap<String, String>();
    private String mUserIdentifier;

    public synchronized void setString(final String key, final String value) {
        mKeys.put(key, value);
    }

    public void setBool(final String key, final boolean value) {
        setString(key, Boolean.toString(value));
    }

    public synchronized void setUserIdentifier(final String identifier) {
        mUserIdentifier = identifier;
    }
}
