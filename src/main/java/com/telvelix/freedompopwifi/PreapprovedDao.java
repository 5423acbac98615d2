/*
 * Stores preapproved Wi-Fi hotspot records in two SQLite tables: one row per hotspot in
 * preapproveds, and one row per linked BSSID in preapprovedbssids, joined by preapprovedid. Most
 * reads go through getAll or findMatch. getAll loads every record into a map kept in memory.
 * findMatch picks the record for a BSSID, SSID and position, and remembers the answer per BSSID.
 * Methods that add or delete rows run under getLock() between beginWrite and endWrite, drop both
 * in-memory maps so the next read reloads from the database, and may then fire the helper's change
 * notifier. Coordinates are stored as whole microdegrees, and the preshared key and captive values
 * pass through encodeString before they are written.
 */
package com.telvelix.freedompopwifi;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Methods such as getLock, beginRead, setCursor and getWritableDb are not declared here and come
 * from BaseTable. The cursor they share is a single slot, so every method here that calls
 * setCursor holds getLock() while that cursor is open.
 */
public class PreapprovedDao extends BaseTable {

    // editable values
	public static int EDITABLE_DEFAULT = 0;
	/**
	 * These are the values of the editable column. DEFAULT and SHARED records are the ones
	 * removeOlderThan ages out and removeByEditable clears with sharedOnly. USER, LOCKED and
	 * HIDDEN records are cleared with platformOnly, and findMatch accepts them on SSID alone even
	 * when the position is out of range. addAll de-duplicates only DEFAULT records by SSID and
	 * object id.
	 */
	public static int EDITABLE_USER = 1;
    public static int EDITABLE_SHARED = 2;
    public static int EDITABLE_LOCKED = 3;
    public static int EDITABLE_HIDDEN = 4;

    // buy values
    public static int BUY_NONE = 0;
	public static int BUY_ONCE = 1;
    public static int BUY_TIMED = 2;
    public static int BUY_METERED = 3;

    // matches
    public static int MATCH_NONE = 0;
    /**
     * findMatch sets these on AddressRecord.matchType. MATCH_SSID means the BSSID is in a record's
     * list. MATCH_LOCATION means a same-SSID record lies within range. MATCH_BSSID_LIST means a
     * same-SSID record was accepted without a passing position check. MATCH_NONE marks a
     * remembered miss.
     */
    public static int MATCH_BSSID_LIST = 1;
    public static int MATCH_LOCATION = 2;
    public static int MATCH_SSID = 3;

    // cache
    private LinkedHashMap preapprovedCache = null;
    /**
     * preapprovedCache maps a record id (a boxed Long) to its AddressRecord and stays null until
     * getAll fills it. bssidCache maps the exact BSSID string to a CacheEntry. createTable and the
     * add and remove methods set both back to null, so their changes are seen on the next read.
     */
    private HashMap bssidCache = null;

    // geocode is only looked up for entries at least this accurate
    private Long minimumRange = 100L;

    // constructor
	public PreapprovedDao(AppContext app, DatabaseHelper db) {
		super(app, db);
    }

    // required table methods
    @Override
    public String getTitle() {
        return "Preapproveds";
    }

    @Override
    public String getTableName() {
        // Returns both table names in one comma-separated string, the same pair createTable
        // builds.
        return "preapproveds,preapprovedbssids";
    }

    @Override
    public Boolean isAnonymizedColumn(String tableName, String columnName) {
        // Only the preshared key and captive columns of preapproveds count as anonymized. These
        // are the same two columns that go through encodeString on write and through
        // upgradeEncryption at version 96.
        return tableName.equals("preapproveds") && (columnName.equals("presharedkey") || columnName.equals("captive"));
    }

    @Override
    public void createTable(SQLiteDatabase db) {
        // Dropping before creating lets this serve as a full reset. upgradeTable calls it when the
        // version 96 step throws, and every stored row is lost.
        db.execSQL("DROP TABLE IF EXISTS preapproveds");
        db.execSQL("DROP TABLE IF EXISTS preapprovedbssids");
        db.execSQL("DROP INDEX IF EXISTS preapprovedsbyssidlatlng");
        db.execSQL("DROP INDEX IF EXISTS preapprovedbssidssbypreapprovedid");
        db.execSQL("DROP INDEX IF EXISTS preapprovedbssidssbybssid");
        // latitude and longitude hold degrees times one million as integers, so 37.422 is stored
        // as 37422000. time holds whole seconds. An expiration of 0 is read back as
        // Long.MAX_VALUE.
        db.execSQL("CREATE TABLE preapproveds(id INTEGER PRIMARY KEY, editable INTEGER, name TEXT, address TEXT, geocode TEXT, fixed INTEGER, ssid TEXT, presharedkey TEXT, captive TEXT, latitude INTEGER, longitude INTEGER, accuracy INTEGER, range INTEGER, display INTEGER, visitedid INTEGER, maxseconds INTEGER, maxbytes INTEGER, buypolicy INTEGER, buyprice REAL, buytag TEXT, sellpolicy INTEGER, sellprice REAL, selltag TEXT, expiration INTEGER, time INTEGER, updated INTEGER, objectid INTEGER)");
        db.execSQL("CREATE TABLE preapprovedbssids(id INTEGER PRIMARY KEY, preapprovedid INTEGER, bssid TEXT)");
        // The NOCASE indexes serve the ssid=? COLLATE NOCASE and bssid=? COLLATE NOCASE lookups in
        // findMatch and the remove methods. The preapprovedid index serves the per-record BSSID
        // deletes.
        db.execSQL("CREATE INDEX preapprovedsbyssidlatlng ON preapproveds(ssid COLLATE NOCASE,latitude,longitude)");
        db.execSQL("CREATE INDEX preapprovedbssidssbypreapprovedid ON preapprovedbssids(preapprovedid)");
        db.execSQL("CREATE INDEX preapprovedbssidssbybssid ON preapprovedbssids(bssid COLLATE NOCASE)");
        Log.debug("DB Created preapproveds");
        // Both maps are cleared because the rows they mirror were just dropped; otherwise getAll
        // would keep returning deleted records.
        preapprovedCache = null;
        bssidCache = null;
    }

    @Override
    public void upgradeTable(SQLiteDatabase db, int oldVersion) {
        // Only upgrades from version 92 or 96 change anything here; any other old version leaves
        // both tables as they are. The display column added at 92 is the last column both full
        // SELECTs read, at index 26.
        if (oldVersion == 92) {
            db.execSQL("ALTER TABLE preapproveds ADD display INTEGER");
            Log.debug("DB Altered preapproveds");
        } else if (oldVersion == 96) {
            // If re-encrypting the existing key and captive columns fails, both tables are rebuilt
            // empty instead of keeping readable values.
            try {
                dbHelper.upgradeEncryption(db, "preapproveds", new String[] { "presharedkey", "captive" });
            } catch (Exception e) {
                Log.error(e);
                createTable(db);
            }
        }
    }

    /**
     * With active true (the app's screens start), the preapproved hotspots are loaded into memory
     * at once, so the screens find them ready.
     */
    public void setActive(Boolean active) {
        if (active) {
            // Passing false does nothing, and the maps stay as loaded.
            getAll();
        }
    }

