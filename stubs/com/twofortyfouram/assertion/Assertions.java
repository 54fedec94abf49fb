// Stand-in for the assertion library of the Locale plug-in SDK (1.x signatures, which the SDK 4.0.3 and spackle 2.0.3 classes call).
package com.twofortyfouram.assertion;

/**
 * Argument checks: each throws {@link AssertionError} when its condition does not hold.
 */
public final class Assertions {

    public static void assertNotNull(final Object object, final String name) {
        if (object == null) {
            throw new AssertionError(name + " must not be null");
        }
    }

    public static void assertNotEmpty(final String string, final String name) {
        if (string == null || string.length() == 0) {
            throw new AssertionError(name + " must not be null or empty");
        }
    }

    public static void assertInRangeInclusive(final int value, final int min, final int max,
            final String name) {
        if (value < min || value > max) {
            throw new AssertionError(name + " = " + value + " is not in [" + min + ", " + max + "]");
        }
    }

    private Assertions() {
    }
}
