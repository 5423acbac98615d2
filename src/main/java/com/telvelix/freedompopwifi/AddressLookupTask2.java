package com.telvelix.freedompopwifi;

import android.os.AsyncTask;

class AddressLookupTask2 extends AsyncTask<Void, Integer, Void> {

    final SaveHotspotClickListener parent;
    final Long hotspotId;
    final String password;

    AddressLookupTask2(SaveHotspotClickListener listener, Long hotspotId, String password) {
        this.parent = listener;
        this.hotspotId = hotspotId;
        this.password = password;
    }


    /**
     * Runs off the UI thread. It needs a location fix: it skips when latitude and longitude are
     * both 0.0 or the accuracy is worse than maxAccuracy.
     */
    protected Void doInBackground(Void[] params) {
        TaskTracker.start(this, "ConnectAddress");
        try {
            this.parent.spotWiFi.updateLocation();
            if ((this.parent.spotWiFi.currentLatitude != 0.0 || this.parent.spotWiFi.currentLongitude != 0.0) && this.parent.spotWiFi.currentAccuracy <= this.parent.spotWiFi.maxAccuracy) {
                String address = SpotWiFi.app.geocoder().addressAt(this.parent.spotWiFi.currentLatitude, this.parent.spotWiFi.currentLongitude);
                // An empty geocoder result falls back to currentAddress.
                if (address.length() == 0) {
                    address = this.parent.spotWiFi.currentAddress;
                }
                Log.debug(">>> Get address from location " + Log.mask(this.parent.spotWiFi.currentLatitude.toString() + "," + this.parent.spotWiFi.currentLongitude.toString() + " " + this.parent.spotWiFi.currentAccuracy.toString() + "m") + ": " + address.replace("\n", " "));
                HotspotRecord listedhotspot = SpotWiFi.app.hotspotReader().find(this.hotspotId);
                if (listedhotspot != null) {
                    String savedAddress = address;
                    // The record is re-saved with the new address. The password passed in is used
                    // instead of the record's field, so the value saved by the editor is kept.
                    SpotWiFi.app.hotspotWriter().save(listedhotspot.type, listedhotspot.name, savedAddress, listedhotspot.ssid, listedhotspot.bssid, listedhotspot.latitude, listedhotspot.longitude, this.password, SpotWiFi.app.converter().convert(listedhotspot.security), listedhotspot.eapMethod, listedhotspot.phase2Method, listedhotspot.identity, 0L, listedhotspot.status, listedhotspot.source, listedhotspot.priority, listedhotspot.hidden, listedhotspot.autoConnect, listedhotspot.shared, listedhotspot.provider, listedhotspot.rating, listedhotspot.venueType, listedhotspot.city, listedhotspot.country, listedhotspot.notes, listedhotspot.ownerId, true);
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