    // other functions
    public AddressRecord createPreapproved() {
        // Returns an empty record bound to this DAO. getAll and findMatch fill its fields from a
        // cursor.
        return new AddressRecord(this);
    }

    /**
     * Returns the shared map itself, not a copy, so every caller sees the same AddressRecord
     * objects. Any field written on one of them, such as matchType, is seen by all callers.
     * Entries follow the row order of the preapproveds query, which has no ORDER BY. The whole
     * load runs under getLock(), so a second caller waits and then gets the filled map.
     */
    public LinkedHashMap getAll() {
        synchronized (getLock()) {
            if (preapprovedCache != null) {
                return preapprovedCache;
            }
            // The map is published to preapprovedCache before loading starts. loaded keeps its own
            // reference, so a partial map can still be returned after the catch clears the field.
            LinkedHashMap loaded = preapprovedCache = new LinkedHashMap();
            try {
                // beginRead and endRead bracket the database reads. endRead sits in finally, so it
                // also runs after an exception.
                beginRead("getPreapproveds");

                // load bssids
                Long lastApId = 0L;
                // BSSID rows arrive sorted by preapprovedid, so each record's rows are contiguous
                // and a new list starts whenever the id changes. For example, rows (5,"aa"),
                // (5,"bb"), (7,"cc") give {5:["aa","bb"], 7:["cc"]}. Empty BSSID strings are
                // skipped and never reach the lists.
                ArrayList<String> apctBssids = null;
                HashMap bssidMap = new HashMap();
                setCursor(getReadableDb().rawQuery("SELECT id,preapprovedid,bssid FROM preapprovedbssids ORDER BY preapprovedid ASC, id ASC", null));
                if (getCursor() != null) {
                    if (getCursor().moveToFirst()) {
                        do {
                            String bssid = getCursor().getString(2);
                            if (bssid.length() > 0) {
                                // This grouping depends on the ORDER BY above. If one id's rows
                                // were split, the second put would replace the first list and its
                                // BSSIDs would be lost.
                                if (!lastApId.equals(getCursor().getLong(1))) {
                                    lastApId = getCursor().getLong(1);
                                    apctBssids = new ArrayList<String>();
                                    bssidMap.put(lastApId, apctBssids);
                                }
                                apctBssids.add(bssid);
                            }
                        } while (getCursor().moveToNext());
                    }
                    closeCursor();
                }

                // load preapproveds
                setCursor(getReadableDb().rawQuery("SELECT id,editable,name,address,geocode,fixed,ssid,presharedkey,captive,latitude,longitude,accuracy,range,visitedid,maxseconds,maxbytes,buypolicy,buyprice,buytag,sellpolicy,sellprice,selltag,expiration,time,updated,objectid,display FROM preapproveds", null));
                if (getCursor() != null) {
                    if (getCursor().moveToFirst()) {
                        do {
                            AddressRecord apct = createPreapproved();
                            apct.id = getCursor().getLong(0);
                            apct.editable = getCursor().getInt(1);
                            apct.name = getCursor().getString(2);
                            apct.address = getCursor().getString(3);
                            apct.geocode = getCursor().getString(4);
                            apct.fixed = getCursor().getInt(5) == 1;
                            apct.ssid = getCursor().getString(6);
                            apct.presharedKey = getCursor().getString(7);
                            apct.captive = getCursor().getString(8);
                            // Converts stored microdegrees back to degrees: 37422000 / 1e6 gives
                            // 37.422.
                            apct.latitude = Double.valueOf(Double.valueOf(getCursor().getLong(9)) / 1e6);
                            apct.longitude = Double.valueOf(Double.valueOf(getCursor().getLong(10)) / 1e6);
                            apct.accuracy = Long.valueOf(getCursor().getLong(11));
                            apct.range = Long.valueOf(getCursor().getLong(12));
                            apct.visitedId = Long.valueOf(getCursor().getLong(13));
                            apct.maxSeconds = Long.valueOf(getCursor().getLong(14));
                            apct.maxBytes = Long.valueOf(getCursor().getLong(15));
                            apct.buyPolicy = Long.valueOf(getCursor().getLong(16));
                            apct.buyPrice = Float.valueOf((float)getCursor().getFloat(17));
                            apct.buyTag = getCursor().getString(18);
                            apct.sellPolicy = Long.valueOf(getCursor().getLong(19));
                            apct.sellPrice = Float.valueOf((float)getCursor().getFloat(20));
                            apct.sellTag = getCursor().getString(21);
                            // A stored 0 means no expiration and becomes Long.MAX_VALUE here.
                            // removeExpired skips 0 through expiration>0, and Long.MAX_VALUE is
                            // never below the current time, so neither form expires.
                            apct.expiration = getCursor().getLong(22) == 0L ? Long.MAX_VALUE : getCursor().getLong(22);
                            apct.time = getCursor().getLong(23);
                            apct.updated = getCursor().getLong(24);
                            apct.objectId = getCursor().getLong(25);
                            apct.display = getCursor().getInt(26);
                            // A record with no BSSID rows gets an empty list, so code that loops
                            // over bssids needs no null check.
                            apct.bssids = (ArrayList<String>)bssidMap.get(apct.id);
                            if (apct.bssids == null) {
                                apct.bssids = new ArrayList<String>();
                            }
                            // Keys are boxed Long ids, so lookups must pass a Long; an Integer
                            // with the same value finds nothing in a HashMap.
                            preapprovedCache.put(apct.id, apct);
                        } while (getCursor().moveToNext());
                    }
                    closeCursor();
                }

            } catch (Exception e) {
                logError(e);
                // What was read is returned but not kept, so the next call reads again.
                preapprovedCache = null;
            } finally {
                endRead();
            }
            return loaded;
        }
    }

    /**
     * Keeps only records whose editable equals EDITABLE_SHARED, in getAll order. Any exception
     * stops the scan, and the records gathered so far are returned.
     */
    public ArrayList getEditable() {
        ArrayList preapproveds = new ArrayList();
        try {
            LinkedHashMap apctMap = getAll();
            for (AddressRecord apct : (Collection<AddressRecord>)apctMap.values()) {
                if (apct.editable == EDITABLE_SHARED) {
                    preapproveds.add(apct);
                }
            }
        } catch (Exception e) {
            Log.error(e);
        }
        return preapproveds;
    }

    /**
     * Filters getAll by a latitude/longitude box that reaches the given miles out on each side of
     * the point. Miles become metres at 1609.344 each, so 2 miles passes Math.round(3218.688) =
     * 3219 to the GeoDistance offsets. Because the area is a box rather than a circle, a record
     * near a corner can be up to about 1.41 times the radius away. All four edges are inclusive,
     * and the result maps id to the same shared records.
     */
    public LinkedHashMap findNearby(Double latitude, Double longitude, Integer miles) {
        LinkedHashMap madeApcts = new LinkedHashMap();
        LinkedHashMap allApcts = getAll();
        synchronized (getLock()) {
            Double latitudeTop = GeoDistance.offsetLatitude(latitude, longitude, Math.round(miles * 1609.344));
            Double latitudeBottom = GeoDistance.offsetLatitude(latitude, longitude, Math.round(-miles * 1609.344));
            Double longitudeRight = GeoDistance.offsetLongitude(latitude, longitude, Math.round(miles * 1609.344));
            Double longitudeLeft = GeoDistance.offsetLongitude(latitude, longitude, Math.round(-miles * 1609.344));
            for (AddressRecord apct : (Collection<AddressRecord>)allApcts.values()) {
                if (apct.longitude >= longitudeLeft && apct.longitude <= longitudeRight && apct.latitude >= latitudeBottom && apct.latitude <= latitudeTop) {
                    madeApcts.put(apct.id, apct);
                }
            }
            return madeApcts;
        }
    }

