/*
 * Saves the hotspot editor's fields into the hotspot's address record. It reads name, address and
 * password from the editor views, decides which password to store, and rewrites the record with
 * its other fields unchanged. If the address was left blank, it starts HotspotAddressLookupTask to
 * fill it in. It then closes the editor, reselects the hotspot if it was selected, reloads the
 * hotspots, switches to the list tab, redraws the panels and triggers an immediate status refresh.
 * keepPassword chooses between reusing the stored password and taking the typed one.
 */
package com.telvelix.freedompopwifi;

import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

class SaveHotspotClickListener implements View.OnClickListener {

    final SpotWiFi spotWiFi;
    final HotspotListItem item;
    final Boolean keepPassword;

    SaveHotspotClickListener(SpotWiFi spotwifi, HotspotListItem listItem, Boolean keepPassword) {
        this.spotWiFi = spotwifi;
        this.item = listItem;
        this.keepPassword = keepPassword;
    }


    public void onClick(View v) {
        try {
            Log.debug(">>> Edit save");
            TextView nameview = (TextView) this.spotWiFi.findViewById(R.id.editor_name);
            TextView addressview = (TextView) this.spotWiFi.findViewById(R.id.editor_address);
            Button securitybutton = (Button) this.spotWiFi.findViewById(R.id.editor_security);
            Button authbutton = (Button) this.spotWiFi.findViewById(R.id.editor_auth);
            EditText userview = (EditText) this.spotWiFi.findViewById(R.id.editor_user);
            EditText realmview = (EditText) this.spotWiFi.findViewById(R.id.editor_realm);
            EditText passwordview = (EditText) this.spotWiFi.findViewById(R.id.editor_password);
            // Only these three views are required. If any is missing, the click does nothing.
            if (nameview != null && addressview != null && passwordview != null) {
                String name;
                if (nameview.getText() == null) {
                    name = "";
                } else {
                    name = nameview.getText().toString();
                }
                if (name.length() == 0) {
                    // An empty name falls back to the item label with its first letter
                    // capitalised, so the label cafe saves as Cafe. An empty label makes substring
                    // throw, and the catch logs it without saving.
                    name = this.item.label.substring(0, 1).toUpperCase() + this.item.label.substring(1);
                }
                String address;
                if (addressview.getText() == null) {
                    address = "";
                } else {
                    address = addressview.getText().toString();
                }
                String password;
                if (passwordview.getText() == null) {
                    password = "";
                } else {
                    password = passwordview.getText().toString();
                }
                // A hotspot stored with an empty password stays without one, whatever was typed.
                if (this.item.password.length() == 0) {
                    password = "";
                } else if (this.keepPassword) {
                    password = this.item.password;
                } else {
                    // If the stored password is in the codec's encoded form, the typed password is
                    // packed together with security, auth, user and realm into a new encoded
                    // value. Only the other branch enforces a minimum length.
                    if (SpotWiFi.app.getConfig().credentialCodec().isEncoded(this.item.password)) {
                        String security;
                        if (securitybutton.getText() == null) {
                            security = "";
                        } else {
                            security = securitybutton.getText().toString();
                        }
                        String auth;
                        if (authbutton.getText() == null) {
                            auth = "";
                        } else {
                            auth = authbutton.getText().toString();
                        }
                        String user;
                        if (userview.getText() == null) {
                            user = "";
                        } else {
                            user = userview.getText().toString();
                        }
                        String realm;
                        if (realmview.getText() == null) {
                            realm = "";
                        } else {
                            realm = realmview.getText().toString();
                        }
                        // The auth_none label is stored as an empty auth value, not as its display
                        // text.
                        if (auth.equals(this.spotWiFi.getString(R.string.auth_none))) {
                            auth = "";
                        }
                        password = SpotWiFi.app.getConfig().credentialCodec().encode(user, password, security, auth, realm);
                    } else if (password.length() < 8) {
                        this.spotWiFi.showMessage(R.string.password_too_short);
                        return;
                    }
                }
                AddressRecord record = SpotWiFi.app.getAddressTable().getById(this.item.hotspot.id);
                if (record != null) {
                    // Writes the new name, address and password with every other field copied from
                    // the stored record. If getById found no record, nothing is written, but the
                    // editor still closes below.
                    Long savedId = SpotWiFi.app.getAddressTable().insertOrReplace(record.editable, name, address, record.geocode, record.fixed, record.bssids, record.ssid, password, SpotWiFi.app.getAddressTable().decodeString(record.captive), record.latitude, record.longitude, record.accuracy, 0L, record.display, record.visitedId, record.maxSeconds, record.maxBytes, record.buyPolicy, record.buyPrice, record.buyTag, record.sellPolicy, record.sellPrice, record.sellTag, record.expiration, record.updated, record.objectId, true);
                    // The lookup is started only when insertOrReplace returns a non-zero id and
                    // the address is blank or whitespace. It reuses the chosen password so the
                    // rewrite keeps it.
                    if (savedId != 0 && address.trim().length() == 0) {
                        new HotspotAddressLookupTask(this, savedId, password).execute(new Void[0]);
                    }
                }
                this.spotWiFi.closeEditor();
                if (this.spotWiFi.getSelectedHotspotId() == this.item.hotspot.id) {
                    this.spotWiFi.selectHotspot(this.item.hotspot.id);
                }
                this.spotWiFi.reloadHotspots(true);
                this.spotWiFi.currentTab = R.id.tab_list;
                this.spotWiFi.updateView(true);
                this.spotWiFi.updateListPanel();
                this.spotWiFi.updateMapPanel();
                this.spotWiFi.updateTitle();
                // Removing first means at most one refresh stays queued. A delay of 0 runs it on
                // the next handler pass.
                this.spotWiFi.handler.removeCallbacks(this.spotWiFi.refreshRunnable);
                this.spotWiFi.handler.postDelayed(this.spotWiFi.refreshRunnable, 0L);
            }
        } catch (Throwable throwable) {
            Log.error(throwable);
        }
    }


}
