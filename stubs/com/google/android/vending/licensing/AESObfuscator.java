// Stand-in for the Play licence library (not served): the obfuscator a policy is built with; it stores nothing.
package com.google.android.vending.licensing;

public class AESObfuscator {

    public AESObfuscator(final byte[] salt, final String applicationId, final String deviceId) {
    }
}
