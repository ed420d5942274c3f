/*
 * Lets the user choose a new password, arriving either with an email or with only a token in the
 * launching intent. onCreate sets up edge-to-edge padding, announces itself by broadcast, reads
 * both extras and, when email is missing, runs MiTareaValidateToken, whose success fills the
 * shared email field. terminarOnClick checks the two password fields and starts
 * MiTareaCustomerAccountSetPass, which builds a query from the shared email and token fields.
 * Either task reports through NotificationDialog, and its Accept callback usually leaves the
 * screen with onBackPressed.
 */
package com.lorsalix.apparcaya.components.home;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;

import androidx.core.graphics.Insets;
import androidx.core.view.WindowInsetsCompat;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.ActionBarActivity;
import com.lorsalix.apparcaya.recursos.ResponseCuenta;
import com.lorsalix.apparcaya.dialogs.NotificationDialog;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.utils.encode.SHA1;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;

import org.json.JSONException;
import org.json.JSONObject;

public class VistaCambioPassword extends ActionBarActivity {

    /**
     * Non-cancelable wait dialog, shown only by the set-password task and dismissed in its
     * onPostExecute only while the activity is still running.
     */
    private ProgressDialog dialog;
    String token;
    /**
     * May be filled later by token validation; the set-password task reads it when it runs, so a
     * tap before validation ends sends no email.
     */
    String email;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Configurar ventana para edge-to-edge ANTES de super.onCreate()
        androidx.core.view.WindowCompat.setDecorFitsSystemWindows(getWindow(), false);
        androidx.activity.EdgeToEdge.enable(this);
        
        super.onCreate(savedInstanceState);
        setView(R.layout.activity_cambio_password);
        
        // Aplicar insets de sistema a las vistas específicas
        applySystemBarsInsets();

