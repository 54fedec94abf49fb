package com.synoria.automationcore.utility;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

/**
 * Package look-ups shared by the application and the screens.
 */
public final class PackageUtils {
    private PackageUtils() {
    }

    /**
     * Throws NameNotFoundException when no package of that name is installed.
     */
    public static PackageInfo getPackageInfo(PackageManager packageManager, String packageName, int flags)
            throws PackageManager.NameNotFoundException {
        return packageManager.getPackageInfo(packageName, flags);
    }
}
