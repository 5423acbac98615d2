/*
 * Stores time spans in dataspans and per-name byte records in dataspanbytes, linked by dataspanid.
 * getSpans loads the spans, then getSpanBytes loads every byte row, and each is attached to its
 * span through a map keyed by row id; the result is sorted by time and cached until saveSpans,
 * removeSpan, clearSpans or createTable sets the cache to null. Writes hold the lock from getLock
 * and wrap a span together with its bytes in one transaction, so a failure rolls both back.
 * Callers always receive clones of the cached list.
 */
package com.telvelix.freedompopwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;

public class DataSpanTable extends BaseTable
{

    public DataSpanTable(AppContext appContext, DatabaseHelper databaseHelper)
    {
        super(appContext, databaseHelper);
        cachedSpans = null;
    }

    @Override
    public String getTitle()
    {
        return "DataSpans";
    }

    @Override
    public String getTableName()
    {
        // Both table names are returned joined by a comma, since this class manages the pair.
        return "dataspans,dataspanbytes";
    }

    @Override
    public Boolean isAnonymizedColumn(String tableName, String column)
    {
        // No column in either table is anonymized.
        return Boolean.valueOf(false);
    }

    /**
     * Drops both tables, so every span and every byte row is lost, and clears the cache.
     */
    @Override
    public void createTable(SQLiteDatabase sqlitedatabase)
    {
        sqlitedatabase.execSQL("DROP TABLE IF EXISTS dataspans");
        sqlitedatabase.execSQL("DROP TABLE IF EXISTS dataspanbytes");
        sqlitedatabase.execSQL("CREATE TABLE dataspans(id INTEGER PRIMARY KEY, time INTEGER, span INTEGER, state INTEGER)");
        sqlitedatabase.execSQL("CREATE TABLE dataspanbytes(id INTEGER PRIMARY KEY, dataspanid INTEGER, name TEXT, mbytes INTEGER, startbytes INTEGER, endbytes INTEGER)");
        Log.debug("DB Created dataspans");
        cachedSpans = null;
    }

    /**
     * No target version changes these tables.
     */
    @Override
    public void upgradeTable(SQLiteDatabase sqlitedatabase, int targetVersion)
    {
    }

    public DataSpan newSpan()
    {
        return new DataSpan(this);
    }

    public DataSpanBytes newSpanBytes()
    {
        return new DataSpanBytes(this);
    }

    public ArrayList getSpans()
    {
        synchronized(getLock())
        {
            ArrayList arraylist1;
            if(cachedSpans != null)
            {
                arraylist1 = (ArrayList)cachedSpans.clone();
            } else
            {
                // Maps rowId to span so each byte row finds its owner directly; byte rows whose
                // dataspanid matches no span are left out of the result.
                HashMap hashmap = new HashMap();
                try
                {
                    ArrayList arraylist = new ArrayList();
                    beginRead("getDataSpans");
                    setCursor(getReadableDb().rawQuery("SELECT id,time,span,state FROM dataspans ORDER BY time ASC", null));
                    if(getCursor() != null)
                    {
                        if(getCursor().moveToFirst())
                        {
                            do
                            {
                                DataSpan dataspan1 = newSpan();
                                dataspan1.rowId = Long.valueOf(getCursor().getLong(0));
                                dataspan1.time = Long.valueOf(getCursor().getLong(1));
                                dataspan1.span = Integer.valueOf(getCursor().getInt(2));
                                dataspan1.state = Integer.valueOf(getCursor().getInt(3));
                                dataspan1.bytes = new ArrayList();
                                arraylist.add(dataspan1);
                                hashmap.put(dataspan1.rowId, dataspan1);
                            } while(getCursor().moveToNext());
                        }
                        closeCursor();
                    }
                    // attach the byte records to their spans
                    Iterator iterator = getSpanBytes().iterator();
                    do
                    {
                        if(!iterator.hasNext())
                            break;
                        DataSpanBytes dataspanbytes = (DataSpanBytes)iterator.next();
                        DataSpan dataspan = (DataSpan)hashmap.get(dataspanbytes.spanId);
                        if(dataspan != null)
                            dataspan.bytes.add(dataspanbytes);
                    } while(true);
                    // Cached only once the spans and their bytes were all read.
                    cachedSpans = arraylist;
                }
                catch(Exception exception)
                {
                    logError(exception);
                }
                finally
                {
                    endRead();
                }
                // Sorts the cached list itself in place, so every later clone shares the time
                // order.
                if(cachedSpans != null)
                    Collections.sort(cachedSpans, new DataSpanTimeComparator(this));
                if(cachedSpans == null)
                {
                    arraylist1 = new ArrayList();
                } else
                {
                    arraylist1 = (ArrayList)cachedSpans.clone();
                }
            }
            return arraylist1;
        }
    }

