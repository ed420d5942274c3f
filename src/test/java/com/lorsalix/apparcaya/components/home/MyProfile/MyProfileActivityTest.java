/*
 * Tests the profile screen end to end. Each test opens Splash and then Home, creates an account
 * through App.cuenta and opens the profile from the map's menu. For every screen a test starts, it
 * reads the intent, leaves the profile with App.leave and drives the new activity. It then hands a
 * result back with App.back and checks the profile's texts. Outcomes are also checked in the app's
 * database, through the application's helper, and in the package's shared preferences.
 */
package com.lorsalix.apparcaya.components.home.MyProfile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.google.android.material.bottomnavigation.BottomNavigationView;
import com.lorsalix.apparcaya.App;
import com.lorsalix.apparcaya.AppTestCase;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.home.AnalyticsApplication;
import com.lorsalix.apparcaya.components.home.Home;
import com.lorsalix.apparcaya.components.home.VistaAnadirMatricula;
import com.lorsalix.apparcaya.components.register.Splash;
import com.lorsalix.apparcaya.components.home.MyProfile.MyProfile.VistaRecargar;
import com.lorsalix.apparcaya.components.home.MyProfile.dialogs.LogOutDialog;
import com.lorsalix.apparcaya.components.home.MyProfile.Subcriptions.View.VistaSubscripcion;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.dialogs.NotificationDialog;
import com.lorsalix.apparcaya.recursos.DatabaseHelper;
import com.lorsalix.apparcaya.recursos.ResponseAccountLogin;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.Vehiculo;
import com.lorsalix.apparcaya.vista.SeekArc;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class MyProfileActivityTest extends AppTestCase {

    private MyProfileActivity perfil;
    // a "+" in the address, which the calls that name it must keep
    private final String email = "perfil+" + System.nanoTime() + "@example.com";

    private DatabaseHelper helper() {
        // Uses the application's own helper, so checks read the same database the app writes.
        return ((AnalyticsApplication) RuntimeEnvironment.getApplication()).getHelper();
    }

    /** From the start: the map, then its "Perfil", for an account made on this device. */
    @Before
    public void perfil() throws Exception {
        App.open(new Intent(RuntimeEnvironment.getApplication(), Splash.class));
        Home home = App.open(App.nextStarted());
        // The card and the code given here are what later steps expect. The card shows as ****1111
        // on the payments tab, and 2468 is typed whenever a recharge or subscription asks for the
        // code.
        App.cuenta(email, "4111111111111111", "2468");
        shadowOf(home).clickMenuItem(R.id.menu_profile);
        perfil = App.open(App.nextStarted());
    }

    /** The view of a tab ("2" payment methods, "3" vehicles): both have a list and an "add" of their own. */
    private View tabView(String tag) {
        // Payment methods and vehicles are found by the fragment tags "2" and "3". Tests select
        // the tab first so the fragment and its view exist.
        return perfil.getSupportFragmentManager().findFragmentByTag(tag).getView();
    }

    private ListView filas(String tag) {
        return tabView(tag).findViewById(R.id.example_swipe_lv_list);
    }

    private void tab(int item) {
        ((BottomNavigationView) perfil.findViewById(R.id.nav_view)).setSelectedItemId(item);
        // Selecting the tab is followed by a wait so the main thread can show the chosen fragment
        // before it is read.
        App.waitFor(() -> true);
    }

    @Test
    public void theAccountTabShowsTheUsersDataAndBalance() {
        // The balance is accepted with either a comma or a point, whichever decimal separator the
        // locale produces.
        App.waitFor(() -> App.texts(perfil).contains("0,00€") || App.texts(perfil).contains("0.00€"));
        assertTrue(App.texts(perfil).toString(), App.texts(perfil).stream().anyMatch(t -> t.startsWith("perfil")));
    }

    @Test
    public void theAccountIsActivatedAndItsDataEdited() throws Exception {
        // The account loads after the screen opens, so the test waits until the validate link is
        // visible before tapping it.
        App.waitFor(() -> perfil.findViewById(R.id.tvValidate).getVisibility() == View.VISIBLE);
        perfil.findViewById(R.id.tvValidate).performClick();
        NotificationDialog enviado = App.dialog(NotificationDialog.class);
        // The dialog's text must include the full address, "+" included.
        assertTrue(App.textsOf(enviado.getWindow().getDecorView()).contains("Te hemos enviado un correo a " + email + " para validar tu cuenta"));
        enviado.findViewById(R.id.btnAceptar).performClick();

        perfil.findViewById(R.id.textView12).performClick();
        Intent intent = App.nextStarted();
        assertTrue(intent.getBooleanExtra("editing", false));
        // The profile is left before the editing screen opens. App.back brings it back with result
        // 0 and no data, and the new data still reach the profile.
        App.leave(perfil);
        Activity datos = App.open(intent);
        ((EditText) datos.findViewById(R.id.etName)).setText("Lucía Pérez");
        ((EditText) datos.findViewById(R.id.etCif)).setText("12345678Z");
        ((EditText) datos.findViewById(R.id.etCalle)).setText("Calle Mayor 1");
        ((EditText) datos.findViewById(R.id.etCiudad)).setText("Madrid");
        ((EditText) datos.findViewById(R.id.etProvincia)).setText("Madrid");
        datos.findViewById(R.id.btnAceptar).performClick();
        // Accept finishes the data screen only after saving, so the test waits for that before
        // returning.
        App.waitFor(datos::isFinishing);
        App.back(perfil, intent, 0, null);
        // validated, with the new data
        App.waitFor(() -> App.texts(perfil).contains("12345678Z"));
        // The check mark shows the account as validated once it comes back.
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.ivCheck).getVisibility());
        assertTrue(App.texts(perfil).toString(), App.texts(perfil).stream().anyMatch(t -> t.startsWith("Lucía Pérez")));
    }

    @Test
    public void aCardIsAddedAndRemoved() throws Exception {
        tab(R.id.navigation_payments);
        // The card given at sign-up is on the list before a second card is added.
        App.waitFor(() -> App.texts(perfil).contains("Tarjeta ****1111"));
        tabView("2").findViewById(R.id.anadirMdp).performClick();
        Intent tarjeta = App.nextStarted();
        // The add-card screen runs with from_login set. After the card it starts a PIN screen,
        // which the test opens next and fills with a new code and its confirmation.
        assertTrue(tarjeta.getBooleanExtra("from_login", false));
        App.leave(perfil);
        Activity datos = App.open(tarjeta);
        ((EditText) datos.findViewById(R.id.etNumCard)).setText("5555444433332222");
        ((EditText) datos.findViewById(R.id.etExpDate)).setText("11/29");
        ((EditText) datos.findViewById(R.id.etCvv)).setText("321");
        datos.findViewById(R.id.btnAceptar).performClick();
        Activity pin = App.open(App.nextStarted());
        ((EditText) pin.findViewById(R.id.etPin)).setText("8642");
        ((EditText) pin.findViewById(R.id.etConfPin)).setText("8642");
        pin.findViewById(R.id.btnAceptar).performClick();
        App.waitFor(pin::isFinishing);
        App.back(perfil, tarjeta, 0, null);
        // ****2222 is the last four digits of the card just added.
        App.waitFor(() -> App.texts(perfil).contains("Tarjeta ****2222"));

        ListView lista = filas("2");
        // Only rows laid out on screen are children of the list. On the first card's row, the
        // unyero view opens its buttons, swipe_button3 asks for removal and the alert's positive
        // button confirms.
        for (int i = 0; i < lista.getChildCount(); i++) {
            if (App.textsOf(lista.getChildAt(i)).contains("Tarjeta ****1111")) {
                lista.getChildAt(i).findViewById(R.id.unyero).performClick();
                lista.getChildAt(i).findViewById(R.id.swipe_button3).performClick();
                App.dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                App.waitFor(() -> !App.texts(perfil).contains("Tarjeta ****1111"));
                // Removing one card leaves the other on the list.
                assertTrue(App.texts(perfil).contains("Tarjeta ****2222"));
                return;
            }
        }
        // Reached only when no visible row holds the first card.
        throw new AssertionError("no row for the card");
    }

    @Test
    public void aVehicleIsAddedEditedAndRemoved() throws Exception {
        tab(R.id.navigation_cars);
        tabView("3").findViewById(R.id.anadirMdp).performClick();
        Intent intent = App.nextStarted();
        assertEquals(VistaAnadirMatricula.class.getName(), intent.getComponent().getClassName());
        App.leave(perfil);
        VistaAnadirMatricula nuevo = App.open(intent);
        ((EditText) nuevo.findViewById(R.id.matricula)).setText("9876 XYZ");
        ((EditText) nuevo.findViewById(R.id.nombre)).setText("FURGONETA");
        // The azulbt button picks the colour that the database then holds as "azul".
        nuevo.findViewById(R.id.azulbt).performClick();
        nuevo.aceptarOnClick(null);
        App.back(perfil, intent, 0, null);
        // The plate was typed with a space but is kept without it, as both the list and the
        // database query show.
        App.waitFor(() -> App.texts(perfil).contains("9876XYZ"));
        Vehiculo furgoneta = helper().getVehiculoDao().queryForEq("matricula", "9876XYZ").get(0);
        assertEquals("azul", furgoneta.getColor());

        // a tap on the row opens it for editing
        int fila = App.texts(perfil).indexOf("9876XYZ");
        ListView lista = filas("3");
        // getCount counts every item, but getChildAt returns only rows that are laid out, hence
        // the null check.
        for (int i = 0; i < lista.getCount(); i++) {
            if (lista.getChildAt(i) != null && App.textsOf(lista.getChildAt(i)).contains("9876XYZ")) {
                lista.performItemClick(lista.getChildAt(i), i, i);
                Intent editar = App.nextStarted();
                // The edit screen is opened for the saved vehicle: its id extra must equal the
                // row's database id.
                assertEquals(furgoneta.get_id(), editar.getIntExtra("id", -1));
                App.leave(perfil);
                VistaAnadirMatricula edicion = App.open(editar);
                edicion.findViewById(R.id.verdebt).performClick();
                edicion.aceptarOnClick(null);
                App.back(perfil, editar, 0, null);
                // Editing changes the colour on the same row, looked up again by its id.
                assertEquals("verde", helper().getVehiculoDao().queryForId(furgoneta.get_id()).getColor());

                // the row's handle opens it, and its "Eliminar" removes the vehicle once confirmed
                lista.getChildAt(i).findViewById(R.id.unyero).performClick();
                lista.getChildAt(i).findViewById(R.id.swipe_button3).performClick();
                App.dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
                App.waitFor(() -> !App.texts(perfil).contains("9876XYZ"));
                // Removal deletes the vehicle from the database, not only from the list.
                assertTrue(helper().getVehiculoDao().queryForEq("matricula", "9876XYZ").isEmpty());
                return;
            }
        }
        // Reached only when no laid-out row shows the new plate.
        throw new AssertionError("no row for the vehicle " + fila);
    }

    @Test
    public void aRechargeWithTheCardRaisesTheBalance() throws Exception {
        App.waitFor(() -> App.texts(perfil).contains("0,00€") || App.texts(perfil).contains("0.00€"));
        // The recharge link must be visible once the balance has loaded.
        assertEquals(View.VISIBLE, perfil.findViewById(R.id.tvRecharge).getVisibility());
        perfil.findViewById(R.id.tvRecharge).performClick();
        Intent intent = App.nextStarted();
        assertEquals(VistaRecargar.class.getName(), intent.getComponent().getClassName());
        App.leave(perfil);
        VistaRecargar recarga = App.open(intent);
        // The test waits until the secondary payment method is shown and is the sign-up card,
        // before choosing an amount.
        App.waitFor(() -> recarga.findViewById(R.id.mdpsecondary_ly).getVisibility() == View.VISIBLE
                && ((TextView) recarga.findViewById(R.id.mdpsecondarysp)).getText().toString().contains("1111"));
        // 5 € to 100 €, a euro a step: 20 €
        ((SeekArc) recarga.findViewById(R.id.seekArc)).setProgress(15);
        recarga.findViewById(R.id.aceptar).performClick();
        // Here the preferences still hold what sign-up stored, so the first alert is a plain
        // confirmation. The next test clears them to get the code prompt instead.
        App.dialog(AlertDialog.class).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        NotificationDialog hecha = App.dialog(NotificationDialog.class);
        assertTrue(App.textsOf(hecha.getWindow().getDecorView()).contains("Recarga realizada"));
        hecha.findViewById(R.id.btnAceptar).performClick();
        App.back(perfil, intent, 0, null);
        // The balance goes from 0 to the 20 € charged.
        App.waitFor(() -> App.texts(perfil).contains("20,00€") || App.texts(perfil).contains("20.00€"));
    }

    @Test
    public void aRechargeAsksOnceForACodeThatIsNotKept() throws Exception {
        // Clearing the package's preferences removes the kept code, so the recharge has to ask for
        // it.
        perfil.getSharedPreferences(perfil.getPackageName(), Context.MODE_PRIVATE).edit().clear().apply();
        App.waitFor(() -> App.texts(perfil).contains("0,00€") || App.texts(perfil).contains("0.00€"));
        perfil.findViewById(R.id.tvRecharge).performClick();
        Intent intent = App.nextStarted();
        App.leave(perfil);
        VistaRecargar recarga = App.open(intent);
        App.waitFor(() -> ((TextView) recarga.findViewById(R.id.mdpsecondarysp)).getText().toString().contains("1111"));
        recarga.findViewById(R.id.aceptar).performClick();
        AlertDialog codigo = App.dialog(AlertDialog.class);
        ((EditText) codigo.findViewById(R.id.pin1)).setText("2468");
        codigo.findViewById(R.id.aceptar).performClick();
        // the code is asked for once: its window goes as the recharge starts
        assertFalse(codigo.isShowing());
        NotificationDialog hecha = App.dialog(NotificationDialog.class);
        assertTrue(App.textsOf(hecha.getWindow().getDecorView()).contains("Recarga realizada"));
    }

    /** Takes the subscription of the row on the subscriptions tab, with the card's code, and comes back. */
    private ListView suscribir(int fila) {
        tab(R.id.navigation_subscriptions);
        ListView lista = perfil.findViewById(R.id.vista_tickets_lv);
        // The server lists two subscriptions. Row 0 and row 1 are the ones the tests take.
        App.waitFor(() -> lista.getCount() == 2);
        lista.performItemClick(lista.getChildAt(fila), fila, fila);
        Intent intent = App.nextStarted();
        App.leave(perfil);
        VistaSubscripcion vista = App.open(intent);
        // The quotation must be loaded before the conditions box is ticked and pay is pressed.
        App.waitFor(() -> vista.getQuotation() != null);
        ((CheckBox) vista.findViewById(R.id.vista_subcripciones_condiciones_cb)).setChecked(true);
        vista.findViewById(R.id.pagar_bt).performClick();
        Intent confirmar = App.nextStarted();
        App.leave(vista);
        Activity confirmacion = App.open(confirmar);
        ((EditText) confirmacion.findViewById(R.id.etFirma)).setText("2468");
        confirmacion.findViewById(R.id.btnConfirmar).performClick();
        // The confirmation's own result intent is handed back with RESULT_OK, after which the
        // subscription screen is expected to finish. The profile then gets 0 and no data.
        App.back(vista, confirmar, Activity.RESULT_OK, shadowOf(confirmacion).getResultIntent());
        App.waitFor(() -> vista.isFinishing());
        App.back(perfil, intent, 0, null);
        // The list then marks the taken subscription as "Suscrito".
        App.waitFor(() -> App.texts(perfil).contains("Suscrito"));
        return lista;
    }

    @Test
    public void aSubscriptionIsTakenAndCancelled() throws Exception {
        ListView lista = suscribir(0);
        // Opening the same row again shows a screen whose button now cancels.
        lista.performItemClick(lista.getChildAt(0), 0, 0);
        Intent otra = App.nextStarted();
        App.leave(perfil);
        VistaSubscripcion suscrita = App.open(otra);
        assertTrue(App.texts(suscrita).contains("Cancelar suscripcion"));
        suscrita.findViewById(R.id.pagar_bt).performClick();
        App.waitFor(() -> suscrita.isFinishing());
        App.back(perfil, otra, 0, null);
        App.waitFor(() -> !App.texts(perfil).contains("Suscrito"));
    }

    @Test
    public void anAccountsSubscriptionStaysOnTheListWhenTheAccountLogsInAgain() throws Exception {
        // the yearly one is the account's, not a vehicle's
        suscribir(1);
        // onUserLogged reloads the lists as after a fresh login. Its AsyncTasks go to the
        // single-thread executor that AppTestCase installs.
        perfil.onUserLogged();
        // the app's tasks run one after another: one more, and the account's subscriptions are in
        boolean[] hecho = new boolean[1];
        // This empty task queues behind the reload's tasks. Its onPostExecute sets the flag only
        // after those tasks have run, so the wait ends once the reload is done.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... nada) {
                return null;
            }

            @Override
            protected void onPostExecute(Void nada) {
                hecho[0] = true;
            }
        }.execute();
        App.waitFor(() -> hecho[0]);
        // The yearly subscription belongs to the account rather than to a vehicle, and must still
        // read "Suscrito" after the reload.
        assertTrue(App.texts(perfil).contains("Suscrito"));
    }

    @Test
    public void loggingOutClearsTheStoredDataAndEndsTheSession() throws Exception {
        // The session from before logout is kept so the server can be asked about it afterwards.
        String sesion = ApplicationPreferences.getInstance().getUserAccountSession();
        perfil.findViewById(R.id.relActionSignOut).performClick();
        App.dialog(LogOutDialog.class).findViewById(R.id.btnAceptar).performClick();
        App.waitFor(() -> ApplicationPreferences.getInstance().getUserAccountSession().isEmpty());
        // the server no longer accepts the old session
        App.waitFor(() -> ((ResponseAccountLogin) RestClient.CustomerAccountLoginBySession(perfil,
                "https://ws.example/?method=CustomerAccountLogin" + RestClient.formarCadenaWS(perfil, sesion))
                .getResultado()).getResponse() != 0);
        // Logout also empties the stored payment methods and vehicles.
        List<?> metodos = helper().getMDPUsuarioDao().queryForAll();
        assertTrue(metodos.isEmpty());
        assertTrue(helper().getVehiculoDao().queryForAll().isEmpty());
        // no chosen method nor card's code stays
        assertTrue(perfil.getSharedPreferences(perfil.getPackageName(), Context.MODE_PRIVATE).getAll().isEmpty());
        // The profile finishes itself as the session ends.
        assertTrue(perfil.isFinishing());
    }
}
