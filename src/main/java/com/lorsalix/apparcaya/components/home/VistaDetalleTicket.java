/*
 * Shows one parking ticket's details and lets the user stop it early or renew it. onCreate
 * resolves the ticket from the intent or the local database, fills in the date, amount, zone and
 * vehicle views, and starts a one-second loop that redraws the countdown and decides which of the
 * stop and renew buttons and hints are visible. Stopping takes two steps. MiTareaServiceQuotation
 * asks the web service for quotes for the ticket and its additional titles, then opens a
 * confirmation screen. On an OK result, MiTareaStop sends the stop request using the quotes kept
 * in ticketPulsado, quotationPulsado and additionalPulsado. A successful stop updates the stored
 * ticket, its alarms and its notification, then restarts this screen; otherwise
 * VistaReciboPagoStop is opened.
 */
package com.lorsalix.apparcaya.components.home;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.j256.ormlite.stmt.QueryBuilder;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.ActionBarActivity;
import com.lorsalix.apparcaya.components.home.Park.View.PagoSare;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.push.NotificacionInsertarService;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.Quotation;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;
import com.lorsalix.apparcaya.recursos.ServicioPoi;
import com.lorsalix.apparcaya.recursos.Ticket;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VistaDetalleTicket extends ActionBarActivity {
    /**
     * Each view field below starts null and is filled lazily by its getter on the first call, so
     * always read them through the getters rather than the fields.
     */
    TextView hInicioTv;
    TextView hFinTv;
    TextView matriculaTv;
    ImageView matriculaIv;
    TextView tarifaTv;
    TextView fechaInicioTv;
    TextView fechaFinTv;
    TextView caducaTv;
    TextView caducaLabelTv;
    TextView importeTv;
    View renovarLy;
    View pararLy;
    View renovarmsg;
    View pararmsg;
    /**
     * The ticket on show, set in onCreate from the "tique" extra or by getTiquet; later code
     * dereferences it without null checks.
     */
    Ticket ticket;
    /**
     * Shared by both AsyncTasks: each shows it in onPreExecute and dismisses it in onPostExecute.
     */
    private ProgressDialog dialog;
    /**
     * Set when the confirmation screen is launched and read back in onActivityResult, because the
     * AsyncTask that found these quotes is finished by then.
     */
    Ticket ticketPulsado;
    Quotation quotationPulsado;

    /**
     * Quotes for the ticket's additional titles, in the same order as
     * ticket.getTituloAdditionalId(); rebuilt on every stop attempt and handed to MiTareaStop.
     */
    ArrayList<Quotation> additionalPulsado;

    /**
     * Request codes that onActivityResult uses to tell the confirmation screen's result from the
     * receipt screen's.
     */
    private static int CONFIRMAR_REQUEST = 7;
    private static int RECIBO_REQUEST = 8;

    /**
     * Builds the whole screen from the ticket. Order matters: the ticket must be resolved before
     * any view is filled, and the countdown loop is started last so its first tick finds all views
     * populated.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.activity_detalle_ticket);

        // Created up front but not shown here; the AsyncTasks show and dismiss it.
        dialog = new ProgressDialog(this);
        dialog.setMessage("Cargando datos");
        dialog.setCancelable(false);

        // An intent with the action "BROADCAST_RESUME" is broadcast to the app on every creation
        // of this screen, including the restarts done after a stop.
        Intent i = new Intent();
        i.setAction("BROADCAST_RESUME");
        this.sendBroadcast(i);

        // The "tique" extra carries a serialized Ticket; when it is absent, getTiquet falls back
        // to a database lookup by the "idTitulo" extra. From here on, ticket must be non-null, so
        // one of the two extras has to resolve.
        if (getIntent().hasExtra("tique")) {
            ticket = (Ticket) getIntent().getSerializableExtra("tique");
        }

        getTiquet();

        try {
            // Looks up the zone/service link for this ticket. Its fixed flag together with an
            // equal start and end time is what switches the screen to a single date.
            QueryBuilder<ServicioPoi, Integer> query = getHelper().getServicioPoiDao().queryBuilder();
            query.where().eq("poi__id", ticket.getZona().getId()).and().eq("servicio__id", ticket.getServicio().get_id());
            List<ServicioPoi> listServicioPoi = query.query();

            if (!listServicioPoi.isEmpty()) {
                // Only the first matching row is consulted. With fixed equal to 1 and start equal
                // to end, the countdown and the end-time row are hidden and the start label reads
                // "Fecha".
                if (listServicioPoi.get(0).getFixed() == 1) {
                    if (ticket.getHinicio() != null && ticket.getHfin() != null && ticket.getHinicio().equals(ticket.getHfin())) {
                        findViewById(R.id.vista_tickets_caduca_ly).setVisibility(View.GONE);
                        findViewById(R.id.activity_detalle_ticket_fin_hora_ly).setVisibility(View.GONE);
                        ((TextView) findViewById(R.id.activity_detalle_ticket_inicio_hora_label_tv)).setText("Fecha");
                    }
                }
            }
        } catch (SQLException | IllegalStateException e) {
            // A query failure only skips the fixed-ticket layout change; the rest of the screen is
            // still built.
            e.printStackTrace();
        }

        // The countdown box is hidden for upcoming tickets and, below, whenever the device clock
        // is not set automatically. updateTimeRemaining still updates its text every second either
        // way.
        if (ticket.isProximo())
            findViewById(R.id.vista_tickets_caduca_ly).setVisibility(View.GONE);

        if (!Funciones.isTimeAutomatic(this)) {
            findViewById(R.id.vista_tickets_caduca_ly).setVisibility(View.GONE);
            //ocultar porq hay hora manual seleccionada
        }

        // Two decimals are always shown, for example 1.5 becomes "1.50 €"; the separator follows
        // the default locale.
        DecimalFormat format = new DecimalFormat("0.00");
        getImporteTv().setText(format.format(ticket.getImporte()) + " €");

        // Both formatters use RestClient.TIME_ZONE rather than the device zone, so the times shown
        // match the service's zone on any phone.
        SimpleDateFormat dateFormatFecha = new SimpleDateFormat("dd/MM/yyyy");
        dateFormatFecha.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
        SimpleDateFormat dateFormatHora = new SimpleDateFormat("HH:mm 'h'.");
        dateFormatHora.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));

        getFechaFin().setText(dateFormatFecha.format(ticket.getHfin()));
        getFechaInicio().setText(dateFormatFecha.format(ticket.getHinicio()));

        getHFin().setText(dateFormatHora.format(ticket.getHfin()));
        getHInicio().setText(dateFormatHora.format(ticket.getHinicio()));

        // The tariff line is the zone name, a dash, then the service name.
        getTarifa().setText(ticket.getZona().getNombre() + " - " + ticket.getServicio().getNombre());

        // getVehiculoColor must be non-null here because equals is called on it. Any colour name
        // not listed, including unknown ones, gets the same dot as "naranja".
        getMatricula().setText(ticket.getVehiculoString());
        if (ticket.getVehiculoColor().equals("rojo")) {
            getMatriculaIV().setImageDrawable(getResources().getDrawable(R.drawable.punto_rojo));
        } else if (ticket.getVehiculoColor().equals("azul")) {
            getMatriculaIV().setImageDrawable(getResources().getDrawable(R.drawable.punto_azul));
        } else if (ticket.getVehiculoColor().equals("negro")) {
            getMatriculaIV().setImageDrawable(getResources().getDrawable(R.drawable.punto_negro));
        } else if (ticket.getVehiculoColor().equals("gris")) {
            getMatriculaIV().setImageDrawable(getResources().getDrawable(R.drawable.punto_gris));
        } else if (ticket.getVehiculoColor().equals("naranja")) {
            getMatriculaIV().setImageDrawable(getResources().getDrawable(R.drawable.punto_naranja));
        } else if (ticket.getVehiculoColor().equals("amarillo")) {
            getMatriculaIV().setImageDrawable(getResources().getDrawable(R.drawable.punto_amarillo));
        } else if (ticket.getVehiculoColor().equals("verde")) {
            getMatriculaIV().setImageDrawable(getResources().getDrawable(R.drawable.punto_verde));
        } else if (ticket.getVehiculoColor().equals("blanco")) {
            getMatriculaIV().setImageDrawable(getResources().getDrawable(R.drawable.punto_blanco));
        } else {
            getMatriculaIV().setImageDrawable(getResources().getDrawable(R.drawable.punto_naranja));
        }

        // The stop button only starts the quote request; nothing is charged until the confirmation
        // screen returns OK and MiTareaStop runs.
        getParar().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MiTareaServiceQuotation cs = new MiTareaServiceQuotation(ticket);
                cs.execute();
            }
        });

        // The first draw happens immediately so the countdown is not blank for the first second.
        updateTimeRemaining(ticket.getHfin());
        final Handler handler = new Handler();
        // Self-rescheduling tick. Each run removes any pending copy of itself, redraws, and posts
        // itself again one second later. Once the activity is no longer running it stops
        // reposting, and the loop ends.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                handler.removeCallbacks(this); // Detener el handler.
                if (isActivityRunning()) {
                    updateTimeRemaining(ticket.getHfin());
                    handler.postDelayed(this, 1000);
                }
            }
        }, 1000);
    }


    /**
     * Returns the current ticket, loading it only when none was passed in. It queries the Ticket
     * table by the "titulo" column using the "idTitulo" extra and keeps the first match. With a
     * missing or empty id, no rows, or a query error, the ticket stays null.
     */
    public Ticket getTiquet() {
        if (ticket == null) {
            if (getIntent().hasExtra("idTitulo")) {
                String idTicket = getIntent().getStringExtra("idTitulo");
                Log.e("LorsalixDev", "id Ticket :" + idTicket);
                if ((idTicket != null) && (!idTicket.equalsIgnoreCase(""))) {
                    try {
                        List<Ticket> listTicket = getHelper().getTicketDao().queryForEq("titulo", idTicket);
                        if ((listTicket != null) && (listTicket.size() > 0)) {
                            ticket = listTicket.get(0);
                        }

                    } catch (SQLException | IllegalStateException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        // When the field is already set, it is returned unchanged and the database is not touched.
        return ticket;
    }


    /**
     * Same lazy lookup as the other getters: findViewById runs once, and the view is cached. A
     * setter replaces the cached view, and later getter calls return that replacement.
     */
    public View getRenovar() {
        if (renovarLy == null)
            renovarLy = findViewById(R.id.activity_detalle_ticket_renovar_bt);
        return renovarLy;
    }

    public void setRenovar(View renovarLy) {
        this.renovarLy = renovarLy;
    }


    public void setParar(View pararLy) {
        this.pararLy = pararLy;
    }

    public View getParar() {
        if (pararLy == null)
            pararLy = findViewById(R.id.activity_detalle_ticket_parar_bt);
        return pararLy;
    }

    public View getRenovarMsg() {
        if (renovarmsg == null)
            renovarmsg = findViewById(R.id.activity_detalle_ticket_renovar_msg);
        return renovarmsg;
    }

    public void setRenovarMsg(View renovarmsg) {
        this.renovarmsg = renovarmsg;
    }

    public void setPararMsg(View pararmsg) {
        this.pararmsg = pararmsg;
    }

    public View getPararMsg() {
        if (pararmsg == null)
            pararmsg = findViewById(R.id.activity_detalle_ticket_parar_msg);
        return pararmsg;
    }

    /**
     * @param matriculaIv the matriculaIv to set
     */
    public void setMatriculaIV(ImageView matriculaIv) {
        this.matriculaIv = matriculaIv;
    }

    /**
     * @return the matriculaIv
     */
    public ImageView getMatriculaIV() {
        if (matriculaIv == null)
            matriculaIv = findViewById(R.id.vista_tickets_vehiculo_color_iv);
        return matriculaIv;
    }

    /**
     * @return the hInicioTv
     */
    public TextView getHInicio() {
        if (hInicioTv == null)
            hInicioTv = findViewById(R.id.activity_detalle_ticket_inicio_hora_tv);
        return hInicioTv;
    }

    /**
     * @param hInicioTv the hInicioTv to set
     */
    public void setHInicio(TextView hInicioTv) {
        this.hInicioTv = hInicioTv;
    }

    /**
     * @return the hFinTv
     */
    public TextView getHFin() {
        if (hFinTv == null)
            hFinTv = findViewById(R.id.activity_detalle_ticket_fin_hora_tv);
        return hFinTv;
    }

    /**
     * @param hFinTv the hFinTv to set
     */
    public void setHIFin(TextView hFinTv) {
        this.hFinTv = hFinTv;
    }

    /**
     * @return the matriculaTv
     */
    public TextView getMatricula() {
        if (matriculaTv == null)
            matriculaTv = findViewById(R.id.vista_tickets_vehiculo_tv);
        return matriculaTv;
    }

    /**
     * @param matriculaTv the matriculaTv to set
     */
    public void setMatricula(TextView matriculaTv) {
        this.matriculaTv = matriculaTv;
    }

    /**
     * @return the tarifaTv
     */
    public TextView getTarifa() {
        if (tarifaTv == null)
            tarifaTv = findViewById(R.id.vista_tickets_nombre_tv);
        return tarifaTv;
    }

    /**
     * @param tarifaTv the tarifaTv to set
     */
    public void setTarifa(TextView tarifaTv) {
        this.tarifaTv = tarifaTv;
    }

    /**
     * @return the fechaInicioTv
     */
    public TextView getFechaInicio() {
        if (fechaInicioTv == null)
            fechaInicioTv = findViewById(R.id.activity_detalle_ticket_inicio_fecha_tv);
        return fechaInicioTv;
    }

    /**
     * @param fechaInicioTv the fechaInicioTv to set
     */
    public void setFechaInicio(TextView fechaInicioTv) {
        this.fechaInicioTv = fechaInicioTv;
    }

    /**
     * @return the fechaFinTv
     */
    public TextView getFechaFin() {
        if (fechaFinTv == null)
            fechaFinTv = findViewById(R.id.activity_detalle_ticket_fin_fecha_tv);
        return fechaFinTv;
    }

    /**
     * @param fechaFinTv the fechaFinTv to set
     */
    public void setFechaFin(TextView fechaFinTv) {
        this.fechaFinTv = fechaFinTv;
    }

    /**
     * @return the caducaTv
     */
    public TextView getCaducaTv() {
        if (caducaTv == null)
            caducaTv = findViewById(R.id.vista_tickets_caduca_tv);
        return caducaTv;
    }

    /**
     * @param caducaTv
     */
    public void setCaducaTv(TextView caducaTv) {
        this.caducaTv = caducaTv;
    }


    public void setCaducaLabelTv(TextView caducaLabelTv) {
        this.caducaLabelTv = caducaLabelTv;
    }

    /**
     * @return the caducaLabelTv
     */
    public TextView getCaducaLabelTv() {
        if (caducaLabelTv == null)
            caducaLabelTv = findViewById(R.id.vista_tickets_caduca_label_tv);
        return caducaLabelTv;
    }

    /**
     * @return the importeTv
     */
    public TextView getImporteTv() {
        if (importeTv == null)
            importeTv = findViewById(R.id.activity_detalle_ticket_importe_tv);
        return importeTv;
    }

    /**
     * @param importeTv the importeTv to set
     */
    public void setImporteTv(TextView importeTv) {
        this.importeTv = importeTv;
    }

    /**
     * Método para actualizar el tiempo restante
     */
    public void updateTimeRemaining(Date finicio) {
        // Redraws the countdown and the stop/renew controls. The Date passed in is the ticket's
        // end time (onCreate passes getHfin()). Nothing happens if the countdown view, that date
        // or the ticket is missing. Because this runs every second, the listeners and visibility
        // set here are reapplied on each tick.
        if (getCaducaTv() != null) {
            if (finicio != null) {
                if (ticket != null) {
                    // Milliseconds from now until the date passed in; zero or less takes the
                    // expired branch below.
                    long timeDiff = finicio.getTime() - System.currentTimeMillis();
                    if (timeDiff > 0) {
                        // Whole days come first, and the remainder under one day is split into
                        // h/m/s. For example, 90,061,000 ms gives days 1 and a remainder of
                        // 3,661,000 ms, so seconds 3661 % 60 = 1, minutes 61 % 60 = 1 and hours 1,
                        // shown as "1d 1h 1m 1s".
                        int days = (int) (timeDiff / (1000 * 60 * 60 * 24));
                        int seconds = (int) (timeDiff % (1000 * 60 * 60 * 24));
                        int minutes = seconds;
                        int hours = minutes;

                        seconds = (int) (seconds / (1000)) % 60;
                        minutes = (int) ((minutes / (1000 * 60)) % 60);
                        hours = (int) ((hours / (1000 * 60 * 60)) % 24);

                        // Under one day, the day part is dropped; for example, 3,725,000 ms shows
                        // "1h 2m 5s".
                        if (days == 0)
                            getCaducaTv().setText(String.format("%dh %dm %ds", hours, minutes, seconds));
                        else
                            getCaducaTv().setText(String.format("%dd %dh %dm %ds", days, hours, minutes, seconds));

                        // A ticket that can still be stopped shows only the stop button. This
                        // check comes before the onstreet check, so a stoppable onstreet ticket
                        // never shows renew while time remains.
                        if (ticket.getLetStop()) {
                            getRenovar().setVisibility(View.GONE);
                            getParar().setVisibility(View.VISIBLE);

                            // The hint stays visible until tapped once. The tap stores false under
                            // "PararMsg" in a per-app preferences file. apply updates the
                            // in-memory value at once, so the next one-second tick already reads
                            // false and keeps the hint hidden.
                            final SharedPreferences settings = getSharedPreferences(getPackageName() + "PararMsg", Context.MODE_PRIVATE);

                            if (settings.getBoolean("PararMsg", true)) {
                                getPararMsg().setVisibility(View.VISIBLE);

                                getPararMsg().setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putBoolean("PararMsg", false);
                                        editor.apply(); // lo guarda asincrono pero mas rapido

                                        getPararMsg().setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                getPararMsg().setVisibility(View.GONE);
                            }

                            // Only one hint can be visible at a time: the renew hint is hidden
                            // whenever the stop controls are shown.
                            getRenovarMsg().setVisibility(View.GONE);
                        }
                        // Mostrar el boton de renovar si el tique pertenece a onstreet
                        else if (Funciones.isCategory(RestClient.onstreet_categories, ticket.getZona())) {
                            // Renew is offered only for onstreet zones while time remains. If
                            // neither this nor the stop branch applies, both buttons keep whatever
                            // visibility they already had.
                            getRenovar().setVisibility(View.VISIBLE);
                            getParar().setVisibility(View.GONE);

                            getRenovar().setBackgroundDrawable(getResources().getDrawable(R.drawable.button_fondo));
                            // Opens PagoSare with the first category set (onstreet, offstreet,
                            // booking, complaint, in that order) that matches the zone, plus the
                            // ticket id. finish() runs even if none matched, so this screen closes
                            // in every case.
                            getRenovar().setOnClickListener(v -> {
                                if (Funciones.isCategory(RestClient.onstreet_categories, ticket.getZona())) {
                                    Intent i = new Intent(VistaDetalleTicket.this, PagoSare.class);
                                    i.putExtra("categories", RestClient.onstreet_categories);
                                    i.putExtra("tiquet", ticket.get_id());
                                    startActivity(i);
                                } else if (Funciones.isCategory(RestClient.offstreet_categories, ticket.getZona())) {
                                    Intent i = new Intent(VistaDetalleTicket.this, PagoSare.class);
                                    i.putExtra("categories", RestClient.offstreet_categories);
                                    i.putExtra("tiquet", ticket.get_id());
                                    startActivity(i);
                                } else if (Funciones.isCategory(RestClient.booking_categories, ticket.getZona())) {
                                    Intent i = new Intent(VistaDetalleTicket.this, PagoSare.class);
                                    i.putExtra("categories", RestClient.booking_categories);
                                    i.putExtra("tiquet", ticket.get_id());
                                    startActivity(i);
                                } else if (Funciones.isCategory(RestClient.complaint_categories, ticket.getZona())) {
                                    Intent i = new Intent(VistaDetalleTicket.this, PagoSare.class);
                                    i.putExtra("categories", RestClient.complaint_categories);
                                    i.putExtra("tiquet", ticket.get_id());
                                    startActivity(i);
                                }
                                finish();
                            });

                            // Works like the stop hint, but under the "RenovarMsg" file and key,
                            // so dismissing one hint does not dismiss the other.
                            final SharedPreferences settings = getSharedPreferences(getPackageName() + "RenovarMsg", Context.MODE_PRIVATE);

                            if (Boolean.valueOf(settings.getBoolean("RenovarMsg", true))) {
                                getRenovarMsg().setVisibility(View.VISIBLE);

                                getRenovarMsg().setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putBoolean("RenovarMsg", false);
                                        editor.apply();

                                        getRenovarMsg().setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                getRenovarMsg().setVisibility(View.GONE);
                            }

                            getPararMsg().setVisibility(View.GONE);
                        }

                        // When time remains, the label and countdown colours are reset on each
                        // tick, which also restores them if an earlier tick had drawn the finished
                        // state.
                        getCaducaTv().setTextColor(getResources().getColor(R.color.color_secundario));
                        getCaducaLabelTv().setText("Tiempo Restante");
                        getCaducaLabelTv().setTextColor(Color.parseColor("#5A5959"));
                    } else {
                        // Expired state: a zero countdown and a finished label drawn in the same
                        // colour. The stop button is hidden because there is no time left to stop.
                        getCaducaTv().setText("0h 00m 00s");
                        getCaducaTv().setTextColor(Color.parseColor("#C30016"));
                        getCaducaLabelTv().setText("¡Tique finalizado!");
                        getCaducaLabelTv().setTextColor(Color.parseColor("#C30016"));

                        getParar().setVisibility(View.GONE);

                        // Mostrar el boton de renovar si el tique pertenece a onstreet
                        if (Funciones.isCategory(RestClient.onstreet_categories, ticket.getZona())) {
                            // An expired onstreet ticket can still be renewed. The click handler
                            // and hint logic below are the same as in the time-remaining branch.
                            getRenovar().setVisibility(View.VISIBLE);

                            getRenovar().setBackgroundDrawable(getResources().getDrawable(R.drawable.button_fondo));

                            getRenovar().setOnClickListener(v -> {
                                if (Funciones.isCategory(RestClient.onstreet_categories, ticket.getZona())) {
                                    Intent i = new Intent(VistaDetalleTicket.this, PagoSare.class);
                                    i.putExtra("categories", RestClient.onstreet_categories);
                                    i.putExtra("tiquet", ticket.get_id());
                                    startActivity(i);
                                } else if (Funciones.isCategory(RestClient.offstreet_categories, ticket.getZona())) {
                                    Intent i = new Intent(VistaDetalleTicket.this, PagoSare.class);
                                    i.putExtra("categories", RestClient.offstreet_categories);
                                    i.putExtra("tiquet", ticket.get_id());
                                    startActivity(i);
                                } else if (Funciones.isCategory(RestClient.booking_categories, ticket.getZona())) {
                                    Intent i = new Intent(VistaDetalleTicket.this, PagoSare.class);
                                    i.putExtra("categories", RestClient.booking_categories);
                                    i.putExtra("tiquet", ticket.get_id());
                                    startActivity(i);
                                } else if (Funciones.isCategory(RestClient.complaint_categories, ticket.getZona())) {
                                    Intent i = new Intent(VistaDetalleTicket.this, PagoSare.class);
                                    i.putExtra("categories", RestClient.complaint_categories);
                                    i.putExtra("tiquet", ticket.get_id());
                                    startActivity(i);
                                }
                                finish();
                            });

                            final SharedPreferences settings = getSharedPreferences(getPackageName() + "RenovarMsg", Context.MODE_PRIVATE);

                            if (settings.getBoolean("RenovarMsg", true)) {
                                getRenovarMsg().setVisibility(View.VISIBLE);

                                getRenovarMsg().setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        SharedPreferences.Editor editor = settings.edit();
                                        editor.putBoolean("RenovarMsg", false);
                                        editor.apply();

                                        getRenovarMsg().setVisibility(View.GONE);
                                    }
                                });
                            } else {
                                getRenovarMsg().setVisibility(View.GONE);
                            }

                            // The stop hint is hidden alongside the renew controls so the two
                            // hints are never shown together.
                            getPararMsg().setVisibility(View.GONE);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles only RESULT_OK; cancelled or other results do nothing. An OK from the confirmation
     * screen starts the stop request with the kept quotes. An OK from the receipt screen restarts
     * this screen when its "resultado" is a non-negative number.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (resultCode) {
            case RESULT_OK:
                if (requestCode == CONFIRMAR_REQUEST) {
                    MiTareaStop ts = new MiTareaStop(ticketPulsado, quotationPulsado, additionalPulsado);
                    ts.execute("");
                }

                if (requestCode == RECIBO_REQUEST) {
                    // For RECIBO_REQUEST, data must be non-null with RESULT_OK. The string "null",
                    // or a negative value such as "-1", leaves this screen open.
                    String resultado = data.getStringExtra("resultado");
                    if (resultado != null) {
                        if (!resultado.equals("null") && Integer.parseInt(resultado) >= 0) {
                            finish();
                            // The screen is restarted with ticketPulsado, not the current ticket,
                            // so the new instance shows the ticket object that the quote request
                            // worked on.
                            Intent i = new Intent(VistaDetalleTicket.this, VistaDetalleTicket.class);
                            i.putExtra("tique", ticketPulsado);
                            startActivity(i);
                        }
                    }
                }
                break;
            case RESULT_CANCELED:
                break;
            default:
                break;
        }
    }

    /**
     * Sends the stop request for a confirmed quote. It runs after the confirmation screen returns
     * OK, builds the request from the ticket and its quotes, and on success updates the ticket
     * locally through updateTiquet.
     */
    private class MiTareaStop extends AsyncTask<String, Float, ResultWs> {
        /**
         * These fields shadow the activity's ticket and additionalPulsado; inside this class they
         * refer to the values passed to the constructor.
         */
        private Ticket ticket;
        private Quotation quotation;
        ArrayList<Quotation> additionalPulsado;
        private String resultado;
        private String mensaje;
        private String title;
        private String quotationId;

        public MiTareaStop(Ticket ticketSelecionado, Quotation quotationSelecionado, ArrayList<Quotation> additonalSelecionado) {
            ticket = ticketSelecionado;
            quotation = quotationSelecionado;
            additionalPulsado = additonalSelecionado;
        }

        /**
         * The dialog is shown only if it is not already visible, so a dialog left open by the
         * quote task is reused rather than shown twice.
         */
        protected void onPreExecute() {
            if (dialog != null) {
                if (!dialog.isShowing())
                    dialog.show();
            }
        }

        /**
         * Runs off the main thread. The query string holds the zone, service, Uri-encoded plate
         * and title, the quote id and the total amount, then optional extern id, location and
         * additional titles.
         */
        protected ResultWs doInBackground(String... urls) {
            String datos = RestClient.formarCadenaWS(VistaDetalleTicket.this);
            String ws = "?method=Service_Stop&Poi=" + ticket.getZona().getId() + "&Service=" + ticket.getServicio().get_id() +
                    "&registration_number=" + Uri.encode(ticket.getVehiculoString()) + "&Title=" + Uri.encode(ticket.getTitulo());

            String url_parse = ws + "&QuotationID=" + quotation.get_id();

            // The amount sent is the quote plus its commission; for example, 1.5 plus 0.25 sends
            // "&Amount=1.75".
            double importe = quotation.getAmount() + quotation.getComAmount();
            url_parse = url_parse + "&Amount=" + importe;

            // The extern id and the location id are appended only when the ticket has them.
            if (ticket.getNticket() != null) url_parse = url_parse + "&IDExtern=" + Uri.encode(ticket.getNticket());

            if (ticket.getUbicacion() != null) url_parse = url_parse + "&PoiSec=" + ticket.getUbicacion().getId();

            // Additional entries are sent as a URL-encoded JSON array in which element i pairs
            // additionalPulsado[i] with servicioAdditionalId[i]. For example, one extra title
            // yields [{"QuotationID":q,"Service":s,"Poi":p,"Amount":a}].
            if ((ticket.getTituloAdditionalId() != null) && (ticket.getTituloAdditionalId().length > 0)) {
                JSONArray additionalsarray = new JSONArray();

                int i = 0;

                // Entries are added only when there is one quote per additional title. If any
                // quote is missing, the array stays empty and "[]" is still sent as Additional.
                if (additionalPulsado.size() == ticket.getTituloAdditionalId().length) {
                    for (String id : ticket.getTituloAdditionalId()) {
                        try {
                            JSONObject object = new JSONObject();
                            object.put("QuotationID", additionalPulsado.get(i).get_id());
                            object.put("Service", ticket.getServicioAdditionalId()[i]);
                            object.put("Poi", ticket.getZona().getId());

                            importe = additionalPulsado.get(i).getAmount() + additionalPulsado.get(i).getComAmount();
                            object.put("Amount", importe);

                            additionalsarray.put(object);
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }

                        i++;
                    }
                }

                String additionals;
                try {
                    // URLEncoder, unlike Uri.encode above, turns spaces into "+"; the JSON text is
                    // encoded as a whole. If encoding throws, the Additional parameter is simply
                    // omitted.
                    additionals = URLEncoder.encode(additionalsarray.toString(), "utf-8");
                    url_parse = url_parse + "&Additional=" + additionals;
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            // The base address goes in front, and the string built by formarCadenaWS goes last.
            url_parse = "https://ws.parkingservice.example/" + url_parse + datos;
            ResultWs resultws = RestClient.Service_GetPay(VistaDetalleTicket.this, url_parse);

            return resultws;
        }

        @Override
        protected void onPostExecute(ResultWs resultws) {
            // Results that arrive after the activity has stopped running are dropped without any
            // UI or database change.
            if (isActivityRunning()) {
                if (resultws != null) {
                    try {
                        dialog.dismiss();
                        // The reply's "Response" and "Error" strings become resultado and mensaje.
                        // The Title values, the main one and then each additional one, are
                        // appended after them. Any missing key or null reply jumps to the catch
                        // block with resultado left null.
                        JSONObject obj = (JSONObject) resultws.getResultado();
                        Vector respuesta = new Vector();
                        respuesta.add(obj.getString("Response"));
                        respuesta.add(obj.getString("Error"));
                        if (obj.has("Title")) respuesta.add(obj.getJSONObject("Title").getString("Title"));
                        if (obj.has("Additional")) {
                            JSONArray additional = obj.getJSONArray("Additional");
                            for (int i = 0; i < additional.length(); i++) {
                                JSONObject title = (JSONObject) additional.get(i);
                                respuesta.add(title.getString("Title"));
                            }
                        }

                        resultado = ((String) respuesta.get(0));
                        mensaje = (String) respuesta.get(1);
                        // title and quotationId are set only when the reply carried at least one
                        // title.
                        if (respuesta.size() > 2) {
                            title = ((String) respuesta.get(2));
                            quotationId = "" + quotation.get_id();
                        }
                    } catch (NullPointerException | JSONException e) {
                        e.printStackTrace();
                    }

                    DecimalFormat df = new DecimalFormat("0.00");

                    if (quotation != null) {
                        // A missing, "null" or negative response opens the receipt screen. A
                        // numeric check like this one needs resultado to be an integer string when
                        // it is not "null".
                        if ((resultado == null) || resultado.equals("null") || ((resultado != null) && (Integer.parseInt(resultado) < 0))) {
                            Intent i = new Intent(VistaDetalleTicket.this, VistaReciboPagoStop.class);
                            // The receipt total adds every quote and commission. For example, main
                            // 1.50 + 0.25 and one additional 0.50 + 0.00 give "2.25".
                            double importe = quotation.getAmount() + quotation.getComAmount();

                            for (Quotation addquotation : additionalPulsado) {
                                importe = importe + addquotation.getAmount() + addquotation.getComAmount();
                            }
                            i.putExtra("importe", df.format(importe));

                            i.putExtra("mensaje", mensaje);
                            i.putExtra("resultado", resultado);
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
                            dateFormat.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
                            i.putExtra("hinicio", dateFormat.format(quotation.getStart()));
                            i.putExtra("hfin", dateFormat.format(quotation.getTimeOut()));
                            i.putExtra("zona", ticket.getZona().getNombre());
                            if (ticket.getUbicacion()!=null)
                                i.putExtra("ubicacion", ticket.getUbicacion().getNombre());
                            else
                                i.putExtra("ubicacion", "");
                            i.putExtra("servicio", ticket.getServicio().getNombre());
                            i.putExtra("vehiculo", ticket.getVehiculoString());
                            i.putExtra("letStop", true);
                            // The receipt's OK result comes back to onActivityResult under
                            // RECIBO_REQUEST.
                            startActivityForResult(i, RECIBO_REQUEST);
                        }
                    }
                    // A non-negative response means the stop was accepted, and the ticket is
                    // updated locally and the screen restarted.
                    if ((resultado != null) && !resultado.equals("null") && Integer.parseInt(resultado) >= 0) {
                        updateTiquet();
                    }
                }
            }
        }

        /**
         * Applies an accepted stop locally: the new end time and amount, the stop option turned
         * off, an analytics event, the saved row, and the alarms and notification rebuilt for the
         * new end. It finishes by restarting this screen with the updated ticket.
         */
        private void updateTiquet() {
            final String KEY_VALUE = "value";
            final String KEY_CURRENCY = "currency";
            final String KEY_ITEM_NAME = "item_name";
            final String KEY_ITEM_CATEGORY = "item_category";
            final String KEY_ITEM_ID = "item_id";
            final String KEY_SUCCESS = "success";

            String ubicacion = "";
            if (ticket.getUbicacion() != null) ubicacion = ticket.getUbicacion().getNombre();
            // The stored amount is the main quote plus commission only; the additional quotes are
            // not included.
            ticket.setHfin(quotation.getTimeOut());
            ticket.setImporte(quotation.getAmount() + quotation.getComAmount());
            ticket.setLetStop(false);

            // Enviar el evento ecommerce compra al detener el tique
            Bundle bundle = new Bundle();
            // The event is logged under "ecommerce_purchase". Its item name is the location name,
            // or "" when the ticket has no location.
            bundle.putDouble(KEY_VALUE, ticket.getImporte());
            bundle.putString(KEY_CURRENCY, String.valueOf(Currency.getInstance("EUR")));
            bundle.putString(KEY_ITEM_NAME, ubicacion);
            bundle.putString(KEY_ITEM_CATEGORY, ticket.getServicio().getNombre());
            bundle.putString(KEY_ITEM_ID, ticket.getTitulo());
            bundle.putString(KEY_SUCCESS, String.valueOf(true));

            getFirebaseAnalytics().logEvent("ecommerce_purchase", bundle);

            try {
                ticket.set_id(ticket.get_id());
                // createOrUpdate writes the changed end time, amount and stop flag to the local
                // Ticket table. A failure is only printed, and the alarms below are still updated.
                getHelper().getTicketDao().createOrUpdate(ticket);
            } catch (SQLException | IllegalStateException e) {
                e.printStackTrace();
            }

            // Alarms and notifications are touched only when reminders are enabled for this ticket
            // title. getQuotationId must parse as an int because it is used for the alarm ids.
            if (ApplicationPreferences.getInstance().getTicketAviso(ticket.getTitulo())) {
                int id = ticket.get_id().intValue();
                int quotationId = Integer.valueOf(ticket.getQuotationId());

                // The old alarms for this quote are cancelled first, so the alarms set below for
                // the new end time do not run alongside stale ones.
                AlarmReciverZA.cancelAlarms(quotationId);

                long when = System.currentTimeMillis(); // Hora de lanzamiento
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
                dateFormat.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));

                // The notification text shows the new end time in the service time zone; the title
                // combines service, plate and zone.
                String contentText = "Caduca: " + dateFormat.format(ticket.getHfin());
                String contentTitle = ticket.getServicio().getNombre() + " " + ticket.getVehiculoString() + " - " + ticket.getZona().getNombre();

                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

                Notification notification = new Notification(R.drawable.punto_verde_activo, contentText, when);

                // values[1] is the whole remaining time in minutes. For example, 2 h 05 min left
                // gives 125, and 65 min left gives 65.
                long timediff = ticket.getHfin().getTime() - System.currentTimeMillis();
                // Only values[1] is used below. Any difference of 1 ms or less leaves it at 0.
                int values[] = {0, 0, 0, 0};
                if (timediff > 1) {
                    // values[1] = minutes
                    values[1] = (int) (timediff / (1000 * 60));
                }

                // With more than 1 minute left, an alarm of type 2 is set for the
                // exact end time, using the quotation id as its id.
                if (values[1] > 1) {
                    Log.e("TERRA", "ALARMA FIN ACTUALIZADA");
                    AlarmReciverZA.setAlarm(ticket.getZona().getId(), id, contentTitle, ticket.get_id(), dateFormat.format(ticket.getHfin()), ticket.getHfin().getTime(), quotationId, AlarmReciverZA.FIN, ticket.getTitulo());
                }

                // The tiers follow the minutes left. With more than 10, a second AVISO alarm is
                // set for time_tiquet_naranja before the end, with id quotationId + 10 so it does
                // not collide with the end alarm, and a notification is posted. With 2 to 10
                // minutes left, only the notification is posted. With 1 minute or less, it is
                // cancelled. For example, 8 minutes gives the end alarm plus a notification
                // coloured nivel_naranja.
                if (values[1] > 10) {
                    AlarmReciverZA.setAlarm(ticket.getZona().getId(), id, contentTitle, ticket.get_id(), dateFormat.format(ticket.getHfin()), ticket.getHfin().getTime() - RestClient.time_tiquet_naranja, quotationId + 10, AlarmReciverZA.AVISO, ticket.getTitulo());

                    Intent i = new Intent(VistaDetalleTicket.this, NotificacionInsertarService.class);
                    i.putExtra("tipo", "interna");
                    i.putExtra("poi", ticket.getZona().getId());
                    i.putExtra("titulo", contentTitle);
                    i.putExtra("titid", ticket.getTitulo());
                    i.putExtra("mensaje", contentText);
                    // The current time cast to int serves as the request code, so each
                    // PendingIntent is distinct and does not overwrite another one for the same
                    // service.
                    PendingIntent pendingIntentCanc = PendingIntent.getService(VistaDetalleTicket.this, (int) System.currentTimeMillis(), i, PendingIntent.FLAG_UPDATE_CURRENT);

                    Uri sonido = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    String CHANNEL_ID = "notify_001"; // The id of the channel.

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(VistaDetalleTicket.this, CHANNEL_ID)
                                    .setContentIntent(pendingIntentCanc)
                                    .setColor(VistaDetalleTicket.this.getResources().getColor(R.color.nivel_verde))
                                    .setSmallIcon(R.drawable.punto_verde_activo)
                                    .setContentText(contentText).setAutoCancel(true)
                                    .setSound(sonido)
                                    .setContentTitle(contentTitle);

                    // On Android O and later, a notification is shown only if its channel exists,
                    // so the channel is created before notify.
                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
                        Objects.requireNonNull(notificationManager).createNotificationChannel(channel);
                    }

                    Notification mNotification = mBuilder.build();
                    // The notification id is the quote id, so posting again for the same ticket
                    // replaces its earlier notification instead of adding a new one.
                    Objects.requireNonNull(notificationManager).notify(Integer.parseInt(ticket.getQuotationId()), mNotification);
                } else if (values[1] > 1) {
                    // Between 2 and 10 minutes left, no AVISO alarm is set because that point has
                    // already passed; the notification is posted with the nivel_naranja colour.
                    Log.e("TERRA", "ACTUALIZO ALARMA VISIBLE NARANJA (-10MIN)");

                    Intent i = new Intent(VistaDetalleTicket.this, NotificacionInsertarService.class);
                    i.putExtra("tipo", "interna");
                    i.putExtra("poi", ticket.getZona().getId());
                    i.putExtra("titulo", contentTitle);
                    i.putExtra("titid", ticket.getTitulo());
                    i.putExtra("mensaje", contentText);
                    PendingIntent pendingIntentCanc = PendingIntent.getService(VistaDetalleTicket.this, (int) System.currentTimeMillis(), i, PendingIntent.FLAG_UPDATE_CURRENT);

                    Uri sonido = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    String CHANNEL_ID = "notify_001"; // The id of the channel.

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(VistaDetalleTicket.this, CHANNEL_ID)
                                    .setContentIntent(pendingIntentCanc)
                                    .setColor(VistaDetalleTicket.this.getResources().getColor(R.color.nivel_naranja))
                                    .setSmallIcon(R.drawable.punto_verde_activo)
                                    .setContentText(contentText).setAutoCancel(true)
                                    .setSound(sonido)
                                    .setContentTitle(contentTitle);

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
                        Objects.requireNonNull(notificationManager).createNotificationChannel(channel);
                    }

                    Notification mNotification = mBuilder.build();
                    Objects.requireNonNull(notificationManager).notify(Integer.parseInt(ticket.getQuotationId()), mNotification);
                } else {
                    // With 1 minute or less left, the notification for this quote id is removed.
                    Log.e("TERRA", "CANCELO ALARMA VISIBLE");

                    Intent i = new Intent(VistaDetalleTicket.this, NotificacionInsertarService.class);
                    i.putExtra("tipo", "interna");
                    i.putExtra("poi", ticket.getZona().getId());
                    i.putExtra("titulo", contentTitle);
                    i.putExtra("titid", ticket.getTitulo());
                    i.putExtra("mensaje", contentText);
                    PendingIntent pendingIntentCanc = PendingIntent.getService(VistaDetalleTicket.this, (int) System.currentTimeMillis(), i, PendingIntent.FLAG_UPDATE_CURRENT);

                    Uri sonido = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    String CHANNEL_ID = "notify_001"; // The id of the channel.

                    NotificationCompat.Builder mBuilder =
                            new NotificationCompat.Builder(VistaDetalleTicket.this, CHANNEL_ID)
                                    .setContentIntent(pendingIntentCanc)
                                    .setColor(VistaDetalleTicket.this.getResources().getColor(R.color.nivel_naranja))
                                    .setSmallIcon(R.drawable.punto_verde_activo)
                                    .setContentText(contentText).setAutoCancel(true)
                                    .setSound(sonido)
                                    .setContentTitle(contentTitle);

                    if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
                    }

                    Objects.requireNonNull(notificationManager).cancel(Integer.parseInt(ticket.getQuotationId()));
                }
            }

            // Restarting with the updated ticket makes onCreate redraw the screen from the new end
            // time and stop flag.
            finish();
            Intent i = new Intent(VistaDetalleTicket.this, VistaDetalleTicket.class);
            i.putExtra("tique", ticket);
            startActivity(i);
        }
    }

    /**
     * Fetches the quotes needed to stop the ticket, one for the main title and one for each
     * additional title. It then opens VistaConfirmarPagoStop with the totals and keeps the quotes
     * for onActivityResult.
     */
    private class MiTareaServiceQuotation extends AsyncTask {
        Ticket ticket;
        /**
         * Results for the additional titles, in the same order as ticket.getTituloAdditionalId().
         */
        ArrayList<ResultWs> aResultado;

        public MiTareaServiceQuotation(Ticket ticketSeleccionado) {
            ticket = ticketSeleccionado;
            aResultado = new ArrayList<ResultWs>();
        }

        /**
         * The dialog is shown only for a ticket that exists and a task that has not been
         * cancelled.
         */
        protected void onPreExecute() {
            if (!isCancelled() && ticket != null)
                dialog.show();
        }

        @Override
        protected Object doInBackground(Object... arg0) {
            // Returns null, so onPostExecute shows nothing, when the activity is gone, the task is
            // cancelled, or the ticket lacks start, end, zone or service.
            if (isActivityRunning()) {
                if (!isCancelled() && ticket.getHinicio() != null && ticket.getHfin() != null && ticket.getZona() != null && ticket.getServicio() != null) {

                    // The plate falls back to RestClient.deviceID when the ticket has none, and
                    // the location id falls back to 0.
                    ResultWs resultws = RestClient.ServiceQuotation(VistaDetalleTicket.this, ticket.getServicio().get_id(),
                            ticket.getQuotationId(), ticket.getTitulo(), (ticket.getVehiculoString() == null ? RestClient.deviceID : ticket.getVehiculoString()), ticket.getZona().getId(),
                            ticket.getUbicacion() == null ? 0 : ticket.getUbicacion().getId(), ticket.getMdp(), ticket.getNticket(), 0, null);

                    // Quotes for additional titles are requested only when the main quote
                    // succeeded. Each call passes the main quote's id where the main call passed
                    // 0.
                    if (resultws != null && resultws.getResultado() != null && resultws.getResultado() instanceof Quotation) {
                        Quotation quotation = (Quotation) resultws.getResultado();

                        if (quotation != null) {

                            int i = 0;

                            //Consultamos en el WS todos los additional de la quotation seleccioada
                            for (String additionalId : ticket.getTituloAdditionalId() == null ? new String[0] : ticket.getTituloAdditionalId()) {
                                // Index i matches each additional title to the service and quote
                                // ids at the same position, so those arrays must be at least as
                                // long as getTituloAdditionalId().
                                aResultado.add(RestClient.ServiceQuotation(VistaDetalleTicket.this, ticket.getServicioAdditionalId()[i],
                                        ticket.getQuotationAdditionalId()[i] + "", additionalId, (ticket.getVehiculoString() == null ? RestClient.deviceID : ticket.getVehiculoString()), ticket.getZona().getId(),
                                        ticket.getUbicacion() == null ? 0 : ticket.getUbicacion().getId(), ticket.getMdp(), ticket.getNticket(), quotation.get_id(), null));

                                i++;
                            }
                        }
                    }
                    // The main result is returned whether or not it holds a Quotation, so
                    // onPostExecute can show its error message.
                    return resultws;
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // The dialog is dismissed before any result check, so it also closes when nothing is
            // returned.
            if (isActivityRunning())
                dialog.dismiss();

            if (isActivityRunning() && (result instanceof ResultWs) && !isCancelled()) {
                ResultWs resultws = (ResultWs) result;
                if (resultws != null) {
                    // Any negative error code, -10 included, shows the service message and stops
                    // here with no confirmation screen.
                    if (resultws.getErrorCode() == -10) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VistaDetalleTicket.this);
                        alertDialogBuilder.setMessage(resultws.getErrorString());
                        alertDialogBuilder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        alertDialogBuilder.show();
                    } else if (resultws.getErrorCode() < 0) {
                        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VistaDetalleTicket.this);
                        alertDialogBuilder.setMessage(resultws.getErrorString());
                        alertDialogBuilder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface arg0, int arg1) {
                            }
                        });
                        alertDialogBuilder.show();
                    } else {
                        // Positive codes other than 2 and 3 show the message but still continue to
                        // confirmation; codes 0, 2 and 3 continue silently.
                        if (resultws.getErrorCode() > 0 && resultws.getErrorCode() != 2 && resultws.getErrorCode() != 3) {
                            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(VistaDetalleTicket.this);
                            alertDialogBuilder.setMessage(resultws.getErrorString());
                            alertDialogBuilder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface arg0, int arg1) {
                                }
                            });
                            alertDialogBuilder.show();
                        }

                        // On a non-negative code the result is cast to Quotation, so the service
                        // is expected to return a quote on that path.
                        Quotation quotation = (Quotation) resultws.getResultado();

                        if (quotation != null) {
                            Funciones.log("Quotation", "Resultado=" + quotation.toString());

                            Calendar cInicio = Calendar.getInstance();
                            cInicio.setTime(quotation.getStart());
                            Calendar cFin = Calendar.getInstance();
                            cFin.setTime(quotation.getTimeOut());

                            DecimalFormat df = new DecimalFormat("0.00");

                            // A fresh list replaces the previous attempt's quotes, so repeated
                            // stop taps do not pile up entries.
                            additionalPulsado = new ArrayList<>();

                            // Amounts and commissions are totalled separately. For example, main
                            // 1.50/0.10 plus one additional 0.50/0.05 shows "2.00" and "0.15".
                            Double importe = quotation.getAmount();
                            Double comision = quotation.getComAmount();

                            if (aResultado != null && !aResultado.isEmpty()) {
                                for (ResultWs rws : aResultado) {
                                    // Failed or non-quote additional results are skipped, which
                                    // leaves additionalPulsado shorter than the title list;
                                    // MiTareaStop then sends no additional entries.
                                    if ((rws != null) && (rws.getResultado()) != null && (rws.getResultado() instanceof Quotation)) {
                                        Quotation additionalQuotation = ((Quotation) rws.getResultado());

                                        if (quotation != null) {
                                            additionalPulsado.add(additionalQuotation);

                                            importe += additionalQuotation.getAmount();
                                            comision += additionalQuotation.getComAmount();
                                        }
                                    }
                                }
                            }

                            Intent i = new Intent(VistaDetalleTicket.this, VistaConfirmarPagoStop.class);
                            i.putExtra("importe", df.format(importe));
                            i.putExtra("comision", df.format(comision));
                            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
                            dateFormat.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
                            i.putExtra("hinicio", dateFormat.format(quotation.getStart()));
                            i.putExtra("hfin", dateFormat.format(quotation.getTimeOut()));
                            i.putExtra("zona", ticket.getZona().getNombre());
                            if (ticket.getUbicacion()!=null)
                                i.putExtra("ubicacion", ticket.getUbicacion().getNombre());
                            else
                                i.putExtra("ubicacion", "");
                            i.putExtra("servicio", ticket.getServicio().getNombre());
                            i.putExtra("vehiculo", ticket.getVehiculoString());
                            // The service amount shown adds the discount back onto the amount; for
                            // example, 1.50 with a 0.30 discount shows "1.80". The discount itself
                            // is passed unformatted.
                            i.putExtra("importeServicio", df.format(quotation.getAmount() + quotation.getDiscount()));
                            i.putExtra("importeDescuento", quotation.getDiscount());
                            i.putExtra("letStop", true);

                            // Optional extra lines come from the quote's extra info map: the
                            // tariff base amount, a reduction or surcharge with its vehicle type
                            // text, and a zone text.
                            if (quotation.getExtraInfo() != null && !quotation.getExtraInfo().isEmpty()) {
                                if (quotation.getExtraInfo().containsKey("tariffAmount"))  {
                                    i.putExtra("extraInfo", df.format(quotation.getExtraInfo().get("tariffAmount").getDoubleValue()) + " €");
                                    i.putExtra("extraInfoLabel", "Importe base");
                                }

                                // When "bonmlt" is present, "bonmltAmount" and "vehicleTypeText"
                                // must also be present, or requireNonNull throws.
                                if (quotation.getExtraInfo().containsKey("bonmlt")) {
                                    i.putExtra("extraInfoSecondary", df.format(Objects.requireNonNull(quotation.getExtraInfo().get("bonmltAmount")).getDoubleValue()) + " €");
                                    String signo = Objects.requireNonNull(quotation.getExtraInfo().get("bonmlt")).getStringValue();
                                    i.putExtra("extraInfoLabelSecondary", "Reducción / Recargo: " + signo + "\n" + Objects.requireNonNull(quotation.getExtraInfo().get("vehicleTypeText")).getStringValue());
                                }

                                if (quotation.getExtraInfo().containsKey("extraText"))
                                    i.putExtra("extraZoneSelected", Objects.requireNonNull(quotation.getExtraInfo().get("extraText")).getStringValue());
                            }

                            // The confirmation screen returns to onActivityResult under
                            // CONFIRMAR_REQUEST, which then starts MiTareaStop.
                            startActivityForResult(i, CONFIRMAR_REQUEST);
                            // These are set right after the launch call; the result is delivered
                            // later on the main thread, so they are already set when
                            // onActivityResult reads them.
                            ticketPulsado = ticket;
                            quotationPulsado = quotation;
                        }
                    }
                }
            }
        }
    }
}
