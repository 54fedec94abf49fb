package com.synoria.automationcore.utility;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Formats times the way the device database stores them.
 */
public final class DateUtils {
    private DateUtils() {
    }

    /**
     * Local time as yyyy-MM-dd HH:mm:ss, the text form the device database compares.
     */
    public static String getDate(long timeMs) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(timeMs));
    }
}
