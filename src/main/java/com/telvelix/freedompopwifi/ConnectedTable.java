/*
 * Records SSID strings in the connecteds table, each with the second at which it was added, and
 * answers whether an SSID is stored, optionally within a time window. getConnecteds loads the rows
 * once and caches them; addConnected, removeConnected and clearConnecteds (through createTable)
 * set the cache to null so the next read goes back to the database. isConnected, isConnectedSince
 * and removeBySsid each work on a copy from getConnecteds and match SSIDs ignoring case. The ssid
 * column is written through encodeString and read back through decodeString.
 */
package com.telvelix.freedompopwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Iterator;

public class ConnectedTable extends BaseTable
{

    public ConnectedTable(AppContext appContext, DatabaseHelper databaseHelper)
    {
        super(appContext, databaseHelper);
        cachedConnecteds = null;
    }

    @Override
    public String getTitle()
    {
        return "Connecteds";
    }

    @Override
    public String getTableName()
    {
        return "connecteds";
    }

    @Override
    public Boolean isAnonymizedColumn(String tableName, String column)
    {
        // Only ssid counts as anonymized; the tableName argument is not checked.
        return column.equals("ssid");
    }

    @Override
    public void createTable(SQLiteDatabase sqlitedatabase)
    {
        // Dropping first makes this the reset path as well, so every stored row is lost, and the
        // cache is cleared so no stale entries outlive the table.
        sqlitedatabase.execSQL("DROP TABLE IF EXISTS connecteds");
        sqlitedatabase.execSQL("CREATE TABLE connecteds(id INTEGER PRIMARY KEY, ssid TEXT, time INTEGER)");
        Log.debug("DB Created connecteds");
        cachedConnecteds = null;
    }

    @Override
    public void upgradeTable(SQLiteDatabase sqlitedatabase, int targetVersion)
    {
        // Version 91 rebuilds the table empty; version 96 passes the ssid column to
        // dbHelper.upgradeEncryption and falls back to an empty table if that throws; any other
        // version leaves the table as it is.
        if(targetVersion == 91)
            createTable(sqlitedatabase);
        else
        if(targetVersion == 96)
            try
            {
                dbHelper.upgradeEncryption(sqlitedatabase, "connecteds", new String[] {
                    "ssid"
                });
            }
            catch(Exception exception)
            {
                Log.error(exception);
                createTable(sqlitedatabase);
            }
    }

    public ConnectedEntry newEntry()
    {
        return new ConnectedEntry(this);
    }

    public ArrayList getConnecteds()
    {
        // The lock covers both the cache check and the load, so two callers never load at once;
        // each caller gets its own shallow clone, so changing the list leaves the cache alone,
        // though the ConnectedEntry objects are shared.
        synchronized(getLock())
        {
            ArrayList arraylist1;
            if(cachedConnecteds != null)
            {
                arraylist1 = (ArrayList)cachedConnecteds.clone();
            } else
            {
                try
                {
                    ArrayList arraylist = new ArrayList();
                    beginRead("getConnecteds");
                    setCursor(getReadableDb().rawQuery("SELECT id,ssid,time FROM connecteds", null));
                    // A null cursor still ends with an empty list being cached.
                    if(getCursor() != null)
                    {
                        if(getCursor().moveToFirst())
                        {
                            do
                            {
                                ConnectedEntry connectedentry = newEntry();
                                connectedentry.rowId = Long.valueOf(getCursor().getLong(0));
                                connectedentry.ssid = decodeString(getCursor().getString(1));
                                connectedentry.time = Long.valueOf(getCursor().getLong(2));
                                arraylist.add(connectedentry);
                            } while(getCursor().moveToNext());
                        }
                        closeCursor();
                    }
                    // The cache is set once every row was read. If the read fails, nothing is
                    // cached and the next call reads again.
                    cachedConnecteds = arraylist;
                }
                catch(Exception exception2)
                {
                    logError(exception2);
                }
                finally
                {
                    endRead();
                }
                // Null here only when the read threw; the caller then gets an empty list.
                if(cachedConnecteds == null)
                {
                    arraylist1 = new ArrayList();
                } else
                {
                    arraylist1 = (ArrayList)cachedConnecteds.clone();
                }
            }
            return arraylist1;
        }
    }

