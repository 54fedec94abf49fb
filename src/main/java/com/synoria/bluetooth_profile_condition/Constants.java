/*
 * Holds app-wide constants; extending the core Constants makes inherited keys such as
 * BUNDLE_DESCRIPTION reachable through this class.
 */
package com.synoria.bluetooth_profile_condition;

public final class Constants extends com.synoria.automationcore.Constants {

    public static final long POLLING_INTERVAL_IN_SECONDS = 120;
    public static final long FLEX_TIME_IN_SECONDS = 30;

    /**
     * Returned by BundleValues.getState as its default when the state extra is absent.
     */
    public static final int UNSET_INT = -1;
    public static final int REQUEST_ENABLE_BLUETOOTH = 375;
    public static final String DEVICE_CACHE = "DeviceCache";
    public static final String LAST_CONNECTED_DEVICE = "LastConnectedDevice";
    public static final String LAST_SCAN_COMPLETED = "LastScanCompleted";
}
