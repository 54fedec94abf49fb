/*
 * Keeps one SQLite table, device, holding each Bluetooth or wearable device's identity, class,
 * nearby flag, signal strength, per-profile connection flags and timestamps. Reads go through
 * queryDevice, queryDevices and queryAny, and writes through executeSql; all of them log and
 * swallow SQLiteException. getDevice(DeviceInfo) is a find-or-insert that hands back a row with
 * its id, and the update methods target rows by that id, so a DeviceInfo must come from this class
 * before it is updated. Timestamps are local-time yyyy-MM-dd HH:mm:ss text, so text order matches
 * time order.
 */
package com.synoria.bluetooth_profile_condition.data;

import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.synoria.automationcore.utility.DateUtils;
import com.synoria.automationcore.utility.LoggingUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class DeviceDatabaseHandler extends SQLiteOpenHelper
{
	/**
	 * The column order must match the indexes read in buildDevice, 0 through 12; inserted is left
	 * out.
	 */
	private static final String ALL_COLUMNS = "id, wearId, address, name, isWear, classMajor, classMinor, nearby, " + "signalStrength, connectedA2dp, connectedHeadset, connectedGeneric, lastSeen";
	/**
	 * Raising this runs onUpgrade, which discards every stored row.
	 */
	private static final int DATABASE_VERSION = 25;
	public static final int BY_NAME = 0;
	public static final int BY_ADDRESS = 1;

	public DeviceDatabaseHandler(final Context context)
	{
		super(context, "device", null, DATABASE_VERSION);
	}

	@Override
	public void onCreate(final SQLiteDatabase db)
	{
		// The collate nocase columns make lookups case-insensitive, so a search for aa:bb matches
		// a row stored as AA:BB.
		String createDeviceTable = "CREATE TABLE device " + "(id INTEGER PRIMARY KEY, " + "wearId TEXT collate nocase, " + "address TEXT collate nocase, " + "name TEXT collate nocase, " + "isWear INTEGER DEFAULT 0, " + "classMajor INTEGER DEFAULT 0, " + "classMinor INTEGER DEFAULT 0, " + "nearby INTEGER DEFAULT 0, " + "signalStrength INTEGER DEFAULT 0, " + "connectedA2dp INTEGER DEFAULT 0, " + "connectedHeadset INTEGER DEFAULT 0, " + "connectedGeneric INTEGER DEFAULT 0, " + "inserted TEXT, " + "lastSeen TEXT)";
		db.execSQL(createDeviceTable);
	}

	@Override
	public void onUpgrade(final SQLiteDatabase db, final int oldVersion, final int newVersion)
	{
		// Upgrading recreates the schema rather than migrating it; the other two drops remove
		// those tables if they exist.
		db.execSQL("DROP TABLE IF EXISTS device");
		db.execSQL("DROP TABLE IF EXISTS deviceInfo");
		db.execSQL("DROP TABLE IF EXISTS deviceState");
		onCreate(db);
	}

	public DeviceInfo getDevice(final DeviceInfo searchDevice)
	{
		DeviceInfo device = null;
		if (searchDevice != null)
		{
			String query;
			String[] selectionArgs = null;
			String queryCriteria;
			// Wearables and devices without a Bluetooth address are matched by wearId, falling
			// back to name. For example, address AA:BB with name Buds becomes WHERE address =? OR
			// (isWear = 1 AND name =?), so a wearable row stored under that name also matches.
			if (searchDevice.isWearDevice || TextUtils.isEmpty(searchDevice.address))
			{
				if (TextUtils.isEmpty(searchDevice.wearId))
				{
					if (TextUtils.isEmpty(searchDevice.name))
					{
						// neither wearable address/id or bluetooth address, and no name, get out
						return device;
					} else
					{
						queryCriteria = "name =?";
						selectionArgs = new String[]{searchDevice.name};
					}
				} else
				{
					queryCriteria = "wearId =?";
					selectionArgs = new String[]{searchDevice.wearId};
				}
			} else
			{
				queryCriteria = "address =?";
				selectionArgs = new String[]{searchDevice.address};
				if (!TextUtils.isEmpty(searchDevice.name))
				{
					// also match wearable devices by name
					queryCriteria += " OR (isWear = 1 AND name =?)";
					selectionArgs = new String[]{searchDevice.address, searchDevice.name};
				}
			}
			query = "SELECT " + ALL_COLUMNS + " FROM device WHERE " + queryCriteria;
			device = queryDevice(query, selectionArgs);
			// If nothing matched, the probe is inserted and the newest row is read back, so the
			// caller always gets a row with a database id unless the database cannot be opened.
			if (device == null)
			{
				// create new record, insert
				addDevice(searchDevice);
				device = getLastInsertedDevice();
			}
		}
		return device;
	}

	public DeviceInfo getDevice(final int findBy, final String deviceIdentifier)
	{
		DeviceInfo device = null;
		// Null, empty and the literal text null are refused; addDevice stores the text null when
		// wearId or address is missing, so such rows cannot be fetched this way. Unlike the
		// find-or-insert overload, this one never inserts.
		if (deviceIdentifier != null && !deviceIdentifier.equals("null") && !TextUtils.isEmpty(deviceIdentifier))
		{
			String findByColumn = "name";
			// Any findBy value other than BY_ADDRESS searches by name.
			if (findBy == BY_ADDRESS)
			{
				findByColumn = "address";
			}
			final String query = "SELECT " + ALL_COLUMNS + " FROM device WHERE " + findByColumn + " =?";
			final String[] selectionArgs = new String[]{deviceIdentifier};
			device = queryDevice(query, selectionArgs);
		}
		return device;
	}

	public DeviceInfo getDevice(final int findBy, final String deviceIdentifier, final int majorClass)
	{
		DeviceInfo device = null;
		if (deviceIdentifier != null && !deviceIdentifier.equals("null") && !TextUtils.isEmpty(deviceIdentifier))
		{
			// MAJOR_CLASS_NONE (0) means no class filter, so the lookup falls through to the plain
			// identifier match.
			if (majorClass == DeviceInfo.MAJOR_CLASS_NONE)
			{
				// direct to query which doesn't use class major
				device = getDevice(findBy, deviceIdentifier);
			} else
			{
				String findByColumn = "name";
				if (findBy == BY_ADDRESS)
				{
					findByColumn = "address";
				}
				final String query = "SELECT " + ALL_COLUMNS + " FROM device WHERE " + findByColumn + " =? AND classMajor = " + majorClass;
				final String[] selectionArgs = new String[]{deviceIdentifier};
				device = queryDevice(query, selectionArgs);
			}
		}
		return device;
	}

	private DeviceInfo getLastInsertedDevice()
	{
		// Relies on inserted being written in the sortable yyyy-MM-dd HH:mm:ss form; rows inserted
		// in the same second are told apart by their increasing id.
		final String query = "SELECT " + ALL_COLUMNS + " FROM device ORDER BY inserted DESC, id DESC LIMIT 1";
		return queryDevice(query, null);
	}

	private List<DeviceInfo> getAllNearbyDevices()
	{
		// Newest lastSeen comes first.
		final String query = "SELECT " + ALL_COLUMNS + " FROM device WHERE nearby = 1 ORDER BY lastSeen DESC";
		return queryDevices(query, null);
	}

	public List<DeviceInfo> getAllNearbyDevices(final int majorClass)
	{
		List<DeviceInfo> nearbyDevices;
		if (majorClass == DeviceInfo.MAJOR_CLASS_NONE)
		{
			nearbyDevices = getAllNearbyDevices();
		} else
		{
			final String query = "SELECT " + ALL_COLUMNS + " FROM device WHERE nearby = 1 AND classMajor = " + majorClass + " ORDER BY lastSeen DESC";
			nearbyDevices = queryDevices(query, null);
		}
		return nearbyDevices;
	}

	/**
	 * Returns null rather than false when the database cannot be opened.
	 */
	public Boolean getAnyDevicesConnected()
	{
		final String query = "SELECT * FROM device WHERE " + "connectedA2dp = 1 OR connectedHeadset = 1 OR connectedGeneric = 1";
		return queryAny(query, null);
	}

	public List<DeviceInfo> getAllConnectedDevices()
	{
		final String query = "SELECT " + ALL_COLUMNS + " FROM device WHERE " + "connectedA2dp = 1 OR connectedHeadset = 1 OR connectedGeneric = 1 ORDER BY lastSeen DESC";
		return queryDevices(query, null);
	}

	public Boolean getAnyDevicesConnected(final int profileId)
	{
		// A2DP maps to connectedA2dp, HEADSET to connectedHeadset, and any other profile id to
		// connectedGeneric.
		final String queryProfileTypeKey = getProfileTypeKey(profileId);
		final String query = "SELECT * FROM device WHERE " + queryProfileTypeKey + " = 1";
		return queryAny(query, null);
	}

	public void clearAllDeviceConnections()
	{
		final String query = "UPDATE device SET " + "connectedA2dp = 0, " + "connectedHeadset = 0, " + "connectedGeneric = 0";
		executeSql(query);
	}

	public void clearStaleNearbyDevices(final long lastScanCompleted)
	{
		// A row last seen at or before the scan completion time loses its nearby flag and signal,
		// unless it is connected on some profile. The comparison is textual, so it only orders
		// correctly when DateUtils.getDate produces the same yyyy-MM-dd HH:mm:ss shape as
		// datetime().
		final String query = "UPDATE device SET " + "nearby = 0, signalStrength = NULL WHERE " + "datetime(lastSeen) <= '" + DateUtils.getDate(lastScanCompleted) + "' AND " + "connectedA2dp != 1 AND " + "connectedHeadset != 1 AND " + "connectedGeneric != 1";
		executeSql(query);
	}

	public void clearAllNearbyDevices()
	{
		// Unlike clearStaleNearbyDevices, this keeps signalStrength and ignores connection state.
		final String query = "UPDATE device SET nearby = 0";
		executeSql(query);
	}

	private void addDevice(final DeviceInfo device)
	{
		final String dateNow = getNowString();
		// A missing name becomes SQL NULL. wearId and address go through String.valueOf, so a null
		// there is stored as the text null.
		String escapedName = "null";
		if (device.name != null)
		{
			escapedName = DatabaseUtils.sqlEscapeString(device.name);
		}
		// lastSeen and inserted get the same time; getLastInsertedDevice sorts on inserted to find
		// this row. Unlisted columns take their defaults of 0.
		final String query = "INSERT INTO device " + "(wearId, address, name, isWear, classMajor, classMinor, lastSeen, inserted) " + "VALUES (" + DatabaseUtils.sqlEscapeString(String.valueOf(device.wearId)) + ", " + DatabaseUtils.sqlEscapeString(String.valueOf(device.address)) + ", " + escapedName + ", " + (device.isWearDevice ? 1 : 0) + ", " + device.majorClass + ", " + device.minorClass + ", '" + dateNow + "', '" + dateNow + "')";
		executeSql(query);
	}

	public void updateWearableAddress(final String wearId, final String address)
	{
		final String dateNow = getNowString();
		String query = "UPDATE device SET " + "address = " + DatabaseUtils.sqlEscapeString(String.valueOf(address)) + ", " + "lastSeen = '" + dateNow + "'";
		// Every row with this wearId is updated, with case ignored.
		query += " WHERE wearId = " + DatabaseUtils.sqlEscapeString(String.valueOf(wearId));
		executeSql(query);
	}

	void updateDeviceNearby(final DeviceInfo device)
	{
		final String dateNow = getNowString();
		String query = "UPDATE device SET " + "nearby = " + (device.isNearby ? 1 : 0) + ", " + "lastSeen = '" + dateNow + "'";
		// A reading at or below BAD_SIGNAL leaves the stored strength unchanged.
		if (device.signalStrength > DeviceInfo.BAD_SIGNAL)
		{
			query += ", signalStrength = " + device.signalStrength;
		}
		// The id must come from a row read through getDevice, or no row is updated.
		query += " WHERE id = " + device.id;
		executeSql(query);
	}

	public void updateDeviceA2dpConnection(final DeviceInfo device)
	{
		final String dateNow = getNowString();
		String query = "UPDATE device SET " + "connectedA2dp = " + (device.connectedA2dp ? 1 : 0) + ", " + "lastSeen = '" + dateNow + "'";
		// Connecting also marks the device nearby; disconnecting leaves nearby as it was. The
		// headset and generic updates below follow the same pattern.
		if (device.connectedA2dp)
		{
			query += ", nearby = 1";
		}
		if (device.signalStrength > DeviceInfo.BAD_SIGNAL)
		{
			query += ", signalStrength = " + device.signalStrength;
		}
		query += " WHERE id = " + device.id;
		executeSql(query);
	}

	public void updateDeviceHeadsetConnection(final DeviceInfo device)
	{
		final String dateNow = getNowString();
		String query = "UPDATE device SET " + "connectedHeadset = " + (device.connectedHeadset ? 1 : 0) + ", " + "lastSeen = '" + dateNow + "'";
		if (device.connectedHeadset)
		{
			query += ", nearby = 1";
		}
		if (device.signalStrength > DeviceInfo.BAD_SIGNAL)
		{
			query += ", signalStrength = " + device.signalStrength;
		}
		query += " WHERE id = " + device.id;
		executeSql(query);
	}

	public void updateDeviceGenericConnection(final DeviceInfo device)
	{
		final String dateNow = getNowString();
		String query = "UPDATE device SET " + "connectedGeneric = " + (device.connectedGeneric ? 1 : 0) + ", " + "lastSeen = '" + dateNow + "'";
		if (device.connectedGeneric)
		{
			query += ", nearby = 1";
		}
		if (device.signalStrength > DeviceInfo.BAD_SIGNAL)
		{
			query += ", signalStrength = " + device.signalStrength;
		}
		query += " WHERE id = " + device.id;
		executeSql(query);
	}

	@Nullable
	private DeviceInfo queryDevice(final String query, final String[] queryArgs)
	{
		LoggingUtils.debug(query + " | " + Arrays.toString(queryArgs));
		DeviceInfo device = null;
		try
		{
			final SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			try
			{
				cursor = db.rawQuery(query, queryArgs);
				// Only the first matching row is built; null means either no match or a database
				// error.
				if (cursor != null && cursor.moveToFirst())
				{
					device = buildDevice(cursor);
				}
			} finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		} catch (final SQLiteException error)
		{
			LoggingUtils.warn("Cannot get readable database", error);
			return null;
		}
		return device;
	}

	@NonNull
	private List<DeviceInfo> queryDevices(final String query, final String[] queryArgs)
	{
		LoggingUtils.debug(query + " | " + Arrays.toString(queryArgs));
		// The list is never null: it stays empty when nothing matches or the database cannot be
		// opened.
		final List<DeviceInfo> nearbyDevices = new ArrayList<>();
		try
		{
			final SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			try
			{
				cursor = db.rawQuery(query, queryArgs);
				if (cursor.getCount() > 0)
				{
					while (cursor.moveToNext())
					{
						final DeviceInfo nearbyDevice = buildDevice(cursor);
						nearbyDevices.add(nearbyDevice);
					}
				}
			} finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		} catch (final SQLiteException error)
		{
			LoggingUtils.warn("Cannot get readable database", error);
		}
		return nearbyDevices;
	}

	private Boolean queryAny(final String query, final String[] queryArgs)
	{
		LoggingUtils.debug(query + " | " + Arrays.toString(queryArgs));
		boolean anyConnectedDevices;
		try
		{
			final SQLiteDatabase db = this.getReadableDatabase();
			Cursor cursor = null;
			try
			{
				cursor = db.rawQuery(query, queryArgs);
				anyConnectedDevices = cursor.getCount() > 0;
			} finally
			{
				if (cursor != null)
				{
					cursor.close();
				}
			}
		} catch (final SQLiteException error)
		{
			LoggingUtils.warn("Cannot get readable database", error);
			// Null lets callers tell a database failure apart from a false answer.
			return null;
		}
		return anyConnectedDevices;
	}

	private void executeSql(final String query)
	{
		LoggingUtils.debug(query);
		try
		{
			final SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL(query);
		} catch (final SQLiteException error)
		{
			// Failures are only logged, so a caller cannot tell that a write was lost.
			LoggingUtils.warn("Cannot get writable database", error);
		}
	}

	private DeviceInfo buildDevice(final Cursor cursor)
	{
		final DeviceInfo device = new DeviceInfo(cursor.getString(1));
		device.id = cursor.getInt(0);
		device.wearId = cursor.getString(1);
		device.address = cursor.getString(2);
		device.name = cursor.getString(3);
		// Flags are stored as 0 or 1, and only exactly 1 reads as true.
		device.isWearDevice = cursor.getInt(4) == 1;
		device.majorClass = cursor.getInt(5);
		device.minorClass = cursor.getInt(6);
		device.isNearby = cursor.getInt(7) == 1;
		device.signalStrength = cursor.getInt(8);
		device.connectedA2dp = cursor.getInt(9) == 1;
		device.connectedHeadset = cursor.getInt(10) == 1;
		device.connectedGeneric = cursor.getInt(11) == 1;
		device.lastSeen = cursor.getString(12);
		return device;
	}

	private static String getProfileTypeKey(final int profileId)
	{
		return (profileId == BluetoothProfile.A2DP ? "connectedA2dp" : (profileId == BluetoothProfile.HEADSET ? "connectedHeadset" : "connectedGeneric"));
	}

	private String getNowString()
	{
		// Locale.US keeps the digits ASCII, so the text sorts and matches SQLite's datetime()
		// form.
		final SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
		return sdf.format(new Date());
	}

	public Cursor getDataDump()
	{
		// The caller owns the returned cursor and must close it; it is null when the database
		// cannot be opened.
		final String keysQuery = "SELECT * FROM device ORDER BY lastSeen DESC";
		Cursor cursor = null;
		try
		{
			final SQLiteDatabase db = this.getReadableDatabase();
			cursor = db.rawQuery(keysQuery, null);
		} catch (final SQLiteException ex)
		{
			LoggingUtils.warn("Cannot get readable database", ex);
		}
		return cursor;
	}
}
