package com.telvelix.freedompopwifi;

/**
 * A network in range that BxApproval may join: its scan entry, the approved or preapproved record
 * it matched, and where that record is from the device (null when either position is unknown).
 */
class Candidate {
    final KnownBssid entry;
    final AddressRecord record;
    final Location location;

    Candidate(KnownBssid entry, AddressRecord record, Location location) {
        this.entry = entry;
        this.record = record;
        this.location = location;
    }

    /** The record's place seen from the device: distance in metres. */
    static class Location {
        final double distance;

        Location(double distance) {
            this.distance = distance;
        }
    }
}
