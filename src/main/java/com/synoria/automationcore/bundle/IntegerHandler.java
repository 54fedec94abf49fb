/*
 * Writes an Integer value as decimal text with writeUTF, so 42 becomes "42", and parses it back
 * with Integer.parseInt.
 */
package com.synoria.automationcore.bundle;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class IntegerHandler implements IDataTypeHandler {
    @Override
    public String getName() {
        return "Integer";
    }

    @Override
    public void write(ObjectOutputStream out, Bundle bundle, String key) throws IOException {
        // A missing key reads as 0, so "0" is written.
        Integer n = bundle.getInt(key, 0);
        out.writeUTF(n.toString());
        Log.v("SERIALIZE", key + "[" + getName() + "]");
    }

    @Override
    public void read(ObjectInputStream in, Bundle bundle, String key) throws IOException {
        // Text that is not a valid int throws NumberFormatException.
        bundle.putInt(key, Integer.parseInt(in.readUTF()));
        Log.v("DE-SERIALIZE", key +"[" + getName() + "]");
    }
}
