/*
 * Small working replacement for the Clusterkraf library (not served), with the change the app
 * relies on (Options.OnClusterCameraChange): clusters the input points by their distance on screen
 * and puts one marker for each cluster on the map.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;

public class InputPoint {
    private final LatLng mapPosition;
    private final Object tag;

    public InputPoint(LatLng mapPosition, Object tag) {
        this.mapPosition = mapPosition;
        this.tag = tag;
    }

    public LatLng getMapPosition() {
        return mapPosition;
    }

    public Object getTag() {
        return tag;
    }
}
