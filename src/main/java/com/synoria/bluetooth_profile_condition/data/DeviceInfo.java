/*
 * Holds one device's identity and state, mirroring a row of the device table:
 * DeviceDatabaseHandler fills it from a cursor and reads it back when updating the row.
 */
package com.synoria.bluetooth_profile_condition.data;

import android.text.TextUtils;

public class DeviceInfo
{
	/**
	 * Used by DeviceDatabaseHandler to mean "no class filter".
	 */
	public static final int MAJOR_CLASS_NONE = 0;
	/**
	 * The smallest 16-bit short serves as the "no reading" value; stored strength is only written
	 * when it is above this.
	 */
	public static final int BAD_SIGNAL = -32768;

	public int id;
	public String wearId;
	public String name;
	public String address;
	public boolean isWearDevice;
	public String lastSeen;
	public boolean connectedA2dp;
	public boolean connectedHeadset;
	public boolean connectedGeneric;
	// major and minor device class
	public int majorClass = MAJOR_CLASS_NONE;
	public int minorClass = 0;
	public boolean isNearby = false;
	public int signalStrength = BAD_SIGNAL;

	public DeviceInfo()
	{
	}

	public DeviceInfo(final String address)
	{
		this.address = address;
	}

	public DeviceInfo(final String name, final String address)
	{
		this.name = name;
		this.address = address;
	}

	/**
	 * The second argument goes into wearId for a wearable and into address otherwise.
	 */
	public DeviceInfo(final String name, final String wearableAddressOrId, final boolean isWearable)
	{
		if (isWearable)
		{
			wearId = wearableAddressOrId;
		} else
		{
			this.address = wearableAddressOrId;
		}
		this.name = name;
		isWearDevice = isWearable;
	}

	public boolean getConnected()
	{
		return connectedA2dp || connectedGeneric || connectedHeadset;
	}

	@Override
	public String toString()
	{
		return name;
	}

	@Override
	public boolean equals(final Object other)
	{
		boolean result;
		// Equality is decided by address when this object has one, and by name otherwise; only
		// this object's address picks the rule.
		if (other.getClass() != getClass())
		{
			result = false;
		} else
		{
			final DeviceInfo otherDevice = (DeviceInfo) other;
			if (this.address == null || TextUtils.isEmpty(this.address))
			{
				result = name.equals(otherDevice.name);
			} else
			{
				result = this.address.equals(otherDevice.address);
			}
		}
		return result;
	}
}
