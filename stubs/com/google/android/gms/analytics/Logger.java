// Stand-in for Google Analytics (not served): the analytics log level.
package com.google.android.gms.analytics;

/**
 * At {@link LogLevel#VERBOSE} a tracker logs every parameter of each hit; otherwise only its type.
 */
public final class Logger {

    public static final class LogLevel {
        public static final int VERBOSE = 1;
        public static final int WARNING = 2;

        private LogLevel() {
        }
    }

    private int mLogLevel = LogLevel.WARNING;

    public void setLogLevel(final int level) {
        mLogLevel = level;
    }

    int getLogLevel() {
        return mLogLevel;
    }

    Logger() {
    }
}
