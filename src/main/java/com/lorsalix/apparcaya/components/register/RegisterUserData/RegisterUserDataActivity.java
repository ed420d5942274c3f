/*
 * Collects a customer's name, tax id, street, city, province and postcode plus an advertising
 * opt-in, and sends them to a remote CustomerCreate call on an AsyncTask. Intent extras choose the
 * mode: editing or the google flag prefill the fields and let skip or back close the screen, while
 * first registration moves on to the credit card screen after success. Flags set in onCreate and
 * by the toggle are read later by the task on its worker and UI threads. A broadcast receiver
 * registered just before the card screen starts lets that flow close this screen.
 */
package com.lorsalix.apparcaya.components.register.RegisterUserData;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.BaseActivity;
import com.lorsalix.apparcaya.components.home.AnalyticsApplication;
import com.lorsalix.apparcaya.components.register.RegisterCreditCard.RegisterCreditCardActivity;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.recursos.ResponseCuenta;
import com.lorsalix.apparcaya.databinding.ActivityRegisterUserDataBinding;
import com.lorsalix.apparcaya.dialogs.NotificationDialog;
import com.lorsalix.apparcaya.utils.Utils;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;

import java.sql.SQLException;
import java.util.List;
import java.util.Objects;

public class RegisterUserDataActivity extends BaseActivity {
    /**
     * mEditing selects override=1 and a plain finish on success. mCondicionesAceptadas always
     * matches the toggle image and becomes the advertising parameter. mFromLogin is only passed on
     * to the card screen.
     */
    private boolean mEditing, mRegFromGoogle = false, mCondicionesAceptadas = false, mFromLogin = false;
    private String mUserPass, mUserEmail;

    /**
     * A single non-cancelable dialog is shown in onPreExecute and dismissed in onPostExecute, but
     * only while the activity is still running.
     */
    private ProgressDialog dialog;

    private ActivityRegisterUserDataBinding binding;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        EdgeToEdge.enable(this);
        binding = ActivityRegisterUserDataBinding.inflate(getLayoutInflater());
        setContentView(binding.getRoot());
        applySystemBarsInsets();

        Bundle b = getIntent().getExtras();
        // requireNonNull throws if the screen was started without extras. Boolean keys that are
        // missing read as false, and string keys read as null.
        mEditing = Objects.requireNonNull(b).getBoolean("editing");
        mFromLogin = Objects.requireNonNull(b).getBoolean("from_login");
        mRegFromGoogle = Objects.requireNonNull(b).getBoolean("google");
        mUserEmail = Objects.requireNonNull(b).getString("user_email");
        mUserPass = Objects.requireNonNull(b).getString("user_pass");
        String nombre = Objects.requireNonNull(b).getString("name");
        String cif = Objects.requireNonNull(b).getString("cif");
        String calle = Objects.requireNonNull(b).getString("calle");
        String ciudad = Objects.requireNonNull(b).getString("ciudad");
        String provincia = Objects.requireNonNull(b).getString("provincia");
        String cp = Objects.requireNonNull(b).getString("cp");
        String advertising = Objects.requireNonNull(b).getString("advertising");

        // Only "1", compared case-insensitively, counts as accepted. Null, "0" or any other text
        // leaves the toggle off.
        if (advertising != null && advertising.equalsIgnoreCase("1")) {
            mCondicionesAceptadas = true;
        }

        if (mCondicionesAceptadas) {
            binding.switch1.setImageResource(R.drawable.ic_check_ok);
            binding.textView10.setTextColor(getResources().getColor(R.color.grey_text));
        } else {
            binding.switch1.setImageResource(R.drawable.ic_chek_off);
        }

        dialog = new ProgressDialog(this);
        dialog.setMessage(getResources().getString(R.string.cargando_datos));
        dialog.setCancelable(false);

        // Fields are prefilled only when editing or with the google flag, so a first registration
        // starts with empty inputs.
        if (mEditing || mRegFromGoogle) {
            binding.btnAceptar.setText("Guardar");
            binding.tvActionOmitir.setVisibility(View.GONE);
            binding.relActionBack.setVisibility(View.VISIBLE);

            binding.etName.setText(nombre);
            binding.etCif.setText(cif);
            binding.etCalle.setText(calle);
            binding.etCiudad.setText(ciudad);
            binding.etProvincia.setText(provincia);
            binding.etCp.setText(cp);
        }

        // Each tap flips the flag and its image. The value at the moment of the accept tap is what
        // gets sent.
        binding.switch1.setOnClickListener(view -> {
            if (mCondicionesAceptadas) {
                binding.switch1.setImageResource(R.drawable.ic_chek_off);
                mCondicionesAceptadas = false;
            } else {
                binding.switch1.setImageResource(R.drawable.ic_check_ok);
                mCondicionesAceptadas = true;
                binding.textView10.setTextColor(getResources().getColor(R.color.grey_text));
            }

        });