    /**
     * The current area: the preapproved that matches the Wi-Fi network in use at the device's
     * position, or null.
     */
    public AddressRecord getCurrentArea() {
        // Reads BSSID and SSID from the app's Wi-Fi helper, and position and accuracy from its
        // location tracker. It then leaves everything to findMatch, so it shares findMatch's
        // caching and can return null.
        WifiHelper wifi = app.getWifiHelper();
        LocationTracker location = app.getLocation();
        return findMatch(wifi.getBssid(), wifi.getSsid(), location.getLatitude(), location.getLongitude(), location.getAccuracy());
    }

    /**
     * findMatch takes one of two paths. A non-empty BSSID is answered from memory, first from
     * bssidCache and otherwise by scanning getAll's records, and the answer is remembered per
     * BSSID. An empty BSSID skips both maps, queries the database and builds a fresh record.
     * Records from the first path are the shared cached objects, so their matchType is changed in
     * place. A database error on the second path is logged, and null is returned.
     */
    public AddressRecord findMatch(String bssid, String ssid, Double latitude, Double longitude, Long accuracy) {
        AddressRecord foundApct = null;
        // Location tolerance is never below 100, e.g. accuracy 30 gives 100 and 250 gives 250.
        // Each record's own range can widen it further.
        Long useAccuracy = Math.max(accuracy, 100L);
        synchronized (getLock()) {
            if (bssid.length() > 0) {

                // check bssid cache
                if (bssidCache == null) {
                    // The map is created lazily. After any write sets it back to null, the next
                    // lookup starts a new one here.
                    bssidCache = new HashMap();
                }
                if (bssidCache != null) {
                    // CacheEntry keeps its own matchType because a later lookup may overwrite the
                    // field on the same shared record; the lookup below puts it back. Keys are the bssid
                    // exactly as passed, so different letter cases get separate entries.
                    CacheEntry entry = (CacheEntry) bssidCache.get(bssid);
                    // A hit ends the search, including a remembered miss whose record is null. The
                    // entry stays until a write or createTable clears bssidCache.
                    if (entry != null) {
                        if (entry.record != null) {
                            entry.record.matchType = entry.matchType;
                        }
                        return entry.record;
                    }
                }

                // fast lookup
                getAll();
                // getAll is called just above to fill preapprovedCache. If that load failed, the
                // field is null, the scan is skipped, and this BSSID is remembered as a miss
                // below.
                if (preapprovedCache != null) {

                    // need latitude/longitude for quick db match
                    if (latitude == 0.0 && longitude == 0.0) {
                        // A position of 0,0 stands for "no position", so the app's location store
                        // is asked for one tied to this network. If it has none, both values stay
                        // 0 and the scan accepts the first same-SSID record without a distance
                        // test.
                        NetworkPosition position = app.getLocations().findMatch(bssid, ssid, 0.0, 0.0, 0L);
                        if (position != null) {
                            latitude = position.latitude;
                            longitude = position.longitude;
                        }
                    }

                    // search cache; an exact bssid match wins at once
                    AddressRecord locationMatch = null;
                    AddressRecord ssidMatch = null;
                    // Only records whose SSID equals the given one, ignoring case, are examined. A
                    // record listing this BSSID, also ignoring case, is returned at once as
                    // MATCH_SSID and is not put in bssidCache. Until a location match is found,
                    // each same-SSID record becomes ssidMatch and is tested against max(tolerance,
                    // its range). For example, accuracy 30 and range 50 give max(100, 50) = 100. A
                    // DEFAULT record 80 away then matches by location, while one 150 away counts
                    // only as ssidMatch.
                    for (AddressRecord apct : (Collection<AddressRecord>) preapprovedCache.values()) {
                        if (apct.ssid.equalsIgnoreCase(ssid)) {
                            for (String apBssid : (ArrayList<String>) apct.bssids) {
                                if (apBssid.equalsIgnoreCase(bssid)) {
                                    apct.matchType = MATCH_SSID;
                                    return apct;
                                }
                            }
                            if (locationMatch == null) {
                                ssidMatch = apct;
                                apct.matchType = MATCH_BSSID_LIST;
                                if (latitude == 0.0 && longitude == 0.0) {
                                    locationMatch = apct;
                                } else if (GeoDistance.distance(apct.latitude, apct.longitude, latitude, longitude) <= Math.max(useAccuracy, apct.range)) {
                                    apct.matchType = MATCH_LOCATION;
                                    locationMatch = apct;
                                } else if (apct.editable == EDITABLE_USER || apct.editable == EDITABLE_LOCKED || apct.editable == EDITABLE_HIDDEN) {
                                    locationMatch = apct;
                                }
                            }
                        }
                    }

                    // add to cache
                    if (locationMatch != null) {
                        // A location match wins over an SSID-only match. Either way, the record
                        // and its matchType are remembered under this exact BSSID string.
                        foundApct = locationMatch;
                        bssidCache.put(bssid, new CacheEntry(this, bssid, foundApct.matchType, foundApct));
                        return foundApct;
                    }
                    // This is reached only when no record qualified by location, so ssidMatch is
                    // the last same-SSID record scanned, not the first.
                    if (ssidMatch != null) {
                        foundApct = ssidMatch;
                        foundApct.matchType = MATCH_BSSID_LIST;
                        bssidCache.put(bssid, new CacheEntry(this, bssid, foundApct.matchType, foundApct));
                        return foundApct;
                    }
                }

                // remember the miss in the cache
                CacheEntry entry = new CacheEntry(this, bssid, MATCH_NONE, null);
                // This is also reached when getAll's load failed, so that failure is remembered as
                // a miss for this BSSID too. Later calls for it return null at once.
                bssidCache.put(bssid, entry);
            } else {
                // This database path holds getLock() and the shared cursor for the whole search.
                // The first query looks for preapprovedbssids rows whose bssid equals the one
                // passed, ignoring case. On a hit, the row with the lowest id decides the record
                // and the type is MATCH_SSID. If that record's row is missing, the cursor is
                // closed and null results.
                try {
                    beginRead("getPreapproved");

                    // check approved bssid
                    Integer matchType = MATCH_NONE;
                    Long exactAprvdId = 0L;
                    setCursor(getReadableDb().query("preapprovedbssids", new String[]{"id", "preapprovedid", "bssid"}, "bssid=? COLLATE NOCASE", new String[]{bssid}, null, null, "id ASC", null));
                    if (getCursor() != null) {
                        if (getCursor().moveToFirst()) {
                            matchType = MATCH_SSID;
                            exactAprvdId = getCursor().getLong(1);
                            closeCursor();
                            setCursor(getReadableDb().query("preapproveds", new String[]{"id", "editable", "name", "address", "geocode", "fixed", "ssid", "presharedkey", "captive", "latitude", "longitude", "accuracy", "range", "visitedid", "maxseconds", "maxbytes", "buypolicy", "buyprice", "buytag", "sellpolicy", "sellprice", "selltag", "expiration", "time", "updated", "objectid", "display"}, "id=?", new String[]{DataFormat.longToString(exactAprvdId)}, null, null, null, null));
                            if (getCursor() != null) {
                                if (!getCursor().moveToFirst()) {
                                    closeCursor();
                                }
                            }
                        } else {
                            // check approved ssid for location
                            if (ssid.length() > 0 && (latitude != 0.0 || longitude != 0.0)) {
                                closeCursor();
                                setCursor(getReadableDb().query("preapproveds", new String[]{"id", "editable", "name", "address", "geocode", "fixed", "ssid", "presharedkey", "captive", "latitude", "longitude", "accuracy", "range", "visitedid", "maxseconds", "maxbytes", "buypolicy", "buyprice", "buytag", "sellpolicy", "sellprice", "selltag", "expiration", "time", "updated", "objectid", "display"}, "ssid=? COLLATE NOCASE", new String[]{ssid}, null, null, null, null));
                                if (getCursor() != null) {
                                    matchType = MATCH_LOCATION;
                                    if (getCursor().moveToFirst()) {
                                        do {
                                            if (getCursor().getString(6).equalsIgnoreCase(ssid)) {
                                                if (latitude == 0.0 && longitude == 0.0) {
                                                    matchType = MATCH_BSSID_LIST;
                                                    break;
                                                }
                                                // getLong(9) / 1e6 divides a long by a double, so
                                                // microdegrees become degrees just as in getAll.
                                                if (GeoDistance.distance(Double.valueOf(getCursor().getLong(9) / 1e6), Double.valueOf(getCursor().getLong(10) / 1e6), latitude, longitude) <= Math.max(useAccuracy, getCursor().getLong(12))) {
                                                    break;
                                                }
                                            }
                                        } while (getCursor().moveToNext());
                                        // Ending after the last row means no row was close enough.
                                        // The cursor is then closed, and the null check below
                                        // returns null.
                                        if (getCursor().isAfterLast()) {
                                            closeCursor();
                                        }
                                    } else {
                                        closeCursor();
                                    }
                                }
                            } else {
                                closeCursor();
                            }
                        }
                    }

                    // return approved record info
                    if (getCursor() == null) {
                        return null;
                    }
                    // A new object is built instead of reusing preapprovedCache, so the matchType
                    // set here never touches the shared records.
                    foundApct = createPreapproved();
                    foundApct.id = getCursor().getLong(0);
                    foundApct.editable = getCursor().getInt(1);
                    foundApct.name = getCursor().getString(2);
                    foundApct.address = getCursor().getString(3);
                    foundApct.geocode = getCursor().getString(4);
                    foundApct.fixed = getCursor().getInt(5) == 1;
                    foundApct.ssid = getCursor().getString(6);
                    foundApct.presharedKey = getCursor().getString(7);
                    foundApct.captive = getCursor().getString(8);
                    foundApct.latitude = Double.valueOf(Double.valueOf(getCursor().getLong(9)) / 1e6);
                    foundApct.longitude = Double.valueOf(Double.valueOf(getCursor().getLong(10)) / 1e6);
                    foundApct.accuracy = Long.valueOf(getCursor().getLong(11));
                    foundApct.range = Long.valueOf(getCursor().getLong(12));
                    foundApct.visitedId = Long.valueOf(getCursor().getLong(13));
                    foundApct.maxSeconds = Long.valueOf(getCursor().getLong(14));
                    foundApct.maxBytes = Long.valueOf(getCursor().getLong(15));
                    foundApct.buyPolicy = Long.valueOf(getCursor().getLong(16));
                    foundApct.buyPrice = Float.valueOf((float)getCursor().getFloat(17));
                    foundApct.buyTag = getCursor().getString(18);
                    foundApct.sellPolicy = Long.valueOf(getCursor().getLong(19));
                    foundApct.sellPrice = Float.valueOf((float)getCursor().getFloat(20));
                    foundApct.sellTag = getCursor().getString(21);
                    foundApct.expiration = getCursor().getLong(22) == 0L ? Long.MAX_VALUE : getCursor().getLong(22);
                    foundApct.time = getCursor().getLong(23);
                    foundApct.updated = getCursor().getLong(24);
                    foundApct.objectId = getCursor().getLong(25);
                    foundApct.display = getCursor().getInt(26);
                    // loadBssids opens its own local cursor and leaves the shared one alone.
                    // Unlike getAll, it keeps empty BSSID strings.
                    foundApct.bssids = loadBssids(foundApct.id, foundApct.ssid);
                    foundApct.matchType = matchType;
                    closeCursor();
                } catch (Exception e) {
                    logError(e);
                } finally {
                    endRead();
                }
            }
        }
        // The result is null for a miss, an empty result or a logged database error.
        return foundApct;
    }

