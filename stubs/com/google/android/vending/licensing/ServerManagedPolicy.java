// Stand-in for the Play licence library (not served): the policy a LicenseChecker is built with.
package com.google.android.vending.licensing;

import android.content.Context;

public class ServerManagedPolicy implements Policy {

    public ServerManagedPolicy(final Context context, final AESObfuscator obfuscator) {
    }
}
