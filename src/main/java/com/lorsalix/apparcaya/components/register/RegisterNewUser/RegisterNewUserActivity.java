/*
 * Collects a new account's e-mail, password, phone and acceptance of the conditions, checks them
 * locally, and registers the account with the web service in a background task. When the service
 * accepts the account, the task also stores the session and internal wallet through
 * RegisterEmailActivity.guardarCuenta. Only when both succeed does it open the user data screen
 * with the e-mail and the plain password. The condiciones flag, toggled by the check image, must
 * be set before any request is sent.
 */
package com.lorsalix.apparcaya.components.register.RegisterNewUser;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.BaseActivity;
import com.lorsalix.apparcaya.components.register.RegisterEmail.RegisterEmailActivity;
import com.lorsalix.apparcaya.components.register.RegisterUserData.RegisterUserDataActivity;
import com.lorsalix.apparcaya.dialogs.NotificationDialog;
import com.lorsalix.apparcaya.recursos.ResponseCuenta;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;
import com.lorsalix.apparcaya.utils.encode.SHA1;

import butterknife.ButterKnife;

/**
 * A new account: the e-mail and the password, each twice, the phone, and the conditions. It goes
 * on to the user's data.
 */
public class RegisterNewUserActivity extends BaseActivity {

    EditText etEmail;
    EditText etConfEmail;
    EditText etPhone;
    EditText etPass;
    EditText etConfPass;
    TextView tvCondiciones;
    ScrollView scrollview;
    ImageView ivCondiciones;
    TextView tvPassMsg;
    /**
     * Starts false; each tap on the image flips it and recolours the conditions text, orange while
     * not accepted.
     */
    private boolean condiciones;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_new_user);
        ButterKnife.bind(this);
        // Prefilled from the e-mail step, while the confirmation field is left for the user to
        // retype.
        etEmail.setText(getIntent().getStringExtra("user_email"));
        findViewById(R.id.tvActionOmitir).setOnClickListener(v -> finish());
        ivCondiciones.setOnClickListener(v -> {
            condiciones = !condiciones;
            ivCondiciones.setImageResource(condiciones ? R.drawable.ic_check_ok : R.drawable.ic_chek_off);
            tvCondiciones.setTextColor(getResources().getColor(condiciones ? R.color.grey_text : R.color.nivel_naranja));
        });
    }

    void onClickContinuar() {
        String email = etEmail.getText().toString().trim().toLowerCase();
        String pass = etPass.getText().toString();
        if (!email.equals(etConfEmail.getText().toString().trim().toLowerCase())) {
            etConfEmail.setError("Los correos electrónicos no coinciden");
        } else if (pass.length() < 8 || !pass.matches(".*[A-Za-z].*") || !pass.matches(".*[0-9].*")) {
            tvPassMsg.setTextColor(getResources().getColor(R.color.nivel_naranja));
            scrollview.scrollTo(0, tvPassMsg.getTop());
        } else if (!pass.equals(etConfPass.getText().toString())) {
            etConfPass.setError("Las contraseñas no coinciden");
        } else if (!condiciones) {
            tvCondiciones.setTextColor(getResources().getColor(R.color.nivel_naranja));
        } else {
            // The phone is sent as typed; no check above looks at it.
            new MiTareaRegistro(email, pass, etPhone.getText().toString()).execute();
        }
    }

    void onClickBack() {
        finish();
    }

    private class MiTareaRegistro extends AsyncTask<String, Float, ResultWs> {
        private final String email, pass, phone;
        /**
         * Written on the background thread and read in onPostExecute; it stays false when the
         * service refused the account or storing failed.
         */
        private boolean cuentaGuardada;

        MiTareaRegistro(String email, String pass, String phone) {
            this.email = email;
            this.pass = pass;
            this.phone = phone;
        }

        @Override
        protected ResultWs doInBackground(String... params) {
            // The service receives the SHA-1 digest of the password, while guardarCuenta and the
            // next screen get the plain one.
            ResultWs result = RestClient.CustomerCreate(RegisterNewUserActivity.this,
                    "https://ws.parking.example/?method=CustomerAccountRegister&email=" + Uri.encode(email) + "&phone=" + Uri.encode(phone)
                            + "&pass=" + SHA1.getStringMessageDigest(pass, SHA1.SHA1) + RestClient.formarCadenaWS(RegisterNewUserActivity.this));
            ResponseCuenta cuenta = (ResponseCuenta) result.getResultado();
            // Storing is attempted only for an accepted account, that is, a response above zero.
            if (cuenta != null && cuenta.getResponse() > 0) {
                cuentaGuardada = RegisterEmailActivity.guardarCuenta(RegisterNewUserActivity.this, email, pass, cuenta.getAccountSession());
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResultWs result) {
            if (!isActivityRunning()) {
                return;
            }
            ResponseCuenta cuenta = (ResponseCuenta) result.getResultado();
            // A transport error, a missing parsed body, or an accepted account that could not be
            // stored all show the generic connection message. Since && binds tighter than ||, the
            // last clause means "accepted but not stored".
            if (result.getErrorCode() != 0 || cuenta == null || !cuentaGuardada && cuenta.getResponse() > 0) {
                new NotificationDialog(RegisterNewUserActivity.this, "Error", getString(R.string.fallo_conexion_1)).show();
            } else if (cuenta.getResponse() <= 0) {
                new NotificationDialog(RegisterNewUserActivity.this, "Error", cuenta.getError()).show();
            } else {
                Intent datos = new Intent(RegisterNewUserActivity.this, RegisterUserDataActivity.class);
                datos.putExtra("user_email", email);
                datos.putExtra("user_pass", pass);
                startActivity(datos);
                finish();
            }
        }
    }
}
