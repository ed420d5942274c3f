/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services that
 * these machines lack: a plain map that keeps its camera, markers, polygons and listeners, draws
 * them, and calls the listeners back.
 */
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    public static BitmapDescriptor fromBitmap(Bitmap bitmap) {
        return new BitmapDescriptor(bitmap, 0);
    }

    public static BitmapDescriptor fromResource(int resource) {
        return new BitmapDescriptor(null, resource);
    }
}
