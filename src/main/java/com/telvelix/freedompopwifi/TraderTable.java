/*
 * Stores the server's traders in SQLite and keeps an in-memory list of them so repeated lookups
 * skip the database. Reads go through getTraders, which fills that list under getLock() the first
 * time it is called. Merges and deletes run in a transaction under the same lock and finish in
 * endTransaction, which drops the cached list so the next read reloads it. The wireless key is
 * encoded when written and decoded when read. Each merge stamps rows with the current time in
 * seconds, which resetTraderRefresh compares to remove stale traders.
 */
package com.telvelix.freedompopwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The traders (hotspot providers) the server sends, one row per tag, with the time each was last
 * merged. The wireless key is stored encrypted.
 */
public class TraderTable extends BaseTable {
    /**
     * The order here fixes the cursor indices read in getTraders (tag is 0, disconnectnoise is
     * 18); the trailing time column is selected but never read, so any change must keep both in
     * step.
     */
    private static final String COLUMNS = "tag,originid,zuluticks,name,icon,color,terms,notice,capabilities,wirelesscommon,wirelessbssid,wirelessssid,wirelesskey,wirelesssecurity,connectdbm,disconnectdbm,disconnectlink,disconnectthreshold,disconnectnoise,time";

    /**
     * Null means not loaded yet, or invalidated by a write through endTransaction.
     */
    private ArrayList<TraderInfo> traderCache = null;

    public TraderTable(AppContext app, DatabaseHelper db) {
        super(app, db);
    }

    @Override
    public String getTitle() {
        return "Traders";
    }

    @Override
    public String getTableName() {
        return "traders";
    }

    @Override
    public Boolean isAnonymizedColumn(String tableName, String column) {
        // Only the wirelesskey column is reported as anonymized; every other column gives false.
        return column.equals("wirelesskey");
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS traders");
        // Reuses upgradeTable's CREATE so the schema is written in one place.
        upgradeTable(db, 0);
        Log.debug("DB Created traders");
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int version) {
        // The UNIQUE tag is what makes the CONFLICT_REPLACE insert in mergeTraders replace an
        // existing trader instead of adding a duplicate.
        db.execSQL("CREATE TABLE IF NOT EXISTS traders(id INTEGER PRIMARY KEY, tag TEXT UNIQUE, originid INTEGER, zuluticks INTEGER, name TEXT, icon TEXT, color INTEGER, terms TEXT, notice TEXT, capabilities TEXT, wirelesscommon INTEGER, wirelessbssid TEXT, wirelessssid TEXT, wirelesskey TEXT, wirelesssecurity TEXT, connectdbm INTEGER, disconnectdbm INTEGER, disconnectlink INTEGER, disconnectthreshold INTEGER, disconnectnoise INTEGER, time INTEGER)");
    }

    public TraderInfo newTrader() {
        return new TraderInfo();
    }

    /** Every stored trader; the list is shared until the next write. */
    public ArrayList<TraderInfo> getTraders() {
        synchronized (getLock()) {
            if (traderCache != null) {
                // The cached list itself is returned, so every caller shares it and any change to
                // it is seen by the others.
                return traderCache;
            }
            ArrayList<TraderInfo> traders = new ArrayList<>();
            try {
                beginRead("getTraders");
                setCursor(getReadableDb().rawQuery("SELECT " + COLUMNS + " FROM traders", null));
                while (getCursor().moveToNext()) {
                    TraderInfo t = newTrader();
                    t.tag = getCursor().getString(0);
                    t.originId = getCursor().getLong(1);
                    t.zuluTicks = getCursor().getLong(2);
                    t.name = getCursor().getString(3);
                    t.icon = getCursor().getString(4);
                    t.color = getCursor().getInt(5);
                    t.terms = getCursor().getString(6);
                    t.notice = getCursor().getString(7);
                    t.capabilities = getCursor().getString(8);
                    // Booleans are stored as 0 or 1; any value other than 1 reads as false.
                    t.wirelessCommon = getCursor().getInt(9) == 1;
                    t.wirelessBssid = getCursor().getString(10);
                    t.wirelessSsid = getCursor().getString(11);
                    t.wirelessKey = decodeString(getCursor().getString(12));
                    t.wirelessSecurity = getCursor().getString(13);
                    t.connectDbm = getCursor().getInt(14);
                    t.disconnectDbm = getCursor().getInt(15);
                    t.disconnectLink = getCursor().getInt(16);
                    t.disconnectThreshold = getCursor().getLong(17);
                    t.disconnectNoise = getCursor().getInt(18) == 1;
                    traders.add(t);
                }
                closeCursor();
                // The list is cached only after a full read; after an exception the partial list
                // is returned uncached, so the next call queries again.
                traderCache = traders;
            } catch (Exception e) {
                logError(e);
            } finally {
                endRead();
            }
            return traders;
        }
    }

