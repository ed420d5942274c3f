/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services that
 * these machines lack: a plain map that keeps its camera, markers, polygons and listeners, draws
 * them, and calls the listeners back.
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

/** Web Mercator: the world is 256 dp wide at zoom 0, twice as wide at each level. */
public class Projection {
    private final GoogleMap map;

    Projection(GoogleMap map) {
        this.map = map;
    }

    static double worldX(double lng, float zoom, float density) {
        return (lng + 180) / 360 * 256 * density * Math.pow(2, zoom);
    }

    static double worldY(double lat, float zoom, float density) {
        double sin = Math.sin(Math.toRadians(lat));
        return (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * 256 * density * Math.pow(2, zoom);
    }

    public Point toScreenLocation(LatLng position) {
        float zoom = map.getCameraPosition().zoom;
        LatLng target = map.getCameraPosition().target;
        float d = map.density();
        return new Point((int) Math.round(worldX(position.longitude, zoom, d) - worldX(target.longitude, zoom, d) + map.centerX()),
                (int) Math.round(worldY(position.latitude, zoom, d) - worldY(target.latitude, zoom, d) + map.centerY()));
    }

    public LatLng fromScreenLocation(Point point) {
        float zoom = map.getCameraPosition().zoom;
        LatLng target = map.getCameraPosition().target;
        double scale = 256 * map.density() * Math.pow(2, zoom);
        double x = worldX(target.longitude, zoom, map.density()) + point.x - map.centerX();
        double y = worldY(target.latitude, zoom, map.density()) + point.y - map.centerY();
        double lng = x / scale * 360 - 180;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / scale))));
        return new LatLng(lat, lng);
    }
}
