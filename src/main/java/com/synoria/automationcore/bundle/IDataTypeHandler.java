/*
 * Contract for one value type. getName is the lookup key, and read must consume exactly what write
 * produced.
 */
package com.synoria.automationcore.bundle;

import android.os.Bundle;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public interface IDataTypeHandler {
    String getName();
    void write(ObjectOutputStream out, Bundle bundle, String key) throws IOException;
    void read(ObjectInputStream in, Bundle bundle, String key) throws IOException;
}