    public AddressRecord findByRecord(PreapprovalEntry entry) {
        AddressRecord apct = null;
        synchronized (getLock()) {
            // An id of 0 means no linked record, so null is returned without loading anything.
            if (entry.preapprovedId != 0) {
                apct = (AddressRecord) getAll().get(entry.preapprovedId);
            }
            return apct;
        }
    }

    /**
     * Loads all records on first use, and returns null when the id is unknown.
     */
    public AddressRecord getById(Long id) {
        synchronized (getLock()) {
            return (AddressRecord)getAll().get(id);
        }
    }
    
    /**
     * Reads one record's BSSID rows in row-id order through a local cursor that is closed in
     * finally. Any exception passes up to the caller's catch.
     */
    private ArrayList loadBssids(Long id, String ssid) {
        Cursor cursor = null;
        ArrayList<String> bssids = new ArrayList<String>();
        try {
            // get pre-mapped macs
            cursor = getReadableDb().rawQuery("SELECT id,preapprovedid,bssid FROM preapprovedbssids WHERE preapprovedid=? ORDER BY id ASC", new String[]{DataFormat.longToString(id)});
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    bssids.add(cursor.getString(2));
                } while (cursor.moveToNext());
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return bssids;
    }

    /**
     * Has the same side effects as findMatch: it may load the records, fill bssidCache, remember a
     * miss and rewrite matchType on a shared record.
     */
    public Boolean hasMatch(String bssid, String ssid, Double latitude, Double longitude, Long accuracy) {
        AddressRecord apct = findMatch(bssid, ssid, latitude, longitude, accuracy);
        if (apct != null) {
            return true;
        } else {
            return false;
        }
    }

