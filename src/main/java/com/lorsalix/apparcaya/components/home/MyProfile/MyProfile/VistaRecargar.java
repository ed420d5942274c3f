/*
 * Runs the account-recharge screen: the user picks an amount from 5 to 100 on a circular slider,
 * chooses a saved payment method or enters a new one, and the recharge is sent through
 * LogicPaymentController. onCreate reads the cached payment-method types (MDPServer), or downloads
 * them with MiTareaListMDP first; Iniciar then takes the first non-internal type, and
 * MiTareaParamsMDP builds one input field per parameter row and sets up the confirm button. With a
 * saved method the button goes straight to doRecharge, asking for a PIN if none is stored. With a
 * new method, comprobaciones validates the fields, GuardarMDP encrypts them, MiTareaTokenize
 * exchanges them for a token and then calls doRecharge. The outcome comes back through RechargeOK
 * or RechargeKO; closing the success dialog finishes the activity.
 */
package com.lorsalix.apparcaya.components.home.MyProfile.MyProfile;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.PasswordTransformationMethod;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import butterknife.ButterKnife;
import butterknife.OnClick;

import com.j256.ormlite.stmt.QueryBuilder;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.BaseActivity;
import com.lorsalix.apparcaya.data.repository.payment.ActionController;
import com.lorsalix.apparcaya.components.home.Park.Controller.LogicPaymentController;
import com.lorsalix.apparcaya.components.home.SearchSpinner;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.dialogs.LoadingDialog;
import com.lorsalix.apparcaya.dialogs.NotificationDialog;
import com.lorsalix.apparcaya.recursos.AES;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.MDPServer;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;
import com.lorsalix.apparcaya.recursos.TecladoEmail;
import com.lorsalix.apparcaya.vista.SeekArc;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class VistaRecargar extends BaseActivity
        implements LogicPaymentController.OnInteractionListener,
        ActionController.OnInteractionListener, NotificationDialog.OnDialogInterface {
    /**
     * Request code for the SearchSpinner payment-method picker; onActivityResult reads the chosen
     * id under this code.
     */
    private static int MDP_SECONDARY_REQUEST = 11;
    /**
     * Results that arrive with this request code are passed on to ActionController, both when
     * cancelled and when OK with data.
     */
    private static int ACTION_REQUEST = 100;
    /**
     * Parameter rows from Service_GetParamsMDP. Columns read per row: [0] field name, [1]
     * validation regex (may be empty), [2] hint, [3] a flag where "0" turns the field into a
     * password field. The row index is also the view id of that row's EditText.
     */
    String[][] result = null;
    /**
     * PIN dialog built in ventanaPin; kept in a field so the dialog's own buttons can dismiss or
     * cancel it.
     */
    AlertDialog builder;
    boolean abierto = false;
    /**
     * Id of the payment type in use, taken from the first non-internal MDPServer in Iniciar. It is
     * sent as the Payment parameter and used to look the MDPServer up again after tokenizing.
     */
    String idMDP;
    /**
     * Last slider progress; the amount charged is always progressToAmount(actualprogress), e.g.
     * progress 20 gives 25.
     */
    int actualprogress;
    private boolean resulta = false;
    /**
     * Internal account method passed in the intent extra "mdp"; it goes to every doRecharge call
     * and supplies the value for "email" parameter rows. Stays null if the extra is missing.
     */
    private MDPUsuario mdpInterno;
    /**
     * External method the recharge draws on. Null means no saved method is selected, so the
     * confirm button runs field validation instead of charging directly.
     */
    private MDPUsuario mdpSecondary;
    private TextView mdpSecondarysp;
    private SlidingDrawer sd;
    SeekArc seekArc;
    String email = "";
    /**
     * Encrypted payment query and local key written by GuardarMDP and sent by MiTareaTokenize, so
     * GuardarMDP must fill them before the task runs.
     */
    String EncodedPayment = "";
    String EncodedMDPLocalKey = "";
    private MediaPlayer mp;
    /**
     * Token returned by TokenizeMDP; null or empty is treated as a connection failure.
     */
    String token = "";
    /**
     * Filled by GuardarMDP and stored in the MDPUsuario that MiTareaTokenize creates.
     */
    String encryptedLocalKey = "";//clave local cifrada en AES con el PIN como clave
    /**
     * pin belongs to mdpSecondary, loaded from SharedPreferences key "mdp" + "p:" + id or typed
     * in; null makes the confirm button ask for it. alias is the label stored on a new method;
     * nombreMDP is the payment type's name used in that label.
     */
    String pin, alias,nombreMDP = "";
    /**
     * Activity context kept for dialogs built from inside GuardarMDP.
     */
    private Context este;
    EditText editTextMail=null;
    /**
     * EditText of the "tarjeta" row; its last four digits go into the alias.
     */
    EditText editTextTarjeta=null;

    /**
     * Loading dialog shared by MiTareaParamsMDP and the confirm path; RechargeOK and RechargeKO
     * dismiss it.
     */
    private LoadingDialog mLoadingDialog;
    /**
     * True between onResume and onPause; RechargeKO shows its dialog only while this is true.
     */
    private boolean mActivityRunning = false;

    /**
     * When true, showMensajeEnd closes the screen with RESULT_OK once a banner message has slid
     * away.
     */
    public boolean finish = false;


    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_recargar);
        // Binds the @OnClick back handler.
        ButterKnife.bind(this);

        // Stops RestClient's auxiliary POI list work while this screen is open and broadcasts the
        // finish action to its listeners; onDestroy sets the flag back to true.
        RestClient.listPoisAuxCanRun=false;
        Intent i = new Intent();
        i.setAction("BROADCAS_FINISHPOISAUX");
        sendBroadcast(i);

        este = this;
        Bundle xtras = getIntent().getExtras();
        DecimalFormat df;

        seekArc =  findViewById(R.id.seekArc);

        // Progress runs from 0 to amountToProgress(100) = 95, mapped one to one onto 5 through
        // 100.
        seekArc.setMax(amountToProgress(getMaxValue()));
        // Pattern has no decimals, so amounts print rounded to whole units, e.g. 5.0 becomes "5
        // €".
        df = new DecimalFormat("0 €");
        // Start at progress 0, the minimum amount of 5, and record it so the first listener call
        // does not click.
        actualprogress = amountToProgress(getMinValue());
        seekArc.setProgress(amountToProgress(getMinValue()));

        // Resolves a stored secondary method before the fields are built: getMdpSecondary queries
        // the database and sets the pin, and setMdpSecondary switches the visible layout and shows
        // its name.
        setMdpSecondary(getMdpSecondary());

        TextView importeTv = findViewById(R.id.importe);
        importeTv.setText(df.format(progressToAmount(seekArc.getProgress())));

        // Click sound played on each slider step.
        mp = MediaPlayer.create(this, R.raw.clicks);
        float log1;
        // log(85)/log(100) is about 0.965, so both channels play at about 0.035 volume.
        log1 = (float)(Math.log(85)/Math.log(100));
        Button importe_confirmar = findViewById(R.id.aceptar);
        importe_confirmar.setText("Confirmar ("+df.format(progressToAmount(seekArc.getProgress()))+")");

        mp.setVolume(1 - log1, 1 - log1);
        seekArc.setOnSeekArcChangeListener(new SeekArc.OnSeekArcChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekArc seekArc) {


            }

            @Override
            public void onStartTrackingTouch(SeekArc seekArc) {


            }

            @Override
            public void onProgressChanged(SeekArc seekArc, int nprogress, boolean fromUser) {
                // Plays the click only when the value actually changes, so repeated callbacks at
                // the same step stay silent.
                if (actualprogress != nprogress) {
                    mp.start();
                    actualprogress = nprogress;
                }
                // Keeps the label and button in step with the slider, e.g. progress 20 shows "25
                // €" and "Confirmar (25 €)".
                importeTv.setText(df.format(progressToAmount(nprogress)));
                importe_confirmar.setText("Confirmar ("+df.format(progressToAmount(nprogress))+")");
            }
        });



        // A missing extras bundle or extra lands in this catch and leaves mdpInterno null.
        try {
            mdpInterno = (MDPUsuario) xtras.get("mdp");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // With no cached payment types the list is downloaded first; MiTareaListMDP stores it and
        // then calls Iniciar itself. A database error also takes the download path.
        try {
            if(getHelper().getMDPServerDao().countOf() <= 0){
                new MiTareaListMDP().execute("");
            } else {
                Iniciar();
            }
        } catch (SQLException e) {
            // update medios de pago asociados interno
            new MiTareaListMDP().execute("");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    /**
     * Queries only while mdpSecondary is null, so a choice made through setMdpSecondary is kept.
     * It selects user methods with interno and label both false, picks one with
     * getSavedMdpFromList and reads its stored PIN, which is null when none was saved. When the
     * mdpsecondarysp view exists it shows either the saved-method row or the parameter form.
     * Returns null when no rows match or the query fails.
     */
    public MDPUsuario getMdpSecondary() {
        if (mdpSecondary == null) {
            try {
                QueryBuilder<MDPUsuario, Integer> queryBuilder = getHelper().getMDPUsuarioDao().queryBuilder();
                queryBuilder.where().eq("interno", false).and().eq("label", false);
                queryBuilder.distinct();
                List<MDPUsuario> secondaryMdps = queryBuilder.query();

                if (!secondaryMdps.isEmpty()) {
                    mdpSecondary = getSavedMdpFromList(secondaryMdps);
                    SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                    pin = sharedPreferences.getString("mdpp:" + mdpSecondary.get_id(), null);

                    if (getMdpSecondarysp() != null) {
                        findViewById(R.id.mdpsecondary_ly).setVisibility(View.VISIBLE);
                        findViewById(R.id.MdpParams2_ly).setVisibility(View.GONE);
                    }
                } else {
                    if (getMdpSecondarysp() != null) {
                        findViewById(R.id.mdpsecondary_ly).setVisibility(View.GONE);
                        findViewById(R.id.MdpParams2_ly).setVisibility(View.VISIBLE);
                    }
                }

            } catch (SQLException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return mdpSecondary;
    }

    /**
     * Null, or the placeholder entry whose name contains "Asocie una tarjeta", clears both the
     * method and its PIN and shows the parameter form. Any other method is shown by name, and its
     * PIN is reloaded only when the selection changes, so a PIN typed for the current method
     * survives reselecting it.
     */
    public void setMdpSecondary(MDPUsuario mdp) {
        if (mdp == null || mdp.getNombre().contains("Asocie una tarjeta")) {
            mdpSecondary = null;
            pin = null;

            if (getMdpSecondarysp() != null) {
                findViewById(R.id.mdpsecondary_ly).setVisibility(View.GONE);
                findViewById(R.id.MdpParams2_ly).setVisibility(View.VISIBLE);
            }
        } else {
            if (getMdpSecondarysp() != null && mdp != null && mdp.getNombre() != null) {

                findViewById(R.id.mdpsecondary_ly).setVisibility(View.VISIBLE);
                findViewById(R.id.MdpParams2_ly).setVisibility(View.GONE);

                getMdpSecondarysp().setText(mdp.getNombre());
            }

            if (mdpSecondary == null || !mdpSecondary.equals(mdp)) {
                mdpSecondary = mdp;
                SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                pin = sharedPreferences.getString("mdpp:" + mdpSecondary.get_id(), null);

            }
        }
    }

    /**
     * Caches the lookup; callers check for null before touching the layouts.
     */
    public TextView getMdpSecondarysp() {
        if (mdpSecondarysp == null) {
            mdpSecondarysp = findViewById(R.id.mdpsecondarysp);
        }
        return mdpSecondarysp;
    }

    /**
     * Prefers the name saved under "mdp" and looks at "mdpSecondary" only when "mdp" is absent. If
     * "mdp" is set but matches nothing, or no name matches, the first element is returned, so the
     * list must not be empty.
     */
    public MDPUsuario getSavedMdpFromList(List<MDPUsuario> list) {
        SharedPreferences sharedPreferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String savedMdp = sharedPreferences.getString("mdp", null);

        if (savedMdp != null) {
            for (MDPUsuario mdp : list) {
                if (mdp.getNombre().equals(savedMdp)) {
                    return mdp;
                }
            }
        } else {
            String savedMdpSecondary = sharedPreferences.getString("mdpSecondary", null);
            if (savedMdpSecondary != null) {
                for (MDPUsuario mdp : list) {
                    if (mdp.getNombre().equals(savedMdpSecondary)) {
                        return mdp;
                    }
                }
            }

        }
        return list.get(0);
    }

    /**
     * (amount - 5) / 1, rounded: 100 gives 95 and 5 gives 0.
     */
    private int amountToProgress(Double amount) {
        int step = 1;
        return (int) (Math.round((amount - getMinValue()) / step));
    }

    /**
     * Inverse of amountToProgress: progress 95 gives 100.0.
     */
    private double progressToAmount(int progress) {
        int step = 1;
        return progress * step + getMinValue();
    }
    /**
     * Upper and lower bounds of the slider; both conversions depend on getMinValue.
     */
    public Double getMaxValue() {
        return 100.0;
    }

    public Double getMinValue() {
        return 5.0;
    }

    /**
     * Jumps to the maximum, progress 95 (100).
     */
    public void maxOnClick(View view) {
        seekArc.setProgress(amountToProgress(getMaxValue()));
    }

    /**
     * Progress 0 is the minimum amount, 5.
     */
    public void minOnClick(View view) {
        seekArc.setProgress(0);
    }


    @Override
    protected void onDestroy() {
        // Restores the flag cleared in onCreate and frees the click sound.
        RestClient.listPoisAuxCanRun=true;
        mp.release();
        super.onDestroy();
    }

    /**
     * Takes the first MDPServer with interno 0 as the payment type; if none exists, idMDP and
     * nombreMDP keep their previous values. The parameter request runs in either case.
     */
    private void Iniciar() {
        //Obtener el primer medio de pago no interno
        try {
            List<MDPServer> mdps = getHelper().getMDPServerDao().queryForEq("interno", 0);
            if (!mdps.isEmpty()) {
                idMDP = mdps.get(0).getId();
                nombreMDP = mdps.get(0).getfName();
            }
        } catch (SQLException | IllegalStateException e) {
            e.printStackTrace();
        }


        new MiTareaParamsMDP().execute("");
    }

    /**
     * Opens the picker with type "mdpRecarga", the current selection's id when there is one, and
     * the tapped view's id; the choice returns through onActivityResult.
     */
    public void mdpSecondarySpinnerOnClick(View view) {
        Intent i = new Intent(this, SearchSpinner.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("tipo", "mdpRecarga");
        if (getMdpSecondary() != null) {
            i.putExtra("id", getMdpSecondary().get_id());
        }

        i.putExtra("titulo", "Seleccione Medio de Pago");
        i.putExtra("viewId", view.getId());
        startActivityForResult(i, MDP_SECONDARY_REQUEST);
    }

    /**
     * Shows the success dialog with this activity as its listener, so pressing Aceptar reaches
     * onClickDialog and closes the screen. The window background is set after show().
     */
    @Override
    public void RechargeOK(ResultWs rws, int resultado) {
        if (mLoadingDialog != null) {
            mLoadingDialog.dismiss();
        }
        NotificationDialog dialog = new NotificationDialog(this, this, "Recarga realizada", "La recarga de tu cuenta se ha realizado correctamente", "Aceptar");
        dialog.show();
        Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    /**
     * Does nothing while paused. The default message is replaced by the "Error" field of the JSON
     * result when one is present; this dialog has no listener, so the screen stays open for
     * another try.
     */
    @Override
    public void RechargeKO(ResultWs rws, int resultado) {
        if (mActivityRunning) {
            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }

            String message = "Ha habido un error. Inténtalo mas tarde";

            if (rws != null && rws.getResultado() != null) {
                try {
                    message = ((JSONObject) rws.getResultado()).getString("Error");
                } catch (NullPointerException | JSONException e) {
                    e.printStackTrace();
                }
            }

            NotificationDialog dialog = new NotificationDialog(this, "Error", message);
            dialog.show();
            Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
    }

    /**
     * Required by the listener interfaces; the recharge flow here only reacts through RechargeOK
     * and RechargeKO.
     */
    @Override
    public void SubscriptionOK(ResultWs rws, int resultado) {

    }

    @Override
    public void SubscriptionKO(ResultWs rws, int resultado) {

    }

    @Override
    public void PaymentOK(ResultWs rws, int error, boolean saveFirma, String title, String quotationId, ArrayList<Integer> aQuotations, ArrayList<String> aTitles, ArrayList<String> aServices, double importe, Date fechaInicio, Date fechaFin) {

    }

    @Override
    public void PaymentKO(ResultWs rws, int error) {

    }

    @Override
    public void ActionOK(int mode) {

    }

    @Override
    public void ActionKO(int mode) {

    }

    /**
     * Called from the success dialog.
     */
    @Override
    public void onClickDialog() {
        finish();
    }

    /**
     * Makes a random local key and encrypts it with AES-CBC under a key derived from the PIN; the
     * result goes to encryptedLocalKey, and a failure there is only logged. It then encrypts the
     * payment query and the local key with the web-service key into the Encoded fields. If that
     * fails it shows an error and returns without tokenizing. fpago becomes the task's store-PIN
     * flag and guardarmdp its store-method flag.
     */
    protected void GuardarMDP(String pin, String payment, boolean fpago, boolean guardarmdp) {
        byte[] localKey = Funciones.SecureRandom();
        byte[] key256 = Funciones.kdf_pin_dev(pin);
        byte[] iv = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

        try {
            encryptedLocalKey = AES.CBCencrypt(key256, iv, "ZeroBytePadding", localKey);
        } catch (Exception exc1) {
            exc1.printStackTrace();
        }

        try {
            byte[] key = Funciones.WsKey256();
            Funciones.log("", "key" + key.length);
            EncodedPayment = AES.demo2encrypt(key, payment);
            EncodedMDPLocalKey = AES.demo2encrypt(key, new String(localKey));
        } catch (Exception exc1) {
            exc1.printStackTrace();
            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(este);
            builder.setTitle("Notificación");
            builder.setMessage("Error al introducir los parámetros");
            builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    dialog.cancel();
                }
            });
            android.app.AlertDialog alert = builder.create();
            alert.show();
            return;
        }

        MiTareaTokenize t = new MiTareaTokenize(fpago, pin, guardarmdp);
        t.execute("");
    }

    /**
     * Passes ACTION_REQUEST results on to ActionController. For the picker it reads the chosen id,
     * defaulting to 0, and loads that user method; ORMLite returns null for an unknown id, which
     * setMdpSecondary treats as clearing the selection.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the bank's page closed without paying: the operation fails (ActionKO), as on the payment screen
        if (requestCode == ACTION_REQUEST && resultCode == RESULT_CANCELED) {
            ActionController.getInstance(this, this).onActivityResult(requestCode, resultCode, data);
        }

        if (resultCode == RESULT_OK && data != null) {
            if (requestCode == MDP_SECONDARY_REQUEST) {
                long selected = data.getLongExtra("id", 0);
                try {
                    MDPUsuario mdp = getHelper().getMDPUsuarioDao().queryForId((int) selected);
                    setMdpSecondary(mdp);
                } catch (SQLException | IllegalStateException e) {
                    e.printStackTrace();
                }

            }else if (requestCode == ACTION_REQUEST) {
                ActionController.getInstance(this, this).onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    @OnClick(R.id.image_view_back)
    public void onClickBack() {
        super.onBackPressed();
    }



    /**
     * Downloads the payment-type list and replaces the local MDPServer table with it.
     */
    private class MiTareaListMDP extends AsyncTask<String, Float, ResultWs> {

        protected void onPreExecute() {

        }

        protected ResultWs doInBackground(String... params) {
            String cadena = "https://ws.backend.example/?method=Service_ListMdP";
            cadena += RestClient.formarCadenaWS(VistaRecargar.this);
            ResultWs rws = RestClient.ListMDP(VistaRecargar.this, cadena);//Lanzamos WS
            return rws;
        }

        /**
         * Ignored once the screen is no longer running. A non-zero error code shows nothing.
         */
        protected void onPostExecute(ResultWs ret) {
            if(!isActivityRunning()){
                return;
            }

            // With a non-empty list, deletes all rows and inserts the new ones in one batch, then
            // continues with Iniciar even if the batch failed. An empty or null list shows the
            // server's error text instead.
            if (ret.getErrorCode() == 0) {
                final List<MDPServer> mdpServerList = (List<MDPServer>) ret.getResultado();
                if (mdpServerList != null && !mdpServerList.isEmpty()) {
                    try {
                        getHelper().getMDPServerDao().callBatchTasks(new Callable<Void>() {
                            @Override
                            public Void call() throws Exception {
                                getHelper().getMDPServerDao().delete(getHelper().getMDPServerDao().queryForAll());
                                for (MDPServer mdpServer : mdpServerList) {
                                    getHelper().getMDPServerDao().create(mdpServer);
                                }
                                return null;
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    Iniciar();
                } else {
                    NotificationDialog dialog = new NotificationDialog(VistaRecargar.this, "Error", ret.getErrorString());
                    dialog.show();
                    Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
            }
        }
    }

    /**
     * Exchanges the encrypted payment data for a token, builds the new user method from it, and
     * starts the recharge.
     */
    private class MiTareaTokenize extends AsyncTask<String, Float, Integer> {

        private String pass;
        private boolean savepass;
        private boolean savemdp;

        /**
         * savepass (from fpago) controls whether the PIN is stored in SharedPreferences; savemdp
         * controls whether the method is stored at all.
         */
        public MiTareaTokenize(boolean fpago, String pass, boolean savemdp) {
            super();
            this.savepass = fpago;
            this.pass = pass;
            this.savemdp = savemdp;
        }

        public MiTareaTokenize(boolean fpago, boolean savemdp) {
            super();
            this.savemdp = savemdp;
            this.savepass = fpago;
            this.pass = null;
        }

        protected void onPreExecute() {

        }

        /**
         * Sends the encoded local key, the encoded payment and the common query string. It always
         * returns 1, so success is judged from the token field.
         */
        protected Integer doInBackground(String... params) {
            String cadena = RestClient.formarCadenaWS(VistaRecargar.this);
            token = RestClient.MetodoWrite(VistaRecargar.this, "https://ws.backend.example/?method=TokenizeMDP&MdPLocalKey=" + EncodedMDPLocalKey + "&Payment=" + EncodedPayment + cadena);
            return 1;
        }

        /**
         * On a token, creates the MDPUsuario and sets pin to this task's PIN. With savemdp it
         * inserts the row, saves its name under "mdp", and with savepass also stores the PIN under
         * "mdp" + "p:" + id; this runs after create, so the id the DAO assigned is in the key.
         * doRecharge runs whether or not the method was saved.
         */
        protected void onPostExecute(Integer ret) {
                if (token == null || token.length() == 0) {
                    Funciones.LanzarError(VistaRecargar.this, getString(R.string.fallo_conexion_1), 500, null);
                } else   //exito
                {
                    try {
                        MDPServer mdpServer = getHelper().getMDPServerDao().queryForId(idMDP);
                        mdpSecondary= new MDPUsuario(encryptedLocalKey, token, email, alias, mdpServer);

                        pin= pass;
                            if(savemdp){
                                getHelper().getMDPUsuarioDao().create(mdpSecondary);
                                SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                                SharedPreferences.Editor editor = preferences.edit();
                                editor.putString("mdp", mdpSecondary.getNombre());
                                if (savepass) {
                                    editor.putString("mdpp:" + mdpSecondary.get_id(), pass);
                                }
                                editor.apply();
                            }
                    } catch (SQLException | IllegalStateException e) {
                        e.printStackTrace();
                    }

                    //Controlamos lo que pasa con el pago
                    LogicPaymentController.getInstance(VistaRecargar.this, VistaRecargar.this).doRecharge(mdpInterno, mdpSecondary, idMDP, pin, progressToAmount(actualprogress), 0);
                    ApplicationPreferences.getInstance().saveRechargeFinished(false);
                }
        }
    }

    /**
     * Fetches the parameter list for idMDP and builds the entry form and the confirm button from
     * it.
     */
    private class MiTareaParamsMDP extends AsyncTask<String, Float, ResultWs> {

        protected void onPreExecute() {
            mLoadingDialog = new LoadingDialog(VistaRecargar.this, "Cargando datos", "");
            mLoadingDialog.show();
            Objects.requireNonNull(mLoadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }

        protected ResultWs doInBackground(String... params) {
            String cadena = RestClient.formarCadenaWS(VistaRecargar.this);
            ResultWs rws = RestClient.GetParamsMDP(VistaRecargar.this, "https://ws.backend.example/?method=Service_GetParamsMDP&Payment=" + idMDP + cadena);//Lanzamos WS
            return rws;
        }

        /**
         * Dismisses the loader before the running check, so it never stays on screen after a late
         * result. A non-zero error code leaves the form as it was.
         */
        protected void onPostExecute(ResultWs ret) {

            if (mLoadingDialog != null) {
                mLoadingDialog.dismiss();
            }

            if(!isActivityRunning()){
                return;
            }

            if (ret.getErrorCode() == 0) {

                result = (String[][]) ret.getResultado();

                if (result == null) {
                    Funciones.LanzarError(VistaRecargar.this, getString(R.string.fallo_conexion_1), 500, null);
                } else {

                    // Clears earlier fields so a repeated load does not duplicate them. Rows named
                    // "email" get no field; their value comes from mdpInterno.
                    LinearLayout ll = findViewById(R.id.MdpParams2);
                    ll.removeAllViews();

                    for (int i = 0; i < result.length; i++) {
                        if(!result[i][0].equals("email")) {
                            final float scale = getResources().getDisplayMetrics().density;

                            LinearLayout layout = new LinearLayout(VistaRecargar.this);
                            LinearLayout.LayoutParams parms;
                            parms = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                            layout.setLayoutParams(parms);
                            layout.setOrientation(LinearLayout.VERTICAL);

                            RelativeLayout relativeLayout = new RelativeLayout(VistaRecargar.this);
                            // 20 dp in pixels, e.g. 40 px at density 2.
                            int paddingDp = (int) (20 * scale);
                            relativeLayout.setPadding(paddingDp, paddingDp, paddingDp, paddingDp);
                            relativeLayout.setLayoutParams(parms);

                            EditText et = new EditText(getBaseContext());
                            et.setBackgroundColor(Color.WHITE);
                            et.setHint(result[i][2]);
                            et.setTextColor(Color.BLACK);
                            et.setHintTextColor(Color.parseColor("#87868A"));
                            et.setSingleLine(true);
                            // Number keypad for card, CVV and expiry rows; the card field is kept
                            // for the alias.
                            if (result[i][0].equals("tarjeta")) {
                                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                                editTextTarjeta = et;
                            }

                            if (result[i][0].equals("cvv2"))
                                et.setInputType(InputType.TYPE_CLASS_NUMBER);

                            if (result[i][0].equals("caducidad")) //caducidad
                                et.setInputType(InputType.TYPE_CLASS_NUMBER);

                            if (result[i][0].equals("email")) {
                                et.setInputType(InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                                editTextMail=et; et.setKeyListener(new TecladoEmail());
                                et.setText(mdpInterno.getEmail());}


                            // Replaces any earlier input type, so a flagged numeric field becomes
                            // a text password field.
                            if (result[i][3].equals("0"))
                                et.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT);

                            // Row index as view id, which lets comprobaciones reach the field with
                            // findViewById(i).
                            et.setId(i);
                            et.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
                            relativeLayout.addView(et);
                            layout.addView(relativeLayout);

                            // 1 dp grey divider under each field, inset by the same padding.
                            LinearLayout.LayoutParams lineParams;
                            lineParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                                    (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                                            1, getResources().getDisplayMetrics()));
                            lineParams.setMargins(paddingDp, 0, paddingDp, 0);
                            final View view = new View(VistaRecargar.this);
                            view.setBackgroundColor(Color.parseColor("#EEEFF1"));
                            view.setLayoutParams(lineParams);
                            layout.addView(view);

                            ll.addView(layout);

                            // 1.5 dp spacer after each block; the white separator below is added
                            // after every row except the final one.
                            LinearLayout layoutSpace = new LinearLayout(VistaRecargar.this);
                            LinearLayout.LayoutParams mTollBarShadowBorderParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1.5 * scale));
                            layoutSpace.setLayoutParams(mTollBarShadowBorderParams);
                            ll.addView(layoutSpace);

                            if (i < result.length - 1) {
                                LinearLayout ly = new LinearLayout(VistaRecargar.this);
                                ly.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, (int) (1.5 * scale)));
                                ly.setBackgroundColor(getResources().getColor(android.R.color.white));
                                ll.addView(ly);
                            }

                        }
                    }

                    // The confirm listener is attached only here, so confirming needs a loaded
                    // parameter list.
                    Button ac = findViewById(R.id.aceptar);
                    ac.setOnClickListener(new View.OnClickListener() {

                        public void onClick(View v) {
                            // No saved method: validate and tokenize the fields. Saved method with
                            // PIN: confirm and charge. Saved method without PIN: ask for the PIN
                            // only.
                            if (mdpSecondary == null) {
                                comprobaciones();
                            } else if (mdpSecondary != null && pin != null) {
                                DecimalFormat df = new DecimalFormat("0 €");
                                AlertDialog.Builder builder = new AlertDialog.Builder(VistaRecargar.this);
                                builder.setTitle("Recarga");
                                builder.setMessage("¿Desea recargar su cuenta con " + df.format(progressToAmount(actualprogress)) + "?");
                                builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // Loader stays up until RechargeOK or RechargeKO dismisses
                                        // it.
                                        mLoadingDialog = new LoadingDialog(VistaRecargar.this, "Validando recarga", "");
                                        mLoadingDialog.show();
                                        Objects.requireNonNull(mLoadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                                        //Controlamos lo que pasa con la recarga
                                        LogicPaymentController.getInstance(VistaRecargar.this, VistaRecargar.this).doRecharge(mdpInterno, mdpSecondary, idMDP, pin, progressToAmount(actualprogress), 0);
                                        ApplicationPreferences.getInstance().saveRechargeFinished(false);
                                    }
                                });
                                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else if (mdpSecondary != null && pin == null) {
                                ventanaPin(null, true);
                            }
                        }


                        // Validates the fields, builds the payment query and alias, then asks for
                        // confirmation.
                        public void comprobaciones() {

                            // Each non-email field with a regex must contain a match; find accepts
                            // a match anywhere in the text unless the pattern is anchored. A
                            // pattern that fails to compile is skipped, and the first failure
                            // shows a banner and stops.
                            for (int i = 0; i < result.length; i++) {
                                if(!result[i][0].equals("email")) {
                                    EditText et = findViewById(i);
                                    String text = et.getText().toString();
                                    String expreg = result[i][1];
                                    if (expreg.length() > 0) {
                                        // Create a Pattern object
                                        Pattern r = null;
                                        try {
                                            r = Pattern.compile(expreg, Pattern.CASE_INSENSITIVE);
                                            Funciones.log("", "exp regular válida: " + expreg.toString());
                                        } catch (Exception e) {
                                            Funciones.log("", "exp regular NOo válida: " + expreg);
                                        }
                                        if (r != null)
                                            if (!r.matcher(text).find()) { //On the other hand, find attempts to find the next subsequence of the input sequence that matches the pattern
                                                showMensaje(getApplicationContext(), "El formato del campo " + result[i][0] + " no es correcto.", 1);
                                                return;
                                            }
                                    }
                                }
                            }

                            try {
                                MDPServer mdpServer = getHelper().getMDPServerDao().queryForId(idMDP);
                                // Internal types are labelled with the email field's text or
                                // "Cuenta". Others get the type name plus the last four card
                                // digits when more than four were typed, e.g. "1234567812345678"
                                // gives name + " x-5678"; otherwise "Tarjeta Bancaria".
                                if(mdpServer.getInterno() ==1)
                                {
                                    if(editTextMail != null)
                                        alias = editTextMail.getText().toString();
                                    else
                                        alias = "Cuenta";
                                }else{
                                    if(editTextTarjeta != null && editTextTarjeta.getText().toString().length() > 4){
                                        alias = nombreMDP+" x-"+editTextTarjeta.getText().toString().substring(editTextTarjeta.getText().toString().length()-4);
                                    }else{
                                        alias = "Tarjeta Bancaria";
                                    }
                                }

                            } catch (NumberFormatException | IllegalStateException | SQLException exc1) {
                                exc1.printStackTrace();
                            }

                            boolean completo = true;
                            // Query starts "Payment=<idMDP>" and gets "&name=value" per row with
                            // the value URI-encoded.
                            String payment = "Payment=" + idMDP;
                            for (int i = 0; i < result.length; i++) {
                                EditText et = findViewById(i);
                                String text;
                                // Email rows use mdpInterno's email and also set the email stored
                                // on the new method.
                                if(result[i][0].equals("email")){
                                    text = mdpInterno.getEmail();

                                } else {
                                    text = et.getText().toString();
                                }
                                payment += "&" + result[i][0] + "=" + Uri.encode(text);

                                if(result[i][0].equals("email")){
                                    email =text;
                                }

                                // The first empty field marks the form incomplete and stops; only
                                // "pass" may be left empty.
                                if (text.length() == 0 && !result[i][0].equals("pass")) {
                                    completo = false;
                                    break;
                                }
                            }


                            if (!completo) {
                                android.app.AlertDialog.Builder builder = new AlertDialog.Builder(VistaRecargar.this);
                                builder.setTitle("Notificación");
                                builder.setMessage("No ha especificado todos los parámetros");
                                builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            } else {
                                DecimalFormat df = new DecimalFormat("0 €");
                                final String finalPayment = payment;
                                // Save checkbox: when ticked the method is saved behind a PIN
                                // chosen in ventanaPin; otherwise GuardarMDP gets RestClient.SEED
                                // and the method is not saved.
                                final boolean fpago = ((CheckBox) findViewById(R.id.guardarmdp_chbx)).isChecked();
                                android.app.AlertDialog.Builder builder = new AlertDialog.Builder(VistaRecargar.this);
                                builder.setTitle("Recarga");
                                builder.setMessage("¿Desea recargar su cuenta con " + df.format(progressToAmount(actualprogress)) + "?");
                                builder.setPositiveButton("Aceptar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {

                                        if(fpago)
                                            ventanaPin(finalPayment,false);
                                        else
                                            GuardarMDP(RestClient.SEED, finalPayment, true, false);
                                        dialog.cancel();

                                    }
                                });
                                builder.setNegativeButton("Cancelar", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                    }
                                });
                                AlertDialog alert = builder.create();
                                alert.show();
                            }
                        }

                        // Two modes. With fpago true (saved method, no PIN) it hides the
                        // confirmation field, asks about the amount, and Aceptar charges with the
                        // typed PIN while Cancelar just closes. With fpago false (new method)
                        // Aceptar needs both PINs equal and saves the method without storing the
                        // PIN, while Cancelar saves it with RestClient.SEED as a stored PIN. Only
                        // non-empty input is checked, not length.
                        public void ventanaPin(String payment, boolean fpago) {
                            final boolean finalfpago = fpago;

                            android.app.AlertDialog.Builder builder = new AlertDialog.Builder(VistaRecargar.this);
                            final LayoutInflater inflater = getLayoutInflater();
                            final View v = inflater.inflate(R.layout.pinmdp, null);
                            ((TextView) v.findViewById(R.id.email)).setText(alias);

                            final EditText pin1 = v.findViewById(R.id.pin1);
                            pin1.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            pin1.setTransformationMethod(new PasswordTransformationMethod());
                            final EditText pin2 = v.findViewById(R.id.pin2);
                            pin2.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                            pin2.setTransformationMethod(new PasswordTransformationMethod());
                            // Shows the pencil icon while the field is empty and removes it once
                            // text is typed; pin2 behaves the same.
                            pin1.addTextChangedListener(new TextWatcher() {

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    if (pin1.getText().toString().isEmpty())
                                        pin1.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lapiz_azul_corto, 0, 0, 0);
                                    else
                                        pin1.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                }
                            });

                            pin2.addTextChangedListener(new TextWatcher() {

                                @Override
                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                    if (pin2.getText().toString().isEmpty())
                                        pin2.setCompoundDrawablesWithIntrinsicBounds(R.drawable.lapiz_azul_corto, 0, 0, 0);
                                    else
                                        pin2.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                                }

                                @Override
                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                @Override
                                public void afterTextChanged(Editable s) {
                                }
                            });

                            // Stored-method mode: the confirmation field is hidden and the text
                            // asks about the amount.
                            if (fpago) {
                                DecimalFormat df = new DecimalFormat("0 €");
                                ((TextView) v.findViewById(R.id.pinmdp_explicacion)).setText("¿Desea recargar su cuenta con " + df.format(progressToAmount(actualprogress)) + "?");
                                v.findViewById(R.id.pinmdp_confirmar).setVisibility(View.GONE);
                                ((Button) v.findViewById(R.id.cancelar)).setText(R.string.cancelar);
                            }
                            v.findViewById(R.id.cancelar).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View arg0) {
                                    if (finalfpago) {
                                        VistaRecargar.this.builder.cancel();
                                    } else {
                                        GuardarMDP(RestClient.SEED, payment, true, true);
                                    }
                                }
                            });

                            v.findViewById(R.id.aceptar).setOnClickListener(new View.OnClickListener() {
                                public void onClick(View arg0) {
                                    if (finalfpago) {
                                        // Stores the typed PIN in the shared pin field before
                                        // charging, so later confirms on this method skip the
                                        // dialog.
                                        if (pin1.getText().toString().length() > 0) {
                                            pin = pin1.getText().toString();
                                            VistaRecargar.this.builder.dismiss();
                                            LogicPaymentController.getInstance(VistaRecargar.this, VistaRecargar.this).doRecharge(mdpInterno, mdpSecondary, idMDP, pin, progressToAmount(actualprogress), 0);
                                            ApplicationPreferences.getInstance().saveRechargeFinished(false);
                                        } else {
                                            showMensaje(getApplicationContext(), "La firma personal debe tener cuatro dígitos", 1);
                                        }
                                    } else {
                                        if (pin1.getText().toString().length() > 0 && pin1.getText().toString().equals(pin2.getText().toString())) {
                                            GuardarMDP(pin1.getText().toString(), payment, false, true);
                                        } else {
                                            showMensaje(getApplicationContext(), "La firma personal debe tener cuatro dígitos y estar confirmada correcamente.", 1);
                                        }
                                    }
                                }
                            });

                            // Stored in the builder field before show() so the button handlers
                            // above can close it.
                            builder.setView(v);
                            VistaRecargar.this.builder = builder.create();
                            if (isActivityRunning()) {
                                VistaRecargar.this.builder.show();
                            }

                            ((View) v.getParent()).setBackgroundColor(Color.parseColor("#FFFFFF"));
                            ((View) v.getParent()).setPadding(0, 0, 0, 0);
                        }


                    });

                }
            }
        }
    }

    /**
     * Slides the banner down with the message, then after 4000 ms (type 1) or 2000 ms (any other
     * type) slides it up, hides it and calls showMensajeEnd.
     */
    public void showMensaje(Context c, String msg, int type) {
        Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(),
                R.anim.slide_down);
        getMensajeview().startAnimation(slideDown);
        getMensajeview().setVisibility(View.VISIBLE);
        getMensajetv().setText(msg);
        int time=0;
        if (type==1)
            time=4000;
        else
            time=2000;

        getMensajeview().postDelayed(new  Runnable() {
            @Override
            public void run() {
                Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(),
                        R.anim.slide_up);
                getMensajeview().startAnimation(slideUp);
                slideUp.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }
                    @Override
                    public void onAnimationEnd(Animation animation) {

                        getMensajeview().setVisibility(View.GONE);
                        showMensajeEnd();
                    }
                });
            }
        }, time);


    }
    /**
     * Banner view and its text, looked up once and cached.
     */
    private View mensajeview ;

    public View getMensajeview() {
        if (mensajeview == null)
        {
            mensajeview = findViewById(R.id.ab_mensaje);
        }
        return mensajeview;
    }

    private TextView mensajetv ;

    public TextView getMensajetv() {
        if (mensajetv == null)
        {
            mensajetv=findViewById(R.id.ab_mensajetv);
        }
        return mensajetv;
    }

    /**
     * Closes with RESULT_OK and the original intent, only when the finish flag is set.
     */
    public void showMensajeEnd()
    {
        if (finish)
        {
            setResult(RESULT_OK, getIntent());
            finish();
        }
    }

    /**
     * Cleared so callbacks arriving while paused skip their dialogs.
     */
    @Override
    public void onPause() {
        super.onPause();
        mActivityRunning = false;

    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityRunning = true;
    }
}
