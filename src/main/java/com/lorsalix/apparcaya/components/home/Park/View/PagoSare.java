/*
 * Builds the screen where the user sets up and pays for a parking, booking or complaint service,
 * then hands the confirmed price to the payment controller. Zone (Poi), route, service, vehicle,
 * payment method, amount and times are mostly found lazily by getters, from intent extras and the
 * local ORM database, and each setter cascades into the next (zone picks a service, the service
 * picks a payment method and amount). Any change posts quotationRun on mHandler, which cancels the
 * running MiTareaServiceQuotation and asks the server for a new quotation. The confirm screen's
 * result starts LogicPaymentController.doPayment, and PaymentOK or PaymentKO then either creates
 * the ticket, notification and alarms or shows the error and re-quotes. The form is built only
 * once RestClient reports that services and routes are loaded, either in onResume or when the
 * list-services broadcast arrives.
 */
package com.lorsalix.apparcaya.components.home.Park.View;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.ActionBarActivity;
import com.lorsalix.apparcaya.components.home.AlarmReciverZA;
import com.lorsalix.apparcaya.components.home.AnalyticsApplication;
import com.lorsalix.apparcaya.components.home.CalendarSpinner;
import com.lorsalix.apparcaya.components.home.MyProfile.MyProfileActivity;
import com.lorsalix.apparcaya.data.repository.payment.ActionController;
import com.lorsalix.apparcaya.components.home.Park.Controller.LogicPaymentController;
import com.lorsalix.apparcaya.components.home.SearchSpinner;
import com.lorsalix.apparcaya.components.home.VistaAnadirMatricula;
import com.lorsalix.apparcaya.components.home.VistaConfirmarPago;
import com.lorsalix.apparcaya.components.home.VistaDetalleTicket;
import com.lorsalix.apparcaya.components.home.VistaTickets;
import com.lorsalix.apparcaya.components.home.WheelSpinner;
import com.lorsalix.apparcaya.components.register.RegisterEmail.RegisterEmailActivity;
import com.lorsalix.apparcaya.data.model.Action;
import com.lorsalix.apparcaya.data.model.Equipo;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.dialogs.LoadingDialog;
import com.lorsalix.apparcaya.dialogs.NoCardErrorDialog;
import com.lorsalix.apparcaya.dialogs.NotificationDialog;
import com.lorsalix.apparcaya.dialogs.SelectVehicleDialog;
import com.lorsalix.apparcaya.dialogs.SelectZoneDialog;
import com.lorsalix.apparcaya.push.NotificacionInsertarService;
import com.lorsalix.apparcaya.recursos.Dependencie;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.MDPServer;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.Poi;
import com.lorsalix.apparcaya.recursos.PoiCategory;
import com.lorsalix.apparcaya.recursos.PoiRoute;
import com.lorsalix.apparcaya.recursos.Quotation;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;
import com.lorsalix.apparcaya.recursos.Route;
import com.lorsalix.apparcaya.recursos.Servicio;
import com.lorsalix.apparcaya.recursos.ServicioMDP;
import com.lorsalix.apparcaya.recursos.ServicioPoi;
import com.lorsalix.apparcaya.recursos.Ticket;
import com.lorsalix.apparcaya.recursos.Vehiculo;
import com.lorsalix.apparcaya.recursos.polygon.Point;
import com.lorsalix.apparcaya.utils.Utils;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Currency;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the dialog and controller listener interfaces so that vehicle and zone choices, the
 * add-card request and payment or action results all call back into this activity on its own
 * methods. Most fields below start null and are filled on first use by their getters, so clearing
 * a field makes the next getter call rebuild it.
 */
public class PagoSare extends ActionBarActivity implements SelectZoneDialog.OnDialogInterface, SelectVehicleDialog.OnDialogInterface, NoCardErrorDialog.OnDialogInterface, LogicPaymentController.OnInteractionListener, ActionController.OnInteractionListener {

    /**
     * Request codes for startActivityForResult; onActivityResult dispatches on them.
     * ACTION_REQUEST is the only one forwarded on RESULT_CANCELED as well as on RESULT_OK, and
     * RECIBO_REQUEST is handled whatever the result code.
     */
    private static final int POI_REQUEST = 1;
    private static final int SERVICIO_REQUEST = 2;
    private static final int VEHICULO_REQUEST = 3;
    private static final int MDP_REQUEST = 4;
    private static final int POISEC_REQUEST = 5;
    private static final int IMPORTE_REQUEST = 6;
    private static final int CONFIRMAR_REQUEST = 7;
    private static final int RECIBO_REQUEST = 8;
    private static final int HINICIO_REQUEST = 9;
    private static final int HFIN_REQUEST = 10;
    private static final int MDP_SECONDARY_REQUEST = 11;
    private static final int ROUTE_REQUEST = 12;
    private static final int EQUIPO_REQUEST = 13;
    private static final int ACTION_REQUEST = 100;
    /**
     * Action of the broadcast that tells this screen the service and route lists are loaded;
     * BROADCAS_QUOTATION is sent out with every non-null quotation that MiTareaServiceQuotation
     * receives.
     */
    public static final String BROADCAS_LISTSERVICESFINALIZADO = "BROADCAS_LISTSERVICESFINALIZADO";
    public static final String BROADCAS_QUOTATION = "BROADCAS_QUOTATION";
    private Route route;
    /**
     * aceptable gates aceptarOnClick: set true on every onResume and false once the confirm screen
     * is opened, so repeated taps cannot open it twice. avisos decides whether the new ticket gets
     * a notification and alarms; it starts true and is replaced by the confirm screen's "avisos"
     * extra.
     */
    private boolean aceptable, avisos;
    /**
     * viewRefreshed stops onResume and the list-services receiver from rebuilding the form once
     * refreshView has filled it; mMDPRefreshed is cleared by addCard so the next onResume reloads
     * the payment method.
     */
    private boolean viewRefreshed, mMDPRefreshed;
    /**
     * Category id string from the intent; equality with the RestClient category constants selects
     * booking, complaint or on-street behaviour throughout the class.
     */
    private String categorias;
    private List<Integer> listacat;
    private Vehiculo vehiculo;
    private Equipo equipo;
    private MDPUsuario mdp, mdpSecondary;
    private Servicio servicio;
    private ServicioPoi serviciopoi;
    private ImageView ivVehicle;
    private TextView lugarsp, serviciosp, vehiculosp, equiposp, importesp, mdpsp, mdpSecondarysp, hiniciosp, hfinsp, routesp, gestionFechasTv;
    private LinearLayout linPromoTitle, linUserNumTicket;
    private RelativeLayout relPromoCode;
    private EditText etCodigoDescuento;
    private View viewSepPromo, gestionFechasly;
    private ImageView ivCodigoDescuento;
    private Poi poi;
    /**
     * importe is the amount sent with amount-based quotations; importeMin and importeMax are the
     * bounds from the latest quotation, offered to the amount wheel when non-zero.
     */
    private Double importe, importeMin, importeMax;
    /**
     * hInicio and hFin are the requested start and end for date-based services; limitePago is the
     * quotation's time-out, shown next to the amount.
     */
    private Date hInicio, hFin, limitePago;
    private ScrollView scroll;
    /**
     * The one outstanding quotation task; it is cancelled before a new one replaces it, and a
     * fresh instance is created each time because an AsyncTask can run only once.
     */
    private MiTareaServiceQuotation tareaquotation;


    /**
     * Latest server quotation; null means no valid price yet, which makes aceptarOnClick refuse to
     * confirm for services with a selector.
     */
    private Quotation quotation;
    private Ticket tiquet;
    private ProgressBar progressbar;
    private boolean mActivityVisible;
    private LoadingDialog mLoadingDialog;
    /**
     * Zone value chosen in SelectZoneDialog; while actionValueSelected is true a returning
     * quotation with a "select" action does not open the dialog again. Both are reset on every
     * onResume.
     */
    private boolean actionValueSelected = false;
    private String actionValue = "";
    /**
     * Main-thread handler on which quotationRun is posted, immediately or as a timer before the
     * quotation expires.
     */
    private Handler mHandler = new Handler();
    /**
     * True from the start of a payment until PaymentOK or PaymentKO; while set, onResume does not
     * requote and MiTareaServiceQuotation sends no request, so the quotation being paid is not
     * replaced.
     */
    private boolean mDoingPayment = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setView(R.layout.activity_pago_sare);

        // Kept false while this screen is open and set back to true in onDestroy.
        RestClient.listPoisAuxCanRun = false;

        setAvisos(true);

        Intent intent = new Intent();
        intent.setAction("BROADCAS_FINISHPOISAUX");
        sendBroadcast(intent);

        // Created here so that onDestroy and the payment callbacks can dismiss it even when no
        // payment was started; later code replaces it with a "Validando pago" dialog.
        mLoadingDialog = new LoadingDialog(PagoSare.this, "Cargando datos", "");

        // The form stays hidden behind the progress bar until refreshView runs from onResume or
        // from the list-services broadcast.
        getProgressbar().setVisibility(View.VISIBLE);
        getScroll().setVisibility(View.GONE);
        // Pre-fills the last promo code the server accepted; it is saved back, or cleared, after
        // each quotation.
        getEtCodigoDescuento().setText(ApplicationPreferences.getInstance().getUserPromoCode());

        // An idle task so that the first cancel call has an object; it is never executed itself.
        tareaquotation = new MiTareaServiceQuotation();
        // Booking hides the amount row, shows the time rows and labels the button as a
        // reservation; complaint hides times and labels it as cancelling; any other category hides
        // times and labels it as a purchase. showSelector may override these rows below.
        if (getCategorias().equals(RestClient.booking_categories)) {
            findViewById(R.id.importesp_ly).setVisibility(View.GONE);
            findViewById(R.id.horas_ly).setVisibility(View.VISIBLE);
            ((Button) findViewById(R.id.pagar_bt)).setText(R.string.reservar);
        } else if (getCategorias().equals(RestClient.complaint_categories)) {
            findViewById(R.id.horas_ly).setVisibility(View.GONE);
            ((Button) findViewById(R.id.pagar_bt)).setText(R.string.anular);
        } else {
            findViewById(R.id.horas_ly).setVisibility(View.GONE);
            ((Button) findViewById(R.id.pagar_bt)).setText(R.string.comprar);
        }

        // Pressing Enter in the promo field re-quotes when text is present so the server can
        // accept or reject the code; an empty field resets the icon and the saved code without
        // asking the server.
        getEtCodigoDescuento().setOnKeyListener((v, keyCode, event) -> {
            if ((event.getAction() == KeyEvent.ACTION_DOWN) &&
                    (keyCode == KeyEvent.KEYCODE_ENTER)) {
                if (!getEtCodigoDescuento().getText().toString().equalsIgnoreCase("")) {
                    mHandler.postDelayed(quotationRun, 0);
                } else {
                    getivCodigoDescuento().setImageResource(R.drawable.ic_edit_gray);
                    ApplicationPreferences.getInstance().saveUserPromoCode("");
                }
                return true;
            }
            return false;
        });

        // Sets the amount and time rows again from the service's selector type, which can differ
        // from the category default just applied.
        showSelector();

        // A previous payment was left unfinished: retry it
        if (!ApplicationPreferences.getInstance().getPaymentFinished()) {
            mLoadingDialog = new LoadingDialog(PagoSare.this, "Validando pago", "");
            mLoadingDialog.show();
            Objects.requireNonNull(mLoadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            // Marking the payment in progress before the retry keeps onResume and the quotation
            // task from replacing the quotation until the controller answers.
            mDoingPayment = true;
            Action action = ApplicationPreferences.getInstance().getCurrentAction();
            // The action saved in preferences is handed back to the controller, whose answer
            // arrives through PaymentOK or PaymentKO like a normal payment.
            LogicPaymentController.getInstance(PagoSare.this, PagoSare.this).retryPayment(action);
        }
    }

    /**
     * Reads the "categories" extra once and caches it; without the extra the screen behaves in
     * on-street mode.
     */
    public String getCategorias() {
        if (categorias == null) {
            categorias = getIntent().getStringExtra("categories");
            if (categorias == null) {
                categorias = RestClient.onstreet_categories;
            }
        }
        return categorias;
    }

    /**
     * Chooses visible rows from the service's selector type: none hides amount and times, the max
     * or min amount types show only the amount, the date type shows only the times. With no
     * service or any other type the current visibility is left unchanged.
     */
    private void showSelector() {
        if (getServicio() != null && getServicio().getSelectorType() != null && getServicio().getSelectorType().equals(Servicio.SELECTOR_TYPE_SIN_SELECTOR)) {
            findViewById(R.id.importesp_ly).setVisibility(View.GONE);
            findViewById(R.id.horas_ly).setVisibility(View.GONE);
        } else if (getServicio() != null && getServicio().getSelectorType() != null && (getServicio().getSelectorType().equals(Servicio.SELECTOR_TYPE_IMPORTE_MAX) || getServicio().getSelectorType().equals(Servicio.SELECTOR_TYPE_IMPORTE_MIN))) {
            findViewById(R.id.importesp_ly).setVisibility(View.VISIBLE);
            findViewById(R.id.horas_ly).setVisibility(View.GONE);
        } else if (getServicio() != null && getServicio().getSelectorType() != null && getServicio().getSelectorType().equals(Servicio.SELECTOR_TYPE_FECHA)) {
            findViewById(R.id.importesp_ly).setVisibility(View.GONE);
            findViewById(R.id.horas_ly).setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // quotationRun checks this flag, so no quotation is requested while the screen is paused.
        mActivityVisible = true;

        // Registered on every resume; the try keeps a failing registration from stopping the rest
        // of onResume.
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(BROADCAS_LISTSERVICESFINALIZADO);
            registerReceiver(receiverListServicesFinalizado, filter);
        } catch (Exception e) {
        }

        // First build of the form, when both lists are already loaded; if they are not, the
        // receiver registered above calls refreshView once they are.
        if (RestClient.listservicesRealizado && RestClient.listRoutesRealizado && !isViewRefreshed()) {
            getProgressbar().setVisibility(View.GONE);
            getScroll().setVisibility(View.VISIBLE);
            refreshView();
        } else {

            // With a quotation and no payment running, on-street mode asks the server to requote
            // the same quotation at the current amount. When returning from adding a card
            // (mMDPRefreshed false), clearing mdp makes getMdp query the database again so a newly
            // added method is picked up, and a new quotation follows.
            if (!mDoingPayment && getQuotation() != null) {
                if (RestClient.onstreet_categories != null && getCategorias().equals(RestClient.onstreet_categories))
                    new MiTareaServiceRequotation(getQuotation().get_id(), getImporte(), null).execute();
            } else if (!isMDPRefreshed()) {
                mdp = null;
                if (getMdp() != null)
                    getMdpsp().setText(getMdp().getNombre());
                setMdpRefreshed(true);
                mHandler.postDelayed(quotationRun, 0);
            }
        }
        // Reset on each resume so the pay button works again after the confirm screen closes and a
        // zone choice can be offered again.
        aceptable = true;
        actionValueSelected = false;
        actionValue = "";
    }

