/*
 * Shows the user's payment methods in a swipeable list, read from the local database through the
 * application's helper. When the view is created, an empty server payment-method table, or a
 * failed count, starts MiTareaListMDP, which fetches the list from the web service, replaces the
 * table's rows and then calls Iniciar; otherwise Iniciar runs at once. Iniciar wires the list,
 * adapter and add button and fills itemData. RefreshView, run on every resume, refills that same
 * list in place and switches between the list and the empty-state text. The add row opens the card
 * registration screen.
 */
package com.lorsalix.apparcaya.components.home.MyProfile.Mdps;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.home.AnalyticsApplication;
import com.lorsalix.apparcaya.components.register.RegisterCreditCard.RegisterCreditCardActivity;
import com.lorsalix.apparcaya.components.register.RegisterEmail.RegisterEmailActivity;
import com.lorsalix.apparcaya.dialogs.LoadingDialog;
import com.lorsalix.apparcaya.dialogs.NotificationDialog;
import com.lorsalix.apparcaya.recursos.DatabaseHelper;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.ItemAdapter;
import com.lorsalix.apparcaya.recursos.ItemRow;
import com.lorsalix.apparcaya.recursos.MDPServer;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.Callable;

/**
 * RefreshView is this class's part of ItemAdapter.InteractionListener, and onClick serves as the
 * click listener for row views.
 */
