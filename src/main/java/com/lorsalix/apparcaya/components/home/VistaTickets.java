/*
 * Shows the user's parking tickets in a paged list with live countdowns, and runs the flow that
 * stops a running ticket early. Pages of ten tickets come from RestClient.ListTitles and are
 * written into the local ticket table, and the list is re-read from that table rather than taken
 * from the response. A one-second timer in the adapter refreshes the remaining time of every bound
 * row on the main thread, and onDestroy cancels it. Stopping goes from a quotation request, to a
 * confirmation screen, to a stop-and-pay request, and then either to a receipt screen on failure
 * or to a ticket update with alarms and a notification. The chosen ticket and quotations are held
 * in activity fields between those steps.
 */
package com.lorsalix.apparcaya.components.home;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.ActionBarActivity;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.push.NotificacionInsertarService;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.Quotation;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;
import com.lorsalix.apparcaya.recursos.Ticket;
import com.lorsalix.apparcaya.recursos.TicketItem;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.sql.SQLException;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Currency;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is also the list's item click listener, so tapping a non-header row opens the
 * ticket detail screen.
 */
public class VistaTickets extends ActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Resolved lazily by getLista, so code that needs the ListView goes through the getter.
     */
    private ListView lista;
    private TicketsAdapter adapter;
    /**
     * One shared progress dialog for page loads, quotation and stop requests; hide keeps it
     * reusable for the next page load, while the stop and quotation tasks dismiss it.
     */
    private ProgressDialog dialog;

    /**
     * Request code for the confirmation screen; a RESULT_OK from it starts the stop request in
     * onActivityResult.
     */
    private static int CONFIRMAR_REQUEST = 7;
    /**
     * Request code for the receipt screen shown when a stop request does not succeed.
     */
    private static int RECIBO_REQUEST = 8;

    /**
     * Ticket and quotation chosen in the last quotation request, kept here because the
     * confirmation screen's result arrives after that task has finished.
     */
    private Ticket ticketPulsado;
    private Quotation quotationPulsado;
    /**
     * Zero-based index of the last page requested; the pagination trigger in getView raises it
     * before each new request.
     */
    private int mNumPages;
    /**
     * Stays true while every page has come back full (ten tickets); the first short page ends
     * paging.
     */
    private boolean mExistMorePages = true;
    /**
     * True while a page request is running, so getView cannot start a second one for the same last
     * row.
     */
    private boolean mLoadingGetTitles = false;
    /**
     * Additional quotations bought together with the main one, rebuilt by each quotation request
     * and handed to the stop request.
     */
    private ArrayList<Quotation> additionalPulsado;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The dialog is built before any page request because the page task and reloadListTickets
        // hide it on completion.
        super.onCreate(savedInstanceState);
        setView(R.layout.activity_vista_tickets);
        Intent intent = new Intent();
        intent.setAction("BROADCAST_RESUME");
        sendBroadcast(intent);
        dialog = new ProgressDialog(VistaTickets.this);
        dialog.setMessage("Cargando datos");
        dialog.setCancelable(false);
        // Stored rows are shown at once, so the list is not empty while the first page is fetched.
        loadListTickets();

        // Paging state is reset before page 0 is requested, so the page task sees index 0 and
        // replaces the stored tickets.
        mExistMorePages = true;
        mNumPages = 0;
        new MiTareaListTitles(mNumPages).execute();

    }

    /**
     * Builds the adapter from every row of the local ticket table and wires it to the list; called
     * once, later refreshes go through reloadListTickets.
     */
    private void loadListTickets() {
        ArrayList<TicketItem> itemList = null;
        try {
            // The cast assumes TicketItem.fromTicket returns an ArrayList; a SQLException leaves
            // itemList null.
            itemList = (ArrayList<TicketItem>) TicketItem.fromTicket(getHelper().getTicketDao().queryForAll());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        // A null list is tolerated because the adapter's getCount returns 0 for it.
        adapter = new TicketsAdapter(this, android.R.layout.simple_list_item_1, itemList);
        // A cache color hint of 0 keeps the row background transparent while scrolling.
        getLista().setCacheColorHint(0);
        getLista().setOnItemClickListener(VistaTickets.this);
        getLista().setAdapter(adapter);
    }

    /**
     * Re-reads the whole ticket table after a page has been stored and swaps it into the existing
     * adapter, so the timer and the holders stay in place.
     */
    private void reloadListTickets() {
        ArrayList<TicketItem> itemList = null;
        try {
            itemList = (ArrayList<TicketItem>) TicketItem.fromTicket(getHelper().getTicketDao()
                    .queryForAll());

        } catch (SQLException e) {
            e.printStackTrace();
        }
        adapter.setElementos(itemList);
        adapter.notifyDataSetChanged();
        // Closes the dialog shown by the pagination trigger in getView.
        dialog.hide();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        // Without this the Timer thread keeps posting refresh runnables after the screen is gone.
        adapter.tmr.cancel();
        super.onDestroy();
    }

    public ListView getLista() {
        // Looked up on first use and cached.
        if (lista == null) lista = findViewById(R.id.vista_tickets_lv);
        return lista;
    }

    public void setLista(ListView lista) {
        this.lista = lista;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Only a confirmed or accepted result is acted on; a cancelled confirmation or receipt
        // changes nothing.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == CONFIRMAR_REQUEST) {
                // Uses the fields saved by the quotation task, since that task is gone by the time
                // the user confirms.
                new MiTareaStop(ticketPulsado, quotationPulsado, additionalPulsado).execute("");

            }
            if (requestCode == RECIBO_REQUEST) {
                // The receipt screen returns the stop result as a string; a value of 0 or more
                // closes this list and opens the detail screen for the stopped ticket.
                String resultado = intent.getStringExtra("resultado");
                if (resultado != null && !resultado.equals("null")) {
                    if (Integer.parseInt(resultado) >= 0) {
                        finish();
                        Intent detalle = new Intent(VistaTickets.this, VistaDetalleTicket.class);
                        detalle.putExtra("tique", ticketPulsado);
                        startActivity(detalle);
                    }
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        TicketItem pulsado = adapter.getItem(position);
        // Header rows carry no ticket, so taps on them are ignored.
        if (!pulsado.isHeader()) {
            Intent detalle = new Intent(VistaTickets.this, VistaDetalleTicket.class);
            detalle.putExtra("tique", pulsado.getTicket());
            startActivity(detalle);
        }
    }

    /**
     * Fetches one page of ten tickets, newest start first, stores it in the ticket table and
     * refreshes the list; page 0 replaces what was stored.
     */
    private class MiTareaListTitles extends AsyncTask<String, Float, ResultWs> {
        /**
         * Page index copied at creation, so a later change to mNumPages does not affect this
         * request.
         */
        private int numPage = 0;


        public MiTareaListTitles(int numPage) {
            this.numPage = numPage;
        }

        @Override
        protected void onPreExecute() {
            // Set before the request so the last-row check in getView does not start another page
            // meanwhile.
            mLoadingGetTitles = true;
        }

        protected ResultWs doInBackground(String... s) {
            // Page 2, for example, sends "&order=start_desc&NumItems=10&NumPage=2".
            String service = "&order=start_desc&NumItems=" + 10 + "&NumPage=" + numPage;
            return RestClient.ListTitles(VistaTickets.this, service);
        }

        protected void onPostExecute(ResultWs resultado) {
            // A page is only stored when the screen is still running and the service returned
            // error code 0.
            if (isActivityRunning() && resultado != null && resultado.getErrorCode() == 0) {
                try {
                    // The check reads the mNumPages field, which is 0 only before the pagination
                    // trigger has run; then all stored tickets are deleted before the fresh first
                    // page is written.
                    if (mNumPages == 0)
                        getHelper().getTicketDao().delete(getHelper().getTicketDao().queryForAll());


                    Collection<Ticket> titles = (Collection<Ticket>) resultado.getResultado();
                    // Seven tickets set this to false and stop paging; exactly ten on the final
                    // page cause one more request, whose empty result then sets it to false.
                    mExistMorePages = (titles.size() == 10);

                    // Later pages get ids after the rows already stored: with ten rows stored,
                    // page 1 tickets become ids 11 to 20, while page 0 keeps the ids sent by the
                    // service.
                    int count = getHelper().getTicketDao().queryForAll().size();
                    for (Ticket ticket : titles) {
                        if (numPage != 0) {
                            count++;
                            ticket.set_id((long) count);
                        }
                        // A ticket whose id already exists is left as stored, not overwritten.
                        getHelper().getTicketDao().createIfNotExists(ticket);
                    }

                    // Also hides the progress dialog.
                    reloadListTickets();
                    mLoadingGetTitles = false;

                } catch (Exception e) {
                    e.printStackTrace();
                    mLoadingGetTitles = false;
                    dialog.hide();
                }
            } else {
                // A failed page lets the next one be asked for, and its wait goes
                mLoadingGetTitles = false;
                dialog.hide();
            }

        }
    }

    /**
     * Row holder kept as the view's tag, so a recycled row reuses its looked-up views; time is the
     * ticket end date the timer counts down to.
     */
    private static class ViewElemento {
        TextView nombre;
        TextView caduca;
        TextView labelcaduca;
        TextView vehiculo;
        TextView matricula;
        View background;
        ImageButton stop;
        Date time;

        /**
         * Writes either a countdown or the end date into caduca; header holders have no caduca and
         * return at once.
         */
        public void updateTimeRemaining() {
            if (caduca == null || time == null)
                return;
            long timeDiff = time.getTime() - System.currentTimeMillis();

            // The countdown is used only when the end is at most 24 hours away and
            // Funciones.isTimeAutomatic reports true for the view's context.
            if (timeDiff <= 24 * 60 * 60 * 1000 && Funciones.isTimeAutomatic(caduca.getContext())) {
                if (timeDiff > 0) {
                    // For 3,725,000 ms left: 3,725,000 / 3,600,000 = 1 hour, 62 % 60 = 2 minutes,
                    // 3,725 % 60 = 5 seconds, giving "1h 2m 5s".
                    int hours = (int) ((timeDiff / (1000 * 60 * 60)) % 24);
                    int minutes = (int) ((timeDiff / (1000 * 60)) % 60);
                    int seconds = (int) (timeDiff / 1000) % 60;

                    caduca.setText(hours + "h " + minutes + "m " + seconds + "s");
                } else {
                    // An end that has already passed shows as a date, formatted in
                    // RestClient.TIME_ZONE.
                    SimpleDateFormat formatTime = new SimpleDateFormat("dd/MM/yyyy");
                    formatTime.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
                    caduca.setText(formatTime.format(time));
                }
            } else {
                // More than a day away, or device time not automatic, shows only the end date in
                // the service time zone.
                SimpleDateFormat formatTime = new SimpleDateFormat("dd/MM/yyyy");
                formatTime.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
                caduca.setText(formatTime.format(time));
            }
        }
    }

    /**
     * Adapter with separate header and ticket rows; it keeps its own list, registers every holder
     * it inflates, and refreshes all of them once a second.
     */
    public class TicketsAdapter extends ArrayAdapter<TicketItem> {
        /**
         * Read by getCount, getItem and getView instead of the superclass storage, so setElementos
         * can swap the whole list.
         */
        private List<TicketItem> elementos;
        private Context context;
        /**
         * Every holder ever inflated, never removed; it is shared with the timer runnable, so both
         * sides lock on it.
         */
        private List<ViewElemento> lstHolders = null;
        // Cancelled when the screen is destroyed
        private Timer tmr;
        private final static int TYPE_ITEM = 0;
        private final static int TYPE_SEPARATOR = 1;


        //Handler para ejecuciones futuras
        private Handler mHandler = new Handler();
        /**
         * Refreshes the countdown of every registered holder, skipped once the activity is no
         * longer running.
         */
        private Runnable updateRemainingTimeRunnable = new Runnable() {
            @Override
            public void run() {
                // Locked because getView adds holders to the same list.
                synchronized (lstHolders) {
                    for (ViewElemento viewElemnto : lstHolders) {
                        if (isActivityRunning()) viewElemnto.updateTimeRemaining();
                    }
                }
            }
        };

        public TicketsAdapter(Context context, int textViewResourceId, ArrayList<TicketItem> elementos) {
            // The superclass also receives the list, but counting and lookup go through the
            // overrides below.
            super(context, textViewResourceId, elementos);
            this.elementos = elementos;
            this.context = context;
            lstHolders = new ArrayList<>();
            // The countdown starts as soon as the adapter exists, before any row is bound.
            startUpdateTimer();
        }

        /**
         * First run after one second, then every second, each run handing the refresh to the
         * main-thread handler.
         */
        private void startUpdateTimer() {
            tmr = new Timer();
            tmr.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Timer runs on its own thread, so view updates are posted to the handler
                    // instead of done here.
                    mHandler.post(updateRemainingTimeRunnable);
                }
            }, 1000, 1000);
        }

        @Override
        public int getCount() {
            // A null list, left by a failed table read, counts as empty.
            return (elementos != null) ? elementos.size() : 0;
        }

        public List<TicketItem> getElementos() {
            return elementos;
        }

        public void setElementos(List<TicketItem> elementos) {
            // Replacing the list and notifying makes the ListView call getView again for the new
            // rows.
            this.elementos = elementos;
            notifyDataSetChanged();
        }

        /**
         * Two view types let the ListView recycle header rows only as headers and ticket rows only
         * as ticket rows, so the holder in a recycled view always matches the row type.
         */
        public int getViewTypeCount() {
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            // Header items use the separator layout; every other item uses the ticket layout.
            return elementos.get(position).isHeader() ? TYPE_SEPARATOR : TYPE_ITEM;
        }

        /**
         * Inflates or reuses the row for its type, binds the ticket's zone, vehicle, stop button,
         * colours, countdown and label, and starts the next page load when the last row is bound.
         */
        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            View v = convertView;
            final TicketItem elemento = elementos.get(position);
            int type = getItemViewType(position);
            ViewElemento viewElemento = null;
            //Creación de la celda del adapter
            if (v == null) {
                LayoutInflater vi = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                viewElemento = new ViewElemento();
                // Header rows only look up their title view, so the ticket fields of their holder
                // stay null.
                switch (type) {
                    case TYPE_ITEM:
                        v = vi.inflate(R.layout.vista_tickets_item, null);
                        viewElemento.nombre = v.findViewById(R.id.vista_tickets_nombre_tv);
                        viewElemento.caduca = v.findViewById(R.id.vista_tickets_caduca_tv);
                        viewElemento.vehiculo = v.findViewById(R.id.vista_tickets_vehiculo_tv);
                        viewElemento.matricula = v.findViewById(R.id.vista_tickets_matricula_tv);
                        viewElemento.labelcaduca = v.findViewById(R.id.vista_tickets_caduca_label_tv);
                        viewElemento.stop = v.findViewById(R.id.vista_tickets_stop_bt);
                        viewElemento.background = v.findViewById(R.id.vista_tickets_background);
                        break;
                    case TYPE_SEPARATOR:
                        v = vi.inflate(R.layout.vista_tickets_header, null);
                        viewElemento.nombre = v.findViewById(R.id.vista_tickets_header_tv);
                        break;
                }

                // Registering the new holder lets the timer refresh its countdown every second.
                synchronized (lstHolders) {
                    lstHolders.add(viewElemento);
                }
                v.setTag(viewElemento);
            } else {
                //Si el elemento ya existe lo recuperamos de los tags
                viewElemento = (ViewElemento) v.getTag();
            }

            switch (type) {
                case TYPE_ITEM:
                    //Si el elemento es básico, se añade normalmente
                    final Ticket elem = elemento.getTicket();
                    // A ticket row without a ticket is left as inflated or recycled, and does not
                    // trigger paging.
                    if (elem != null) {
                        if (elem.getVehiculoString() != null) {
                            viewElemento.matricula.setText(elem.getVehiculoString());
                        }

                        // The title reads "zone" or "zone - service" when the ticket has a
                        // service.
                        if (elem.getZona() != null) {
                            if (elem.getServicio() == null)
                                viewElemento.nombre.setText(elem.getZona().getNombre());
                            else
                                viewElemento.nombre.setText(elem.getZona().getNombre() + " - " + elem.getServicio().getNombre());
                        }

                        // The stop button appears only when the ticket allows stopping; its tap
                        // starts a quotation for this ticket.
                        if (elem.getLetStop().equals(true)) {
                            viewElemento.stop.setVisibility(View.VISIBLE);
                            viewElemento.stop.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View arg0) {
                                    new MiTareaServiceQuotation(elem).execute();
                                }
                            });
                        } else {
                            viewElemento.stop.setVisibility(View.GONE);
                        }

                        // Active tickets use the app colours; others use the fixed colour #6E6E6E
                        // on every text field.
                        if (elem.isActivo()) {
                            viewElemento.nombre.setTextColor(VistaTickets.this.getResources().getColor(R.color.color_app));
                            viewElemento.caduca.setTextColor(VistaTickets.this.getResources().getColor(R.color.color_secundario));
                            viewElemento.vehiculo.setTextColor(VistaTickets.this.getResources().getColor(R.color.color_app));
                            viewElemento.matricula.setTextColor(VistaTickets.this.getResources().getColor(R.color.color_app));

                        } else {
                            viewElemento.nombre.setTextColor(Color.parseColor("#6E6E6E"));
                            viewElemento.caduca.setTextColor(Color.parseColor("#6E6E6E"));
                            viewElemento.vehiculo.setTextColor(Color.parseColor("#6E6E6E"));
                            viewElemento.matricula.setTextColor(Color.parseColor("#6E6E6E"));
                        }

                        // Tapping the row body opens the detail screen for this ticket.
                        viewElemento.background.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                Intent contacto = new Intent(VistaTickets.this, VistaDetalleTicket.class);
                                contacto.putExtra("tique", elem);
                                startActivity(contacto);
                            }
                        });

                        if (elem.getHfin() != null) {
                            // Storing the end date in the holder is what lets the timer keep this
                            // row's countdown moving after binding.
                            viewElemento.time = elem.getHfin();
                            viewElemento.updateTimeRemaining();
                            // Active tickets more than a day from their end get "HASTA LA FECHA",
                            // closer ones "TIEMPO RESTANTE"; inactive tickets get "EN LA FECHA".
                            if (elem.isActivo()) {
                                long timeDiff = elem.getHfin().getTime() - System.currentTimeMillis();
                                if (timeDiff > 24 * 60 * 60 * 1000)
                                    viewElemento.labelcaduca.setText("HASTA LA FECHA");
                                else
                                    viewElemento.labelcaduca.setText("TIEMPO RESTANTE");
                            } else {
                                viewElemento.labelcaduca.setText("EN LA FECHA");
                            }

                            // Oculta el botón parar si el tique ya ha caducado
                            if (System.currentTimeMillis() > elem.getHfin().getTime())
                                viewElemento.stop.setVisibility(View.GONE);
                        }


                        // Binding the last row while more pages exist starts the next page load.
                        // mLoadingGetTitles blocks a second request while one is running, because
                        // getView can bind the last row many times during scrolling.
                        if (mExistMorePages && !mLoadingGetTitles && (elementos.size() - 1) == position) {
                            // The dialog shown here is hidden by reloadListTickets or by the page
                            // task's failure branches.
                            dialog.show();
                            // The index is raised before the task is built, so the task asks for
                            // the new page and the later page-0 check in the task sees a non-zero
                            // value.
                            mNumPages += 1;
                            new MiTareaListTitles(mNumPages).execute();
                        }
                    }
                    break;
                case TYPE_SEPARATOR:
                    //Si es un separador de fecha se añade con su formato característico
                    viewElemento.nombre.setText(elemento.getTitle());
                    break;
            }
            return v;
        }


        @Override
        public TicketItem getItem(int position) {
            // Reads the adapter's own list, matching getCount, so positions stay valid after
            // setElementos.
            return elementos.get(position);
        }

    }

    /**
     * Returns the first payment-method row whose "interno" column is true, or null when none
     * exists or the query throws.
     */
    public MDPUsuario getMdpUsuario() {
        Log.e("DEBUG", "getMdpUsuario ***");
        MDPUsuario mdp = null;
        try {
            List<MDPUsuario> lMdp = getHelper().getMDPUsuarioDao().queryForEq("interno", true);
            if (!lMdp.isEmpty()) mdp = lMdp.get(0);
        } catch (SQLException e1) {
            Log.e("", "");
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        return mdp;
    }

    /**
     * Sends the stop-and-pay request for a ticket with its confirmed quotation and additional
     * quotations, then shows a receipt on failure or updates the ticket on success.
     */
    private class MiTareaStop extends AsyncTask<String, Float, ResultWs> {
        private Ticket ticket;
        private Quotation quotation;
        private String resultado;
        private String mensaje;
        private String title;
        private String quotationId;

        /**
         * Passed in explicitly, so this task keeps the list it was started with even if a new
         * quotation request rebuilds the activity field.
         */
        ArrayList<Quotation> additionalPulsado;


        public MiTareaStop(Ticket ticket, Quotation quotation, ArrayList<Quotation> additionalPulsado) {
            this.ticket = ticket;
            this.quotation = quotation;
            this.additionalPulsado = additionalPulsado;

        }

        /**
         * Shows the shared dialog unless a page load already has it showing.
         */
        protected void onPreExecute() {
            if (dialog != null) {
                if (!dialog.isShowing()) dialog.show();
            }
        }

        protected ResultWs doInBackground(String... s) {
            // Device and session values added to the end of the request URL.
            String wsInfo = RestClient.formarCadenaWS(VistaTickets.this);
            // Zone, service, vehicle and title identify the ticket being stopped; vehicle and
            // title are URL-encoded.
            String params = "?method=Service_Stop&Poi=" + ticket.getZona().getId() + "&Service=" + ticket.getServicio().get_id() + "&registration_number=" + Uri.encode(ticket.getVehiculoString()) + "&Title=" + Uri.encode(ticket.getTitulo());

            // The amount sent includes the commission: 2.00 plus 0.25 is sent as 2.25.
            params += "&QuotationID=" + quotation.get_id() + "&Amount=" + (quotation.getAmount() + quotation.getComAmount());
            if (ticket.getNticket() != null) params += "&IDExtern=" + Uri.encode(ticket.getNticket());

            if (ticket.getUbicacion() != null) {
                params += "&PoiSec=" + ticket.getUbicacion().getId();
            }

            // Additional services are sent as a JSON array, one object per additional title.
            if ((ticket.getTituloAdditionalId() != null) && (ticket.getTituloAdditionalId().length > 0)) {
                JSONArray jsonArray = new JSONArray();
                JSONObject jsonObject;
                // Objects are added only when there is one additional quotation per additional
                // title; when the counts differ an empty array is sent.
                if (additionalPulsado.size() == ticket.getTituloAdditionalId().length) {
                    int count = 0;
                    // count walks additionalPulsado and getServicioAdditionalId in step with the
                    // title ids.
                    for (Object additionalId : ticket.getTituloAdditionalId()) {
                        try {
                            jsonObject = new JSONObject();
                            jsonObject.put("QuotationID", additionalPulsado.get(count).get_id());
                            jsonObject.put("Service", ticket.getServicioAdditionalId()[count]);
                            jsonObject.put("Poi", ticket.getZona().getId());
                            jsonObject.put("Amount", additionalPulsado.get(count).getAmount() + additionalPulsado.get(count).getComAmount());
                            jsonArray.put(jsonObject);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        ++count;
                    }
                }

                String jsonString = jsonArray.toString();
                try {
                    // The JSON is URL-encoded as UTF-8 so its brackets and quotes survive the
                    // query string.
                    params += "&Additional=" + URLEncoder.encode(jsonString, "utf-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }

            String url = "https://api.example/" + params + wsInfo;
            return RestClient.Service_GetPay(VistaTickets.this, url);
        }

        /**
         * Reads the response into Response, Error and any titles, then chooses between the receipt
         * screen and the ticket update.
         */
        protected void onPostExecute(ResultWs resultado) {
            if (isActivityRunning() && resultado != null) {
                try {
                    dialog.dismiss();
                    JSONObject json = (JSONObject) resultado.getResultado();
                    // Holds Response, then Error, then the main title when present, then one title
                    // per additional service.
                    Vector<String> resultadoWS = new Vector<String>();
                    resultadoWS.add(json.getString("Response"));
                    resultadoWS.add(json.getString("Error"));
                    if (json.has("Title"))
                        resultadoWS.add(json.getJSONObject("Title").getString("Title"));
                    if (json.has("Additional")) {
                        JSONArray jsonArray = json.getJSONArray("Additional");
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject jsonObject = (JSONObject) jsonArray.get(i);
                            resultadoWS.add(jsonObject.getString("Title"));
                        }
                    }
                    this.resultado = resultadoWS.get(0);
                    this.mensaje = resultadoWS.get(1);

                    // A title in the response means the service issued the stop, so the quotation
                    // id is kept alongside it.
                    if (resultadoWS.size() > 2) {
                        this.title = resultadoWS.get(2);
                        this.quotationId = quotation.get_id() + "";
                    }

                } catch (NullPointerException | JSONException e) {
                    e.printStackTrace();
                }
                DecimalFormat df = new DecimalFormat("0.00");

                if (quotation != null) {
                    // A null, "null" or negative Response, for example "-3", opens the receipt
                    // screen with the error message.
                    if (this.resultado == null || this.resultado.equals("null") || Integer.parseInt(this.resultado) < 0) {
                        Intent recibo = new Intent(VistaTickets.this, VistaReciboPagoStop.class);
                        // The receipt total sums amount and commission of the main and every
                        // additional quotation: 2.00 + 0.25 + 0.50 + 0.05 shows "2.80".
                        double importeTotal = (quotation.getAmount() + quotation.getComAmount());
                        for (Quotation additionalQuotation : additionalPulsado) {
                            importeTotal = importeTotal + (additionalQuotation.getAmount() + additionalQuotation.getComAmount());
                        }
                        recibo.putExtra("importe", df.format(importeTotal));
                        recibo.putExtra("mensaje", mensaje);
                        recibo.putExtra("resultado", this.resultado);
                        SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
                        sdf.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
                        recibo.putExtra("hinicio", sdf.format(quotation.getStart()));
                        recibo.putExtra("hfin", sdf.format(quotation.getTimeOut()));
                        recibo.putExtra("zona", ticket.getZona().getNombre());
                        if (ticket.getUbicacion() != null)
                            recibo.putExtra("ubicacion", ticket.getUbicacion().getNombre());
                        else recibo.putExtra("ubicacion", "");
                        recibo.putExtra("servicio", ticket.getServicio().getNombre());
                        recibo.putExtra("vehiculo", ticket.getVehiculoString());
                        recibo.putExtra("letStop", true);
                        // The receipt's result comes back to onActivityResult under
                        // RECIBO_REQUEST.
                        startActivityForResult(recibo, RECIBO_REQUEST);
                    }
                }
                // A Response of 0 or more counts as success and updates the stored ticket.
                if (this.resultado != null && !this.resultado.equals("null")) {
                    if (Integer.parseInt(this.resultado) >= 0) updateTiquet();
                }
            }
        }

        /**
         * Applies a successful stop to the ticket, saves it, reports the purchase to analytics,
         * resets alarms and the notification when alerts are on, then opens the detail screen and
         * closes this list.
         */
        private void updateTiquet() {
            String ubic = "";
            if (ticket.getUbicacion() != null) ubic = ticket.getUbicacion().getNombre();

            // The ticket takes the quotation's end time and amount with commission, and stops
            // offering the stop button.
            ticket.setHfin(quotation.getTimeOut());
            ticket.setImporte(quotation.getAmount() + quotation.getComAmount());
            ticket.setLetStop(false);

            //Report purchase
            Bundle params = new Bundle();
            params.putDouble("value", ticket.getImporte());
            // Currency.toString gives the ISO code, so "EUR" is sent.
            params.putString("currency", String.valueOf(Currency.getInstance("EUR")));
            params.putString("item_name", ubic);
            params.putString("item_category", ticket.getServicio().getNombre());
            params.putString("item_id", ticket.getTitulo());
            params.putString("success", String.valueOf(true));
            getFirebaseAnalytics().logEvent("ecommerce_purchase", params);

            try {
                ticket.set_id(ticket.get_id());
                // Saving with the same id replaces the stored row, so the list and detail show the
                // new end time.
                getHelper().getTicketDao().createOrUpdate(ticket);

            } catch (SQLException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }

            ApplicationPreferences ap = ApplicationPreferences.getInstance();
            // Alarms and the notification are changed only when alerts are enabled for this
            // ticket's title.
            if (ap.getTicketAviso(ticket.getTitulo())) {
                int id = ticket.get_id().intValue();
                //cancelamos las anteriores
                int gcmId = Integer.valueOf(ticket.getQuotationId());
                AlarmReciverZA.cancelAlarms(gcmId);

                long when = System.currentTimeMillis();
                SimpleDateFormat sdfmmss = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
                sdfmmss.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
                String mensajenot = "Caduca: " + sdfmmss.format(ticket.getHfin());
                String titulo = ticket.getServicio().getNombre() + (" ") + ticket.getVehiculoString() + " - " + ticket.getZona().getNombre();
                NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                Notification notification = new Notification(R.drawable.punto_verde_activo, mensajenot, when);
                int minutosRestantes = 0;
                // The whole remaining time in minutes. For example, 2h 05m left gives 125 and 1h
                // 30m left gives 90.
                long milis = ticket.getHfin().getTime() - System.currentTimeMillis();
                // With no time left minutosRestantes stays 0, which leads to cancelling the
                // notification.
                if (milis > 1) {
                    minutosRestantes = (int) (milis / (1000 * 60));
                }
                // More than one minute left sets the end alarm of type 2 at the
                // exact end time, using the quotation id as the alarm id.
                if (minutosRestantes > 1) {
                    Log.e("TERRA", "ALARMA FIN ACTUALIZADA");
                    AlarmReciverZA.setAlarm(ticket.getZona().getId(), id, titulo, ticket.get_id(), sdfmmss.format(ticket.getHfin()), ticket.getHfin().getTime(), gcmId, AlarmReciverZA.FIN, ticket.getTitulo());
                }

                // More than ten minutes left, for example 125, adds a warning alarm at the end
                // time minus RestClient.time_tiquet_naranja under id gcmId + 10 and posts a
                // notification in the green level colour.
                if (minutosRestantes > 10) {
                    AlarmReciverZA.setAlarm(ticket.getZona().getId(), id, titulo, ticket.get_id(), sdfmmss.format(ticket.getHfin()), ticket.getHfin().getTime() - RestClient.time_tiquet_naranja, gcmId + 10, AlarmReciverZA.AVISO, ticket.getTitulo());
                    Intent intentAlarm = new Intent(VistaTickets.this, NotificacionInsertarService.class);
                    intentAlarm.putExtra("tipo", "interna");
                    intentAlarm.putExtra("poi", ticket.getZona().getId());
                    intentAlarm.putExtra("titulo", titulo);
                    intentAlarm.putExtra("titid", ticket.getTitulo());
                    intentAlarm.putExtra("mensaje", mensajenot);
                    // The current time as request code gives each notification its own
                    // PendingIntent for the insert service.
                    PendingIntent pendingIntent = PendingIntent.getService(VistaTickets.this, (int) System.currentTimeMillis(), intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
                    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    // Built on channel "notify_001"; tapping starts NotificacionInsertarService
                    // with the ticket's zone, title and message.
                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VistaTickets.this, "notify_001")
                            .setContentIntent(pendingIntent)
                            .setColor(getResources().getColor(R.color.nivel_verde))
                            .setSmallIcon(R.drawable.punto_verde_activo)
                            .setContentText(mensajenot)
                            .setAutoCancel(true)
                            .setSound(notificationSound)
                            .setContentTitle(titulo);


                    // Since android Oreo notification channel is needed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel("notify_001",
                                "Channel human readable title",
                                NotificationManager.IMPORTANCE_DEFAULT);
                        // The channel must exist before notifying on Android O and later, or the
                        // notification is not shown.
                        notificationManager.createNotificationChannel(channel);
                    }

                    Notification testNotifiaction = mBuilder.build();
                    Objects.requireNonNull(notificationManager);
                    // Notifying under the quotation id replaces any earlier notification for the
                    // same ticket.
                    notificationManager.notify(Integer.parseInt(ticket.getQuotationId()), testNotifiaction);
                } else if (minutosRestantes > 1) {
                    Log.e("TERRA", "ACTUALIZO ALARMA VISIBLE NARANJA (-10MIN)");
                    Intent intentAlarm = new Intent(VistaTickets.this, NotificacionInsertarService.class);
                    intentAlarm.putExtra("tipo", "interna");
                    intentAlarm.putExtra("poi", ticket.getZona().getId());
                    intentAlarm.putExtra("titulo", titulo);
                    intentAlarm.putExtra("titid", ticket.getTitulo());
                    intentAlarm.putExtra("mensaje", mensajenot);
                    PendingIntent pendingIntent = PendingIntent.getService(VistaTickets.this, (int) System.currentTimeMillis(), intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
                    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VistaTickets.this, "notify_001")
                            .setContentIntent(pendingIntent)
                            .setColor(getResources().getColor(R.color.nivel_naranja))
                            .setSmallIcon(R.drawable.punto_verde_activo)
                            .setContentText(mensajenot)
                            .setAutoCancel(true)
                            .setSound(notificationSound)
                            .setContentTitle(titulo);


                    // Since android Oreo notification channel is needed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel("notify_001",
                                "Channel human readable title",
                                NotificationManager.IMPORTANCE_DEFAULT);
                        notificationManager.createNotificationChannel(channel);
                    }

                    Notification testNotifiaction = mBuilder.build();
                    Objects.requireNonNull(notificationManager);
                    notificationManager.notify(Integer.parseInt(ticket.getQuotationId()), testNotifiaction);
                } else {
                    Log.e("TERRA", "CANCELO ALARMA VISIBLE");
                    Intent intentAlarm = new Intent(VistaTickets.this, NotificacionInsertarService.class);
                    intentAlarm.putExtra("tipo", "interna");
                    intentAlarm.putExtra("poi", ticket.getZona().getId());
                    intentAlarm.putExtra("titulo", titulo);
                    intentAlarm.putExtra("titid", ticket.getTitulo());
                    intentAlarm.putExtra("mensaje", mensajenot);
                    PendingIntent pendingIntent = PendingIntent.getService(VistaTickets.this, (int) System.currentTimeMillis(), intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
                    Uri notificationSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

                    NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(VistaTickets.this, "notify_001")
                            .setContentIntent(pendingIntent)
                            .setColor(getResources().getColor(R.color.nivel_naranja))
                            .setSmallIcon(R.drawable.punto_verde_activo)
                            .setContentText(mensajenot)
                            .setAutoCancel(true)
                            .setSound(notificationSound)
                            .setContentTitle(titulo);

                    // Since android Oreo notification channel is needed.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                        NotificationChannel channel = new NotificationChannel("notify_001",
                                "Channel human readable title",
                                NotificationManager.IMPORTANCE_DEFAULT);
                    }

                    Objects.requireNonNull(notificationManager);
                    notificationManager.cancel(Integer.parseInt(ticket.getQuotationId()));
                }
            }

            // The list is closed after the detail screen opens, so going back does not return to
            // stale data.
            Intent detalle = new Intent(VistaTickets.this, VistaDetalleTicket.class);
            detalle.putExtra("tique", ticket);
            startActivity(detalle);
            finish();
        }

    }

    /**
     * Requests a quotation for stopping a ticket plus one per additional service, then opens the
     * confirmation screen with the totals.
     */
    private class MiTareaServiceQuotation extends AsyncTask {
        Ticket ticket;
        /**
         * One entry per additional title, including null results; onPostExecute keeps only those
         * holding a Quotation.
         */
        ArrayList<ResultWs> aResultado;

        public MiTareaServiceQuotation(Ticket ticket) {
            this.ticket = ticket;
            aResultado = new ArrayList<>();

        }

        protected void onPreExecute() {
            // The dialog is shown only for a real ticket on a task that was not cancelled.
            if (!isCancelled())
                if (ticket != null) {
                    dialog.show();
                }
        }

        protected Object doInBackground(Object[] params) {
            ResultWs resultWs = null;
            // Returns null when the screen is gone or the task was cancelled; onPostExecute then
            // only closes the dialog.
            if (!isActivityRunning() || isCancelled()) return resultWs;

            // Without start, end, zone and service no quotation can be asked for, so null is
            // returned.
            if (ticket.getHinicio() == null
                    || ticket.getHfin() == null
                    || ticket.getZona() == null
                    || ticket.getServicio() == null)
                return resultWs;

            // A missing vehicle falls back to RestClient.deviceID and a missing location to 0; the
            // main quotation passes 0 where additional ones pass the main quotation id.
            resultWs = RestClient.ServiceQuotation(VistaTickets.this, ticket.getServicio().get_id(), ticket.getQuotationId(), ticket.getTitulo(), ticket.getVehiculoString() == null ? RestClient.deviceID : ticket.getVehiculoString(), ticket.getZona().getId().intValue(), ticket.getUbicacion() == null ? 0 : ticket.getUbicacion().getId().intValue(), ticket.getMdp(), ticket.getNticket(), 0, null);
            if (resultWs != null && resultWs.getResultado() != null && resultWs.getResultado() instanceof Quotation) {
                Quotation quotation = (Quotation) resultWs.getResultado();
                if (quotation != null) {
                    int count = 0;
                    // The additional title, service and quotation arrays are read in parallel by
                    // position; a ticket without additional titles loops over an empty array.
                    for (Object additionalId : ticket.getTituloAdditionalId() == null ? new Object[0] : ticket.getTituloAdditionalId()) {
                        ResultWs additionalWs = RestClient.ServiceQuotation(VistaTickets.this, ticket.getServicioAdditionalId()[count], ticket.getQuotationAdditionalId()[count] + "", (String) additionalId, ticket.getVehiculoString() == null ? RestClient.deviceID : ticket.getVehiculoString(), ticket.getZona().getId().intValue(), ticket.getUbicacion() == null ? 0 : ticket.getUbicacion().getId().intValue(), ticket.getMdp(), ticket.getNticket(), quotation.get_id(), null);
                        aResultado.add(additionalWs);
                        ++count;
                    }
                }
            }
            return resultWs;
        }

        protected void onPostExecute(Object resultadoCoche) {
            if (isActivityRunning()) {
                dialog.dismiss();
            }
            // The instanceof check also rules out a null result.
            if (isActivityRunning() && resultadoCoche instanceof ResultWs && !isCancelled()) {
                ResultWs servicequotation = (ResultWs) resultadoCoche;
                if (servicequotation != null) {
                    // Error -10 and other negative codes only show the service's message; no
                    // confirmation screen opens.
                    if (servicequotation.getErrorCode() == -10) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(VistaTickets.this);
                        dialog.setMessage(servicequotation.getErrorString());
                        dialog.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        });
                        dialog.show();
                    } else if (servicequotation.getErrorCode() < 0) {
                        AlertDialog.Builder dialog = new AlertDialog.Builder(VistaTickets.this);
                        dialog.setMessage(servicequotation.getErrorString());
                        dialog.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {


                            }
                        });
                        dialog.show();
                    } else {
                        // Positive codes other than 2 and 3 show their message but still go on to
                        // the confirmation screen.
                        if (servicequotation.getErrorCode() > 0) {
                            if (servicequotation.getErrorCode() != 2 && servicequotation.getErrorCode() != 3) {
                                AlertDialog.Builder dialog = new AlertDialog.Builder(VistaTickets.this);
                                dialog.setMessage(servicequotation.getErrorString());
                                dialog.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {


                                    }
                                });
                                dialog.show();
                            }
                        }
                        Quotation quotation = (Quotation) servicequotation.getResultado();
                        if (quotation != null) {
                            Funciones.log("Quotation", "Resultado=" + quotation.toString());
                            Calendar dateInicio = Calendar.getInstance();
                            dateInicio.setTime(quotation.getStart());
                            Calendar dateFin = Calendar.getInstance();
                            dateFin.setTime(quotation.getTimeOut());
                            DecimalFormat df = new DecimalFormat("0.00");
                            // Rebuilt on every quotation, so additional quotations from an earlier
                            // attempt are not paid again.
                            additionalPulsado = new ArrayList<>();
                            // Amounts and commissions are totalled separately: main 2.00 and 0.25
                            // plus one additional 0.50 and 0.05 show "2.50" and "0.30".
                            Double importeTotal = quotation.getAmount();
                            Double comisionTotal = quotation.getComAmount();
                            if (aResultado != null && !aResultado.isEmpty()) {
                                for (ResultWs resultWs : aResultado) {
                                    if (resultWs != null && resultWs.getResultado() != null && resultWs.getResultado() instanceof Quotation) {
                                        if (quotation != null) {
                                            additionalPulsado.add((Quotation) resultWs.getResultado());
                                            importeTotal += ((Quotation) resultWs.getResultado()).getAmount();
                                            comisionTotal += ((Quotation) resultWs.getResultado()).getComAmount();
                                        }
                                    }
                                }
                            }
                            SimpleDateFormat sdf = new SimpleDateFormat("dd MMM yyyy HH:mm:ss");
                            sdf.setTimeZone(TimeZone.getTimeZone(RestClient.TIME_ZONE));
                            Intent confirmar = new Intent(VistaTickets.this, VistaConfirmarPagoStop.class);
                            confirmar.putExtra("importe", df.format(importeTotal));
                            confirmar.putExtra("comision", df.format(comisionTotal));
                            confirmar.putExtra("hinicio", sdf.format(quotation.getStart()));
                            confirmar.putExtra("hfin", sdf.format(quotation.getTimeOut()));
                            confirmar.putExtra("zona", ticket.getZona().getNombre());
                            if (ticket.getUbicacion() != null)
                                confirmar.putExtra("ubicacion", ticket.getUbicacion().getNombre());
                            else confirmar.putExtra("ubicacion", "");
                            confirmar.putExtra("servicio", ticket.getServicio().getNombre());
                            confirmar.putExtra("vehiculo", ticket.getVehiculoString());
                            // The service line shows the quotation amount plus its discount, with
                            // the discount sent as its own extra.
                            confirmar.putExtra("importeServicio", df.format(quotation.getAmount() + quotation.getDiscount()));
                            confirmar.putExtra("importeDescuento", quotation.getDiscount());
                            confirmar.putExtra("letStop", true);

                            // Optional fields from the quotation's extra info add base-amount,
                            // reduction or surcharge and zone text lines to the confirmation
                            // screen.
                            if (quotation.getExtraInfo() != null && !quotation.getExtraInfo().isEmpty()) {
                                if (quotation.getExtraInfo().containsKey("tariffAmount")) {
                                    confirmar.putExtra("extraInfo", df.format(quotation.getExtraInfo().get("tariffAmount").getDoubleValue()) + " €");
                                    confirmar.putExtra("extraInfoLabel", "Importe base");
                                }

                                if (quotation.getExtraInfo().containsKey("bonmlt")) {
                                    confirmar.putExtra("extraInfoSecondary",
                                            df.format(quotation.getExtraInfo().get("bonmltAmount").getDoubleValue()) + " €");
                                    confirmar.putExtra("extraInfoLabelSecondary",
                                            "Reducción / Recargo: " + quotation.getExtraInfo().get("bonmlt").getStringValue()
                                                    + "\n" + quotation.getExtraInfo().get("vehicleTypeText").getStringValue());
                                }
                                if (quotation.getExtraInfo().containsKey("extraText"))
                                    confirmar.putExtra("extraZoneSelected",
                                            quotation.getExtraInfo().get("extraText").getStringValue());
                            }

                            // The fields are set after the screen is started, but its result is
                            // delivered later on the main thread, so onActivityResult sees them.
                            startActivityForResult(confirmar, CONFIRMAR_REQUEST);
                            ticketPulsado = ticket;
                            quotationPulsado = quotation;

                        }
                    }
                }

            }
        }
    }
}
