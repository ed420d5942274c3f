/*
 * Shows one subscription offer, or the user's current subscription to it, and drives subscribing
 * or cancelling. If the subscription from the intent already has an account subscription, the
 * screen is read-only and the button cancels it. Otherwise a background task fetches a quotation
 * for the chosen vehicle and payment method, and a Handler refreshes it shortly before it expires.
 * Vehicle and payment methods load lazily from ORMLite DAOs and shared preferences. Picker screens
 * return choices through onActivityResult, and each setter restarts the quotation. Subscribing
 * goes through VistaConfirmarPago and then LogicPaymentController, whose outcome comes back
 * through SubscriptionOK or SubscriptionKO.
 */
package com.lorsalix.apparcaya.components.home.MyProfile.Subcriptions.View;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.j256.ormlite.stmt.QueryBuilder;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.ActionBarActivity;
import com.lorsalix.apparcaya.data.repository.payment.ActionController;
import com.lorsalix.apparcaya.components.home.Park.Controller.LogicPaymentController;
import com.lorsalix.apparcaya.components.home.SearchSpinner;
import com.lorsalix.apparcaya.components.home.VistaAnadirMatricula;
import com.lorsalix.apparcaya.components.home.VistaConfirmarPago;
import com.lorsalix.apparcaya.components.register.RegisterEmail.RegisterEmailActivity;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.dialogs.LoadingDialog;
import com.lorsalix.apparcaya.dialogs.NotificationDialog;
import com.lorsalix.apparcaya.dialogs.RetryErrorDialog;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.MDPServer;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.Poi;
import com.lorsalix.apparcaya.recursos.Quotation;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;
import com.lorsalix.apparcaya.recursos.ServicioMDP;
import com.lorsalix.apparcaya.recursos.Subcripcion;
import com.lorsalix.apparcaya.recursos.Vehiculo;
import com.lorsalix.apparcaya.vista.MySpannable;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the payment and action controllers and for the retry dialog, so their
 * results arrive as calls on this instance.
 */
