/*
 * Keeps the local store of preapproved hotspots, traders and signatures in step with a server, and
 * adds records for the network the device is joined to. Downloads start in two ways: from
 * PollRunnable, which scheduleRefresh posts on the main-thread handler, or from the fetch methods.
 * requestPreapprovals hands requests to the web request layer, PreapprovalTask and
 * ServerRequestTask send them off the main thread, and the process*Response methods parse each
 * reply into the address, trader and signature tables. When a reply reports more pages, its
 * handler queues a follow-up request. Timing and market state live in fields mirrored to
 * preferences, and loadPrefs reads them in once. The static app context set by the constructor is
 * shared by every instance and by the nested runnables and tasks.
 */
package com.telvelix.freedompopwifi;

import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashMap;

import org.json.JSONArray;
import org.json.JSONObject;

public class PreapprovalManager {
    /**
     * Every constructor call assigns this, so the latest context is the one all instances and the
     * static nested classes read.
     */
    static AppContext app = null;

    /**
     * Bound to the main looper, so the poll posted by scheduleRefresh runs on the UI thread
     * whichever thread calls scheduleRefresh.
     */
    Handler handler = new Handler(Looper.getMainLooper());

    /**
     * True until loadPrefs has copied the stored values in; loadPrefs then clears it, so later
     * calls skip the preference reads.
     */
    private Boolean loaded = true;
    /**
     * Time of the last accepted refresh-timer reset, in Clock.now() units. Only setWifiTicks
     * changes it, and the value is persisted.
     */
    private Long wifiTicks = (long)0;
    /**
     * Time of the last poll-started download. checkInsideRegion tests its age when the device has
     * no position fix.
     */
    private Long wifiLastTicks = (long)0;
    /**
     * Time traders were last re-requested from zulu 0. It is package-private and persisted, so the
     * full trader refresh happens at most once per trader ttl, even across restarts.
     */
    Long traderTicks = (long)0;
    /**
     * Largest location accuracy, in the units getAccuracy returns, for which addPreapproved trusts
     * the current position. A geocoded place is also given this value.
     */
    private Long accuracyLimit = (long)100;
    /**
     * addPreapproved looks up a street address only at or below this accuracy. A geocoded place
     * carries 100, and 100 > 40, so no lookup happens for it.
     */
    private Long geocodeAccuracyLimit = (long)40;
    /**
     * A record for the same SSID within this distance, in the units of GeoDistance.distance,
     * counts as already covering the current spot.
     */
    private Long matchDistance = (long)200;
    /**
     * Set once a market probe reply carries a pre object. From then on requestPreapprovals sends
     * one combined market request instead of separate ones.
     */
    private Boolean useMarket = false;
    /**
     * Time of the last market capability probe, persisted so the 30-day spacing survives restarts.
     */
    private Long marketTicks = (long)0;
    /**
     * 30 * 86400 = 2,592,000 is computed as an int and cast, then the long multiply by 1000 gives
     * 2,592,000,000 ms. That product would exceed the int maximum of 2,147,483,647 if it were
     * computed before the cast.
     */
    private Long marketTtl = (long)(30 * 86400) * 1000;
    /**
     * Sent as the descriptive flag of combined market requests, and persisted by setDescriptive.
     */
    private Boolean descriptive = false;

    /**
     * A single instance, so removeCallbacks in scheduleRefresh can cancel a pending run before
     * posting again.
     */
    private Runnable retryTask = new PollRunnable(this);

    Runnable refreshTask = new RefreshRunnable(this);

    /**
     * Stores the context in the class-wide static field; a failure is logged rather than thrown.
     */
    public PreapprovalManager(
            AppContext appContext) {
        try {
            app = appContext;
        }
        catch (Exception ex) {
            Log.error(ex);
        }
    }

    /**
     * Copies the persisted timing and market settings into the fields, only on the first call. The
     * getters call it, but the setters and requestPreapprovals read the fields directly, so until
     * it has run they work with the defaults above. For the boolean and market keys the current
     * field value is the fallback, so a missing key leaves the field as it was.
     */
    public void loadPrefs() {
        if(loaded) {
            wifiTicks = app.getPreferences().getLong("PreapprovedWifiTicks", 0L);
            wifiLastTicks = app.getPreferences().getLong("PreapprovedWifiLastTicks", 0L);
            traderTicks = app.getPreferences().getLong("PreapprovedWifiTraderTicks", 0L);
            useMarket = app.getPreferences().getBoolean("PreapprovedUseMarket", useMarket);
            marketTicks = app.getPreferences().getLong("PreapprovedUseMarketTicks", marketTicks);
            descriptive = app.getPreferences().getBoolean("PreapprovedDescriptive", descriptive);
            loaded = false;
        }
    }

    public void setUseMarket(Boolean UseMarket) {
        // Compares by value, so a different Boolean object with the same value writes nothing. The
        // preference is only written and committed when the value really changes.
        if(!useMarket.equals(UseMarket)) {
            useMarket = UseMarket;
            app.getPreferences().putBoolean("PreapprovedUseMarket", useMarket);
            app.getPreferences().commit();
        }
    }

    public void setDescriptive(Boolean Descriptive) {
        // Same change-only write as setUseMarket.
        if(!descriptive.equals(Descriptive)) {
            descriptive = Descriptive;
            app.getPreferences().putBoolean("PreapprovedDescriptive", descriptive);
            app.getPreferences().commit();
        }
    }

    public Long getWifiTicks() {
        loadPrefs();

        return wifiTicks;
    }

    public Long getWifiLastTicks() {
        loadPrefs();

        return wifiLastTicks;
    }

    /**
     * Unless Force is set, the new value is taken only when the stored one is at least 28,800,000
     * ms old. For example, with a value stored at 09:00, a call at 16:59 is ignored and a call at
     * 17:00 is saved.
     */
    public void setWifiTicks(
            Long Ticks,
            Boolean Force) {
        if(Force || wifiTicks <= (Clock.now() - 28800000)) { // Reset refresh timer once per 8 hour block
            wifiTicks = Ticks;

            app.getPreferences().putLong("PreapprovedWifiTicks", wifiTicks);
            app.getPreferences().commit();
        }
    }

    /**
     * Unlike setWifiTicks, this always overwrites and commits. PollRunnable calls it right after
     * starting each download.
     */
    public void setWifiLastTicks(Long Ticks) {
        wifiLastTicks = Ticks;

        app.getPreferences().putLong("PreapprovedWifiLastTicks", wifiLastTicks);
        app.getPreferences().commit();
    }

    /**
     * Wraps the single BSSID into the list form used by addHotspotWithBssids. An empty Bssid gives
     * an empty list rather than a list holding an empty string, and Bssid must not be null because
     * length() is called on it.
     */
    public Long addHotspot(Integer Editable, String Name, String Address, String Url,
                           Boolean Fixed, String Bssid, String Ssid, String Key, String Capabilities, Double Latitude, Double Longitude,
                           Long LatLngTicks, Long Range, Integer Display, Long MinSessionElapsed,
                           Long MinSessionBytes, Long MaxSessionElapsed, Long MaxSessionBytes,
                           Float BuyPerElapsed, String BuyTag, Long BuyPerId, Float SellPerElapsed,
                           String SellTag, Long SellPerId, Long OriginId, Long ZuluTicks, Boolean Approved) {
        ArrayList<String> bssids = new ArrayList<String>();

        // Add bssid if not empty
        if(Bssid.length() > 0)
            bssids.add(Bssid);

        return addHotspotWithBssids(Editable, Name, Address, Url, Fixed, bssids, Ssid, Key, Capabilities, Latitude, Longitude, LatLngTicks, Range,
                Display, MinSessionElapsed, MinSessionBytes, MaxSessionElapsed, MaxSessionBytes, BuyPerElapsed, BuyTag, BuyPerId, SellPerElapsed,
                SellTag, SellPerId, OriginId, ZuluTicks, Approved);
    }

