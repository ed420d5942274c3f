/*
 * The main map screen. onCreate attaches the map fragment and registers a receiver. Whenever the
 * screen resumes with the refresh flag set, loadPois reads the top-level zones, announces them by
 * two broadcasts and draws them. The flag starts true, is cleared before each load and is set
 * again by either broadcast the receiver hears, so zones are reloaded on the first show and after
 * such a broadcast. The user-position button centres the map and marks the user as located.
 */
package com.lorsalix.apparcaya.components.home;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.ActionBarActivity;
import com.lorsalix.apparcaya.components.fragments.FragmentMapa;
import com.lorsalix.apparcaya.components.home.MyProfile.MyProfileActivity;
import com.lorsalix.apparcaya.recursos.Poi;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

/**
 * The main screen: the map of the zones. Its action bar opens the tickets and the profile.
 */
public class Home extends ActionBarActivity {

    /**
     * Starts empty, so getListPois never returns null, even before the first load or after a
     * failed query.
     */
    private List<Poi> listPois = new ArrayList<>();
    private FragmentMapa mapa;
    /**
     * Set when the user-position button manages to centre the map.
     */
    private boolean situado;
    /**
     * When true, the next onResume reloads the zones; it starts true so the first show loads them.
     */
    private boolean refresh = true;

    /** A screen that names the main one (BROADCAS_IRMain, BROADCAST_RESUME): the zones are read again when it shows. */
    private final BroadcastReceiver receiverMain = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh = true;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.activity_home);
        // After recreation the fragment manager restores the map fragment, so a new one is added
        // only when none exists. commitNow makes it usable right away.
        mapa = (FragmentMapa) getSupportFragmentManager().findFragmentById(R.id.home_mapa);
        if (mapa == null) {
            mapa = new FragmentMapa();
            getSupportFragmentManager().beginTransaction().replace(R.id.home_mapa, mapa).commitNow();
        }
        IntentFilter filter = new IntentFilter("BROADCAS_IRMain");
        filter.addAction("BROADCAST_RESUME");
        // Registered for the whole life of the screen, so it also hears broadcasts while paused;
        // onDestroy unregisters it.
        registerReceiver(receiverMain, filter);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Set in onStart, so the listener is attached again every time the screen becomes visible.
        getUsuariobt().setOnClickListener(v -> {
            // The located flag, camera flag and icon change only when centring succeeds.
            if (mapa.centrarUsuario()) {
                setSituado(true);
                mapa.setCamerachange(false);
                getUsuariobt().setImageResource(R.drawable.punto_azul_clic);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (refresh) {
            refresh = false;
            loadPois();
        }
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiverMain);
        super.onDestroy();
    }

    /** The zones of the catalogue (those without a parent) go to the map, and their areas are selectable. */
    private void loadPois() {
        try {
            // Selects the zones whose "padre__id" column is null. On SQLException, listPois keeps
            // its previous contents.
            listPois = getHelper().getPoiDao().queryBuilder().where().isNull("padre__id").query();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        // Nothing is broadcast or drawn when no zones are found.
        if (!listPois.isEmpty()) {
            sendBroadcast(new Intent("BROADCAST_POIS"));
            sendBroadcast(new Intent("BROADCAST_POISAUX"));
            // Posted to the decor view, so drawing runs later on the main thread rather than
            // inside onResume.
            getWindow().getDecorView().post(() -> mapa.showPolygonsOnMap());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.home, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_tickets) {
            startActivity(new Intent(this, VistaTickets.class));
            return true;
        } else if (item.getItemId() == R.id.menu_profile) {
            startActivity(new Intent(this, MyProfileActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public List<Poi> getListPois() {
        return listPois;
    }

    public ImageView getUsuariobt() {
        return findViewById(R.id.map_userposition_iv);
    }

    public boolean isSituado() {
        return situado;
    }

    public void setSituado(boolean situado) {
        this.situado = situado;
    }
}
