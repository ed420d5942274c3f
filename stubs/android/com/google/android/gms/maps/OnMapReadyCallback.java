/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services that
 * these machines lack: a plain map that keeps its camera, markers, polygons and listeners, draws
 * them, and calls the listeners back.
 */
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap map);
}