    /** @return the trader with the given tag, or null */
    public TraderInfo findTrader(String tag) {
        // Linear scan of the cached list; a tag with no match, including null, gives null.
        for (TraderInfo t : getTraders()) {
            if (t.tag.equals(tag)) {
                return t;
            }
        }
        return null;
    }

    /** @return the newest change time the server gave any stored trader, 0 when none is stored */
    public Long getTraderZuluTicks() {
        Long ticks = 0L;
        for (TraderInfo t : getTraders()) {
            // Stored zuluTicks of 500 and 900 give 900.
            ticks = Math.max(ticks, t.zuluTicks);
        }
        return ticks;
    }

    /** Stores the traders, each replacing the stored one with its tag. */
    public void mergeTraders(ArrayList<TraderInfo> traders) {
        // Taken once in seconds so every row in this batch gets the same time, in the unit
        // resetTraderRefresh compares against.
        Long now = Clock.now() / 1000;
        synchronized (getLock()) {
            try {
                beginWrite("mergeTraders");
                // One transaction for the whole batch: an exception skips
                // setTransactionSuccessful, and endTransaction then rolls back every row.
                getWritableDb().beginTransaction();
                for (TraderInfo t : traders) {
                    ContentValues args = new ContentValues();
                    args.put("tag", t.tag);
                    args.put("originid", t.originId);
                    args.put("zuluticks", t.zuluTicks);
                    args.put("name", t.name);
                    args.put("icon", t.icon);
                    args.put("color", t.color);
                    args.put("terms", t.terms);
                    args.put("notice", t.notice);
                    args.put("capabilities", t.capabilities);
                    args.put("wirelesscommon", t.wirelessCommon ? 1 : 0);
                    args.put("wirelessbssid", t.wirelessBssid);
                    args.put("wirelessssid", t.wirelessSsid);
                    args.put("wirelesskey", encodeString(t.wirelessKey));
                    args.put("wirelesssecurity", t.wirelessSecurity);
                    args.put("connectdbm", t.connectDbm);
                    args.put("disconnectdbm", t.disconnectDbm);
                    args.put("disconnectlink", t.disconnectLink);
                    args.put("disconnectthreshold", t.disconnectThreshold);
                    args.put("disconnectnoise", t.disconnectNoise ? 1 : 0);
                    args.put("time", now);
                    // On a tag conflict SQLite deletes the old row and inserts this one, so it
                    // gets a new id.
                    getWritableDb().insertWithOnConflict("traders", null, args, SQLiteDatabase.CONFLICT_REPLACE);
                }
                getWritableDb().setTransactionSuccessful();
            } catch (Exception e) {
                logError(e);
            } finally {
                endTransaction();
            }
        }
        // Logged outside the lock, and reports the list size even when the merge failed.
        Log.debug("DB Merged " + DataFormat.integerToString(traders.size()) + " traders");
    }

    public void deleteTrader(String tag) {
        delete("tag=?", new String[] { tag });
    }

    public void deleteAllTraders() {
        // A null where clause deletes every row.
        delete(null, null);
    }

    /**
     * Drops the traders that no download has brought within the given days: a full refresh
     * sends every current trader, so one left out for that long is gone from the server.
     */
    public void resetTraderRefresh(Long maxDays) {
        // Example: maxDays 30 puts the cutoff 2,592,000,000 ms before now, divided by 1000 to
        // match the seconds in the time column; rows merged before that are removed.
        delete("time<?", new String[] { Long.toString((Clock.now() - maxDays * 86400000L) / 1000) });
    }

    private void delete(String where, String[] args) {
        synchronized (getLock()) {
            try {
                beginWrite("deleteTraders");
                getWritableDb().beginTransaction();
                // c is the number of rows removed.
                int c = getWritableDb().delete("traders", where, args);
                getWritableDb().setTransactionSuccessful();
                Log.debug("DB Removed " + DataFormat.integerToString(c) + " traders");
            } catch (Exception e) {
                logError(e);
            } finally {
                endTransaction();
            }
        }
    }

    /**
     * Ends any open transaction, committing it only if marked successful and otherwise rolling it
     * back, and ignores errors here so the cache is still dropped and endWrite still runs.
     */
    private void endTransaction() {
        try {
            if (getWritableDb() != null && getWritableDb().inTransaction()) {
                getWritableDb().endTransaction();
            }
        } catch (Exception e) {
        }
        // Dropped after every write, even a failed one, so getTraders never serves a list older
        // than the table.
        traderCache = null;
        endWrite();
    }
}
