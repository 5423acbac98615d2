package com.telvelix.freedompopwifi;

/**
 * A stored hotspot (a row of PreapprovedDao) as a row of the hotspot list: label is its name, or
 * its SSID when it has none; password is its pre-shared key, decoded.
 */
class HotspotListItem {
    final BxLibrary.Hotspot hotspot;
    final String label;
    final String password;

    HotspotListItem(AddressRecord record) {
        hotspot = new BxLibrary.Hotspot();
        hotspot.id = record.id;
        hotspot.name = record.name;
        hotspot.SSID = record.ssid;
        hotspot.address = record.address;
        hotspot.latitude = record.latitude;
        hotspot.longitude = record.longitude;
        label = record.name.length() > 0 ? record.name : record.ssid;
        password = record.table.decodeString(record.presharedKey);
    }
}
