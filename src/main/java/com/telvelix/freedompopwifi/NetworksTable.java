package com.telvelix.freedompopwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The networks table and the network positions store (AppContext.getLocations()): where a network
 * (BSSID, SSID) was seen, latitude and longitude stored as whole millionths of a degree, time in
 * seconds.
 */
public class NetworksTable extends BaseTable
{
	public NetworksTable(AppContext app, DatabaseHelper dbHelper)
	{
		super(app, dbHelper);
	}

	@Override
	public String getTitle()
	{
		return "Networks";
	}

	@Override
	public String getTableName()
	{
		return "networks";
	}

	@Override
	public void createTable(SQLiteDatabase db)
	{
		db.execSQL("DROP TABLE IF EXISTS networks");
		db.execSQL("CREATE TABLE networks(id INTEGER PRIMARY KEY, bssid TEXT, ssid TEXT, latitude INTEGER, longitude INTEGER, time INTEGER)");
		Log.debug("DB Created networks");
	}

	@Override
	public void upgradeTable(SQLiteDatabase db, int version)
	{
		db.execSQL("CREATE TABLE IF NOT EXISTS networks(id INTEGER PRIMARY KEY, bssid TEXT, ssid TEXT, latitude INTEGER, longitude INTEGER, time INTEGER)");
	}

	/**
	 * The latest position of the network: by BSSID, or by SSID when the BSSID is empty. With a
	 * non-zero position only rows within accuracy metres (at least 100) of it count.
	 * @return the position, or null when none is known
	 */
	public NetworkPosition findMatch(String bssid, String ssid, Double latitude, Double longitude, Long accuracy)
	{
		NetworkPosition found = null;
		synchronized (getLock())
		{
			try
			{
				beginRead("findNetwork");
				String where = bssid.length() > 0 ? "bssid=? COLLATE NOCASE" : "ssid=? COLLATE NOCASE";
				setCursor(getReadableDb().query("networks", new String[] { "latitude", "longitude" }, where, new String[] { bssid.length() > 0 ? bssid : ssid }, null, null, "time DESC", null));
				if (getCursor().moveToFirst())
				{
					do
					{
						Double lat = getCursor().getLong(0) / 1e6;
						Double lng = getCursor().getLong(1) / 1e6;
						if ((latitude == 0.0 && longitude == 0.0) || GeoDistance.distance(lat, lng, latitude, longitude) <= Math.max(accuracy, 100L))
						{
							found = new NetworkPosition();
							found.latitude = lat;
							found.longitude = lng;
							break;
						}
					}
					while (getCursor().moveToNext());
				}
				closeCursor();
			}
			catch (Exception e)
			{
				logError(e);
			}
			finally
			{
				endRead();
			}
		}
		return found;
	}

	/**
	 * Stores where the scanned networks are seen now: each entry at the device's current fix
	 * (nothing without a fix). With replace, the earlier rows of each BSSID go.
	 */
	public void persist(ArrayList<KnownBssid> entries, Boolean replace)
	{
		Double latitude = app.getLocation().getLatitude();
		Double longitude = app.getLocation().getLongitude();
		if (latitude == 0.0 && longitude == 0.0)
		{
			return;
		}
		synchronized (getLock())
		{
			try
			{
				beginWrite("persistNetworks");
				SQLiteDatabase db = getWritableDb();
				db.beginTransaction();
				try
				{
					for (KnownBssid entry : entries)
					{
						if (replace)
						{
							db.delete("networks", "bssid=? COLLATE NOCASE", new String[] { entry.bssid });
						}
						ContentValues values = new ContentValues();
						values.put("bssid", entry.bssid);
						values.put("ssid", entry.ssid);
						values.put("latitude", Math.round(latitude * 1e6));
						values.put("longitude", Math.round(longitude * 1e6));
						values.put("time", Clock.now() / 1000);
						db.insert("networks", null, values);
					}
					db.setTransactionSuccessful();
				}
				finally
				{
					db.endTransaction();
				}
			}
			catch (Exception e)
			{
				logError(e);
			}
			finally
			{
				endWrite();
			}
		}
	}
}
