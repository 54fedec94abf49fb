package com.synoria.automationcore.utility;

import android.app.Activity;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import com.google.android.gms.gcm.GcmNetworkManager;
import com.google.android.gms.gcm.OneoffTask;
import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.receiver.Requery_GSM_Service;

import java.util.Locale;

/**
 * Helpers shared by the plug-in's receivers, services and screens: per-key time stamps, the host
 * that opened the editor and the requeries run by Requery_GSM_Service.
 */
public final class PluginUtils {
    /**
     * Seconds a requery may wait past its delay, so the scheduler can batch it.
     */
    private static final long REQUERY_WINDOW_SECONDS = 5;

    private PluginUtils() {
    }

    /**
     * True when intervalMs or more has passed since setTimeStamp stored this key, and when the key
     * was never stored.
     */
    public static boolean isDelayComplete(Context context, String key, long intervalMs) {
        long lastTimeStamp = PreferenceManager.getDefaultSharedPreferences(context).getLong(key, 0);
        return System.currentTimeMillis() - lastTimeStamp >= intervalMs;
    }

    public static void setTimeStamp(Context context, String key) {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putLong(key, System.currentTimeMillis()).apply();
    }

    /**
     * The package of the host that started the editor for a result (Locale or Tasker), "unknown"
     * when it cannot be told.
     */
    public static String getHostApp(Context context) {
        String hostApp = null;
        if (context instanceof Activity) {
            hostApp = ((Activity) context).getCallingPackage();
        }

        return TextUtils.isEmpty(hostApp) ? "unknown" : hostApp;
    }

    /**
     * Asks the host to query the plug-in's conditions again in delaySeconds seconds.
     */
    public static void requestRequery(int delaySeconds, String reason) {
        LoggingUtils.debug("Requery requested in " + delaySeconds + " s", reason);

        scheduleRequery(delaySeconds);
    }

    /**
     * Asks the host to query again once the disable delay of the condition with this bundle id has
     * passed. The delay is in seconds; the task starts one second after it, so the whole seconds
     * QueryReceiver counts since the condition went inactive have reached the delay by then.
     */
    public static void requestDisableRequery(long delaySeconds, String id) {
        LoggingUtils.debug(String.format(Locale.US, "Disable requery requested in %d s", delaySeconds), id);

        scheduleRequery(delaySeconds + 1);
    }

    /**
     * One task at a time: the newest request replaces a pending one. The tag names the edit
     * activity whose conditions the host queries again (read by Requery_GSM_Service).
     */
    private static void scheduleRequery(long delaySeconds) {
        Context context = SynoriaApplication.getAppContext();

        OneoffTask task = new OneoffTask.Builder()
                .setService(Requery_GSM_Service.class)
                .setTag(getEditActivityName())
                .setExecutionWindow(delaySeconds, delaySeconds + REQUERY_WINDOW_SECONDS)
                .setUpdateCurrent(true)
                .build();

        GcmNetworkManager.getInstance(context).schedule(task);
    }

    /**
     * The plug-in's edit activity is ui.EditActivity in the application's package.
     */
    private static String getEditActivityName() {
        return SynoriaApplication.getFullPackageName() + ".ui.EditActivity";
    }
}
