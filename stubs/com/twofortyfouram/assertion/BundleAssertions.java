// Stand-in for the assertion library of the Locale plug-in SDK: checks that a Bundle holds a key of the right type.
package com.twofortyfouram.assertion;

import android.os.Bundle;

/**
 * Bundle checks: each throws {@link AssertionError} when the key is missing or holds the wrong type.
 */
public final class BundleAssertions {

    public static void assertHasInt(final Bundle bundle, final String key) {
        assertHasType(bundle, key, Integer.class);
    }

    public static void assertHasLong(final Bundle bundle, final String key) {
        assertHasType(bundle, key, Long.class);
    }

    /**
     * @param isNullAllowed  whether the key may map to null.
     * @param isEmptyAllowed whether the key may map to "".
     */
    public static void assertHasString(final Bundle bundle, final String key,
            final boolean isNullAllowed, final boolean isEmptyAllowed) {
        final Object value = get(bundle, key);
        if (value == null) {
            if (!isNullAllowed) {
                throw new AssertionError(key + " must not map to null");
            }
        } else if (!(value instanceof String)) {
            throw new AssertionError(key + " must map to a String");
        } else if (!isEmptyAllowed && ((String) value).isEmpty()) {
            throw new AssertionError(key + " must not map to an empty String");
        }
    }

    /**
     * Every value must be null or {@link java.io.Serializable}, so the host can store the bundle.
     */
    @SuppressWarnings("deprecation")
    public static void assertSerializable(final Bundle bundle) {
        Assertions.assertNotNull(bundle, "bundle");
        for (final String key : bundle.keySet()) {
            final Object value = bundle.get(key);
            if (value != null && !(value instanceof java.io.Serializable)) {
                throw new AssertionError(key + " must map to a Serializable value");
            }
        }
    }

    private static void assertHasType(final Bundle bundle, final String key, final Class<?> type) {
        if (!type.isInstance(get(bundle, key))) {
            throw new AssertionError(key + " must map to a " + type.getSimpleName());
        }
    }

    @SuppressWarnings("deprecation")
    private static Object get(final Bundle bundle, final String key) {
        Assertions.assertNotNull(bundle, "bundle");
        if (!bundle.containsKey(key)) {
            throw new AssertionError("bundle must contain " + key);
        }
        return bundle.get(key);
    }

    private BundleAssertions() {
    }
}
