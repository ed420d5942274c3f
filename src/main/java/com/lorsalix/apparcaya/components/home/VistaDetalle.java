/*
 * Detail screen for one zone, read from the database by the "poi" id. The name and HTML
 * description fill the text views. On first creation it adds the map fragment and one image
 * fragment per stored image; after recreation the fragment manager restores them. The pay and book
 * buttons show according to the category lists the zone belongs to, and both open PagoSare with
 * the chosen list and the zone id.
 */
package com.lorsalix.apparcaya.components.home;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.ActionBarActivity;
import com.lorsalix.apparcaya.components.fragments.FragmentGaleriaCamara;
import com.lorsalix.apparcaya.components.fragments.FragmentMapa;
import com.lorsalix.apparcaya.components.home.Park.View.PagoSare;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.Image;
import com.lorsalix.apparcaya.recursos.Poi;
import com.lorsalix.apparcaya.recursos.RestClient;

import java.sql.SQLException;

/**
 * A zone's detail (extra poi): its name, description, the map on it, its images, and
 * the pay or book button.
 */
public class VistaDetalle extends ActionBarActivity {

    /**
     * Loaded lazily by getPoi and reused after that.
     */
    private Poi poi;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.activity_vista_detalle);
        // An unknown id or a database error closes the screen at once.
        if (getPoi() == null) {
            finish();
            return;
        }
        setTitulo(getPoi().getNombre());
        ((TextView) findViewById(R.id.detalle_nombre)).setText(getPoi().getNombre());
        ((TextView) findViewById(R.id.detalle_descripcion)).setText(Html.fromHtml(getPoi().getDescripcion()));
        // Fragments are added only on first creation. After recreation the fragment manager brings
        // them back, and adding them again would duplicate them.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.detalle_mapa, new FragmentMapa()).commit();
            mostrarImagenes();
        }
        // Pay shows for on-street or off-street zones. Its click sends the on-street list when the
        // zone is on-street, and the off-street list otherwise.
        boolean pago = Funciones.isCategory(RestClient.onstreet_categories, getPoi())
                || Funciones.isCategory(RestClient.offstreet_categories, getPoi());
        View pagar = findViewById(R.id.detalle_pagar);
        pagar.setVisibility(pago ? View.VISIBLE : View.GONE);
        pagar.setOnClickListener(v -> pagar(Funciones.isCategory(RestClient.onstreet_categories, getPoi())
                ? RestClient.onstreet_categories : RestClient.offstreet_categories));
        View reservar = findViewById(R.id.detalle_reservar);
        // Book is independent of pay, so a zone can show both buttons.
        reservar.setVisibility(Funciones.isCategory(RestClient.booking_categories, getPoi()) ? View.VISIBLE : View.GONE);
        reservar.setOnClickListener(v -> pagar(RestClient.booking_categories));
    }

    private void mostrarImagenes() {
        try {
            LinearLayout galeria = findViewById(R.id.detalle_galeria);
            // Images are matched by the zone id as text.
            for (Image image : getHelper().getImageDao().queryForEq("poi_id", getPoi().getId() + "")) {
                FrameLayout frame = new FrameLayout(this);
                // Each image gets its own container with a generated id, because the fragment
                // transaction needs a container id.
                frame.setId(View.generateViewId());
                galeria.addView(frame);
                FragmentGaleriaCamara fragment = new FragmentGaleriaCamara();
                Bundle args = new Bundle();
                args.putString("imageid", image.getImageID());
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(frame.getId(), fragment).commit();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
    }

    private void pagar(String categorias) {
        Intent intent = new Intent(this, PagoSare.class);
        intent.putExtra("categories", categorias);
        intent.putExtra("poi", getPoi().getId());
        startActivity(intent);
    }

    public Poi getPoi() {
        if (poi == null) {
            try {
                // A missing "poi" extra looks up id "0". If the query fails or finds nothing, poi
                // stays null and the next call queries again.
                poi = getHelper().getPoiDao().queryForId(getIntent().getIntExtra("poi", 0) + "");
            } catch (SQLException e) {
                e.printStackTrace();
            }
        }
        return poi;
    }
}
