package com.lorsalix.apparcaya.components.home;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.apparcaya.App;
import com.lorsalix.apparcaya.AppTestCase;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.home.Park.View.PagoSare;
import com.lorsalix.apparcaya.components.register.Splash;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.Ticket;
import com.lorsalix.apparcaya.recursos.TicketItem;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VistaTicketsTest extends AppTestCase {

    /** From the start: the map, then its "Tiques". */
    private VistaTickets lista() {
        App.open(new Intent(RuntimeEnvironment.getApplication(), Splash.class));
        Home home = App.open(App.nextStarted());
        shadowOf(home).clickMenuItem(R.id.menu_tickets);
        VistaTickets tiques = App.open(App.nextStarted());
        App.waitFor(() -> ((ListView) tiques.findViewById(R.id.vista_tickets_lv)).getCount() >= 2);
        return tiques;
    }

    private Ticket fila(VistaTickets tiques, String titulo) {
        ListView filas = tiques.findViewById(R.id.vista_tickets_lv);
        for (int i = 0; i < filas.getCount(); i++) {
            TicketItem item = (TicketItem) filas.getItemAtPosition(i);
            if (!item.isHeader() && item.getTicket().getTitulo().equals(titulo)) {
                filas.performItemClick(filas.getChildAt(i), i, i);
                return item.getTicket();
            }
        }
        throw new AssertionError(titulo + " is not listed");
    }

    @Test
    public void aTicketBoughtEarlierIsListedOpenedAndStoppedEarly() throws Exception {
        RestClient.ListCatalogue(RuntimeEnvironment.getApplication());
        MDPUsuario tarjeta = App.cuenta("tiques@example.com", "4111111111111111", "2468");
        String titulo = App.comprar(tarjeta, "2468", 2.4).getJSONObject("Title").getString("Title");

        VistaTickets tiques = lista();
        Ticket ticket = fila(tiques, titulo);
        Intent intent = App.nextStarted();
        assertEquals(VistaDetalleTicket.class.getName(), intent.getComponent().getClassName());
        VistaDetalleTicket detalle = App.open(intent);
        assertTrue(App.texts(detalle).contains("1234ABC"));

        detalle.findViewById(R.id.activity_detalle_ticket_parar_bt).performClick();
        Intent confirmar = App.nextStarted();
        assertEquals(VistaConfirmarPagoStop.class.getName(), confirmar.getComponent().getClassName());
        App.leave(detalle);
        Activity confirmacion = App.open(confirmar);
        confirmacion.findViewById(R.id.btnConfirmar).performClick();
        App.back(detalle, confirmar, Activity.RESULT_OK, shadowOf(confirmacion).getResultIntent());

        // the detail opens again with the ticket ending now and costing the time used
        Intent nuevo = App.nextStarted();
        Ticket parado = (Ticket) nuevo.getSerializableExtra("tique");
        assertTrue(parado.getHfin().getTime() <= System.currentTimeMillis());
        assertEquals(0.55, parado.getImporte(), 0.001);
        VistaDetalleTicket fin = App.open(nuevo);
        assertTrue(App.texts(fin).toString(), App.texts(fin).contains("0,55 €") || App.texts(fin).contains("0.55 €"));
    }

    @Test
    public void anExpiredTicketIsRenewedOnThePaymentScreen() throws Exception {
        RestClient.ListCatalogue(RuntimeEnvironment.getApplication());
        MDPUsuario tarjeta = App.cuenta("renovar@example.com", "4111111111111111", "2468");
        JSONObject compra = App.comprar(tarjeta, "2468", 0.5);
        VistaTickets tiques = lista();
        Ticket ticket = fila(tiques, compra.getJSONObject("Title").getString("Title"));
        // the ticket has run out
        ticket.setHfin(new java.util.Date(System.currentTimeMillis() - 1000));
        ticket.setLetStop(false);
        Intent intent = App.nextStarted();
        intent.putExtra("tique", ticket);
        VistaDetalleTicket detalle = App.open(intent);

        detalle.findViewById(R.id.activity_detalle_ticket_renovar_bt).performClick();
        Intent renovar = App.nextStarted();
        assertEquals(PagoSare.class.getName(), renovar.getComponent().getClassName());
        assertEquals(RestClient.onstreet_categories, renovar.getStringExtra("categories"));
        assertEquals((long) ticket.get_id(), renovar.getLongExtra("tiquet", 0));
    }
}