    /**
     * Builds the full BSSID list for one hotspot, writes the record with insertOrReplace, calls
     * refresh on the table and returns the id from insertOrReplace. The caller's Bssids list is
     * extended in place. BSSIDs are merged in from a matching stored record. If any of the BSSIDs
     * or the SSID is currently visible, the connected BSSID and scanned BSSIDs with the same SSID
     * are added too.
     */
    public Long addHotspotWithBssids(Integer Editable, String Name, String Address, String Url,
                                     Boolean Fixed, ArrayList<String> Bssids, String Ssid, String Key, String Capabilities, Double Latitude, Double Longitude,
                                     Long LatLngTicks, Long Range, Integer Display, Long MinSessionElapsed,
                                     Long MinSessionBytes, Long MaxSessionElapsed, Long MaxSessionBytes,
                                     Float BuyPerElapsed, String BuyTag, Long BuyPerId, Float SellPerElapsed,
                                     String SellTag, Long SellPerId, Long OriginId, Long ZuluTicks, Boolean Approved) {
        // Only the first BSSID is used to look up an existing record; an empty list passes an
        // empty string.
        String bssid = (Bssids.size() > 0) ? Bssids.get(0) : "";

        // Combine lists of multiple address bssids into one record
        AddressRecord rec = app.getAddressTable().findMatch(bssid, Ssid, Latitude, Longitude, (long)100);
        // The case-insensitive checks here and below keep one entry per MAC, even when the table
        // and the scan differ in letter case.
        if(rec != null) {
            // Add bssids from existing record if not already in collection
            for(String mac: rec.bssids)
                if(!app.getListUtil().containsIgnoreCase(Bssids, mac))
                    Bssids.add(mac);
        }

        // Combine unique bssids from preapproved and open hotspots
        if(app.getWifiHelper().isAnyVisible(Bssids, Ssid)) {
            // The current connection counts only when its SSID equals this hotspot's SSID,
            // ignoring case.
            if(Ssid.equalsIgnoreCase(app.getWifiHelper().getSsid()) && !app.getListUtil().containsIgnoreCase(Bssids, app.getWifiHelper().getBssid())) {
                Bssids.add(app.getWifiHelper().getBssid());
            }

            // Loop known hotspot list and add any bssid that matches ssid
            ArrayList<KnownBssid> Hotspots = app.getWifiHelper().getScanEntries(false);
            // Every scan entry with the same SSID, ignoring case, adds its BSSID once.
            for(KnownBssid kb : Hotspots) {
                if(Ssid.equalsIgnoreCase(kb.ssid)) {
                    if(!app.getListUtil().containsIgnoreCase(Bssids, kb.bssid)) {
                        Bssids.add(kb.bssid);
                    }
                }
            }
        }

        Log.info("APP Add BSSIDs: " + TextUtils.join(", ", Bssids.toArray(new String[Bssids.size()])));

        Long addressId = app.getAddressTable().insertOrReplace(Editable, Name, Address, Url, Fixed, Bssids, Ssid, Key, Capabilities, Latitude, Longitude,
                LatLngTicks, Range, Display, MinSessionElapsed, MinSessionBytes, MaxSessionElapsed,
                MaxSessionBytes, BuyPerElapsed, BuyTag, BuyPerId, SellPerElapsed, SellTag, SellPerId,
                OriginId, ZuluTicks, Approved);

        app.getAddressTable().refresh();

        return addressId;
    }

    /**
     * Records the joined network as preapproved, storing services as its sell tag; nothing happens
     * when not associated. At most one record is added. A valid position with no same-SSID record
     * within matchDistance gets a located record; otherwise an unlocated record at 0,0 is added if
     * none exists yet for this SSID. Any exception is logged and swallowed.
     */
    public void addPreapproved(String services) {
        try {
            if(app.getWifiHelper().isAssociated()) {
                String bssid = app.getWifiHelper().getBssid();
                String ssid = app.getWifiHelper().getSsid();
                Double lat = app.getLocation().getLatitude();
                Double lng = app.getLocation().getLongitude();
                Long acc = app.getLocation().getAccuracy();
                String name = "", address = "";
                // A position is valid when it is not exactly 0,0 and its accuracy is at most
                // accuracyLimit. For example, accuracy 150 makes it invalid, so only the 0,0
                // record can be added.
                Boolean near = false, valid = ((lat != 0.0) || (lng != 0.0)) && (acc <= accuracyLimit), origin = false;

                // Search for an existing preapproval hotspot
                for(AddressRecord rec : ((LinkedHashMap<Long, AddressRecord>) app.getAddressTable().getAll()).values()) {
                    if(rec.ssid.equalsIgnoreCase(ssid)) {
                        if ((rec.latitude == 0) && (rec.longitude == 0)) {
                            origin = true;

                            // Stop searching once both kinds are found
                            if(near) {
                                break;
                            }
                        } else if (valid && (GeoDistance.distance(rec.latitude, rec.longitude, lat, lng) <= matchDistance)) {
                            near = true;

                            if(origin) {
                                break;
                            }
                        }
                    }
                }

                // Capitalises only the first character: "cafe" becomes "Cafe". A one-character
                // SSID is uppercased whole, and an empty one stays empty.
                if(ssid.length() > 1)
                    name = ssid.substring(0, 1).toUpperCase() + ssid.substring(1);
                else
                    name = ssid.toUpperCase();

                // Use geocode location if available
                if(app.getFeatures().isEnabled(122)) {
                    // A found place replaces the name, address and position, and sets the accuracy
                    // to accuracyLimit. The place then counts as valid even when the device's own
                    // fix was not.
                    GeoMatch approved = app.getLocation().findPlace(ssid);

                    if(approved != null) {
                        name = approved.name;
                        address = approved.address;
                        lat = approved.latitude;
                        lng = approved.longitude;
                        acc = accuracyLimit;
                        valid = true;
                    }
                }

                // Add nearby hotspot if current location is valid
                if(valid && !near) {
                    Log.info("APP Add specific preapproved at location");

                    // Find address when none is known and location is accurate
                    if((address.length() == 0) && (acc <= geocodeAccuracyLimit)) {
                        address = app.getLocation().getAddress(lat, lng);
                    }

                    // Add near hotspot record
                    addHotspot(PreapprovedDao.EDITABLE_DEFAULT, name, address, "",
                            true, bssid, ssid, "", "", lat, lng, acc, (long) 0,
                            PreapprovedDao.BUY_ONCE, (long) 0, (long) 0, (long) 0, (long) 0, (float) 0.0,
                            "", (long) 0, (float) 0.0, services, Long.MAX_VALUE, (long) 0, (long) 0, true);

                    // Notify hotspot approved
                    WifiEventDispatcher.dispatchDownloaded(1);
                }
                else if(!origin) {
                    // Reached when the position is invalid, or when a same-SSID record is already
                    // near. The record is added only if no 0,0 record for this SSID exists, and it
                    // carries no BSSID.
                    Log.info("APP Add default preapproved at origin");

                    // Add default hotspot record
                    addHotspot(PreapprovedDao.EDITABLE_DEFAULT, name, "", "", true,
                            "", ssid, "", "", (double) 0, (double) 0, (long) 0, (long) 0, PreapprovedDao.BUY_ONCE,
                            (long) 0, (long) 0, (long) 0, (long) 0, (float) 0, "", (long) 0,
                            (float) 0.0, services, Long.MAX_VALUE, (long) 0, (long) 0, true);
                }
            }
        }
        catch (Exception ex) {
            Log.error("APP Unable to add preapproved", ex);
        }
    }

