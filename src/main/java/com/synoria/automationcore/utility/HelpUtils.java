package com.synoria.automationcore.utility;

import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;

import com.synoria.automationcore.SynoriaApplication;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * Parts of the help email: the log file attachment, the header with the support code and app
 * version, and CSV exports of database cursors.
 */
public final class HelpUtils {
    private HelpUtils() {
    }

    /**
     * Adds a copy of the log file that LoggingUtils writes, when it exists. The log lives in the
     * app's private files folder, which the mail app cannot read, so the copy goes to the external
     * cache folder that EditActivityBase.onDestroy empties.
     */
    public static void addLogFiles(List<Uri> uris) {
        Context context = SynoriaApplication.getAppContext();
        File logFile = LoggingUtils.getLogFile(context);
        File outputDir = context.getExternalCacheDir();
        if (logFile.exists() && outputDir != null) {
            File copy = new File(outputDir, logFile.getName());
            try (InputStream in = new FileInputStream(logFile); OutputStream out = new FileOutputStream(copy)) {
                byte[] buffer = new byte[8192];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                }
                uris.add(Uri.fromFile(copy));
            } catch (IOException e) {
                LoggingUtils.error("Copying the log file", e);
            }
        }
    }

    /**
     * The support code and version let support match the request to a device and build.
     */
    public static String getEmailHeader(Context context) {
        String appVersion = "Unknown";

        try {
            appVersion = PackageUtils.getPackageInfo(context.getPackageManager(), context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException nameNotFound) {
            // Best effort; "Unknown" is kept.
        }

        return "<p><b>Support Code: </b>" + SynoriaApplication.getDeviceId_2()
                + "<br><b>App Version: </b>" + appVersion + "</p>";
    }

    /**
     * Writes the cursor to name.csv in the external cache folder, which EditActivityBase.onDestroy
     * empties: a header line of the column names, then one line a row. The cursor is closed.
     * Returns null when there is no cursor or no external cache folder, or the file cannot be
     * written.
     */
    public static File ExportCursorToCSV(Cursor cursor, String name) {
        if (cursor == null) {
            return null;
        }

        File outputDir = SynoriaApplication.getAppContext().getExternalCacheDir();
        if (outputDir == null) {
            cursor.close();
            return null;
        }

        File file = new File(outputDir, name + ".csv");
        try (FileWriter writer = new FileWriter(file)) {
            String[] columns = cursor.getColumnNames();
            writeCsvLine(writer, columns);

            String[] values = new String[columns.length];
            while (cursor.moveToNext()) {
                for (int i = 0; i < columns.length; i++) {
                    values[i] = cursor.getString(i);
                }
                writeCsvLine(writer, values);
            }
        } catch (IOException e) {
            LoggingUtils.error("Exporting " + name + " to CSV", e);
            file = null;
        } finally {
            cursor.close();
        }

        return file;
    }

    /**
     * Values holding a comma, a quote or a line break are quoted, with quotes doubled; null is
     * written as an empty field.
     */
    private static void writeCsvLine(FileWriter writer, String[] values) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i < values.length; i++) {
            if (i > 0) {
                line.append(',');
            }
            String value = values[i] == null ? "" : values[i];
            if (value.contains(",") || value.contains("\"") || value.contains("\n") || value.contains("\r")) {
                value = "\"" + value.replace("\"", "\"\"") + "\"";
            }
            line.append(value);
        }
        line.append('\n');
        writer.write(line.toString());
    }
}
