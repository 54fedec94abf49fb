// Stand-in for the Fabric SDK (not served): keeps the kits it was set up with, in memory.
package io.fabric.sdk.android;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public final class Fabric {

    private static final Map<Class<? extends Kit>, Kit> sKits = new HashMap<Class<? extends Kit>, Kit>();

    public static synchronized void with(final Context context, final Kit... kits) {
        for (final Kit kit : kits) {
            sKits.put(kit.getClass(), kit);
        }
    }

    /**
     * @throws IllegalStateException if {@link #with} has not set up a kit of this class.
     */
    public static synchronized <T extends Kit> T getKit(final Class<T> kitClass) {
        final Kit kit = sKits.get(kitClass);
        if (kit == null) {
            throw new IllegalStateException("Fabric.with has not set up " + kitClass.getSimpleName());
        }
        return kitClass.cast(kit);
    }

    private Fabric() {
    }
}
