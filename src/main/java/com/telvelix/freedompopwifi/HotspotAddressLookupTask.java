/*
 * Fills in a blank address for a saved hotspot in the background. It refreshes the device
 * location, reverse-geocodes it when the fix is usable, and rewrites the hotspot's address record
 * with that address and the given password. It then reloads the hotspot list.
 * SaveHotspotClickListener starts it only when the user left the address empty, and passes the id
 * that insertOrReplace returned.
 */
package com.telvelix.freedompopwifi;

import android.os.AsyncTask;

class HotspotAddressLookupTask extends AsyncTask<Void, Integer, Void> {

    final SaveHotspotClickListener parent;
    final Long hotspotId;
    /**
     * The password already chosen by the save step. It is written again so that rewriting the
     * record keeps it.
     */
    final String password;

    HotspotAddressLookupTask(SaveHotspotClickListener listener, Long hotspotId, String password) {
        this.parent = listener;
        this.hotspotId = hotspotId;
        this.password = password;
    }


    protected Void doInBackground(Void[] params) {
        // TaskTracker.finish below sits outside the try, so start and finish stay paired even when
        // the lookup throws.
        TaskTracker.start(this, "ConnectAddress");
        try {
            // Must run first: the latitude, longitude and accuracy read on the next line come from
            // this refresh.
            this.parent.spotWiFi.updateLocation();
            // A position of exactly 0.0,0.0 counts as no fix. A fix whose accuracy is larger than
            // maxAccuracy is also skipped, and then the record is left unchanged and nothing is
            // reloaded.
            if ((this.parent.spotWiFi.latitude != 0.0 || this.parent.spotWiFi.longitude != 0.0) && this.parent.spotWiFi.accuracy <= this.parent.spotWiFi.maxAccuracy) {
                String address = SpotWiFi.app.getLocation().getAddress(this.parent.spotWiFi.latitude, this.parent.spotWiFi.longitude);
                if (address.length() == 0) {
                    // An empty geocoder result falls back to the activity's currentAddress, so the
                    // stored address is not cleared.
                    address = this.parent.spotWiFi.currentAddress;
                }
                Log.debug(">>> Get address from location " + Log.mask(this.parent.spotWiFi.latitude.toString() + "," + this.parent.spotWiFi.longitude.toString() + " " + this.parent.spotWiFi.accuracy.toString() + "m") + ": " + address.replace("\n", " "));
                AddressRecord record = SpotWiFi.app.getAddressTable().getById(this.hotspotId);
                if (record != null) {
                    // Copies every stored field unchanged except the address and password, and
                    // passes 0L where the save step also passes 0L. A record deleted meanwhile
                    // (getById returns null) is skipped.
                    SpotWiFi.app.getAddressTable().insertOrReplace(record.editable, record.name, address, record.geocode, record.fixed, record.bssids, record.ssid, this.password, SpotWiFi.app.getAddressTable().decodeString(record.captive), record.latitude, record.longitude, record.accuracy, 0L, record.display, record.visitedId, record.maxSeconds, record.maxBytes, record.buyPolicy, record.buyPrice, record.buyTag, record.sellPolicy, record.sellPrice, record.sellTag, record.expiration, record.updated, record.objectId, true);
                }
                this.parent.spotWiFi.reloadHotspots(true);
            }
        } catch (Throwable throwable) {
            Log.error(throwable);
        }
        TaskTracker.finish(this);
        return null;
    }




}
