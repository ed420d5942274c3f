/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services that
 * these machines lack: a plain map that keeps its camera, markers, polygons and listeners, draws
 * them, and calls the listeners back.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;

import java.util.ArrayList;

/** The view of the stand-in map: draws the polygons and markers; a drag moves the camera, a tap hits a marker. */
class MapCanvas extends View {
    final GoogleMap map = new GoogleMap(this);
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private float lastX, lastY, downX, downY;
    private boolean loaded;

    MapCanvas(Context context) {
        super(context);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (!loaded && getWidth() > 0) {
            loaded = true;
            if (map.loadedCallback != null) post(map.loadedCallback::onMapLoaded);
        }
    }

    /**
     * Paints a flat background under the polygons and markers, with none of the map tiles or
     * labels Google Maps draws.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.rgb(0xE9, 0xE5, 0xDC));
        for (Polygon polygon : map.polygons) {
            if (!polygon.isVisible() || polygon.getPoints().isEmpty()) continue;
            Path path = new Path();
            for (LatLng p : polygon.getPoints()) {
                Point s = map.screen(p);
                if (path.isEmpty()) path.moveTo(s.x, s.y);
                else path.lineTo(s.x, s.y);
            }
            path.close();
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(polygon.getFillColor());
            canvas.drawPath(path, paint);
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeWidth(polygon.getStrokeWidth());
            paint.setColor(polygon.getStrokeColor());
            canvas.drawPath(path, paint);
        }
        paint.setStyle(Paint.Style.FILL);
        for (Marker marker : new ArrayList<>(map.markers)) {
            Point s = map.screen(marker.getPosition());
            Bitmap icon = marker.getIcon(getResources());
            if (icon != null) {
                canvas.drawBitmap(icon, s.x - icon.getWidth() * marker.getAnchorU(), s.y - icon.getHeight() * marker.getAnchorV(), null);
            } else {
                paint.setColor(Color.RED);
                canvas.drawCircle(s.x, s.y, 12, paint);
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = downX = event.getX();
                lastY = downY = event.getY();
                return true;
            case MotionEvent.ACTION_MOVE:
                if (map.gesturesEnabled()) {
                    CameraPosition camera = map.getCameraPosition();
                    Point target = map.screen(camera.target);
                    LatLng moved = map.getProjection().fromScreenLocation(
                            new Point((int) (target.x - (event.getX() - lastX)), (int) (target.y - (event.getY() - lastY))));
                    map.moveCamera(CameraUpdateFactory.newLatLngZoom(moved, camera.zoom));
                }
                lastX = event.getX();
                lastY = event.getY();
                return true;
            case MotionEvent.ACTION_UP:
                // A long press is reported only on release, after more than 500 ms with under 10
                // px of movement and no marker hit; Google Maps reports it while the finger is
                // still down.
                if (Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10) {
                    for (Marker marker : new ArrayList<>(map.markers)) {
                        Point s = map.screen(marker.getPosition());
                        if (Math.abs(s.x - event.getX()) < 40 && event.getY() < s.y + 10 && event.getY() > s.y - 80) {
                            map.clickMarker(marker);
                            return true;
                        }
                    }
                    if (event.getEventTime() - event.getDownTime() > 500 && map.longClickListener != null) {
                        map.longClickListener.onMapLongClick(map.getProjection().fromScreenLocation(new Point((int) downX, (int) downY)));
                    }
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
