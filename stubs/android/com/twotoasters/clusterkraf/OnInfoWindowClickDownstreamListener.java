/*
 * Small working replacement for the Clusterkraf library (not served), with the change the app
 * relies on (Options.OnClusterCameraChange): clusters the input points by their distance on screen
 * and puts one marker for each cluster on the map.
 */
package com.twotoasters.clusterkraf;

import com.google.android.gms.maps.model.Marker;

public interface OnInfoWindowClickDownstreamListener {
    boolean onInfoWindowClick(Marker marker, ClusterPoint clusterPoint);
}
