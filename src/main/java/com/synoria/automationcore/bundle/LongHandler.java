/*
 * Writes a Long value as decimal text with writeUTF, so 7 becomes "7", and restores it with
 * Long.parseLong and putLong.
 */
package com.synoria.automationcore.bundle;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class LongHandler implements IDataTypeHandler {
    @Override
    public String getName() {
        return "Long";
    }

    @Override
    public void write(ObjectOutputStream out, Bundle bundle, String key) throws IOException {
        // A missing key reads as 0, so "0" is written.
        Long n = bundle.getLong(key, 0);
        out.writeUTF(n.toString());
        Log.v("SERIALIZE", key + "[" + getName() + "]");
    }

    @Override
    public void read(ObjectInputStream in, Bundle bundle, String key) throws IOException {
        bundle.putLong(key, Long.parseLong(in.readUTF()));
        Log.v("DE-SERIALIZE", key +"[" + getName() + "]");
    }
}
