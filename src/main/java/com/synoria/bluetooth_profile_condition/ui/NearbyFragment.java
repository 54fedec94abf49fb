/*
 * Builds the editor for a "nearby" Bluetooth condition. The user picks a paired device or types a
 * name, and also picks a device class and a disable delay. The fragment turns these choices into a
 * condition bundle and a readable summary. The host passes any saved bundle through setEditBundle
 * before the view exists. onCreateView fills the device spinner from bonded devices or from a JSON
 * list cached in default shared preferences, then restores the saved choices into the widgets.
 * getBundle reads the widgets back out. A deprecation banner is shown or hidden from the host
 * activity's remote config flag and its seen-alert flag.
 */
package com.synoria.bluetooth_profile_condition.ui;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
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
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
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
import com.synoria.bluetooth_profile_condition.databinding.NearbyBinding;
import com.synoria.bluetooth_profile_condition.utility.BluetoothUtils;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.UUID;

public class NearbyFragment extends Fragment
        implements EditFragmentBase {
    /**
     * Read once at construction. It can be null on hardware without Bluetooth, which
     * isBluetoothEnabled allows for before any other use.
     */
    private final BluetoothAdapter mBluetoothAdapter;
    NearbyBinding mBinding;
    /**
     * Resource integer used as the state both when building bundles and when naming the state in
     * the blurb. It is only set in onCreateView, so getBundle and getBlurb depend on the view
     * having been created.
     */
    private int nearby;
    ArrayAdapter<DeviceInfo> deviceAdapter;
    private List<DeviceInfo> mDevices;
    Bundle editBundle;
    UUID profileId;
    /**
     * Marker entry for "type a name instead". Every check compares it by reference, so a cached
     * DeviceInfo with the same text never counts as this entry.
     */
    private DeviceInfo unpairedDevice;

    /**
     * Indexed directly by the disable-delay seek bar's progress, so the bar's maximum must stay
     * below this array's length.
     */
    long[] disableDelayTimeValues = Constants.DISABLE_DELAY_VALUES;


    public NearbyFragment()
    {
        mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();


    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        nearby = getResources().getInteger(R.integer.state_nearby);
        unpairedDevice = new DeviceInfo(getString(R.string.unpaired_device), "");

        // Inflated with no parent; the returned root is attached by the fragment machinery.
        mBinding = DataBindingUtil.inflate(LayoutInflater.from(getContext()), R.layout.nearby, null, false);

        EditUtils.initDisableDelay(getActivity(), mBinding.disableDelayHeader, mBinding.disableDelayDisplay, mBinding.disableDelay);

        // The order matters. The devices must be bound first, initBluetoothDevices then appends
        // the unpaired entry, and setEditData then searches that full list to restore the saved
        // selection.
        initBluetoothDevices();
        // editBundle is null for a new condition, and then no saved values are restored.
        setEditData(editBundle);

        mBinding.deprecationMoreInfo.setOnClickListener((view) -> showDeprecationDetail());
        mBinding.deprecationDismiss.setOnClickListener((view) -> dismissDeprecationMessage());
        // The remote config fetch may have completed before this view existed.
        showDeprecationMessage();

        return mBinding.getRoot();
    }

    @Override
    public void initBluetoothDevices()
    {
        // Without coarse location permission nothing is bound, and deviceAdapter stays null.
        // setupNearbyDeviceSpinner then adds no unpaired entry and no listener. The editor calls
        // this again on the return from Bluetooth settings, and each new list gets the entry.
        int hasLocationPermission = ContextCompat.checkSelfPermission(
                SynoriaApplication.getAppContext(),
                Manifest.permission.ACCESS_COARSE_LOCATION);

        if (hasLocationPermission == PackageManager.PERMISSION_GRANTED)
        {
            if (isBluetoothEnabled())
            {
                showBluetoothEnabledView();

                // A non-null result has already been written to the device cache, so a later start
                // with Bluetooth off can still list these devices.
                mDevices = getDevices();
                if (mDevices != null)
                {
                    bindDevicesToUi();

                }
                else
                {
                    // failed to get devices, check if we have cached devices to use
                    mDevices = getDevicesFromCache();
                    if (mDevices != null)
                    {
                        bindDevicesToUi();
                    }
                }
            } else
            {
                // check if there is a device cache
                mDevices = getDevicesFromCache();
                if (mDevices != null)
                {
                    // devices found from cache, bind to ui
                    bindDevicesToUi();
                } else
                {
                    // Gives setupNearbyDeviceSpinner an adapter to append the unpaired entry to.
                    // This adapter is never attached to the spinner, and the spinner is hidden by
                    // the disabled view anyway.
                    deviceAdapter = new ArrayAdapter<>(getActivity(),
                            android.R.layout.simple_spinner_item, new ArrayList<DeviceInfo>());

                    showBluetoothDisabledView();
                }
            }
        }
        setupNearbyDeviceSpinner();
    }

    private void setupNearbyDeviceSpinner()
    {
        if (deviceAdapter != null)
        {
            // Appended after binding so it is the last row. The adapter wraps mDevices, so the
            // entry also goes into that list, after the cache has already been written.
            deviceAdapter.add(unpairedDevice);
            deviceAdapter.notifyDataSetChanged();

            // show a free text box so they can enter a Bluetooth device name manually
            mBinding.deviceList.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
                    DeviceInfo selectedDevice = (DeviceInfo) mBinding.deviceList.getSelectedItem();
                    // Reference comparison against the single marker instance created in
                    // onCreateView.
                    if (selectedDevice != null && selectedDevice == unpairedDevice)
                    {
                        mBinding.nearbyFreetext.setVisibility(View.VISIBLE);
                        mBinding.nearbyFreetextLabel.setVisibility(View.VISIBLE);

                        mBinding.nearbyFreetext.requestFocus();
                        InputMethodManager imm = (InputMethodManager) getActivity()
                                .getSystemService(Context.INPUT_METHOD_SERVICE);
                        // SHOW_IMPLICIT lets the system decide whether to actually raise the
                        // keyboard.
                        imm.showSoftInput(mBinding.nearbyFreetext, InputMethodManager.SHOW_IMPLICIT);

                    } else {
                        mBinding.nearbyFreetext.setVisibility(View.GONE);
                        mBinding.nearbyFreetextLabel.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> adapterView) {

                }
            });
        }
    }

    @Override
    public Bundle getBundle() {
        // Maps the class spinner's position through the class values array, so the bundle holds
        // the class value and not the row index.
        int deviceClass = EditUtils.getSelectedSpinnerValue(getActivity(),
                mBinding.classList, R.array.bluetooth_class_values);

        // A progress of 0 picks the first delay value, a progress of 1 the second, and so on.
        long delay = disableDelayTimeValues[mBinding.disableDelay.getProgress()];

        String deviceName;
        String deviceAddress = "";
        // Three cases: a real device gives its name and an identifier, while the unpaired marker
        // or no selection (an unattached or empty spinner) gives only the free-text name and an
        // empty address.
        DeviceInfo device = (DeviceInfo) mBinding.deviceList.getSelectedItem();
        if (device != null)
        {
            if (device != unpairedDevice)
            {
                deviceName = device.name;
                if (device.isWearDevice)
                {
                    // Wear devices are identified by their wear id instead of a Bluetooth address.
                    deviceAddress = device.wearId;
                } else
                {
                    deviceAddress = device.address;
                }
            } else
            {
                deviceName = mBinding.nearbyFreetext.getText().toString();
            }
        } else
        {
            deviceName = mBinding.nearbyFreetext.getText().toString();
        }

        // profileId is null for a new condition. When editing, it holds the id read in
        // setEditData, so the condition is rewritten under the same id.
        return BundleValues.generateBundle(
                getActivity(),
                nearby,
                deviceAddress,
                deviceName,
                0,
                deviceClass,
                delay,
                profileId
        );
    }

    @Override
    public String getBlurb(@NonNull Bundle bundle) {
        StringBuilder blurb = new StringBuilder();

        // An invalid bundle yields an empty string.
        if (BundleValues.isBundleValid(bundle))
        {
            String deviceName = BundleValues.getDeviceName(bundle);
            if (deviceName != null && !deviceName.isEmpty())
            {
                blurb.append(deviceName);
            }

            int deviceClass = BundleValues.getClass(bundle);
            String deviceTypeDescription = BluetoothUtils.getMajorClassString(BluetoothApplication.getAppContext(), deviceClass);

            // The literal text "null" counts as missing too. For example, an empty name plus a
            // class with no description produces "Any BT Device" followed by the state text.
            if ( ( deviceTypeDescription == null || deviceTypeDescription.equals("null") || TextUtils.isEmpty(deviceTypeDescription) )
                    &&
                ( deviceName == null || deviceName.equals("null") || TextUtils.isEmpty(deviceName) )

            )
            {
                deviceTypeDescription = "Any BT Device";
            }

            if (!TextUtils.isEmpty(deviceTypeDescription)) {

                if (blurb.length() > 0)
                    blurb.append(" ");

                blurb.append(deviceTypeDescription);
            }

            // The state text is always added for a valid bundle, so the blurb is never empty in
            // that case.
            String stateString = BluetoothUtils.getStateString(BluetoothApplication.getAppContext(), nearby);

            if (blurb.length() > 0)
                blurb.append(" ");

            blurb.append(stateString);

            // add delay to blurb if necessary
            long delay = BundleValues.getDisableDelay(bundle);
            EditUtils.addDelayToBlurb(getActivity(), delay, blurb);
        }
        return blurb.toString();
    }

    private void setEditData(@NonNull Bundle bundle)
    {
        if (bundle != null)
        {
            // Stored so that a later getBundle reuses this id.
            profileId = AutomationBundle.getBundleId(bundle);
            String deviceName = BundleValues.getDeviceName(bundle);
            int deviceClass = BundleValues.getClass(bundle);

            int[] classValues = getResources().getIntArray(R.array.bluetooth_class_values);

            // set spinner to the saved class
            for (int i=0; i < classValues.length; i ++)
            {
                int classVal = classValues[i];
                if (classVal == deviceClass)
                {
                    mBinding.classList.setSelection(i);
                    break;
                }
            }

            boolean deviceFound = false;
            // loop through the device list to see if the name is found
            for (int i = 0; i < mBinding.deviceList.getCount(); i++)
            {
                DeviceInfo device = (DeviceInfo) mBinding.deviceList.getItemAtPosition(i);
                // BluetoothDevice.getName can return null, so cached and bonded entries may have
                // no name.
                if (device.name != null && device.name.equals(deviceName))
                {
                    deviceFound = true;
                    mBinding.deviceList.setSelection(i);
                    break;
                }
            }

            // A name that no listed device has is restored as free text with the unpaired marker
            // selected. A null or empty name leaves the device spinner at its first row.
            if (!deviceFound)
            {
                // the device was not found in the list, so set it to freetext
                if (deviceName != null) {
                    if (!TextUtils.isEmpty(deviceName))
                    {
                        // try to find the unpaired device in the list
                        for (int i=0; i < mBinding.deviceList.getCount(); i++)
                        {
                            DeviceInfo device = (DeviceInfo) mBinding.deviceList.getItemAtPosition(i);
                            if (device == unpairedDevice)
                            {
                                mBinding.deviceList.setSelection(i);
                                break;
                            }
                        }

                        // The free-text box becomes visible only when the item-selected listener
                        // fires for the marker row. Without a listener, for example when no
                        // permission was granted, the text is set but the box stays hidden.
                        mBinding.nearbyFreetext.setText(deviceName);
                    }
                }
            }

            // Restores both the seek bar position and its text display from the stored delay.
            long delayLength = BundleValues.getDisableDelay(bundle);
            EditUtils.setDelayForEdit(getActivity(), delayLength, mBinding.disableDelay, mBinding.disableDelayDisplay);
        }
    }

    /** shows the ui when bluetooth is enabled */
    private void showBluetoothEnabledView()
    {
        mBinding.btDisabledContainer.setVisibility(View.GONE);
        mBinding.deviceList.setVisibility(View.VISIBLE);
    }

    /** shows the ui when bluetooth is disabled */
    private void showBluetoothDisabledView()
    {
        mBinding.btDisabledContainer.setVisibility(View.VISIBLE);
        mBinding.deviceList.setVisibility(View.GONE);
        // The listener is set again each time this view is shown; replacing it is harmless.
        mBinding.bluetoothSettings.setOnClickListener((view) ->
        {
            Intent intentBluetooth = new Intent();
            intentBluetooth.setAction(android.provider.Settings.ACTION_BLUETOOTH_SETTINGS);
            // Started from the activity, so the result goes to the activity, which is expected to
            // call initBluetoothDevices again.
            getActivity().startActivityForResult(intentBluetooth, Constants.REQUEST_ENABLE_BLUETOOTH);
        });
    }

    /***
     * get list of paired devices and add them to the drop down list
     */
    private List<DeviceInfo> getDevices()
    {
        // The list starts with the "any device" entry, followed by each bonded device in the
        // adapter's set order. It is only called when the adapter is non-null and enabled.
        List<DeviceInfo> devices = new ArrayList<>();

        // find the devices and add them to the list
        Collection<BluetoothDevice> btDevices = mBluetoothAdapter.getBondedDevices();

        devices.add(new DeviceInfo(BluetoothApplication.getAppContext()
                .getResources().getString(R.string.device_any), ""));

        for (BluetoothDevice device : btDevices)
        {
            devices.add (new DeviceInfo(device.getName(), device.getAddress()));
        }

        // save off the device cache
        if (devices.size() > 0)
        {
            Gson gson = new Gson();
            String cache = gson.toJson(devices);
            // The key must match the one read in getDevicesFromCache.
            PreferenceManager.getDefaultSharedPreferences(getActivity())
                    .edit()
                    .putString(Constants.DEVICE_CACHE, cache)
                    .apply();

        } else {
            devices = null;
        }

        return devices;
    }

    private void bindDevicesToUi()
    {
        // The adapter wraps mDevices itself, so later adapter adds change that list too.
        deviceAdapter =
                new ArrayAdapter<>(getContext(), android.R.layout.simple_spinner_item, mDevices);

        deviceAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

        mBinding.deviceList.setAdapter(deviceAdapter);
    }

    private boolean isBluetoothEnabled()
    {
        // Null-safe, so devices without a Bluetooth adapter are treated as disabled.
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled();
    }

    @Override
    public void setEditBundle(Bundle bundle) {
        // Must be called before onCreateView, which is the only place the bundle is read.
        this.editBundle = bundle;
    }

    @Override
    public List<DeviceInfo> getDevicesFromCache()
    {
        List<DeviceInfo> devices = null;

        String cache = PreferenceManager.getDefaultSharedPreferences(getContext())
                .getString(Constants.DEVICE_CACHE, "");

        // An empty or missing cache string skips parsing and leaves devices null.
        if (!TextUtils.isEmpty(cache)) {
            Type listType = new TypeToken<ArrayList<DeviceInfo>>(){}.getType();
            Gson gson = new Gson();
            devices = gson.fromJson(cache, listType);
        }

        // An empty parsed list is turned into null, so callers only need to check for null.
        if (devices == null || devices.size() <= 0)
        {
            devices = null;
        }

        return devices;
    }

    public void showDeprecationMessage()
    {
        // Assumes the host is EditActivity. getActivity returns null while the fragment is
        // detached, and that case is checked.
        EditActivity activity = (EditActivity) getActivity();
        // If remote config is not available yet, the banner keeps its current visibility.
        if (activity != null && activity.mFirebaseRemoteConfig != null)
        {
            // show the message if should and hasn't seen it yet
            boolean seenMessage = activity.hasSeenDeprecationAlert();

            // The banner shows only when the alert is unseen and the remote flag is on; any other
            // combination hides it.
            if (!seenMessage
                    && activity.mFirebaseRemoteConfig.getBoolean("show_deprecation_alert"))
            {
                mBinding.deprecationContainer.setVisibility( View.VISIBLE );
            } else {
                mBinding.deprecationContainer.setVisibility( View.GONE );
            }
        }
    }

    /**
     * Opens the deprecation information page in a Chrome Custom Tab that shows the page title and
     * uses the app's primary color for the toolbar.
     */
    public void showDeprecationDetail()
    {
        String url = "http://www.vendor.example/BluetoothDeprecation";
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder();
        builder.setShowTitle(true);
        builder.setToolbarColor(ContextCompat.getColor(getContext(), R.color.primary));

        CustomTabsIntent customTabsIntent = builder.build();
        customTabsIntent.launchUrl(getContext(), Uri.parse(url));
    }

    public void dismissDeprecationMessage()
    {
        // Records that the alert was seen, so a later showDeprecationMessage hides the banner.
        EditActivity activity = (EditActivity) getActivity();
        // save off the fact that we may not need to show the message
        activity.setHasSeenDeprecationAlert();
        mBinding.deprecationContainer.setVisibility( View.GONE );
    }
}