        // Iniciando la pantalla
        Intent localIntent = new Intent();
        // Any receiver registered for the BROADCAST_RESUME action is notified that this screen
        // started.
        localIntent.setAction("BROADCAST_RESUME");
        sendBroadcast(localIntent);

        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.cargando_datos));
        dialog.setCancelable(false);

        // The launching intent is expected to carry extras; a missing "email" or "token" key reads
        // as null.
        Bundle datos = this.getIntent().getExtras();
        email = datos.getString("email");
        token = datos.getString("token");

        // Only the token-only path is validated; with an email present the user can set the
        // password at once.
        if(email==null){
            new MiTareaValidateToken(token).execute();
        }

    }

    /**
     * Aplica los insets de las system bars a las vistas correspondientes
     */
    private void applySystemBarsInsets() {
        View root = findViewById(R.id.root);
        View actionbar = findViewById(R.id.actionbar);
        View scrollView = findViewById(R.id.scrollView);
        
        // Each listener is registered only when its view exists in the inflated layout.
        if (root != null) {
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars());
                // Aplicar padding al root para evitar edge-to-edge completo
                v.setPadding(insets.left, insets.top, insets.right, insets.bottom);
                return WindowInsetsCompat.CONSUMED;
            });
        }
        
        if (actionbar != null) {
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(actionbar, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.statusBars());
                // Only the top padding changes, to the status bar height (a 24 px status bar gives
                // top padding 24); the other sides keep their padding.
                v.setPadding(v.getPaddingLeft(), insets.top, v.getPaddingRight(), v.getPaddingBottom());
                return windowInsets;
            });
        }
        
        if (scrollView != null) {
            androidx.core.view.ViewCompat.setOnApplyWindowInsetsListener(scrollView, (v, windowInsets) -> {
                Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.navigationBars());
                // Pads only the bottom by the navigation bar height, so the end of the scroll
                // content is not hidden behind it.
                v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), insets.bottom);
                return windowInsets;
            });
        }
    }

    public void terminarOnClick(View v){
        // Rejects an empty first field, or a confirmation that differs, including an empty one;
        // both cases show the same message.
        if(((EditText)findViewById(R.id.activity_cambio_password_pass)).getText().toString().isEmpty() ||
                (!(((EditText)findViewById(R.id.activity_cambio_password_pass_conf)).getText().toString().equals(((EditText)findViewById(R.id.activity_cambio_password_pass)).getText().toString())))){
            showMensaje(this, "Las contraseñas deben ser iguales",0);
        } else {
            new MiTareaCustomerAccountSetPass(((EditText)findViewById(R.id.activity_cambio_password_pass)).getText().toString()).execute();
        }
    }

    private class MiTareaCustomerAccountSetPass extends AsyncTask<String, Float, ResultWs> {
        String pass;

        public MiTareaCustomerAccountSetPass(String pass) {
            this.pass = pass;
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected ResultWs doInBackground(String... parametros) {
            // Base query from RestClient; each extra parameter below is appended with its own
            // leading "&".
            String cadenaWS = RestClient.formarCadenaWS(VistaCambioPassword.this);

            if (pass != null) {
                // The password is sent only as the value returned by SHA1.getStringMessageDigest,
                // never as typed.
                cadenaWS += "&pass=" + SHA1.getStringMessageDigest(pass, SHA1.SHA1);
            }

            if (email != null) {
                // Uri.encode escapes characters such as '@' and '+' so the email stays one query
                // value.
                cadenaWS += "&email=" + Uri.encode(email);
            }

            if (token != null) {
                cadenaWS += "&token=" + Uri.encode(token);
            }

            // The signature is computed from the method name and email with an empty third
            // argument; the token does not take part in it.
            cadenaWS += "&Signed=" + Funciones.GetSigned("CustomerAccountSetPass", email, "");

            String url = "https://ws.app-backend.example/?method=CustomerAccountSetPass" + cadenaWS;
            return RestClient.CustomerCreate(VistaCambioPassword.this, url);
        }

        @Override
        protected void onPostExecute(ResultWs result) {
            if (isActivityRunning()) {
                dialog.dismiss();

                // An error code of 0 means the call returned; the payload must then be a
                // ResponseCuenta, and a null payload is reported with code 500.
                if (result.getErrorCode() == 0) {
                    ResponseCuenta r = (ResponseCuenta) result.getResultado();
                    if (r == null) {
                        Funciones.LanzarError(VistaCambioPassword.this, result.getErrorString(), 500, null);
                    } else {
                        // A negative response keeps the user here to retry; zero or above shows
                        // the server text and leaves the screen after Accept.
                        if (r.getResponse() < 0) {
                            showMensaje(VistaCambioPassword.this, r.getError(),0);
                        } else {
                            new NotificationDialog(VistaCambioPassword.this, () -> onBackPressed(), "", r.getError(), "Aceptar").show();
                        }
                    }
                } else {
                    // Any nonzero error code shows the error text and leaves the screen after
                    // Accept.
                    new NotificationDialog(VistaCambioPassword.this, new NotificationDialog.OnDialogInterface() {
                        @Override
                        public void onClickDialog() {
                            onBackPressed();
                        }
                    }, "Error", "" + result.getErrorString(), "Aceptar").show();
                }
            }
        }
    }

    private class MiTareaValidateToken extends AsyncTask<String, Float, ResultWs> {

        /**
         * token holds the value given at construction.
         */
        String mensaje, token;

        public MiTareaValidateToken(String token) {
            this.token = token;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected ResultWs doInBackground(String... parametros) {
            // Uses the application context, so the request does not hold the activity.
            return RestClient.validateToken(getApplicationContext(), token);
        }

        @Override
        protected void onPostExecute(ResultWs result) {
            // Nothing is shown once the activity is no longer running.
            if (!isActivityRunning()) {
                return;
            }
            // A null result and a nonzero error code both go to the error dialog below.
            if (result != null && result.getErrorCode() == 0) {

                try {

                    JSONObject json = (JSONObject) result.getResultado();
                    // Expects a JSON object with boolean "code" and string "message"; on success
                    // it also needs "data" holding "email".
                    boolean resultado = json.getBoolean("code");
                    String mensaje = json.getString("message");
                    if (resultado) {
                        JSONObject data = json.getJSONObject("data");
                        // Writes the activity's email field, which the set-password task later
                        // sends and signs with.
                        email = data.getString("email");

                    } else {
                        // Token incorrect
                        new NotificationDialog(VistaCambioPassword.this, () -> onBackPressed(), "Error", mensaje, "Aceptar").show();
                    }
                } catch (NullPointerException | JSONException e) {
                    // Malformed JSON or a non-JSON payload leaves the screen without any dialog.
                    e.printStackTrace();
                    onBackPressed();
                }

            } else {
                Log.e("DEV", "ERROR PETICIÓN");
                // With a null result the dialog message is empty.
                new NotificationDialog(VistaCambioPassword.this, new NotificationDialog.OnDialogInterface() {
                    @Override
                    public void onClickDialog() {
                        onBackPressed();
                    }
                }, "Error", (result != null ? result.getErrorString() : "") + "", "Aceptar").show();
            }
        }
    }


}