public class VistaSubscripcion extends ActionBarActivity
        implements LogicPaymentController.OnInteractionListener, ActionController.OnInteractionListener, RetryErrorDialog.OnDialogInterface {

    /**
     * Request codes passed to startActivityForResult; onActivityResult branches on them to tell
     * the confirmation, vehicle picker, secondary payment method picker and bank action results
     * apart.
     */
    private final static int CONFIRMAR_REQUEST = 7;

    private final static int VEHICULO_REQUEST = 3;
    private final static int MDP_SECONDARY_REQUEST = 11;
    private final static int ACTION_REQUEST = 100;
    private TextView nombre;
    private TextView descripcion;
    private TextView vehiculoTv;
    private TextView condiciones;
    private TextView periodoTv;
    private Subcripcion subcripcion;
    private Vehiculo vehiculo;
    private MDPUsuario mdp;
    private MDPUsuario mdpSecondary;
    private TextView mdpSecondarysp;
    /**
     * At most one quotation task is tracked; reiniciarQuotation and quotationRun cancel it before
     * starting a replacement.
     */
    private MiTareaServiceQuotation tareaquotation;
    private Quotation quotation;
    /**
     * Built when the activity is constructed; it runs quotationRun, the delayed quotation refresh.
     */
    private Handler mHandler = new Handler();
    /**
     * True from a quotation task's onPreExecute until its onPostExecute.
     */
    private boolean quotationexecuting;
    private TextView numeroTv;
    /**
     * True between onResume and onPause; subscription callbacks do nothing while it is false.
     */
    private boolean mActivityRunning = false;
    private LoadingDialog mLoadingDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.activity_vista_subscripcion);
        // The "subcripcion" extra is required: every later step reads it without a null check.
        subcripcion = (Subcripcion)getIntent().getSerializableExtra("subcripcion");
        mLoadingDialog = new LoadingDialog(this, "Cargando datos", "");
        // Sends a broadcast with action BROADCAST_RESUME to any receiver registered for it.
        Intent intent = new Intent();
        intent.setAction("BROADCAST_RESUME");
        sendBroadcast(intent);

        // The vehicle row is hidden unless the offer's params contain "registration_n";
        // spinnerVehiculo records that a real vehicle choice is needed.
        boolean spinnerVehiculo = false;
        findViewById(R.id.vista_subcripciones_vehiculo_ly).setVisibility(View.GONE);
        if(subcripcion.getParams() != null)
            for (int j = 0; j < subcripcion.getParams().length; j++) {
                if (subcripcion.getParams()[j].equals("registration_n")) {
                    findViewById(R.id.vista_subcripciones_vehiculo_ly).setVisibility(View.VISIBLE);
                    spinnerVehiculo = true;
                }
            }

        // An existing account subscription switches the screen to the subscribed, read-only state,
        // and no quotation is fetched.
        if (subcripcion.getAccountSubcripcion() != null) {

            // Building the vehicle from the stored registration means getVehiculo never queries
            // the database here and onResume does not redirect to adding a plate.
            if (subcripcion.getAccountSubcripcion().getRegistration_number() != null && !subcripcion.getAccountSubcripcion().getRegistration_number().isEmpty())
                vehiculo = new Vehiculo("", subcripcion.getAccountSubcripcion().getRegistration_number(), "negro");

            ((TextView) findViewById(R.id.pagar_bt)).setText("Cancelar suscripcion");
            ((TextView) findViewById(R.id.vista_subcripciones_suscrito_tv)).setText("Suscrito");
            getNombre().setTextColor(getResources().getColor(R.color.color_secundario));
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            dateFormat.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
            // The period shown comes from the account subscription's start and timeOut, formatted
            // in RestClient.TIME_ZONE.
            getPeriodoTv().setText(dateFormat.format(subcripcion.getAccountSubcripcion().getStart()) + " - " + dateFormat.format(subcripcion.getAccountSubcripcion().getTimeOut()));
            // The conditions checkbox is forced checked and locked, and the payment method row and
            // vehicle arrow are hidden, so nothing here can be changed.
            findViewById(R.id.vista_subcripciones_condiciones_cb).setEnabled(false);
            ((CheckBox) findViewById(R.id.vista_subcripciones_condiciones_cb)).setChecked(true);
            findViewById(R.id.vista_subcripciones_mdp_ly).setVisibility(View.GONE);
            findViewById(R.id.vista_subcripciones_vehiculo_flecha).setVisibility(View.GONE);
            getVehiculoTv().setText(subcripcion.getAccountSubcripcion().getRegistration_number());
        } else {
            ((TextView) findViewById(R.id.vista_subcripciones_suscrito_tv)).setText("No suscrito");
            ((TextView) findViewById(R.id.pagar_bt)).setText("Suscribirme a este servicio");
            getNombre().setTextColor(getResources().getColor(R.color.color_app));

            // getVehiculo and getMdp load from the database on first use; a quotation is requested
            // only when both exist.
            reiniciarQuotation();

            if (getVehiculo() != null)
                getVehiculoTv().setText(getVehiculo().getMatricula());

            // When the offer asks for no registration, a Vehiculo named after the payment method
            // is used. setVehiculo then restarts the quotation, cancelling the task started just
            // above. showVistaConfirmarPago later blanks the vehicle when the plate equals the
            // method name.
            if(!spinnerVehiculo && getMdp() != null){
                setVehiculo( new Vehiculo("", getMdp().getNombre(), "") );
            }
        }

        getNombre().setText(subcripcion.getNombre());
        getDescripcion().setText(Html.fromHtml(subcripcion.getDescripcion()));
        getCondiciones().setText(Html.fromHtml(subcripcion.getCondiciones()));
        // Collapses the conditions to two lines, ending in a tappable "... Leer más".
        makeTextViewResizable(getCondiciones(), 2, "... Leer más", true);

        // "numero" defaults to 0. For example, 3 colours the label and circle with the secondary
        // colour and shows "3", while 0 shows them grey.
        int numero = getIntent().getIntExtra("numero", 0);
        if(numero>0) {
            ((TextView) findViewById(R.id.vista_subcripciones_numero_lbl)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.color_secundario));
            ((ImageView) findViewById(R.id.vista_subcripciones_numero_iv)).setImageResource(R.drawable.circulo_color_secundario);
        }
        else{
            ((TextView) findViewById(R.id.vista_subcripciones_numero_lbl)).setTextColor(ContextCompat.getColor(getApplicationContext(), R.color.gris_oscuro));
            ((ImageView) findViewById(R.id.vista_subcripciones_numero_iv)).setImageResource(R.drawable.circulo_color_grey);
        }

        getNumeroTv().setText(""+numero);
    }

    /**
     * Looks the view up once and caches it; the other view getters below work the same way.
     */
    public TextView getNumeroTv() {
        return numeroTv==null?(numeroTv=findViewById(R.id.vista_subcripciones_numero_tv)):numeroTv;
    }

    @Override
    protected void onResume() {
        super.onResume();
        mActivityRunning = true;
        if (getMdp() == null) {
            Intent intent = new Intent(this, RegisterEmailActivity.class);
            intent.putExtra("interno", 1);
            startActivity(intent);
            finish();
        } else if (getVehiculo() == null) {
            Intent intent = new Intent(this, VistaAnadirMatricula.class);
            intent.putExtra("id", -1);
            startActivity(intent);
            finish();
        }
    }

    public TextView getNombre() {
        return nombre==null?(nombre=findViewById(R.id.vista_subcripciones_nombre)):nombre;
    }

    public TextView getDescripcion() {
        return descripcion==null?(descripcion=findViewById(R.id.vista_subcripciones_descripcion)):descripcion;
    }

    public TextView getVehiculoTv() {
        return vehiculoTv==null?(vehiculoTv=findViewById(R.id.vista_subcripciones_vehiculo_tv)):vehiculoTv;
    }

    public TextView getCondiciones() {
        return condiciones==null?(condiciones=findViewById(R.id.vista_subcripciones_condiciones)):condiciones;
    }

    public TextView getPeriodoTv() {
        return periodoTv==null?(periodoTv=findViewById(R.id.vista_subcripciones_periodo)):periodoTv;
    }

    /**
     * Order matters: the pending refresh is dropped and any running task cancelled before the
     * quotation is cleared, so a stale result cannot overwrite it. Clearing to null leaves the
     * period text as it was.
     */
    private void reiniciarQuotation() {
        mHandler.removeCallbacks(quotationRun);
        if (tareaquotation != null)
            tareaquotation.cancel(true);
        setQuotation(null);

        if (getVehiculo() != null && getMdp() != null) {
            tareaquotation = new MiTareaServiceQuotation();
            tareaquotation.execute();
        }
    }

    /**
     * Collapses or expands a TextView after its next layout pass. The first call stores the full
     * text in the tag, and every later toggle restores the text from it.
     */
    public static void makeTextViewResizable(final TextView tv, final int maxLine, final String expandText, final boolean viewMore) {
        if (tv.getTag() == null) {
            tv.setTag(tv.getText());
        }
        ViewTreeObserver vto = tv.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {

                String text;
                int lineEndIndex;
                ViewTreeObserver obs = tv.getViewTreeObserver();
                // The listener removes itself at once, so each call reacts to a single layout
                // pass.
                obs.removeGlobalOnLayoutListener(this);
                // maxLine 0 cuts the first line and adds the link text. A positive maxLine cuts
                // only when the text is longer. A negative maxLine keeps all the text and adds a
                // line break plus the link text.
                if (maxLine == 0) {
                    lineEndIndex = tv.getLayout().getLineEnd(0);
                    text = tv.getText().subSequence(0, Math.max(0, lineEndIndex - expandText.length() - 1)) + expandText;
                } else if (maxLine > 0 && tv.getLineCount() > maxLine) {
                    lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                    text = tv.getText().subSequence(0, Math.max(0, lineEndIndex - expandText.length() - 1)) + expandText;
                } else if (maxLine > 0 && tv.getLineCount() <= maxLine) {
                    lineEndIndex = tv.getLayout().getLineEnd(maxLine - 1);
                    // The text fits, so it is kept unchanged, and no link is added because it does
                    // not contain the link text.
                    text = tv.getText() + "";
                } else {
                    lineEndIndex = tv.getLayout().getLineEnd(tv.getLayout().getLineCount() - 1);
                    // "<br>" becomes a real line break once the text passes through Html.fromHtml
                    // below.
                    text = tv.getText().subSequence(0, lineEndIndex) + " <br> " + expandText;
                }

                tv.setText(text);
                // LinkMovementMethod is needed for taps on the clickable span to reach its
                // onClick.
                tv.setMovementMethod(LinkMovementMethod.getInstance());
                tv.setText(
                        addClickablePartTextViewResizable(Html.fromHtml(tv.getText().toString()), tv, lineEndIndex, expandText,
                                viewMore), TextView.BufferType.SPANNABLE);
            }
        });

    }

    /**
     * Makes the first occurrence of the link text in the plain string clickable. If the text does
     * not contain it, the text is returned without a span.
     */
    private static SpannableStringBuilder addClickablePartTextViewResizable(final Spanned strSpanned,
                                                                            final TextView tv, final int maxLine, final String spanableText, final boolean viewMore) {
        String str = strSpanned.toString();
        SpannableStringBuilder ssb = new SpannableStringBuilder(strSpanned);

        if (str.contains(spanableText)) {

            ssb.setSpan(new MySpannable(false) {
                @Override
                public void onClick(View widget) {
                    // Setting the same layout params again requests a new layout, so the listener
                    // added by makeTextViewResizable gets a pass to run on.
                    tv.setLayoutParams(tv.getLayoutParams());
                    tv.setText((CharSequence) tv.getTag(), TextView.BufferType.SPANNABLE);
                    tv.invalidate();
                    // Toggles between states: a collapsed view expands fully with "Leer menos",
                    // and an expanded view collapses back to two lines with "... Leer más".
                    if (viewMore) {
                        makeTextViewResizable(tv, -1, "Leer menos", false);
                    } else {
                        makeTextViewResizable(tv, 2, "... Leer más", true);
                    }
                }
            }, str.indexOf(spanableText), str.indexOf(spanableText) + spanableText.length(), 0);

        }
        return ssb;

    }

    @Override
    public void onClickRetry() {
        reiniciarQuotation();
    }

    @Override
    public void onClickBack() {
        onBackPressed();
    }

    /**
     * Fetches one quotation in the background. Its result is applied only if the activity is still
     * running and the task was not cancelled.
     */
    private class MiTareaServiceQuotation extends AsyncTask {

        Poi poi;
        boolean pagar = false;

        public MiTareaServiceQuotation() {
            super();
        }

        public MiTareaServiceQuotation(boolean pay) {
            super();
            pagar = pay;
        }

        @Override
        protected void onPreExecute() {

            // When the activity is finishing, no dialog is shown and the pending refresh is kept.
            if (!isFinishing()) {
                mHandler.removeCallbacks(quotationRun);
                quotationexecuting = true;
                if(mLoadingDialog==null) {
                    mLoadingDialog = new LoadingDialog(VistaSubscripcion.this, "Cargando datos", "");
                }
                mLoadingDialog.show();
                // The dialog window must exist once shown; requireNonNull throws otherwise.
                Objects.requireNonNull(mLoadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        @Override
        protected Object doInBackground(Object... arg0) {

            // Returning null makes onPostExecute skip all handling except clearing the executing
            // flag.
            if (!isActivityRunning() || isCancelled())
                return null;

            // An internal primary method combined with a real (non-label) secondary method is
            // quoted with the secondary's method id; any other combination uses the primary's id.
            if((getMdp().isInterno() && getMdpSecondary()!=null && !getMdpSecondary().isLabel())){
                return RestClient.ServiceQuotation(VistaSubscripcion.this,
                        getVehiculo().getMatricula(),
                        getMdpSecondary().getMdp().getId(),
                        subcripcion.get_id().intValue(),
                        null);
            }
            else{
                return RestClient.ServiceQuotation(VistaSubscripcion.this,
                        getVehiculo().getMatricula(),
                        getMdp().getMdp().getId(),
                        subcripcion.get_id().intValue(),
                        null);
            }
        }

        @Override
        protected void onPostExecute(Object result) {

            // Anything other than a ResultWs, such as the null from an early return, leaves the
            // screen untouched.
            if (isActivityRunning() && !isCancelled() && result instanceof ResultWs) {
                mLoadingDialog.dismiss();

                ResultWs oWs = (ResultWs) result;

                // A non-zero error code shows a retry dialog wired to this activity, so its
                // buttons lead to onClickRetry or onClickBack.
                if (oWs.getErrorCode() != 0) {
                    String errorString = oWs.getErrorString();
                    RetryErrorDialog errorDialog=new RetryErrorDialog(VistaSubscripcion.this, VistaSubscripcion.this, errorString);
                    errorDialog.show();
                    Objects.requireNonNull(errorDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                } else {
                    // Expiry is taken in seconds. For example, expire 60 posts the refresh after
                    // 55,000 ms, and an expire of 5 or less gives a delay of zero or less, so the
                    // refresh runs right away.
                    Quotation resultado = (Quotation) oWs.getResultado();

                    setQuotation(resultado);
                    if(isActivityRunning()) {

                        if (getVehiculo() != null && getMdp() != null) {
                            // Refresh the quotation 5 seconds before it expires
                            if (resultado != null)
                                mHandler.postDelayed(quotationRun, (resultado.getExpire()-5L) * 1000L);
                        }
                    }
                }
            }
            // Cleared on every path, including cancelled and failed requests.
            quotationexecuting = false;
        }
    }

    public Quotation getQuotation() {
        return quotation;
    }

    /**
     * Only a different quotation, as judged by Quotation.equals, replaces the stored one and
     * updates the period text. Null clears the field but leaves the text shown.
     */
    public void setQuotation(Quotation quotation) {
        if(this.quotation==null || !this.quotation.equals(quotation)) {
            this.quotation = quotation;
            if(quotation!=null) {
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
                dateFormat.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
                getPeriodoTv().setText(dateFormat.format(quotation.getStart()) + " - " + dateFormat.format(quotation.getTimeOut()));
            }
        }
    }

    /**
     * Posted by a successful quotation task. While the app is not in the foreground it does
     * nothing, and no further refresh is scheduled until reiniciarQuotation runs again.
     */
    public Runnable quotationRun = new Runnable() {
        public void run() {
            mHandler.removeCallbacks(quotationRun);
            if (Funciones.isAppOnForeground(VistaSubscripcion.this)) {

                if (tareaquotation != null)
                    tareaquotation.cancel(true);

                setQuotation(null);

                if (getVehiculo() != null && getMdp() != null) {
                    tareaquotation = new MiTareaServiceQuotation();
                    tareaquotation.execute();
                }

            }
        }
    };

    /**
     * Passes the quotation's figures as extras to the confirmation screen. Amounts use
     * DecimalFormat "0.00", whose decimal separator follows the default locale.
     */
    private void showVistaConfirmarPago(Quotation quotation){

        if(quotation!=null){
            DecimalFormat df = new DecimalFormat("0.00");
            Intent i = new Intent(this, VistaConfirmarPago.class);
            i.putExtra("importe", df.format(quotation.getAmount()));
            // With a "bonmlt" entry in extraInfo, the base amount shown is "tariffAmount",
            // replacing the amount written just above.
            if(quotation.getExtraInfo()!=null && !quotation.getExtraInfo().isEmpty() && quotation.getExtraInfo().containsKey("bonmlt"))
                i.putExtra("importe", df.format(quotation.getExtraInfo().get("tariffAmount").getDoubleValue()));
            else
                i.putExtra("importe", df.format(quotation.getAmount()));

            // The total adds the commission. For example, amount 10.5 and commission 0.35 give
            // "10.85 €".
            i.putExtra("importeTotal", df.format(quotation.getAmount() + quotation.getComAmount()) + " €");
            i.putExtra("descuento", df.format(quotation.getDiscount()));
            i.putExtra("comision", df.format(quotation.getComAmount()));
            i.putExtra("comisionLabel", "Coste de servicio\n"+quotation.getPercentComAmount()+"% (mínimo " + df.format(quotation.getMinComAmount()) + "€) IVA incluido");
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
            dateFormat.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
            i.putExtra("hinicio", dateFormat.format(quotation.getStart()));
            i.putExtra("hfin", dateFormat.format(quotation.getTimeOut()));
            if(subcripcion.getPoi()!=null && subcripcion.getPoi().getNombre()!=null)
                i.putExtra("zona", subcripcion.getPoi().getNombre());
            else
                i.putExtra("zona", "");
            i.putExtra("zonadesc", "");
            i.putExtra("ubicacion", "");
            i.putExtra("importeLabel", "Importe de alta");

            // For a "bonmlt" quotation, the adjustment amount and its label plus the vehicle type
            // text are shown, with the full amount as a secondary line.
            if(quotation.getExtraInfo()!=null && !quotation.getExtraInfo().isEmpty() && quotation.getExtraInfo().containsKey("bonmlt")) {
                i.putExtra("extraInfo", df.format(quotation.getExtraInfo().get("bonmltAmount").getDoubleValue())+" €");
                i.putExtra("extraInfoLabel", "Reducción / Recargo: "+quotation.getExtraInfo().get("bonmlt").getStringValue()+"\n"+quotation.getExtraInfo().get("vehicleTypeText").getStringValue());

                i.putExtra("extraInfoSecondary", df.format(quotation.getAmount())+" €");
                i.putExtra("extraInfoLabelSecondary", "Importe total tasa");
            }

            if(subcripcion.getServicio()!=null && subcripcion.getServicio().getNombre()!=null)
                i.putExtra("servicio", subcripcion.getServicio().getNombre());
            else
                i.putExtra("servicio", "");
            i.putExtra("serviciodesc", "");
            // The Vehiculo made in onCreate from the payment method's name shares that name, so no
            // plate is shown for it.
            if (getVehiculo().getMatricula().equals(getMdp().getNombre()))
                i.putExtra("vehiculo", "");
            else
                i.putExtra("vehiculo", getVehiculo().getMatricula());


            String firma = null;
            String firmaSecondary = null;
            SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
            // Saved signatures are stored per payment method under "mdpp:" plus its id.
            firma = preferences.getString("mdpp:" + getMdp().get_id(), null);

            if(getMdpSecondary()!=null && !getMdpSecondary().isLabel())
                firmaSecondary = preferences.getString("mdpp:" + getMdpSecondary().get_id(), null);


            // No signature is asked for when one is already saved or the internal method pays alone
            if((getMdp().isInterno() && getMdpSecondary()!=null && !getMdpSecondary().isLabel())?firmaSecondary!=null:firma!=null || (getMdp().getInterno() && (getMdpSecondary()==null || getMdpSecondary().isLabel()))) {

                // For example, an internal primary with a non-label secondary whose signature is
                // saved sends firma=false, and so does an internal primary with no secondary.
                i.putExtra("firma", false);

            }
            // The quotation goes to the confirmation screen and comes back in its result under
            // "quotation", which onActivityResult reads.
            i.putExtra("quotation", quotation);
            startActivityForResult(i, CONFIRMAR_REQUEST);

        }
    }

    /**
     * The vehicle can be changed only while not subscribed; the picker returns the chosen id under
     * VEHICULO_REQUEST.
     */
    public void vehiculoSpinnerOnClick(View v) {

        if(subcripcion.getAccountSubcripcion()==null) {
            Intent i = new Intent(this, SearchSpinner.class);
            i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
            i.putExtra("tipo", "vehiculo");
            if (getVehiculo() != null)
                i.putExtra("id", getVehiculo().get_id());
            i.putExtra("titulo", "Seleccione Vehículo");
            i.putExtra("viewId", v.getId());
            startActivityForResult(i, VEHICULO_REQUEST);
        }
    }

    public Vehiculo getVehiculo() {
        // Takes the first vehicle with activo=1. On an empty result or an error the field stays
        // null, so the next call queries again.
        if (vehiculo == null)
            try {
                List<Vehiculo> lst = getHelper().getVehiculoDao().queryForEq("activo", 1);
                if (!lst.isEmpty())
                    vehiculo = lst.get(0);
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        return vehiculo;
    }

    /**
     * Only a different vehicle is applied, and it restarts the quotation. Passing null while a
     * vehicle is set clears it, so getVehiculo reloads the active vehicle from the database.
     */
    public void setVehiculo(Vehiculo vehiculo) {
        if(this.vehiculo==null || !this.vehiculo.equals(vehiculo)) {
            this.vehiculo = vehiculo;
            if(getVehiculo()!=null)
                getVehiculoTv().setText(getVehiculo().getMatricula());
            reiniciarQuotation();
        }
    }

    public MDPUsuario getMdp() {
        if (mdp == null) {
            try {
                // Joins ServicioMDP, MDPServer and MDPUsuario to find internal user payment
                // methods and keeps the first distinct one.
                QueryBuilder<ServicioMDP, Integer> dsmdp = getHelper().getServicioMDPDao().queryBuilder();
                dsmdp.query();
                QueryBuilder<MDPServer, String> dmdp = getHelper().getMDPServerDao().queryBuilder();
                dmdp.join(dsmdp);
                QueryBuilder<MDPUsuario, Integer> dmdpu = getHelper().getMDPUsuarioDao().queryBuilder();
                dmdpu.where().eq("interno", true);
                dmdpu.distinct();
                dmdpu.join(dmdp);
                List<MDPUsuario> lst = dmdpu.query();

                if (!lst.isEmpty()) {
                    mdp = lst.get(0);
                    // Runs the loaded secondary through setMdpSecondary so its row and name
                    // appear. The field already holds that object, so the call neither rewrites
                    // preferences nor restarts the quotation; a null secondary hides the row.
                    if(mdp.getInterno()){
                        MDPUsuario savedMdp = getMdpSecondary();
                        setMdpSecondary(savedMdp);
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return mdp;
    }

    public MDPUsuario getMdpSecondary() {
        // Lists non-internal, non-label methods and picks the one whose name matches the saved
        // "mdp" preference, then "mdpSecondary". If neither matches, the result is null even when
        // the list is not empty.
        if (mdpSecondary == null) {
            try {
                QueryBuilder<MDPUsuario, Integer> dmdpu = getHelper().getMDPUsuarioDao().queryBuilder();
                dmdpu.where().eq("interno", false).and().eq("label", false);
                dmdpu.distinct();
                List<MDPUsuario> lst = dmdpu.query();
                if (!lst.isEmpty()) {
                    mdpSecondary = getSavedMdpFromList(lst, "mdp");
                    if(mdpSecondary==null) {
                        mdpSecondary = getSavedMdpFromList(lst, "mdpSecondary");
                    }
                }
            } catch (SQLException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return mdpSecondary;
    }

    /**
     * Opens the payment method picker; its result arrives under MDP_SECONDARY_REQUEST with the
     * chosen id.
     */
    public void mdpSecondarySpinnerOnClick(View v) {

        Intent i = new Intent(this, SearchSpinner.class);
        i.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        i.putExtra("tipo", "mdpSecondary");
        if (getMdpSecondary() != null)
            i.putExtra("id", getMdpSecondary().get_id());
        i.putExtra("titulo", "Seleccione Medio de Pago");
        i.putExtra("viewId", v.getId());
        startActivityForResult(i, MDP_SECONDARY_REQUEST);
    }

    /**
     * Returns the first method whose name equals the string stored under tag, or null when the key
     * is absent or no name matches.
     */
    public MDPUsuario getSavedMdpFromList(List<MDPUsuario> lst, String tag){
        SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String m = preferences.getString(tag, null);
        if (m != null) {
            for(int i=0;i<lst.size();i++) {
                if(lst.get(i).getNombre().equals(m)){
                    return lst.get(i);
                }
            }
        }
        return null;
    }

    /**
     * A non-null method is shown in its row. If it differs from the current one, its name is saved
     * under "mdpSecondary" with a synchronous commit and the quotation restarts. Null clears the
     * field and hides the row without touching preferences or the quotation.
     */
    public void setMdpSecondary(MDPUsuario mdpSecondary) {

        if(mdpSecondary!=null){

            if(getMdpSecondarysp()!=null && mdpSecondary!=null && mdpSecondary.getNombre()!=null){
                findViewById(R.id.vista_subcripciones_mdp_ly).setVisibility(View.VISIBLE);
                getMdpSecondarysp().setText(mdpSecondary.getNombre());
            }

            if(this.mdpSecondary==null || !this.mdpSecondary.equals(mdpSecondary)) {
                this.mdpSecondary = mdpSecondary;
                SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString("mdpSecondary", this.mdpSecondary.getNombre());
                editor.commit();

                reiniciarQuotation();
            }
        }
        else{
            this.mdpSecondary = null;

            if(getMdpSecondarysp()!=null){
                findViewById(R.id.vista_subcripciones_mdp_ly).setVisibility(View.GONE);
            }

        }
    }

    public TextView getMdpSecondarysp() {
        return mdpSecondarysp==null?(mdpSecondarysp=findViewById(R.id.vista_subcripciones_mdp_tv)):mdpSecondarysp;
    }

    public void setMdpSecondarysp(TextView mdpSecondarysp) {
        this.mdpSecondarysp = mdpSecondarysp;
    }

    public void subscribirOnClick(View v){

        // When subscribed, the button cancels. The signature is RestClient.SEED, and the
        // controller reports back to this activity.
        if(subcripcion.getAccountSubcripcion()!=null){

            String firma = RestClient.SEED;

            if (!isFinishing()) {
                // A new loading dialog replaces the field's previous one, and the subscription
                // callbacks dismiss whichever is current.
                mLoadingDialog = new LoadingDialog(VistaSubscripcion.this, "Validando pago", "");
                mLoadingDialog.show();
                Objects.requireNonNull(mLoadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }

            LogicPaymentController.getInstance(this, this)
                    .doUnsubscribe(subcripcion, firma, getVehiculo().getMatricula(), getMdp(), getMdpSecondary());
        }
        else {

            // With no quotation yet, for example while one is loading, a tap does nothing.
            if(getQuotation()!=null) {
                if(((CheckBox)findViewById(R.id.vista_subcripciones_condiciones_cb)).isChecked()) {
                    showVistaConfirmarPago(getQuotation());
                }
                else{
                    showMensaje(VistaSubscripcion.this, "Debe aceptar las condiciones", Toast.LENGTH_SHORT);
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // the bank's page closed without paying: the operation fails (ActionKO), as on the payment screen
        if (requestCode == ACTION_REQUEST && resultCode == RESULT_CANCELED) {
            ActionController.getInstance(this, this).onActivityResult(requestCode, resultCode, data);
        }

        // An OK result re-enables the pay button before the null check, so it is enabled even
        // without data.
        if (resultCode == RESULT_OK) {

            ((TextView) findViewById(R.id.pagar_bt)).setEnabled(true);

            if (data == null)
                return;

            // Works out the signature for each method. With an internal primary and a real
            // secondary, the primary uses RestClient.SEED and the secondary uses its saved code or
            // else the one typed on the confirmation screen. Otherwise the primary uses its saved
            // code, then SEED if internal, then the typed one.
            if (requestCode == CONFIRMAR_REQUEST) {

                String firma = null;
                String firmaSecondary = null;
                SharedPreferences preferences = getSharedPreferences(getPackageName(), MODE_PRIVATE);
                firma = preferences.getString("mdpp:" + getMdp().get_id(), null);
                if(getMdpSecondary()!=null && !getMdpSecondary().isLabel())
                    firmaSecondary = preferences.getString("mdpp:" + getMdpSecondary().get_id(), null);

                if(getMdp().getInterno() && getMdpSecondary()!=null && !getMdpSecondary().isLabel()) {
                    firma = RestClient.SEED;
                    if(firmaSecondary==null)
                        firmaSecondary = data.getStringExtra("firma");
                }
                else {
                    if (firma == null) {
                        if (getMdp().getInterno())
                            firma = RestClient.SEED;
                        else
                            firma = data.getStringExtra("firma");
                    }
                }

                // The quotation comes back from the confirmation screen rather than from the
                // field, which a refresh may have replaced meanwhile.
                Quotation quotation = (Quotation) data.getSerializableExtra("quotation");

                // firmaSecondary may be null (no secondary), but an empty code from either side is
                // rejected.
                if (firma.length() > 0 && (firmaSecondary==null || firmaSecondary.length() > 0)) {

                    // Passes on the confirmation screen's choice about keeping the code; the
                    // controller decides what to do with it.
                    boolean saveFirma = data.getBooleanExtra("savefirma", false);

                    if (!isFinishing()) {
                        mLoadingDialog = new LoadingDialog(VistaSubscripcion.this, "Validando pago", "");
                        mLoadingDialog.show();
                        Objects.requireNonNull(mLoadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }

                    LogicPaymentController.getInstance(this, this)
                            .doSubscribe(subcripcion, saveFirma, firma, firmaSecondary, getVehiculo().getMatricula(), quotation, getMdp(), getMdpSecondary());
                    // Marks the subscription as not finished in application preferences while the
                    // request is running.
                    ApplicationPreferences.getInstance().saveSubscriptionFinished(false);

                } else {
                    showMensaje(getApplicationContext(), "El código personal del medio de pago elegido no es correcto", Toast.LENGTH_LONG);
                }
            } else if (requestCode == VEHICULO_REQUEST) {

                // The id defaults to 0 and is narrowed to int. If no row has that id, setVehiculo
                // receives null and falls back to the active vehicle.
                long id = data.getLongExtra("id", 0);

                try {
                    setVehiculo(getHelper().getVehiculoDao().queryForId((int) id));
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            } else if (requestCode == MDP_SECONDARY_REQUEST) {

                long id = data.getLongExtra("id", 0);
                try {
                    // If no row has that id, null is passed, which hides the secondary row.
                    setMdpSecondary(getHelper().getMDPUsuarioDao().queryForId((int) id));
                } catch (SQLException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                }
            }else if(requestCode==ACTION_REQUEST){

                // A successful bank action result goes to ActionController, just like the
                // cancelled case above.
                ActionController
                        .getInstance(this, this)
                        .onActivityResult(requestCode, resultCode, data);
            }
        }
    }

    /**
     * Payment, recharge and action outcomes need nothing here; only the subscription callbacks
     * act.
     */
    @Override
    public void PaymentOK(ResultWs oWs, int error, boolean saveFirma, String title, String quotationId, ArrayList<Integer> aQuotations, ArrayList<String> aTitles, ArrayList<String> aServices, double importe, Date fechaInicio, Date fechaFin) {

    }

    @Override
    public void PaymentKO(ResultWs oWs, int error) {

    }

    @Override
    public void RechargeOK(ResultWs oWs, int resultado) {

    }

    @Override
    public void RechargeKO(ResultWs oWs, int resultado) {

    }

    @Override
    public void ActionOK(int mode) {

    }

    @Override
    public void ActionKO(int mode) {

    }

    @Override
    public void SubscriptionOK(ResultWs oWs, int resultado) {
        // Ignored while paused, so a result arriving then leaves the screen open.
        if(mActivityRunning) {
            if (!isFinishing())
                mLoadingDialog.dismiss();
            finish();
        }
    }

    @Override
    public void SubscriptionKO(ResultWs oWs, int resultado) {
        if(mActivityRunning) {
            if (!isFinishing())
                mLoadingDialog.dismiss();

            // The message comes from the "Error" field of a JSONObject result, or this default
            // when it is missing or unreadable.
            String error="Ha habido un error. Inténtalo mas tarde";
            if (oWs != null && oWs.getResultado() != null)
                try {
                    error = ((JSONObject) oWs.getResultado()).getString("Error");
                } catch (NullPointerException | JSONException e) {
                    e.printStackTrace();
                }
            NotificationDialog notificationDialog = new NotificationDialog(this, "Error", error);
            notificationDialog.show();
            Objects.requireNonNull(notificationDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // After the error the quotation is fetched again, so the user can retry with a fresh
            // one.
            reiniciarQuotation();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mActivityRunning = false;
    }

    /**
     * The pending refresh and a running request go with the screen.
     */
    @Override
    protected void onDestroy() {
        mHandler.removeCallbacks(quotationRun);
        if (tareaquotation != null)
            tareaquotation.cancel(true);
        super.onDestroy();
    }

}
