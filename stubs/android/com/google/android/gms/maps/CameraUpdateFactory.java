/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services that
 * these machines lack: a plain map that keeps its camera, markers, polygons and listeners, draws
 * them, and calls the listeners back.
 */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public class CameraUpdateFactory {

    public static CameraUpdate newCameraPosition(final CameraPosition position) {
        return map -> position;
    }

    public static CameraUpdate newLatLngZoom(final LatLng target, final float zoom) {
        return map -> new CameraPosition(target, zoom);
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return newLatLngBounds(bounds, 0, 0, padding);
    }

    /** The greatest zoom at which the bounds fit in the map (or in width x height), less the padding. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return map -> {
            int w = (width > 0 ? width : map.getWidth()) - 2 * padding;
            int h = (height > 0 ? height : map.getHeight()) - 2 * padding;
            float zoom = 21;
            while (zoom > 2 && (Projection.worldX(bounds.northeast.longitude, zoom, map.density()) - Projection.worldX(bounds.southwest.longitude, zoom, map.density()) > w
                    || Projection.worldY(bounds.southwest.latitude, zoom, map.density()) - Projection.worldY(bounds.northeast.latitude, zoom, map.density()) > h)) {
                zoom -= 0.5f;
            }
            return new CameraPosition(bounds.getCenter(), zoom);
        };
    }
}
