package com.test.thedi.weather;

/**
 * A latitude and longitude in degrees.
 */
public class Coordinate {
    public double lat;
    public double lon;

    public Coordinate(double lat, double lon){
        this.lat = lat;
        this.lon = lon;
    }
}
