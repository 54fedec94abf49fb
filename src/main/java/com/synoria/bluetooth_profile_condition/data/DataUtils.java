/*
 * Records a device found by a Bluetooth scan as nearby in the device table, using the advertised
 * name when the device reports none. Only devices that report a BluetoothClass are stored: a probe
 * DeviceInfo goes to DeviceDatabaseHandler.getDevice, which finds or inserts the row, and the row
 * is then marked nearby and its lastSeen refreshed.
 */
package com.synoria.bluetooth_profile_condition.data;

import android.bluetooth.BluetoothClass;
import android.bluetooth.BluetoothDevice;
import android.text.TextUtils;

import com.synoria.automationcore.utility.LoggingUtils;
import com.synoria.bluetooth_profile_condition.BluetoothApplication;

public class DataUtils
{
	public static void recordNearbyDevice(final BluetoothDevice bluetoothDevice, String deviceName, int signalStrength)
	{
		String name = bluetoothDevice.getName();
		if (TextUtils.isEmpty(name) && !TextUtils.isEmpty(deviceName))
		{
			name = deviceName;
		}
		BluetoothClass deviceClass = bluetoothDevice.getBluetoothClass();
		if (deviceClass != null)
		{
			LoggingUtils.debug("Marking as nearby: " + name + "/" + bluetoothDevice.getAddress());
			final DeviceInfo tempDevice = new DeviceInfo(name, bluetoothDevice.getAddress());
			tempDevice.majorClass = deviceClass.getMajorDeviceClass();
			// getDeviceClass returns the major and minor bits together, so minorClass holds the
			// full device class rather than the minor part alone.
			tempDevice.minorClass = deviceClass.getDeviceClass();
			final DeviceDatabaseHandler deviceDb = new DeviceDatabaseHandler(BluetoothApplication.getAppContext());
			final DeviceInfo deviceInfo = deviceDb.getDevice(tempDevice);
			if (deviceInfo != null)
			{
				deviceInfo.isNearby = true;
				// When no usable reading was passed, the strength already stored on the row is
				// kept and written back unchanged.
				if (signalStrength > DeviceInfo.BAD_SIGNAL)
				{
					deviceInfo.signalStrength = signalStrength;
				}
				deviceDb.updateDeviceNearby(deviceInfo);
			}
		} else
		{
			LoggingUtils.debug("Uncategorized BT Device Found Nearby: " + name + "/" + bluetoothDevice.getAddress());
		}
	}
}
