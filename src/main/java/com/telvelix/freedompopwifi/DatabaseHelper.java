/*
 * Manages one SQLite database for the app. It owns a set of table objects that do the per-table
 * schema and row work, and it supplies a single static writable connection, a static cursor slot
 * and a global lock. Work on the connection is bracketed by beginOperation and endOperation under
 * getLock(), as recreateTable and recreateDatabase do. beginOperation closes any leftover cursor,
 * reopens a connection older than five minutes and opens one if none is held; endOperation closes
 * the cursor and, while the app is in the background, the connection as well. Failures go through
 * handleError, which closes the connection and then, depending on the message, kills the process
 * or rebuilds every table. Strings are encrypted through CipherUtil with a key kept in
 * preferences, longs pass through a reversible arithmetic transform, upgrades step every table one
 * version at a time, and failures during create or upgrade are handed to ErrorReportTask on the
 * main thread.
 */
package com.telvelix.freedompopwifi;

import android.content.ContentValues;
import android.database.DataSetObservable;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * The connection, cursor slot, operation names and lock are static, so every instance of this
 * class shares one connection and one cursor, while the table objects, the key and the error list
 * belong to each instance.
 */
public class DatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Monitor for every synchronized block here; Java monitors are reentrant, so a method holding
     * it can call another that takes it again, as handleError calling recreateDatabase from inside
     * recreateTable does.
     */
    private static final Object LOCK = new Object();
    
    /**
     * Name of the operation running between beginOperation and endOperation, empty when none is
     * running; this and previousOperation are only used in log messages.
     */
    private static String currentOperation = "";
    private static String previousOperation = "";
    /**
     * Time the shared connection was opened, 0 while it is closed; beginOperation compares it with
     * maxOpenDuration.
     */
    private static Long databaseOpenedAt = 0L;
    private static Long maxOpenDuration = 300000L; // 5 minutes is maximum time to keep database open.
    
    /**
     * database and writableDatabase hold the same object or are both null, since every open and
     * close in this class sets the two together.
     */
    private static SQLiteDatabase database = null;
    private static SQLiteDatabase writableDatabase = null;
    /**
     * Single shared slot for the cursor of the current query, so that beginOperation,
     * endOperation, dispose and handleError can close one that was left open.
     */
    private static Cursor cursor = null;
    
    AppContext app = null;
    /**
     * Bound to the main looper, so the recreate task runs on the main thread whichever thread
     * opened the database.
     */
    private Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Throwables caught in onCreate and onUpgrade, later read and replaced by ErrorReportTask; it
     * is a raw list with no synchronization.
     */
    ArrayList errors = new ArrayList();
    /**
     * keyLoaded becomes true only after the stored key is read without error, so a failed read is
     * retried on the next use; an empty key selects the one-argument CipherUtil calls.
     */
    private Boolean keyLoaded = false;
    private String key = "";
    /**
     * Parameters of encode and decode; changing any of them makes values that were already stored
     * decode to different numbers.
     */
    private Long encodeOffset = 180000000L;
    private Long encodeFactor = 56L;
    private Long encodeMask = 73527916482L;
    /**
     * Time of the last process reset, set to now on construction; handleError kills the process
     * only when this is older than resetCooldown.
     */
    private Long resetTicks = 0L;
    private Long resetCooldown = 600000L; // 10 minutes before it will reset
    private Long recreateInterval = 86400000L; // 1 day
    
    /**
     * Table objects keyed by getTableName(); a LinkedHashMap keeps insertion order, so create,
     * upgrade and flush visit the tables in the order createTables adds them.
     */
    private LinkedHashMap tables = null;
    /**
     * Each table field also appears as a value in tables; the getters below return these fields.
     */
    private ContactsTable contactsTable = null;
    private SessionsTable sessionsTable = null;
    private AccountsTable accountsTable = null;
    private SettingsTable settingsTable = null;
    private UsageTable usageTable = null;
    private DevicesTable devicesTable = null;
    private NetworksTable networksTable = null;
    private ProfilesTable profilesTable = null;
    private ConnectedTable connectedTable = null;
    private DataSpanTable dataSpanTable = null;
    private DataUsageTable dataUsageTable = null;
    private DiagnosticsTable diagnosticsTable = null;
    private FeedbacksTable feedbacksTable = null;
    private FrequentsTable frequentsTable = null;
    private CacheTable cacheTable = null;
    private PreapprovedDao preapprovedDao = null;
    private EventsTable eventsTable = null;
    private TokensTable tokensTable = null;
    private HostsTable hostsTable = null;
    private ConfigTable configTable = null;
    private PendingTable pendingTable = null;
    private MetricsTable metricsTable = null;
    private TraderTable traderTable = null;
    private SignatureTable signatureTable = null;

    /**
     * Posted to the handler when onCreate or onUpgrade queue errors; it keeps a reference to this
     * helper so it can read the error list.
     */
    private Runnable recreateTask = new ErrorReportTask(this);
    private DataSetObservable changeNotifier = new DataSetObservable();
    
    public DatabaseHelper(AppContext context)
    {
        // Database file name and schema version 99; SQLiteOpenHelper compares this version with
        // the stored one when a connection is first opened and calls onCreate or onUpgrade
        // accordingly.
        super(AppContext.getContext(), "BxDatabase", null, 99);
        
        this.app = context;
        
        resetTicks = Clock.now(); // set this so that we don't reset the app on the next cycle.
        // Persisted so that loadKey, which reads ResetDatabaseTicks back, picks up the same value;
        // with resetTicks at now, the cooldown test in handleError blocks a process kill for the
        // next ten minutes.
        this.app.getPreferences().putLong("ResetDatabaseTicks", resetTicks);
        this.app.getPreferences().commit();
        
        // Builds the table objects before any connection opens, so the open hooks have tables to
        // iterate.
        createTables();
        
        // Failures of these startup loads are swallowed and construction still completes.
        try
        {
            this.diagnosticsTable.refresh();
            this.metricsTable.restore();
        }
        catch (Exception e)
        {
        }
        
    }
    
    
    
    public void createTables()
    {
        synchronized (this.getLock()) // Prevents SQLite locks
        {
            // Builds the tables only once per instance; later calls, including those from onCreate
            // and onUpgrade, return without change.
            if (this.tables == null)
            {
                Log.info("DB Initialize database");
                
                // A table whose name repeats an earlier one replaces it in the map, while its own
                // field still holds the object.
                this.tables = new LinkedHashMap();
                this.contactsTable = new ContactsTable(this.app, this);
                this.tables.put(this.contactsTable.getTableName(), this.contactsTable);
                this.sessionsTable = new SessionsTable(this.app, this);
                this.tables.put(this.sessionsTable.getTableName(), this.sessionsTable);
                this.accountsTable = new AccountsTable(this.app, this);
                this.tables.put(this.accountsTable.getTableName(), this.accountsTable);
                this.settingsTable = new SettingsTable(this.app, this);
                this.tables.put(this.settingsTable.getTableName(), this.settingsTable);
                this.usageTable = new UsageTable(this.app, this);
                this.tables.put(this.usageTable.getTableName(), this.usageTable);
                this.devicesTable = new DevicesTable(this.app, this);
                this.tables.put(this.devicesTable.getTableName(), this.devicesTable);
                this.networksTable = new NetworksTable(this.app, this);
                this.tables.put(this.networksTable.getTableName(), this.networksTable);
                this.profilesTable = new ProfilesTable(this.app, this);
                this.tables.put(this.profilesTable.getTableName(), this.profilesTable);
                this.connectedTable = new ConnectedTable(this.app, this);
                this.tables.put(this.connectedTable.getTableName(), this.connectedTable);
                this.dataSpanTable = new DataSpanTable(this.app, this);
                this.tables.put(this.dataSpanTable.getTableName(), this.dataSpanTable);
                this.dataUsageTable = new DataUsageTable(this.app, this);
                this.tables.put(this.dataUsageTable.getTableName(), this.dataUsageTable);
                this.diagnosticsTable = new DiagnosticsTable(this.app, this);
                this.tables.put(this.diagnosticsTable.getTableName(), this.diagnosticsTable);
                this.feedbacksTable = new FeedbacksTable(this.app, this);
                this.tables.put(this.feedbacksTable.getTableName(), this.feedbacksTable);
                this.frequentsTable = new FrequentsTable(this.app, this);
                this.tables.put(this.frequentsTable.getTableName(), this.frequentsTable);
                this.cacheTable = new CacheTable(this.app, this);
                this.tables.put(this.cacheTable.getTableName(), this.cacheTable);
                this.preapprovedDao = new PreapprovedDao(this.app, this);
                this.tables.put(this.preapprovedDao.getTableName(), this.preapprovedDao);
                this.eventsTable = new EventsTable(this.app, this);
                this.tables.put(this.eventsTable.getTableName(), this.eventsTable);
                this.tokensTable = new TokensTable(this.app, this);
                this.tables.put(this.tokensTable.getTableName(), this.tokensTable);
                this.hostsTable = new HostsTable(this.app, this);
                this.tables.put(this.hostsTable.getTableName(), this.hostsTable);
                this.configTable = new ConfigTable(this.app, this);
                this.tables.put(this.configTable.getTableName(), this.configTable);
                this.pendingTable = new PendingTable(this.app, this);
                this.tables.put(this.pendingTable.getTableName(), this.pendingTable);
                this.metricsTable = new MetricsTable(this.app, this);
                this.tables.put(this.metricsTable.getTableName(), this.metricsTable);
                this.traderTable = new TraderTable(this.app, this);
                this.tables.put(this.traderTable.getTableName(), this.traderTable);
                this.signatureTable = new SignatureTable(this.app, this);
                this.tables.put(this.signatureTable.getTableName(), this.signatureTable);
            }
        }
    }
    
    
    
    /**
     * Re-runs createTable for the tables named tableName on the shared connection, inside a
     * begin/end pair under the lock.
     */
    public void recreateTable(String tableName)
    {
        synchronized (this.getLock()) // Prevents SQLite locks
        {
            try
            {
                Log.info("DB Database recreate: " + tableName);
                // Opens or reuses the shared connection; the createTable call below relies on
                // writableDatabase having been set here.
                this.beginOperation("recreate");
                Iterator<BaseTable> tablesIterator = tables.values().iterator();
                while (tablesIterator.hasNext())
                {
                    BaseTable table = tablesIterator.next();
                    // Matching ignores case, and every matching table is recreated, not only the
                    // first.
                    if (table.getTableName().equalsIgnoreCase(tableName))
                    {
                        table.createTable(writableDatabase);
                    }
                }
            }
            catch (Exception e)
            {
                // handleError also closes the connection, so the endOperation in finally is then
                // left to clear only the operation name.
                this.handleError(e);
            }
            finally
            {
                this.endOperation();
            }
        }
    }
    
    
    
    public void recreateDatabase(Boolean fromService)
    {
        // Throttle: without fromService this runs at most once per recreateInterval. Example: last
        // run at hour 0, a call at hour 12 is skipped and one at hour 25 runs; with fromService
        // true it always runs.
        Long lastTicks = this.app.getPreferences().getLong("RecreateDatabaseTicks", 0L);
        if (lastTicks < Clock.now() - this.recreateInterval || fromService)
        {
            // Stored before the work starts, so a nested call from handleError on a "no such
            // table" error inside this loop sees a fresh timestamp and is skipped, which ends the
            // recursion; a failed run also waits a full interval.
            this.app.getPreferences().putLong("RecreateDatabaseTicks", Clock.now());
            this.app.getPreferences().commit();
            
            synchronized (this.getLock()) // Prevents SQLite locks
            {
                try
                {
                    Log.info("DB Database recreate");
                    this.beginOperation("recreate");
                    Iterator<BaseTable> tablesIterator = tables.values().iterator();
                    while (tablesIterator.hasNext())
                    {
                        BaseTable table = tablesIterator.next();
                        // An exception from any table stops the loop, so the tables after it in
                        // map order are left as they were.
                        table.createTable(writableDatabase);
                    }
                }
                catch (Exception e)
                {
                    this.handleError(e);
                }
                finally
                {
                    this.endOperation();
                }
            }
        }
    }
    
    
    
    public void dispose()
    {
        // Runs under the lock because it closes the static connection and cursor, which every
        // instance shares.
        synchronized (this.getLock()) // Prevents SQLite locks
        {
            // Close any left-open cursor.
            try
            {
                if (cursor != null)
                {
                    Log.info("DB Database cursor left open by " + currentOperation + " when disposing");
                    this.closeCursor();
                }
            }
            catch (Exception e)
            {
                Log.error(e);
            }
            
            // Close any left-open database connection.
            try
            {
                if (currentOperation.length() > 0)
                {
                    Log.info("DB Database left open by " + currentOperation + " when disposing");
                }
                
                // Clearing the name means the next beginOperation does not report this operation
                // as left open.
                previousOperation = currentOperation;
                currentOperation = "";
                
                if (writableDatabase != null)
                {
                    Log.info("DB Close database by dispose");
                    (writableDatabase).close();
                    writableDatabase = null;
                    database = null;
                    databaseOpenedAt = 0L;
                }
            }
            catch (Exception e)
            {
                Log.error(e);
            }
        }
    }
    
    
    
    /**
     * Unlike getKey, this also reloads resetTicks from preferences, where the constructor stored
     * it.
     */
    public void loadKey()
    {
        try
        {
            // The stored value is itself encrypted with the one-argument CipherUtil form; the
            // current key is the default, so a missing preference keeps it.
            this.key = CipherUtil.decrypt(this.app.getPreferences().getString("DatabaseKey", this.key));
            // If decrypt throws, keyLoaded stays false and resetTicks below is not reloaded.
            this.keyLoaded = true;
            this.resetTicks = this.app.getPreferences().getLong("ResetDatabaseTicks", this.resetTicks);
        }
        catch (Exception e)
        {
        }
    }
    
    
    
    public String getKey()
    {
        // Loads the key once; a failed load leaves keyLoaded false so the next call tries again,
        // and meanwhile the current key is returned.
        if (!this.keyLoaded)
        {
            try
            {
                this.key = CipherUtil.decrypt(this.app.getPreferences().getString("DatabaseKey", this.key));
                this.keyLoaded = true;
            }
            catch (Exception e)
            {
            }
        }
        
        return this.key;
    }
    
    
    
    public String encrypt(String value)
    {
        String result = value;
        // value must not be null, because length() is called before the try; an empty string is
        // returned unchanged.
        int valueLength = value.length();
        
        try
        {
            if (valueLength > 0)
            {
                // Same lazy key load as getKey, done inline.
                if (!this.keyLoaded)
                {
                    try
                    {
                        this.key = CipherUtil.decrypt(this.app.getPreferences().getString("DatabaseKey", this.key));
                        this.keyLoaded = true;
                    }
                    catch (Exception e)
                    {
                    }
                }
                
                // With no key, CipherUtil's one-argument form is used; the version-96 upgrade step
                // clears the key to select this form.
                if (this.key.length() == 0)
                {
                    result = CipherUtil.encrypt(value);
                }
                else
                {
                    result = CipherUtil.encrypt(this.getKey(), value);
                }
            }
        }
        catch (Exception ex)
        {
            // The plain value is not logged.
            Log.error("DB String of length " + valueLength, ex);
        }
        
        // On failure the plain input is returned, so the result alone cannot tell a failed
        // encryption from a successful one.
        return result;
    }
    
    
    
    public String decrypt(String value)
    {
        String result = value;
        // Same non-null precondition as encrypt; an empty string is returned unchanged.
        int valueLength = value.length();
        
        try
        {
            if (valueLength > 0)
            {
                if (!this.keyLoaded)
                {
                    try
                    {
                        this.key = CipherUtil.decrypt(this.app.getPreferences().getString("DatabaseKey", this.key));
                        this.keyLoaded = true;
                    }
                    catch (Exception e)
                    {
                    }
                }
                
                if (this.key.length() == 0)
                {
                    result = CipherUtil.decrypt(value);
                }
                else
                {
                    result = CipherUtil.decrypt(this.getKey(), value);
                }
            }
        }
        catch (Exception ex)
        {
            Log.error("DB String = \"" + value + "\"", ex, false);
            // A value that fails to decrypt comes back as an empty string, unlike encrypt, which
            // returns its input on failure.
            result = "";
        }
        
        return result;
    }
    
    
    
    public Long encode(Long value)
    {
        // Java precedence makes this ((value + encodeOffset) * encodeFactor) ^ encodeMask; a null
        // value throws on unboxing.
        return (value + this.encodeOffset) * this.encodeFactor ^ this.encodeMask;
    }
    
    
    
    public Long decode(Long value)
    {
        // Undoes encode step by step: XOR with the same mask restores the product, exact division
        // by encodeFactor restores value + encodeOffset, and subtracting the offset gives value
        // back; the round trip holds only while the product in encode stays within long range.
        return (value ^ this.encodeMask) / this.encodeFactor - this.encodeOffset;
    }
    
    
    
    @Override
    public void onCreate(SQLiteDatabase database)
    {
        try
        {
            // Only a guard here, since the constructor has already built the tables.
            this.createTables();
            
            Iterator<BaseTable> tablesIterator = tables.values().iterator();
            while (tablesIterator.hasNext())
            {
                BaseTable table = tablesIterator.next();
                // Uses the database passed in by SQLiteOpenHelper, because writableDatabase is not
                // yet assigned while beginOperation's open is in progress.
                table.createTable(database);
            }
        }
        catch (Throwable e)
        {
            // Throwable, not only Exception, is caught, so an error in any table ends the loop
            // without failing the open; the tables after it are not created.
            this.errors.add(e);
        }
        
        if (this.errors.size() > 0)
        {
            // Even with zero delay, the report is queued on the main looper rather than run
            // inline; errors queued earlier by onUpgrade are part of the same list.
            this.handler.postDelayed(this.recreateTask, 0);
        }
    }
    
    
    
    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion)
    {
        // Held so that upgrade steps cannot interleave with other database work that uses the same
        // lock.
        synchronized (this.getLock()) // Prevents SQLite locks
        {
            this.createTables();
            
            try
            {
                // From version 86 on, each version step is replayed; older databases go through
                // onCreate instead. Example: an upgrade from 95 to 99 runs steps 95, 96, 97 and
                // 98.
                if (oldVersion >= 86)
                {
                    for (int ii = oldVersion; ii < newVersion; ++ii)
                    {
                        Iterator<BaseTable> tablesIterator = tables.values().iterator();
                        while (tablesIterator.hasNext())
                        {
                            BaseTable table = tablesIterator.next();
                            // Every table sees step ii, the version being left, before the loop
                            // moves on to ii + 1.
                            table.upgradeTable(database, ii);
                        }
                        
                        // Runs after the tables' own step 96, so any re-encryption they do in that
                        // step still reads the old key; afterwards the empty key with keyLoaded
                        // true makes encrypt and decrypt use the one-argument CipherUtil form.
                        if (ii == 96)
                        {
                            Log.info("DB Reset database key");
                            this.app.getPreferences().putString("DatabaseKey", ""); // delete the stored database key.
                            this.app.getPreferences().commit();
                            this.key = "";
                            this.keyLoaded = true;
                        }
                        
                        Log.info("DB Upgraded database to " + DataFormat.integerToString(ii + 1));
                    }
                }
                else if (oldVersion < newVersion)
                {
                    // Versions below 86 get the onCreate path, which calls createTable for every
                    // table on the given database.
                    this.onCreate(database);
                    Log.info("DB Created database to " + DataFormat.integerToString(newVersion));
                }
            }
            catch (Throwable e)
            {
                // A failure in any step queues the error, schedules the report and falls back to
                // onCreate on the same database, and onCreate posts the task again because the
                // error list is still non-empty.
                this.errors.add(e);
                this.handler.postDelayed(this.recreateTask, 0);
                
                this.onCreate(database);
                Log.info("DB Created database to " + DataFormat.integerToString(newVersion));
            }
        }
    }
    
    
    
    public void flushTables()
    {
        // Takes no lock and calls flush on each table in map order; the first exception propagates
        // and the remaining tables are skipped.
        Iterator<BaseTable> tablesIterator = tables.values().iterator();
        while (tablesIterator.hasNext())
        {
            BaseTable table = tablesIterator.next();
            table.flush();
        }
    }
    
    
    
    /**
     * Reads every row of tableName, with no WHERE clause, into DbRow objects; field names are
     * joined into the SQL as they are, so they must be plain column names.
     */
    private ArrayList queryRows(SQLiteDatabase database, String tableName, String[] stringFields, String[] longFields)
    {
        ArrayList result = new ArrayList();
        
        try
        {
            // The column order fixes the cursor indexes read below. Example: strings {a, b} and
            // longs {c} build SELECT id,a,b,c FROM t, so id is at 0, a at 1, b at 2 and c at 3.
            String select = "SELECT id";
            if (stringFields != null && stringFields.length > 0)
            {
                select += "," + TextUtils.join(",", stringFields);
            }
            
            if (longFields != null && longFields.length > 0)
            {
                select += "," + TextUtils.join(",", longFields);
            }
            select += " FROM " + tableName;
            
            Cursor localCursor = database.rawQuery(select, null);
            // Kept in the shared slot so that, if reading throws, the next beginOperation,
            // endOperation or handleError closes it.
            this.setCursor(localCursor);
            
            if (localCursor != null)
            {
                if (localCursor.moveToFirst())
                {
                    do
                    {
                        DbRow row = new DbRow(this);
                        row.id = localCursor.getLong(0);
                        // Advances over the string fields and then the long fields, matching the
                        // SELECT order.
                        Integer index = 1;
                        
                        if (stringFields != null)
                        {
                            Iterator itr = Arrays.asList(stringFields).iterator();
                            while (itr.hasNext())
                            {
                                String field = (String)itr.next();
                                row.stringValues.put(field, localCursor.getString(index));
                                index += 1;
                            }
                        }
                        
                        if (longFields != null)
                        {
                            Iterator itr = Arrays.asList(longFields).iterator();
                            while (itr.hasNext())
                            {
                                String field = (String)itr.next();
                                row.longValues.put(field, localCursor.getLong(index));
                                index += 1;
                            }
                        }
                        
                        result.add(row);
                    }
                    while (localCursor.moveToNext());
                }
                
                // Closes through the shared slot, which still holds this cursor unless something
                // replaced it during the loop.
                this.closeCursor();
            }
        }
        catch (Exception e)
        {
            // Errors are logged and the rows read so far are returned, so a caller can receive a
            // partial list.
            Log.error(e);
        }
        
        return result;
    }
    
    
    
    /**
     * Rewrites existing plain columns in place: each non-null string goes through encrypt and each
     * long through encode, and then the row is updated by id.
     */
    public void migrateColumns(SQLiteDatabase database, String tableName, String[] stringFields, String[] longFields)
    {
        synchronized (this.getLock()) // Prevents SQLite locks
        {
            try
            {
                ArrayList rows = this.queryRows(database, tableName, stringFields, longFields);
                if (rows.size() > 0)
                {
                    Integer count = 0;
                    Iterator rowsIterator = rows.iterator();
                    while (rowsIterator.hasNext())
                    {
                        DbRow row = (DbRow)rowsIterator.next();
                        ContentValues args = new ContentValues();
                        
                        if (stringFields != null)
                        {
                            Iterator stringFieldsIterator = Arrays.asList(stringFields).iterator();
                            while (stringFieldsIterator.hasNext())
                            {
                                String field = (String)stringFieldsIterator.next();
                                String piece = (String)row.stringValues.get(field);
                                // Null strings are left out of the update, so those columns stay
                                // null.
                                if (piece != null)
                                {
                                    args.put(field, this.encrypt(piece));
                                }
                            }
                        }
                        
                        if (longFields != null)
                        {
                            Iterator longFieldsIterator = Arrays.asList(longFields).iterator();
                            while (longFieldsIterator.hasNext())
                            {
                                String field = (String)longFieldsIterator.next();
                                Long value = (Long)row.longValues.get(field);
                                args.put(field, this.encode(value));
                            }
                        }
                        
                        // Each row is updated on its own with no transaction, so an exception
                        // leaves earlier rows converted and later ones not; running it again on
                        // the same columns would encrypt and encode them a second time.
                        database.update(tableName, args, "id=?", new String[] {DataFormat.longToString(row.id)});
                        count += 1;
                    }
                    Log.info("DB Database migration of " + count.toString() + " " + tableName);
                }
            }
            catch (Exception e)
            {
                Log.error(e);
            }
        }
    }
    
    
    
    /**
     * Decrypts each string with the loaded key (the one-argument CipherUtil form when none is
     * stored) and re-encrypts it with the one-argument form; a string that does not decrypt was
     * stored plain and is encrypted as it is. It reads this.key, so it must run before the step-96
     * key reset clears it. It is not idempotent, and null values are skipped.
     */
    public void upgradeEncryption(SQLiteDatabase database, String tableName, String[] stringFields)
    {
        synchronized (this.getLock()) // Prevents SQLite locks
        {
            try
            {
                // The key is loaded first because the decryption below reads this.key directly
                // rather than through getKey.
                if (!this.keyLoaded)
                {
                    try
                    {
                        this.key = CipherUtil.decrypt(this.app.getPreferences().getString("DatabaseKey", this.key));
                        this.keyLoaded = true;
                    }
                    catch (Exception e)
                    {
                    }
                }
                
                {
                    Log.info("DB Upgrade encryption on " + tableName);
                    // Only the string fields are read; the id comes along for the update by id.
                    ArrayList rows = this.queryRows(database, tableName, stringFields, null);
                    if (rows.size() > 0)
                    {
                        Integer count = 0;
                        Iterator rowsIterator = rows.iterator();
                        while (rowsIterator.hasNext())
                        {
                            DbRow row = (DbRow)rowsIterator.next();
                            ContentValues args = new ContentValues();
                            
                            if (stringFields != null)
                            {
                                Iterator stringFieldsIterator = Arrays.asList(stringFields).iterator();
                                while (stringFieldsIterator.hasNext())
                                {
                                    String field = (String)stringFieldsIterator.next();
                                    String piece = (String)row.stringValues.get(field);
                                    if (piece != null)
                                    {
                                        try
                                        {
                                            piece = this.key.length() == 0 ? CipherUtil.decrypt(piece) : CipherUtil.decrypt(this.key, piece);
                                        }
                                        catch (Exception e)
                                        {
                                        }
                                        args.put(field, CipherUtil.encrypt(piece));
                                    }
                                }
                            }
                            
                            // Every row read is written back, with each non-null field now in the
                            // one-argument form.
                            database.update(tableName, args, "id=?", new String[] {DataFormat.longToString(row.id)});
                            count += 1;
                        }
                        Log.info("DB Database migration of " + count.toString() + " " + tableName);
                    }
                }
            }
            catch (Exception e)
            {
                Log.error(e);
            }
        }
    }
    
    
    
    public void handleError(Throwable ex)
    {
        // The log level depends on the message: open, locale, disk I/O, full and cursor-window
        // errors are logged at info, a lock error also names the previous operation, and anything
        // else is logged as an error with the current operation.
        if (ex.toString().contains("SQLiteCantOpenDatabaseException"))
        {
            Log.info("DB EXCEPTION in " + currentOperation + ": " + ex.toString());
        }
        else if (ex.toString().contains("Failed to change locale for db"))
        {
            Log.info("DB EXCEPTION in " + currentOperation + ": " + ex.toString());
        }
        else if (ex.toString().contains("SQLiteDiskIOException"))
        {
            Log.info("DB EXCEPTION in " + currentOperation + ": " + ex.toString());
        }
        else if (ex.toString().contains("SQLiteFullException"))
        {
            Log.info("DB EXCEPTION in " + currentOperation + ": " + ex.toString());
        }
        else if (ex.toString().contains("CursorWindowAllocationException"))
        {
            Log.info("DB EXCEPTION in " + currentOperation + ": " + ex.toString());
        }
        else if (ex.toString().contains("database is locked"))
        {
            Log.error("in " + currentOperation + ", previous (" + previousOperation + ")", ex);
        }
        else
        {
            Log.error("in " + currentOperation, ex);
        }
        
        try
        {
            // The connection is closed on every error, so the next beginOperation opens a fresh
            // one.
            if (cursor != null)
            {
                this.closeCursor();
            }
            
            if (writableDatabase != null)
            {
                Log.info("DB Close database at exception in " + currentOperation);
                (writableDatabase).close();
                writableDatabase = null;
                database = null;
                databaseOpenedAt = 0L;
            }
            
            // If SQLiteCantOpenDatabaseException, then restart the process.
            if (ex.toString().contains("SQLiteCantOpenDatabaseException"))
            {
                // Kills only when the app is in the background or the service is not running, and
                // resetTicks is older than resetCooldown. Example: with resetTicks at minute 0, an
                // error at minute 5 only closes the connection, while one at minute 11 kills the
                // process.
                if ((this.app.getAppState().isInBackground() || !BxService.isServiceRunning(AppContext.getContext())) && resetTicks < Clock.now() - resetCooldown)
                {
                    Log.info("DB Attempting to reset the process since: " + DataFormat.formatDateTime(resetTicks));
                    
                    // An active session is shut down before the kill.
                    if (this.app.getSessionManager().isSessionActive())
                    {
                        this.app.getSessionManager().shutdown();
                    }
                    
                    BxService.stopService(AppContext.getContext());
                    // Ends this process, so no code after this line runs.
                    Process.killProcess(Process.myPid());
                }
            }
            else if (ex.toString().contains("no such table"))
            {
                // Rebuilds all tables, subject to the daily throttle in recreateDatabase.
                this.recreateDatabase(false);
            }
        }
        catch (Exception e)
        {
            // Do nothing in this case.
        }
    }
    
    
    
    /**
     * Not synchronized itself; the callers in this class hold getLock() because it changes the
     * static connection state. A non-empty currentOperation means the previous operation never
     * reached endOperation, and that is only logged.
     */
    public void beginOperation(String operation)
    {
        // Closing cursor.
        try
        {
            if (cursor != null)
            {
                Log.info("DB Database cursor left open by " + currentOperation + " when beginning " + operation);
                this.closeCursor();
            }
        }
        catch (Exception e)
        {
            Log.error(e);
        }
        
        // Closing database.
        if (currentOperation.length() > 0)
        {
            Log.info("DB Database left open by " + currentOperation + " when beginning " + operation);
        }
        
        // previousOperation keeps the old name for the lock-error log in handleError.
        previousOperation = currentOperation;
        currentOperation = operation;
        
        try
        {
            // Example with the five-minute limit: a connection opened at minute 0 is reused by a
            // call at minute 4, and a call at minute 6 closes it and opens a new one.
            if (writableDatabase != null && databaseOpenedAt < Clock.now() - maxOpenDuration)
            {
                // Close the database that has been open longer than the maximum duration.
                Log.info("DB Close database at duration by " + currentOperation);
                (writableDatabase).close();
                writableDatabase = null;
                database = null;
                databaseOpenedAt = 0L;
            }
        }
        catch (Exception e3)
        {
        }
        
        if (writableDatabase == null)
        {
            // getWritableDatabase can run onCreate or onUpgrade on the first open and can throw;
            // nothing catches that here, so the callers call beginOperation inside their try so
            // that handleError sees it.
            writableDatabase = this.getWritableDatabase();
            database = writableDatabase;
            databaseOpenedAt = Clock.now();
        }
    }
    
    
    
    public void endOperation()
    {
        // Close any left-open cursor.
        try
        {
            if (cursor != null)
            {
                Log.info("DB Database cursor left open by " + currentOperation + " when ending");
                this.closeCursor();
            }
            
            // In the foreground the connection stays open for the next operation until it passes
            // maxOpenDuration; in the background it is closed at once.
            if (this.app.getAppState().isInBackground())
            {
                if (writableDatabase != null)
                {
                    (writableDatabase).close();
                    writableDatabase = null;
                    database = null;
                    databaseOpenedAt = 0L;
                }
            }
        }
        catch (Exception e)
        {
            Log.error(e);
        }
        
        // Runs even if closing failed, so no operation stays marked as running.
        previousOperation = currentOperation;
        currentOperation = "";
    }
    
    
    
    public SQLiteDatabase getOpenWritableDatabase()
    {
        // Null outside an operation, after handleError or dispose, or after an endOperation in the
        // background.
        return writableDatabase;
    }
    
    
    
    /**
     * Same object as getOpenWritableDatabase, with the same null cases.
     */
    public SQLiteDatabase getDatabase()
    {
        return database;
    }
    
    
    
    public void setCursor(Cursor cursor)
    {
        // Replaces the slot without closing any cursor already held in it.
        DatabaseHelper.cursor = cursor;
    }
    
    
    
    public Cursor getCursor()
    {
        return cursor;
    }
    
    
    
    public void closeCursor()
    {
        // A second call does nothing, because the slot has been cleared.
        if (cursor != null)
        {
            cursor.close();
            cursor = null;
        }
    }
    
    
    
    public static Object getLock()
    {
        return LOCK;
    }
    
    
    
    public Boolean containsString(ArrayList strings, String value)
    {
        // Compares with equals, so the match is exact and case-sensitive; an empty list gives
        // false and a null element throws.
        Iterator itr = strings.iterator();
        while (itr.hasNext())
        {
            String piece = (String)itr.next();
            if (piece.equals(value))
            {
                return true;
            }
        }
        
        return false;
    }
    
    
    
    /**
     * The table getters return the objects built by createTables, which the constructor calls
     * once; they are not replaced afterwards.
     */
    public ContactsTable getContactsTable()
    {
        return this.contactsTable;
    }
    
    
    
    public SessionsTable getSessionsTable()
    {
        return this.sessionsTable;
    }
    
    
    
    public AccountsTable getAccountsTable()
    {
        return this.accountsTable;
    }
    
    
    
    public SettingsTable getSettingsTable()
    {
        return this.settingsTable;
    }
    
    
    
    public UsageTable getUsageTable()
    {
        return this.usageTable;
    }
    
    
    
    public DevicesTable getDevicesTable()
    {
        return this.devicesTable;
    }
    
    
    
    public NetworksTable getNetworksTable()
    {
        return this.networksTable;
    }
    
    
    
    public ProfilesTable getProfilesTable()
    {
        return this.profilesTable;
    }
    
    
    
    public ConnectedTable getConnectedTable()
    {
        return this.connectedTable;
    }
    
    
    
    public DataSpanTable getDataSpanTable()
    {
        return this.dataSpanTable;
    }
    
    
    
    public DataUsageTable getDataUsageTable()
    {
        return this.dataUsageTable;
    }
    
    
    
    public DiagnosticsTable getDiagnosticsTable()
    {
        return this.diagnosticsTable;
    }
    
    
    
    public FeedbacksTable getFeedbacksTable()
    {
        return this.feedbacksTable;
    }
    
    
    
    public FrequentsTable getFrequentsTable()
    {
        return this.frequentsTable;
    }
    
    
    
    public CacheTable getCacheTable()
    {
        return this.cacheTable;
    }
    
    
    
    public PreapprovedDao getPreapprovedDao()
    {
        return this.preapprovedDao;
    }
    
    
    
    public EventsTable getEventsTable()
    {
        return this.eventsTable;
    }
    
    
    
    public TokensTable getTokensTable()
    {
        return this.tokensTable;
    }
    
    
    
    public HostsTable getHostsTable()
    {
        return this.hostsTable;
    }
    
    
    
    public ConfigTable getConfigTable()
    {
        return this.configTable;
    }
    
    
    
    public PendingTable getPendingTable()
    {
        return this.pendingTable;
    }
    
    
    
    public MetricsTable getMetricsTable()
    {
        return this.metricsTable;
    }
    
    
    
    public TraderTable getTraderTable()
    {
        return this.traderTable;
    }
    
    
    
    public SignatureTable getSignatureTable()
    {
        return this.signatureTable;
    }
    
    
    
    /**
     * Observers registered here hear notifyChanged when a table's rows change.
     */
    public DataSetObservable getChangeNotifier()
    {
        return this.changeNotifier;
    }
}
