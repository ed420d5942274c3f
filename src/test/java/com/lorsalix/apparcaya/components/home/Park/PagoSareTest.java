/*
 * Drives the PagoSare payment screen end to end under Robolectric, after the catalogue is loaded
 * before each test. Each test creates an account with App.cuenta, opens the screen with a
 * categories string and a poi, lets it quote, then pays through the confirmation screen and checks
 * which activity starts next. The helpers form one path: abrir opens the screen and waits for the
 * form, abrirEnLaCalle also picks a payment method by its visible text, and pagar waits for a
 * quotation before confirming. Answers from the screens the payment opens (bank page, calendar,
 * amount wheel) are fed back with App.leave and then App.back, in that order.
 */
package com.lorsalix.apparcaya.components.home.Park;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.app.AlertDialog;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.EditText;

import com.lorsalix.apparcaya.App;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.home.AnalyticsApplication;
import com.lorsalix.apparcaya.components.home.AlarmReciverZA;
import com.lorsalix.apparcaya.components.home.CalendarSpinner;
import com.lorsalix.apparcaya.components.home.Park.View.ModalWebActivity;
import com.lorsalix.apparcaya.components.home.Park.View.PagoSare;
import com.lorsalix.apparcaya.components.home.VistaAnadirMatricula;
import com.lorsalix.apparcaya.components.home.WheelSpinner;
import com.lorsalix.apparcaya.components.register.RegisterEmail.RegisterEmailActivity;
import com.lorsalix.apparcaya.components.register.Splash;
import com.lorsalix.apparcaya.dialogs.NoCardErrorDialog;
import com.lorsalix.apparcaya.dialogs.NotificationDialog;
import com.lorsalix.apparcaya.push.NotificacionInsertarService;
import com.lorsalix.apparcaya.recursos.CalendarAdapter;
import com.lorsalix.apparcaya.recursos.DatabaseHelper;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.Quotation;
import com.lorsalix.apparcaya.components.home.VistaConfirmarPago;
import com.lorsalix.apparcaya.components.home.VistaDetalleTicket;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.Ticket;
import com.lorsalix.apparcaya.vista.SeekArc;