    // add to db function
    public Long addAll(LinkedHashMap entries, Boolean notify) {
        // Loads entries in bulk inside one transaction. Entries with an empty SSID are skipped,
        // and an empty map returns 0 without touching the database. The result counts only entries
        // whose insert deleted no existing row. For example, three entries where one replaces a
        // stored record by object id return 2, though all three rows are written. The count goes
        // by rows actually deleted, so an entry whose old record an earlier entry already removed
        // counts as added.
        Long added = 0L;
        if (entries.size() != 0) {
            HashMap dupSsids = new HashMap();
            ArrayList dupObjectIds = new ArrayList();
            HashMap kepObjectIds = new HashMap();
            HashMap dupBssids = new HashMap();

            // look for duplicate entries
            synchronized (getLock()) {
                // This first pass runs over the stored records. Among EDITABLE_DEFAULT records
                // with no object id, a non-empty SSID and a buy or sell tag, the first per exact
                // SSID goes to dupSsids and any later one to dupObjectIds for outright deletion.
                // DEFAULT records with an object id go to kepObjectIds. For records of every
                // editable value, each BSSID maps to its record id, with the last one seen
                // winning. These HashMap keys are case-sensitive, unlike the NOCASE queries.
                LinkedHashMap apcts = getAll();
                for (AddressRecord curApct : (Collection<AddressRecord>) apcts.values()) {

                    // only look at default entries
                    if (curApct.editable == EDITABLE_DEFAULT) {
                        if (curApct.objectId == 0L && curApct.ssid.length() > 0 && (curApct.buyTag.length() > 0 || curApct.sellTag.length() > 0)) {
                            if (dupSsids.containsKey(curApct.ssid)) {
                                dupObjectIds.add(curApct.id);
                            } else {
                                dupSsids.put(curApct.ssid, curApct.id);
                            }
                        } else if (curApct.objectId > 0L) {
                            kepObjectIds.put(curApct.objectId, curApct.id);
                        }
                    }
                    for (String bssid : (ArrayList<String>) curApct.bssids) {
                        dupBssids.put(bssid, curApct.id);
                    }
                }
            }

            synchronized (getLock()) {
                try {
                    // Either everything below commits or nothing does: an exception skips
                    // setTransactionSuccessful, and endTransaction in finally then rolls back. The
                    // maps are cleared afterwards in both cases.
                    beginWrite("addPreapproveds");

                    // replace duplicates with the supplied entries
                    getWritableDb().beginTransaction();

                    // remove old duplicates
                    Integer deleted = 0;
                    for (Long id : (ArrayList<Long>)dupObjectIds) {
                        deleted += getWritableDb().delete("preapproveds", "id=?", new String[]{DataFormat.longToString(id)});
                        getWritableDb().delete("preapprovedbssids", "preapprovedid=?", new String[]{DataFormat.longToString(id)});
                    }
                    
                    // add approved
                    Iterator it = (Iterator) entries.values().iterator();
                    while (it.hasNext()) {
                        AddressRecord apct = (AddressRecord)it.next();
                        if (apct.ssid.length() > 0) {
                            
                            // remove old duplicates
                            deleted = 0;
                            // An incoming entry with an object id replaces the stored DEFAULT
                            // record that has the same object id. An entry without one replaces
                            // the stored record with the same exact SSID from dupSsids. After
                            // that, every stored record sharing one of the entry's BSSIDs is
                            // deleted, along with all BSSID rows of that value in any letter case.
                            if (apct.objectId > 0 && kepObjectIds.containsKey(apct.objectId)) {
                                Long id = (Long) kepObjectIds.get(apct.objectId);
                                deleted += getWritableDb().delete("preapproveds", "id=?", new String[]{DataFormat.longToString(id)});
                                getWritableDb().delete("preapprovedbssids", "preapprovedid=?", new String[]{DataFormat.longToString(id)});
                            } else {
                                if (apct.objectId == 0L && apct.ssid.length() > 0) {
                                    if (dupSsids.containsKey(apct.ssid)) {
                                        Long id = (Long) dupSsids.get(apct.ssid);
                                        deleted += getWritableDb().delete("preapproveds", "id=?", new String[]{DataFormat.longToString(id)});
                                        getWritableDb().delete("preapprovedbssids", "preapprovedid=?", new String[]{DataFormat.longToString(id)});
                                    }
                                }
                            }
                            for (String bssid : (ArrayList<String>) apct.bssids) {
                                if (dupBssids.containsKey(bssid)) {
                                    Long id = (Long) dupBssids.get(bssid);
                                    deleted += getWritableDb().delete("preapproveds", "id=?", new String[]{DataFormat.longToString(id)});
                                    getWritableDb().delete("preapprovedbssids", "preapprovedid=?", new String[]{DataFormat.longToString(id)});
                                    getWritableDb().delete("preapprovedbssids", "bssid=? COLLATE NOCASE", new String[]{bssid});
                                }
                            }

                            // add to db
                            Long lat = Math.round(apct.latitude * 1e6);
                            Long lon = Math.round(apct.longitude * 1e6);
                            if (deleted == 0) {
                                added++;
                            }
                            ContentValues args = new ContentValues();
                            args.put("editable", apct.editable);
                            args.put("name", apct.name.trim());
                            args.put("address", apct.address.trim());
                            args.put("geocode", apct.geocode.trim());
                            args.put("fixed", apct.fixed ? 1 : 0);
                            args.put("ssid", apct.ssid);
                            // encodeString's result is written back into the caller's record, so
                            // after this call the entries hold the encoded key and captive values.
                            apct.presharedKey = encodeString(apct.presharedKey);
                            args.put("presharedkey", apct.presharedKey);
                            apct.captive = encodeString(apct.captive);
                            args.put("captive", apct.captive);
                            args.put("latitude", lat);
                            args.put("longitude", lon);
                            args.put("accuracy", apct.accuracy);
                            args.put("range", apct.range);
                            args.put("visitedid", apct.visitedId);
                            args.put("maxseconds", apct.maxSeconds);
                            args.put("maxbytes", apct.maxBytes);
                            args.put("buypolicy", apct.buyPolicy);
                            args.put("buyprice", apct.buyPrice);
                            args.put("buytag", apct.buyTag);
                            args.put("sellpolicy", apct.sellPolicy);
                            args.put("sellprice", apct.sellPrice);
                            args.put("selltag", apct.sellTag);
                            // An expiration of 0 is stored as Long.MAX_VALUE.
                            args.put("expiration", apct.expiration == 0L ? Long.MAX_VALUE : apct.expiration);
                            // time is stored in whole seconds, the unit removeOlderThan compares
                            // against.
                            args.put("time", Clock.now() / 1000);
                            args.put("updated", apct.updated);
                            args.put("objectid", apct.objectId);
                            args.put("display", apct.display);
                            // The caller's record takes the new row id, which
                            // SQLiteDatabase.insert returns as -1 on failure. The BSSID rows below
                            // link to that id.
                            apct.id = getWritableDb().insert("preapproveds", null, args);

                            if (apct.bssids.size() > 0) {
                                for (String mac : (ArrayList<String>) apct.bssids) {
                                    args = new ContentValues();
                                    args.put("preapprovedid", apct.id);
                                    args.put("bssid", mac);
                                    getWritableDb().insert("preapprovedbssids", null, args);
                                }
                            }
                        }
                    }
                    getWritableDb().setTransactionSuccessful();
                } catch (Exception e) {
                    logError(e);
                } finally {
                    try {
                        if (getWritableDb() != null && getWritableDb().inTransaction()) {
                            getWritableDb().endTransaction();
                        }
                    } catch (Exception e) {
                    }
                    // The maps are cleared even after a rollback, so the next read reflects what
                    // the database actually holds.
                    preapprovedCache = null;
                    bssidCache = null;
                    endWrite();
                }
            }
            if (notify) {
                dbHelper.getChangeNotifier().notifyChanged();
            }
            // getAll here reloads the map that was just cleared, so addAll ends with a fresh load.
            Log.debug("DB Added " + DataFormat.integerToString(entries.size()) + " preapproveds, count " + getAll().size());
        }
        return added;
    }
    
