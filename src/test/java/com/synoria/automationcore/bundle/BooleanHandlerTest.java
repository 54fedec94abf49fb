/*
 * Checks that BooleanHandler round-trips a bundle's boolean through Java object serialization.
 * write puts the value stored under a key onto an ObjectOutputStream, and read restores it under
 * the same key into an empty bundle.
 */
package com.synoria.automationcore.bundle;

import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

@RunWith(RobolectricTestRunner.class)
public class BooleanHandlerTest {

    @Test
    public void readsBackWhatWriteStored() throws Exception {
        BooleanHandler handler = new BooleanHandler();
        Bundle written = new Bundle();
        written.putBoolean("enabled", true);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ObjectOutputStream out = new ObjectOutputStream(bytes);
        handler.write(out, written, "enabled");
        // Flushing pushes the object stream's buffered data into the byte array before it is
        // copied; otherwise toByteArray could come back short.
        out.flush();

        Bundle read = new Bundle();
        handler.read(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())), read, "enabled");
        assertTrue(read.getBoolean("enabled"));
    }
}