public class MdpsFragment extends Fragment implements ItemAdapter.InteractionListener, View.OnClickListener {
    private SwipeListView swipelistview;
    private RelativeLayout anadir;
    /**
     * Created in Iniciar and handed to the adapter; RefreshView clears and refills this same
     * instance, so the adapter sees the new rows without being replaced.
     */
    private List<ItemRow> itemData;
    private ItemAdapter adapter;
    private float density;
    private Context mContext;
    private OnFragmentInteractionListener mListener;
    private LoadingDialog mLoadingDialog;
    private boolean mActivityRunning = false;
    /**
     * Bound by ButterKnife in onCreateView to the view with id tvNoVehicles, and shown in place of
     * the list when there is nothing to list.
     */
    @BindView(R.id.tvNoVehicles)
    TextView tvNoMdps;
    public MdpsFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(
                R.layout.fragment_mdps, container, false);
        // Binding has to come before Iniciar or RefreshView, since both can touch tvNoMdps.
        ButterKnife.bind(this, rootView);
        // requireNonNull throws if the fragment has no activity at this point.
        mLoadingDialog = new LoadingDialog(Objects.requireNonNull(getActivity()), "Cargando datos", "");
        anadir=rootView.findViewById(R.id.anadirMdp);
        swipelistview=rootView.findViewById(R.id.example_swipe_lv_list);
        try {
            long Count=getHelper().getMDPServerDao().countOf();
            // A count of 0 starts the download. MiTareaListMDP calls Iniciar itself, but only after a
            // response with error code 0 and a non-empty list.
            if(Count<=0)
            {
                new MiTareaListMDP().execute("");
            }
            else
            {
                Iniciar();
            }
        } catch (SQLException e) {
            // A failed count is treated like an empty table, so the download runs.
            new MiTareaListMDP().execute("");
        }
        catch (IllegalStateException e)
        {
            // After this exception the list is not built and adapter stays null, so RefreshView
            // returns early.
            e.printStackTrace();
        }
        return rootView;
    }

    @Override
    public void RefreshView() {
        // Both checks stop a resume that comes before Iniciar has built the list, for example
        // while the first download is still running.
        if(adapter==null)
            return;
        if(itemData==null)
            return;
        itemData.clear();
        try {
            // Rows are picked here by the interno column, while Iniciar picks them by label.
            List<MDPUsuario> MdpsList= getHelper().getMDPUsuarioDao().queryForEq("interno",false);
            if(MdpsList.size()<1)
            {
                tvNoMdps.setVisibility(View.VISIBLE);
                swipelistview.setVisibility(View.GONE);
            }
            else
            {
                tvNoMdps.setVisibility(View.GONE);
                swipelistview.setVisibility(View.VISIBLE);
                for (final MDPUsuario vR : MdpsList) {
                    // Rows with no user or no linked server method are skipped. If the only row is
                    // such a row, for example a single entry whose getMdp() is null, the empty
                    // text is shown instead.
                    if(vR==null||vR.getMdp()==null)
                    {
                        if(MdpsList.size()==1)
                        {
                            tvNoMdps.setVisibility(View.VISIBLE);
                            swipelistview.setVisibility(View.GONE);
                        }
                        continue;
                    }
                    // The last flag is true when the linked method's interno value is non-zero: 0
                    // gives false, 2 gives true. The 1 is passed as is.
                    if(vR.getMdp().getInterno()==0)
                        itemData.add(new ItemRow(vR.get_id(), vR.getNombre(),vR.getMdp().getfName(), 1,false));
                    else
                        itemData.add(new ItemRow(vR.get_id(), vR.getNombre(),vR.getMdp().getfName(), 1,true));
                }
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        // Any swiped-open row is closed before the data change is announced.
        swipelistview.closeOpenedItems();
        adapter.notifyDataSetChanged();
    }

    /**
     * Each call builds a new row list and adapter and replaces those from an earlier call.
     */
    public void Iniciar() {
        try {
            // With no user method whose label is false, the email registration screen is started,
            // but the list setup below still runs.
            if(getHelper().getMDPUsuarioDao().queryForEq("label",false).size()<=0)
            {
                Intent intent = new Intent();
                intent.setClass(getActivity(), RegisterEmailActivity.class);
                startActivity(intent);
            }
        } catch (SQLException e) {
            e.printStackTrace();
        }

        itemData = new ArrayList<>();
        adapter = new ItemAdapter(getActivity(), R.layout.custom_row, itemData,this);
        // Only clicks act: a front click opens the row and a back click closes it. The other
        // callbacks log or do nothing.
        swipelistview.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onClosed(int position, boolean fromRight) {
                Funciones.log("", "closed" + position);
            }

            @Override
            public void onOpened(int position, boolean toRight) {
            }

            @Override
            public void onStartOpen(int position, int action, boolean right) {
                Funciones.log("", "startopen" + position);
            }

            @Override
            public void onStartClose(int position, boolean right) {
                Funciones.log("", "starclose" + position);
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
            }

            @Override
            public void onMove(int position, float x) {
            }

            @Override
            public void onListChanged() {
            }

            @Override
            public void onClickFrontView(int position) {
                swipelistview.openAnimate(position); //when you touch front view it will open

            }

            @Override
            public void onClickBackView(int position) {
                Funciones.log("swipe", String.format("onClickBackView %d", position));
                swipelistview.closeAnimate(position);//when you touch back view it will close
            }

        });
        swipelistview.setAdapter(adapter);
        // The add row always opens the card registration screen.
        anadir.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                IrADetalle(-1);
            }
        });
        density = getResources().getDisplayMetrics().density;
        try {
            // Builds the same rows as RefreshView, but without the empty-state switch.
            List<MDPUsuario> MdpsList= getHelper().getMDPUsuarioDao().queryForEq("label",false);
            for (final MDPUsuario vR : MdpsList) {
                if(vR==null||vR.getMdp()==null)
                    continue;
                if(vR.getMdp().getInterno()==0)
                    itemData.add(new ItemRow(vR.get_id(), vR.getNombre(),vR.getMdp().getfName(), 1,false));
                else
                    itemData.add(new ItemRow(vR.get_id(), vR.getNombre(),vR.getMdp().getfName(), 1,true));
            }

        } catch (SQLException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
    }


    /**
     * Opens RegisterCreditCardActivity with from_login set to true.
     */
    public void IrADetalle(int p) {
        Intent intent = new Intent(getActivity(), RegisterCreditCardActivity.class);
        intent.putExtra("from_login", true);
        startActivity(intent);
    }

    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
    }

    /**
     * Downloads the server payment methods on a background thread. On success with rows, it stores
     * them in place of the table's contents and then builds the list.
     */
    private class MiTareaListMDP extends AsyncTask<String, Float, ResultWs> {
        @Override
        protected void onPreExecute() {
            // The download starts from onCreateView, before onResume, so the dialog is shown
            // whenever the fragment is attached.
            if (isAdded()) {
                mLoadingDialog.show();
                // A transparent window background, so only the dialog content shows.
                Objects.requireNonNull(mLoadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }

        @Override
        protected ResultWs doInBackground(String... strings) {
            String cadena = RestClient.formarCadenaWS(getActivity());
            // The request goes to the ListMdP service method with the built suffix appended. Its
            // result is handed to onPostExecute on the main thread.
            return RestClient.ListMDP(getActivity(),"https://ws.parking-service.example/?method=Service_ListMdP" + cadena);

        }

        @Override
        protected void onPostExecute(ResultWs result) {
            // A result that arrives while the fragment is paused is still kept, so the list is
            // there when it resumes; one that arrives after it is detached is ignored.
            if (isAdded()) {
                mLoadingDialog.dismiss();
                // Error code 0 with a non-empty list replaces the table. With an empty or null
                // list the error text is shown and Iniciar is not called.
                if (result.getErrorCode() == 0) {
                    final List<MDPServer> resultado = (List<MDPServer>) result.getResultado();
                    if (resultado != null && !resultado.isEmpty()) {
                        try {
                            // The old rows are deleted and the new ones created inside one batch
                            // call. If it throws, the error is printed and Iniciar still builds
                            // the list from whatever the table then holds.
                            getHelper().getMDPServerDao().callBatchTasks( new Callable<Void>() {
                                public Void call() throws Exception {
                                    List<MDPServer>  preference = getHelper().getMDPServerDao().queryForAll();
                                    getHelper().getMDPServerDao().delete(preference);
                                    for (MDPServer mdpServer : resultado) {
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
                        NotificationDialog ventana = new NotificationDialog(Objects.requireNonNull(getActivity()), "Error", result.getErrorString());
                        ventana.show();
                        Objects.requireNonNull(ventana.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    }
                } else {
                    // A non-zero error code shows its error, and the list of the local methods
                    // is built over what the table holds.
                    new NotificationDialog(Objects.requireNonNull(getActivity()), "Error", result.getErrorString()).show();
                    Iniciar();
                }
            }
        }
    }

    @Override
    public void onClick(View v) {
        // The position comes from where the clicked view sits in the list, so each row view with
        // this listener opens its own row.
        int position = swipelistview.getPositionForView(v);
        swipelistview.openAnimate(position); //when you touch front view it will open

    }
    @Override
    public void onResume() {
        super.onResume();
        // The list is rebuilt each time the screen returns.
        mActivityRunning = true;
        RefreshView();
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host must implement OnFragmentInteractionListener, or this cast throws
        // ClassCastException.
        mListener = (OnFragmentInteractionListener) context;
        mContext = context;
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to a detached host.
        mListener = null;
    }

    @Override
    public void onPause() {
        // Set back to true by onResume.
        mActivityRunning = false;
        super.onPause();
    }
    public DatabaseHelper getHelper() {
        // Needs an attached fragment whose application is an AnalyticsApplication; otherwise
        // requireNonNull or the cast throws. Every database access in this class goes through
        // here.
        return ((AnalyticsApplication) Objects.requireNonNull(this.getActivity()).getApplication()).getHelper();

    }
}
