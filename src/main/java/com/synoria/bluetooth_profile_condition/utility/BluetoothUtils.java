package com.synoria.bluetooth_profile_condition.utility;

import android.content.Context;

import com.synoria.bluetooth_profile_condition.R;
import com.synoria.bluetooth_profile_condition.data.DeviceInfo;

/**
 * Discovery flag shared by the scan services and receivers, and the display names of the values
 * the editor stores.
 */
public final class BluetoothUtils {
    /**
     * Set by the scan services and cleared from other threads (ScanCompleteReceiver, onDestroy,
     * the BLE callbacks) while a scan service polls it.
     */
    private static volatile boolean sIsInDiscovery = false;

    private BluetoothUtils() {
    }

    public static boolean getIsInDiscovery() {
        return sIsInDiscovery;
    }

    public static void setIsInDiscovery(boolean isInDiscovery) {
        sIsInDiscovery = isInDiscovery;
    }

    /**
     * Name of a profile for the blurb; empty for "any profile" (0 or below) and unknown values.
     */
    public static String getProfileString(Context context, int profile) {
        if (profile <= 0) {
            return "";
        }
        return lookUpName(context, profile, R.array.bluetooth_profile_values, R.array.bluetooth_profile_names);
    }

    /**
     * Name of a condition state; the nearby state is not among the connection states.
     */
    public static String getStateString(Context context, int state) {
        if (state == context.getResources().getInteger(R.integer.state_nearby)) {
            return context.getString(R.string.nearby);
        }
        return lookUpName(context, state, R.array.bluetooth_state_values, R.array.bluetooth_state_names);
    }

    /**
     * Name of a major device class; empty for any class (DeviceInfo.MAJOR_CLASS_NONE) and unknown
     * values.
     */
    public static String getMajorClassString(Context context, int majorClass) {
        if (majorClass == DeviceInfo.MAJOR_CLASS_NONE) {
            return "";
        }
        return lookUpName(context, majorClass, R.array.bluetooth_class_values, R.array.bluetooth_class_names);
    }

    /**
     * The name at the index of value in the value array, or "" when the value is not there.
     */
    private static String lookUpName(Context context, int value, int valuesRes, int namesRes) {
        final int[] values = context.getResources().getIntArray(valuesRes);
        final String[] names = context.getResources().getStringArray(namesRes);
        for (int i = 0; i < values.length && i < names.length; i++) {
            if (values[i] == value) {
                return names[i];
            }
        }
        return "";
    }
}
