/*
 * Pairs a map coordinate, built from raw latitude and longitude, with an integer count; both
 * fields are public and mutable.
 */
package com.lorsalix.apparcaya.recursos;

import com.google.android.gms.maps.model.LatLng;

public class LatLngCount {

    public LatLng latLng;
    public int count;

    public LatLngCount(double latitude, double longitude, int count) {
        super();
        this.latLng = new LatLng(latitude, longitude);
        this.count = count;
    }

}
