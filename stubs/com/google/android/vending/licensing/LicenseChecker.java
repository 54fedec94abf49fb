// Stand-in for the Play licence library (not served): a licence server that always refuses.
package com.google.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Every check answers dontAllow(Policy.NOT_LICENSED) on the main thread; nothing lets it pass.
 */
public class LicenseChecker {

    public LicenseChecker(final Context context, final Policy policy, final String encodedPublicKey) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                callback.dontAllow(Policy.NOT_LICENSED);
            }
        });
    }
}
