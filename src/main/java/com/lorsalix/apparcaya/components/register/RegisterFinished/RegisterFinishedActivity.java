/*
 * Shows the address the validation e-mail was sent to, taken from the stored internal wallet (the
 * MDPUsuario row with interno true), and offers to open a mail app, resend the e-mail, or close.
 * Every way out except resending goes through onClickCerrar. That method broadcasts the finish
 * actions through RegisterEmailActivity.terminar, so the screens waiting for the registration
 * close, and then finishes this one.
 */
package com.lorsalix.apparcaya.components.register.RegisterFinished;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.widget.TextView;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.BaseActivity;
import com.lorsalix.apparcaya.components.register.RegisterEmail.RegisterEmailActivity;
import com.lorsalix.apparcaya.dialogs.NotificationDialog;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;

import java.sql.SQLException;
import java.util.List;

import butterknife.ButterKnife;

/**
 * The account is made: an e-mail to validate it was sent. Open the mail, send it again, or close;
 * leaving ends the registration.
 */
public class RegisterFinishedActivity extends BaseActivity {

    TextView tvEmailEnviado;
    TextView tvTitle;
    /**
     * Stays empty when no internal wallet is stored or the query fails; the message and the resend
     * request then carry an empty address.
     */
    private String email = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_finished);
        ButterKnife.bind(this);
        try {
            List<MDPUsuario> cuenta = getHelper().getMDPUsuarioDao().queryForEq("interno", true);
            if (!cuenta.isEmpty()) {
                email = cuenta.get(0).getEmail();
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }
        tvEmailEnviado.setText("Te hemos enviado un correo a " + email + " para validar tu cuenta.");
        findViewById(R.id.relActionBack).setOnClickListener(v -> onClickCerrar());
        findViewById(R.id.tvActionOmitir).setOnClickListener(v -> onClickCerrar());
    }

    void onClickAbrirCorreoElectronico() {
        try {
            // makeMainSelectorActivity targets the main screen of an app in the e-mail category,
            // and NEW_TASK starts it in its own task.
            startActivity(Intent.makeMainSelectorActivity(Intent.ACTION_MAIN, Intent.CATEGORY_APP_EMAIL)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
        }
        onClickCerrar();
    }

    void onClickIntentaloDeNuevo() {
        // The resend runs off the main thread. On success the dialog shows the string resource
        // filled with the e-mail; otherwise it shows the service's error text.
        new AsyncTask<String, Float, ResultWs>() {
            @Override
            protected ResultWs doInBackground(String... params) {
                return RestClient.CustomerAccountActivate(RegisterFinishedActivity.this, "https://api.service.example/?method=CustomerAccountActivate&email="
                        + Uri.encode(email) + "&resend=1" + RestClient.formarCadenaWS(RegisterFinishedActivity.this));
            }

            @Override
            protected void onPostExecute(ResultWs result) {
                // The dialog is skipped if the screen stopped running while the request was in
                // flight.
                if (isActivityRunning()) {
                    new NotificationDialog(RegisterFinishedActivity.this, getString(R.string.notificacion),
                            result.getErrorCode() == 0 ? getString(R.string.te_hemos_enviado_un_correo_validar, email) : result.getErrorString()).show();
                }
            }
        }.execute();
    }

    void onClickCerrar() {
        // The broadcast goes out before finishing, so the waiting screens close along with this
        // one.
        RegisterEmailActivity.terminar(this);
        finish();
    }
}
