/*
 * Small working replacement for the Clusterkraf library (not served), with the change the app
 * relies on (Options.OnClusterCameraChange): clusters the input points by their distance on screen
 * and puts one marker for each cluster on the map.
 */
package com.twotoasters.clusterkraf;

import android.graphics.Point;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Clusterkraf implements GoogleMap.OnCameraChangeListener, GoogleMap.OnMarkerClickListener {

    public interface ProcessingListener {
        void onClusteringStarted();

        void onClusteringFinished();
    }

    private final GoogleMap map;
    private final Options options;
    private ArrayList<InputPoint> points;
    private final Map<Marker, ClusterPoint> markers = new HashMap<>();
    private float clusteredZoom = -1;

    public Clusterkraf(GoogleMap map, Options options, ArrayList<InputPoint> points) {
        this.map = map;
        this.options = options;
        this.points = points;
        map.setOnCameraChangeListener(this);
        map.setOnMarkerClickListener(this);
        cluster();
    }

    public void replace(ArrayList<InputPoint> points) {
        this.points = points;
        cluster();
    }

    public void clear() {
        for (Marker marker : markers.keySet()) marker.remove();
        markers.clear();
    }

    /** Joins each point to the first cluster whose marker lies within the join distance on screen. */
    private void cluster() {
        if (options.processingListener != null) options.processingListener.onClusteringStarted();
        clear();
        List<ClusterPoint> clusters = new ArrayList<>();
        List<Point> positions = new ArrayList<>();
        for (InputPoint input : points) {
            Point s = map.getProjection().toScreenLocation(input.getMapPosition());
            ClusterPoint joined = null;
            for (int i = 0; i < clusters.size() && joined == null; i++) {
                if (Math.hypot(s.x - positions.get(i).x, s.y - positions.get(i).y) <= options.pixelDistanceToJoinCluster) {
                    joined = clusters.get(i);
                }
            }
            if (joined == null) {
                joined = new ClusterPoint();
                clusters.add(joined);
                positions.add(s);
            }
            joined.points.add(input);
        }
        for (ClusterPoint cluster : clusters) {
            MarkerOptions markerOptions = new MarkerOptions().position(cluster.getMapPosition());
            if (options.markerOptionsChooser != null) options.markerOptionsChooser.choose(markerOptions, cluster);
            markers.put(map.addMarker(markerOptions), cluster);
        }
        clusteredZoom = map.getCameraPosition().zoom;
        if (options.processingListener != null) options.processingListener.onClusteringFinished();
    }

    @Override
    public void onCameraChange(CameraPosition position) {
        if (position.zoom != clusteredZoom) cluster();
        if (options.onClusterCameraChange != null) options.onClusterCameraChange.onCameraChange(position);
    }

    @Override
    public boolean onMarkerClick(Marker marker) {
        ClusterPoint cluster = markers.get(marker);
        if (cluster == null) return false;
        if (options.onMarkerClickDownstreamListener != null && options.onMarkerClickDownstreamListener.onMarkerClick(marker, cluster)) {
            return true;
        }
        if (cluster.size() > 1 && options.clusterClickBehavior == Options.ClusterClickBehavior.ZOOM_TO_BOUNDS) {
            map.animateCamera(CameraUpdateFactory.newLatLngBounds(cluster.getBoundsOfInputPoints(), options.zoomToBoundsPadding));
        }
        return true;
    }
}
