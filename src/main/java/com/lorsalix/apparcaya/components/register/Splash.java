/*
 * Launcher that stores the device ID and a running flag in RestClient's static fields, then loads
 * the catalogue in a background task. On success it opens Home. When the launching intent carries
 * a poi extra that resolves to a stored zone of a known category, it stacks the payment screen on
 * top of Home. On failure, Funciones.LanzarError receives the error along with a new catalogue
 * task.
 */
package com.lorsalix.apparcaya.components.register;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.Settings;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.BaseActivity;
import com.lorsalix.apparcaya.components.home.Home;
import com.lorsalix.apparcaya.components.home.Park.View.PagoSare;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.Poi;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;

import java.sql.SQLException;

/**
 * The launcher: loads the catalogue from the web service and opens the map. A notice's zone
 * (extras poi, service, registration_number, IDExtern) goes on to the payment screen.
 */
public class Splash extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_splash);
        // Stored in a static field of RestClient before this screen makes any request.
        RestClient.deviceID = Settings.Secure.getString(getContentResolver(), Settings.Secure.ANDROID_ID);
        RestClient.isApkRunning = true;
        new MiTareaCatalogo().execute();
    }

    private class MiTareaCatalogo extends AsyncTask<String, Float, ResultWs> {

        @Override
        protected ResultWs doInBackground(String... params) {
            return RestClient.ListCatalogue(Splash.this);
        }

        @Override
        protected void onPostExecute(ResultWs result) {
            if (!isActivityRunning()) {
                return;
            }
            if (result.getErrorCode() == 0) {
                abrirHome();
            } else {
                // A new task instance is passed because an AsyncTask can be executed only once.
                Funciones.LanzarError(Splash.this, result.getErrorString(), result.getErrorCode(), new MiTareaCatalogo());
            }
        }
    }

    private void abrirHome() {
        Intent home = new Intent(this, Home.class);
        Intent pago = notificacion();
        if (pago != null) {
            // startActivities puts Home beneath the payment screen, so leaving the payment screen
            // lands on the map.
            startActivities(new Intent[]{home, pago});
        } else {
            startActivity(home);
        }
        // Removes the launcher from the back stack.
        finish();
    }

    /** The payment screen for a notice's zone, with the notice's data; null without one. */
    private Intent notificacion() {
        // Without a poi extra, only Home opens.
        if (!getIntent().hasExtra("poi")) {
            return null;
        }
        try {
            // The id is read as an int, which gives 0 if the extra has another type, and is looked
            // up as a string key.
            Poi poi = getHelper().getPoiDao().queryForId(getIntent().getIntExtra("poi", 0) + "");
            if (poi == null) {
                return null;
            }
            // A child point is replaced by its parent, so the payment screen receives the zone.
            Poi zona = poi.getPadre() != null ? poi.getPadre() : poi;
            String categorias = null;
            // The first list that matches the zone wins, checked in the order on-street,
            // off-street, booking, complaint; later matches are ignored because categorias is no
            // longer null.
            for (String c : new String[]{RestClient.onstreet_categories, RestClient.offstreet_categories,
                    RestClient.booking_categories, RestClient.complaint_categories}) {
                if (categorias == null && Funciones.isCategory(c, zona)) {
                    categorias = c;
                }
            }
            // A zone in none of the four lists gets no payment screen, and Home opens alone.
            if (categorias == null) {
                return null;
            }
            Intent pago = new Intent(this, PagoSare.class);
            pago.putExtra("categories", categorias);
            pago.putExtra("poi", zona.getId());
            // The service extra defaults to 0 when absent.
            pago.putExtra("serviceID", getIntent().getIntExtra("service", 0));
            // The optional extras are copied only when present, so the payment screen can tell
            // them apart from empty values.
            if (getIntent().hasExtra("registration_number")) {
                pago.putExtra("registration_number", getIntent().getStringExtra("registration_number"));
            }
            if (getIntent().hasExtra("IDExtern")) {
                pago.putExtra("IDExtern", getIntent().getStringExtra("IDExtern"));
            }
            return pago;
        } catch (SQLException e) {
            // A database error also leaves Home to open alone.
            e.printStackTrace();
            return null;
        }
    }
}
