package com.synoria.bluetooth_profile_condition;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.bundle.AutomationBundle;
import com.synoria.automationcore.utility.LoggingUtils;
import com.twofortyfouram.assertion.Assertions;
import com.twofortyfouram.assertion.BundleAssertions;

import java.util.UUID;

import net.jcip.annotations.ThreadSafe;

/**
 * Methods for reading and writing the bundle data.
 * <p>
 * The following paramaters apply to the incoming bundle and are
 * used to compare current conditions against when compared for
 * a condition to be satisfied.
 */
@ThreadSafe
public final class BundleValues {
    /**
     * Bundle extra value for the {@code int} state condition.
     */
    @NonNull
    public static final String BUNDLE_EXTRA_INT_STATE = SynoriaApplication.getCorePackageName() + ".extra.INT_STATE";

    /**
     * Bundle extra value for the {@code String} address.
     */
    @NonNull
    public static final String BUNDLE_EXTRA_STRING_DEVICE_ADDRESS = SynoriaApplication.getCorePackageName() + ".extra.STRING_DEVICE";

    /**
     * Friendly name stored beside the address. isBundleValid does not require it, so it may be
     * missing from a bundle.
     */
    @NonNull
    public static final String BUNDLE_EXTRA_STRING_DEVICE_NAME = SynoriaApplication.getCorePackageName() + ".extra.STRING_DEVICE_NAME";

    /**
     * Bundle extra value for the bluetooth profile type.
     */
    @NonNull
    public static final String BUNDLE_EXTRA_INT_BLUETOOTH_PROFILE = SynoriaApplication.getCorePackageName() + ".extra.BLUETOOTH_PROFILE";

    /**
     * Written only for the nearby state; connected and disconnected bundles store a profile
     * instead.
     */
    @NonNull
    public static final String BUNDLE_EXTRA_INT_BLUETOOTH_CLASS = SynoriaApplication.getCorePackageName() + ".extra.BLUETOOTH_CLASS";

    /**
     * Private, so the delay is read only through getDisableDelay.
     */
    @NonNull
    private static final String BUNDLE_EXTRA_LONG_DISABLE_DELAY = SynoriaApplication.getCorePackageName() + ".extra.LONG_DISABLE_DELAY";

    /**
     * Method to access value from bundle.
     *
     * @param bundle
     *         bundle containing data
     *
     * @return value to compare against state
     */
    public static int getState(@NonNull final Bundle bundle) {
        //noinspection ConstantConditions
        return bundle.getInt(BUNDLE_EXTRA_INT_STATE, Constants.UNSET_INT);
    }

    /**
     * Method to access value from bundle.
     *
     * @param bundle bundle containing data
     * @return value to compare against bluetooth type.
     */
    public static String getDeviceAddress(@NonNull final Bundle bundle) {
        //noinspection ConstantConditions
        return bundle.getString(BUNDLE_EXTRA_STRING_DEVICE_ADDRESS);
    }
    /**
     * Returns null when the key is absent, because no default is given.
     */
    public static String getDeviceName(@NonNull final Bundle bundle) {
        return bundle.getString(BUNDLE_EXTRA_STRING_DEVICE_NAME);
    }

    /**
     * Method to access bluetooth profile value from bundle.
     *
     * @param bundle bundle containing apropriate data
     * @return value to compare against bluetooth profile type
     */
    public static int getProfile(@NonNull final Bundle bundle) {
        // Returns -1 when absent, as it is in nearby-state bundles, which store a class instead.
        return bundle.getInt(BundleValues.BUNDLE_EXTRA_INT_BLUETOOTH_PROFILE, -1);
    }

    /**
     * Returns -1 when absent, as it is in connected or disconnected bundles, which store a profile
     * instead.
     */
    public static int getClass(@NonNull final Bundle bundle) {
        return bundle.getInt(BundleValues.BUNDLE_EXTRA_INT_BLUETOOTH_CLASS, -1);
    }

    /**
     * Returns 0 when absent. isBundleValid requires this key, so every bundle that passes
     * validation carries an explicit value.
     */
    public static long getDisableDelay(@NonNull final Bundle bundle) {
        return bundle.getLong(BundleValues.BUNDLE_EXTRA_LONG_DISABLE_DELAY, 0);
    }

    /**
     * Determines whether the {@code bundle} is valid
     *
     * @param bundle bundle to inspect
     * @return {@code true} if the input is valid, {@code false} if not.
     */
    public static boolean isBundleValid(@Nullable final Bundle bundle) {
        // The shared automation checks run first; this condition's own keys are asserted only if
        // those pass.
        if (!AutomationBundle.isBundleValid(bundle, true)) {
            return false;
        }
        // Only state, address and delay are required. Name, profile and class are optional and are
        // read with defaults.
        try {
            BundleAssertions.assertHasInt(bundle, BUNDLE_EXTRA_INT_STATE);
            BundleAssertions.assertHasString(bundle, BUNDLE_EXTRA_STRING_DEVICE_ADDRESS, true, true);
            BundleAssertions.assertHasLong(bundle, BUNDLE_EXTRA_LONG_DISABLE_DELAY);
        } catch (AssertionError e) {
            LoggingUtils.warn("Bundle invalid", e);
            return false;
        }
        return true;
    }

    /**
     * Creates a new bundle with the given information.
     * <p>
     *
     * @param context
     * @param desiredState         desired state(connected/disconnected) for device
     * @param desiredDeviceAddress address of device
     * @param desiredDeviceName    friendly name of device
     * @param desiredProfile       desired bluetooth profile to check.
     * @param desiredClass         desired bluetooth class to check.
     * @param desiredDisableDelay  desired delay to wait before
     *                             forcing condition to revert to false.
     * @param id
     * @return a Bundle containing the given values
     */
    @SuppressWarnings("javadoc")
    @NonNull
    public static Bundle generateBundle(@NonNull final Context context, final int desiredState,
                                 @NonNull final String desiredDeviceAddress,
                                 @NonNull final String desiredDeviceName, final int desiredProfile,
                                 final int desiredClass,
                                 final long desiredDisableDelay, UUID id) {
        Assertions.assertNotNull(context, "desiredDeviceAddress");
        Assertions.assertNotNull(context, "desiredDeviceName");
        final Bundle result = new AutomationBundle(context, id).getBundle();
        // The nearby condition is keyed by device class, and connection conditions by profile.
        // Only one of the two is stored, so the other reads back as -1.
        if (desiredState == context.getResources().getInteger(R.integer.state_nearby)) {
            result.putInt(BUNDLE_EXTRA_INT_BLUETOOTH_CLASS, desiredClass);
        } else {
            result.putInt(BUNDLE_EXTRA_INT_BLUETOOTH_PROFILE, desiredProfile);
        }
        result.putString(BUNDLE_EXTRA_STRING_DEVICE_ADDRESS, desiredDeviceAddress);
        result.putString(BUNDLE_EXTRA_STRING_DEVICE_NAME, desiredDeviceName);
        result.putInt(BUNDLE_EXTRA_INT_STATE, desiredState);
        result.putLong(BUNDLE_EXTRA_LONG_DISABLE_DELAY, desiredDisableDelay);
        return result;
    }
}