    // add single function
    public Long addPreapproved(final Integer editable, final String name, final String address, final String geocode, final Boolean fixed, final String bssid, final String ssid, final String presharedKey, final String captive, final Double latitude, final Double longitude, final Long accuracy, final Long range, final Integer display, final Long visitedId, final Long maxSeconds, final Long maxBytes, final Long buyPolicy, final Float buyPrice, final String buyTag, final Long sellPolicy, final Float sellPrice, final String sellTag, final Long expiration, final Long updated, final Long objectId, final Boolean notify) {
        // Wraps one BSSID into the list that insertOrReplace takes; an empty BSSID gives an empty
        // list.
        ArrayList bssids = new ArrayList();
        if (bssid.length() > 0) {
            bssids.add(bssid);
        }
        return insertOrReplace(editable, name, address, geocode, fixed, bssids, ssid, presharedKey, captive, latitude, longitude, accuracy, range, display, visitedId, maxSeconds, maxBytes, buyPolicy, buyPrice, buyTag, sellPolicy, sellPrice, sellTag, expiration, updated, objectId, notify);
    }
    
    // add update
    public Long insertOrReplace(final Integer editable, final String name, final String address, final String geocode, final Boolean fixed, final ArrayList bssids, final String ssid, final String presharedKey, final String captive, final Double latitude, final Double longitude, final Long accuracy, Long range, final Integer display, final Long visitedId, final Long maxSeconds, final Long maxBytes, final Long buyPolicy, final Float buyPrice, final String buyTag, final Long sellPolicy, final Float sellPrice, final String sellTag, final Long expiration, final Long updated, final Long objectId, final Boolean notify) {
        // Replaces whatever matches the new hotspot, then inserts it; an empty SSID returns 0 with
        // nothing changed. The first findMatch uses the first BSSID, or "" if there is none, and
        // passes range as the accuracy. Next, every row with this SSID at nearly the same
        // coordinates is deleted, along with every record linked to one of the BSSIDs. A second
        // findMatch then decides the id. The first match's id is reused only when this second
        // lookup finds nothing; otherwise the database assigns a new one.
        Long apId = 0L;
        AddressRecord apct = null;
        synchronized (getLock()) {

            // sanity check
            if (ssid.length() == 0) {
                return apId;
            }

            // look for existing records
            apct = findMatch(bssids.size() > 0 ? (String) bssids.get(0) : "", ssid, latitude, longitude, range);
            // Both removals pass notify false, so the notifier fires at most once, at the end.
            // They clear the maps only when they delete a record, so the second findMatch below
            // may be answered from bssidCache.
            removeByLocation(ssid, latitude, longitude, false);
            if (bssids.size() > 0) {
                for (String bssid : (ArrayList<String>) bssids) {
                    removeByBssid(bssid, ssid, false);
                }
            }
            if (apct != null) {
                if (findMatch(bssids.size() > 0 ? (String) bssids.get(0) : "", ssid, latitude, longitude, range) != null) {
                    apct = null;
                }
            }

            // get geocode
            String clGeocode = geocode;
            if (clGeocode.length() == 0) {
                // The address is looked up only when no geocode was given and 0 < accuracy ≤ 100.
                // Accuracy 50 triggers the lookup; 0 or 150 does not.
                if (accuracy > 0 && accuracy <= minimumRange) {
                    clGeocode = app.getLocation().getAddress(latitude, longitude);
                }
            }
            
            // add/replace
            ContentValues args;
            try {
                beginWrite("addPreapproved");
                args = new ContentValues();
                if (apct != null) {
                    // Inserting with the old id keeps that id for the replacement row.
                    args.put("id", apct.id);
                }
                args.put("editable", editable);
                args.put("name", name.trim());
                args.put("address", address.trim());
                args.put("geocode", clGeocode.trim());
                args.put("fixed", fixed ? 1 : 0);
                args.put("ssid", ssid);
                args.put("presharedkey", encodeString(presharedKey));
                args.put("captive", encodeString(captive));
                args.put("latitude", Math.round(latitude * 1e6));
                args.put("longitude", Math.round(longitude * 1e6));
                args.put("accuracy", accuracy);
                args.put("range", range);
                args.put("visitedid", visitedId);
                args.put("maxseconds", maxSeconds);
                args.put("maxbytes", maxBytes);
                args.put("buypolicy", buyPolicy);
                args.put("buyprice", buyPrice);
                args.put("buytag", buyTag);
                args.put("sellpolicy", sellPolicy);
                args.put("sellprice", sellPrice);
                args.put("selltag", sellTag);
                // expiration is stored as passed, including 0. getAll reads a stored 0 back as
                // Long.MAX_VALUE.
                args.put("expiration", expiration);
                args.put("time", Clock.now() / 1000);
                args.put("updated", updated);
                args.put("objectid", objectId);
                args.put("display", display);
                apId = getWritableDb().insert("preapproveds", null, args);
                if (bssids.size() > 0) {
                    for (String bssid : (ArrayList<String>) bssids) {
                        args = new ContentValues();
                        args.put("preapprovedid", apId);
                        args.put("bssid", bssid);
                        getWritableDb().insert("preapprovedbssids", null, args);
                    }
                }
                preapprovedCache = null;
                bssidCache = null;
            } catch (Exception e) {
                logError(e);
            } finally {
                endWrite();
            }
        }
        // The notifier runs after the lock is released.
        if (notify) {
            dbHelper.getChangeNotifier().notifyChanged();
        }
        if (apct != null) {
            Log.debug("DB Replaced preapproved, id " + apId.toString() + " " + ssid);
        } else {
            Log.debug("DB Added preapproved, id " + apId.toString() + " " + ssid);
        }
        return apId;
    }
    
    // update
    public void updateVisitedId(AddressRecord apct, Long newId) {
        // Writes only when the value changed, then updates the passed record in place. It takes no
        // lock and clears neither map, so the in-memory value changes only through the record
        // passed in.
        try {
            if (!apct.visitedId.equals(newId)) {
                ContentValues args = new ContentValues();
                args.put("visitedid", newId);
                getWritableDb().update("preapproveds", args, "id=?", new String[]{DataFormat.longToString(apct.id)});
                apct.visitedId = newId;
            }
        } catch (Exception e) {
            logError(e);
        }
    }

    // remove by id
	public void removeById(Long id, Boolean notify) {
        // Deletes the record and its BSSID rows in one transaction. The maps are cleared only when
        // the record row existed. The notifier fires whenever notify is true, even if nothing was
        // deleted.
        Integer c = 0;
        synchronized (getLock()) {
            try {
                beginWrite("removePreapproved(id)");
                getWritableDb().beginTransaction();
                c = getWritableDb().delete("preapproveds", "id=?", new String[]{DataFormat.longToString(id)});
                getWritableDb().delete("preapprovedbssids", "preapprovedid=?", new String[]{DataFormat.longToString(id)});
                getWritableDb().setTransactionSuccessful();
            } catch (Exception e) {
                logError(e);
            } finally {
                try {
                    if (getWritableDb() != null && getWritableDb().inTransaction()) {
                        getWritableDb().endTransaction();
                    }
                } catch (Exception e) { }
                if (c > 0) {
                    preapprovedCache = null;
                    bssidCache = null;
                }
                endWrite();
            }
        }
        if (notify) {
            dbHelper.getChangeNotifier().notifyChanged();
        }
        if (c > 0) {
            Log.debug("DB Removed preapproved, id " + id.toString());
        }
    }
    
