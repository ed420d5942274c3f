/*
 * Drives the home map under Robolectric. Each test goes from Splash to Home, moves the map's
 * camera over a point and reads the info panel shown for the zone under the centre. Taps on the
 * panel's buttons are checked through the intent each one starts, read back with App.nextStarted.
 * Some of those intents are opened to check the screen that follows.
 */
package com.lorsalix.apparcaya.components.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;
import com.lorsalix.apparcaya.App;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.fragments.FragmentGaleriaCamara;
import com.lorsalix.apparcaya.components.fragments.FragmentMapa;
import com.lorsalix.apparcaya.components.home.Park.View.PagoSare;
import com.lorsalix.apparcaya.components.register.Splash;

import com.lorsalix.apparcaya.AppTestCase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HomeTest extends AppTestCase {

    private Home home;

    @Before
    public void start() throws Exception {
        App.open(new Intent(RuntimeEnvironment.getApplication(), Splash.class));
        home = App.open(App.nextStarted());
    }

    /** Moves the map as a finger would, and then onto the point. */
    private View panelAt(double lat, double lng) {
        FragmentMapa mapa = (FragmentMapa) home.getSupportFragmentManager().findFragmentById(R.id.home_mapa);
        // The camera first goes 0.01 degrees north at zoom 15 and then onto the point at zoom 16.
        // That way the last move is always a real change of position, even when an earlier step
        // left the map on the same point.
        mapa.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat + 0.01, lng), 15));
        mapa.getMap().moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(lat, lng), 16));
        App.waitFor(() -> true);
        // The panel is looked up afresh each time rather than kept in a field, because it is read
        // after each move of the map.
        return home.findViewById(R.id.map_infowindow);
    }

    private Intent tap(int button) {
        home.findViewById(R.id.map_infowindow).findViewById(button).performClick();
        // Returns the intent the click started, so a test can check where each button leads
        // without opening that screen.
        return App.nextStarted();
    }

    @Test
    public void theMapShowsTheZoneUnderItsCentreAndOpensItsPayment() {
        View panel = panelAt(40.4160, -3.7060);
        assertEquals(View.VISIBLE, panel.getVisibility());
        assertEquals("Zona ORA Centro - Calle Mayor", ((TextView) panel.findViewById(R.id.aparcamientos_elem_nombre)).getText().toString());

        Intent pago = tap(R.id.pagar_bt);
        assertEquals(PagoSare.class.getName(), pago.getComponent().getClassName());
        // The extras carry the zone's category and its two ids from the server's data. The default
        // of 0 makes a missing extra fail the check rather than pass.
        assertEquals("1", pago.getStringExtra("categories"));
        assertEquals(1, pago.getIntExtra("poi", 0));
        assertEquals(11, pago.getIntExtra("poisec", 0));

        Intent detalle = tap(R.id.aparcamientos_vermas);
        assertEquals(VistaDetalle.class.getName(), detalle.getComponent().getClassName());
        // Opening the detail intent shows the zone's name, without the street that the panel adds.
        VistaDetalle vista = App.open(detalle);
        assertTrue(App.texts(vista).contains("Zona ORA Centro"));
    }

    @Test
    public void eachKindOfZoneOpensItsScreen() {
        // Three more points follow. The first is a zone whose button reserves, with category "3".
        // The second is paid under category "2", and its detail has a camera gallery. The third
        // has a button that reads "Ir" and opens a web page.
        panelAt(40.4065, -3.6895);
        Intent reserva = tap(R.id.reservar_bt);
        assertEquals("3", reserva.getStringExtra("categories"));

        panelAt(40.4155, -3.7074);
        assertEquals("2", tap(R.id.pagar_bt).getStringExtra("categories"));
        // its detail shows its images
        VistaDetalle parking = App.open(tap(R.id.aparcamientos_vermas));
        // The detail's fragments appear only after it loads, so the test waits for any fragment
        // before looking for the gallery.
        App.waitFor(() -> !parking.getSupportFragmentManager().getFragments().isEmpty());
        assertTrue(parking.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof FragmentGaleriaCamara));
        assertEquals(View.VISIBLE, parking.findViewById(R.id.detalle_pagar).getVisibility());

        panelAt(40.4175, -3.7065);
        assertEquals("Ir", ((TextView) home.findViewById(R.id.pagar_bt)).getText().toString());
        Intent web = tap(R.id.pagar_bt);
        assertEquals(VistaWebView.class.getName(), web.getComponent().getClassName());
        // The web screen gets the zone's address in the url extra.
        assertEquals("https://turismo.example/", web.getStringExtra("url"));

        // away from every zone the panel goes
        assertEquals(View.GONE, panelAt(40.5, -3.5).getVisibility());
    }
}
