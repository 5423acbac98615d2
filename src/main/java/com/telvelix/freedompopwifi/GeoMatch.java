package com.telvelix.freedompopwifi;

/**
 * A place found by name: its name, street address and position.
 */
public class GeoMatch {
    public String name = "";
    public String address = "";
    public Double latitude = 0.0;
    public Double longitude = 0.0;
}