    // by bssid
    public void removeByBssid(String bssid, String ssid, Boolean notify) {
        // When a BSSID is given, the record of the first matching BSSID row is deleted with all
        // its BSSID rows. Every remaining row with that BSSID is removed as well, so other records
        // only lose it. c counts only record deletions, so removing just stray BSSID rows leaves
        // the maps as they were. With an empty BSSID, every record with this SSID is deleted,
        // ignoring case.
        Integer c = 0;
        synchronized (getLock()) {
            try {
                beginWrite("removePreapproved(bssid)");
                getWritableDb().beginTransaction();
                if (bssid.length() > 0) {
                    setCursor(getWritableDb().query("preapprovedbssids", new String[]{"id", "preapprovedid", "bssid"}, "bssid=? COLLATE NOCASE", new String[]{bssid}, null, null, null, null));
                    if (getCursor() != null) {
                        if (getCursor().moveToFirst()) {
                            c = getWritableDb().delete("preapproveds", "id=?", new String[]{DataFormat.longToString(getCursor().getLong(1))});
                            getWritableDb().delete("preapprovedbssids", "preapprovedid=?", new String[]{DataFormat.longToString(getCursor().getLong(1))});
                        }
                        closeCursor();
                    }
                    getWritableDb().delete("preapprovedbssids", "bssid=? COLLATE NOCASE", new String[]{bssid});
                } else {
                    // BSSID rows are deleted first because their subquery reads preapproveds;
                    // after the record delete, it would find nothing.
                    getWritableDb().delete("preapprovedbssids", "preapprovedid IN (SELECT id FROM preapproveds WHERE ssid=? COLLATE NOCASE)", new String[]{ssid});
                    c = getWritableDb().delete("preapproveds", "ssid=? COLLATE NOCASE", new String[]{ssid});
                }
                getWritableDb().setTransactionSuccessful();
            } catch (Exception e) {
                logError(e);
            } finally {
                try {
                    if (getWritableDb() != null && getWritableDb().inTransaction()) {
                        getWritableDb().endTransaction();
                    }
                } catch (Exception e) { }
                if (c > 0) {
                    preapprovedCache = null;
                    bssidCache = null;
                }
                endWrite();
            }
        }
        if (notify) {
            dbHelper.getChangeNotifier().notifyChanged();
        }
        if (c > 0) {
            Log.debug("DB Removed preapproved by bssid, " + ssid + " (" + Log.mask(bssid) + ")");
        }
    }

    // remove preapprovedsids with same ssid and lat/lon
    public void removeByLocation(String ssid, Double latitude, Double longitude, Boolean notify) {
        // Deletes records with this SSID, ignoring case, whose stored coordinates lie within 2
        // microdegrees either way. The centre is latitude * 1e6 + 0.5 truncated by longValue. For
        // example, 37.422 gives 37422000 and a window from 37421998 to 37422002. Only the SSID is
        // bound as a parameter; the bounds are written into the SQL text as integers.
        Integer c = 0;
        synchronized (getLock()) {
            try {
                beginWrite("removePreapproved(ssid)");
                getWritableDb().beginTransaction();

                // find and remove ssids
				setCursor(getWritableDb().query("preapproveds", new String[] {"id", "ssid", "latitude", "longitude"}, "ssid=? COLLATE NOCASE and latitude>=" + DataFormat.longToString(DataFormat.boxDouble(latitude * 1e6 + 0.5).longValue() - 2) + " and latitude<=" + DataFormat.longToString(DataFormat.boxDouble(latitude * 1e6 + 0.5).longValue() + 2) + " and longitude>=" + DataFormat.longToString(DataFormat.boxDouble(longitude * 1e6 + 0.5).longValue() - 2) + " and longitude<=" + DataFormat.longToString(DataFormat.boxDouble(longitude * 1e6 + 0.5).longValue() + 2), new String[]{ssid}, null, null, null, null));
                if (getCursor() != null) {
                    if (getCursor().moveToFirst()) {
                        do {
                            c += getWritableDb().delete("preapproveds", "id=?", new String[]{DataFormat.longToString(getCursor().getLong(0))} );
                            getWritableDb().delete("preapprovedbssids", "preapprovedid=?", new String[]{DataFormat.longToString(getCursor().getLong(0))});
                        } while (getCursor().moveToNext());
                    }
                    closeCursor();
                }
                getWritableDb().setTransactionSuccessful();
            } catch (Exception e) {
                logError(e);
            } finally {
                try {
                    if (getWritableDb() != null && getWritableDb().inTransaction()) {
                        getWritableDb().endTransaction();
                    }
                } catch (Exception e) { }
				if (c > 0) {
					preapprovedCache = null;
					bssidCache = null;
				}
                endWrite();
            }
        }
        if (notify) {
            dbHelper.getChangeNotifier().notifyChanged();
        }
        if (c > 0) {
            Log.debug("DB Removed preapproved by loc, " + ssid + " (" + Log.mask(latitude.toString() + "," + longitude.toString()) + ")");
        }
    }

    // remove preapprovedsids by editable
    public void removeByEditable(Boolean platformOnly, Boolean sharedOnly) {
        // platformOnly removes USER, LOCKED and HIDDEN records, and sharedOnly removes DEFAULT and
        // SHARED. With both, all five values are removed; with neither, an empty transaction is
        // committed. The notifier fires only when something was deleted.
        Integer c = 0;
        synchronized (getLock()) {
            try {
                beginWrite("removePreapprovedsByEditable");
                getWritableDb().beginTransaction();

                // find and remove ssids
                String apctWhereClause = "";
                if (platformOnly) {
                    apctWhereClause += (apctWhereClause.length() > 0 ? " or " : "") + "(" + "editable" + "=" + Integer.toString(EDITABLE_USER) + " or " + "editable" + "=" + Integer.toString(EDITABLE_LOCKED) + " or " + "editable" + "=" + Integer.toString(EDITABLE_HIDDEN) + ")";
                }
                if (sharedOnly) {
                    apctWhereClause += (apctWhereClause.length() > 0 ? " or " : "") + "(" + "editable" + "=" + Integer.toString(EDITABLE_DEFAULT) + " or " + "editable" + "=" + Integer.toString(EDITABLE_SHARED) + ")";
                }
                if (apctWhereClause.length() > 0) {
                    setCursor(getWritableDb().query("preapproveds", new String[] {"id", "ssid", "latitude", "longitude"}, apctWhereClause, null, null, null, null, null));
                    if (getCursor() != null) {
                        if (getCursor().moveToFirst()) {
                            do {
                                c += getWritableDb().delete("preapproveds", "id=?", new String[]{DataFormat.longToString(getCursor().getLong(0))}); 
                                getWritableDb().delete("preapprovedbssids", "preapprovedid=?", new String[]{DataFormat.longToString(getCursor().getLong(0))});
                            } while (getCursor().moveToNext());
                        }
                        closeCursor();
                    }
                }
                getWritableDb().setTransactionSuccessful();
            } catch (Exception e) {
                logError(e);
            } finally {
                try {
                    if (getWritableDb() != null && getWritableDb().inTransaction()) {
                        getWritableDb().endTransaction();
                    }
                } catch (Exception e) { }
                if (c > 0) {
                    preapprovedCache = null;
                    bssidCache = null;
                }
                endWrite();
            }
        }
        if (c > 0) {
            dbHelper.getChangeNotifier().notifyChanged();
        }
        if (c > 0) {
            Log.debug("DB Removed " + DataFormat.integerToString(c) + " preapproveds");
        }
    }