        binding.btnAceptar.setOnClickListener(view -> onClickContinuar());
        binding.tvActionOmitir.setOnClickListener(view -> onClickOmitir());
        binding.relActionBack.setOnClickListener(view -> onClickOmitir());

        Bundle params = new Bundle();
        params.putString("screen_name", "SegundoRegistro");
        AnalyticsApplication.logAnalyticsEvent(getFirebaseAnalytics(),
                "screen_view", params);
    }

    /**
     * Insets are applied as padding. The top of the action bar clears the status bar, and the
     * bottom of the scroll view clears whichever is taller, the navigation bar or the keyboard.
     * For example, with a 48px navigation bar and an 800px keyboard the padding is 800, and once
     * the keyboard closes it falls to 48. Each listener returns the insets unconsumed, so other
     * views still receive them.
     */
    private void applySystemBarsInsets() {
        // Status bar (top)
        ViewCompat.setOnApplyWindowInsetsListener(binding.consActionBar, (v, insets) -> {
            int top = insets.getInsets(WindowInsetsCompat.Type.statusBars()).top;
            v.setPadding(v.getPaddingLeft(), top, v.getPaddingRight(), v.getPaddingBottom());
            return insets;
        });

        // Navigation bar + IME (bottom) on the scroll view
        ViewCompat.setOnApplyWindowInsetsListener(binding.scrollview, (v, insets) -> {
            Insets navInset = insets.getInsets(WindowInsetsCompat.Type.navigationBars());
            Insets imeInset = insets.getInsets(WindowInsetsCompat.Type.ime());
            int bottomPadding = Math.max(navInset.bottom, imeInset.bottom);
            v.setPadding(v.getPaddingLeft(), v.getPaddingTop(), v.getPaddingRight(), bottomPadding);
            return insets;
        });
    }

    public void onClickContinuar() {
        // Only name and CIF are required, and name is checked first. Only the first empty field
        // gets an error and a scroll, so with both empty the CIF error appears on the next tap.
        if (binding.etName.getText().toString().isEmpty()) {
            binding.etName.setError(getResources().getString(R.string.introduce_tu_nombre));
            binding.scrollview.scrollTo(0, binding.etName.getTop());
        } else if (binding.etCif.getText().toString().isEmpty()) {
            binding.etCif.setError(getResources().getString(R.string.introduce_el_cif));
            binding.scrollview.scrollTo(0, binding.etCif.getTop());
        } else {
            String nombre = binding.etName.getText().toString();
            String cif = binding.etCif.getText().toString();
            // Optional fields may be empty strings. They are still non-null, so the task sends
            // them as empty parameters.
            String calle = binding.etCalle.getText().toString();
            String ciudad = binding.etCiudad.getText().toString();
            String provincia = binding.etProvincia.getText().toString();
            String cp = binding.etCp.getText().toString();
            boolean advertising = mCondicionesAceptadas;

            // The internal user row is read on the UI thread before the task starts. A null result
            // makes the task leave out the key and token parameters.
            MDPUsuario mdpUsuario = getMdpUsuario();
            MiTareaCreateCustomer miTarea = new MiTareaCreateCustomer(nombre, cif, calle, ciudad,
                    provincia, cp, advertising, mdpUsuario);
            miTarea.execute("");
        }
    }

    /**
     * Skip and back both end up here and only close the screen while editing or after Google
     * sign-up, where the back action shows; during first registration the tap does nothing.
     */
    public void onClickOmitir() {
        if (mEditing || mRegFromGoogle)
            finish();
    }

    /**
     * onPreExecute shows the dialog, doInBackground builds the query and calls the service off the
     * UI thread, and onPostExecute acts on the result back on the UI thread.
     */
    private class MiTareaCreateCustomer extends AsyncTask<String, Float, ResultWs> {
        String nombre, cif, domicilio, ciudad, codigopostal, provincia;
        boolean advertising;
        MDPUsuario mdpUsuario;

        public MiTareaCreateCustomer(String nombre, String cif, String domicilio, String ciudad,
                                     String provincia, String codigopostal, boolean advertising,
                                     MDPUsuario mdpUsuario) {
            super();
            this.nombre = nombre;
            this.cif = cif;
            this.domicilio = domicilio;
            this.ciudad = ciudad;
            this.provincia = provincia;
            this.codigopostal = codigopostal;
            this.advertising = advertising;
            this.mdpUsuario = mdpUsuario;
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected ResultWs doInBackground(String... arg0) {
            String cadena = RestClient.formarCadenaWS(RegisterUserDataActivity.this);

            // Only mEditing decides override. A google-flag registration that is not editing still
            // sends override=0.
            if (!mEditing) {
                cadena += "&override=0";
            } else {
                cadena += "&override=1";
            }

            // Uri.encode escapes each value so it cannot split the query. For example, "Calle
            // Mayor 5" becomes "Calle%20Mayor%205" and "&" becomes "%26".
            if (cif != null)
                cadena += "&nif=" + Uri.encode(cif);
            if (nombre != null)
                cadena += "&name=" + Uri.encode(nombre);
            if (domicilio != null)
                cadena += "&address=" + Uri.encode(domicilio);
            if (codigopostal != null)
                cadena += "&postcode=" + Uri.encode(codigopostal);
            if (ciudad != null)
                cadena += "&city=" + Uri.encode(ciudad);
            if (provincia != null)
                cadena += "&province=" + Uri.encode(provincia);
            if (advertising)
                cadena += "&advertising=1";
            else
                cadena += "&advertising=0";

            // The encoded key and token are added only when a password and the internal user row
            // they are built from are stored.
            String userPass = ApplicationPreferences.getInstance().getUserPass();
            if (!userPass.isEmpty() && mdpUsuario != null) {
                byte[] secureKey = Utils.getSecureRandom(RestClient.SEED, mdpUsuario.getKeyEncripted());
                String encodedToken = Utils.getEncodedToken(mdpUsuario.getToken(), "RegisterUserDataActivity.java", "CustomerCreate");
                String encodedSecure = Utils.getEncodedSecure(secureKey, "RegisterUserDataActivity.java", "CustomerCreate");
                cadena += "&EncodedKey=" + encodedSecure + "&EncodedToken=" + encodedToken;
            }

            // The accumulated parameters are appended to the method URL, and RestClient performs
            // the blocking request here on the worker thread.
            ResultWs result = RestClient.CustomerCreate(RegisterUserDataActivity.this,
                    "https://ws.parking.example/?method=CustomerCreate" + cadena);
            return result;
        }

        @Override
        protected void onPostExecute(ResultWs resultado) {

            // If the activity is no longer running, the method returns before the dialog or any
            // view is touched.
            if(!isActivityRunning()) {
                return;
            }

            dialog.dismiss();

            // A nonzero error code dismisses the dialog and returns without showing a dialog of
            // its own. The cast below depends on a zero code carrying a ResponseCuenta.
            if (resultado.getErrorCode() != 0) {
                return;
            }

            ResponseCuenta respuesta = (ResponseCuenta) resultado.getResultado();
            // A null response shows a generic connection failure message, a response of zero or
            // less shows the text returned by the server, and a positive response counts as
            // success.
            if (respuesta == null) {
                String err = getString(R.string.fallo_conexion_1);
                new NotificationDialog(RegisterUserDataActivity.this, "Error", err).show();

            } else if (respuesta.getResponse() <= 0) {
                // server error
                String err = respuesta.getError();
                new NotificationDialog(RegisterUserDataActivity.this, "Error", err).show();
            } else {
                // When editing, success simply closes the screen. Otherwise the receiver is
                // registered before the card screen starts, so a finish broadcast sent from that
                // flow can reach this screen.
                if (mEditing)
                    finish();
                else {
                    // From Android 13 onward, registerReceiver needs an explicit export flag for
                    // broadcasts that are not protected system ones. Older versions use the
                    // two-argument form.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        registerReceiver(broadcastReceiver, new IntentFilter("finish_activity_user_data"), Context.RECEIVER_EXPORTED);
                    } else {
                        registerReceiver(broadcastReceiver, new IntentFilter("finish_activity_user_data"));
                    }

                    Intent tc = new Intent(RegisterUserDataActivity.this, RegisterCreditCardActivity.class);
                    tc.putExtra("from_login", mFromLogin);
                    startActivity(tc);
                }
            }
        }

    }

    /**
     * Returns the first stored row whose interno column is true. It returns null when there is no
     * such row or when the query throws SQLException or IllegalStateException, which are printed
     * and otherwise ignored.
     */
    public MDPUsuario getMdpUsuario() {
        List<MDPUsuario> usuarios;
        try {
            usuarios = getHelper().getMDPUsuarioDao().queryForEq("interno", true);
            if (!usuarios.isEmpty())
                return usuarios.get(0);
        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A receiver registered for the card screen and never called is let go here;
        // unregisterReceiver throws for one that is not registered, and that is swallowed.
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception ex) {
        }
    }

    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The receiver unregisters itself before finishing, so the later unregister in
            // onDestroy throws and that exception is swallowed there.
            if (action.equals("finish_activity_user_data")) {
                unregisterReceiver(broadcastReceiver);
                finish();
            }
        }
    };
}
