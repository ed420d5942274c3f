/*
 * Keeps lifecycle flags for each screen. While a screen is resumed, it feeds location fixes into
 * the application object, which every screen reads from. onResume marks the screen as shown, tells
 * AnalyticsApplication, stores the last known fix of each enabled provider and subscribes to
 * updates. onPause clears the flag and removes the subscription, so fixes are collected only
 * between the two calls. getHelper and getLocation both go through the application instance, so
 * all screens share the database helper and the latest position.
 */
package com.lorsalix.apparcaya.components.base;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.lorsalix.apparcaya.components.home.AnalyticsApplication;
import com.lorsalix.apparcaya.recursos.DatabaseHelper;

/**
 * Base of every screen: the database, whether the screen still runs or shows, the user's location
 * (kept in the application while a screen shows) and analytics.
 */
public class BaseActivity extends AppCompatActivity implements LocationListener {

    /**
     * Set in onCreate and cleared in onDestroy. isActivityRunning also checks isFinishing, so it
     * reports false as soon as finish() has been called.
     */
    private boolean activityRunning;
    /**
     * True only between onResume and onPause.
     */
    private boolean activityResumed;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        activityRunning = true;
    }

    @Override
    protected void onResume() {
        super.onResume();
        activityResumed = true;
        AnalyticsApplication.activityResumed();
        // Without fine or coarse permission no provider is touched, and getLocation keeps
        // returning whatever the application last stored.
        if (hasLocationPermission()) {
            LocationManager manager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            // The network provider is handled first and GPS second, so when both have a last fix
            // the GPS one is stored last and wins.
            for (String provider : new String[]{LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER}) {
                if (manager.isProviderEnabled(provider)) {
                    Location last = manager.getLastKnownLocation(provider);
                    if (last != null) {
                        onLocationChanged(last);
                    }
                    // Updates come at most every 10000 ms (10 s) and only after a 10 m move.
                    // onPause removes this same listener.
                    manager.requestLocationUpdates(provider, 10000, 10, this);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        activityResumed = false;
        AnalyticsApplication.activityPaused();
        if (hasLocationPermission()) {
            ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).removeUpdates(this);
        }
    }

    @Override
    protected void onDestroy() {
        activityRunning = false;
        super.onDestroy();
    }

    /**
     * Either the fine or the coarse location permission is enough.
     */
    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                || ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onLocationChanged(@NonNull Location location) {
        ((AnalyticsApplication) getApplication()).setLocation(location);
    }

    public DatabaseHelper getHelper() {
        return ((AnalyticsApplication) getApplication()).getHelper();
    }

    public boolean isActivityRunning() {
        // False once onDestroy has run, and also earlier, while the screen is finishing.
        return activityRunning && !isFinishing();
    }

    public boolean isActivityResumed() {
        return activityResumed;
    }

    public Location getLocation() {
        return ((AnalyticsApplication) getApplication()).getLocation();
    }

    public boolean isGpsEnable() {
        return ((LocationManager) getSystemService(Context.LOCATION_SERVICE)).isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    public FirebaseAnalytics getFirebaseAnalytics() {
        return FirebaseAnalytics.getInstance(this);
    }
}
