/*
 * Hosts the condition editor as two tabs, connection first and nearby second, each an
 * EditFragmentBase that builds the result bundle and blurb for its page. onCreate starts a remote
 * config fetch, then either requests coarse location or builds the tabs; a denial swaps in an
 * explanation fragment, and a later grant builds the tabs again. When a saved condition is opened,
 * onPostCreateWithPreviousResult marks it as an edit, switches to the tab matching the saved state
 * and hands that fragment the bundle. On save, the current page's fragment is found through the
 * tag FragmentPagerAdapter gives it, and that fragment supplies the bundle and the blurb.
 */
package com.synoria.bluetooth_profile_condition.ui;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.Spinner;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.squareup.otto.Subscribe;
import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.databinding.EditTabbedBinding;
import com.synoria.automationcore.ui.EditActivityBase;
import com.synoria.automationcore.ui.NoPermissionFragment;
import com.synoria.automationcore.utility.EditUtils;
import com.synoria.automationcore.utility.HelpUtils;
import com.synoria.automationcore.utility.LicenseCheckedEvent;
import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.automationcore.utility.UiUtils;
import com.synoria.bluetooth_profile_condition.BluetoothApplication;
import com.synoria.bluetooth_profile_condition.Constants;
import com.synoria.bluetooth_profile_condition.BundleValues;
import com.synoria.bluetooth_profile_condition.R;
import com.synoria.bluetooth_profile_condition.data.DeviceDatabaseHandler;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class EditActivity extends EditActivityBase {
    /**
     * Both fragments are replaced each time setupViewPager runs and stay null until the tabs are
     * first built, which the remote config callback and onPostCreateWithPreviousResult check for.
     */
    ConnectionFragment mConnectionFragment;
    NearbyFragment mNearbyFragment;
    /**
     * The fragments read this directly to decide whether to show the deprecation banner.
     */
    FirebaseRemoteConfig mFirebaseRemoteConfig;

    EditTabbedBinding mBinding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fetch is asynchronous, and its callback may arrive before or after the fragments
        // exist, which is why both the callback and the fragments call showDeprecationMessage.
        initRemoteConfig();
        loadRemoteConfigValues();

        mBinding = DataBindingUtil.setContentView(this, R.layout.edit_tabbed);
        UiUtils.setToolbar(this, mBinding.toolbar);
        EditUtils.tintIcon(this, R.drawable.ic_action_help, R.color.secondary_text);

        int hasLocationPermission = ContextCompat.checkSelfPermission(SynoriaApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            LoggingUtils.info("ACCESS_COARSE_LOCATION permission needed for edit - asking for permission");
            // This request code is handled both in onRequestPermissionsResult and in
            // onActivityResult.
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION}, Constants.REQUEST_COARSE_LOCATION_PERMISSION);
        } else {
            // Permission is already held, so the tabs are built at once.
            setupViewPager();
        }
    }

    private void initRemoteConfig() {
        mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setDeveloperModeEnabled(false)
                .build();
        mFirebaseRemoteConfig.setConfigSettings(configSettings);

        // Values from this XML resource apply until a fetch is activated, so getBoolean returns
        // these defaults before then.
        mFirebaseRemoteConfig.setDefaults(R.xml.remote_config_defaults);
    }

    private void loadRemoteConfigValues() {
        // Values fetched within the last 3600 seconds are served from the local cache instead of
        // the server.
        long cacheExpiration = 3600; // 1 hour in seconds.
        // If developer mode is enabled reduce cacheExpiration to 0 so that each fetch goes to the
        // server.
        if (mFirebaseRemoteConfig.getInfo().getConfigSettings().isDeveloperModeEnabled()) {
            cacheExpiration = 0;
        }
        mFirebaseRemoteConfig.fetch(cacheExpiration)
                .addOnCompleteListener(this, task -> {
                    if (task.isSuccessful()) {
                        // Fetched values reach getBoolean only after activation, so the banner
                        // checks must follow it.
                        mFirebaseRemoteConfig.activateFetched();
                        // remote config is fetched - show alert if it's enabled and hasn't been seen yet
                        if (mConnectionFragment != null) {
                            mConnectionFragment.showDeprecationMessage();
                        }
                        if (mNearbyFragment != null) {
                            mNearbyFragment.showDeprecationMessage();
                        }
                    }
                });
    }

    private void setupViewPager() {

        // we need to show the UI again
        if (mBinding.viewpager != null) {
            mBinding.tabs.setVisibility(View.VISIBLE);
            mBinding.viewpager.setVisibility(View.VISIBLE);

            // if the no permission fragment was added, remove it
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("no_permission");
            if (fragment != null) {
                getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
            }

            // New fragments and a new adapter are created on every call, so the fields always
            // point at the current tabs.
            mConnectionFragment = new ConnectionFragment();
            mNearbyFragment = new NearbyFragment();

            Adapter adapter = new Adapter(getSupportFragmentManager());
            adapter.addFragment(mConnectionFragment, getString(R.string.connection));
            adapter.addFragment(mNearbyFragment, getString(R.string.nearby));

            // These calls run before the fragments are attached; ConnectionFragment's check then
            // finds no activity and does nothing, and its onCreateView repeats the check once its
            // view exists.
            mConnectionFragment.showDeprecationMessage();
            mNearbyFragment.showDeprecationMessage();

            mBinding.viewpager.setAdapter(adapter);
            mBinding.viewpager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }

                @Override
                public void onPageSelected(int position) {
                    // if this is a new condition, select the last device list item of the nearby
                    // tab (both tabs hold a device_list spinner)
                    if (position == 1 && !isEdit) {
                        View nearbyView = mNearbyFragment.getView();
                        Spinner deviceSpinner = nearbyView == null ? null : (Spinner) nearbyView.findViewById(R.id.device_list);
                        if (deviceSpinner != null) {
                            deviceSpinner.setSelection(deviceSpinner.getCount() - 1);
                        }
                    }

                    // every time the user selects a tab, make sure it shows/hides the deprecation alert
                    mConnectionFragment.showDeprecationMessage();
                    mNearbyFragment.showDeprecationMessage();
                }

                @Override
                public void onPageScrollStateChanged(int state) {

                }
            });
        }

        // dynamically setup tabs
        mBinding.tabs.setupWithViewPager(mBinding.viewpager);
    }

    private void setupNoPermissionView() {
        // only show the no permission fragment if there is a view pager
        if (mBinding.viewpager != null) {
            // Tabs and pager are hidden so only the explanation fragment shows in main_content.
            mBinding.tabs.setVisibility(View.GONE);
            mBinding.viewpager.setVisibility(View.GONE);

            // A later denial (say, a return from the settings without the grant) keeps the one
            // explanation, so setupViewPager has a single fragment to remove.
            if (getSupportFragmentManager().findFragmentByTag("no_permission") != null) {
                return;
            }

            Fragment noPermission = new NoPermissionFragment();
            Bundle args = new Bundle();
            // The rationale text is passed as the "explanation" argument for NoPermissionFragment
            // to display.
            args.putString("explanation", getString(R.string.rationale_coarse_location_permission));
            noPermission.setArguments(args);
            // commitAllowingStateLoss lets this run from permission and activity-result callbacks
            // that may arrive after the state was saved; the transaction is then lost if that
            // state is restored.
            getSupportFragmentManager().beginTransaction().add(R.id.main_content, noPermission, "no_permission").commitAllowingStateLoss();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only this request code is handled; results for any other code are ignored.
        if (requestCode == Constants.REQUEST_COARSE_LOCATION_PERMISSION) {
            // an interrupted request delivers no results
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                setupViewPager();
            } else {
                setupNoPermissionView();
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // once a user has enable bluetooth from settings, update UI
        if (requestCode == Constants.REQUEST_ENABLE_BLUETOOTH) {
            // Covers every attached fragment but skips non-editors such as the explanation
            // fragment, so each tab reloads its device list after returning from Bluetooth
            // settings.
            List<Fragment> fragments = getSupportFragmentManager().getFragments();
            for (Fragment frag : fragments) {
                if (frag instanceof EditFragmentBase) {
                    ((EditFragmentBase) frag).initBluetoothDevices();
                }
            }
        }
        // This is after a user responds to the permission request
        else if (requestCode == Constants.REQUEST_COARSE_LOCATION_PERMISSION) {
            // if we have a location permission now, we can continue
            int hasLocationPermission = ContextCompat.checkSelfPermission(SynoriaApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
            // The permission is read again here instead of relying on the result code.
            if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
                setupNoPermissionView();
            } else {
                setupViewPager();
            }
        }
    }

    @Override
    public boolean isBundleValid(@NonNull Bundle bundle) {
        return BundleValues.isBundleValid(bundle);
    }

    @Override
    public void onPostCreateWithPreviousResult(@NonNull Bundle bundle, @NonNull String previousBlurb) {
        final int state = BundleValues.getState(bundle);
        final int nearbyState = getResources().getInteger(R.integer.state_nearby);

        // Set before the tab is chosen, so onPageSelected no longer moves the nearby device
        // selection.
        isEdit = true;

        // Applies only while the tabs are showing, that is after permission was granted. Example:
        // a saved state equal to R.integer.state_nearby opens page 1 and gives the bundle to the
        // nearby fragment; any other state opens page 0 for the connection fragment.
        if (mBinding.viewpager != null && mBinding.viewpager.getVisibility() == View.VISIBLE) {
            if (state == nearbyState) {
                if (mNearbyFragment != null) {
                    mBinding.viewpager.setCurrentItem(1);
                    mNearbyFragment.setEditBundle(bundle);
                }
            } else {
                if (mConnectionFragment != null) {
                    mBinding.viewpager.setCurrentItem(0);
                    mConnectionFragment.setEditBundle(bundle);
                }
            }
        }
    }

    @Nullable
    @Override
    public Bundle getResultBundle() {
        // Stays null when the current page's fragment has not been created.
        Bundle resultBundle = null;

        EditFragmentBase currentFragment = getEditFragment();
        if (currentFragment != null) {
            resultBundle = currentFragment.getBundle();
            // The bundle goes through the base class's addTaskerVars before it is returned.
            addTaskerVars(this, resultBundle);
        }

        return resultBundle;
    }

    @NonNull
    @Override
    public String getResultBlurb(@NonNull Bundle bundle) {
        String blurb = "";

        EditFragmentBase currentFragment = getEditFragment();
        if (currentFragment != null) {
            blurb = currentFragment.getBlurb(bundle);
            // trackSave runs each time a result blurb is built, receiving that blurb.
            trackSave(this, blurb);
        }

        return blurb;
    }

    private EditFragmentBase getEditFragment() {
        EditFragmentBase currentFragment = null;

        // FragmentPagerAdapter tags each page fragment with "android:switcher:", the pager's view
        // id and the position, so page 0 is found under "android:switcher:<viewpager id>:0"; this
        // lookup depends on that naming.
        final String fragmentName = "android:switcher:" + R.id.viewpager + ":" + mBinding.viewpager.getCurrentItem();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(fragmentName);

        if (fragment != null && fragment instanceof EditFragmentBase) {
            currentFragment = (EditFragmentBase) fragment;
        }

        return currentFragment;
    }

    @Override
    protected List<File> getExtraEmailAttachments() {
        List<File> attachments = new ArrayList<>();
        // Exports the device database cursor as a CSV named "device_database" and attaches it only
        // when the export produced a file.
        DeviceDatabaseHandler handler = new DeviceDatabaseHandler(BluetoothApplication.getAppContext());
        File file = HelpUtils.ExportCursorToCSV(handler.getDataDump(), "device_database");

        if (file != null) {
            attachments.add(file);
        }

        return attachments;
    }

    /**
     * Otto only finds the @Subscribe methods that the registered object's own class declares, so
     * the editor declares the base class's licence handler again.
     */
    @Subscribe
    @Override
    public void licenseCheckComplete(LicenseCheckedEvent event) {
        super.licenseCheckComplete(event);
    }

    protected boolean hasSeenDeprecationAlert() {
        // The flag lives in default shared preferences and reads false until
        // setHasSeenDeprecationAlert stores true; nothing here resets it.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean("hasSeenDeprecationAlert", false);
    }

    protected void setHasSeenDeprecationAlert() {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(this);
        pref.edit().putBoolean("hasSeenDeprecationAlert", true).apply();
    }

    /**
     * Keeps fragments and titles in two parallel lists that addFragment grows together, so one
     * position indexes both and page order follows add order.
     */
    private static class Adapter extends FragmentPagerAdapter {
        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mFragmentTitles = new ArrayList<>();


        public Adapter(FragmentManager manager) {
            super(manager);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mFragmentTitles.add(title);
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mFragmentTitles.get(position);
        }
    }
}
