/*
 * Contract each editor tab meets so EditActivity can reload devices, pass a saved bundle, and read
 * back the result bundle and blurb.
 */
package com.synoria.bluetooth_profile_condition.ui;

import android.os.Bundle;

import com.synoria.bluetooth_profile_condition.data.DeviceInfo;

import java.util.List;

public interface EditFragmentBase {
    String getBlurb(Bundle bundle);

    Bundle getBundle();

    void initBluetoothDevices();

    void setEditBundle(Bundle bundle);

    List<DeviceInfo> getDevicesFromCache();
}
