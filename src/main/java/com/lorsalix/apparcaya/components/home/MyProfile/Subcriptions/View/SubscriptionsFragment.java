/*
 * Shows the subscription catalogue in a list, marks the entries the user's account holds, and
 * keeps a header count of the account's subscriptions. On resume, the catalogue is either
 * downloaded through RestClient or read straight from the local database. It is downloaded when
 * the static RestClient.listSubscriptionsRealizado flag is unset, then stored in one batch and
 * read back. A second task fetches the account's subscriptions and edits the same list object the
 * adapter renders, putting linked copies at the top before asking the adapter to redraw. The
 * mActivityRunning flag, set in onResume and cleared in onPause, makes both tasks skip their view
 * updates for results that arrive while the fragment is not resumed.
 */
package com.lorsalix.apparcaya.components.home.MyProfile.Subcriptions.View;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.home.AnalyticsApplication;
import com.lorsalix.apparcaya.components.home.MyProfile.MyProfileActivity;
import com.lorsalix.apparcaya.components.home.Park.Controller.LogicPaymentController;
import com.lorsalix.apparcaya.data.model.Action;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.dialogs.LoadingDialog;
import com.lorsalix.apparcaya.recursos.AccountSubcripcion;
import com.lorsalix.apparcaya.recursos.DatabaseHelper;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;
import com.lorsalix.apparcaya.recursos.Subcripcion;
import com.lorsalix.apparcaya.utils.Utils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * Acts as the payment controller's listener so that an unfinished subscription flow can be retried
 * from onCreateView.
 */
public class SubscriptionsFragment extends Fragment implements AdapterView.OnItemClickListener, LogicPaymentController.OnInteractionListener {
    /**
     * Built in onCreateView and shown only while the account subscriptions are being fetched.
     */
    private LoadingDialog mLoadingDialog;
    private OnFragmentInteractionListener mListener;
    private TextView tvTitleSubscriptions;
    private TextView numeroTv;
    private ImageView ivNumSubscriptions;

    private ListView lista;
    /**
     * Filled by loadSubscriptions; the adapter holds this same object, so in-place edits show
     * after notifyDataSetChanged.
     */
    private List<Subcripcion> listatiquet;
    /**
     * The account's subscriptions from the last successful fetch; null until then, and its size
     * feeds both the header count and the "numero" extra.
     */
    private List<AccountSubcripcion> listaAccountSubscription;
    private SubcripcionAdapter adapter;
    /**
     * True only between onResume and onPause; every task result checks it before touching the
     * views.
     */
    private boolean mActivityRunning=false;

