package com.lorsalix.apparcaya.components.register.RegisterEmail;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.BaseActivity;
import com.lorsalix.apparcaya.components.home.AnalyticsApplication;
import com.lorsalix.apparcaya.components.register.RegisterNewUser.RegisterNewUserActivity;
import com.lorsalix.apparcaya.components.register.RegisterPassword.RegisterPasswordActivity;
import com.lorsalix.apparcaya.components.register.RegisterUserData.RegisterUserDataActivity;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.databinding.ActivityRegisterEmailBinding;
import com.lorsalix.apparcaya.dialogs.NotificationDialog;
import com.lorsalix.apparcaya.recursos.AES;
import com.lorsalix.apparcaya.recursos.DatabaseHelper;
import com.lorsalix.apparcaya.recursos.MDPServer;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.ResponseCuenta;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;
import com.lorsalix.apparcaya.utils.encode.SHA1;

import java.util.List;
import java.util.UUID;

import butterknife.ButterKnife;

/**
 * The first step of the registration: the e-mail. A known account goes on to its password, a new
 * one to the new account's data. The Google button stands in for Google's sign-in (a sign-in
 * service that is not rebuilt here): it opens an account for the e-mail typed, as a signed-in
 * user would get, and goes on to the user's data.
 */
public class RegisterEmailActivity extends BaseActivity {

    EditText etEmail;
    TextView tvTitle;