    /**
     * Decides whether a download can be skipped. With a known position, the newest editable record
     * whose range covers it is chosen, and if none covers it the answer is false. Otherwise an age
     * test decides: the chosen record's time is checked against feature 76. With no fix, the last
     * poll time is checked against feature 75 instead.
     */
    public Boolean checkInsideRegion() {
        Boolean result = false;
        Double lat = app.getLocation().getLatitude();
        Double lng = app.getLocation().getLongitude();
        AddressRecord rec = null;

        if((lat != 0.0) || (lng != 0.0)) {
            ArrayList<AddressRecord> regions = app.getAddressTable().getEditable();

            for (AddressRecord reg : regions) {
                // The rec.time < reg.time test keeps the latest of overlapping regions; two
                // covering regions with times 100 and 200 leave the one at 200. The regions
                // written by the response handlers store range as requested km * 1000.
                if ((GeoDistance.distance(lat, lng, reg.latitude, reg.longitude) <= reg.range) && ((rec == null) || (rec.time < reg.time)))
                    rec = reg;
            }
        }

        // Only a known position with no covering region fails here. An unknown position, exactly
        // 0,0, always goes on to the age test.
        if((rec == null) && ((lat != 0.0) || (lng != 0.0))) {
            Log.info("APP Not inside region");
        }
        else {
            // rec.time is multiplied by 1000 to match Clock.now() units; wifiLastTicks is already
            // in those units.
            Long ticks = (rec != null) ? rec.time.longValue() * 1000L : getWifiLastTicks();
            Long maxAge = (rec != null) ? app.getFeatures().getLong(76) :
                    app.getFeatures().getLong(75);

            // The data counts as fresh when it is no older than maxAge. For example, maxAge
            // 3,600,000 with now at 10,000,000 accepts ticks of 6,400,000 or later.
            if (ticks >= (Clock.now() - maxAge)) {
                if (rec == null)
                    Log.info("APP Inside unknown region");
                else
                    Log.info("APP Inside existing region: " + rec.time.toString() + " " +
                            Log.mask(rec.latitude.toString() + "," + rec.longitude.toString()));

                result = true;
            }
            else {
                if (rec == null)
                    Log.info("APP Inside old unknown region, " +
                            DataFormat.formatDateTime(ticks, false) + " is older than " + DataFormat.formatElapsed(maxAge, false));
                else
                    Log.info("APP Inside old existing region, " +
                            DataFormat.formatDateTime(ticks, false) + " is older than " + DataFormat.formatElapsed(maxAge, false));
            }
        }

        return result;
    }

    /**
     * Builds the first step on the calling thread: segment 1, an incremental trader update and no
     * existing list. Nothing here sends the requests; startPendingRequests does.
     */
    public void fetchPreapprovals(
            Double lat,
            Double lng,
            Long acc,
            Integer ran) {
        requestPreapprovals(lat, lng, acc, ran, 1, true, false, null);
    }

    /**
     * Hands one download step to the web request layer. With useMarket, a single combined market
     * request covers hotspots, traders and signatures, and segment, existing, traderOnly and
     * traderClear are ignored. Otherwise it may send a market probe, a hotspot page request, and
     * trader and signature requests. Later pages come from processPreapprovalResponse with both
     * trader flags false, so traders are asked for only once per download.
     */
    final void requestPreapprovals(
            Double lat,
            Double lng,
            Long acc,
            Integer ran,
            Integer segment,
            Boolean traderOnly,
            Boolean traderClear,
            JSONArray existing) {
        // An accuracy of 0 is sent as 10000 rather than 0.
        Long accuracy = (acc == 0) ? 10000 : acc;

        // Process market requests
        if(useMarket) {
            // Each ttl is the difference of two feature values, computed the same way as the ttls
            // of the separate requests below.
            Long preapprovedTtl = app.getFeatures().getLong(106) - app.getFeatures().getLong(111);
            Long traderTtl = app.getFeatures().getLong(107) - app.getFeatures().getLong(112);

            // All three next positions are 0 here. Follow-ups issued by processMarketResponse
            // carry the server's next values instead.
            app.getWebRequests().requestMarket(descriptive, lat, lng, accuracy, null, preapprovedTtl, ran, (long) 0, 0, null, traderTtl, (long)0, 0, (long)0, 0);
        }
        else {
            // Request market capabilities once per marketTtl
            if (marketTicks.longValue() < (Clock.now() - marketTtl)) {
                marketTicks = Clock.now();
                app.getPreferences().putLong("PreapprovedUseMarketTicks", marketTicks);
                app.getPreferences().commit();

                // A probe with zero position and -1 in every next slot. processMarketResponse
                // turns useMarket on if its reply holds a pre object.
                app.getWebRequests().requestMarket(true, (double) 0, (double) 0, (long) 0, null, (long) 0, 0, (long) 0, -1, null, (long) 0, (long) 0, -1, (long) 0, -1);
            }

            // Request preapproved hotspots when the location is known
            if((lat != 0.0) || (lng != 0.0)) {
                Long ttl = app.getFeatures().getLong(106) -
                        app.getFeatures().getLong(111);

                // The feature 106 ttl is computed the same way as for market requests; segment and
                // existing pass the page number and cur list through.
                app.getWebRequests().requestPreapproved(lat, lng, accuracy, ran, ttl, segment, existing);
            }

            // Process trader requests
            if (traderClear) {
                app.getWebRequests().requestTraders((long) 0);
            } else if (traderOnly) {
                Long zuluTicks = app.getTraderTable().getTraderZuluTicks();

                // For example, a difference of 7 gives 604,800,000 ms.
                Long ttl = (app.getFeatures().getLong(107) -
                        app.getFeatures().getLong(112)) * 86400000; // (days to milliseconds);

                // Reset local zulu ticks to refresh all traders once per ttl
                if (traderTicks < (Clock.now() - ttl)) {
                    Log.info("Refresh all traders: " + traderTicks.toString() + " < " + Long.toString(Clock.now() - ttl));

                    zuluTicks = (long) 0;
                    traderTicks = Clock.now();

                    app.getPreferences().putLong("PreapprovedWifiTraderTicks", traderTicks);
                    app.getPreferences().commit();
                }

                app.getWebRequests().requestTraders(zuluTicks);
                // Signatures are requested from the signature table's newest zulu, whether or not
                // the trader refresh was a full one.
                app.getWebRequests().requestSignatures(app.getSignatureTable().getSignatureZuluTicks());
            }
        }
    }

    /**
     * Runs requestPreapprovals and then startPendingRequests on a PreapprovalTask started with
     * execute(). An exception while starting the task is only logged.
     */
    public void fetchPreapprovalsAsync(
            Double lat,
            Double lng,
            Long acc,
            Integer ran,
            Integer segment,
            Boolean traderOnly,
            Boolean traderClear,
            JSONArray existing) {
        try {
            new PreapprovalTask(this, lat, lng, acc, ran, segment, traderOnly, traderClear, existing)
                    .execute();
        }
        catch(Exception ex) {
            Log.error(ex);
        }
    }

    /**
     * Cancels any pending poll first, so at most one is queued and each call restarts the delay.
     * interval is in milliseconds, as postDelayed expects.
     */
    public void scheduleRefresh(Long interval) {
        handler.removeCallbacks(retryTask);
        handler.postDelayed(retryTask, interval);
    }