    public SubscriptionsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_subscriptions, container, false);

         numeroTv=view.findViewById(R.id.vista_subcripciones_numero_tv);
         ivNumSubscriptions=view.findViewById(R.id.vista_subcripciones_numero_iv);
         tvTitleSubscriptions=view.findViewById(R.id.textView11);

        this.lista=view.findViewById(R.id.vista_tickets_lv);

        // Built here, while an activity is required to exist, and reused by every account fetch.
        mLoadingDialog=new LoadingDialog(Objects.requireNonNull(getActivity()),"Cargando datos","");
        // When the stored flag says a subscription flow did not finish, the stored current action
        // goes back to the payment controller singleton for a retry, with this fragment as
        // listener.
        if(!ApplicationPreferences.getInstance().getSubscriptionFinished()){
            Log.e("3DS", "OnResume SubsCriptionFragment Retry");
            Action action = ApplicationPreferences.getInstance().getCurrentAction();
            LogicPaymentController.getInstance(this.requireActivity(), this).retrySubscribe(action);
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivityRunning=true;
        // The flag is static, so once a download has set it, later instances read from the
        // database; until then each resume starts a new download.
        if (!RestClient.listSubscriptionsRealizado){
            new MiTareaListSubscriptions().execute() ;
        }else{
            loadSubscriptions();
        }

    }


    /**
     * Rebuilds the adapter on every call, so linked copies added by an earlier account merge are
     * dropped and the list matches the stored catalogue again.
     */
    private void loadSubscriptions(){
        try {
            listatiquet = getHelper().getSubcripcionDao().queryForAll();
            // The adapter receives this very list object, so later changes to listatiquet are
            // exactly what it draws.
            adapter=new SubcripcionAdapter(this.getActivity(), android.R.layout.simple_list_item_1, (ArrayList<Subcripcion>)listatiquet);
            lista.setCacheColorHint(0x00000000);
            lista.setOnItemClickListener(this);
            lista.setAdapter(adapter);

        } catch (SQLException | IllegalStateException e) {
            // On a database error the previous adapter, if any, stays on screen.
            e.printStackTrace();

        }
    }

    /**
     * This needs loadSubscriptions to have filled listatiquet first, or the result is ignored.
     * Once the catalogue is stored, the list is read from it again, so that the account's
     * subscriptions go on the catalogue and not on a list that an earlier call already changed.
     */
    public void loadMySubscriptions(){
       if (RestClient.listSubscriptionsRealizado) {
           loadSubscriptions();
       }
       // The task's constructor looks up the internal payment method on this thread; the request
       // goes out only when one is found.
       new MiTareaAccountSubscriptions().execute() ;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The tapped entry may be a linked copy carrying its account subscription, or a catalogue
        // entry without one.
        Intent nuevaActividad = new Intent(getActivity(), VistaSubscripcion.class);

        nuevaActividad.putExtra("subcripcion",adapter.getItem(position));
        // Before an account fetch succeeds, no "numero" extra is sent.
        if(listaAccountSubscription!=null){
            nuevaActividad.putExtra("numero",listaAccountSubscription.size());
        }
        this.startActivity(nuevaActividad);
    }



    /**
     * Row holder kept as each row view's tag, so recycled rows skip the findViewById lookups.
     */
    private static class ViewElemento{
        TextView nombre;
        TextView descripcion;
        TextView suscritotv;
        ImageView suscritoiv;
        View vehiculoly;
        TextView vehiculotv;
        View background;
        TextView condiciones;
    }

    /**
     * Wraps the list passed in; ArrayAdapter's count and this class's getView and getItem read the
     * same object, so they agree after it is edited in place.
     */
    public class SubcripcionAdapter extends ArrayAdapter<Subcripcion> {

        /**
         * Every holder created is appended here under the list's own lock.
         */
        private List<ViewElemento> lstHolders;
        private Context context;


        private static final int TYPE_ITEM = 0;
        private static final int TYPE_SEPARATOR = 1;
        private Handler mHandler=new Handler();
        private ArrayList<Subcripcion> elementos;

        public SubcripcionAdapter(Context context, int textViewResourceId, ArrayList<Subcripcion> elementos) {

            super(context, textViewResourceId, elementos);
            this.elementos = elementos;
            this.context = context;
            this.lstHolders = new ArrayList<ViewElemento>();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            View v = convertView;

            Subcripcion elemento = this.elementos.get(position);
            ViewElemento holder;
            // A null convertView means there is no row to recycle, so a new one is inflated and
            // its views are looked up once.
            if (convertView == null) {
                LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                holder = new ViewElemento();
                v = vi.inflate(R.layout.vista_subcripciones_item, null);

                holder.nombre = v.findViewById(R.id.vista_subcripciones_nombre);
                holder.descripcion = v.findViewById(R.id.vista_subcripciones_descripcion);
                holder.suscritotv=v.findViewById(R.id.vista_subcripciones_suscrito_tv);
                holder.suscritoiv=v.findViewById(R.id.vista_subcripciones_suscrito_iv);
                holder.vehiculoly = v.findViewById(R.id.vista_subcripciones_vehiculo_ly);
                holder.vehiculotv=v.findViewById(R.id.vista_subcripciones_vehiculo_tv);
                holder.background=v.findViewById(R.id.vista_tickets_background);

                synchronized (lstHolders)
                {
                    lstHolders.add(holder);
                }
                v.setTag(holder);
            }
            else {
                holder = (ViewElemento)v.getTag();
            }


            // Both branches set the status text, name color, icon and vehicle visibility, so a
            // recycled row keeps nothing from the entry it last showed.
            if (elemento != null) {

                holder.nombre.setText(elemento.getNombre());
                // The description text is rendered as HTML markup.
                holder.descripcion.setText(Html.fromHtml(elemento.getDescripcion()));

                if(elemento.getAccountSubcripcion()!=null){

                    holder.suscritotv.setText("Suscrito");

                    holder.nombre.setTextColor(ContextCompat.getColor(getActivity(),R.color.color_secundario));

                    // The icon follows Utils.suscripcionVigente over the account subscription's
                    // start and time-out: the subscribed icon when it returns true, the alert icon
                    // otherwise.
                    if(Utils.suscripcionVigente(elemento.getAccountSubcripcion().getStart(),elemento.getAccountSubcripcion().getTimeOut())) {
                        holder.suscritoiv.setImageResource(R.drawable.suscrito);
                    }else{
                        holder.suscritoiv.setImageResource(R.drawable.ic_alert);
                    }


                    // Hidden first, then shown with the linked registration number only when the
                    // entry's params contain "registration_n".
                    holder.vehiculoly.setVisibility(View.GONE);
                    if(elemento.getParams()!=null && elemento.getParams().length>0){
                        for(int i=0;i<elemento.getParams().length;i++){
                            if(elemento.getParams()[i].equals("registration_n")){
                                holder.vehiculoly.setVisibility(View.VISIBLE);
                                holder.vehiculotv.setText(elemento.getAccountSubcripcion().getRegistration_number());
                            }
                        }
                    }
                }else {
                    holder.suscritotv.setText("No suscrito");
                    holder.nombre.setTextColor(ContextCompat.getColor(getActivity(),R.color.color_app));
                    holder.suscritoiv.setImageResource(R.drawable.a_adir_suscripcion);
                    holder.vehiculoly.setVisibility(View.GONE);
                }

            }

            return v;
        }

        @Override
        public Subcripcion getItem(int position)
        {
            return elementos.get(position);
        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host context must implement OnFragmentInteractionListener, or this cast throws
        // ClassCastException on attach.
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        // Task results arriving after this see false and leave the views alone.
        mActivityRunning=false;
        super.onPause();
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
    }

    public DatabaseHelper getHelper() {
        // Reaches the application's shared DatabaseHelper through the activity; throws
        // NullPointerException while the fragment has no activity.
        return ((AnalyticsApplication) Objects.requireNonNull(getActivity()).getApplication()).getHelper();
    }


    /**
     * Downloads the catalogue off the main thread and, on success, replaces the stored copy with
     * it.
     */
    private class MiTareaListSubscriptions extends AsyncTask<String,Float,ResultWs> {

        MiTareaListSubscriptions(){

        }

        @Override
        protected void onPreExecute(){

        }

        @Override
        protected ResultWs doInBackground(String... urls) {
            return RestClient.ListSubscriptions(getActivity());
        }

        @Override
        protected void onPostExecute(ResultWs resultWs) {
            // A result arriving while paused is discarded and the flag stays unset, so the next
            // onResume downloads again.
            if(mActivityRunning) {

                    if (resultWs != null) {
                        // A non-zero error code is only logged, and a null result does nothing; in
                        // both cases the flag stays false.
                        if (resultWs.getErrorCode() != 0) {
                            Log.e("LorsaLixDEV","MiTareaListSubscriptions Error");
                        } else {
                            try {

                                // Replace the stored subscriptions with the downloaded ones in one batch
                                getHelper().getSubcripcionDao().callBatchTasks(new Callable<Void>() {
                                    @Override
                                    public Void call() throws Exception {
                                        // Removes every stored row before inserting the new ones,
                                        // all inside callBatchTasks so they run as one batch.
                                        getHelper().getSubcripcionDao().delete(getHelper().getSubcripcionDao().queryForAll());


                                        // The result object is cast to a collection of
                                        // Subcripcion, and each element becomes a new row.
                                        for (Subcripcion sub : (Collection<Subcripcion>) resultWs.getResultado()) {
                                            getHelper().getSubcripcionDao().create(sub);
                                        }
                                        return null;
                                    }
                                });
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            // Set even when the batch threw, since that exception is only printed;
                            // the list is then read back from the database.
                            RestClient.listSubscriptionsRealizado=true;
                            loadSubscriptions();
                        }
                    }

            }
        }



    }


    /**
     * Fetches the account's subscriptions and merges them into the displayed list.
     */
    private class MiTareaAccountSubscriptions extends AsyncTask<String,Float,ResultWs> {

        MiTareaAccountSubscriptions(){
            if(mActivityRunning) {
                try {
                    // Runs on the creating thread and takes the first MDPUsuario whose "interno"
                    // column is true, through the host cast to MyProfileActivity; when paused or
                    // none match, mdp stays null.
                    List<MDPUsuario> mdps = ((MyProfileActivity) getActivity()).getHelper().getMDPUsuarioDao().queryForEq("interno", true);
                    if (!mdps.isEmpty()) {
                        mdp = mdps.get(0);
                    }
                } catch (SQLException | IllegalStateException e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        protected void onPreExecute(){
            Log.e("LorsaLixD","Refresh MiTareaAccountSubscriptions");
            if(mActivityRunning) {
                mLoadingDialog.show();
                Window window = mLoadingDialog.getWindow();
                // The transparent background is set after show, once the dialog's window exists.
                Objects.requireNonNull(window).setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
            }
        }
        MDPUsuario mdp;
        @Override
        protected ResultWs doInBackground(String... urls) {
            // When paused or when no internal payment method was found, null is returned and
            // onPostExecute changes nothing.
            if(mActivityRunning) {
                String parameter = RestClient.formarCadenaWS(getActivity());
                if (mdp != null) {
                    String url = "https://api.example/?method=ListAccountSubscriptions" + parameter;
                    return RestClient.ListAccountSubscriptions(getActivity(), url);
                }
            }
                return null;


        }

        @Override
        protected void onPostExecute(ResultWs resultWs) {
            // The wait goes even when the fragment was paused meanwhile
            if (isAdded()) {
                mLoadingDialog.dismiss();
            }
            if (mActivityRunning) {
                    Log.e("LorsaLixD","MiTareaAccountSubscriptions Resultado"+(resultWs != null ? resultWs.getErrorString() : null));
                    // A null listatiquet means the catalogue was never loaded, so nothing is
                    // merged and the header is untouched.
                    if (resultWs != null && resultWs.getResultado() != null && listatiquet != null) {
                        listaAccountSubscription = (List<AccountSubcripcion>) resultWs.getResultado();
                        if (!listaAccountSubscription.isEmpty()) {

                            // Put a copy of each subscribed entry, linked to its account subscription, at the top of the list
                            ArrayList<Subcripcion> listafinal = new ArrayList<Subcripcion>(listatiquet);
                            // Iterating a copy lets listatiquet be changed inside the loop without
                            // a ConcurrentModificationException.
                            for (Subcripcion i : listafinal) {
                                // Entries already carrying an account subscription are copies from
                                // an earlier merge; removing them stops repeated calls from
                                // stacking duplicates.
                                if (i.getAccountSubcripcion() != null) {
                                    listatiquet.remove(i);
                                } else {
                                    boolean borrado = false;
                                    for (AccountSubcripcion as : listaAccountSubscription) {
                                        // Each account subscription whose subscription id equals
                                        // this entry's id adds one linked copy at index 0, so
                                        // later matches end up above earlier ones.
                                        if (i.get_id().equals(as.getSubcripcion().get_id())) {
                                            Subcripcion sub = new Subcripcion(i);
                                            sub.setAccountSubcripcion(as);
                                            listatiquet.add(0, sub);
                                            // The catalogue entry is removed at most once, and
                                            // only when it has no params; entries with params also
                                            // stay as unlinked rows. For example, catalogue [A, B
                                            // with params] and accounts [a1 for A, b1 for B, b2
                                            // for B] give [B+b2, B+b1, A+a1, B].
                                            if (!borrado && (i.getParams() == null || i.getParams().length == 0)) {
                                                listatiquet.remove(i);
                                                borrado = true;
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The header turns grey when the account holds none, and takes the
                        // secondary color otherwise.
                        if (listaAccountSubscription.size() > 0) {
                            tvTitleSubscriptions.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.textcolor_title));
                            ivNumSubscriptions.setImageResource(R.drawable.circulo_color_secundario);
                        } else {
                            tvTitleSubscriptions.setTextColor(ContextCompat.getColor(Objects.requireNonNull(getActivity()), R.color.gris_oscuro));
                            ivNumSubscriptions.setImageResource(R.drawable.circulo_color_grey);
                        }
                        // Counts account subscriptions, not linked rows; an account subscription
                        // whose id matches no catalogue entry is counted but adds no row.
                        numeroTv.setText(String.format("%d", listaAccountSubscription.size()));
                        // Required because the adapter shares listatiquet and was not told about
                        // the in-place edits.
                        adapter.notifyDataSetChanged();

                    }


            }

        }



    }



    /**
     * The payment controller's callbacks leave the list and header unchanged; the display
     * refreshes only through onResume and loadMySubscriptions.
     */
    @Override
    public void SubscriptionOK(ResultWs res, int resultado) {

    }

    @Override
    public void SubscriptionKO(ResultWs res, int resultado) {

    }

    @Override
    public void PaymentKO(ResultWs res, int error) {

    }

    @Override
    public void PaymentOK(ResultWs res, int error, boolean saveFirma, String title, String quotationId, ArrayList<Integer> aQuotations, ArrayList<String> aTitles, ArrayList<String> aServices, double importe, Date fechaInicio, Date fechaFin) {

    }

    @Override
    public void RechargeOK(ResultWs res, int resultado) {

    }

    @Override
    public void RechargeKO(ResultWs res, int resultado) {

    }
}
