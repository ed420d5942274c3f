/*
 * Follows tickets after they are bought. Tests buy a title up front with App.comprar or through
 * PagoSare, reach the ticket list from Splash through Home's menu, click the ticket's row and act
 * on the detail screen that opens. lista and fila are the shared path: lista opens the list and
 * waits for rows, and fila finds a row by title, clicks it and returns its Ticket, so that
 * App.nextStarted then yields the detail intent. The tests check stopping early, stopping a title
 * together with its dependent service as the server records it, and renewing an expired ticket.
 */
package com.lorsalix.apparcaya.components.home;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.apparcaya.App;
import com.lorsalix.apparcaya.AppTestCase;
import com.lorsalix.apparcaya.StandIn;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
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

import java.net.URL;
import java.text.DecimalFormat;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class VistaTicketsTest extends AppTestCase {

    /** From the start: the map, then its "Tiques". */
    private VistaTickets lista() {
        App.open(new Intent(RuntimeEnvironment.getApplication(), Splash.class));
        Home home = App.open(App.nextStarted());
        shadowOf(home).clickMenuItem(R.id.menu_tickets);
        VistaTickets tiques = App.open(App.nextStarted());
        // Waits for at least two rows; the list holds header items as well as tickets, and fila
        // skips the headers.
        App.waitFor(() -> ((ListView) tiques.findViewById(R.id.vista_tickets_lv)).getCount() >= 2);
        return tiques;
    }

    private Ticket fila(VistaTickets tiques, String titulo) {
        ListView filas = tiques.findViewById(R.id.vista_tickets_lv);
        for (int i = 0; i < filas.getCount(); i++) {
            TicketItem item = (TicketItem) filas.getItemAtPosition(i);
            // Header rows are skipped before getTicket is read. A title that is not listed fails
            // the test.
            if (!item.isHeader() && item.getTicket().getTitulo().equals(titulo)) {
                // The click is what starts the detail screen, and callers take its intent with
                // App.nextStarted.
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
        // A 2.40 € title is bought with the card and PIN 2468 before the list opens, and its id is
        // read from the purchase's Title object.
        String titulo = App.comprar(tarjeta, "2468", 2.4).getJSONObject("Title").getString("Title");

        VistaTickets tiques = lista();
        Ticket ticket = fila(tiques, titulo);
        Intent intent = App.nextStarted();
        assertEquals(VistaDetalleTicket.class.getName(), intent.getComponent().getClassName());
        VistaDetalleTicket detalle = App.open(intent);
        assertTrue(App.texts(detalle).contains("1234ABC"));

        // Stopping must pass through VistaConfirmarPagoStop, after which a fresh detail intent
        // carries the stopped ticket.
        assertEquals(VistaConfirmarPagoStop.class.getName(), App.confirm(detalle, R.id.activity_detalle_ticket_parar_bt).getComponent().getClassName());

        // the detail opens again with the ticket ending now and costing the time used
        Intent nuevo = App.nextStarted();
        Ticket parado = (Ticket) nuevo.getSerializableExtra("tique");
        assertTrue(parado.getHfin().getTime() <= System.currentTimeMillis());
        assertEquals(0.55, parado.getImporte(), 0.001);
        VistaDetalleTicket fin = App.open(nuevo);
        // Either decimal separator is accepted, because the shown amount follows the device
        // locale.
        assertTrue(App.texts(fin).toString(), App.texts(fin).contains("0,55 €") || App.texts(fin).contains("0.55 €"));
    }

    @Test
    public void aDependentServicePaidWithTheZoneIsListedAndStoppedWithIt() throws Exception {
        RestClient.ListCatalogue(RuntimeEnvironment.getApplication());
        App.cuenta("seguro@example.com", "4111111111111111", "2468");
        PagoSare pago = App.open(new Intent(RuntimeEnvironment.getApplication(), PagoSare.class)
                .putExtra("categories", RestClient.onstreet_categories).putExtra("poi", 1));
        pago.findViewById(R.id.mdpsp).performClick();
        App.choose(pago, "Tarjeta ****1111");
        // the two dependent services, quoted for the zone's time (3 h at 0.20 and at 0.50 € an hour);
        // only the later one is ticked
        DecimalFormat euros = new DecimalFormat("0.00");
        LinearLayout dependencias = pago.findViewById(R.id.dependenciesContainer);
        App.waitFor(() -> pago.getQuotation() != null && App.textsOf(dependencias).contains(euros.format(0.6) + " €")
                && App.textsOf(dependencias).contains(euros.format(1.5) + " €"));
        // Only the second dependency row, Asistencia en carretera, is ticked, so the paid ticket
        // must carry exactly one additional title id.
        View asistencia = dependencias.getChildAt(1);
        assertEquals("Asistencia en carretera", ((TextView) asistencia.findViewById(R.id.serviceTv)).getText().toString());
        ((CheckBox) asistencia.findViewById(R.id.checkbox)).setChecked(true);
        App.confirm(pago, R.id.pagar_bt);
        Ticket pagado = (Ticket) App.nextStarted().getSerializableExtra("tique");
        assertEquals(1, pagado.getTituloAdditionalId().length);

        // listed with its dependent title; stopping it stops both, for the time used of each
        VistaTickets tiques = lista();
        assertArrayEquals(pagado.getTituloAdditionalId(), fila(tiques, pagado.getTitulo()).getTituloAdditionalId());
        VistaDetalleTicket detalle = App.open(App.nextStarted());
        // Stopping must ask for 0.50 + 0.25 = 0.75, formatted with the same pattern.
        assertEquals(euros.format(0.5 + 0.25), App.confirm(detalle, R.id.activity_detalle_ticket_parar_bt).getStringExtra("importe"));
        App.nextStarted();
        JSONObject titulo = null;
        // ListTitles is read straight from the server over loopback with the saved session. The \A
        // delimiter makes next() return the whole body as one token.
        try (Scanner in = new Scanner(new URL("http://127.0.0.1:" + StandIn.PORT + "/?method=ListTitles&AccountSession="
                + ApplicationPreferences.getInstance().getUserAccountSession()).openStream())) {
            titulo = new JSONObject(in.useDelimiter("\\A").next()).getJSONArray("Result").getJSONObject(0);
        }
        // The first title must now cost 0.55, and its first additional title, service 60, must
        // cost 0.25 and have a final time no later than now (seconds × 1000 compared with
        // milliseconds).
        JSONObject dependiente = titulo.getJSONArray("Additional").getJSONObject(0);
        assertEquals(0.55, titulo.getDouble("Amount"), 0.001);
        assertEquals("60", dependiente.getString("Service"));
        assertEquals(0.25, dependiente.getDouble("Amount"), 0.001);
        assertTrue(dependiente.getLong("FinalTime") * 1000 <= System.currentTimeMillis());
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

        // Renewing must open PagoSare with the on-street categories and the ticket's id as the
        // tiquet extra.
        detalle.findViewById(R.id.activity_detalle_ticket_renovar_bt).performClick();
        Intent renovar = App.nextStarted();
        assertEquals(PagoSare.class.getName(), renovar.getComponent().getClassName());
        assertEquals(RestClient.onstreet_categories, renovar.getStringExtra("categories"));
        assertEquals((long) ticket.get_id(), renovar.getLongExtra("tiquet", 0));
    }
}
