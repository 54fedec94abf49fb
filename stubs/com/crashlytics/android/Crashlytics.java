// Stand-in for Crashlytics (not served): a crash-report kit that sends nothing; its core keeps keys and user id in memory.
package com.crashlytics.android;

import com.crashlytics.android.core.CrashlyticsCore;

import io.fabric.sdk.android.Fabric;
import io.fabric.sdk.android.Kit;

public class Crashlytics extends Kit {

    public final CrashlyticsCore core = new CrashlyticsCore();

    /**
     * @throws IllegalStateException before Fabric.with has set up a Crashlytics kit.
     */
    public static Crashlytics getInstance() {
        return Fabric.getKit(Crashlytics.class);
    }
}