    @Override
    protected void onPause() {
        super.onPause();
        mActivityVisible = false;
    }

    @Override
    protected void onDestroy() {
        // Both receivers are unregistered inside their own try because either one may never have
        // been registered, depending on which branch of refreshView ran.
        RestClient.listPoisAuxCanRun = true;
        try {
            unregisterReceiver(receiverListServicesFinalizado);
        } catch (Exception e) {

        }
        // The one registered while the user registers a payment method, if it never came
        try {
            unregisterReceiver(broadcastReceiver);
        } catch (Exception e) {

        }

        mLoadingDialog.dismiss();
        super.onDestroy();
    }

    /**
     * Clears the cached selections and rebuilds them from intent extras and the database. Without
     * a service it opens an external booking or on-street page, or shows a "no active services"
     * dialog, and closes; without a payment method it opens the email registration flow; without a
     * vehicle it opens the add-plate screen; otherwise it fills every field.
     */
    private void refreshView() {
        // Clearing these fields makes the getters below recompute them in the order zone, service,
        // payment method, vehicle, since each getter calls the ones it depends on.
        poi = null;
        servicio = null;
        mdp = null;
        vehiculo = null;
        hInicio = null;
        hFin = null;
        quotation = null;

        if (isActivityRunning()) {

            if (getServicio() == null) {
                // The configured URL counts as absent when it holds the text "null". A zone with
                // its own non-empty URL takes precedence over the configured booking URL, and the
                // activity finishes after the browser is opened.
                if (RestClient.booking_categories != null && getCategorias().equals(RestClient.booking_categories) && ApplicationPreferences.getInstance().getConfigReservUrl().equalsIgnoreCase("null") == false) {
                    if (getPoi() != null && getPoi().getUrl() != null && getPoi().getUrl().equalsIgnoreCase("") == false) {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(getPoi().getUrl()));
                        startActivity(i);
                    } else {
                        Intent i = new Intent(Intent.ACTION_VIEW);
                        i.setData(Uri.parse(ApplicationPreferences.getInstance().getConfigReservUrl()));
                        startActivity(i);
                    }

                    finish();
                } else if (RestClient.onstreet_categories != null && getCategorias().equals(RestClient.onstreet_categories) && ApplicationPreferences.getInstance().getConfigOnstreetUrl().equalsIgnoreCase("null") == false) {
                    Intent i = new Intent(Intent.ACTION_VIEW);
                    i.setData(Uri.parse(ApplicationPreferences.getInstance().getConfigOnstreetUrl()));
                    startActivity(i);
                    finish();
                } else {

                    AlertDialog.Builder dialogo1 = new AlertDialog.Builder(PagoSare.this);
                    dialogo1.setTitle("Notificación");
                    dialogo1.setMessage("No hay servicios activos");
                    dialogo1.setPositiveButton(getString(R.string.aceptar), (dialog, which) -> finish());
                    dialogo1.setOnCancelListener(dialog -> finish());
                    dialogo1.show();

                }


            } else if (getMdp() == null) {
                // Swaps receivers so that the registration flow can close this screen by
                // broadcasting "finish_activity_pago_sare"; the list-services receiver is no
                // longer needed once the form has a service.
                try {
                    unregisterReceiver(receiverListServicesFinalizado);
                    registerReceiver(broadcastReceiver, new IntentFilter("finish_activity_pago_sare"));
                } catch (Exception e) {

                }
                Intent registerIntent = new Intent(PagoSare.this, RegisterEmailActivity.class);
                startActivity(registerIntent);
            } else if (getVehiculo() == null) {
                Intent form = new Intent(PagoSare.this, VistaAnadirMatricula.class);
                // An id of -1 is passed to the plate screen for a new vehicle.
                form.putExtra("id", -1);
                startActivity(form);
            } else {

                // A ticket passed in the intent, read by getTiquet, fixes zone, service and
                // vehicle; the vehicle is rebuilt from the ticket's plate and colour with an empty
                // name, not loaded from the database.
                if (getTiquet() != null) {
                    setPoi(getTiquet().getZona());
                    if (getTiquet().getUbicacion() != null)
                        setPoisec(getTiquet().getUbicacion());
                    setServicio(getTiquet().getServicio());
                    setVehiculo(new Vehiculo("", getTiquet().getVehiculoString(), getTiquet().getVehiculoColor()));
                }

                // An "IDExtern" extra pre-fills the external ticket field that getTicket later
                // reads.
                if (getIntent().hasExtra("IDExtern")) {
                    String idExtern = getIntent().getStringExtra("IDExtern");
                    if (idExtern != null)
                        ((TextView) findViewById(R.id.ticketet)).setText(idExtern);
                }

                // A "registration_number" extra replaces the vehicle with one using that plate and
                // the colour "negro".
                if (getIntent().hasExtra("registration_number")) {
                    String registrationNumber = getIntent().getStringExtra("registration_number");
                    if (registrationNumber != null)
                        setVehiculo(new Vehiculo("", registrationNumber, "negro"));
                }

                if (getRoute() != null) {
                    getRoutesp().setText(Html.fromHtml("<b>" + getRoute().getName() + "</b>"));
                    findViewById(R.id.route_ly).setVisibility(View.VISIBLE);
                } else {
                    findViewById(R.id.route_ly).setVisibility(View.GONE);
                }

                if (getPoi() != null) {
                    getLugarsp().setText(Html.fromHtml("<b>" + getPoi().getNombre() + "</b>"));
                }

                if (getServicio() != null) {
                    getServiciosp().setText(getServicio().getNombre());
                }

                if (getVehiculo() != null) {
                    getVehiculosp().setText(String.format("%s %s", getVehiculo().getNombre(), getVehiculo().getMatricula()));
                    getIvVehiculo().setImageResource(Utils.getVehicleResource(getVehiculo().getColor()));
                }

                if (getEquipo() != null) {
                    getEquiposp().setText(getEquipo().getNombre());
                }

                if (getMdp() != null) {
                    getMdpsp().setText(getMdp().getNombre());
                }

                if (getPoisec() != null) {
                    getLugarsp().setText(Html.fromHtml("<b>" + getPoi().getNombre() + "</b> - " + getPoisec().getNombre()));
                }

                // Default time range: start in one hour and five minutes, end one day later
                if ((getHInicio() == null) && (getCategorias().equals(RestClient.booking_categories) || (getServicio() != null && getServicio().getSelectorType() != null && getServicio().getSelectorType().equals(Servicio.SELECTOR_TYPE_FECHA)))) {
                    // Only runs when no start is set, in booking mode or for a date-selector
                    // service. Example: at 10:00:30 the start becomes 11:05:30 and the end
                    // 11:05:30 the next day; adding zero seconds leaves the seconds as they were.
                    Calendar c = Calendar.getInstance();

                    c.add(Calendar.HOUR_OF_DAY, 1);
                    c.add(Calendar.MINUTE, 5);
                    c.add(Calendar.SECOND, 0);

                    Date dateI = c.getTime();

                    c.add(Calendar.DAY_OF_YEAR, 1);

                    Date dateF = c.getTime();

                    setHInicio(dateI);
                    setHFin(dateF);
                    mHandler.postDelayed(quotationRun, 0);
                }

                // Writes the amount text now that service, amount and quotation have been
                // resolved.
                setValoresImporte();

                // Posted so the scroll runs after layout, when the content height is known.
                getScroll().post(() -> getScroll().fullScroll(View.FOCUS_DOWN));

                refreshUserFields();

                // Marks the form as built so onResume and the list-services receiver do not
                // rebuild it, and the payment method as loaded so onResume does not reload it.
                setViewRefreshed(true);
                setMdpRefreshed(true);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (resultCode == RESULT_OK) {
            findViewById(R.id.pagar_bt).setEnabled(true);

            if (data != null) {
                if (requestCode == POI_REQUEST) {
                    String strid = data.getStringExtra("id");
                    try {
                        this.setPoi(getHelper().getPoiDao().queryForId(strid));
                    } catch (SQLException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == SERVICIO_REQUEST) {
                    String servicio = data.getStringExtra("id");
                    try {
                        this.setServicio(getHelper().getServicioDao().queryForId(servicio));
                    } catch (SQLException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == ROUTE_REQUEST) {
                    String route = data.getStringExtra("id");
                    try {
                        this.setRoute(getHelper().getRouteDao().queryForId(route));
                    } catch (SQLException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == HINICIO_REQUEST) {
                    String dataextra = data.getStringExtra("date");
                    // Dates travel as "dd/MM/yyyy - HH:mm" text in RestClient.TIME_ZONE, the same
                    // format the labels use; a parse failure leaves the start unchanged and no
                    // quotation is requested.
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm");
                    sdf.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
                    try {
                        setHInicio(sdf.parse(dataextra));
                        mHandler.postDelayed(quotationRun, 0);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == HFIN_REQUEST) {
                    String dataextra = data.getStringExtra("date");
                    SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm");
                    sdf.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
                    try {
                        setHFin(sdf.parse(dataextra));
                        mHandler.postDelayed(quotationRun, 0);
                        Funciones.log("Quotation", "2" + null);

                    } catch (ParseException e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == VEHICULO_REQUEST) {
                    // The id arrives as a long, defaulting to 0 when absent, and is narrowed to
                    // int for the DAO; the same applies to equipment and payment methods below.
                    long vehiculo = data.getLongExtra("id", 0);
                    try {
                        this.setVehiculo(getHelper().getVehiculoDao().queryForId((int) vehiculo));
                    } catch (SQLException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == EQUIPO_REQUEST) {
                    long vehiculo = data.getLongExtra("id", 0);
                    try {
                        this.setEquipo(getHelper().getEquipoDao().queryForId((int) vehiculo));
                    } catch (SQLException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == MDP_REQUEST) {
                    long mdp = data.getLongExtra("id", 0);
                    try {
                        this.setMdp(getHelper().getMDPUsuarioDao().queryForId((int) mdp));
                    } catch (SQLException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == MDP_SECONDARY_REQUEST) {
                    long mdp = data.getLongExtra("id", 0);
                    try {
                        this.setMdpSecondary(getHelper().getMDPUsuarioDao().queryForId((int) mdp));
                    } catch (SQLException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == POISEC_REQUEST) {
                    String strid = data.getStringExtra("id");
                    try {
                        this.setPoisec(getHelper().getPoiDao().queryForId(strid));
                    } catch (SQLException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                } else if (requestCode == IMPORTE_REQUEST) {
                    // Acts only when the wheel returned an amount different from the current one.
                    // Its quotation is taken as is; when it brought none and a prepaid service has
                    // a vehicle and payment method, the new amount is set and re-quoted. Example:
                    // current 1.00, wheel returns 1.50 with no quotation, so importe becomes 1.50
                    // and a quotation request follows.
                    if (getImporte() != null && !getImporte().equals(data.getDoubleExtra("importe", 0))) {
                        setQuotation((Quotation) data.getSerializableExtra("quotation"));
                        if ((getQuotation() == null) && (getVehiculo() != null) && (getMdp() != null) && (getServicio().getPrepaid().equals(1))) {
                            setImporte(data.getDoubleExtra("importe", 0));
                            mHandler.postDelayed(quotationRun, 0);
                        }
                    }
                } else if (requestCode == CONFIRMAR_REQUEST) {

                    // Personal codes saved with earlier payments are kept in the app's private
                    // preferences under "mdpp:" plus the payment method id.
                    SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

                    String key = "mdpp:" + getMdp().get_id();
                    String keySecondary = null;
                    if (getMdpSecondary() != null) {
                        keySecondary = "mdpp:" + getMdpSecondary().get_id();
                    }

                    String firma = prefs.getString(key, null);
                    String firmaSecondary = null;

                    if (getMdpSecondary() != null) {
                        firmaSecondary = prefs.getString(keySecondary, null);
                    }

                    // An internal method paired with a non-label secondary method pays with
                    // RestClient.SEED as its own code and the secondary's stored or just-entered
                    // code. Otherwise a missing stored code is RestClient.SEED for internal
                    // methods and the entered "firma" for external ones.
                    if (getMdp().getInterno() && (getMdpSecondary() != null) && !(getMdpSecondary().isLabel())) {
                        firma = RestClient.SEED;
                        if (firmaSecondary == null) {
                            firmaSecondary = data.getStringExtra("firma");
                        }
                    } else if (firma == null) {
                        if (getMdp().getInterno())
                            firma = RestClient.SEED;
                        else
                            firma = data.getStringExtra("firma");
                    }

                    // Defaults to true when the confirm screen sent no choice.
                    setAvisos(data.getBooleanExtra("avisos", true));

                    // An empty code for either method stops here with a message and no payment is
                    // started.
                    if ((firma.length() <= 0) || ((firmaSecondary != null) && (firmaSecondary.length() <= 0))) {
                        showMensaje(getApplicationContext(), "El código personal del medio de pago elegido no es correcto", 1);
                    } else {

                        // Without a quotation there is no price to pay, so the confirmation is
                        // dropped silently.
                        if (getQuotation() == null) return;

                        boolean saveFirma = data.getBooleanExtra("savefirma", false);

                        mDoingPayment = true;

                        if (!isFinishing()) {
                            mLoadingDialog = new LoadingDialog(PagoSare.this, "Validando pago", "");
                            mLoadingDialog.show();
                            Objects.requireNonNull(mLoadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        }

                        // The controller gets the codes, selections, the main quotation and the
                        // checked dependency quotations; its answer returns through PaymentOK or
                        // PaymentKO. The flag saved right after is what onCreate checks to call
                        // retryPayment while it stays false.
                        LogicPaymentController.getInstance(PagoSare.this, PagoSare.this).doPayment(saveFirma, firma, firmaSecondary, getPoi(), getServicio().get_id(), getVehiculo().getMatricula(), getQuotation(), getTicket(), getMdp(), getMdpSecondary(), getQuotationAditionalListChecked(), getQuotationAditionalList(), getServiciopoi());
                        ApplicationPreferences.getInstance().savePaymentFinished(false);
                    }
                } else if (requestCode == ACTION_REQUEST) {
                    ActionController.getInstance(this, this).onActivityResult(requestCode, resultCode, data);
                }
            }
        } else if ((resultCode == RESULT_CANCELED) && (requestCode == ACTION_REQUEST)) {
            ActionController.getInstance(this, this).onActivityResult(requestCode, resultCode, data);
        }

        // Handled whatever the result code: a "resultado" that is null, "null" or negative does
        // nothing, otherwise the main screen is told to show itself, the ticket list opens and
        // this screen closes.
        if (requestCode == RECIBO_REQUEST) {
            if (data != null) {
                String resultado = data.getStringExtra("resultado");
                if ((resultado == null) || resultado.equals("null") || (Integer.parseInt(resultado) < 0)) {
                } else {
                    Intent i = new Intent();
                    i.setAction("BROADCAS_IRMain");
                    sendBroadcast(i);

                    Intent detalle = new Intent(PagoSare.this, VistaTickets.class);
                    startActivity(detalle);
                    finish();
                }
            }
        }
    }

    /**
     * Fills a default amount from the service on first use. On-street mode uses the maximum for
     * selector types 0 and 1 and the minimum for 2, 3 and any other; other modes use the maximum.
     * Example: on-street, min 0.50, max 3.00, selector 2 gives 0.50.
     */
    public Double getImporte() {
        if ((importe == null) && (getServicio() != null)) {
            if (getCategorias().equals(RestClient.onstreet_categories)) {
                switch (getServicio().getSelectorType()) {
                    case 0:
                        importe = getServicio().getMax();
                        break;
                    case 1:
                        importe = getServicio().getMax();
                        break;
                    case 2:
                        importe = getServicio().getMin();
                        break;
                    case 3:
                        importe = getServicio().getMin();
                        break;
                    default:
                        importe = getServicio().getMin();
                        break;
                }
            } else {
                importe = getServicio().getMax();
            }
        }
        return importe;
    }

    /**
     * Stores the amount only when it changed and redraws the amount text once the view exists; it
     * does not request a quotation, so callers post quotationRun themselves.
     */
    public void setImporte(Double importe) {
        if ((this.importe == null) || !this.importe.equals(importe)) {
            this.importe = importe;

            if (getImportesp() != null) {
                setValoresImporte();
            }
        }
    }

    /**
     * Booking shows amount plus commission from the quotation. Other modes show a fixed-amount
     * label, "amount€ - time-out" when both are known, or placeholders. DecimalFormat "0.00" pads
     * to two decimals in the default locale's separator, so 1.5 shows as "1.50" or "1,50".
     */
    public void setValoresImporte() {
        DecimalFormat formatoDecimal = new DecimalFormat("0.00");

        showSelector();

        if (getCategorias().equals(RestClient.booking_categories)) {
            findViewById(R.id.importesp_ly).setVisibility(View.GONE);

            if ((importe != null) && (getQuotation() != null)) {
                ((TextView) findViewById(R.id.importe2sp)).setText(formatoDecimal.format(importe + getQuotation().getComAmount()));
                findViewById(R.id.importesp2_ly).setVisibility(View.VISIBLE);
            }
        } else {
            SimpleDateFormat dfshort = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
            dfshort.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));

            if ((getImporte() != null) && (getServiciopoi().getFixed() == 1)) {
                getImportesp().setText("Importe fijo " + formatoDecimal.format(getImporte()) + "€");
            } else if ((getImporte() != null) && (getLimitePago() != null)) {
                getImportesp().setText(formatoDecimal.format(getImporte()) + "€ - " + dfshort.format(getLimitePago()));
            } else if ((getImporte() != null) && (getLimitePago() == null)) {
                getImportesp().setText("-- € - --");
            } else if ((getImporte() == null) && (getLimitePago() != null)) {
                getImportesp().setText("-- € - " + dfshort.format(getLimitePago()));
            } else {
                getImportesp().setText("-- € - --");
            }
        }
    }

    /**
     * Uses the "routeid" extra first. Otherwise it queries the routes of the screen's categories:
     * with GPS on, the first route containing the current zone; with a "poi" extra, the first
     * route containing that zone; otherwise the first route and its first zone. No routes at all
     * returns null.
     */
    public Route getRoute() {
        if (this.route == null) {
            String routeID = getIntent().getStringExtra("routeid");
            if (routeID != null) {
                try {
                    this.route = getHelper().getRouteDao().queryForId(routeID);
                } catch (SQLException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            if (this.route == null) {
                try {
                    QueryBuilder<Route, String> routeQueryBuilder = getHelper().getRouteDao().queryBuilder();
                    routeQueryBuilder.distinct();
                    // Joins one equality per category with OR, so categories 3 and 7 give catID =
                    // 3 OR catID = 7.
                    Where<Route, String> Where = routeQueryBuilder.where();
                    boolean first = true;
                    for (Integer categoria : getListacat()) {
                        if (!first) Where.or();
                        Where.eq("catID", categoria);
                        first = false;
                    }

                    ArrayList<Route> routes = new ArrayList<>(routeQueryBuilder.query());
                    if (routes.size() == 0) return null;

                    if (isGpsEnable()) {
                        if (!routes.isEmpty()) {
                            for (Route ruta : routes) {
                                for (PoiRoute poiRoute : ruta.getPois()) {
                                    if (getPoi().equals(poiRoute.getPoi())) {
                                        this.route = ruta;
                                        return this.route;
                                    }
                                }
                            }
                        }
                    } else {

                        // The zone from the extra is also stored through setPoi, which picks its
                        // service and re-quotes.
                        int poiAutoId = getIntent().getIntExtra("poi", 0);
                        if (poiAutoId != 0) {
                            try {
                                poi = getHelper().getPoiDao().queryForId(poiAutoId + "");
                                setPoi(poi);

                                if (!routes.isEmpty()) {
                                    for (Route ruta : routes) {
                                        for (PoiRoute poiRoute : ruta.getPois()) {
                                            if (getPoi().equals(poiRoute.getPoi())) {
                                                this.route = ruta;
                                                return this.route;
                                            }
                                        }
                                    }
                                }

                            } catch (SQLException | IllegalStateException e) {
                                e.printStackTrace();
                            }
                        } else if (!routes.isEmpty()) {
                            // setRoute also selects the route's first zone; the query below
                            // repeats that step only when no ticket fixes the zone.
                            this.route = routes.get(0);
                            setRoute(this.route);
                            try {
                                if (this.route != null && getTiquet() == null) {
                                    QueryBuilder<PoiRoute, String> poiRouteQueryBuilder = getHelper().getPoiRouteDao().queryBuilder();
                                    poiRouteQueryBuilder.where().eq("route__id", this.route.getId());
                                    PoiRoute pRoute = poiRouteQueryBuilder.query().get(0);
                                    setPoi(pRoute.getPoi());
                                }
                            } catch (SQLException | IllegalStateException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                    // Placeholder shown until an area is selected; not kept as the current route
                    if (this.route == null) {
                        return new Route(0, new ArrayList(), "selectRoute", "Seleccione area/ciudad");
                    }
                } catch (SQLException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
        return this.route;
    }

    /**
     * Uses the "poi" extra first. Otherwise it joins zones with the screen's categories and their
     * services, requiring prepaid services in booking mode and a route in on-street mode. With a
     * known location the zone whose polygon contains it is chosen, and the first of the sorted
     * list is the fallback.
     */
    public Poi getPoi() {
        if (poi == null) {
            int poiAutoId = getIntent().getIntExtra("poi", 0);
            if (poiAutoId != 0) {
                try {
                    poi = getHelper().getPoiDao().queryForId(poiAutoId + "");
                } catch (SQLException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            if (poi == null) {
                try {
                    QueryBuilder<PoiCategory, Integer> poiCatQB = getHelper().getPoiCategoryDao().queryBuilder();
                    poiCatQB.where().in("catId", getListacat());
                    QueryBuilder<Poi, String> poiQB = getHelper().getPoiDao().queryBuilder();
                    poiQB.distinct();
                    poiQB.join(poiCatQB);
                    QueryBuilder<ServicioPoi, Integer> servicioPoiQueryBuilder = getHelper().getServicioPoiDao().queryBuilder();
                    QueryBuilder<Servicio, String> servicioQueryBuilder = getHelper().getServicioDao().queryBuilder();
                    QueryBuilder<PoiRoute, String> poiRouteQueryBuilder = getHelper().getPoiRouteDao().queryBuilder();

                    if (getCategorias().equals(RestClient.booking_categories)) {
                        servicioQueryBuilder.where().eq("prepaid", 1);
                    }

                    servicioPoiQueryBuilder.join(servicioQueryBuilder);
                    poiQB.join(servicioPoiQueryBuilder);

                    if (getCategorias().equals(RestClient.onstreet_categories)) {
                        poiQB.join(poiRouteQueryBuilder);
                    }

                    ArrayList<Poi> pois = new ArrayList<>(poiQB.query());


                    if (getLocation() != null) {
                        // Sorting uses Poi's own ordering and only matters for the first-element
                        // fallback below.
                        Collections.sort(pois);
                        poi = Utils.getContentPoiInPolygon(new Point(getLocation().getLatitude(), getLocation().getLongitude()), getCategorias());
                    }

                    if (poi == null) {
                        if (!pois.isEmpty()) {
                            poi = pois.get(0);
                        }
                    }
                } catch (SQLException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
        return poi;
    }

    /**
     * On a change, selects the route's first zone, which cascades into service and quotation, then
     * shows or hides the route row.
     */
    public void setRoute(Route route) {
        if ((this.route == null) || !this.route.equals(route)) {
            this.route = route;

            if (route != null) {
                try {
                    QueryBuilder<PoiRoute, String> poiRouteQueryBuilder = getHelper().getPoiRouteDao().queryBuilder();
                    poiRouteQueryBuilder.where().eq("route__id", route.getId());
                    PoiRoute pRoute = poiRouteQueryBuilder.query().get(0);
                    setPoi(pRoute.getPoi());
                } catch (SQLException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }

            if (route != null) {
                if (getRoutesp() != null) {
                    getRoutesp().setText(Html.fromHtml("<b>" + getRoute().getName() + "</b>"));
                    findViewById(R.id.route_ly).setVisibility(View.VISIBLE);
                }
            } else {
                findViewById(R.id.route_ly).setVisibility(View.GONE);
            }
        }
    }

    /**
     * On a change, picks the zone's service (the first prepaid one in booking mode, else the first
     * linked one), updates the label, resets the sub-zone and re-quotes. setServicio also posts
     * quotationRun; the duplicate post is harmless because quotationRun removes pending copies of
     * itself when it runs.
     */
    public void setPoi(Poi poi) {
        if ((this.poi == null) || !this.poi.equals(poi)) {
            this.poi = poi;

            try {
                if (poi != null) {
                    QueryBuilder<ServicioPoi, Integer> servicioPoiQB = getHelper().getServicioPoiDao()
                            .queryBuilder();
                    servicioPoiQB.where().eq("poi__id", poi.getId());
                    List<ServicioPoi> servicioPoiList = servicioPoiQB.query();

                    if (getCategorias().equals(RestClient.booking_categories)) {
                        if (!servicioPoiList.isEmpty()) {
                            for (ServicioPoi sp : servicioPoiList) {
                                if (sp.getServicio().getPrepaid().equals(1)) {
                                    setServicio(sp.getServicio());
                                    break;
                                }
                            }
                        }
                    } else {
                        if (!servicioPoiList.isEmpty()) {
                            setServicio(servicioPoiList.get(0).getServicio());
                        }
                    }
                }

            } catch (SQLException | IllegalStateException e) {
                e.printStackTrace();
            }

            if (getLugarsp() != null) {
                getLugarsp().setText(Html.fromHtml("<b>" + getPoi().getNombre() + "</b>"));
            }

            if ((poi == null) || poi.getSubpois().isEmpty()) {
                setPoisec(null);
            } else {
                setPoisec((new ArrayList<>(poi.getSubpois())).get(0));
            }
            mHandler.postDelayed(quotationRun, 0);
        }
    }

    /**
     * Defaults to the first vehicle stored with activo = 1; null when there is none.
     */
    public Vehiculo getVehiculo() {
        if (vehiculo == null) {
            try {
                List<Vehiculo> vehiculoList = getHelper().getVehiculoDao().queryForEq("activo", 1);
                if (!vehiculoList.isEmpty()) {
                    vehiculo = vehiculoList.get(0);
                }
            } catch (SQLException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return vehiculo;
    }

    /**
     * On a change, updates the label and colour icon, then resets the amount: the service minimum
     * in on-street mode, null elsewhere so getImporte recomputes its default. A
     * NullPointerException is caught, so a null vehicle or service skips the remaining steps, the
     * quotation request included.
     */
    public void setVehiculo(Vehiculo vehiculo) {
        if (this.vehiculo == null || !this.vehiculo.equals(vehiculo)) {
            this.vehiculo = vehiculo;

            try {
                if (getVehiculosp() != null) {
                    getVehiculosp().setText(getVehiculo().getNombre() + " " + vehiculo.getMatricula());
                }

                if (getIvVehiculo() != null) {
                    getIvVehiculo().setImageResource(Utils.getVehicleResource(vehiculo.getColor()));
                }


                if (getCategorias().equals(RestClient.onstreet_categories)) setImporte(getServicio().getMin());
                else setImporte(null);
                mHandler.postDelayed(quotationRun, 0);

            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Defaults to the first stored equipment row.
     */
    public Equipo getEquipo() {
        if (equipo == null) {
            try {
                List<Equipo> equipoList = getHelper().getEquipoDao().queryForAll();
                if (!equipoList.isEmpty()) {
                    equipo = equipoList.get(0);
                }
            } catch (SQLException | IllegalStateException e) {
                e.printStackTrace();
            }
        }

        return equipo;
    }

    public void setEquipo(Equipo equipo) {
        if (this.equipo == null || !this.equipo.equals(equipo)) {
            this.equipo = equipo;

            try {
                if (getEquiposp() != null) {
                    getEquiposp().setText(getEquipo().getNombre());
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Opens the searchable list in zone mode with the current zone's autoId, the categories and
     * the route id; the choice returns under POI_REQUEST.
     */
    public void lugarSpinnerOnClick(View view) {
        Intent selectorIntent = new Intent(PagoSare.this, SearchSpinner.class);
        selectorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        selectorIntent.putExtra("tipo", "poi");

        if (getPoi() != null) {
            selectorIntent.putExtra("id", getPoi().getAutoId());
        }

        selectorIntent.putExtra("listacat", getCategorias());
        if (getRoute() != null) {
            selectorIntent.putExtra("ruta", getRoute().getId());
        }
        selectorIntent.putExtra("titulo", "Seleccione Zona");
        selectorIntent.putExtra("viewId", view.getId());
        startActivityForResult(selectorIntent, POI_REQUEST);
    }

    /**
     * Opens the list in route mode; the current route id is sent only when a zone is set.
     */
    public void routeSpinnerOnClick(View view) {
        Intent selectorIntent = new Intent(PagoSare.this, SearchSpinner.class);
        selectorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        selectorIntent.putExtra("tipo", "route");

        if (getPoi() != null) {
            selectorIntent.putExtra("id", getRoute().getId());
        }

        selectorIntent.putExtra("listacat", getCategorias());
        selectorIntent.putExtra("titulo", "Seleccione Zona");
        selectorIntent.putExtra("viewId", view.getId());
        Log.e("Ruta Id", "** " + getRoute().getId());
        Log.e("Categorías", "** " + getCategorias());
        startActivityForResult(selectorIntent, ROUTE_REQUEST);
    }

    public void servicioSpinnerOnClick(View view) {
        Intent selectorIntent = new Intent(PagoSare.this, SearchSpinner.class);
        selectorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        selectorIntent.putExtra("tipo", "servicio");
        if (getPoi() != null) {
            selectorIntent.putExtra("poi", getPoi().getAutoId());
        }
        if (getServicio() != null) {
            selectorIntent.putExtra("id", getServicio().get_id());
        }

        selectorIntent.putExtra("titulo", "Seleccione Servicio");
        selectorIntent.putExtra("viewId", view.getId());

        if (getCategorias().equals(RestClient.booking_categories)) {
            selectorIntent.putExtra("prepaid", 1);
        }

        startActivityForResult(selectorIntent, SERVICIO_REQUEST);
    }

    /**
     * The picker receives the current label as the selected date and the present time as
     * "fechaSombreo".
     */
    public void hInicioSpinnerOnClick(View view) {
        Intent timepickerIntent = new Intent(PagoSare.this, CalendarSpinner.class);
        timepickerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
        timepickerIntent.putExtra("date", getHInicioSp().getText().toString());
        timepickerIntent.putExtra("fechaSombreo", sdf.format(Calendar.getInstance().getTime()));
        timepickerIntent.putExtra("fechaSeleccionada", getHInicioSp().getText().toString());
        startActivityForResult(timepickerIntent, HINICIO_REQUEST);
    }

    /**
     * "fechaSombreo" is one day before the chosen start, or the present time when no start is set;
     * a start at 11:05 gives 11:05 on the previous day.
     */
    public void hFinSpinnerOnClick(View view) {
        Intent timepickerIntent = new Intent(PagoSare.this, CalendarSpinner.class);
        timepickerIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        timepickerIntent.putExtra("date", getHfinSp().getText().toString());

        Calendar cFin = Calendar.getInstance();
        if (getHInicio() != null) {
            cFin.setTime(getHInicio());
            cFin.add(Calendar.DATE, -1);
        }
        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm");
        sdf.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
        timepickerIntent.putExtra("fechaSombreo", sdf.format(getHInicio() == null ? Calendar.getInstance().getTime() : cFin.getTime()));
        timepickerIntent.putExtra("fechaSeleccionada", getHfinSp().getText().toString());
        startActivityForResult(timepickerIntent, HFIN_REQUEST);
    }

    /**
     * Opens the amount wheel only for services with a selector and only once a quotation exists.
     * importeAnterior is the quotation amount plus its discount, so 2.00 and 0.50 give 2.50; the
     * bounds come from the last quotation when non-zero, else from the service.
     */
    public void importeSpinnerOnClick(View view) {
        if (!getServicio().getSelectorType().equals(Servicio.SELECTOR_TYPE_SIN_SELECTOR)) {
            if (getQuotation() != null) {
                Intent selectorIntent = new Intent(PagoSare.this, WheelSpinner.class);
                selectorIntent.putExtra("tipo", "importe");
                selectorIntent.putExtra("quotation", getQuotation());
                selectorIntent.putExtra("importeAnterior", getQuotation().getAmount() + getQuotation().getDiscount());
                if (getServicio() != null) {
                    if (importeMax != null && !importeMax.equals(0d)) {
                        selectorIntent.putExtra("maxValue", importeMax);
                    } else {
                        selectorIntent.putExtra("maxValue", getServicio().getMax());
                    }
                    if (importeMin != null && !importeMin.equals(0d)) {
                        selectorIntent.putExtra("minValue", importeMin);
                    } else {
                        selectorIntent.putExtra("minValue", getServicio().getMin());
                    }
                }
                startActivityForResult(selectorIntent, IMPORTE_REQUEST);
            }
        }
    }

    public void cancelarOnClick(View view) {
        finish();
    }

    /**
     * Checks in order vehicle, payment method, then the service type. A service without selector
     * gets its quotation only now, with pagar set, and the task opens the confirm screen on
     * success; other services must already hold a quotation.
     */
    public void aceptarOnClick(View view) {
        if (aceptable) {
            if (getVehiculo() == null) {
                showMensaje(PagoSare.this, "Introduzca un Vehículo", 0);
            } else if (getMdp() == null) {
                showMensaje(PagoSare.this, "Introduzca un Medio de Pago", 0);
            } else if (getServicio().getSelectorType().equals(Servicio.SELECTOR_TYPE_SIN_SELECTOR)) {
                if (tareaquotation != null) {
                    tareaquotation.cancel(true);
                }
                tareaquotation = new MiTareaServiceQuotation(true);
                tareaquotation.execute();
            } else if (getQuotation() == null) {
                showMensaje(PagoSare.this, getString(R.string.calculandoimporte), 0);
            } else {
                showVistaConfirmarPago();
            }
        }
    }

    /**
     * Lists the payment methods for the current service, preselecting the current one; the choice
     * returns under MDP_REQUEST.
     */
    public void mdpSpinnerOnClick(View view) {
        Intent selectorIntent = new Intent(PagoSare.this, SearchSpinner.class);
        selectorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        selectorIntent.putExtra("tipo", "mdp");
        if (getMdp() != null) {
            selectorIntent.putExtra("id", getMdp().get_id());
        }

        if (getServicio() != null) {
            selectorIntent.putExtra("servicio", getServicio().get_id());
        }

        selectorIntent.putExtra("titulo", "Seleccione Medio de Pago");
        selectorIntent.putExtra("viewId", view.getId());


        startActivityForResult(selectorIntent, MDP_REQUEST);
    }

    /**
     * Same list for the secondary method; the choice returns under MDP_SECONDARY_REQUEST.
     */
    public void mdpSecondarySpinnerOnClick(View view) {
        Intent selectorIntent = new Intent(PagoSare.this, SearchSpinner.class);
        selectorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        selectorIntent.putExtra("tipo", "mdpSecondary");
        if (getMdpSecondary() != null) {
            selectorIntent.putExtra("id", getMdpSecondary().get_id());
        }

        if (getServicio() != null) {
            selectorIntent.putExtra("servicio", getServicio().get_id());
        }

        selectorIntent.putExtra("titulo", "Seleccione Medio de Pago");
        selectorIntent.putExtra("viewId", view.getId());


        startActivityForResult(selectorIntent, MDP_SECONDARY_REQUEST);
    }

    /**
     * Shows all stored vehicles in a dialog whose choice comes back through onVehicleSelected; a
     * database error shows an empty list.
     */
    public void vehiculoSpinnerOnClick(View view) {
        List<Vehiculo> vehiculos = new ArrayList<>();
        try {
            vehiculos = getHelper().getVehiculoDao().queryForAll();
        } catch (SQLException e) {
            e.printStackTrace();
        }
        ArrayList<Vehiculo> v = new ArrayList<>(vehiculos);
        SelectVehicleDialog selectVehicleDialog = new SelectVehicleDialog(PagoSare.this, v, this);
        selectVehicleDialog.show();
        Objects.requireNonNull(selectVehicleDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        selectVehicleDialog.getWindow().clearFlags(131080);
    }

    public void equipoSpinnerOnClick(View view) {
        Intent selectorIntent = new Intent(PagoSare.this, SearchSpinner.class);
        selectorIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        selectorIntent.putExtra("tipo", "equipo");
        if (getEquipo() != null) {
            selectorIntent.putExtra("id", getEquipo().get_id());
        }
        selectorIntent.putExtra("titulo", "Seleccione Equipo");
        selectorIntent.putExtra("viewId", view.getId());
        startActivityForResult(selectorIntent, EQUIPO_REQUEST);
    }


    @Override
    public void onVehicleSelected(Vehiculo vehiculo) {
        try {
            // Reloads the vehicle by id so the setter works with the stored row.
            setVehiculo(getHelper().getVehiculoDao().queryForId(vehiculo.get_id()));
        } catch (SQLException | IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * View getters look the view up once and cache it; their setters only replace the cached
     * reference.
     */
    public TextView getLugarsp() {
        if (lugarsp == null) {
            lugarsp = (findViewById(R.id.lugarsp));
        }
        return lugarsp;
    }

    public void setLugarsp(TextView lugarsp) {
        this.lugarsp = lugarsp;
    }

    public TextView getRoutesp() {
        if (routesp == null) {
            routesp = (findViewById(R.id.routesp));
        }
        return routesp;
    }

    public void setRoutesp(TextView routesp) {
        this.routesp = routesp;
    }


    public TextView getVehiculosp() {
        if (vehiculosp == null) {
            vehiculosp = (findViewById(R.id.vehiculosp));

        }
        return vehiculosp;
    }

    public TextView getEquiposp() {
        if (equiposp == null) {
            equiposp = (findViewById(R.id.equiposp));

        }
        return equiposp;
    }

    public ImageView getIvVehiculo() {
        if (ivVehicle == null) {
            ivVehicle = (findViewById(R.id.ivVehicle));
        }
        return ivVehicle;
    }

    public void setVehiculosp(TextView vehiculosp) {
        this.vehiculosp = vehiculosp;
    }

    public TextView getServiciosp() {
        if (serviciosp == null) {
            serviciosp = (findViewById(R.id.serviciosp));
        }
        return serviciosp;
    }

    public void setServiciosp(TextView serviciosp) {
        this.serviciosp = serviciosp;
    }

    public ScrollView getScroll() {
        if (scroll == null) {
            scroll = (findViewById(R.id.pago_sare_scroll));
        }
        return scroll;
    }

    public void setScroll(ScrollView scroll) {
        this.scroll = scroll;
    }

    public ProgressBar getProgressbar() {
        if (progressbar == null) {
            progressbar = findViewById(R.id.progress);
        }
        // The colour filter is applied again on every call, not only when the view is first found.
        progressbar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.color_secundario), PorterDuff.Mode.MULTIPLY);
        return progressbar;
    }

    public void setProgressbar(ProgressBar progressbar) {
        this.progressbar = progressbar;
    }

    /**
     * Needs a zone. Booking mode takes the prepaid service matching the "serviceID" extra, or the
     * first prepaid one when no id is given. Other modes take the service matching the id, or pass
     * the first linked service through setServicio, which also chooses payment method, amount and
     * quotation. Ids compare as text, so 42 matches "42".
     */
    public Servicio getServicio() {
        if (servicio == null) {
            try {
                if (getPoi() != null) {
                    int idServicio = getIntent().getIntExtra("serviceID", 0);

                    QueryBuilder<ServicioPoi, Integer> servicioPoiQueryBuilder = getHelper().getServicioPoiDao().queryBuilder();
                    servicioPoiQueryBuilder.where().eq("poi__id", getPoi().getId());
                    List<ServicioPoi> servicioPoiList = servicioPoiQueryBuilder.query();

                    if (getCategorias().equals(RestClient.booking_categories)) {
                        if (!servicioPoiList.isEmpty()) {
                            for (ServicioPoi sp : servicioPoiList) {
                                if (idServicio != 0 && sp.getServicio().getPrepaid().equals(1)) {
                                    if (sp.getServicio().get_id().equals(idServicio + "")) {
                                        servicio = sp.getServicio();
                                        setServiciopoi(sp);
                                        break;
                                    }
                                } else {
                                    if (sp.getServicio().getPrepaid().equals(1)) {
                                        servicio = sp.getServicio();
                                        setServiciopoi(sp);
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        if (idServicio != 0) {
                            for (ServicioPoi sp : servicioPoiList) {
                                if (sp.getServicio().get_id().equals(idServicio + "")) {
                                    servicio = sp.getServicio();
                                    setServiciopoi(sp);
                                    break;
                                }
                            }
                        } else {
                            if (!servicioPoiList.isEmpty()) {
                                setServicio(servicioPoiList.get(0).getServicio());
                            }
                        }
                    }
                }
            } catch (SQLException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return servicio;
    }

    /**
     * Always replaces the service, with no equality check, and clears the quotation. It then
     * chooses a payment method among the user's methods linked to the service, the link row for
     * the current zone and the promo visibility, resets amount and time-out, rebuilds the user
     * fields and re-quotes once a payment method and its label exist.
     */
    public void setServicio(Servicio servicio) {
        this.servicio = servicio;

        setQuotation(null);
        try {
            if (getServicio() != null) {
                QueryBuilder<ServicioMDP, Integer> servicioMDPQueryBuilder = getHelper().getServicioMDPDao().queryBuilder();
                servicioMDPQueryBuilder.query();
                servicioMDPQueryBuilder.where().eq("servicio__id", getServicio().get_id());

                QueryBuilder<MDPServer, String> mdpServerQueryBuilder = getHelper().getMDPServerDao().queryBuilder();
                mdpServerQueryBuilder.join(servicioMDPQueryBuilder);

                QueryBuilder<MDPUsuario, Integer> mdpUsuarioQueryBuilder = getHelper().getMDPUsuarioDao().queryBuilder();
                mdpUsuarioQueryBuilder.distinct();
                mdpUsuarioQueryBuilder.join(mdpServerQueryBuilder);
                List<MDPUsuario> mdpUsuarioList = mdpUsuarioQueryBuilder.query();

                if (!mdpUsuarioList.isEmpty()) {
                    // Prefers the method whose name was saved as "mdp", falling back to the first
                    // linked one.
                    setMdp(getSavedMdpFromList(mdpUsuarioList, "mdp"));
                }

                QueryBuilder<ServicioPoi, Integer> servicioPoiQueryBuilder = getHelper().getServicioPoiDao().queryBuilder();
                servicioPoiQueryBuilder.where().eq("poi__id", getPoi().getAutoId()).and().eq("servicio__id", getServicio().get_id());
                List<ServicioPoi> servicioPoiList = servicioPoiQueryBuilder.query();

                if (!servicioPoiList.isEmpty()) {
                    setServiciopoi(servicioPoiList.get(0));
                }

                // The promo title, field and separator are shown only when the service allows
                // promo codes.
                if (servicio.isAllowPromocodes()) {
                    getLinPromoTitle().setVisibility(View.VISIBLE);
                    getRelPromoCode().setVisibility(View.VISIBLE);
                    getViewPromoCode().setVisibility(View.VISIBLE);
                } else {
                    getLinPromoTitle().setVisibility(View.GONE);
                    getRelPromoCode().setVisibility(View.GONE);
                    getViewPromoCode().setVisibility(View.GONE);
                }

            }
        } catch (SQLException | IllegalStateException e) {
            e.printStackTrace();
        }

        if (getCategorias().equals(RestClient.onstreet_categories)) {
            // Same defaults as getImporte: maximum for selector types 0 and 1, minimum otherwise,
            // in on-street mode.
            switch (servicio.getSelectorType()) {
                case 0:
                    setImporte(servicio.getMax());
                    break;
                case 1:
                    setImporte(servicio.getMax());
                    break;
                case 2:
                    setImporte(servicio.getMin());
                    break;
                case 3:
                    setImporte(servicio.getMin());
                    break;
                default:
                    setImporte(servicio.getMin());
                    break;
            }
        } else {
            setImporte(null);
        }

        setLimitePago(null);
        refreshUserFields();

        if (getServiciosp() != null) {
            getServiciosp().setText(getServicio().getNombre());
        }

        if ((mdp != null) && (getMdpsp() != null)) {
            getMdpsp().setText(mdp.getNombre());
            mHandler.postDelayed(quotationRun, 0);
        }
    }

    /**
     * Joins the user's methods to server methods linked to the current service and takes the saved
     * one or the first. An internal method shows the secondary row and resolves the secondary
     * method as well.
     */
    public MDPUsuario getMdp() {
        if (mdp == null) {
            try {
                if (getServicio() != null) {
                    QueryBuilder<ServicioMDP, Integer> servicioMDPQueryBuilder = getHelper().getServicioMDPDao().queryBuilder();
                    servicioMDPQueryBuilder.where().eq("servicio__id", getServicio().get_id());

                    QueryBuilder<MDPServer, String> mdpServerQueryBuilder = getHelper().getMDPServerDao().queryBuilder();
                    mdpServerQueryBuilder.join(servicioMDPQueryBuilder);

                    QueryBuilder<MDPUsuario, Integer> mdpUsuarioQueryBuilder = getHelper().getMDPUsuarioDao().queryBuilder();
                    mdpUsuarioQueryBuilder.distinct();
                    mdpUsuarioQueryBuilder.join(mdpServerQueryBuilder);
                    List<MDPUsuario> mdpUsuarioList = mdpUsuarioQueryBuilder.query();
                    if (!mdpUsuarioList.isEmpty()) {
                        mdp = getSavedMdpFromList(mdpUsuarioList, "mdp");
                        if (mdp.getInterno()) {
                            findViewById(R.id.mdpsecondary_ly).setVisibility(View.VISIBLE);
                            setMdpSecondary(getMdpSecondary());
                        } else {
                            findViewById(R.id.mdpsecondary_ly).setVisibility(View.GONE);
                        }
                    }
                }
            } catch (SQLException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return mdp;
    }

    /**
     * A non-null method sets the secondary row and label; on a change it clears the quotation,
     * saves the name as "mdp" synchronously with commit and re-quotes. Null clears the field and
     * the label without re-quoting.
     */
    public void setMdp(MDPUsuario mdp) {
        if (mdp != null) {
            if (mdp.getInterno()) {
                findViewById(R.id.mdpsecondary_ly).setVisibility(View.VISIBLE);
                setMdpSecondary(getMdpSecondary());
            } else {
                findViewById(R.id.mdpsecondary_ly).setVisibility(View.GONE);
            }

            if ((getMdpsp() != null) && (mdp != null) && (mdp.getNombre() != null)) {
                getMdpsp().setText(mdp.getNombre());
            }

            if ((this.mdp == null) || !this.mdp.equals(mdp)) {
                setQuotation(null);
                this.mdp = mdp;
                getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putString("mdp", this.mdp.getNombre()).commit();
                mHandler.postDelayed(quotationRun, 0);
            }
        } else {
            this.mdp = null;
            if (getMdpsp() != null) {
                getMdpsp().setText("");
            }
        }
    }

    public TextView getMdpsp() {
        if (mdpsp == null) {
            mdpsp = findViewById(R.id.mdpsp);
        }
        return mdpsp;
    }

    public void setMdpsp(TextView mdpsp) {
        this.mdpsp = mdpsp;
    }

    /**
     * Candidates are the user's non-internal methods ordered by label, descending. A secondary is
     * chosen only when there are at least two; otherwise the row is hidden and the field stays
     * null, so the query runs again on the next call.
     */
    public MDPUsuario getMdpSecondary() {
        if (mdpSecondary == null) {
            try {
                if (getServicio() != null) {
                    QueryBuilder<MDPUsuario, Integer> mdpUsuarioQueryBuilder = getHelper().getMDPUsuarioDao().queryBuilder();
                    mdpUsuarioQueryBuilder.where().eq("interno", false);
                    mdpUsuarioQueryBuilder.orderBy("label", false);
                    mdpUsuarioQueryBuilder.distinct();
                    List<MDPUsuario> mdpUsuarioList = mdpUsuarioQueryBuilder.query();
                    if (!mdpUsuarioList.isEmpty() && (mdpUsuarioList.size() > 1)) {
                        mdpSecondary = getSavedMdpFromList(mdpUsuarioList, "mdpSecondary");
                        if (getMdpSecondarysp() != null)
                            findViewById(R.id.mdpsecondary_ly).setVisibility(View.VISIBLE);
                    } else {
                        if (getMdpSecondarysp() != null)
                            findViewById(R.id.mdpsecondary_ly).setVisibility(View.GONE);
                    }
                }
            } catch (SQLException | IllegalStateException e) {
                e.printStackTrace();
            }
        }

        return mdpSecondary;
    }

    /**
     * Returns the method whose name matches the one saved under mdpValue, or the first; callers
     * pass a non-empty list because get(0) would fail on an empty one.
     */
    public MDPUsuario getSavedMdpFromList(List<MDPUsuario> mdpUsuarioList, String mdpValue) {
        String saveMdpName = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).getString(mdpValue, null);
        if (saveMdpName != null) {
            for (MDPUsuario mdp : mdpUsuarioList) {
                if (mdp.getNombre().equals(saveMdpName)) {
                    return mdp;
                }
            }
        }
        return mdpUsuarioList.get(0);
    }

    /**
     * A non-null method is shown and, on a change, its name is saved as "mdpSecondary"
     * asynchronously with apply; null hides the row.
     */
    public void setMdpSecondary(MDPUsuario mdp) {
        if (mdp != null) {
            if ((getMdpSecondarysp() != null) && (mdp != null) && (mdp.getNombre() != null)) {
                findViewById(R.id.mdpsecondary_ly).setVisibility(View.VISIBLE);
                getMdpSecondarysp().setText(mdp.getNombre());
            }

            if ((this.mdpSecondary == null) || !this.mdpSecondary.equals(mdp)) {
                this.mdpSecondary = mdp;
                getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit().putString("mdpSecondary", this.mdpSecondary.getNombre()).apply();
            }
        } else {
            this.mdpSecondary = null;
            if (getMdpSecondarysp() != null) {
                findViewById(R.id.mdpsecondary_ly).setVisibility(View.GONE);
            }
        }
    }

    public TextView getMdpSecondarysp() {
        if (mdpSecondarysp == null) {
            mdpSecondarysp = findViewById(R.id.mdpsecondarysp);
        }
        return mdpSecondarysp;
    }

    public TextView getHInicioSp() {
        if (hiniciosp == null) {
            hiniciosp = findViewById(R.id.horainiciosp);
        }

        return hiniciosp;
    }

    public LinearLayout getLinNumTicket() {
        if (linUserNumTicket == null) {
            linUserNumTicket = findViewById(R.id.userFieldContainer);
        }

        return linUserNumTicket;
    }

    public LinearLayout getLinPromoTitle() {
        if (linPromoTitle == null) {
            linPromoTitle = findViewById(R.id.linPromoTitle);
        }

        return linPromoTitle;
    }

    public RelativeLayout getRelPromoCode() {
        if (relPromoCode == null) {
            relPromoCode = findViewById(R.id.relPromoCode);
        }

        return relPromoCode;
    }

    public View getViewPromoCode() {
        if (viewSepPromo == null) {
            viewSepPromo = findViewById(R.id.viewSepPromo);
        }

        return viewSepPromo;
    }

    public EditText getEtCodigoDescuento() {
        if (etCodigoDescuento == null) {
            etCodigoDescuento = findViewById(R.id.etCodigoDescuento);
        }

        return etCodigoDescuento;
    }

    public ImageView getivCodigoDescuento() {
        if (ivCodigoDescuento == null) {
            ivCodigoDescuento = findViewById(R.id.ivCodigoDescuento);
        }

        return ivCodigoDescuento;
    }

    public View getGestionFechasly() {
        if (gestionFechasly == null) {
            gestionFechasly = findViewById(R.id.gestion_fechas_ly);
        }

        return gestionFechasly;
    }

    /**
     * An empty field gives null, so the quotation request carries no promo code.
     */
    private String getCodigoDescuento() {

        if (getEtCodigoDescuento().getText().toString().equals("")) {
            return null;
        } else {
            return getEtCodigoDescuento().getText().toString();
        }
    }

    public TextView getHfinSp() {
        if (hfinsp == null) {
            hfinsp = findViewById(R.id.horafinsp);
        }
        return hfinsp;
    }

    /**
     * Without an end, one second after the start is returned and stored; a start of 11:05:00 gives
     * 11:05:01.
     */
    public Date getHFin() {
        if ((hFin == null) && (hInicio != null)) {
            hFin = new Date();
            hFin.setTime(hInicio.getTime() + 1000);
        }
        return hFin;
    }

    /**
     * A non-null end updates the label and the field; null only clears the label and keeps the
     * stored end. No quotation is requested here.
     */
    public void setHFin(Date hFin) {
        if (hFin != null) {

            if (getHfinSp() != null && hFin != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
                getHfinSp().setText(sdf.format(hFin));
            }
            if ((this.hFin == null) || !this.hFin.equals(hFin)) {
                this.hFin = hFin;
            }
        } else {
            getHfinSp().setText("");
        }
    }

    public Date getHInicio() {
        return hInicio;
    }

    public void setHInicio(Date hInicio) {
        setHInicio(hInicio, true);
    }

    /**
     * With checkQuotation and a known end, the date panel is hidden and a new quotation is posted.
     * setQuotation passes false so that copying a quotation's start does not immediately discard
     * that quotation. getHFin here may fill in a default end from the previous start.
     */
    public void setHInicio(Date hInicio, boolean checkQuotation) {
        if (hInicio != null) {
            if (getHFin() != null && checkQuotation) {
                getGestionFechasly().setVisibility(View.GONE);
                mHandler.postDelayed(quotationRun, 0);
            }

            if (getHInicioSp() != null) {
                SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy - HH:mm");
                sdf.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
                getHInicioSp().setText(sdf.format(hInicio));
            }
            if ((this.hInicio == null) || !this.hInicio.equals(hInicio)) {
                this.hInicio = hInicio;
            }
        } else {
            getHInicioSp().setText("");
        }
    }

    public Date getLimitePago() {
        return limitePago;
    }

    /**
     * Stores the time-out only when it changed and redraws the amount text that shows it.
     */
    public void setLimitePago(Date fin) {
        if ((limitePago == null) || !limitePago.equals(fin)) {
            limitePago = fin;
            if (getImportesp() != null) {
                setValoresImporte();
            }
        }
    }

    public TextView getImportesp() {
        if (importesp == null) {
            importesp = findViewById(R.id.importesp);
        }
        return importesp;
    }

    public void setImportesp(TextView importesp) {
        this.importesp = importesp;
    }

    /**
     * Builds the form once both lists are reported loaded; later broadcasts do nothing because
     * viewRefreshed is then true.
     */
    private BroadcastReceiver receiverListServicesFinalizado = new BroadcastReceiver() {
        @Override
        public void onReceive(Context arg0, Intent arg1) {
            if (RestClient.listservicesRealizado && RestClient.listRoutesRealizado && !isViewRefreshed()) {
                getProgressbar().setVisibility(View.GONE);
                getScroll().setVisibility(View.VISIBLE);
                refreshView();
            }
        }
    };

    public Quotation getQuotation() {
        return quotation;
    }

    /**
     * Quotation of each dependency of the zone's service, keyed by its position in the dependency
     * list; filled by MiTareaServiceQuotationAdditional.
     */
    private Map<Integer, Quotation> quotationAditionalList;

    public Map<Integer, Quotation> getQuotationAditionalList() {
        if (quotationAditionalList == null) {
            quotationAditionalList = new HashMap<>();
        }
        return quotationAditionalList;
    }

    public void setQuotationAditionalList(Map<Integer, Quotation> quotationAditionalList) {
        this.quotationAditionalList = quotationAditionalList;
    }

    /**
     * Dependency quotations whose checkbox is ticked; passed to doPayment with the main quotation.
     */
    private List<Quotation> quotationAditionalListChecked;

    public List<Quotation> getQuotationAditionalListChecked() {
        if (quotationAditionalListChecked == null) {
            quotationAditionalListChecked = new ArrayList<>();
        }
        return quotationAditionalListChecked;
    }

    public void setQuotationAditionalListChecked(List<Quotation> quotationAditionalListChecked) {
        this.quotationAditionalListChecked = quotationAditionalListChecked;
    }


    /**
     * On a change, null clears the time-out; a quotation's start (without re-quoting), end, amount
     * and time-out are copied into the form.
     */
    public void setQuotation(Quotation quotation) {
        if ((this.quotation == null) || !this.quotation.equals(quotation)) {
            this.quotation = quotation;
            if (quotation == null) {
                setLimitePago(null);
            } else {
                setHInicio(quotation.getStart(), false);
                setHFin(quotation.getTimeOut());
                setImporte(quotation.getAmount());
                setLimitePago(quotation.getTimeOut());
            }
        }
    }

    // Cancels any running quotation request and asks for a new one
    public Runnable quotationRun = new Runnable() {
        public void run() {
            // Removing pending copies first collapses several quick posts into one request.
            mHandler.removeCallbacks(quotationRun);
            if (Funciones.isAppOnForeground(PagoSare.this) && mActivityVisible) {
                if (tareaquotation != null) {
                    tareaquotation.cancel(true);
                }
                // Clearing the quotation before asking again keeps the confirm screen closed until
                // the new price arrives.
                setQuotation(null);
                // Automatic quotes are requested only for prepaid services with a selector; a
                // service without selector is quoted when the pay button is pressed.
                if ((getVehiculo() != null) && (getMdp() != null) && (getServicio().getPrepaid().equals(1)) && !(getServicio().getSelectorType().equals(Servicio.SELECTOR_TYPE_SIN_SELECTOR))) {
                    tareaquotation = new MiTareaServiceQuotation();
                    tareaquotation.execute();
                }
            }
        }
    };

    /**
     * Null when the service has no external id; otherwise the text of the ticket field, which can
     * be empty.
     */
    public String getTicket() {
        if ((getLinNumTicket() == null) || (getServicio().getIdExtern() == null) || getServicio().getIdExtern().isEmpty())
            return null;
        else
            return ((EditText) getLinNumTicket().findViewById(R.id.ticketet)).getText().toString();
    }

    /**
     * Passes formatted amounts, times, zone, service and plate to the confirm screen and waits for
     * CONFIRMAR_REQUEST. Example: amount 2 and commission 0.15 give "importe" "2.00" and
     * "importeTotal" "2.15 €".
     */
    private void showVistaConfirmarPago() {

        if (getQuotation() != null) {

            DecimalFormat formatoDecimal = new DecimalFormat("0.00");

            Intent selectorIntent = new Intent(
                    PagoSare.this, VistaConfirmarPago.class);

            if (getRoute() != null) {
                selectorIntent.putExtra("centro", getRoute().getName());
            }

            selectorIntent.putExtra("importe", formatoDecimal.format(getQuotation().getAmount()));

            // Services with letStop equal to 1 show the maximum amount; only the others get
            // explicit end-time and total labels.
            if ((getServicio().getLetStop() != null) && (getServicio().getLetStop().equals(1))) {
                selectorIntent.putExtra("importe_max", formatoDecimal.format(getQuotation().getMaxAmount()));
            }

            selectorIntent.putExtra("importeTotal", formatoDecimal.format(getQuotation().getAmount() + getQuotation().getComAmount()) + " €");

            selectorIntent.putExtra("descuento", formatoDecimal.format(getQuotation().getDiscount()));
            selectorIntent.putExtra("importe_neto", formatoDecimal.format(getQuotation().getNettAmount()));
            selectorIntent.putExtra("comision", formatoDecimal.format(getQuotation().getComAmount()));
            selectorIntent.putExtra("comisionLabel", "Coste de servicio\n" + String.valueOf(getQuotation().getPercentComAmount()) + "% (mínimo " + formatoDecimal.format(getQuotation().getMinComAmount()) + "€) IVA incluido");

            SimpleDateFormat dfshort = new SimpleDateFormat("dd MMM yyyy HH:mm");
            dfshort.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
            selectorIntent.putExtra("hinicio", dfshort.format(getQuotation().getStart()));
            selectorIntent.putExtra("hfin", dfshort.format(getQuotation().getTimeOut()));

            selectorIntent.putExtra("zona", getPoi().getNombre());
            selectorIntent.putExtra("zonadesc", getPoi().getDescripcion());

            if (getPoisec() != null) {
                selectorIntent.putExtra("ubicacion", getPoisec().getNombre());
            } else {
                selectorIntent.putExtra("ubicacion", "");
            }

            if ((getServicio().getLetStop() == null) || !(getServicio().getLetStop().equals(1))) {
                selectorIntent.putExtra("hfinLabel", "Hora de Fin");
                selectorIntent.putExtra("importeTotalLabel", "Importe total");
            }

            selectorIntent.putExtra("importeTotalTasa", formatoDecimal.format(getQuotation().getServiceAmount()));

            // Optional server extras: "tariffAmount" replaces the shown amount with the base
            // tariff, "bonmlt" adds a reduction or surcharge line built from "bonmltAmount",
            // "bonmlt" and "vehicleTypeText", and "extraText" names the selected extra zone.
            if ((getQuotation().getExtraInfo() != null) && (!getQuotation().getExtraInfo().isEmpty())) {
                if (getQuotation().getExtraInfo().containsKey("tariffAmount")) {
                    selectorIntent.putExtra("extraInfo", formatoDecimal.format(getQuotation().getExtraInfo().get("tariffAmount").getDoubleValue()) + " €");
                    selectorIntent.putExtra("extraInfoLabel", "Importe base");
                    selectorIntent.putExtra("importe", formatoDecimal.format(getQuotation().getExtraInfo().get("tariffAmount").getDoubleValue()) + " €");
                }

                if (getQuotation().getExtraInfo().containsKey("bonmlt")) {
                    selectorIntent.putExtra("extraInfoSecondary", formatoDecimal.format(getQuotation().getExtraInfo().get("bonmltAmount").getDoubleValue()) + " €");
                    selectorIntent.putExtra("extraInfoLabelSecondary", "Reducción / Recargo: " + getQuotation().getExtraInfo().get("bonmlt").getStringValue() + "\n" + getQuotation().getExtraInfo().get("vehicleTypeText").getStringValue());
                }

                if (getQuotation().getExtraInfo().containsKey("extraText")) {
                    selectorIntent.putExtra("extraZoneSelected", getQuotation().getExtraInfo().get("extraText").getStringValue());
                }
            }

            String servicioToShow = getServicio().getNombre();
            String servicioDesc = getServicio().getDescription();

            // Appends the names of ticked dependencies; position matches the keys of
            // quotationAditionalList.
            int position = 0;
            for (Dependencie dep : getServiciopoi().getDependencies()) {
                if (getQuotationAditionalList().get(position) != null) {
                    if (getQuotationAditionalListChecked().contains(getQuotationAditionalList().get(position))) {
                        servicioToShow = servicioToShow + "\n\n" + dep.getDependencie().getNombre();
                    }
                }
                position++;
            }

            selectorIntent.putExtra("servicio", servicioToShow);
            selectorIntent.putExtra("serviciodesc", servicioDesc);


            selectorIntent.putExtra("vehiculo", getVehiculo().getMatricula());

            SharedPreferences prefs = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE);

            String keySecondary = null;


            // The personal code is looked up for the secondary method when an internal method is
            // paired with a non-label secondary, and for the main method otherwise.
            if ((getMdp().isInterno()) && (getMdpSecondary() != null) && !(getMdpSecondary().isLabel())) {
                keySecondary = "mdpp:" + getMdpSecondary().get_id();
            }

            String key = "mdpp:" + getMdp().get_id();

            String firma;

            if (keySecondary == null) {
                firma = prefs.getString(key, null);
            } else {
                firma = prefs.getString(keySecondary, null);
            }

            // The personal code is not requested when it is already stored or not needed
            if ((firma != null) || ((getMdp().getInterno()) && ((getMdpSecondary() == null) || (getMdpSecondary().isLabel())))) {
                selectorIntent.putExtra("firma", false);
            }

            // The pay button is ignored until the next onResume.
            startActivityForResult(selectorIntent, CONFIRMAR_REQUEST);
            aceptable = false;
        }
    }


    @Override
    public void PaymentOK(ResultWs result, int error, boolean saveFirma, String title, String quotationId, ArrayList<Integer> aQuotations, ArrayList<String> aTitles, ArrayList<String> aServices, double importeTotal, Date hInicio, Date hFin) {
        if (!isFinishing()) {
            mLoadingDialog.dismiss();
        }

        crearTiquet(title, quotationId, aQuotations, aTitles, aServices, importeTotal, hInicio, hFin);
        mDoingPayment = false;
    }

    @Override
    public void PaymentKO(ResultWs result, int error) {
        if (!isFinishing()) {
            mLoadingDialog.dismiss();
        }
        String msg;
        switch (error) {
            case -2:
                NoCardErrorDialog noCardErrorDialog = new NoCardErrorDialog(PagoSare.this, this);
                noCardErrorDialog.show();
                Objects.requireNonNull(noCardErrorDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                break;
            case -99:
                try {
                    getHelper().getMDPUsuarioDao().delete(getMdp());
                    SharedPreferences.Editor edit = getSharedPreferences(getPackageName(), Context.MODE_PRIVATE).edit();
                    if ((getMdp().isInterno()) && (getMdpSecondary() != null) && !(getMdpSecondary().isLabel())) {
                        edit.remove("mdpp:" + getMdpSecondary().get_id());
                    } else {
                        edit.remove("mdpp:" + getMdp().get_id());
                    }
                    edit.apply();
                } catch (SQLException | IllegalStateException e) {
                    e.printStackTrace();
                }
                // With the field cleared, getMdp queries the remaining linked methods, and setMdp
                // re-quotes when it finds one.
                setMdp(null);
                setMdp(getMdp());
                break;
            case -889:
                NotificationDialog notificationDialog = new NotificationDialog(PagoSare.this, "Error", result.getErrorString());
                notificationDialog.show();
                Objects.requireNonNull(notificationDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                mHandler.postDelayed(quotationRun, 0);
                break;
            default:
                try {
                    // A result that is not a JSONObject with an "Error" key falls back to the
                    // generic message through the caught exceptions.
                    msg = ((JSONObject) result.getResultado()).getString("Error");
                } catch (NullPointerException | JSONException e) {
                    e.printStackTrace();
                    msg = "Ha habido un error. Inténtalo mas tarde";
                }
                if (mActivityVisible) {
                    notificationDialog = new NotificationDialog(PagoSare.this, "Error", msg);
                    notificationDialog.show();
                    Objects.requireNonNull(notificationDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                }
                mHandler.postDelayed(quotationRun, 0);
                break;
        }
        mDoingPayment = false;
    }

    private void crearTiquet(String title, String quotationId, ArrayList<Integer> aQuotations, ArrayList<String> aTitles, ArrayList<String> aServices, double importeTotal, Date hInicio, Date hFin) {

        // The analytics purchase event stores the ticket's title as item_id.
        Bundle params = new Bundle();
        // Logs a purchase event valued at the paid total in euros, naming the zone and the
        // service.
        params.putDouble("value", importeTotal);
        params.putString("currency", Currency.getInstance("EUR").toString());
        params.putString("item_name", getPoi().getNombre());
        params.putString("item_category", getServicio().getNombre());
        params.putString("item_id", title);
        params.putString("success", String.valueOf(true));
        getFirebaseAnalytics().logEvent("ecommerce_purchase", params);

        // The creation time in milliseconds is the ticket's first field; letStop is compared with
        // Integer.valueOf(1).equals so a null letStop gives false.
        Ticket tiket = new Ticket(System.currentTimeMillis(), isAvisos(), getPoi(), getPoisec(),
                importeTotal, hInicio, hFin, getServicio(), getVehiculo().getMatricula(),
                getVehiculo().getColor(), title, quotationId, getMdp().getMdp().getId(),
                Integer.valueOf(1).equals(getServicio().getLetStop()), aQuotations, aTitles, aServices);

        try {
            // Saves the ticket and records its notification choice under the ticket title; a
            // database error is only printed and the flow continues.
            getHelper().getTicketDao().create(tiket);
            ApplicationPreferences.getInstance().saveTicketAviso(tiket.getTitulo(), tiket.getAvisos());
        } catch (SQLException | IllegalStateException e) {
            e.printStackTrace();
        }

        // Notification and alarms are skipped when the user turned them off and in complaint mode.
        if (isAvisos() && !getCategorias().equals(RestClient.complaint_categories)) {
            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
            sdf.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
            String mensaje = "Caduca: " + sdf.format(hFin);

            String titulo = getServicio().getNombre() + " " + tiket.getVehiculoString() + " - " + getPoi().getNombre();

            NotificationManager alertNotification = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

            Intent notificationIntent = new Intent(PagoSare.this,
                    NotificacionInsertarService.class);
            notificationIntent.putExtra("tipo", "interna");
            notificationIntent.putExtra("poi", getPoi().getId());
            notificationIntent.putExtra("titulo", titulo);
            notificationIntent.putExtra("titid", tiket.getTitulo());
            notificationIntent.putExtra("mensaje", mensaje);

            // The current time as request code makes each pending intent distinct, so
            // FLAG_UPDATE_CURRENT does not overwrite an earlier ticket's intent.
            PendingIntent pendingIntent = PendingIntent.getService(
                    PagoSare.this, (int) (System.currentTimeMillis()),
                    notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

            Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(PagoSare.this, "notify_001").setContentIntent(pendingIntent).setColor(getResources().getColor(R.color.nivel_verde)).setSmallIcon(R.drawable.punto_verde_activo).setContentText(mensaje).setAutoCancel(true).setSound(notificationSound).setContentTitle(titulo);
            // From Android O the notification needs a channel, created here with the same id the
            // builder uses.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                String channelId = "notify_001";
                NotificationChannel channel = new NotificationChannel(channelId, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
                Objects.requireNonNull(alertNotification).createNotificationChannel(channel);
            }
            Notification notification = notificationBuilder.build();

            int idTiquet = tiket.get_id().intValue();
            // The quotation id, parsed as an int, serves as notification id and alarm id, with the
            // warning alarm 10 higher. Example: quotation "500" gives notification 500, end alarm
            // 500 and warning alarm 510, the warning firing time_tiquet_naranja milliseconds
            // before the end.
            int idalert = Integer.valueOf(tiket.getQuotationId());
            Objects.requireNonNull(alertNotification).notify(Integer.parseInt(tiket.getQuotationId()), notification);
            // First alarm warns before expiry, second one fires at expiry
            AlarmReciverZA.setAlarm(getPoi().getId(), idTiquet, titulo, tiket.get_id(), sdf.format(hFin), (hFin.getTime() - RestClient.time_tiquet_naranja), (idalert) + 10, AlarmReciverZA.AVISO, tiket.getTitulo());
            AlarmReciverZA.setAlarm(getPoi().getId(), idTiquet, titulo, tiket.get_id(), sdf.format(hFin), (hFin.getTime()), idalert, AlarmReciverZA.FIN, tiket.getTitulo());

        }
        // The detail screen opens whether or not the ticket was stored, and this screen closes.
        Intent detalle = new Intent(PagoSare.this, VistaDetalleTicket.class);
        detalle.putExtra("tique", tiket);
        startActivity(detalle);
        finish();
    }

    public boolean isAvisos() {
        return avisos;
    }

    public void setAvisos(boolean avisos) {
        this.avisos = avisos;
    }

    /**
     * Parses the category string into integer ids once and caches them for the route and zone
     * queries.
     */
    public List<Integer> getListacat() {
        if (listacat == null) {
            listacat = Funciones.strToListInteger(getCategorias());
        }
        return listacat;
    }

    public void setListacat(List<Integer> listacat) {
        this.listacat = listacat;
    }

    /**
     * Opens the profile on tab 2 and clears mMDPRefreshed so that the next onResume reloads the
     * payment method.
     */
    @Override
    public void addCard() {
        Intent intent = new Intent(PagoSare.this, MyProfileActivity.class);
        intent.putExtra("tab", 2);
        setMdpRefreshed(false);
        startActivity(intent);
    }

    public boolean isViewRefreshed() {
        return viewRefreshed;
    }

    public void setViewRefreshed(boolean viewRefreshed) {
        this.viewRefreshed = viewRefreshed;
    }

    public boolean isMDPRefreshed() {
        return mMDPRefreshed;
    }

    public void setMdpRefreshed(boolean mMDPRefreshed) {
        this.mMDPRefreshed = mMDPRefreshed;
    }

    /**
     * Loads the ticket whose id comes in the "tiquet" extra; an id of 0 is ignored.
     */
    public Ticket getTiquet() {
        if ((tiquet == null) && (getIntent().hasExtra("tiquet"))) {
            Long tiquet = getIntent().getLongExtra("tiquet", 0);
            if (tiquet != 0) {
                try {
                    this.tiquet = getHelper().getTicketDao().queryForId(tiquet);
                } catch (SQLException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }
        }
        return tiquet;
    }

    public void setTiquet(Ticket tiquet) {
        this.tiquet = tiquet;
    }

    @Override
    public void ActionOK(int mode) {
    }

    @Override
    public void ActionKO(int mode) {
    }

    @Override
    public void SubscriptionOK(ResultWs result, int resultado) {

    }

    @Override
    public void SubscriptionKO(ResultWs result, int resultado) {

    }

    @Override
    public void RechargeOK(ResultWs result, int resultado) {

    }

    @Override
    public void RechargeKO(ResultWs result, int resultado) {

    }

    public void setPoisec(Poi second) {
    }

    public Poi getPoisec() {
        return null;
    }

    /**
     * Same choice as setPoi makes for the service: the first prepaid link in booking mode, else
     * the first link for the zone.
     */
    public ServicioPoi getServiciopoi() {
        if (serviciopoi == null) {
            try {
                if (getPoi() != null) {
                    QueryBuilder<ServicioPoi, Integer> servicioPoiQueryBuilder = getHelper().getServicioPoiDao().queryBuilder();
                    servicioPoiQueryBuilder.where().eq("poi__id", poi.getId());
                    List<ServicioPoi> servicioPoiList = servicioPoiQueryBuilder.query();

                    if (getCategorias().equals(RestClient.booking_categories)) {
                        if (!servicioPoiList.isEmpty()) {
                            for (ServicioPoi sp : servicioPoiList) {
                                if (sp.getServicio().getPrepaid().equals(1)) {
                                    serviciopoi = sp;
                                    break;
                                }
                            }
                        }
                    } else {
                        if (!servicioPoiList.isEmpty()) {
                            serviciopoi = servicioPoiList.get(0);
                        }
                    }
                }
            } catch (SQLException | IllegalStateException e) {
                e.printStackTrace();
            }
        }
        return serviciopoi;
    }

    public void setServiciopoi(ServicioPoi serviciopoi) {
        this.serviciopoi = serviciopoi;
        // Refreshes the amount and time rows for the new link's service.
        showSelector();


    }

    /**
     * Shows the external-id field only when the service names one, using that name as hint.
     * Pressing Done with text re-quotes, since getTicket sends the value with the quotation, then
     * hides the keyboard.
     */
    private void refreshUserFields() {

        if ((getServicio().getIdExtern() == null) || getServicio().getIdExtern().isEmpty()) {
            getLinNumTicket().setVisibility(View.GONE);
        } else {

            getLinNumTicket().setVisibility(View.VISIBLE);
            EditText valorET = getLinNumTicket().findViewById(R.id.ticketet);

            valorET.setHint(getServicio().getIdExtern());

            valorET.setOnEditorActionListener((textView, actionId, keyEvent) -> {
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    if (!valorET.getText().toString().equalsIgnoreCase("")) {
                        mHandler.postDelayed(quotationRun, 0);
                    }

                    Utils.hideKeyboard(this);
                    valorET.clearFocus();

                    return true;
                }
                return false;
            });
        }
    }

    /**
     * Called from SelectZoneDialog: the value is stored so the next quotation does not reopen the
     * dialog, and the current quotation is requoted at the service maximum with that action.
     */
    @Override
    public void onActionSelected(String value) {

        actionValueSelected = true;
        actionValue = value;

        if (!isFinishing()) {
            mLoadingDialog.show();
        }

        new MiTareaServiceRequotation(getQuotation().get_id(), getServicio().getMax(), actionValue).execute();
    }

    /**
     * Asks the server to requote an existing quotation id, optionally with a chosen action. The
     * quotation is cleared before sending; -10 or any other negative code drops the chosen action,
     * -4 falls back to a full new quotation, and success stores the new quotation.
     */
    private class MiTareaServiceRequotation extends AsyncTask {

        int quotationId;
        String mSelectedActon;
        double importe;

        public MiTareaServiceRequotation(int quotationId, double importe,  String selectedAction) {
            this.quotationId = quotationId;
            this.mSelectedActon = selectedAction;
            this.importe = importe;
        }

        protected void onPreExecute() {
            setQuotation(null);
        }

        @Override
        protected void onPostExecute(Object result) {

            if (isActivityRunning() && !isCancelled()) {
                if (result instanceof ResultWs) {
                    ResultWs resultado = (ResultWs) result;
                    Log.e("LorsalixD", "MiTareaServiceRequote Response ErrorCode= " + resultado.getErrorCode());

                    if (resultado.getErrorCode() == -10) {
                        actionValueSelected = false;
                        actionValue = "";
                    } else if (resultado.getErrorCode() == -4) {
                        mHandler.postDelayed(quotationRun, 0);
                    } else if (resultado.getErrorCode() < 0) {
                        actionValueSelected = false;
                        actionValue = "";
                    } else {
                        Quotation quotation = (Quotation) resultado.getResultado();
                        setQuotation(quotation);

                        // When the new quotation's action has no name and it carries "extraText",
                        // the confirm screen opens directly, except for the max and min amount
                        // selector types; otherwise the chosen action is dropped.
                        if((quotation != null) && (quotation.getmAction() != null) && (quotation.getmAction().getName() == null) && (quotation.getExtraInfo().containsKey("extraText"))) {
                            if((getServicio().getSelectorType() != null) && !(getServicio().getSelectorType().equals(Servicio.SELECTOR_TYPE_IMPORTE_MAX)) && !(getServicio().getSelectorType().equals(Servicio.SELECTOR_TYPE_IMPORTE_MIN))){
                                showVistaConfirmarPago();
                            }
                        } else {
                            actionValueSelected = false;
                            actionValue = "";
                        }
                    }

                    if (!isFinishing()) {
                        mLoadingDialog.dismiss();
                    }

                }
            }
        }

        /**
         * Returns null when the screen is gone or the task was cancelled, which onPostExecute
         * ignores.
         */
        protected Object doInBackground(Object... params) {
            if (isActivityRunning() && !isCancelled()) {
                return RestClient.ServiceRequote(PagoSare.this, quotationId, importe,null, mSelectedActon, 0);
            } else {
                return null;
            }
        }
    }

    /**
     * Quotes one dependency of the zone's service, linked to the main quotation's id, and stores
     * the result at its position. When every position has a result the dependency rows are
     * redrawn; if one fails the rows stay hidden until the next main quotation.
     */
    private class MiTareaServiceQuotationAdditional extends AsyncTask {

        Poi poi;
        Servicio servicio;
        int position;
        Dependencie dependencie;
        Quotation fQuotation;

        public MiTareaServiceQuotationAdditional(Dependencie dep, int position, Quotation quotation) {
            dependencie = dep;
            this.position = position;
            fQuotation = quotation;
        }

        protected void onPreExecute() {
            servicio = dependencie.getDependencie();
        }

        @Override
        protected void onPostExecute(Object result) {

            if (isActivityRunning()) {

                if (result instanceof ResultWs) {
                    ResultWs resultado = (ResultWs) result;

                    if (resultado != null) {
                        if (resultado.getErrorCode() == -10) {
                            AlertDialog.Builder mensaje = new AlertDialog.Builder(
                                    PagoSare.this);

                            mensaje.setMessage(resultado.getErrorString());

                            // Moves to the next zone, or the previous one when at the end
                            mensaje.setPositiveButton(
                                    getString(R.string.aceptar),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int which) {

                                            try {
                                                List<Poi> pois = getHelper().getPoiDao().queryForAll();
                                                int posicion = pois.indexOf(getPoi());

                                                // Moves to the next zone in table order, or the
                                                // previous one when the current is last. Example:
                                                // with 5 zones and the current at index 4, index 3
                                                // is chosen; a single zone stays selected.
                                                if (posicion != -1 && posicion + 1 < pois.size()) {
                                                    setPoi(pois.get(posicion + 1));
                                                } else if (posicion != -1 && posicion != 0 && posicion - 1 < pois.size()) {
                                                    setPoi(pois.get(posicion - 1));
                                                }
                                            } catch (SQLException | IllegalStateException e) {
                                                e.printStackTrace();
                                            }

                                        }
                                    });

                            mensaje.show();

                        } else if (resultado.getErrorCode() >= 0) {

                            // A code of 500 is reported as a connection failure instead of being
                            // read as a quotation.
                            if (resultado.getErrorCode() == 500) {
                                Funciones.LanzarError(PagoSare.this, getString(R.string.fallo_conexion_1), 500, null);
                            } else {
                                Quotation quotation = (Quotation) resultado.getResultado();
                                getQuotationAditionalList().put(position, quotation);

                                // Redraws only once the map holds a quotation for every
                                // dependency.
                                if(getQuotationAditionalList().size() == getServiciopoi().getDependencies().size()){
                                    refreshDependences();
                                }

                            }
                        }
                    }
                }
            }
        }

        /**
         * Uses start and end when both are known, otherwise the amount with sub-zone 0 when there
         * is none. Only the dated request falls back to RestClient.deviceID when no vehicle is
         * set.
         */
        protected Object doInBackground(Object... params) {

            poi = getPoi();

            if (isActivityRunning()) {

                List<Dependencie> dependencies= new ArrayList<>(getServiciopoi().getDependencies());

                if (position < dependencies.size() && dependencies.get(position).getDependencie() != null) {
                    if ((getHInicio() != null) && (getHFin() != null)) {
                        return RestClient.ServiceQuotation(PagoSare.this, getHInicio(), getHFin(), dependencies.get(position).getDependencie().get_id(), null, (getVehiculo() == null) ? RestClient.deviceID : getVehiculo().getMatricula(), getPoi().getId(), (getPoisec() == null) ? 0 : getPoisec().getId(), getMdp().getMdp().getId(), null, fQuotation.get_id(), getCodigoDescuento());
                    } else if (getPoisec() == null) {
                        return RestClient.ServiceQuotation(PagoSare.this, dependencies.get(position).getDependencie().get_id(), getImporte(), getVehiculo().getMatricula(), getPoi().getId(), 0, getMdp().getMdp().getId(), null, fQuotation.get_id(), getCodigoDescuento());
                    } else {
                        return RestClient.ServiceQuotation(PagoSare.this, dependencies.get(position).getDependencie().get_id(), getImporte(), getVehiculo().getMatricula(), getPoi().getId(), getPoisec().getId(), getMdp().getMdp().getId(), null, fQuotation.get_id(), getCodigoDescuento());
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Requests the main quotation. pagar is true when started from the pay button for a service
     * without selector, which also shows the loading dialog and opens the confirm screen on
     * success.
     */
    private class MiTareaServiceQuotation extends AsyncTask {

        Poi poi;
        boolean pagar = false;

        public MiTareaServiceQuotation() {

        }

        public MiTareaServiceQuotation(boolean pagar) {
            this.pagar = pagar;
        }

        protected void onPreExecute() {

            findViewById(R.id.pagar_bt).setEnabled(true);

            if (!getServicio().getSelectorType().equals(Servicio.SELECTOR_TYPE_SIN_SELECTOR) || ((getServicio().getSelectorType().equals(Servicio.SELECTOR_TYPE_SIN_SELECTOR)) && pagar)) {
                if (getImporte().equals(getServicio().getMax())) {
                    servicio = getServicio();
                }

                if (getImporte().equals(getServicio().getMin())) {
                    servicio = getServicio();
                }

                // Removes a pending timer so it cannot cancel this task once it has started.
                mHandler.removeCallbacks(quotationRun);
            }

            if (isActivityRunning() && !isCancelled() && getServicio().getSelectorType().equals(Servicio.SELECTOR_TYPE_SIN_SELECTOR) && pagar) {
                mLoadingDialog.show();
            }

        }

        @Override
        protected void onPostExecute(Object result) {

            if (isActivityRunning() && !isCancelled() && (result instanceof ResultWs)) {

                ResultWs resultado = (ResultWs) result;

                if (isActivityRunning() && getServicio().getSelectorType().equals(Servicio.SELECTOR_TYPE_SIN_SELECTOR) && pagar) {
                    mLoadingDialog.dismiss();
                }

                Log.e("LorsalixD", "MiTareaServiceQuotation ErrorCode= " + resultado.getErrorCode());

                // Codes: -10 and other negatives except -4 show the server message and disable the
                // pay button on OK, -4 re-quotes at once, positive codes only show the message,
                // and 0 carries the quotation.
                if (resultado.getErrorCode() == -10) {
                    AlertDialog.Builder mensaje = new AlertDialog.Builder(PagoSare.this);
                    mensaje.setMessage(resultado.getErrorString());
                    mensaje.setPositiveButton(getString(R.string.aceptar), (dialog, which) -> findViewById(R.id.pagar_bt).setEnabled(false));
                    mensaje.show();
                } else if (resultado.getErrorCode() < 0) {
                    if (resultado.getErrorCode() == -4) {
                        mHandler.postDelayed(quotationRun, 0);
                    } else {
                        AlertDialog.Builder mensaje = new AlertDialog.Builder(
                                PagoSare.this);

                        mensaje.setMessage(resultado.getErrorString());

                        mensaje.setPositiveButton(
                                getString(R.string.aceptar),
                                (dialog, which) -> findViewById(R.id.pagar_bt).setEnabled(false));

                        mensaje.show();
                    }
                } else if (resultado.getErrorCode() > 0) {

                    AlertDialog.Builder mensaje = new AlertDialog.Builder(
                            PagoSare.this);

                    mensaje.setMessage(resultado.getErrorString());

                    mensaje.setPositiveButton(
                            getString(R.string.aceptar),
                            (dialog, which) -> {
                            });

                    mensaje.show();


                } else {

                    Quotation quotation = (Quotation) resultado.getResultado();

                    // A success without quotation is reported as a non-fatal crash with the
                    // request's ids and leaves the form without a price.
                    if (quotation == null) {
                        AnalyticsApplication.logNonFatalCrash("Null Quotation", RestClient.UID, getServicio().get_id(), getVehiculo().getMatricula(), String.valueOf(getPoi().getId()), getMdp().getMdp().getId());
                    } else {
                        Intent i = new Intent();
                        i.setAction(BROADCAS_QUOTATION);
                        i.putExtra("quotation", quotation);
                        sendBroadcast(i);

                        // Adopts the quotation's bounds; if the amount sat at the old service
                        // minimum it moves to the new one. Example: minimum 0.50, quotation
                        // minimum 0.60 and amount 0.50 give amount 0.60 and a service minimum of
                        // 0.60.
                        importeMax = quotation.getMaxAmount();
                        importeMin = quotation.getMinAmount();

                        if (getServicio().getMin() != importeMin) {
                            if (getImporte().doubleValue() == getServicio().getMin()) {
                                setImporte(importeMin);
                            }
                            getServicio().setMin(importeMin);
                        }

                        // An empty promo field resets the icon; otherwise the code counts as
                        // accepted only when the quotation has a positive discount and its
                        // "promo_code" extra equals the typed code, which is then saved, while a
                        // rejected code is cleared from preferences.
                        if(TextUtils.isEmpty(getEtCodigoDescuento().getText().toString())) {
                            getivCodigoDescuento().setImageResource(R.drawable.ic_edit_gray);
                            ApplicationPreferences.getInstance().saveUserPromoCode("");
                        } else {
                            if (quotation.getDiscount() > 0 && quotation.getExtraInfo() != null && quotation.getExtraInfo().containsKey("promo_code") && quotation.getExtraInfo().get("promo_code").getStringValue().equals(getEtCodigoDescuento().getText().toString())) {
                                getivCodigoDescuento().setImageResource(R.drawable.ic_check_ok);
                                ApplicationPreferences.getInstance().saveUserPromoCode(getEtCodigoDescuento().getText().toString());
                            } else {
                                getivCodigoDescuento().setImageResource(R.drawable.ic_check_ko);
                                ApplicationPreferences.getInstance().saveUserPromoCode("");
                            }
                        }

                        setQuotation(quotation);

                        // Clearing the lists first makes refreshDependences hide the rows until
                        // the new dependency quotes, started one per dependency below, have all
                        // arrived.
                        getQuotationAditionalList().clear();
                        getQuotationAditionalListChecked().clear();
                        refreshDependences();

                        int position = 0;
                        for (final Dependencie dep : getServiciopoi().getDependencies()) {
                            MiTareaServiceQuotationAdditional t = new MiTareaServiceQuotationAdditional(dep, position, quotation);
                            t.execute();
                            position++;
                        }

                        // Requests a new quotation five seconds before this one expires
                        if (isActivityRunning()
                                && (getServicio() != null)
                                && (getImporte() != null)
                                && (getVehiculo() != null)
                                && (getPoi() != null)
                                && (getMdp() != null)
                                && (quotation != null)
                                && (quotation.getExpire() - 5L) * 1000L > 1000L) {
                            // Example: an expiry of 60 seconds posts the next request after 55000
                            // ms; an expiry of 6 seconds or less gives 1000 ms or less and no
                            // timer is set.
                            mHandler.postDelayed(quotationRun, (quotation.getExpire() - 5L) * 1000L);
                        }


                        // A quotation asking for a "select" action opens the zone dialog unless a
                        // value was already chosen; otherwise, in pay mode, the confirm screen
                        // opens.
                        if ((quotation.getmAction() != null) && (quotation.getmAction().getName() != null) && quotation.getmAction().getName().equalsIgnoreCase("select") && !actionValueSelected) {

                            Action a = quotation.getmAction();
                            SelectZoneDialog selectZoneDialog = new SelectZoneDialog(PagoSare.this, a, PagoSare.this);
                            selectZoneDialog.show();
                            Objects.requireNonNull(selectZoneDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                            selectZoneDialog.getWindow().clearFlags(131080);


                        } else {

                            if (pagar) {
                                showVistaConfirmarPago();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Sends nothing while a payment runs or for a service without selector outside pay mode.
         * The date selector with both times known asks by time range; the others ask by amount,
         * with the ticket field and promo code, and 0 as related quotation id.
         */
        protected Object doInBackground(Object... params) {

            poi = getPoi();

            if (isActivityRunning() && !isCancelled() && !mDoingPayment && (!getServicio().getSelectorType().equals(Servicio.SELECTOR_TYPE_SIN_SELECTOR) || ((getServicio().getSelectorType().equals(Servicio.SELECTOR_TYPE_SIN_SELECTOR)) && pagar))) {

                if ((getHInicio() != null) && (getHFin() != null) && (getServicio() != null) && (getServicio().getSelectorType() != null) && (getServicio().getSelectorType().equals(Servicio.SELECTOR_TYPE_FECHA))) {

                    return RestClient.ServiceQuotation(PagoSare.this, getHInicio(), getHFin(), getServicio().get_id(), null, (getVehiculo() == null) ? RestClient.deviceID : getVehiculo().getMatricula(), getPoi().getId(), (getPoisec() == null) ? 0 : getPoisec().getId(), getMdp().getMdp().getId(), getTicket(),0, getCodigoDescuento());

                } else if (getPoisec() == null) {
                    return RestClient.ServiceQuotation(PagoSare.this, getServicio().get_id(), getImporte(), getVehiculo().getMatricula(), getPoi().getId(), 0, getMdp().getMdp().getId(), getTicket(), 0, getCodigoDescuento());
                } else {
                    return RestClient.ServiceQuotation(PagoSare.this, getServicio().get_id(), getImporte(), getVehiculo().getMatricula(), getPoi().getId(), getPoisec().getId(), getMdp().getMdp().getId(), getTicket(), 0, getCodigoDescuento());
                }

            } else {
                return null;
            }
        }
    }

    /**
     * Closes this screen when the registration flow broadcasts "finish_activity_pago_sare",
     * unregistering itself first.
     */
    BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals("finish_activity_pago_sare")) {
                try {
                    unregisterReceiver(broadcastReceiver);
                } catch (Exception e) {

                }
                finish();
            }
        }
    };


    /**
     * Rebuilds one row per dependency of the zone's service, showing its name and, when quoted,
     * its amount. The container is visible only when dependencies exist and at least one quotation
     * has arrived.
     */
    private void refreshDependences(){


        LinearLayout linearLayout = findViewById(R.id.dependenciesContainer);

        linearLayout.removeAllViews();

        if(!getServiciopoi().getDependencies().isEmpty()){

            if((getQuotationAditionalList() != null) && (!getQuotationAditionalList().isEmpty())){
                linearLayout.setVisibility(View.VISIBLE);


                LayoutInflater inflater = (LayoutInflater)this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);


                int position = 0;
                for (Dependencie dep: getServiciopoi().getDependencies()){
                    View rowView = inflater.inflate(R.layout.row_dependence, null);
                    ((TextView)rowView.findViewById(R.id.serviceTv)).setText(dep.getDependencie().getNombre());
                    DecimalFormat formatoDecimal = new DecimalFormat("0.00");

                    TextView importeTv = rowView.findViewById(R.id.importeTv);

                    if((getQuotationAditionalList().get(position)) != null){
                        importeTv.setText(formatoDecimal.format(getQuotationAditionalList().get(position).getAmount())+" €");
                    }

                    final int index = position;

                    // Checking a dependency adds its amount to the total, unchecking removes it
                    CheckBox checkBox = rowView.findViewById(R.id.checkbox);
                    checkBox.setOnCheckedChangeListener((compoundButton, isChecked) -> {

                        if(isChecked){
                            getQuotationAditionalListChecked().add(getQuotationAditionalList().get(index));

                            // Example: amount 3.00 and a dependency of 1.20 give 4.20 when ticked
                            // and 3.00 again when unticked; a null or zero amount is left
                            // unchanged, though the quotation is still added to or removed from
                            // the checked list.
                            if(getImporte() != null && getImporte() != 0){
                                setImporte(getImporte() + getQuotationAditionalList().get(index).getAmount());
                            }

                        } else {
                            getQuotationAditionalListChecked().remove(getQuotationAditionalList().get(index));

                            if(getImporte() != null && getImporte() != 0) {
                                setImporte(getImporte() - getQuotationAditionalList().get(index).getAmount());
                            }
                        }
                    });

                    linearLayout.addView(rowView);

                    position++;
                }
            } else {
                linearLayout.setVisibility(View.GONE);
            }

        } else {
            linearLayout.setVisibility(View.GONE);
        }
    }
}
