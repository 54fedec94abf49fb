package com.synoria.automationcore.bundle;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Writes the value as one boolean; the key must hold a Boolean.
 */
public class BooleanHandler implements IDataTypeHandler {
    @Override
    public String getName() {
        return "Boolean";
    }

    @Override
    public void write(ObjectOutputStream out, Bundle bundle, String key) throws IOException {
        Boolean b = (Boolean) bundle.get(key);
        out.writeBoolean(b);
        Log.v("SERIALIZE", key +"[" + getName() + "]");
    }

    /**
     * Reads an int before the boolean; the int is only logged.
     */
    @Override
    public void read(ObjectInputStream in, Bundle bundle, String key) throws IOException {
        Integer length = in.readInt();
        Boolean b = in.readBoolean();
        bundle.putBoolean(key, b);
        Log.v("DE-SERIALIZE", key + "[" + getName() + "][" + length + "]");
    }
}
