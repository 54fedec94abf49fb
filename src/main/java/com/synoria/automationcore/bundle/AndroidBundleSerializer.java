/*
 * Builds a fixed, read-only table from type name to handler for Boolean, String, Integer and Long
 * values. Each handler is keyed by its getName, which callers match against a value's simple class
 * name.
 */
package com.synoria.automationcore.bundle;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class AndroidBundleSerializer {

    public final Map<String, IDataTypeHandler> dataTypeHandlers;

    public AndroidBundleSerializer() {
        Map<String, IDataTypeHandler> tempMap = new HashMap<String, IDataTypeHandler>();

        register(tempMap, new BooleanHandler());
        register(tempMap, new StringHandler());
        register(tempMap, new IntegerHandler());
        register(tempMap, new LongHandler());

        // Wrapped as unmodifiable so the public field cannot be changed through this reference.
        dataTypeHandlers = Collections.unmodifiableMap(tempMap);
    }

    private void register(Map<String, IDataTypeHandler> dataTypeMap, IDataTypeHandler type) {
        String name = type.getName();
        dataTypeMap.put(name, type);
    }


}
