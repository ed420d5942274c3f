/*
 * Small working replacement for the Clusterkraf library (not served), with the change the app
 * relies on (Options.OnClusterCameraChange): clusters the input points by their distance on screen
 * and puts one marker for each cluster on the map.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import java.util.ArrayList;
import java.util.List;

/** The points that one marker stands for; the marker is at the first point's position. */
public class ClusterPoint {
    final List<InputPoint> points = new ArrayList<>();

    public int size() {
        return points.size();
    }

    public InputPoint getPointAtOffset(int index) {
        return points.get(index);
    }

    public LatLng getMapPosition() {
        return points.get(0).getMapPosition();
    }

    public LatLngBounds getBoundsOfInputPoints() {
        LatLngBounds.Builder builder = new LatLngBounds.Builder();
        for (InputPoint p : points) builder.include(p.getMapPosition());
        return builder.build();
    }
}
