/*
 * Lets the user pick a Bluetooth connection state, profile, bonded device and disable delay, and
 * turns those choices into a condition bundle and a short text blurb. onCreateView builds the
 * binding, fills the device spinner through initBluetoothDevices, then restores any saved
 * editBundle, so setEditBundle must be called before the view is created for a saved condition to
 * appear. The device list comes from the adapter's bonded devices when Bluetooth is on. That list
 * is also written as JSON to shared preferences, and initBluetoothDevices reads it back when
 * Bluetooth is off or no live list is available. The hosting EditActivity supplies the remote
 * config and the seen flag that decide whether the deprecation banner shows.
 */
package com.synoria.bluetooth_profile_condition.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.customtabs.CustomTabsIntent;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.bundle.AutomationBundle;
import com.synoria.automationcore.utility.EditUtils;
import com.synoria.bluetooth_profile_condition.BluetoothApplication;
import com.synoria.bluetooth_profile_condition.Constants;
import com.synoria.bluetooth_profile_condition.BundleValues;
import com.synoria.bluetooth_profile_condition.R;
import com.synoria.bluetooth_profile_condition.data.DeviceInfo;
import com.synoria.bluetooth_profile_condition.databinding.ConnectionBinding;
import com.synoria.bluetooth_profile_condition.utility.BluetoothUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class ConnectionFragment extends Fragment implements EditFragmentBase {
    /**
     * getDefaultAdapter returns null on hardware without Bluetooth; isBluetoothEnabled checks for
     * this, and getDevices is reached only after that check passes.
     */
    private final BluetoothAdapter mBluetoothAdapter;
    ConnectionBinding mBinding;
    ArrayAdapter<DeviceInfo> deviceAdapter;
    Bundle editBundle;
    /**
     * Id of the condition being edited, taken from the saved bundle in setEditData; it stays null
     * when no edit bundle was applied, and getBundle passes it on as is.
     */
    UUID profileId;
    /**
     * getBundle uses the seek bar progress directly as an index into this array, so the bar's
     * range must stay within its length.
     */
    long[] disableDelayTimeValues = Constants.DISABLE_DELAY_VALUES;
    /**
     * List behind the device spinner; when it comes from getDevices, or from a cache getDevices
     * wrote, its first entry is the "any device" item with an empty address.
     */
    private List<DeviceInfo> mDevices;

    public ConnectionFragment() {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent; the root returned below is attached by the fragment manager.
        mBinding = DataBindingUtil.inflate(LayoutInflater.from(getContext()), R.layout.connection, null, false);

        EditUtils.initDisableDelay(getActivity(), mBinding.disableDelayHeader, mBinding.disableDelayDisplay, mBinding.disableDelay);

        // Must run before setEditData, because a saved device address can only be selected once
        // the spinner holds the device list.
        initBluetoothDevices();
        setEditData(editBundle);

        mBinding.deprecationMoreInfo.setOnClickListener(v -> showDeprecationDetail());
        mBinding.deprecationDismiss.setOnClickListener(v -> dismissDeprecationMessage());
        // The remote config fetch may have completed before this view existed.
        showDeprecationMessage();

        return mBinding.getRoot();
    }


    @Override
    public void initBluetoothDevices() {
        // if we don't have permission, we can't do anything else right now (we are still waiting to get permission)
        int hasLocationPermission = ContextCompat.checkSelfPermission(SynoriaApplication.getAppContext(), Manifest.permission.ACCESS_COARSE_LOCATION);
        // Without the permission no adapter is built; after a grant EditActivity builds new
        // fragments, whose onCreateView runs this again.
        if (hasLocationPermission != PackageManager.PERMISSION_GRANTED) {
            return;
        }

        if (isBluetoothEnabled()) {
            showBluetoothEnabledView();

            // A null live list falls back to the cached one, so a previously seen list is still
            // offered.
            mDevices = getDevices();
            if (mDevices != null) {
                bindDevicesToUi();
            } else {
                mDevices = getDevicesFromCache();
                if (mDevices != null)
                    bindDevicesToUi();
            }
        }
        // Bluetooth is disabled, try to retrieve device list from cache
        else {
            // Get devices from cache
            mDevices = getDevicesFromCache();

            if (mDevices != null) {
                bindDevicesToUi();
            } else {
                // If we couldn't get devices from cache either, then just show blank adapter
                deviceAdapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, new ArrayList<>());

                // Set view to show disabled
                showBluetoothDisabledView();
            }
        }
    }

    @Override
    public Bundle getBundle() {

        // Spinner positions are mapped to stored values through these resource arrays, so the
        // spinner entries and the arrays must stay in the same order.
        final int state = EditUtils.getSelectedSpinnerValue(getActivity(), mBinding.connectionStateList, R.array.bluetooth_state_values);
        final int profile = EditUtils.getSelectedSpinnerValue(getActivity(), mBinding.profileList, R.array.bluetooth_profile_values);

        final long disableDelay = disableDelayTimeValues[mBinding.disableDelay.getProgress()];

        String deviceName = "";
        String address = "";
        // The selected item is null when the spinner has no adapter or no items; the bundle then
        // carries an empty name and an empty address.
        DeviceInfo info = (DeviceInfo) mBinding.deviceList.getSelectedItem();
        if (info != null) {
            deviceName = info.name;
            address = info.address;
        }

        // The device major class is fixed to none on this tab.
        return BundleValues.generateBundle(getActivity(), state, address, deviceName, profile, DeviceInfo.MAJOR_CLASS_NONE, disableDelay, profileId);
    }

    @Override
    public String getBlurb(@NonNull Bundle bundle) {

        // An invalid bundle yields an empty blurb.
        String blurb = "";

        if (BundleValues.isBundleValid(bundle)) {
            final int state = BundleValues.getState(bundle);
            final String deviceName = BundleValues.getDeviceName(bundle);
            final int profile = BundleValues.getProfile(bundle);
            final long disableDelay = BundleValues.getDisableDelay(bundle);

            final StringBuilder sb = new StringBuilder();

            if (deviceName != null && !deviceName.isEmpty()) {
                sb.append(deviceName);
            }

            String profileString = BluetoothUtils.getProfileString(getActivity(), profile);
            // If the profile has no text and the device name is empty, a generic label stands in.
            // For example, an empty name with a profile that has no text gives "Any BT Device", a
            // space, the state text, and then whatever addDelayToBlurb appends.
            if (TextUtils.isEmpty(profileString)) {
                // if neither a device name nor a profile is specified, show any
                if (deviceName != null && TextUtils.isEmpty(deviceName)) {
                    profileString = "Any BT Device";
                }
            }

            if (!TextUtils.isEmpty(profileString)) {
                if (sb.length() > 0)
                    sb.append(" ");
                sb.append(profileString);
            }

            // The state text is always appended, preceded by a space only when a name or profile
            // came before it.
            String stateString = BluetoothUtils.getStateString(getActivity(), state);

            if (sb.length() > 0)
                sb.append(" ");
            sb.append(stateString);

            EditUtils.addDelayToBlurb(getActivity(), disableDelay, sb);

            blurb = sb.toString();
        }

        return blurb;
    }

    /**
     * Reverses getBundle by searching the same resource arrays for each saved value; a value with
     * no match leaves that spinner at its current selection.
     */
    private void setEditData(@NonNull Bundle bundle) {
        if (bundle != null) {

            profileId = AutomationBundle.getBundleId(bundle);

            final int state = BundleValues.getState(bundle);
            final int profile = BundleValues.getProfile(bundle);

            // The saved connection state, convert it into the correct spinner index to select it
            // find the positional state value that matches the saved state value
            int index;
            // Example: if the saved state equals the third entry of bluetooth_state_values,
            // spinner position 2 is selected.
            int[] values = getResources().getIntArray(R.array.bluetooth_state_values);
            for (index = 0; index < values.length; index++) {
                if (values[index] == state) {
                    mBinding.connectionStateList.setSelection(index);
                    break;
                }
            }


            // Set the profile by index
            values = getResources().getIntArray(R.array.bluetooth_profile_values);
            for (index = 0; index < values.length; index++) {
                if (values[index] == profile) {
                    mBinding.profileList.setSelection(index);
                    break;
                }
            }


            // Set the device value
            final String address = BundleValues.getDeviceAddress(bundle);

            // find the positional index of the device address that matches the saved address
            for (index = 0; index < mBinding.deviceList.getCount(); index++) {
                // The cast relies on every spinner item being a DeviceInfo, as bindDevicesToUi
                // supplies.
                DeviceInfo value = (DeviceInfo) mBinding.deviceList.getItemAtPosition(index);
                if (value.address.equals(address)) {
                    mBinding.deviceList.setSelection(index);
                    break;
                }
            }

            // Set the check condition delay
            long delayLength = BundleValues.getDisableDelay(bundle);
            EditUtils.setDelayForEdit(getActivity(), delayLength, mBinding.disableDelay, mBinding.disableDelayDisplay);
        }
    }

    private void showBluetoothEnabledView() {
        mBinding.btDisabledContainer.setVisibility(View.GONE);
        mBinding.deviceList.setVisibility(View.VISIBLE);
    }

    private void showBluetoothDisabledView() {
        mBinding.btDisabledContainer.setVisibility(View.VISIBLE);
        mBinding.deviceList.setVisibility(View.GONE);

        // Opens the system Bluetooth settings screen.
        mBinding.bluetoothSettings.setOnClickListener(v -> {
            Intent intentBluetooth = new Intent();
            intentBluetooth.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            // The activity starts this, so the result reaches EditActivity.onActivityResult under
            // REQUEST_ENABLE_BLUETOOTH.
            getActivity().startActivityForResult(intentBluetooth, Constants.REQUEST_ENABLE_BLUETOOTH);
        });
    }

    /**
     * Builds the list from the adapter's bonded devices behind a leading "any device" entry with
     * an empty address, then writes the list to the cache.
     */
    private List<DeviceInfo> getDevices() {
        List<DeviceInfo> devices = new ArrayList<>();
        Collection<BluetoothDevice> btDevices = mBluetoothAdapter.getBondedDevices();

        devices.add(new DeviceInfo(BluetoothApplication.getAppContext().getResources().getString(R.string.device_any), ""));
        for (BluetoothDevice bt : btDevices) {
            devices.add(new DeviceInfo(bt.getName(), bt.getAddress()));
        }

        if (devices.size() > 0) {
            // add devices to our cache for when Bluetooth is disabled
            String json = new Gson().toJson(devices);

            // The cache stores the whole list as JSON under DEVICE_CACHE, including the "any"
            // entry, and each call replaces it.
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit().putString(Constants.DEVICE_CACHE, json).apply();
        } else {
            devices = null;
        }

        return devices;
    }

    private void bindDevicesToUi() {
        // Each call builds a new adapter over the current mDevices and replaces any earlier one on
        // the spinner.
        deviceAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, mDevices);
        deviceAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mBinding.deviceList.setAdapter(deviceAdapter);
    }

    private boolean isBluetoothEnabled() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    @Override
    public void setEditBundle(Bundle bundle) {
        this.editBundle = bundle;
    }

    @Override
    public List<DeviceInfo> getDevicesFromCache() {
        List<DeviceInfo> devices;
        // An absent key reads as an empty string and yields null, as does a cached list with no
        // entries.
        String json = PreferenceManager.getDefaultSharedPreferences(getContext()).getString(Constants.DEVICE_CACHE, "");
        if (!TextUtils.isEmpty(json)) {
            // The anonymous TypeToken subclass keeps the generic element type, so Gson builds
            // DeviceInfo objects rather than maps.
            Type type = new TypeToken<ArrayList<DeviceInfo>>() {
            }.getType();
            devices = new Gson().fromJson(json, type);
        } else {
            devices = null;
        }

        if (devices == null || devices.size() <= 0)
            devices = null;
        return devices;
    }

    /**
     * Shows the banner only when the activity has remote config, the "show_deprecation_alert" flag
     * is true and the user hasn't dismissed it; with no activity attached or no config yet, the
     * banner's visibility is left unchanged.
     */
    public void showDeprecationMessage() {
        EditActivity activity = (EditActivity) getActivity();
        if (activity != null && activity.mFirebaseRemoteConfig != null) {

            if (activity.hasSeenDeprecationAlert() || !activity.mFirebaseRemoteConfig.getBoolean("show_deprecation_alert")) {
                mBinding.deprecationContainer.setVisibility(View.GONE);
            } else {
                mBinding.deprecationContainer.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Opens an explanatory web page in a Custom Tab that shows the page title and uses the app's
     * primary colour for its toolbar.
     */
    public void showDeprecationDetail() {
        String url = "http://www.vendor.example/BluetoothDeprecation";

        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setShowTitle(true);
        builder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.primary));
        CustomTabsIntent tabIntent = builder.build();
        tabIntent.launchUrl(getContext(), Uri.parse(url));
    }

    /**
     * Stores the seen flag through the activity, so showDeprecationMessage keeps the banner hidden
     * from then on, and hides the banner now.
     */
    public void dismissDeprecationMessage() {
        EditActivity activity = ((EditActivity) getActivity());
        activity.setHasSeenDeprecationAlert();
        mBinding.deprecationContainer.setVisibility(View.GONE);
    }
}