    /** Every screen that waits for the registration to end closes on these. */
    public static final String[] FINISH_ACTIONS = {"finish_activity_user_data", "finish_activity_pago_sare",
            "finish_activity_pago_parking", "finish_activity_my_profile"};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityRegisterEmailBinding binding = ActivityRegisterEmailBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        ButterKnife.bind(this);
        binding.relActionBack.setOnClickListener(v -> finish());
        binding.tvActionOmitir.setOnClickListener(v -> finish());
        binding.btn.setOnClickListener(v -> finish());
        binding.signInButtonGoogle.setOnClickListener(v -> {
            if (emailValido()) {
                new MiTareaCuenta("google").execute();
            }
        });
    }

    private boolean emailValido() {
        if (!Patterns.EMAIL_ADDRESS.matcher(etEmail.getText().toString().trim()).matches()) {
            etEmail.setError("El correo electrónico no es válido");
            return false;
        }
        return true;
    }

    void onClickContinuar() {
        if (emailValido()) {
            new MiTareaCuenta("check").execute();
        }
    }

    private class MiTareaCuenta extends AsyncTask<String, Float, ResultWs> {
        private final String paso;
        private final String email = etEmail.getText().toString().trim().toLowerCase();
        private final String pass = UUID.randomUUID().toString();

        MiTareaCuenta(String paso) {
            this.paso = paso;
        }

        @Override
        protected ResultWs doInBackground(String... params) {
            String metodo = paso.equals("check") ? "CustomerAccountCheck&email=" + Uri.encode(email)
                    : "CustomerAccountRegister&email=" + Uri.encode(email) + "&pass=" + SHA1.getStringMessageDigest(pass, SHA1.SHA1);
            ResultWs result = RestClient.CustomerCreate(RegisterEmailActivity.this,
                    "https://ws.parking.example/?method=" + metodo + RestClient.formarCadenaWS(RegisterEmailActivity.this));
            if (paso.equals("google") && result.getErrorCode() == 0 && ((ResponseCuenta) result.getResultado()).getResponse() > 0) {
                guardarCuenta(RegisterEmailActivity.this, email, pass, ((ResponseCuenta) result.getResultado()).getAccountSession());
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResultWs result) {
            if (!isActivityRunning()) {
                return;
            }
            ResponseCuenta cuenta = (ResponseCuenta) result.getResultado();
            if (result.getErrorCode() != 0 || cuenta == null) {
                new NotificationDialog(RegisterEmailActivity.this, "Error", result.getErrorString()).show();
            } else if (paso.equals("google")) {
                if (cuenta.getResponse() <= 0) {
                    new NotificationDialog(RegisterEmailActivity.this, "Error", cuenta.getError()).show();
                    return;
                }
                Intent datos = new Intent(RegisterEmailActivity.this, RegisterUserDataActivity.class);
                datos.putExtra("google", true);
                datos.putExtra("user_email", email);
                startActivity(datos);
                finish();
            } else {
                Intent siguiente = new Intent(RegisterEmailActivity.this,
                        cuenta.getResponse() > 0 ? RegisterPasswordActivity.class : RegisterNewUserActivity.class);
                siguiente.putExtra("user_email", email);
                startActivity(siguiente);
                finish();
            }
        }
    }

    /**
     * Keeps the account that a registration or a login opened: its session and password, and its
     * internal wallet, a payment method whose local key is kept under the seed.
     * Runs off the main thread.
     */
    public static boolean guardarCuenta(Context context, String email, String pass, String session) {
        ApplicationPreferences.getInstance().saveUserAccountSession(session);
        ApplicationPreferences.getInstance().saveUserPass(pass);
        DatabaseHelper helper = ((AnalyticsApplication) context.getApplicationContext()).getHelper();
        try {
            if (!helper.getMDPUsuarioDao().queryForEq("interno", true).isEmpty()) {
                return true;
            }
            MDPUsuario monedero = tokenizar(context, helper.getMDPServerDao().queryForEq("interno", 1).get(0), "email=" + email,
                    RestClient.SEED, email, "Monedero");
            if (monedero == null) {
                return false;
            }
            monedero.setInterno(true);
            helper.getMDPUsuarioDao().create(monedero);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Keeps a card: given to the web service, kept with its local key under the personal code, and
     * the code kept where the payment screens read it. Null when the service refuses it.
     * Runs off the main thread.
     */
    public static MDPUsuario guardarTarjeta(Context context, String numero, String caducidad, String cvv2, String pin) throws Exception {
        DatabaseHelper helper = ((AnalyticsApplication) context.getApplicationContext()).getHelper();
        List<MDPUsuario> cuenta = helper.getMDPUsuarioDao().queryForEq("interno", true);
        MDPUsuario tarjeta = tokenizar(context, helper.getMDPServerDao().queryForEq("interno", 0).get(0),
                "tarjeta=" + numero + "&caducidad=" + caducidad + "&cvv2=" + cvv2, pin,
                cuenta.isEmpty() ? "" : cuenta.get(0).getEmail(), "Tarjeta ****" + numero.substring(numero.length() - 4));
        if (tarjeta == null) {
            return null;
        }
        helper.getMDPUsuarioDao().create(tarjeta);
        guardarFirma(context, tarjeta, pin);
        return tarjeta;
    }

    /**
     * Gives a payment method to the web service (its data and a new local key, under the service
     * key): the method, not yet stored, with its token and its local key under the personal code;
     * null when the service refuses it.
     */
    private static MDPUsuario tokenizar(Context context, MDPServer mdp, String datos, String pin, String email,
                                        String nombre) throws Exception {
        byte[] localKey = Funciones.SecureRandom();
        byte[] iv = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};
        byte[] key = Funciones.WsKey256();
        String token = RestClient.MetodoWrite(context, "https://ws.backend.example/?method=TokenizeMDP&MdPLocalKey="
                + AES.demo2encrypt(key, new String(localKey)) + "&Payment=" + AES.demo2encrypt(key, "Payment=" + mdp.getId() + "&" + datos)
                + RestClient.formarCadenaWS(context));
        return token == null ? null
                : new MDPUsuario(AES.CBCencrypt(Funciones.kdf_pin_dev(pin), iv, "ZeroBytePadding", localKey), token, email, nombre, mdp);
    }

    /** Ends the registration: the screens that wait for it close. */
    public static void terminar(Context context) {
        for (String action : FINISH_ACTIONS) {
            context.sendBroadcast(new Intent(action));
        }
    }

    /**
     * Keeps a new card's personal code where the payment screens read it, and makes it the chosen
     * method, as VistaRecargar does with the card that it adds.
     */
    public static void guardarFirma(Context context, MDPUsuario mdp, String pin) {
        SharedPreferences.Editor editor = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE).edit();
        editor.putString("mdpp:" + mdp.get_id(), pin).putString("mdp", mdp.getNombre()).apply();
    }
}
