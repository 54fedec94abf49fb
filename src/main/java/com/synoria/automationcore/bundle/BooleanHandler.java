/*
 * Writes a Boolean bundle value as one raw boolean and restores it with putBoolean. It is
 * registered as "Boolean" to match Boolean's simple class name.
 */
package com.synoria.automationcore.bundle;

import android.os.Bundle;
import android.util.Log;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class BooleanHandler implements IDataTypeHandler {
    @Override
    public String getName() {
        return "Boolean";
    }

    @Override
    public void write(ObjectOutputStream out, Bundle bundle, String key) throws IOException {
        // The cast relies on the caller choosing this handler only for values whose simple class
        // name is "Boolean".
        Boolean b = (Boolean) bundle.get(key);
        out.writeBoolean(b);
        Log.v("SERIALIZE", key +"[" + getName() + "]");
    }

    /**
     * Reads the one boolean that write stores.
     */
    @Override
    public void read(ObjectInputStream in, Bundle bundle, String key) throws IOException {
        Boolean b = in.readBoolean();
        bundle.putBoolean(key, b);
        Log.v("DE-SERIALIZE", key + "[" + getName() + "]");
    }
}
