/*
 * Fills the activity's address field. The background step refreshes the location. When no address
 * is known and there is a fix within maxAccuracy, it geocodes the fix, writes the address into the
 * current area record and refreshes the home cards. The UI-thread step then shows the result. The
 * address captured at construction decides whether a lookup runs, and lastLatitude/lastLongitude
 * on the activity hold the last geocoded point.
 */
package com.telvelix.freedompopwifi;

import android.os.AsyncTask;

class AddressLookupTask extends AsyncTask<Void,Integer,Void> {
    final SpotWiFi activity;
    String address;

    AddressLookupTask(SpotWiFi a) {
        activity = a;
        // Taken on the constructing thread; if this value is not empty, geocoding is skipped and
        // the value is shown as it is.
        address = activity.currentAddress;
    }

    @Override
    protected Void doInBackground(Void... params) {
        TaskTracker.start(this, "ConnectedCard");
        try {
            activity.updateLocation();
            // A fix at exactly (0,0) counts as no fix, so it never triggers a lookup; a fix
            // coarser than maxAccuracy is skipped too.
            if (address.length() == 0 && (activity.latitude.doubleValue() != 0 || activity.longitude.doubleValue() != 0) && activity.accuracy <= activity.maxAccuracy) {
                // only look the address up again when the position has moved
                if (Math.abs(activity.lastLatitude - activity.latitude) > 0.0001 || Math.abs(activity.lastLongitude - activity.longitude) > 0.0001) {
                    // The limit is 0.0001 degrees on each axis: moving from latitude 40.00000 to
                    // 40.00005 keeps the old address, while moving to 40.00015 looks it up again.
                    activity.lastLatitude = activity.latitude;
                    activity.lastLongitude = activity.longitude;
                    activity.currentAddress = SpotWiFi.app.getLocation().getAddress(activity.lastLatitude, activity.lastLongitude);
                    Log.debug(">>> Get address from location " + Log.mask(activity.lastLatitude.toString() + "," + activity.lastLongitude.toString() + " " + activity.accuracy.toString() + "m") + ": " + activity.currentAddress.replace("\n", " "));
                    AddressRecord ar = SpotWiFi.app.getAddressTable().getCurrentArea();
                    if (ar != null) {
                        // Rewrites the current area with the new address and every other field
                        // copied over; the stored key and captive values go through decodeString
                        // before they are passed back in.
                        SpotWiFi.app.getAddressTable().insertOrReplace(ar.editable, ar.name, activity.currentAddress, ar.geocode, ar.fixed, ar.bssids, ar.ssid, SpotWiFi.app.getAddressTable().decodeString(ar.presharedKey), SpotWiFi.app.getAddressTable().decodeString(ar.captive), ar.latitude, ar.longitude, ar.accuracy, 0L, ar.display, ar.visitedId, ar.maxSeconds, ar.maxBytes, ar.buyPolicy, ar.buyPrice, ar.buyTag, ar.sellPolicy, ar.sellPrice, ar.sellTag, ar.expiration, ar.updated, ar.objectId, true);
                    }
                    activity.refreshHomeCards(true);
                }
                // Reloaded from the activity whether or not a new lookup ran, so it may still be
                // empty here.
                address = activity.currentAddress;
            }
            if (address.length() == 0) {
                // Shows the lat_lng_title text instead of a blank field when there is no address.
                address = activity.getString(R.string.lat_lng_title);
            }
        } catch (Throwable e) {
            Log.error(e, false);
        }
        // Runs after the catch, so the tracker entry is closed even when the lookup throws.
        TaskTracker.finish(this);
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        try {
            // onPostExecute runs on the UI thread, which is why the view is only touched here.
            activity.addressView.setText(address);
        } catch (Throwable e) {
            Log.error(e);
        }
    }
}
