/*
 * Asks for a four-digit personal code twice. When both entries match, a background task stores the
 * card from the intent extras by calling RegisterEmailActivity.guardarTarjeta. The card data
 * travel only in this activity's intent, which the task reads. The task's result decides between
 * an error dialog and siguiente(), which the skip buttons also reach; siguiente() opens the
 * finished screen unless from_login is set, then closes.
 */
package com.lorsalix.apparcaya.components.register.RegisterCreditCardPin;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.ScrollView;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.BaseActivity;
import com.lorsalix.apparcaya.components.register.RegisterEmail.RegisterEmailActivity;
import com.lorsalix.apparcaya.components.register.RegisterFinished.RegisterFinishedActivity;
import com.lorsalix.apparcaya.dialogs.NotificationDialog;
import com.lorsalix.apparcaya.recursos.MDPUsuario;

import butterknife.ButterKnife;

/**
 * The card's personal code, twice. The card is given to the web service and kept with its local
 * key under the code, and the code is kept where the payment screens read it.
 */
public class RegisterCreditCardPinActivity extends BaseActivity {

    ScrollView scrollview;
    EditText etPin;
    EditText etConfPin;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_credit_card_pin);
        ButterKnife.bind(this);
    }

    void onClickContinuar() {
        String pin = etPin.getText().toString();
        // Exactly four digits: "1234" passes, while "123" and "12a4" fail.
        if (!pin.matches("\\d{4}")) {
            etPin.setError("El código personal debe tener cuatro dígitos");
        } else if (!pin.equals(etConfPin.getText().toString())) {
            etConfPin.setError("Los códigos no coinciden");
        } else {
            // The code is captured in the task's constructor, so edits to the field after the
            // click do not change what is stored.
            new MiTareaTarjeta(pin).execute();
        }
    }

    void onClickOmitir() {
        siguiente();
    }

    void onClickOmitir2() {
        siguiente();
    }

    void onClickBack() {
        finish();
    }

    private void siguiente() {
        if (!getIntent().getBooleanExtra("from_login", false)) {
            startActivity(new Intent(this, RegisterFinishedActivity.class));
        }
        finish();
    }

    private class MiTareaTarjeta extends AsyncTask<String, Float, MDPUsuario> {
        private final String pin;

        MiTareaTarjeta(String pin) {
            this.pin = pin;
        }

        @Override
        protected MDPUsuario doInBackground(String... params) {
            try {
                // guardarTarjeta returns null when the service refuses the card, and any
                // exception, such as a database error, is turned into null here too.
                return RegisterEmailActivity.guardarTarjeta(RegisterCreditCardPinActivity.this, getIntent().getStringExtra("tarjeta"),
                        getIntent().getStringExtra("caducidad"), getIntent().getStringExtra("cvv2"), pin);
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(MDPUsuario tarjeta) {
            // Skips the dialog or navigation when isActivityRunning() reports that the screen is
            // no longer running.
            if (!isActivityRunning()) {
                return;
            }
            if (tarjeta == null) {
                new NotificationDialog(RegisterCreditCardPinActivity.this, "Error", "No se ha podido guardar la tarjeta").show();
            } else {
                siguiente();
            }
        }
    }
}
