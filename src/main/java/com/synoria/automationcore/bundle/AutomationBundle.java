/*
 * Wraps an Android Bundle tagged with a profile UUID and the app's version code, stored under keys
 * built from the core package name. getBundleId turns any bundle into a UUID. It returns the
 * stored id when that id is in canonical form, otherwise a name-based UUID from a serialized form
 * of the bundle's entries, otherwise a random one. isBundleValid checks that both tag keys are
 * present unless legacy bundles are allowed.
 */
package com.synoria.automationcore.bundle;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.synoria.automationcore.SynoriaApplication;
import com.synoria.automationcore.utility.LoggingUtils;
import com.twofortyfouram.assertion.Assertions;
import com.twofortyfouram.assertion.BundleAssertions;
import com.twofortyfouram.spackle.AppBuildInfo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.util.UUID;
import java.util.regex.Pattern;

import net.jcip.annotations.ThreadSafe;

@ThreadSafe
public class AutomationBundle {
    /**
     * Empty until getBundleIdKey first builds and caches the key; the getter tests for the empty
     * literal to spot that first call.
     */
    @NonNull
    private static String BUNDLE_EXTRA_STRING_BUNDLE_ID = "";

    @NonNull
    private static String BUNDLE_EXTRA_INT_VERSION_CODE = "";

    public static String getBundleVersionKey() {
        // For a core package named "a.b" this caches "a.b.extra.INT_VERSION_CODE".
        if(BUNDLE_EXTRA_INT_VERSION_CODE == "") {
            BUNDLE_EXTRA_INT_VERSION_CODE = SynoriaApplication.getCorePackageName() + ".extra.INT_VERSION_CODE";
        }

        return BUNDLE_EXTRA_INT_VERSION_CODE;
    }

    public static String getBundleIdKey() {
        if(BUNDLE_EXTRA_STRING_BUNDLE_ID == "") {
            BUNDLE_EXTRA_STRING_BUNDLE_ID = SynoriaApplication.getCorePackageName() + ".extra.UUID_PROFILE_ID";
        }

        return BUNDLE_EXTRA_STRING_BUNDLE_ID;
    }

    private final UUID mId;
    private final int mVersionCode;
    private Bundle mBundle;

    /**
     * A null id gets a random UUID. Both tag keys are written into the new bundle, so a freshly
     * built instance passes isBundleValid with allowLegacy false.
     */
    public AutomationBundle(@NonNull Context context, UUID id) {
        Assertions.assertNotNull(context, "context");

        mId = (id == null) ? UUID.randomUUID() : id;
        mVersionCode = AppBuildInfo.getVersionCode(context);

        mBundle = new Bundle();

        setBundleId();
        setBundleVersionCode();
    }

    /**
     * After setBundle(null) this returns a new empty Bundle on each call, so anything written to
     * it is lost.
     */
    public Bundle getBundle() {
        if (mBundle != null) {
            return mBundle;
        }

        return new Bundle();
    }

    /**
     * The new bundle keeps only the id and version entries it already holds; mId and mVersionCode
     * stay unchanged.
     */
    public void setBundle(Bundle bundle) {
        mBundle = bundle;
    }

    /**
     * A null bundle gets a random UUID. Bundles that serialize to the same bytes get the same
     * name-based UUID, so identical contents keep a stable id.
     */
    public static UUID getBundleId(final Bundle bundle) {
        UUID id;

        if (bundle == null) {
            id = UUID.randomUUID();
        } else {
            final String uuidString = bundle.getString(getBundleIdKey(), "");
            // Needs five hex groups of 8, 4, 4, 4 and 12 characters. A missing key yields "",
            // which fails this check and falls through to hashing.
            if (Pattern.matches("[a-fA-F0-9]{8}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{4}-[a-fA-F0-9]{12}", uuidString)) {
                id = UUID.fromString(uuidString);
            } else {
                byte[] byteArray = bundleToByteArray(bundle);

                // A null array means serialization threw an IOException, for example a string too
                // long for writeUTF, so a random id is used.
                if (byteArray != null) {
                    id = UUID.nameUUIDFromBytes(byteArray);
                } else {
                    id = UUID.randomUUID();
                }
            }
        }

        return id;
    }

    private void setBundleId() {
        mBundle.putString(getBundleIdKey(), mId.toString());
    }

    private void setBundleVersionCode() {
        mBundle.putInt(getBundleVersionKey(), mVersionCode);
    }

    /**
     * Returns 0 when the version key is absent.
     */
    public static Integer getBundleVersionCode(final Bundle bundle) {
        return bundle.getInt(getBundleVersionKey(), 0);
    }

    /**
     * For each key the stream gets the key, then a type name, then the value only when a handler
     * exists for that type. The type name is the simple class name, with ".array" added for arrays
     * and "null" used for null values. Unhandled types add only their key and type name. For
     * example, a Boolean true under "k" writes "k", "Boolean" and then true.
     */
    private static byte[] bundleToByteArray(final Bundle bundle) {
        AndroidBundleSerializer serializer = new AndroidBundleSerializer();
        ByteArrayOutputStream byteOutputStream = new ByteArrayOutputStream();
        byte[] result = null;

        try {
            ObjectOutputStream serializeStream = new ObjectOutputStream(byteOutputStream);

            for (final String key : bundle.keySet()) {
                final Object o = bundle.get(key);
                // A key stored as null has no class, so its type is written as "null".
                String dataType = o == null ? "null" : o.getClass().getSimpleName();

                if (o != null && o.getClass().isArray()) {
                    dataType += ".array";
                }

                serializeStream.writeUTF(key);
                serializeStream.writeUTF(dataType);

                IDataTypeHandler dataTypeHandler = serializer.dataTypeHandlers.get(dataType);

                if (dataTypeHandler != null) {
                    dataTypeHandler.write(serializeStream, bundle, key);
                } else {
                    Log.v("DEBUG", key + "[" + dataType + "]");
                }
            }
            // The object stream buffers what it writes, so it is flushed before the bytes are read.
            serializeStream.flush();
            result = byteOutputStream.toByteArray();
        } catch (IOException e) {
            Log.i("BundleToByteArray", "IOException");
        }
        return result;
    }

    /**
     * A null bundle is always invalid. With allowLegacy true any non-null bundle passes; otherwise
     * it needs an int under the version key and a string under the id key.
     */
    public static boolean isBundleValid(@Nullable final Bundle bundle, boolean allowLegacy) {
        boolean result = true;

        if (bundle == null) {
            result = false;
        } else if (!allowLegacy) {
            // Verify the bundle is well-formed.
            try {
                // This will throw an AssertionError if the key does not exist, or is the wrong type.
                BundleAssertions.assertHasInt(bundle, getBundleVersionKey());

                BundleAssertions.assertHasString(bundle, getBundleIdKey(), false, false);
            }
            // Catch the exception within this method so the rest of the application can just call isBundleValid()
            // without needing a try-catch block.
            catch (final AssertionError e) {
                LoggingUtils.warn("Bundle invalid", e);
                result = false;
            }
        }

        return result;
    }
}
