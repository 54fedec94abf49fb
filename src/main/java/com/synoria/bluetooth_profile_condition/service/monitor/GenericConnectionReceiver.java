/*
 * Routes Bluetooth connection broadcasts to one of four intent services, picked by the broadcast's
 * action: A2DP, headset, pairing request, or a shared service for the ACL and adapter actions. The
 * chosen service gets a copy of the broadcast pointed at that service's class, started through the
 * wakeful helper. Any other action is logged and dropped without starting a service.
 */
package com.synoria.bluetooth_profile_condition.service.monitor;

import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.WakefulBroadcastReceiver;

import com.synoria.automationcore.utility.LoggingUtils;

/**
 * Receives the Bluetooth connection broadcasts and hands each to the service that records it,
 * holding a wake lock until that service calls completeWakefulIntent.
 */
public class GenericConnectionReceiver extends WakefulBroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final String action = intent.getAction();
        // Declared final without a value, so definite assignment requires every branch that
        // reaches the end of the switch to set it; the default branch returns instead.
        final Class<?> service;
        // A switch on a String calls equals on the action, so a broadcast with a null action
        // throws NullPointerException here rather than reaching the default branch.
        switch (action) {
            case BluetoothA2dp.ACTION_CONNECTION_STATE_CHANGED:
                service = A2dpConnectionService.class;
                break;
            case BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED:
                service = HeadsetConnectionService.class;
                break;
            case BluetoothDevice.ACTION_PAIRING_REQUEST:
                service = PairingRequestService.class;
                break;
            // These four actions share GenericConnectionService; the copied intent keeps the
            // action, so it can still tell them apart.
            case BluetoothDevice.ACTION_ACL_CONNECTED:
            case BluetoothDevice.ACTION_ACL_DISCONNECTED:
            case BluetoothAdapter.ACTION_STATE_CHANGED:
            case BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED:
                service = GenericConnectionService.class;
                break;
            default:
                LoggingUtils.debug("GenericConnectionReceiver: unexpected action " + action);
                // Returning here starts no service and takes no wake lock, so nothing is left to
                // release.
                return;
        }

        // The service reads the action and extras of the original broadcast.
        final Intent serviceIntent = new Intent(intent);
        // setClass makes the copy explicit for the chosen service while the action and extras stay
        // as they came.
        serviceIntent.setClass(context, service);
        startWakefulService(context, serviceIntent);
    }
}
