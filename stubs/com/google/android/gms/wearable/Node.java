// Stand-in for the Wearable API (not served): a device in the wearable network.
package com.google.android.gms.wearable;

public interface Node {
    String getId();

    String getDisplayName();

    boolean isNearby();
}
