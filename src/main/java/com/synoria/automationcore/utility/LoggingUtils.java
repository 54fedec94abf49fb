package com.synoria.automationcore.utility;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.synoria.automationcore.Constants;
import com.synoria.automationcore.SynoriaApplication;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Writes every message to logcat. While logging is on (the LoggingEnabled preference, or a beta
 * version through SynoriaApplication.forceLogging) each line is also appended to log.txt in the
 * app's files folder, the file the editor's view-logs item shows and the help email attaches.
 * Before the application has been created only logcat is written.
 */
public final class LoggingUtils {
    private static final String TAG = "Synoria";
    private static final String LOG_FILE_NAME = "log.txt";

    private static volatile Boolean sForceLogging;

    private LoggingUtils() {
    }

    /**
     * The parts are joined with ": ", e.g. debug("desiredProfile", "2") logs "desiredProfile: 2".
     */
    public static void debug(String... messages) {
        log(Log.DEBUG, "D", TextUtils.join(": ", messages), null);
    }

    public static void info(String... messages) {
        log(Log.INFO, "I", TextUtils.join(": ", messages), null);
    }

    public static void warn(String message) {
        log(Log.WARN, "W", message, null);
    }

    public static void warn(String message, Throwable throwable) {
        log(Log.WARN, "W", message, throwable);
    }

    public static void error(String message) {
        log(Log.ERROR, "E", message, null);
    }

    public static void error(String message, Throwable throwable) {
        log(Log.ERROR, "E", message, throwable);
    }

    /**
     * The log file of the given application's files folder.
     */
    public static File getLogFile(Context context) {
        return new File(context.getFilesDir(), LOG_FILE_NAME);
    }

    private static void log(int priority, String level, String message, Throwable throwable) {
        String text = throwable == null ? message : message + '\n' + Log.getStackTraceString(throwable);
        Log.println(priority, TAG, String.valueOf(text));

        SynoriaApplication app = SynoriaApplication.getApplication();
        if (app != null && isFileLoggingOn(app)) {
            appendToFile(app, level, text);
        }
    }

    private static boolean isFileLoggingOn(SynoriaApplication app) {
        // The version name cannot change while the process runs, so it is looked up once.
        if (sForceLogging == null) {
            sForceLogging = SynoriaApplication.forceLogging(app);
        }
        return sForceLogging
                || PreferenceManager.getDefaultSharedPreferences(app).getBoolean(Constants.LOGGING_ENABLED, false);
    }

    private static synchronized void appendToFile(SynoriaApplication app, String level, String text) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date());
        try (FileWriter writer = new FileWriter(getLogFile(app), true)) {
            writer.write(time + " " + level + "/" + TAG + ": " + text + "\n");
        } catch (IOException e) {
            Log.e(TAG, "Cannot write the log file", e);
        }
    }
}
