package com.synoria.automationcore.ui;

import android.app.Activity;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.synoria.automationcore.R;

/**
 * Base of the screens that are not plug-in editors (info, dead trial).
 */
public abstract class ActivityBase extends AppCompatActivity {

    /**
     * Sets up the action bar titled with the activity's title.
     */
    protected void setupToolbar(Activity activity) {
        setupToolbar(activity.getTitle().toString());
    }

    /**
     * Makes the layout's toolbar (R.id.toolbar), when it has one, the action bar, and sets the
     * title on whichever action bar the activity has.
     */
    protected void setupToolbar(String title) {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(title);
        }
    }
}