    public void addConnected(String s)
    {
        synchronized(getLock())
        {
            // Empty strings and SSIDs already stored in any letter case are skipped; s must not be
            // null, as s.length() runs outside the try. isConnected re-enters the same lock
            // through getConnecteds, which Java monitors allow.
            if(s.length() > 0 && !isConnected(s).booleanValue())
            {
                try
                {
                    beginWrite("addConnected");
                    ContentValues contentvalues = new ContentValues();
                    contentvalues.put("ssid", encodeString(s));
                    // stored in seconds
                    contentvalues.put("time", Long.valueOf(Clock.now().longValue() / 1000L));
                    getWritableDb().insert("connecteds", null, contentvalues);
                    cachedConnecteds = null;
                }
                catch(Exception exception1)
                {
                    logError(exception1);
                }
                finally
                {
                    endWrite();
                }
            }
        }
        // Runs after the lock is released, logs even when nothing was added, and reads the table
        // again because the cache was cleared.
        Log.debug("DB Added connected, count " + DataFormat.integerToString(getConnecteds().size()));
    }

    public Boolean isConnected(String s)
    {
        // A window of 0 accepts any stored time, so this only checks presence.
        return isConnectedSince(s, Long.valueOf(0L));
    }

    public Boolean isConnectedSince(String s, Long window)
    {
        try
        {
            Iterator iterator = getConnecteds().iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                ConnectedEntry connectedentry = (ConnectedEntry)iterator.next();
                // Stored time is seconds and the window milliseconds, so time is scaled by 1000
                // before the strict comparison: now 1,000,000 ms and time 900 s give 100,000 ms,
                // which passes a 120,000 window but not a 100,000 one. A null s never matches.
                if(connectedentry.ssid.equalsIgnoreCase(s))
                    if(window.longValue() == 0L || Clock.now().longValue() - connectedentry.time.longValue() * 1000L < window.longValue())
                        return Boolean.valueOf(true);
            } while(true);
        }
        catch(Exception exception)
        {
            logError(exception);
        }
        return Boolean.valueOf(false);
    }

    public void removeBySsid(String s)
    {
        try
        {
            // Iterates a clone, so removeConnected clearing the cache does not disturb the loop;
            // each case-insensitive match is deleted under its own lock.
            Iterator iterator = getConnecteds().iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                ConnectedEntry connectedentry = (ConnectedEntry)iterator.next();
                if(connectedentry.ssid.equalsIgnoreCase(s))
                    removeConnected(connectedentry.rowId);
            } while(true);
        }
        catch(Exception exception)
        {
            logError(exception);
        }
    }

    public void clearConnecteds()
    {
        synchronized(getLock())
        {
            try
            {
                beginWrite("removeConnecteds");
                // If createTable throws, the return still runs endWrite in finally.
                createTable(getWritableDb());
            }
            catch(Exception exception)
            {
                logError(exception);
                return;
            }
            finally
            {
                endWrite();
            }
        }
    }

    public void removeConnected(Long id)
    {
        // Rows deleted; stays 0 if the id is absent or the delete throws, and only a positive
        // count is logged.
        int i = 0;
        synchronized(getLock())
        {
            try
            {
                beginWrite("removeConnected");
                String as[] = new String[1];
                as[0] = DataFormat.longToString(id);
                i = getWritableDb().delete("connecteds", "id=?", as);
                cachedConnecteds = null;
            }
            catch(Exception exception)
            {
                logError(exception);
            }
            finally
            {
                endWrite();
            }
        }
        if(i > 0)
            Log.debug("DB Removed connected, id " + id);
    }

    public String describe(ArrayList arraylist)
    {
        // Starting from a space makes the length test always true, so every entry, the first
        // included, is preceded by CRLF: ssid home with time 5 gives a space, CRLF, then "
        // CONNECTED: home;5". An empty list returns " ".
        String s = " ";
        if(arraylist != null)
        {
            Iterator iterator = arraylist.iterator();
            do
            {
                if(!iterator.hasNext())
                    break;
                ConnectedEntry connectedentry = (ConnectedEntry)iterator.next();
                // An entry that throws, such as one with a null time, is skipped and the rest
                // still appear.
                try
                {
                    StringBuilder stringbuilder = (new StringBuilder()).append(s);
                    String s1;
                    if(s.length() > 0)
                        s1 = "\r\n";
                    else
                        s1 = "";
                    s = stringbuilder.append(s1).append("    CONNECTED: ").append(connectedentry.ssid).append(";").append(connectedentry.time.toString()).toString();
                }
                catch(Exception exception) { }
            } while(true);
        } else
        {
            s = "null";
        }
        return s;
    }

    /**
     * Null means the next getConnecteds reads the table.
     */
    private ArrayList cachedConnecteds;
}
