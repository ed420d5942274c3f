/*
 * Walks the registration screens that PagoSare starts when no account exists, along with the login
 * and refusal paths, against the server the app talks to. Each test builds its e-mail with
 * System.nanoTime, so repeated runs do not meet an address that is already taken. next asserts
 * which activity started and opens it, so a flow reads as one screen after another; escribir fills
 * a field by id, and email submits the first screen. The pago intent is reused to check that a
 * finished registration or login closes the payment screen and that a new payment screen can then
 * pay.
 */
package com.lorsalix.apparcaya.components.register;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.apparcaya.App;
import com.lorsalix.apparcaya.AppTestCase;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.home.AnalyticsApplication;
import com.lorsalix.apparcaya.components.home.Park.View.PagoSare;
import com.lorsalix.apparcaya.components.register.RegisterCreditCard.RegisterCreditCardActivity;
import com.lorsalix.apparcaya.components.register.RegisterCreditCardPin.RegisterCreditCardPinActivity;
import com.lorsalix.apparcaya.components.register.RegisterEmail.RegisterEmailActivity;
import com.lorsalix.apparcaya.components.register.RegisterFinished.RegisterFinishedActivity;
import com.lorsalix.apparcaya.components.register.RegisterNewUser.RegisterNewUserActivity;
import com.lorsalix.apparcaya.components.register.RegisterPassword.RegisterPasswordActivity;
import com.lorsalix.apparcaya.components.register.RegisterUserData.RegisterUserDataActivity;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.dialogs.NotificationDialog;
import com.lorsalix.apparcaya.recursos.DatabaseHelper;
import com.lorsalix.apparcaya.recursos.ResponseAccountLogin;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.Vehiculo;
import com.lorsalix.apparcaya.utils.encode.SHA1;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RegistrationTest extends AppTestCase {

    /**
     * Intent for the on-street payment screen, rebuilt before each test once the catalogue has
     * filled RestClient.onstreet_categories.
     */
    private Intent pago;

    @Before
    public void catalogo() throws Exception {
        RestClient.ListCatalogue(RuntimeEnvironment.getApplication());
        pago = new Intent(RuntimeEnvironment.getApplication(), PagoSare.class);
        pago.putExtra("categories", RestClient.onstreet_categories);
        pago.putExtra("poi", 1);
    }

    private DatabaseHelper helper() {
        return ((AnalyticsApplication) RuntimeEnvironment.getApplication()).getHelper();
    }

    /**
     * Fails when the next started activity is of another class; otherwise it opens that activity
     * and returns it typed.
     */
    private <T extends Activity> T next(Class<T> screen) {
        Intent intent = App.nextStarted();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return App.open(intent);
    }

    private static void escribir(Activity screen, int field, String text) {
        ((EditText) screen.findViewById(field)).setText(text);
    }

    /** Types the e-mail on the first screen of the registration and goes on. */
    private void email(String email) {
        // Without an account, the payment screen must start RegisterEmailActivity first.
        RegisterEmailActivity primera = next(RegisterEmailActivity.class);
        escribir(primera, R.id.editTextEmail, email);
        primera.findViewById(R.id.btnAceptar).performClick();
    }

    @Test
    public void aNewUserRegistersFromThePaymentScreenAndThenPays() throws Exception {
        PagoSare sinCuenta = App.open(pago);
        String email = "nuevo+" + System.nanoTime() + "@example.com";
        email(email);

        RegisterNewUserActivity alta = next(RegisterNewUserActivity.class);
        escribir(alta, R.id.etConfEmail, email);
        escribir(alta, R.id.etPhone, "+34 600 123");
        escribir(alta, R.id.etPass, "secreta12");
        escribir(alta, R.id.etConfPass, "secreta12");
        alta.findViewById(R.id.switch1).performClick();
        alta.findViewById(R.id.btnAceptar).performClick();

        RegisterUserDataActivity datos = next(RegisterUserDataActivity.class);
        escribir(datos, R.id.etName, "Ana García");
        escribir(datos, R.id.etCif, "00000000T");
        datos.findViewById(R.id.btnAceptar).performClick();

        RegisterCreditCardActivity tarjeta = next(RegisterCreditCardActivity.class);
        escribir(tarjeta, R.id.etNumCard, "4111111111111111");
        escribir(tarjeta, R.id.etExpDate, "12/30");
        escribir(tarjeta, R.id.etCvv, "123");
        tarjeta.findViewById(R.id.btnAceptar).performClick();

        RegisterCreditCardPinActivity pin = next(RegisterCreditCardPinActivity.class);
        escribir(pin, R.id.etPin, "2468");
        escribir(pin, R.id.etConfPin, "2468");
        pin.findViewById(R.id.btnAceptar).performClick();

        RegisterFinishedActivity fin = next(RegisterFinishedActivity.class);
        assertTrue(((TextView) fin.findViewById(R.id.textView4)).getText().toString().contains(email));
        fin.findViewById(R.id.tvClose).performClick();
        // Closing the last screen must finish both the payment screen that started registration
        // and the user-data screen.
        App.waitFor(() -> sinCuenta.isFinishing() && datos.isFinishing());

        // the account, its wallet and its card are kept; with a vehicle, the zone is paid
        assertFalse(ApplicationPreferences.getInstance().getUserAccountSession().isEmpty());
        assertEquals(2, helper().getMDPUsuarioDao().queryForAll().size());
        // the server holds what was typed
        ResponseAccountLogin guardada = (ResponseAccountLogin) RestClient.CustomerAccountLoginBySession(RuntimeEnvironment.getApplication(),
                "https://ws.parking.example/?method=CustomerAccountLogin" + RestClient.formarCadenaWS(RuntimeEnvironment.getApplication())).getResultado();
        assertEquals(email, guardada.getEmail());
        assertEquals("+34 600 123", guardada.getPhone());
        // The new account has no vehicle, so one is added. A fresh payment screen can then quote
        // and must show the card ending 1111 as its method.
        helper().getVehiculoDao().create(new Vehiculo("", "1234ABC", "negro"));
        PagoSare conCuenta = App.open(pago);
        App.waitFor(() -> conCuenta.getQuotation() != null);
        assertTrue(((TextView) conCuenta.findViewById(R.id.mdpsp)).getText().toString().contains("1111"));
    }

    @Test
    public void aKnownUserLogsInWithThePassword() throws Exception {
        String email = "conocido+" + System.nanoTime() + "@example.com";
        // The account is created directly on the server with the SHA-1 digest of the password. The
        // saved session is then emptied so the app starts signed out.
        RestClient.CustomerCreate(RuntimeEnvironment.getApplication(), "https://ws.parking.example/?method=CustomerAccountRegister&email="
                + Uri.encode(email) + "&pass=" + SHA1.getStringMessageDigest("clave1234", SHA1.SHA1));
        ApplicationPreferences.getInstance().saveUserAccountSession("");
        PagoSare sinCuenta = App.open(pago);
        email(email);

        RegisterPasswordActivity entrar = next(RegisterPasswordActivity.class);
        // A wrong password keeps the screen open with its message in textView4. The right one must
        // finish both the password screen and the payment screen.
        escribir(entrar, R.id.editTextPass, "otra");
        entrar.findViewById(R.id.btnAceptar).performClick();
        App.waitFor(() -> ((TextView) entrar.findViewById(R.id.textView4)).getText().toString().equals("La contraseña no es correcta"));

        escribir(entrar, R.id.editTextPass, "clave1234");
        entrar.findViewById(R.id.btnAceptar).performClick();
        App.waitFor(() -> entrar.isFinishing() && sinCuenta.isFinishing());
        assertFalse(ApplicationPreferences.getInstance().getUserAccountSession().isEmpty());
        // After login, the method flagged interno must hold the account's e-mail.
        assertTrue(helper().getMDPUsuarioDao().queryForEq("interno", true).get(0).getEmail().equals(email));
    }

    @Test
    public void theServerRefusesATakenEmailAndMalformedFields() throws Exception {
        String email = "repetido+" + System.nanoTime() + "@example.com";
        // Registering the address first makes it taken, so the Google sign-in path must be refused
        // with the server's message in a NotificationDialog.
        RestClient.CustomerCreate(RuntimeEnvironment.getApplication(), "https://ws.parking.example/?method=CustomerAccountRegister&email="
                + Uri.encode(email) + "&pass=x");
        Activity primera = App.open(new Intent(RuntimeEnvironment.getApplication(), RegisterEmailActivity.class));
        escribir(primera, R.id.editTextEmail, email);
        // the sign-in stand-in opens an account for the e-mail, which is taken
        primera.findViewById(R.id.sign_in_button_google).performClick();
        assertTrue(App.textsOf(App.dialog(NotificationDialog.class).getWindow().getDecorView()).contains("Ya existe una cuenta con ese correo"));

        // A malformed address must be refused on accept with an error set on the e-mail field
        // itself.
        escribir(primera, R.id.editTextEmail, "no-es-un-correo");
        primera.findViewById(R.id.btnAceptar).performClick();
        assertEquals("El correo electrónico no es válido", ((EditText) primera.findViewById(R.id.editTextEmail)).getError().toString());
    }
}