    /**
     * Starts a ServerRequestTask only when at least one of the four request kinds is waiting. On
     * API 11 and later it runs on THREAD_POOL_EXECUTOR, so it does not wait behind the calling
     * PreapprovalTask on the default serial executor.
     */
    public void startPendingRequests() {
        try {
            if (app.getWebRequests().hasPreapprovalRequest() ||
                    app.getWebRequests().hasTraderRequest() ||
                    app.getWebRequests().hasSignatureRequest() ||
                    app.getWebRequests().hasMarketRequest()) {
                AsyncTask request = new ServerRequestTask(this);

                if (android.os.Build.VERSION.SDK_INT >= 11)
                    request.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
                else
                    request.execute();
            }
        }
        catch(Exception ex) {
            Log.error(ex);
        }
    }

    /**
     * Takes one waiting preapproval reply and applies it. On mid 1000 it asks for the next page if
     * any, removes expired records, merges the returned hotspots and records the region on page 1.
     * After the last page it prunes old records and may start a scan. Returns false only when no
     * reply was waiting; otherwise finally makes it true even if parsing throws, which keeps
     * ServerRequestTask draining replies.
     */
    public Boolean processPreapprovalResponse() {
        Boolean result = false;
        ServerResponse server = app.getWebRequests().takePreapprovalResponse();

        if(server != null) {
            try {
                if(server.response.length() == 0) {
                    Log.info("APP Preapproval request: No response from server");
                }
                else {
                    Log.info("APP Processing preapproval response");

                    // The sent request body is parsed back to recover the position, accuracy,
                    // range and cur list that the next-page request and the region record reuse;
                    // loc and ran must be present.
                    JSONObject requestBody = app.getWebRequests().parseJson(server.request.body);
                    JSONObject requestLocation = requestBody.getJSONObject("loc");
                    Double requestLatitude = requestLocation.getDouble("lat");
                    Double requestLongitude = requestLocation.getDouble("lng");
                    Long requestAccuracy = requestLocation.getLong("acc");
                    Integer requestRange = requestBody.getInt("ran");
                    JSONArray requestPoiArray = requestBody.optJSONArray("cur");

                    // Convert server response to json object
                    JSONObject jsonObj = app.getWebRequests().parseJson(server.response);

                    // Check if successful response
                    if(jsonObj.getLong("mid") != 1000) {
                        Log.info("APP Preapproval response: " + jsonObj.getString("mes"));
                    }
                    else { // Process hotspot records
                        // The defaults 1, 1 and 0 make a reply without seg a single page, since 1
                        // < 0/1 + 1 is false. No further page is requested, and the last-page
                        // steps run.
                        Integer indexDownVal = 1, pageDownVal = 1, pageMaxVal = 0;

                        // Read download info
                        JSONObject downObj = jsonObj.optJSONObject("seg");

                        // Paging fields
                        if(downObj != null) {
                            indexDownVal = downObj.optInt("cur", 1);
                            pageDownVal = downObj.optInt("siz", 1);
                            pageMaxVal = downObj.optInt("max", 0);
                        }

                        // Download next page if necessary
                        if(indexDownVal < ((pageMaxVal / pageDownVal) + 1)) {
                            // The follow-up is queued before this page is stored and is sent on
                            // the next round of ServerRequestTask's outer loop.
                            requestPreapprovals(requestLatitude, requestLongitude, requestAccuracy,
                                    requestRange, indexDownVal + 1, false, false, requestPoiArray);
                        }

                        // Notify listeners of download progress
                        if(indexDownVal > 0) {
                            WifiEventDispatcher.dispatchDownloading(requestLatitude, requestLongitude,
                                requestRange, indexDownVal, pageDownVal, pageMaxVal);
                        }

                        // Process expired hotspots
                        JSONArray expObj = jsonObj.optJSONArray("rem");

                        if(expObj != null) {
                            // rem holds object ids, and every record with a matching objectId is
                            // removed, including several records that share one id.
                            Integer ri, countExp = expObj.length();

                            if(countExp > 0) {
                                Long ticks;
                                String indExpString;
                                Integer indExp = 0;
                                LinkedHashMap<Long, AddressRecord> records;

                                indExpString = "";

                                // Get a list of current locations
                                records = app.getAddressTable().getAll();

                                // Process each expired record
                                for (ri = 0; ri < countExp; ri++) {
                                    ticks = expObj.getLong(ri);

                                    // Find and delete current location if match exists
                                    for (AddressRecord rec : records.values()) {
                                        if(rec.objectId.equals(ticks)) {
                                            indExp++;
                                            indExpString += ((indExpString.length() > 0) ? ", " : "") + ticks.toString();

                                            // The second argument is true only while handling the
                                            // last id of the list.
                                            app.getAddressTable().removeById(rec.id, ri == (countExp - 1));
                                        }
                                    }
                                }

                                if(indExpString.length() > 0) {
                                    Log.info("APP Preapproval response: " + indExp.toString() + " hotspots removed - " + indExpString);
                                }
                            }
                        }

                        // Process hotspot records
                        JSONArray recObj = jsonObj.getJSONArray("wif");

                        // wif is required. A reply without it throws after the expired records
                        // above are already removed, and nothing from this page is merged.
                        Integer ri, countRec = recObj.length();
                        Log.info("APP Preapproval response: " + countRec.toString() + " hotspots returned");

                        LinkedHashMap<Long, AddressRecord> indexed = new LinkedHashMap<>();
                        JSONObject properties;
                        JSONObject buyObj, selObj;
                        JSONArray macArray;

                        // Loop property objects for preapproved hotspot definition
                        for (ri = 0; ri < countRec; ri++) {
                            properties = recObj.getJSONObject(ri);

                            AddressRecord rec = app.getAddressTable().createPreapproved();

                            // nam, add, sid, lat, lng, buy, sel and zul are required. One missing
                            // key throws and drops the whole page, because merging happens only
                            // after the loop.
                            rec.name = properties.getString("nam");
                            rec.address = properties.getString("add");
                            rec.fixed = properties.optBoolean("fix", true);
                            macArray = properties.optJSONArray("bids");

                            if(macArray != null) {
                                for (int jindex = 0; jindex < macArray.length(); jindex++) {
                                    rec.bssids.add(macArray.getString(jindex));
                                }
                            }

                            rec.ssid = properties.getString("sid");
                            rec.presharedKey = properties.optString("key", "");
                            // A non-empty xkey is decrypted and replaces the plain key; xcap does
                            // the same for cap.
                            if(properties.optString("xkey", "").length() > 0) {
                                rec.presharedKey = CipherUtil.decrypt(properties.getString("xkey"));
                            }
                            rec.captive = properties.optString("cap", "");
                            if(properties.optString("xcap", "").length() > 0) {
                                rec.captive = CipherUtil.decrypt(properties.getString("xcap"));
                            }
                            rec.latitude = properties.getDouble("lat");
                            rec.longitude = properties.getDouble("lng");
                            // Downloaded records always get accuracy 0.
                            rec.accuracy = 0L;
                            rec.range = properties.optLong("ran", 0);
                            rec.display = properties.optInt("dis", PreapprovedDao.BUY_NONE);
                            rec.maxSeconds = properties.optLong("mse", 0L);
                            rec.maxBytes = properties.optLong("mby", 0L);

                            buyObj = properties.getJSONObject("buy");
                            rec.buyPolicy = buyObj.getLong("pid");
                            rec.buyPrice = (float) (buyObj.getDouble("pay"));
                            rec.buyTag = buyObj.getString("tag");

                            selObj = properties.getJSONObject("sel");
                            rec.sellPolicy = selObj.getLong("pid");
                            rec.sellPrice = (float) (selObj.getDouble("pay"));
                            rec.sellTag = selObj.getString("tag");

                            rec.updated = properties.getLong("zul");
                            rec.objectId = properties.optLong("oid", 0L);

                            // Keys 0, 1, 2 and so on follow the reply order, so the LinkedHashMap
                            // hands records to addAll in that order.
                            indexed.put((long) indexed.size(), rec);
                        }

                        // Merge records
                        app.getAddressTable().addAll(indexed, true);

                        // Record the requested region on the first page
                        if(indexDownVal == 1) {
                            // Check if record exists at same location
                            ArrayList<AddressRecord> sameRegions = new ArrayList<>();
                            // Any editable record whose range equals requestRange * 1000 and lies
                            // within 200 of the request centre is replaced. For example, ran 16
                            // matches range 16000, and the new record is named REGION16.
                            // checkInsideRegion later scans this same editable list.
                            ArrayList<AddressRecord> regions = app.getAddressTable().getEditable();

                            for(AddressRecord rec : regions) {
                                if((rec.range.longValue() == (requestRange.intValue() * 1000L)) &&
                                        (GeoDistance.distance(rec.latitude, rec.longitude, requestLatitude, requestLongitude) <= 200))
                                    sameRegions.add(rec);
                            }

                            if(sameRegions.size() > 0) {
                                Log.info("Regions exist at same location");

                                // Delete region at same location and range
                                for(AddressRecord rec : sameRegions)
                                    app.getAddressTable().removeById(rec.id, false);
                            }

                            // Insert region at current location and range
                            app.getAddressTable().addPreapproved(PreapprovedDao.EDITABLE_SHARED, "", "", "", false, "", "REGION" + requestRange.toString(),
                                    "", "", requestLatitude, requestLongitude, 0L, ((long) requestRange) * 1000L,
                                    PreapprovedDao.BUY_METERED, (long)0, (long)0, (long)0, (long)0, (float)0, "",
                                    (long)0, (float)0, "", Long.MAX_VALUE, (long)0, (long)0, false);
                        }

                        // Notify listeners hotspots downloaded
                        WifiEventDispatcher.dispatchDownloaded(countRec);

                        // Reset refresh timer after last download call
                        if(indexDownVal >= ((pageMaxVal / pageDownVal) + 1)) {
                            // Runs only on the last page, so all pages of this download are merged
                            // before records older than feature 106's age are pruned.
                            app.getAddressTable().removeOlderThan(app.getFeatures().getLong(106));

                            // Start meter if hotspots returned, not connected and not running
                            if((countRec > 0) && !app.getWifiHelper().isConnected() && !app.getWifiHelper().isScanning()) {
                                app.getWifiHelper().startScan();
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log.error(ex);
            } finally {
                result = true;
            }
        }

        return result;
    }

    /**
     * Takes one waiting trader reply, builds a TraderInfo for each entry of tra and merges them.
     * It then notifies listeners with a count of 0 and resets the trader refresh with feature 107,
     * even for an empty list. Returns false only when nothing was waiting; once a reply is taken
     * the result is true, even on error.
     */
    public Boolean processTraderResponse() {
        Boolean result = false;
        ServerResponse server = app.getWebRequests().takeTraderResponse();

        if(server != null) {
            JSONObject jsonObj;

            try {
                if (server.response.length() == 0) {
                    Log.info("APP Trader request: No response from server");
                } else {
                    // Convert server response to json object
                    jsonObj = app.getWebRequests().parseJson(server.response);

                    // Check if successful response
                    if(jsonObj.getLong("mid") != 1000) {
                        Log.info("APP Trader response: " + jsonObj.getString("mes"));
                    }
                    else {
                        // Process trader records
                        Log.info("APP Processing trader response");
                        JSONArray traObj = jsonObj.getJSONArray("tra");

                        Integer ri, countTrd = traObj.length();
                        Log.info("APP Trader response: " + countTrd.toString() + " traders returned");

                        JSONObject properties;
                        JSONObject wawObj, conObj, disObj;
                        ArrayList<TraderInfo> traders = new ArrayList<>();

                        // Loop property objects for trader definition
                        for (ri = 0; ri < countTrd; ri++) {
                            properties = traObj.getJSONObject(ri);

                            TraderInfo tinfo = app.getTraderTable().newTrader();

                            tinfo.originId = properties.optLong("oid", 0L);
                            // zul, nam, tag, rgb and not are required here. A missing one throws,
                            // and no trader from this reply is merged.
                            tinfo.zuluTicks = properties.getLong("zul");
                            tinfo.name = properties.getString("nam");
                            tinfo.tag = properties.getString("tag");

                            // Set color if given, else icon
                            if(properties.getString("rgb").length() > 0) {
                                tinfo.icon = "";
                                tinfo.color = Color.parseColor(properties.getString("rgb"));
                            }
                            else {
                                tinfo.icon = properties.getString("icn");
                                tinfo.color = 0xFF808080;
                            }

                            // Servicer attributes
                            tinfo.terms = properties.optString("ter", "");

                            tinfo.notice = properties.getString("not");
                            tinfo.capabilities = properties.optString("cap", "");
                            if(properties.optString("xcap", "").length() > 0) {
                                tinfo.capabilities = CipherUtil.decrypt(properties.getString("xcap"));
                            }

                            wawObj = properties.optJSONObject("waw");
                            if(wawObj != null) {
                                tinfo.wirelessCommon = wawObj.optInt("com", 0) == 1;
                                tinfo.wirelessBssid = wawObj.optString("bid", "");
                                // Inside waw only sid is required; the other wireless fields fall
                                // back to empty, false or 0.
                                tinfo.wirelessSsid = wawObj.getString("sid");
                                // xkey takes precedence over key. With neither, wirelessKey keeps
                                // whatever newTrader gave it.
                                if(wawObj.optString("xkey", "").length() > 0) {
                                    tinfo.wirelessKey = CipherUtil.decrypt(wawObj.getString("xkey"));
                                }
                                else if(wawObj.optString("key", "").length() > 0) {
                                    tinfo.wirelessKey = wawObj.getString("key");
                                }
                                tinfo.wirelessSecurity = wawObj.optString("sec", "");

                                // Wireless connect attribute
                                tinfo.connectDbm = wawObj.optInt("dbm", 0);
                            }
                            else {
                                tinfo.wirelessCommon = false;
                                tinfo.wirelessBssid = tinfo.wirelessSsid = tinfo.wirelessKey = tinfo.wirelessSecurity = "";

                                // Wireless connect attribute
                                tinfo.connectDbm = 0;
                            }

                            conObj = properties.optJSONObject("con");
                            // con supplies the connect level only when waw gave 0. For example,
                            // waw dbm -70 is kept over con dbm -80.
                            if(conObj != null && tinfo.connectDbm == 0) {
                                // Default connect attribute
                                tinfo.connectDbm = conObj.optInt("dbm", 0);
                            }

                            disObj = properties.optJSONObject("dis");
                            // Either branch sets all four disconnect fields, so none keeps a value
                            // from newTrader.
                            if(disObj != null) {
                                // Disconnect alert attributes
                                tinfo.disconnectDbm = disObj.optInt("dbm", 0);
                                tinfo.disconnectLink = disObj.optInt("lin", 0);
                                tinfo.disconnectThreshold = disObj.optLong("thr", 0L);
                                tinfo.disconnectNoise = disObj.optBoolean("noi", true);
                            }
                            else {
                                // Default values
                                tinfo.disconnectDbm = 0;
                                tinfo.disconnectLink = 0;
                                tinfo.disconnectThreshold = 0L;
                                tinfo.disconnectNoise = true;
                            }

                            traders.add(tinfo);
                        }

                        // mergeTraders is skipped for an empty list, but the dispatch and the
                        // refresh reset below still run.
                        if (traders.size() > 0) {
                            app.getTraderTable().mergeTraders(traders);
                        }

                        // Notify listeners traders downloaded
                        WifiEventDispatcher.dispatchDownloaded(0);

                        // Reset refresh timer
                        app.getTraderTable().resetTraderRefresh(app.getFeatures().getLong(107));
                    }
                }
            }
            catch (Exception ex) {
                Log.error(ex);
            } finally {
                result = true;
            }
        }

        return result;
    }

    /**
     * Same pattern for signatures: each number in sigs becomes a Signature, and the batch is
     * merged into the signature table. A success reply without sigs is logged and changes nothing.
     * Returns false only when no reply was waiting.
     */
    public Boolean processSignatureResponse() {
        Boolean result = false;
        ServerResponse server = app.getWebRequests().takeSignatureResponse();

        if(server != null) {
            JSONObject jsonObj;

            try {
                if (server.response.length() == 0) {
                    Log.info("APP Signature request: No response from server");
                } else {
                    Log.info("APP Processing signature response");

                    // Convert server response to json object
                    jsonObj = app.getWebRequests().parseJson(server.response);

                    // Check if successful response
                    if (jsonObj.getLong("mid") != 1000) {
                        Log.info("APP Signature response: " + jsonObj.getString("mes"));
                    } else {
                        // Process signature records
                        JSONArray sigObj = jsonObj.optJSONArray("sigs");

                        if (sigObj != null) {
                            Integer ri, countSig = sigObj.length();
                            Log.info("APP Signature response: " + countSig.toString() + " signatures returned");

                            ArrayList<Signature> signatures = new ArrayList<>();

                            // Loop signature values
                            for (ri = 0; ri < countSig; ri++) {
                                Signature signature = app.getSignatureTable().newSignature();

                                // getLong throws on a non-numeric entry, which drops the whole
                                // reply before the merge.
                                signature.value = sigObj.getLong(ri);

                                signatures.add(signature);
                            }

                            if (signatures.size() > 0) {
                                app.getSignatureTable().mergeSignatures(signatures);
                            }
                        }
                        else {
                            Log.info("APP Signature response: no signatures returned");
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log.error(ex);
            } finally {
                result = true;
            }
        }

        return result;
    }

    /**
     * Handles one combined market reply. It first turns useMarket on after a probe reply
     * containing pre. It then applies removals and additions from the pre, tra and sig sections.
     * It asks for the next part while any next value is positive, and reports the downloaded
     * count. Once useMarket is on, a reply missing any of the three sections throws at that point.
     * Returns false only when no reply was waiting.
     */
    public Boolean processMarketResponse() {
        Boolean result = false;
        ServerResponse server = app.getWebRequests().takeMarketResponse();

        if(server != null) {
            JSONObject jsonObj;

            try {
                if (server.response.length() == 0) {
                    Log.info("APP Market request: No response from server");
                } else {
                    Log.info("APP Processing market response");

                    // The sent request body supplies the position, range and paging parameters for
                    // the region record and the follow-up request.
                    JSONObject requestBody = app.getWebRequests().parseJson(server.request.body);

                    // Convert server response to json object
                    jsonObj = app.getWebRequests().parseJson(server.response);

                    // Check if successful response
                    if (jsonObj.getLong("mid") != 1000) {
                        Log.info("APP Market response: " + jsonObj.getString("mes"));
                    } else {
                        // Set market usage preference
                        if (!useMarket) {
                            if (jsonObj.optJSONObject("pre") != null) {
                                Log.info("APP Start using market request");
                                setUseMarket(true);
                            }
                            else {
                                Log.info("APP Market request not available");
                            }
                        }

                        // Process each market element if market preference set
                        if (useMarket) {
                            // Count of downloaded hotspots to report
                            Integer indexHotspots = -1;

                            JSONObject jsonPre = jsonObj.getJSONObject("pre");
                            JSONObject jsonTra = jsonObj.getJSONObject("tra");
                            JSONObject jsonSig = jsonObj.getJSONObject("sig");

                            // -1 in a next value runs that section's end-of-download step, and any
                            // value above 0 triggers another market request.
                            Integer nextPre = jsonPre.getInt("nex");
                            Integer nextTra = jsonTra.getInt("nex");
                            Integer nextSig = jsonSig.getInt("nex");

                            // Process expired hotspots
                            JSONArray expObj = jsonPre.optJSONArray("rem");

                            if (expObj != null) {
                                Integer ri, countExp = expObj.length();

                                if (countExp > 0) {
                                    Long ticks;
                                    String indExpString;
                                    Integer indExp = 0;
                                    LinkedHashMap<Long, AddressRecord> records;

                                    indExpString = "";

                                    // Get a list of current locations
                                    records = app.getAddressTable().getAll();

                                    // Process each expired record
                                    for (ri = 0; ri < countExp; ri++) {
                                        ticks = expObj.getLong(ri);

                                        // Delete all current locations if command found
                                        if (ticks == -1) {
                                            app.getAddressTable().removeByEditable(false, true);
                                            break;
                                        }
                                        else {
                                            // Find and delete current location if match exists
                                            for (AddressRecord rec : records.values()) {
                                                if (rec.objectId.equals(ticks)) {
                                                    indExp++;
                                                    indExpString += ((indExpString.length() > 0) ? ", " : "") + ticks.toString();

                                                    // As in the preapproval path, the second argument is
                                                    // true only for the last id of the list.
                                                    app.getAddressTable().removeById(rec.id, ri == (countExp - 1));
                                                }
                                            }
                                        }
                                    }

                                    if (indExpString.length() > 0) {
                                        Log.info("APP Market response: " + indExp.toString() + " preapproveds removed - " +
                                                indExpString);
                                    }
                                }
                            }

                            // Reset refresh timer after last download call
                            if (nextPre == -1) {
                                app.getAddressTable().removeOlderThan(app.getFeatures().getLong(106));
                            }

                            // Process preapproved records
                            JSONArray preObj = jsonPre.optJSONArray("add");

                            if (preObj != null) {
                                Integer ri, countPre = preObj.length();
                                Log.info("APP Market response: " + countPre.toString() + " preapproveds returned");

                                LinkedHashMap<Long, AddressRecord> indexed = new LinkedHashMap<>();
                                JSONObject properties;
                                JSONObject buyObj, selObj;
                                JSONArray macArray;

                                // Loop property objects for preapproved hotspot definition
                                for (ri = 0; ri < countPre; ri++) {
                                    properties = preObj.getJSONObject(ri);

                                    AddressRecord rec = app.getAddressTable().createPreapproved();

                                    // Name and address are optional
                                    rec.name = properties.optString("nam", "");
                                    rec.address = properties.optString("add", "");

                                    macArray = properties.optJSONArray("bids");

                                    if (macArray != null) {
                                        for (int jindex = 0; jindex < macArray.length(); jindex++) {
                                            rec.bssids.add(macArray.getString(jindex));
                                        }
                                    }

                                    // sid, lat, lng, buy, sel and zul are required. A missing one
                                    // throws and skips the trader and signature sections too. fix
                                    // is not read, so fixed keeps the value createPreapproved
                                    // gave.
                                    rec.ssid = properties.getString("sid");
                                    rec.presharedKey = properties.optString("key", "");
                                    if (properties.optString("xkey", "").length() > 0) {
                                        rec.presharedKey = CipherUtil.decrypt(properties.getString("xkey"));
                                    }
                                    rec.captive = properties.optString("cap", "");
                                    if (properties.optString("xcap", "").length() > 0) {
                                        rec.captive = CipherUtil.decrypt(properties.getString("xcap"));
                                    }
                                    rec.latitude = properties.getDouble("lat");
                                    rec.longitude = properties.getDouble("lng");

                                    rec.accuracy = 0L;

                                    rec.range = properties.optLong("ran", 0);
                                    rec.display = properties.optInt("dis", PreapprovedDao.BUY_NONE);
                                    rec.maxSeconds = properties.optLong("mse", 0L);
                                    rec.maxBytes = properties.optLong("mby", 0L);

                                    buyObj = properties.getJSONObject("buy");
                                    rec.buyPolicy = buyObj.getLong("pid");
                                    rec.buyPrice = (float) (buyObj.getDouble("pay"));
                                    rec.buyTag = buyObj.getString("tag");

                                    selObj = properties.getJSONObject("sel");
                                    rec.sellPolicy = selObj.getLong("pid");
                                    rec.sellPrice = (float) (selObj.getDouble("pay"));
                                    rec.sellTag = selObj.getString("tag");

                                    rec.updated = properties.getLong("zul");
                                    rec.objectId = properties.optLong("oid", 0L);

                                    indexed.put((long) indexed.size(), rec);
                                }

                                if (indexed.size() > 0) {
                                    // Merge records
                                    app.getAddressTable().addAll(indexed, true);

                                    // Counts every parsed entry, which equals indexed.size() here.
                                    indexHotspots = countPre;
                                }

                                // Last update call so create region
                                if (requestBody.getJSONObject("pre").getInt("nex") == 0) {
                                    // Get location parameters
                                    JSONObject jsonLoc = requestBody.getJSONObject("loc");
                                    // A region is written only when the request behind this reply
                                    // had pre.nex 0 and the reply had an add list. For ran 16 it
                                    // gets range 16000 and the name REGION16, replacing editable
                                    // records of that range within 200.
                                    Double lat = jsonLoc.getDouble("lat");
                                    Double lng = jsonLoc.getDouble("lng");
                                    Integer ran = requestBody.getJSONObject("pre").getInt("ran");

                                    // Check if record exists at same location
                                    ArrayList<AddressRecord> sameRegions = new ArrayList<>();
                                    ArrayList<AddressRecord> regions = app.getAddressTable().getEditable();

                                    for (AddressRecord rec : regions) {
                                        if ((rec.range.longValue() == (ran * 1000L)) &&
                                                (GeoDistance.distance(rec.latitude, rec.longitude, lat, lng) <= 200))
                                            sameRegions.add(rec);
                                    }

                                    if (sameRegions.size() > 0) {
                                        Log.info("Regions exist at same location");

                                        // Delete region at same location and range
                                        for (AddressRecord rec : sameRegions)
                                            app.getAddressTable().removeById(rec.id, false);
                                    }

                                    // Insert region at current location and range
                                    app.getAddressTable().addPreapproved(PreapprovedDao.EDITABLE_SHARED, "", "", "", false, "", "REGION" + ran.toString(),
                                            "", "", lat, lng, 0L, ((long) ran) * 1000L,
                                            PreapprovedDao.BUY_METERED, (long) 0, (long) 0, (long) 0, (long) 0, (float) 0, "",
                                            (long) 0, (float) 0, "", Long.MAX_VALUE, (long) 0, (long) 0, false);
                                }
                            } else {
                                Log.info("APP Market response: no preapproveds returned");
                            }

                            // Process expired traders
                            JSONArray traRem = jsonTra.optJSONArray("rem");

                            if (traRem != null) {
                                // Expired traders are matched by originId and deleted by tag. An
                                // id of -1 deletes all traders and stops reading the list.
                                Integer ri, countRem = traRem.length();

                                if (countRem > 0) {
                                    Long ticks;
                                    String indString;
                                    Integer indRemove = 0;
                                    ArrayList<TraderInfo> trds;

                                    indString = "";

                                    // Get a list of current trader records
                                    trds = app.getTraderTable().getTraders();

                                    // Process each expired record
                                    for (ri = 0; ri < countRem; ri++) {
                                        ticks = traRem.getLong(ri);

                                        // Delete all current traders if command found
                                        if (ticks == -1) {
                                            app.getTraderTable().deleteAllTraders();
                                            break;
                                        }
                                        else {
                                            // Find and delete current trader if match exists
                                            for (TraderInfo trader : trds) {
                                                if (trader.originId.equals(ticks)) {
                                                    indRemove++;
                                                    indString += ((indString.length() > 0) ? ", " : "") + ticks.toString();

                                                    app.getTraderTable().deleteTrader(trader.tag);
                                                }
                                            }
                                        }
                                    }

                                    if(indString.length() > 0) {
                                        Log.info("APP Market response: " + indRemove.toString() + " traders removed - " +
                                                indString);
                                    }
                                }
                            }

                            // Reset refresh timer after last download call
                            if (nextTra == -1) {
                                // The trader refresh resets only when the server marks the trader
                                // section finished with -1.
                                app.getTraderTable().resetTraderRefresh(app.getFeatures().getLong(107));
                            }

                            // Process trader records
                            JSONArray traAdd = jsonTra.optJSONArray("add");

                            if (traAdd != null) {
                                Integer ri, countTra = traAdd.length();
                                Log.info("APP Market response: " + countTra.toString() + " traders returned");

                                JSONObject properties;
                                JSONObject wawObj, conObj, disObj;
                                ArrayList<TraderInfo> traders = new ArrayList<>();

                                // Loop property objects for trader definition
                                for (ri = 0; ri < countTra; ri++) {
                                    properties = traAdd.getJSONObject(ri);

                                    TraderInfo tinfo = app.getTraderTable().newTrader();

                                    // Only zul and tag are required here. Without waw, the
                                    // wireless fields other than wirelessCommon keep newTrader's
                                    // values. Unlike processTraderResponse, con sets connectDbm
                                    // directly, and a missing dis sets no defaults.
                                    tinfo.originId = properties.optLong("oid", 0L);
                                    tinfo.zuluTicks = properties.getLong("zul");

                                    tinfo.name = properties.optString("nam", "");
                                    tinfo.tag = properties.getString("tag");

                                    tinfo.terms = properties.optString("ter", "");

                                    tinfo.capabilities = properties.optString("cap", "");
                                    if (properties.optString("xcap", "").length() > 0) {
                                        tinfo.capabilities = CipherUtil.decrypt(properties.getString("xcap"));
                                    }

                                    tinfo.wirelessCommon = false;

                                    wawObj = properties.optJSONObject("waw");
                                    if (wawObj != null) {
                                        tinfo.wirelessCommon = wawObj.optInt("com", 0) == 1;
                                        tinfo.wirelessBssid = wawObj.optString("bid", "");
                                        tinfo.wirelessSsid = wawObj.optString("sid", "");
                                        if (wawObj.optString("xkey", "").length() > 0) {
                                            tinfo.wirelessKey = CipherUtil.decrypt(wawObj.getString("xkey"));
                                        }
                                        else if (wawObj.optString("key", "").length() > 0) {
                                            tinfo.wirelessKey = wawObj.getString("key");
                                        }
                                        tinfo.wirelessSecurity = wawObj.optString("sec", "");
                                    }

                                    conObj = properties.optJSONObject("con");
                                    if (conObj != null) {
                                        // Default connect attribute
                                        tinfo.connectDbm = conObj.optInt("dbm", 0);
                                    }

                                    disObj = properties.optJSONObject("dis");
                                    if (disObj != null) {
                                        // Disconnect alert attributes
                                        tinfo.disconnectDbm = disObj.optInt("dbm", 0);
                                        tinfo.disconnectLink = disObj.optInt("lin", 0);
                                        tinfo.disconnectThreshold = disObj.optLong("thr", 0L);
                                        tinfo.disconnectNoise = disObj.optBoolean("noi", true);
                                    }

                                    traders.add(tinfo);
                                }

                                if (traders.size() > 0) {
                                    app.getTraderTable().mergeTraders(traders);

                                    // Merged traders alone still make the final dispatch fire,
                                    // with a count of 0.
                                    if (indexHotspots < 0)
                                        indexHotspots = 0;
                                }
                            } else {
                                Log.info("APP Market response: no traders returned");
                            }

                            // Process signature records
                            JSONArray sigObj = jsonSig.optJSONArray("add");

                            // Signature values are read and merged exactly as in
                            // processSignatureResponse.
                            if (sigObj != null) {
                                Integer ri, countSig = sigObj.length();
                                Log.info("APP Signature response: " + countSig.toString() + " signatures returned");

                                ArrayList<Signature> signatures = new ArrayList<>();

                                // Loop signature values
                                for (ri = 0; ri < countSig; ri++) {
                                    Signature signature = app.getSignatureTable().newSignature();

                                    signature.value = sigObj.getLong(ri);

                                    signatures.add(signature);
                                }

                                if (signatures.size() > 0) {
                                    app.getSignatureTable().mergeSignatures(signatures);
                                }
                            } else {
                                Log.info("APP Market response: no signatures returned");
                            }

                            // Check for next request
                            if ((nextPre > 0) || (nextTra > 0) || (nextSig > 0)) {
                                // Any positive next value rebuilds the request from the sent body
                                // using the server's next values. descriptive and traderTicks
                                // below are locals that shadow the fields, so neither field
                                // changes.
                                Log.info("APP Market response next " + nextPre.toString() + "," + nextTra.toString() + "," + nextSig.toString());
                                Boolean descriptive = requestBody.getBoolean("des");

                                // Get location parameters
                                JSONObject jsonLoc = requestBody.getJSONObject("loc");
                                Double lat = jsonLoc.getDouble("lat");
                                Double lng = jsonLoc.getDouble("lng");
                                Long acc = jsonLoc.getLong("acc");

                                // Get preapproved parameters
                                JSONObject jsonPat = requestBody.getJSONObject("pre");
                                // Every key read for the follow-up is required. With one missing,
                                // no follow-up is sent and the catch logs the error.
                                JSONArray poi = jsonPat.getJSONArray("cur");
                                Long preapprovedTtl = jsonPat.getLong("age");
                                Integer ran = jsonPat.getInt("ran");
                                Long preapprovedTicks = jsonPat.getLong("sin");

                                // Get trader parameters
                                JSONObject jsonTat = requestBody.getJSONObject("tra");
                                JSONArray traderPoi = jsonTat.getJSONArray("cur");
                                Long traderTtl = jsonTat.getLong("age");
                                Long traderTicks = jsonTat.getLong("sin");

                                // Get signature parameters
                                JSONObject jsonSat = requestBody.getJSONObject("sig");
                                Long signatureTicks = jsonSat.getLong("sin");

                                // Send market request to server
                                app.getWebRequests().requestMarket(descriptive, lat, lng, acc, poi, preapprovedTtl, ran, preapprovedTicks,
                                        nextPre, traderPoi, traderTtl, traderTicks, nextTra, signatureTicks, nextSig);
                            } else {
                                // Start meter if not connected and not running
                                if (!app.getWifiHelper().isConnected() && !app.getWifiHelper().isScanning()) {
                                    // With nothing left to fetch, a scan starts unless the device
                                    // is connected or already scanning, whether or not this reply
                                    // added anything.
                                    app.getWifiHelper().startScan();
                                }
                            }

                            // Notify listeners hotspots downloaded
                            if (indexHotspots >= 0) {
                                WifiEventDispatcher.dispatchDownloaded(indexHotspots);
                            }
                        }
                    }
                }
            }
            catch (Exception ex) {
                Log.error(ex);
            } finally {
                result = true;
            }
        }

        return result;
    }

    /**
     * Posted by scheduleRefresh: when the device is outside every downloaded region, downloads
     * the hotspots around its position.
     */
    static class PollRunnable implements Runnable {
        /** Download range in km, the distance at which CheckScanTask counts the device as moved. */
        private Integer range = 16;
        private PreapprovalManager manager;

        PollRunnable(PreapprovalManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            try {
                // Runs on the main thread through the handler. A download starts only when the
                // device is outside every fresh region. Recording now as the last poll time
                // throttles the next no-fix poll through checkInsideRegion.
                if (!manager.checkInsideRegion()) {
                    // traderOnly is true, so an incremental trader update goes out with the first
                    // hotspot page.
                    manager.fetchPreapprovalsAsync(app.getLocation().getLatitude(), app.getLocation().getLongitude(),
                            app.getLocation().getAccuracy(), range, 1, true, false, null);
                    manager.setWifiLastTicks(Clock.now());
                }
            }
            catch (Exception ex) {
                Log.error(ex);
            }
        }
    }

    /** Sends whatever server requests are waiting. */
    static class RefreshRunnable implements Runnable {
        private PreapprovalManager manager;

        RefreshRunnable(PreapprovalManager manager) {
            this.manager = manager;
        }

        @Override
        public void run() {
            // Sends only what is already waiting and queues nothing itself.
            manager.startPendingRequests();
        }
    }

    /** Queues the requests of one download step, then sends them. */
    static class PreapprovalTask extends AsyncTask<Void, Void, Void> {
        private PreapprovalManager manager;
        private Double lat, lng;
        private Long acc;
        private Integer ran, segment;
        private Boolean traderOnly, traderClear;
        private JSONArray existing;

        PreapprovalTask(PreapprovalManager manager, Double lat, Double lng, Long acc, Integer ran, Integer segment,
                        Boolean traderOnly, Boolean traderClear, JSONArray existing) {
            this.manager = manager;
            this.lat = lat;
            this.lng = lng;
            this.acc = acc;
            this.ran = ran;
            this.segment = segment;
            this.traderOnly = traderOnly;
            this.traderClear = traderClear;
            this.existing = existing;
        }

        @Override
        protected Void doInBackground(Void... params) {
            TaskTracker.start(this, "PreapprovalTask");
            try {
                // Builds the step and starts the sender from this background thread.
                // TaskTracker.finish sits in finally, so every start is paired with a finish even
                // when a call throws.
                manager.requestPreapprovals(lat, lng, acc, ran, segment, traderOnly, traderClear, existing);
                manager.startPendingRequests();
            }
            catch (Exception ex) {
                Log.error(ex);
            }
            finally {
                TaskTracker.finish(this);
            }
            return null;
        }
    }

    /**
     * Sends the queued server requests and handles every answer (started as a raw AsyncTask, so
     * its parameters are Objects). Handling an answer may queue the
     * next page, so this goes on until nothing is left to send.
     */
    static class ServerRequestTask extends AsyncTask<Object, Void, Void> {
        private PreapprovalManager manager;

        ServerRequestTask(PreapprovalManager manager) {
            this.manager = manager;
        }

        @Override
        protected Void doInBackground(Object... params) {
            TaskTracker.start(this, "ServerRequestTask");
            try {
                // sendRequests runs again after each round of handling, so follow-up pages queued
                // by the handlers go out within this same task. The loop ends when sendRequests
                // returns false.
                while (app.getWebRequests().sendRequests()) {
                    // The non-short-circuit | runs all four handlers on every pass, and each takes
                    // at most one reply. The empty body repeats until every handler finds nothing
                    // waiting.
                    while (manager.processPreapprovalResponse() | manager.processTraderResponse() |
                            manager.processSignatureResponse() | manager.processMarketResponse()) {
                    }
                }
            }
            catch (Exception ex) {
                Log.error(ex);
            }
            finally {
                TaskTracker.finish(this);
            }
            return null;
        }
    }
}
