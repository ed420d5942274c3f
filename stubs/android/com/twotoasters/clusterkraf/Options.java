/*
 * Small working replacement for the Clusterkraf library (not served), with the change the app
 * relies on (Options.OnClusterCameraChange): clusters the input points by their distance on screen
 * and puts one marker for each cluster on the map.
 */
package com.twotoasters.clusterkraf;

import android.view.animation.Interpolator;

import com.google.android.gms.maps.model.CameraPosition;

public class Options {
    public enum SinglePointClickBehavior { SHOW_INFO_WINDOW, NO_OP }

    public enum ClusterClickBehavior { ZOOM_TO_BOUNDS, SHOW_INFO_WINDOW, NO_OP }

    public enum ClusterInfoWindowClickBehavior { ZOOM_TO_BOUNDS, HIDE_INFO_WINDOW, NO_OP }

    /** Told of every move of the camera, after the markers follow it. */
    public interface OnClusterCameraChange {
        void onCameraChange(CameraPosition position);
    }

    int pixelDistanceToJoinCluster = 100;
    int zoomToBoundsPadding;
    ClusterClickBehavior clusterClickBehavior = ClusterClickBehavior.ZOOM_TO_BOUNDS;
    MarkerOptionsChooser markerOptionsChooser;
    OnMarkerClickDownstreamListener onMarkerClickDownstreamListener;
    OnClusterCameraChange onClusterCameraChange;
    Clusterkraf.ProcessingListener processingListener;

    public void setTransitionDuration(int duration) {
    }

    public void setTransitionInterpolator(Interpolator interpolator) {
    }

    public void setPixelDistanceToJoinCluster(int pixels) {
        pixelDistanceToJoinCluster = pixels;
    }

    public void setZoomToBoundsAnimationDuration(int duration) {
    }

    public void setZoomToBoundsPadding(int padding) {
        zoomToBoundsPadding = padding;
    }

    public void setInfoWindowDownstreamAdapter(InfoWindowDownstreamAdapter adapter) {
    }

    public void setExpandBoundsFactor(double factor) {
    }

    public void setSinglePointClickBehavior(SinglePointClickBehavior behavior) {
    }

    public void setClusterClickBehavior(ClusterClickBehavior behavior) {
        clusterClickBehavior = behavior;
    }

    public void setClusterInfoWindowClickBehavior(ClusterInfoWindowClickBehavior behavior) {
    }

    public void setOnClusterCameraChangeListener(OnClusterCameraChange listener) {
        onClusterCameraChange = listener;
    }

    public void setMarkerOptionsChooser(MarkerOptionsChooser chooser) {
        markerOptionsChooser = chooser;
    }

    public void setOnInfoWindowClickDownstreamListener(OnInfoWindowClickDownstreamListener listener) {
    }

    public void setOnMarkerClickDownstreamListener(OnMarkerClickDownstreamListener listener) {
        onMarkerClickDownstreamListener = listener;
    }

    public void setProcessingListener(Clusterkraf.ProcessingListener listener) {
        processingListener = listener;
    }
}
