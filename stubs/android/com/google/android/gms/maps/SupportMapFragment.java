/*
 * Stand-in for Google Maps (com.google.android.gms.maps), which needs Google Play services that
 * these machines lack: a plain map that keeps its camera, markers, polygons and listeners, draws
 * them, and calls the listeners back.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public class SupportMapFragment extends Fragment {
    private MapCanvas canvas;
    private final List<OnMapReadyCallback> waiting = new ArrayList<>();

    public static SupportMapFragment newInstance() {
        return new SupportMapFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        canvas = new MapCanvas(inflater.getContext());
        for (OnMapReadyCallback callback : waiting) post(callback);
        waiting.clear();
        return canvas;
    }

    /** Calls back with the map once its view exists. */
    public void getMapAsync(OnMapReadyCallback callback) {
        if (canvas == null) waiting.add(callback);
        else post(callback);
    }

    private void post(OnMapReadyCallback callback) {
        canvas.post(() -> callback.onMapReady(canvas.map));
    }
}
