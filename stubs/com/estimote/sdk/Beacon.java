/*
 * Stand-in for the Estimote SDK's Beacon (legacy com.estimote.sdk API, not served). Only the members
 * the app calls, plus the constructor a test or the start uses to feed beacons to BeaconManager.
 */
package com.estimote.sdk;

import java.util.UUID;

public class Beacon {

    private final UUID proximityUUID;
    private final int major;
    private final int minor;

    public Beacon(UUID proximityUUID, int major, int minor) {
        this.proximityUUID = proximityUUID;
        this.major = major;
        this.minor = minor;
    }

    public UUID getProximityUUID() {
        return proximityUUID;
    }

    public int getMajor() {
        return major;
    }

    public int getMinor() {
        return minor;
    }
}
