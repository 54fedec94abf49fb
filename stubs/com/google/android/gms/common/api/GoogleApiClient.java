// Stand-in for Google Play services' API client (not served): connect() reports onConnected on the main thread.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

/**
 * There is no service to bind: connecting always succeeds.
 */
public class GoogleApiClient {

    public interface ConnectionCallbacks {
        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    public static final class Builder {
        public Builder(final Context context) {
        }

        /**
         * The Api is ignored here, unlike the real builder, which adds it to the client.
         */
        public Builder addApi(final Api api) {
            return this;
        }

        public GoogleApiClient build() {
            return new GoogleApiClient();
        }
    }

    private final List<ConnectionCallbacks> mCallbacks = new ArrayList<ConnectionCallbacks>();
    private boolean mConnected;

    private GoogleApiClient() {
    }

    /**
     * A callback registered after connecting is not called here, whereas the real client calls
     * onConnected at once when already connected.
     */
    public void registerConnectionCallbacks(final ConnectionCallbacks callbacks) {
        mCallbacks.add(callbacks);
    }

    public void connect() {
        if (mConnected) {
            return;
        }
        mConnected = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                for (final ConnectionCallbacks callbacks : new ArrayList<ConnectionCallbacks>(mCallbacks)) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    public void disconnect() {
        mConnected = false;
    }
}