import com.lorsalix.apparcaya.AppTestCase;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class PagoSareTest extends AppTestCase {

    @Before
    public void catalogo() throws Exception {
        // The catalogue is loaded first because the tests read RestClient.onstreet_categories and
        // booking_categories only after this call, to build the intents they open.
        RestClient.ListCatalogue(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns only once pago_sare_scroll is visible, which the tests treat as the form being ready
     * to use. A test that expects another screen to start instead opens its intent with App.open
     * directly.
     */
    private PagoSare abrir(String categorias, int poi) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PagoSare.class);
        intent.putExtra("categories", categorias);
        intent.putExtra("poi", poi);
        PagoSare pago = App.open(intent);
        App.waitFor(() -> pago.findViewById(R.id.pago_sare_scroll).getVisibility() == View.VISIBLE);
        return pago;
    }

    /** Opens the on-street zone and chooses the payment method that shows the given text. */
    private PagoSare abrirEnLaCalle(String metodo) {
        // poi 1 with the on-street categories is the zone used by every on-street test in this
        // class.
        PagoSare pago = abrir(RestClient.onstreet_categories, 1);
        // Tapping mdpsp lists the account's payment methods, and App.choose picks the one whose
        // text matches metodo, such as "Tarjeta ****1111".
        pago.findViewById(R.id.mdpsp).performClick();
        App.choose(pago, metodo);
        return pago;
    }

    /** Pays on the screen as a person would: pay, confirm; the screen that opens next. */
    private Intent pagar(PagoSare pago) {
        return pagar(pago, true);
    }

    /**
     * Paying before a quotation exists would have nothing to confirm, so the wait comes first. The
     * pay button must lead through VistaConfirmarPago. With abre false, no next screen is taken;
     * this is for tests where paying ends in a dialog rather than a new activity.
     */
    private Intent pagar(PagoSare pago, boolean abre) {
        App.waitFor(() -> pago.getQuotation() != null);
        assertEquals(VistaConfirmarPago.class.getName(), App.confirm(pago, R.id.pagar_bt).getComponent().getClassName());
        return abre ? App.nextStarted() : null;
    }

    @Test
    public void theBankAuthorisesASecureCardAndThePaymentGoesOn() throws Exception {
        App.cuenta("banco@example.com", "4000000000000002", "1357");
        PagoSare pago = abrirEnLaCalle("****0002");

        // With the card ending 0002, paying must start ModalWebActivity, the bank's page, instead
        // of the ticket detail.
        Intent banco = pagar(pago);
        assertEquals(ModalWebActivity.class.getName(), banco.getComponent().getClassName());
        // The payment screen is left before the modal opens and gets the modal's result later
        // through App.back. This is how an activity result reaches a screen that was covered.
        App.leave(pago);
        ModalWebActivity modal = App.open(banco);
        // the bank's page: "Autorizar" leads to the address that the screen watches
        HashMap<String, String> params = (HashMap<String, String>) banco.getSerializableExtra("params");
        // The Autorizar step is followed by hand. The step value comes from the modal's params
        // extra and is URL-encoded, and redirects are turned off so that the Location header is
        // read rather than its target.
        HttpURLConnection autorizar = (HttpURLConnection) new URL(banco.getStringExtra("url") + "/confirm?step="
                + URLEncoder.encode(params.get("step"), "UTF-8")).openConnection();
        autorizar.setInstanceFollowRedirects(false);
        String destino = autorizar.getHeaderField("Location");
        WebView web = modal.findViewById(R.id.webView);
        // Reporting that address as a finished page to the web view's client is what the modal
        // reacts to; it must then end with RESULT_OK.
        shadowOf(web).getWebViewClient().onPageFinished(web, destino);
        assertEquals(Activity.RESULT_OK, shadowOf(modal).getResultCode());
        // RESULT_OK and the modal's result intent are handed to the payment screen as the answer
        // to the bank intent, after which the ticket detail must start.
        App.back(pago, banco, Activity.RESULT_OK, shadowOf(modal).getResultIntent());

        assertEquals(VistaDetalleTicket.class.getName(), App.nextStarted().getComponent().getClassName());
    }

    @Test
    public void afterTheBankIsCancelledTheNextPaymentIsTheNextScreens() throws Exception {
        App.cuenta("cancela@example.com", "4000000000000002", "1357");
        // A second card ending 1111 is stored, so the next screen can pay with a method that, as
        // the last assertion shows, goes straight to the ticket.
        RegisterEmailActivity.guardarTarjeta(RuntimeEnvironment.getApplication(), "4111111111111111", "12/30", "123", "2468");
        PagoSare pago = abrirEnLaCalle("****0002");
        Intent banco = pagar(pago);
        App.leave(pago);
        // The bank answers RESULT_CANCELED with no data, so the first screen ends without a
        // ticket.
        App.back(pago, banco, Activity.RESULT_CANCELED, null);

        PagoSare otro = abrirEnLaCalle("****1111");
        assertEquals(VistaDetalleTicket.class.getName(), pagar(otro).getComponent().getClassName());
        // the screen that paid is the one that gives way to its ticket
        assertTrue(otro.isFinishing());
    }

    @Test
    public void aWrongPinOrARemovedMethodIsRefused() throws Exception {
        MDPUsuario tarjeta = App.cuenta("pin@example.com", "4111111111111111", "2468");
        // The value 9999 is written under the card's mdpp: key in the preferences named after the
        // package. It differs from the 2468 the account was created with, and paying must then end
        // in NoCardErrorDialog with no new screen.
        RuntimeEnvironment.getApplication().getSharedPreferences(RuntimeEnvironment.getApplication().getPackageName(), 0)
                .edit().putString("mdpp:" + tarjeta.get_id(), "9999").apply();
        PagoSare pago = abrirEnLaCalle("Tarjeta ****1111");
        pagar(pago, false);
        App.dialog(NoCardErrorDialog.class);

        // a method that the server no longer knows is removed, and another one is chosen
        DatabaseHelper helper = ((AnalyticsApplication) RuntimeEnvironment.getApplication()).getHelper();
        // Replacing the card's token in the database with TK-removed sends the server a token it
        // does not know. The screen must then delete that card from the DAO and switch getMdp to
        // another method.
        tarjeta.setToken("TK-removed");
        helper.getMDPUsuarioDao().update(tarjeta);
        PagoSare otro = abrirEnLaCalle("Tarjeta ****1111");
        pagar(otro, false);
        App.waitFor(() -> otro.getMdp() != null && !otro.getMdp().equals(tarjeta));
        assertNull(helper.getMDPUsuarioDao().queryForId(tarjeta.get_id()));
    }

    @Test
    public void theServersOwnRefusalIsShown() throws Exception {
        App.cuenta("monedero@example.com", "4111111111111111", "2468");
        // Paying from the wallet of a new account must be refused, and the server's own message
        // must appear in a NotificationDialog.
        PagoSare pago = abrirEnLaCalle("Monedero");
        pagar(pago, false);
        NotificationDialog error = App.dialog(NotificationDialog.class);
        assertTrue(App.textsOf(error.getWindow().getDecorView()).contains("Saldo insuficiente"));
    }

    @Test
    public void withoutAnAccountOrAVehicleTheirScreensOpen() throws Exception {
        // The same intent is opened twice. With no account it must start registration; with an
        // account whose vehicles have all been deleted it must start VistaAnadirMatricula.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), PagoSare.class);
        intent.putExtra("categories", RestClient.onstreet_categories);
        intent.putExtra("poi", 1);
        App.open(intent);
        assertEquals(RegisterEmailActivity.class.getName(), App.nextStarted().getComponent().getClassName());

        App.cuenta("coche@example.com", "4111111111111111", "2468");
        DatabaseHelper helper = ((AnalyticsApplication) RuntimeEnvironment.getApplication()).getHelper();
        helper.getVehiculoDao().delete(helper.getVehiculoDao().queryForAll());
        App.open(intent);
        assertEquals(VistaAnadirMatricula.class.getName(), App.nextStarted().getComponent().getClassName());
    }

    @Test
    public void aBookingIsQuotedFromItsStartAndEndAndTooLongAPeriodIsRefused() throws Exception {
        App.cuenta("reserva@example.com", "4111111111111111", "2468");
        // poi 3 with booking_categories opens the booking form that both booking tests use.
        PagoSare pago = abrir(RestClient.booking_categories, 3);
        App.waitFor(() -> pago.getQuotation() != null);
        Quotation quotation = pago.getQuotation();
        // the form starts a booking 1 h 05 min from now, for a day: 36 € at 1.50 € an hour
        assertEquals(36.0, quotation.getAmount(), 0.001);

        // Tapping the end field starts CalendarSpinner. Its answer is a date extra in the
        // dd/MM/yyyy - HH:mm pattern and the server's time zone, built here from the current
        // start.
        pago.findViewById(R.id.horafinsp).performClick();
        Intent calendario = App.nextStarted();
        assertEquals(CalendarSpinner.class.getName(), calendario.getComponent().getClassName());
        SimpleDateFormat formato = new SimpleDateFormat("dd/MM/yyyy - HH:mm");
        formato.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
        String fin = formato.format(new Date(pago.getHInicio().getTime() + 2 * 3600 * 1000));
        App.leave(pago);
        App.back(pago, calendario, Activity.RESULT_OK, new Intent().putExtra("date", fin));
        // An end at start plus 2 h must quote 2 × 1.50 = 3.00 €. The value is polled with a 0.05
        // tolerance because the new quote arrives later.
        App.waitFor(() -> pago.getQuotation() != null && Math.abs(pago.getQuotation().getAmount() - 3.0) < 0.05);

        // An end at start plus 48 h is refused: an AlertDialog must appear, and after its positive
        // button the pay button must stay disabled.
        String lejos = formato.format(new Date(pago.getHInicio().getTime() + 48 * 3600 * 1000));
        App.leave(pago);
        App.back(pago, calendario, Activity.RESULT_OK, new Intent().putExtra("date", lejos));
        App.dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        App.waitFor(() -> !pago.findViewById(R.id.pagar_bt).isEnabled());
    }

    @Test
    public void todayCanBeChosenOnTheCalendarOfADeviceBehindTheServersZone() throws Exception {
        App.cuenta("hoy@example.com", "4111111111111111", "2468");
        PagoSare pago = abrir(RestClient.booking_categories, 3);
        // The calendar intent comes from the start field. The default zone is then moved to New
        // York before the calendar screen is created, so the screen is built on a device behind
        // the server's zone.
        pago.findViewById(R.id.horainiciosp).performClick();
        Intent calendario = App.nextStarted();
        TimeZone zona = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
        try {
            CalendarSpinner spinner = App.open(calendario);
            GridView dias = spinner.findViewById(R.id.dias);
            CalendarAdapter adapter = (CalendarAdapter) dias.getAdapter();
            // Today is taken in RestClient.TIME_ZONE, and its cell is found by matching that day
            // of the month against adapter.days. getView builds the cell before isEnabled is
            // asked.
            Calendar hoy = Calendar.getInstance(TimeZone.getTimeZone(RestClient.TIME_ZONE));
            for (int i = 0; i < adapter.days.length; i++) {
                if (adapter.days[i].equals(String.valueOf(hoy.get(Calendar.DAY_OF_MONTH)))) {
                    adapter.getView(i, null, dias);
                    assertTrue(adapter.isEnabled(i));
                    return;
                }
            }
            throw new AssertionError("no cell for today");
        } finally {
            // The zone is restored on return or failure as well, because TimeZone.setDefault is
            // process-wide and would otherwise carry into later tests.
            TimeZone.setDefault(zona);
        }
    }

    @Test
    public void theAmountComesFromTheWheel() throws Exception {
        App.cuenta("rueda@example.com", "4111111111111111", "2468");
        PagoSare pago = abrir(RestClient.onstreet_categories, 1);
        App.waitFor(() -> pago.getQuotation() != null);
        // Tapping the amount field starts WheelSpinner, which quotes on its own. Its result intent
        // is later handed back to the payment screen.
        pago.findViewById(R.id.importesp).performClick();
        Intent intent = App.nextStarted();
        assertEquals(WheelSpinner.class.getName(), intent.getComponent().getClassName());
        App.leave(pago);
        WheelSpinner rueda = App.open(intent);
        SeekArc arco = rueda.findViewById(R.id.seekArc);
        // 1.20 € on the wheel, which starts at the 0.50 € minimum and moves in 0.05 € steps: an hour
        arco.setProgress(14);
        // Progress 14 gives 0.50 + 14 × 0.05 = 1.20 €. The ACTION_UP event follows setProgress so
        // that the wheel handles the new position as the end of a touch.
        arco.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
        App.waitFor(() -> rueda.getQuotation() != null && Math.abs(rueda.getQuotation().getAmount() - 1.2) < 0.001);
        rueda.findViewById(R.id.importe_confirmar).performClick();
        App.back(pago, intent, Activity.RESULT_OK, shadowOf(rueda).getResultIntent());
        App.waitFor(() -> pago.getQuotation() != null);
        Quotation hora = pago.getQuotation();
        assertEquals(1.2, hora.getAmount(), 0.001);
        // The payment screen's own quotation must match the wheel: 1.20 € and exactly 3600 s
        // between start and timeout.
        assertEquals(3600, (hora.getTimeOut().getTime() - hora.getStart().getTime()) / 1000);
    }

    @Test
    public void aComplaintNoticeOpensItsPaymentWithTheNumberThatTheTitleCarries() throws Exception {
        App.cuenta("denuncia@example.com", "4111111111111111", "2468");
        // Opening Splash with poi 4, service 40 and an IDExtern starts two screens, the payment
        // for the notice first and the map second, so the first intent taken is the payment's.
        App.open(new Intent(RuntimeEnvironment.getApplication(), Splash.class)
                .putExtra("poi", 4).putExtra("service", 40).putExtra("IDExtern", "D-2024-0042"));
        Intent aviso = App.nextStarted();
        App.nextStarted();  // the map, beneath the payment
        PagoSare pago = App.open(aviso);
        App.waitFor(() -> pago.findViewById(R.id.pago_sare_scroll).getVisibility() == View.VISIBLE);
        // The notice number from IDExtern must land in the ticket-number field, and that field
        // must be shown and editable.
        EditText numero = pago.findViewById(R.id.ticketet);
        assertTrue(numero.isShown() && numero.isEnabled());
        assertEquals("D-2024-0042", numero.getText().toString());

        // the complaint's fixed amount is quoted on paying
        App.confirm(pago, R.id.pagar_bt);
        // The paid ticket's title is looked up among the server's titles, and its Nticket must
        // still be the notice number; a missing title fails the test.
        Ticket pagado = (Ticket) App.nextStarted().getSerializableExtra("tique");
        for (Ticket titulo : (List<Ticket>) RestClient.ListTitles(RuntimeEnvironment.getApplication(), "").getResultado()) {
            if (titulo.getTitulo().equals(pagado.getTitulo())) {
                assertEquals("D-2024-0042", titulo.getNticket());
                return;
            }
        }
        throw new AssertionError("the title is not on the server");
    }

    @Test
    public void anOnStreetZoneIsPaidAndItsTicketOpens() throws Exception {
        App.cuenta("calle@example.com", "4111111111111111", "2468");
        PagoSare pago = abrirEnLaCalle("Tarjeta ****1111");

        Intent detalle = pagar(pago);
        assertEquals(VistaDetalleTicket.class.getName(), detalle.getComponent().getClassName());
        Ticket ticket = (Ticket) detalle.getSerializableExtra("tique");
        // The ticket carried by the detail intent must also be the first ticket saved in the local
        // database.
        List<Ticket> guardados = ((AnalyticsApplication) RuntimeEnvironment.getApplication()).getHelper().getTicketDao().queryForAll();
        assertEquals(ticket.getTitulo(), guardados.get(0).getTitulo());
        assertEquals("1234ABC", ticket.getVehiculoString());
        VistaDetalleTicket vista = App.open(detalle);
        assertTrue(App.texts(vista).toString(), App.texts(vista).contains("1234ABC"));

        // the warning and the end are set; when the warning fires its notice opens the ticket
        AlarmManager alarmas = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        // Paying must schedule exactly two alarms. The earlier one is the warning, due
        // RestClient.time_tiquet_naranja before the ticket's end.
        List<ShadowAlarmManager.ScheduledAlarm> puestas = shadowOf(alarmas).getScheduledAlarms();
        assertEquals(2, puestas.size());
        ShadowAlarmManager.ScheduledAlarm aviso = puestas.get(0).triggerAtTime < puestas.get(1).triggerAtTime ? puestas.get(0) : puestas.get(1);
        assertEquals(ticket.getHfin().getTime() - RestClient.time_tiquet_naranja, aviso.triggerAtTime);
        // The warning's saved intent is delivered to AlarmReciverZA by hand, and the notification
        // it posts is looked up under the alarm's request code. That notification's content intent
        // is run through NotificacionInsertarService, which must open the detail for the same
        // title.
        new AlarmReciverZA().onReceive(RuntimeEnvironment.getApplication(), shadowOf(aviso.operation).getSavedIntent());
        NotificationManager avisos = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notice = shadowOf(avisos).getNotification(shadowOf(aviso.operation).getRequestCode());
        Intent tap = shadowOf(notice.contentIntent).getSavedIntent();
        Robolectric.buildService(NotificacionInsertarService.class, tap).create().startCommand(0, 1);
        Intent abre = App.nextStarted();
        assertEquals(VistaDetalleTicket.class.getName(), abre.getComponent().getClassName());
        assertEquals(ticket.getTitulo(), abre.getStringExtra("idTitulo"));
    }
}
