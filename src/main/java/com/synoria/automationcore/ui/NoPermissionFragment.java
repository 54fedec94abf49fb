package com.synoria.automationcore.ui;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.synoria.automationcore.Constants;

/**
 * Shown in place of the editor's tabs while the coarse location permission is denied: the
 * "explanation" argument and a button to grant the permission. The answer reaches the activity
 * under Constants.REQUEST_COARSE_LOCATION_PERMISSION (100), from the permission dialog, or from
 * the app's settings screen once Android no longer shows that dialog.
 */
public class NoPermissionFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int padding = Math.round(16 * getResources().getDisplayMetrics().density);

        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(padding, padding, padding, padding);

        // In a CoordinatorLayout the view goes below the app bar, like the pager it replaces.
        if (container instanceof CoordinatorLayout) {
            CoordinatorLayout.LayoutParams params = new CoordinatorLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            params.setBehavior(new AppBarLayout.ScrollingViewBehavior());
            root.setLayoutParams(params);
        }

        TextView explanation = new TextView(getContext());
        Bundle args = getArguments();
        explanation.setText(args == null ? null : args.getString("explanation"));
        root.addView(explanation);

        Button grant = new Button(getContext());
        grant.setText("Grant permission");
        grant.setOnClickListener(v -> requestPermission());
        root.addView(grant);

        return root;
    }

    private void requestPermission() {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }

        if (ActivityCompat.shouldShowRequestPermissionRationale(activity, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            ActivityCompat.requestPermissions(activity, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION},
                    Constants.REQUEST_COARSE_LOCATION_PERMISSION);
        } else {
            // Android answers a new request with a denial without asking, so the permission can
            // only be granted in the app's settings.
            Intent settings = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                    Uri.fromParts("package", activity.getPackageName(), null));
            activity.startActivityForResult(settings, Constants.REQUEST_COARSE_LOCATION_PERMISSION);
        }
    }
}
