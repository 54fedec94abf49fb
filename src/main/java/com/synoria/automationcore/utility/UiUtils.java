package com.synoria.automationcore.utility;

import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.synoria.automationcore.R;

/**
 * View helpers shared by the screens.
 */
public final class UiUtils {
    private UiUtils() {
    }

    /**
     * Makes the toolbar the activity's action bar, titled with the plug-in's name and without the
     * up arrow, as the editor's first toolbar is.
     */
    public static void setToolbar(AppCompatActivity activity, Toolbar toolbar) {
        if (toolbar != null) {
            activity.setSupportActionBar(toolbar);
            ActionBar actionBar = activity.getSupportActionBar();
            if (actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(false);
                actionBar.setTitle(activity.getString(R.string.plugin_name));
            }
        }
    }
}
