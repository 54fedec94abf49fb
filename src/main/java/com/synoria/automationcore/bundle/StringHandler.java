/*
 * Copies a String bundle value through writeUTF and readUTF without changing it.
 */
package com.synoria.automationcore.bundle;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class StringHandler implements IDataTypeHandler {
    @Override
    public String getName() {
        return "String";
    }

    @Override
    public void write(ObjectOutputStream out, Bundle bundle, String key) throws IOException {
        final String value = bundle.getString(key);
        // writeUTF throws UTFDataFormatException, an IOException, when the encoded string is
        // longer than 65535 bytes. bundleToByteArray catches that and returns null.
        out.writeUTF(value);
        Log.v("SERIALIZE", key +"[" + getName() + "]");
    }

    @Override
    public void read(ObjectInputStream in, Bundle bundle, String key) throws IOException {
        final String data = in.readUTF();
        bundle.putString(key, data);
        Log.v("DE-SERIALIZE", key + "[" + getName() + "]");
    }
}
