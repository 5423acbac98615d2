/*
 * Keeps the server's signature values in a SQLite table where each value appears once, stamped
 * with the time it was stored. mergeSignatures inserts a list and skips values already present,
 * and getSignatureZuluTicks returns the newest stored time. Both take getLock() and pair
 * beginRead/endRead or beginWrite/endWrite, with the end call in finally so it runs even when the
 * query throws.
 */
package com.telvelix.freedompopwifi;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

/**
 * The signature values the server sends, each once, with the time (ms) it was stored.
 */
public class SignatureTable extends BaseTable {
    public SignatureTable(AppContext app, DatabaseHelper db) {
        super(app, db);
    }

    @Override
    public String getTitle() {
        return "Signatures";
    }

    @Override
    public String getTableName() {
        return "signatures";
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        db.execSQL("DROP TABLE IF EXISTS signatures");
        // Creation reuses the upgrade's CREATE TABLE IF NOT EXISTS, so the one schema statement
        // serves both paths.
        upgradeTable(db, 0);
        Log.debug("DB Created signatures");
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int version) {
        // The UNIQUE on value is what lets CONFLICT_IGNORE drop a repeated value.
        db.execSQL("CREATE TABLE IF NOT EXISTS signatures(id INTEGER PRIMARY KEY, value INTEGER UNIQUE, time INTEGER)");
    }

    public Signature newSignature() {
        return new Signature();
    }

    /** @return when the newest signature was stored (ms), 0 when none is */
    public Long getSignatureZuluTicks() {
        Long ticks = 0L;
        synchronized (getLock()) {
            try {
                beginRead("getSignatureZuluTicks");
                // On an empty table max(time) still yields one row, holding NULL.
                setCursor(getReadableDb().rawQuery("SELECT max(time) FROM signatures", null));
                if (getCursor().moveToFirst()) {
                    ticks = getCursor().getLong(0);
                }
                closeCursor();
            } catch (Exception e) {
                logError(e);
            } finally {
                endRead();
            }
        }
        return ticks;
    }

    /** Stores the values not stored yet. */
    public void mergeSignatures(ArrayList<Signature> signatures) {
        synchronized (getLock()) {
            try {
                beginWrite("mergeSignatures");
                for (Signature s : signatures) {
                    ContentValues args = new ContentValues();
                    args.put("value", s.value);
                    // A re-sent value keeps the time of its first merge, since its new row is
                    // ignored.
                    args.put("time", Clock.now());
                    getWritableDb().insertWithOnConflict("signatures", null, args, SQLiteDatabase.CONFLICT_IGNORE);
                }
            } catch (Exception e) {
                logError(e);
            } finally {
                endWrite();
            }
        }
        // The count is the list's size and includes ignored duplicates.
        Log.debug("DB Merged " + DataFormat.integerToString(signatures.size()) + " signatures");
    }
}
