/*
 * Logs a known e-mail in with its password or asks the service to recover the password. Both use
 * one background task that differs only by the method string it puts in the URL. A successful
 * login stores the session and internal wallet through RegisterEmailActivity.guardarCuenta and
 * then broadcasts the end of the registration; recovery only shows the service's message.
 */
package com.lorsalix.apparcaya.components.register.RegisterPassword;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.TextView;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.BaseActivity;
import com.lorsalix.apparcaya.components.register.RegisterEmail.RegisterEmailActivity;
import com.lorsalix.apparcaya.dialogs.NotificationDialog;
import com.lorsalix.apparcaya.recursos.ResponseCuenta;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;
import com.lorsalix.apparcaya.utils.encode.SHA1;

import butterknife.ButterKnife;

/**
 * Logs a known e-mail in with its password, or asks the server to send a new one.
 */
public class RegisterPasswordActivity extends BaseActivity {

    EditText etPass;
    TextView tvEmail;
    TextView tvMessage;
    /**
     * Comes from the e-mail step's extra and is appended to every request's URL.
     */
    private String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_password);
        ButterKnife.bind(this);
        email = getIntent().getStringExtra("user_email");
        tvEmail.setText(email);
        findViewById(R.id.tvActionOmitir).setOnClickListener(v -> finish());
    }

    void onClickContinuar() {
        if (etPass.getText().toString().isEmpty()) {
            etPass.setError("Introduce la contraseña");
        } else {
            // The method string already carries the SHA-1 of the password as a parameter; the task
            // appends the e-mail after it.
            new MiTareaCuenta("CustomerAccountLoginByPass&pass=" + SHA1.getStringMessageDigest(etPass.getText().toString(), SHA1.SHA1)).execute();
        }
    }

    void onClickResetPassword() {
        new MiTareaCuenta("CustomerAccountRecoverPass").execute();
    }

    void onClickBack() {
        finish();
    }

    private class MiTareaCuenta extends AsyncTask<String, Float, ResultWs> {
        private final String metodo;
        /**
         * Read on the main thread when the task is built, so it is the plain password as typed at
         * click time; recovery reads it but never uses it.
         */
        private final String pass = etPass.getText().toString();
        private boolean cuentaGuardada;

        MiTareaCuenta(String metodo) {
            this.metodo = metodo;
        }

        @Override
        protected ResultWs doInBackground(String... params) {
            ResultWs result = RestClient.CustomerCreate(RegisterPasswordActivity.this, "https://ws.parking.example/?method="
                    + metodo + "&email=" + Uri.encode(email) + RestClient.formarCadenaWS(RegisterPasswordActivity.this));
            ResponseCuenta cuenta = (ResponseCuenta) result.getResultado();
            // Only a login with a response above zero stores the account; the recovery method
            // string does not start with the login name, so recovery never stores one.
            if (metodo.startsWith("CustomerAccountLoginByPass") && cuenta != null && cuenta.getResponse() > 0) {
                cuentaGuardada = RegisterEmailActivity.guardarCuenta(RegisterPasswordActivity.this, email, pass, cuenta.getAccountSession());
            }
            return result;
        }

        @Override
        protected void onPostExecute(ResultWs result) {
            if (!isActivityRunning()) {
                return;
            }
            ResponseCuenta cuenta = (ResponseCuenta) result.getResultado();
            // Outcomes are checked in order: transport failure, refusal, recovery, storing
            // failure, and finally success.
            if (result.getErrorCode() != 0 || cuenta == null) {
                new NotificationDialog(RegisterPasswordActivity.this, "Error", result.getErrorString()).show();
            } else if (cuenta.getResponse() <= 0) {
                // A refusal is shown inline under the field rather than in a dialog.
                tvMessage.setText(cuenta.getError());
            } else if (metodo.startsWith("CustomerAccountRecoverPass")) {
                // For an accepted recovery, the text the service returns in its error field is
                // shown as the message.
                tvMessage.setText(cuenta.getError());
            } else if (!cuentaGuardada) {
                // The login was accepted, but the session or wallet could not be stored locally.
                new NotificationDialog(RegisterPasswordActivity.this, "Error", getString(R.string.fallo_conexion_1)).show();
            } else {
                // Closes the screens waiting for the registration before closing this one.
                RegisterEmailActivity.terminar(RegisterPasswordActivity.this);
                finish();
            }
        }
    }
}