    // remove by age
    public void removeOlderThan(Long maxDays) {
        // Deletes DEFAULT and SHARED records whose time column is older than maxDays. time is set
        // whenever a row is inserted, so replacing a record restarts its age.
        Integer c = 0;
        // maxDays is a Long, so the product is computed in long arithmetic. 30 days gives 30 *
        // 86,400,000 = 2,592,000,000, which this code treats as milliseconds of Clock.now().
        // Dividing by 1000 then gives seconds to match the time column.
        Long timestamp = (Clock.now() - maxDays * 60 * 1000 * 60 * 24) / 1000;
        synchronized (getLock()) {
            try {
                beginWrite("removePreapprovedsByAge");
                getWritableDb().beginTransaction();

                // look for old preapprovedsids
				setCursor(getWritableDb().query("preapproveds", new String[] {"id", "ssid", "latitude", "longitude"}, "time<" + timestamp.toString() + " and (editable=" + Integer.toString(EDITABLE_DEFAULT) + " or editable=" + Integer.toString(EDITABLE_SHARED) + ")", null, null, null, null, null));
                if (getCursor() != null) {
                    if (getCursor().moveToFirst()) {
                        do {
                            c += getWritableDb().delete("preapproveds", "id=?", new String[]{DataFormat.longToString(getCursor().getLong(0))} );
                            getWritableDb().delete("preapprovedbssids", "preapprovedid=?", new String[]{DataFormat.longToString(getCursor().getLong(0))});
                        } while (getCursor().moveToNext());
                    }
                    closeCursor();
                }
                getWritableDb().setTransactionSuccessful();
            } catch (Exception e) {
                logError(e);
            } finally {
                try {
                    if (getWritableDb() != null && getWritableDb().inTransaction()) {
                        getWritableDb().endTransaction();
                    }
                } catch (Exception e) { }
				if (c > 0) {
					preapprovedCache = null;
					bssidCache = null;
				}
                endWrite();
            }
        }
        if (c > 0) {
            dbHelper.getChangeNotifier().notifyChanged();
        }
        Log.debug("DB Removed " + DataFormat.integerToString(c) + " preapproveds by age older than " + DataFormat.formatTime(timestamp * 1000));
    }
    
    // by expiration
    public void removeExpired() {
        Integer c = 0;
        // expiration is compared with Clock.now() as is, without the division by 1000 used for
        // time, so stored expirations are expected in Clock.now()'s unit. Rows holding 0 are
        // excluded by expiration>0.
        Long timestamp = Clock.now();
        synchronized (getLock()) {
            try {
                beginWrite("removePreapprovedsByExpiration");
                getWritableDb().beginTransaction();

                // look for expired preapprovedids
				setCursor(getWritableDb().query("preapproveds", new String[] {"id", "ssid", "latitude", "longitude"}, "expiration<" + timestamp.toString() + " and expiration>0", null, null, null, null, null));
                if (getCursor() != null) {
                    if (getCursor().moveToFirst()) {
                        do {
                            c += getWritableDb().delete("preapproveds", "id=?", new String[]{DataFormat.longToString(getCursor().getLong(0))} );
                            getWritableDb().delete("preapprovedbssids", "preapprovedid=?", new String[]{DataFormat.longToString(getCursor().getLong(0))});
                        } while (getCursor().moveToNext());
                    }
                    closeCursor();
                }
                getWritableDb().setTransactionSuccessful();
            } catch (Exception e) {
                logError(e);
            } finally {
                try {
                    if (getWritableDb() != null && getWritableDb().inTransaction()) {
                        getWritableDb().endTransaction();
                    }
                } catch (Exception e) { }
				if (c > 0) {
					preapprovedCache = null;
					bssidCache = null;
				}
                endWrite();
            }
        }
        if (c > 0) {
            dbHelper.getChangeNotifier().notifyChanged();
        }
        Log.debug("DB Removed " + DataFormat.integerToString(c) + " preapproveds by expiration");
    }

	/**
	 * Builds log text for records whose name contains ssid, matched case-sensitively, so an empty
	 * ssid matches every record; wifiOnly also skips records with visitedId ≤ 0. The text starts
	 * as " ", so each record line is preceded by "\r\n". A null map gives "null" and an empty map
	 * gives " ". full true writes the shorter line; false adds the masked key and captive, both
	 * limits, sell price and tag, time and updated. A record that throws while being formatted is
	 * left out.
	 */
	public String describeMatches(LinkedHashMap matches, Boolean full, Boolean wifiOnly, String ssid) {
        String descr = " ";
        if (matches != null) {
            if (matches.size() > 0) {
                for (AddressRecord apct : (Collection<AddressRecord>) matches.values()) {
                    if (wifiOnly && apct.visitedId <= 0) {
                        continue;
                    }
					if (apct.name.contains(ssid)) {
						try {
							String bssids = "";
							for (String bssid : (ArrayList<String>) apct.bssids) {
								bssids += (bssids.length() > 0 ? "," : "") + bssid;
							}
							if (full) {
								descr += (descr.length() > 0 ? "\r\n" : "") + "    " + "PREAPPROVED: \"" + apct.ssid + "\" "  + Log.mask(bssids) + " " + apct.id + ";" + apct.name + ";" + Log.mask(apct.address.replace("\r", " ").replace("\n", " ")) + ";" + Log.mask(apct.latitude.toString() + "," + apct.longitude.toString() + "," + apct.accuracy.toString() + "m") + ";" + apct.visitedId;
							} else {
								descr += (descr.length() > 0 ? "\r\n" : "") + "    " + "PREAPPROVED: \"" + apct.ssid + "\" " + Log.mask(bssids) + " " + apct.id + ";" + apct.name + ";" + Log.mask(apct.address.replace("\r", " ").replace("\n", " ")) + ";" + Log.mask(apct.presharedKey) + ";" + Log.mask(apct.captive) + ";" + Log.mask(apct.latitude.toString() + "," + apct.longitude.toString() + "," + apct.accuracy.toString() + "m") + ";" + apct.visitedId + ";" + apct.maxSeconds.toString() + ";" + apct.maxBytes.toString() + ";" + apct.sellPrice.toString() + ";" + apct.sellTag + ";" + apct.time.toString() + ";" + apct.updated.toString();
							}
						} catch (Exception e) {
						}
					}
				}
			}
		} else {
			descr = "null";
		}
		return descr;
	}

    /**
     * One remembered findMatch answer for a BSSID: the record (null for a miss) and the match type
     * it was found with, which findMatch puts back on the shared record.
     */
    static class CacheEntry {
        final String bssid;
        final Integer matchType;
        /**
         * A null record marks a remembered miss, and findMatch then returns null without touching
         * matchType.
         */
        final AddressRecord record;

        CacheEntry(PreapprovedDao dao, String bssid, Integer matchType, AddressRecord record) {
            this.bssid = bssid;
            this.matchType = matchType;
            this.record = record;
        }
    }
}
