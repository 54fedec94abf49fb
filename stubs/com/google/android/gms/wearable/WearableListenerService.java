// Stand-in for the Wearable API (not served): the service told when a wearable node connects or disconnects.
package com.google.android.gms.wearable;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * No wearable service binds here: a peer event reaches a subclass only when it is called directly.
 */
public abstract class WearableListenerService extends Service {

    public void onPeerConnected(final Node peer) {
    }

    public void onPeerDisconnected(final Node peer) {
    }

    @Override
    public IBinder onBind(final Intent intent) {
        return null;
    }
}
