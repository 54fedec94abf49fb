package com.synoria.bluetooth_profile_condition;

import com.synoria.automationcore.SynoriaApplication;

/**
 * Adds no members; all behaviour comes from SynoriaApplication.
 */
public final class BluetoothApplication extends SynoriaApplication {
}
