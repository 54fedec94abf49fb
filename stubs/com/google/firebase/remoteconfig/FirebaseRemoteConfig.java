// Stand-in for Firebase Remote Config (not served): no server; fetch() reads a static "server side" map, empty unless a test puts a value.
package com.google.firebase.remoteconfig;

import android.content.Context;
import android.content.res.XmlResourceParser;

import com.google.android.gms.tasks.Task;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Values are read from the activated fetch, else from the defaults resource. The real
 * getInstance() takes no Context, so the instance belongs to the running Application, found
 * through android.app.ActivityThread.currentApplication() by reflection; a new Application gets a
 * new instance.
 */
public class FirebaseRemoteConfig {

    private static final Map<String, String> sServerValues = new HashMap<String, String>();
    private static FirebaseRemoteConfig sInstance;

    private final Context mContext;
    private final Map<String, String> mDefaults = new HashMap<String, String>();
    private final Map<String, String> mActivated = new HashMap<String, String>();
    private Map<String, String> mFetched;
    private FirebaseRemoteConfigSettings mSettings = new FirebaseRemoteConfigSettings.Builder().build();

    public static synchronized FirebaseRemoteConfig getInstance() {
        final Context application = currentApplication();
        if (sInstance == null || sInstance.mContext != application) {
            sInstance = new FirebaseRemoteConfig(application);
        }
        return sInstance;
    }

    /**
     * Test hook: puts a value on the server side (null removes it); the next fetch returns it.
     */
    public static void setServerValue(final String key, final String value) {
        synchronized (sServerValues) {
            if (value == null) {
                sServerValues.remove(key);
            } else {
                sServerValues.put(key, value);
            }
        }
    }

    private FirebaseRemoteConfig(final Context context) {
        mContext = context;
    }

    public void setConfigSettings(final FirebaseRemoteConfigSettings settings) {
        mSettings = settings;
    }

    public FirebaseRemoteConfigInfo getInfo() {
        return new FirebaseRemoteConfigInfo(mSettings);
    }

    /**
     * Reads {@code <defaultsMap><entry><key>k</key><value>v</value></entry>...</defaultsMap>}.
     */
    public synchronized void setDefaults(final int resourceId) {
        final Map<String, String> defaults = new HashMap<String, String>();
        final XmlResourceParser parser = mContext.getResources().getXml(resourceId);
        try {
            String tag = null;
            String key = null;
            String value = null;
            for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
                if (event == XmlPullParser.START_TAG) {
                    tag = parser.getName();
                } else if (event == XmlPullParser.TEXT) {
                    if ("key".equals(tag)) {
                        key = parser.getText().trim();
                    } else if ("value".equals(tag)) {
                        value = parser.getText().trim();
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    if ("entry".equals(parser.getName()) && key != null) {
                        defaults.put(key, value == null ? "" : value);
                        key = null;
                        value = null;
                    }
                    tag = null;
                }
            }
        } catch (final XmlPullParserException | IOException e) {
            throw new IllegalArgumentException("Cannot read the defaults resource", e);
        } finally {
            parser.close();
        }
        mDefaults.clear();
        mDefaults.putAll(defaults);
    }

    /**
     * Takes the server-side values; they become current at {@link #activateFetched()}.
     */
    public Task<Void> fetch(final long cacheExpirationSeconds) {
        synchronized (sServerValues) {
            synchronized (this) {
                mFetched = new HashMap<String, String>(sServerValues);
            }
        }
        return new Task<Void>(true);
    }

    /**
     * @return whether there was a fetch that had not been activated yet.
     */
    public synchronized boolean activateFetched() {
        if (mFetched == null) {
            return false;
        }
        mActivated.clear();
        mActivated.putAll(mFetched);
        mFetched = null;
        return true;
    }

    public synchronized boolean getBoolean(final String key) {
        final String value = mActivated.containsKey(key) ? mActivated.get(key) : mDefaults.get(key);
        return Boolean.parseBoolean(value);
    }

    private static Context currentApplication() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (final ReflectiveOperationException e) {
            throw new IllegalStateException("No running application", e);
        }
    }
}