    private ArrayList getSpanBytes()
    {
        ArrayList arraylist;
        arraylist = new ArrayList();
        // Exceptions here propagate to getSpans, whose catch leaves the cache null. The id column
        // is not read, so spanId is the only link back.
        setCursor(getReadableDb().rawQuery("SELECT id,dataspanid,name,mbytes,startbytes,endbytes FROM dataspanbytes", null));
        if(getCursor() != null)
        {
            if(getCursor().moveToFirst())
            {
                do
                {
                    DataSpanBytes dataspanbytes = newSpanBytes();
                    dataspanbytes.spanId = Long.valueOf(getCursor().getLong(1));
                    dataspanbytes.name = getCursor().getString(2);
                    dataspanbytes.mbytes = Long.valueOf(getCursor().getLong(3));
                    dataspanbytes.startBytes = Long.valueOf(getCursor().getLong(4));
                    dataspanbytes.endBytes = Long.valueOf(getCursor().getLong(5));
                    arraylist.add(dataspanbytes);
                } while(getCursor().moveToNext());
            }
            closeCursor();
        }
        return arraylist;
    }

    /**
     * Each span with rowId > 0 is updated, otherwise inserted and given its new rowId on the
     * caller's object; its byte rows are then deleted and its list reinserted, so the list
     * replaces what was stored. Example: rowId 7 with two bytes updates row 7, deletes bytes with
     * dataspanid 7, then inserts two.
     */
    public void saveSpans(ArrayList arraylist)
    {
        synchronized(getLock())
        {
            try
            {
                beginWrite("addDataSpans");
                getWritableDb().beginTransaction();
                Iterator iterator = arraylist.iterator();
                do
                {
                    if(!iterator.hasNext())
                        break;
                    DataSpan dataspan = (DataSpan)iterator.next();
                    ContentValues contentvalues = new ContentValues();
                    contentvalues.put("time", dataspan.time);
                    contentvalues.put("span", dataspan.span);
                    contentvalues.put("state", dataspan.state);
                    if(dataspan.rowId.longValue() > 0L)
                    {
                        String as4[] = new String[1];
                        as4[0] = DataFormat.longToString(dataspan.rowId);
                        getWritableDb().update("dataspans", contentvalues, "id=?", as4);
                        String as5[] = new String[1];
                        as5[0] = DataFormat.longToString(dataspan.rowId);
                        getWritableDb().delete("dataspanbytes", "dataspanid=?", as5);
                    } else
                    {
                        dataspan.rowId = Long.valueOf(getWritableDb().insert("dataspans", null, contentvalues));
                        String as3[] = new String[1];
                        as3[0] = DataFormat.longToString(dataspan.rowId);
                        // Removes any byte rows already carrying the new id, so only this span's
                        // list is stored under it.
                        getWritableDb().delete("dataspanbytes", "dataspanid=?", as3);
                    }
                    Iterator iterator2 = dataspan.bytes.iterator();
                    do
                    {
                        if(!iterator2.hasNext())
                            break;
                        DataSpanBytes dataspanbytes = (DataSpanBytes)iterator2.next();
                        ContentValues contentvalues1 = new ContentValues();
                        contentvalues1.put("dataspanid", dataspan.rowId);
                        contentvalues1.put("name", dataspanbytes.name);
                        contentvalues1.put("mbytes", dataspanbytes.mbytes);
                        contentvalues1.put("startbytes", dataspanbytes.startBytes);
                        contentvalues1.put("endbytes", dataspanbytes.endBytes);
                        getWritableDb().insert("dataspanbytes", null, contentvalues1);
                    } while(true);
                } while(true);
                // Reached only when every row was written; otherwise endTransaction rolls the
                // whole batch back.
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
                // Cleared even on failure, so the next getSpans reflects the database.
                cachedSpans = null;
                endWrite();
            }
        }
        // Runs after the lock is released and reloads the spans to count them.
        Log.debug("DB Added dataspans, count " + DataFormat.integerToString(getSpans().size()));
    }

    public void clearSpans()
    {
        synchronized(getLock())
        {
            try
            {
                beginWrite("removeDataSpans");
                createTable(getWritableDb());
                cachedSpans = null;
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

    public void removeSpans(ArrayList arraylist)
    {
        // Expects Long ids; each removal takes its own lock and transaction, so one that fails
        // does not undo earlier ones.
        for(Iterator iterator = arraylist.iterator(); iterator.hasNext(); removeSpan((Long)iterator.next()));
    }

    /**
     * Deletes the span and its byte rows in one transaction; i counts only span rows, and the log
     * shows only when a span row was removed.
     */
    public void removeSpan(Long id)
    {
        int i = 0;
        synchronized(getLock())
        {
            try
            {
                beginWrite("removeDataSpan");
                getWritableDb().beginTransaction();
                String as[] = new String[1];
                as[0] = DataFormat.longToString(id);
                i = getWritableDb().delete("dataspans", "id=?", as);
                String as1[] = new String[1];
                as1[0] = DataFormat.longToString(id);
                getWritableDb().delete("dataspanbytes", "dataspanid=?", as1);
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
                cachedSpans = null;
                endWrite();
            }
        }
        if(i > 0)
            Log.debug("DB Removed dataspan, id " + id);
    }

    /**
     * Null means the next getSpans reloads both tables.
     */
    private ArrayList cachedSpans;
}
