/*
 * Stores usage samples in datausages and per-name tx/rx byte counts in datausagebytes, linked by
 * datausageid. getUsages loads the samples ordered by time, decoding bssid, ssid and the scaled
 * coordinates, then attaches every byte row to its sample through a map keyed by row id and caches
 * the list. saveUsages, removeUsage, removeUsagesOlderThan, clearUsages and createTable set the
 * cache to null so the next read reloads. Writes hold the lock from getLock and change a sample
 * and its bytes in one transaction; callers always receive clones of the cached list.
 */
package com.telvelix.freedompopwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class DataUsageTable extends BaseTable
{

    public DataUsageTable(AppContext appContext, DatabaseHelper databaseHelper)
    {
        super(appContext, databaseHelper);
        cachedUsages = null;
    }

    @Override
    public String getTitle()
    {
        return "DataUsages";
    }

    @Override
    public String getTableName()
    {
        return "datausages,datausagebytes";
    }

    @Override
    public Boolean isAnonymizedColumn(String tableName, String column)
    {
        // Only bssid, ssid, latitude and longitude of datausages count; cellid and every
        // datausagebytes column do not.
        return tableName.equals("datausages") && (column.equals("bssid") || column.equals("ssid") || column.equals("latitude") || column.equals("longitude"));
    }

    @Override
    public void createTable(SQLiteDatabase sqlitedatabase)
    {
        sqlitedatabase.execSQL("DROP TABLE IF EXISTS datausages");
        sqlitedatabase.execSQL("DROP TABLE IF EXISTS datausagebytes");
        // latitude and longitude are INTEGER because saveUsages writes them as encoded longs of
        // millionths of a degree, not as doubles.
        sqlitedatabase.execSQL("CREATE TABLE datausages(id INTEGER PRIMARY KEY, time INTEGER, cellid TEXT, bssid TEXT, ssid TEXT, mobilerssi INTEGER, wifirssi INTEGER, throughput INTEGER, latitude INTEGER, longitude INTEGER, accuracy INTEGER)");
        sqlitedatabase.execSQL("CREATE TABLE datausagebytes(id INTEGER PRIMARY KEY, datausageid INTEGER, name TEXT, txbytes INTEGER, rxbytes INTEGER)");
        Log.debug("DB Created datausages");
        cachedUsages = null;
    }

    /**
     * Version 90 passes bssid and ssid together with latitude and longitude to
     * dbHelper.migrateColumns; version 96 passes bssid and ssid to dbHelper.upgradeEncryption. If
     * either throws, both tables are rebuilt empty and every row is lost; other versions change
     * nothing.
     */
    @Override
    public void upgradeTable(SQLiteDatabase sqlitedatabase, int targetVersion)
    {
        if(targetVersion == 90)
            try
            {
                dbHelper.migrateColumns(sqlitedatabase, "datausages", new String[] {
                    "bssid", "ssid"
                }, new String[] {
                    "latitude", "longitude"
                });
            }
            catch(Exception exception)
            {
                Log.error(exception);
                createTable(sqlitedatabase);
            }
        else
        if(targetVersion == 96)
            try
            {
                dbHelper.upgradeEncryption(sqlitedatabase, "datausages", new String[] {
                    "bssid", "ssid"
                });
            }
            catch(Exception exception1)
            {
                Log.error(exception1);
                createTable(sqlitedatabase);
            }
    }

    public DataUsage newUsage()
    {
        return new DataUsage(this);
    }

    public DataUsageBytes newUsageBytes()
    {
        return new DataUsageBytes(this);
    }

    public ArrayList getUsages()
    {
        synchronized(getLock())
        {
            ArrayList arraylist1;
            // The lock covers both the cache check and the load; clones are shallow, so DataUsage
            // objects are shared with the cache.
            if(cachedUsages != null)
            {
                arraylist1 = (ArrayList)cachedUsages.clone();
            } else
            {
                // Maps rowId to usage so each byte row finds its owner directly; byte rows with no
                // matching usage are dropped from the result.
                HashMap hashmap = new HashMap();
                try
                {
                    ArrayList arraylist = new ArrayList();
                    beginRead("getDataUsages");
                    setCursor(getReadableDb().rawQuery("SELECT id,time,cellid,bssid,ssid,mobilerssi,wifirssi,throughput,latitude,longitude,accuracy FROM datausages ORDER BY time ASC", null));
                    if(getCursor() != null)
                    {
                        if(getCursor().moveToFirst())
                        {
                            do
                            {
                                DataUsage datausage1 = newUsage();
                                datausage1.rowId = Long.valueOf(getCursor().getLong(0));
                                datausage1.time = Long.valueOf(getCursor().getLong(1));
                                // cellid is read as stored, matching saveUsages, which writes it
                                // without encoding.
                                datausage1.cellId = getCursor().getString(2);
                                datausage1.bssid = decodeString(getCursor().getString(3));
                                datausage1.ssid = decodeString(getCursor().getString(4));
                                datausage1.mobileRssi = Integer.valueOf(getCursor().getInt(5));
                                datausage1.wifiRssi = Integer.valueOf(getCursor().getInt(6));
                                datausage1.throughput = Long.valueOf(getCursor().getLong(7));
                                // coordinates are stored as encoded millionths of a degree
                                datausage1.latitude = Double.valueOf((double)decodeLong(Long.valueOf(getCursor().getLong(8))).longValue() / 1000000D);
                                // For example, a value that decodes to 1234568 gives 1.234568
                                // degrees, so any precision beyond six decimals is gone after a
                                // save.
                                datausage1.longitude = Double.valueOf((double)decodeLong(Long.valueOf(getCursor().getLong(9))).longValue() / 1000000D);
                                datausage1.accuracy = Long.valueOf(getCursor().getLong(10));
                                datausage1.bytes = new ArrayList();
                                arraylist.add(datausage1);
                                hashmap.put(datausage1.rowId, datausage1);
                            } while(getCursor().moveToNext());
                        }
                        closeCursor();
                    }
                    // attach the byte records to their usages
                    Iterator iterator = getUsageBytes().iterator();
                    do
                    {
                        if(!iterator.hasNext())
                            break;
                        DataUsageBytes datausagebytes = (DataUsageBytes)iterator.next();
                        DataUsage datausage = (DataUsage)hashmap.get(datausagebytes.usageId);
                        if(datausage != null)
                            datausage.bytes.add(datausagebytes);
                    } while(true);
                    // Cached only once the usages and their bytes were all read.
                    cachedUsages = arraylist;
                }
                catch(Exception exception)
                {
                    logError(exception);
                }
                finally
                {
                    endRead();
                }
                // No extra sort runs here; the order comes from ORDER BY time in the query.
                if(cachedUsages == null)
                {
                    arraylist1 = new ArrayList();
                } else
                {
                    arraylist1 = (ArrayList)cachedUsages.clone();
                }
            }
            return arraylist1;
        }
    }

    private ArrayList getUsageBytes()
    {
        ArrayList arraylist;
        arraylist = new ArrayList();
        // Sorting by rxbytes descending means each usage's bytes list, filled in this order, has
        // its largest rx count first. Exceptions propagate to getUsages, leaving the cache null.
        setCursor(getReadableDb().rawQuery("SELECT id,datausageid,name,txbytes,rxbytes FROM datausagebytes ORDER BY rxbytes DESC", null));
        if(getCursor() != null)
        {
            if(getCursor().moveToFirst())
            {
                do
                {
                    DataUsageBytes datausagebytes = newUsageBytes();
                    datausagebytes.usageId = Long.valueOf(getCursor().getLong(1));
                    datausagebytes.name = getCursor().getString(2);
                    datausagebytes.txBytes = Long.valueOf(getCursor().getLong(3));
                    datausagebytes.rxBytes = Long.valueOf(getCursor().getLong(4));
                    arraylist.add(datausagebytes);
                } while(getCursor().moveToNext());
            }
            closeCursor();
        }
        return arraylist;
    }

    /**
     * Every usage is inserted as a new row, even one whose rowId is already above 0, so saving the
     * same list twice stores it twice; rowId is overwritten with the new id. All rows share one
     * transaction and roll back together if any write throws.
     */
    public void saveUsages(ArrayList arraylist)
    {
        synchronized(getLock())
        {
            try
            {
                beginWrite("addDataUsages");
                getWritableDb().beginTransaction();
                Iterator iterator = arraylist.iterator();
                do
                {
                    if(!iterator.hasNext())
                        break;
                    DataUsage datausage = (DataUsage)iterator.next();
                    ContentValues contentvalues = new ContentValues();
                    contentvalues.put("time", datausage.time);
                    contentvalues.put("cellid", datausage.cellId);
                    // bssid and ssid are encoded on write and decoded by getUsages on read.
                    contentvalues.put("bssid", encodeString(datausage.bssid));
                    contentvalues.put("ssid", encodeString(datausage.ssid));
                    contentvalues.put("mobilerssi", datausage.mobileRssi);
                    contentvalues.put("wifirssi", datausage.wifiRssi);
                    contentvalues.put("throughput", datausage.throughput);
                    // Degrees are scaled by 1,000,000 and rounded to the nearest whole value on
                    // both sides of zero. For example, 1.2345675 becomes 1234567.5, which rounds
                    // to 1234568 and is then encoded.
                    contentvalues.put("latitude", encodeLong(Math.round(datausage.latitude * 1000000D)));
                    // Math.round sends ties toward positive infinity, so a scaled -1234567.5
                    // becomes -1234567 while 1234567.5 becomes 1234568.
                    contentvalues.put("longitude", encodeLong(Math.round(datausage.longitude * 1000000D)));
                    contentvalues.put("accuracy", datausage.accuracy);
                    datausage.rowId = Long.valueOf(getWritableDb().insert("datausages", null, contentvalues));
                    Iterator iterator2 = datausage.bytes.iterator();
                    do
                    {
                        if(!iterator2.hasNext())
                            break;
                        DataUsageBytes datausagebytes = (DataUsageBytes)iterator2.next();
                        ContentValues contentvalues1 = new ContentValues();
                        // Uses the id just assigned by the insert above, so each byte row points
                        // at its own usage.
                        contentvalues1.put("datausageid", datausage.rowId);
                        contentvalues1.put("name", datausagebytes.name);
                        contentvalues1.put("txbytes", datausagebytes.txBytes);
                        contentvalues1.put("rxbytes", datausagebytes.rxBytes);
                        getWritableDb().insert("datausagebytes", null, contentvalues1);
                    } while(true);
                } while(true);
                getWritableDb().setTransactionSuccessful();
            }
            catch(Exception exception1)
            {
                logError(exception1);
            }
            finally
            {
                try
                {
                    // endTransaction runs only inside an open transaction, and its errors are
                    // swallowed so the cache reset and endWrite still run.
                    if(getWritableDb() != null && getWritableDb().inTransaction())
                        getWritableDb().endTransaction();
                }
                catch(Exception exception3) { }
                // Cleared even on failure, so the next getUsages reflects the database.
                cachedUsages = null;
                endWrite();
            }
        }
        // Runs after the lock is released and reloads the usages to count them.
        Log.debug("DB Added datausages, count " + DataFormat.integerToString(getUsages().size()));
    }

    public void clearUsages()
    {
        synchronized(getLock())
        {
            try
            {
                beginWrite("removeDataUsages");
                // createTable already clears the cache; if it throws, the return still runs
                // endWrite in finally.
                createTable(getWritableDb());
                cachedUsages = null;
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

    public void removeUsages(ArrayList arraylist)
    {
        // Expects Long ids; each removal takes its own lock and transaction, so one that fails
        // does not undo earlier ones.
        for(Iterator iterator = arraylist.iterator(); iterator.hasNext(); removeUsage((Long)iterator.next()));
    }

    /**
     * Deletes the usage and its byte rows in one transaction; i counts only usage rows, and the
     * log shows only when one was removed.
     */
    public void removeUsage(Long id)
    {
        int i = 0;
        synchronized(getLock())
        {
            try
            {
                beginWrite("removeDataUsage");
                getWritableDb().beginTransaction();
                String as[] = new String[1];
                as[0] = DataFormat.longToString(id);
                i = getWritableDb().delete("datausages", "id=?", as);
                String as1[] = new String[1];
                as1[0] = DataFormat.longToString(id);
                getWritableDb().delete("datausagebytes", "datausageid=?", as1);
                getWritableDb().setTransactionSuccessful();
            }
            catch(Exception exception1)
            {
                logError(exception1);
            }
            finally
            {
                try
                {
                    if(getWritableDb() != null && getWritableDb().inTransaction())
                        getWritableDb().endTransaction();
                }
                catch(Exception exception3) { }
                cachedUsages = null;
                endWrite();
            }
        }
        if(i > 0)
            Log.debug("DB Removed datausage, id " + id);
    }

    public void removeUsagesOlderThan(Long maxDays)
    {
        // cutoff in seconds; the age is given in days
        Long cutoff = Long.valueOf((Clock.now().longValue() - maxDays.longValue() * 60000L * 60L * 24L) / 1000L);
        int i = 0;
        synchronized(getLock())
        {
            try
            {
                beginWrite("removeDataUsagesByAge");
                getWritableDb().beginTransaction();
                // Matching ids are selected first and then deleted one at a time, so each usage's
                // byte rows go in the same transaction as the usage itself.
                setCursor(getWritableDb().query("datausages", new String[] {
                    "id"
                }, "time<" + cutoff, null, null, null, null, null));
                if(getCursor() != null)
                {
                    if(getCursor().moveToFirst())
                    {
                        do
                        {
                            // i counts deleted usage rows only; byte-row deletions are not added.
                            i += getWritableDb().delete("datausages", "id=?", new String[] {
                                DataFormat.longToString(getCursor().getLong(0))
                            });
                            getWritableDb().delete("datausagebytes", "datausageid=?", new String[] {
                                DataFormat.longToString(getCursor().getLong(0))
                            });
                        } while(getCursor().moveToNext());
                    }
                    closeCursor();
                }
                getWritableDb().setTransactionSuccessful();
            }
            catch(Exception exception)
            {
                logError(exception);
            }
            finally
            {
                try
                {
                    if(getWritableDb() != null && getWritableDb().inTransaction())
                        getWritableDb().endTransaction();
                }
                catch(Exception exception3) { }
                cachedUsages = null;
                endWrite();
            }
        }
        // cutoff is scaled back to milliseconds for formatting, and the line is logged even when
        // nothing was removed.
        Log.debug("DB Removed " + DataFormat.integerToString(i) + " datausages by age older than " + DataFormat.formatTime(cutoff * 1000L));
    }

    /**
     * Null means the next getUsages reloads both tables.
     */
    private ArrayList cachedUsages;
}
