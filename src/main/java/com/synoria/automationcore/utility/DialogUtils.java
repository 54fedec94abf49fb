package com.synoria.automationcore.utility;

import android.content.Context;
import android.support.v7.app.AlertDialog;

/**
 * Small dialogs shared by the screens.
 */
public final class DialogUtils {
    private DialogUtils() {
    }

    /**
     * Shows the message with an OK button that closes the dialog.
     */
    public static void showSimpleAlert(Context context, CharSequence message) {
        new AlertDialog.Builder(context)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, null)
                .show();
    }
}
