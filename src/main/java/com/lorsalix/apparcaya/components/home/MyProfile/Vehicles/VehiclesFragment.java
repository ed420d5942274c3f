/*
 * Shows the active vehicles (rows whose "activo" column equals 1) in a swipeable list, and opens
 * the plate detail screen for a tapped row or for the add button. onCreateView builds the list,
 * adapter and swipe listener and loads the rows once. onResume then calls RefreshView, which
 * reloads from the database each time the fragment returns to view, so changes made on the detail
 * screen appear on return. The rows live in itemData, the list handed to the adapter, which is
 * cleared and refilled in place before the adapter is notified. The database helper is reached
 * through the hosting activity's application object.
 */
package com.lorsalix.apparcaya.components.home.MyProfile.Vehicles;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.lorsalix.apparcaya.components.home.VistaAnadirMatricula;
import com.lorsalix.apparcaya.recursos.DatabaseHelper;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.ItemAdapter;
import com.lorsalix.apparcaya.recursos.ItemRow;
import com.lorsalix.apparcaya.recursos.Vehiculo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

public class VehiclesFragment extends Fragment implements View.OnClickListener, ItemAdapter.InteractionListener {
    /**
     * Filled by ButterKnife in onCreateView, and made visible only when a reload finds no
     * vehicles.
     */
    @BindView(R.id.tvNoVehicles)
    TextView tvNoVehicles;
    private OnFragmentInteractionListener mListener;
    /**
     * True between onResume and onPause.
     */
    private boolean mActivityRunning = false;
    private SwipeListView swipelistview;
    private List<ItemRow> itemData;
    private ItemAdapter adapter;

    public VehiclesFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_vehicles, container, false);

        // Must run after inflation, since it fills tvNoVehicles, which RefreshView reads.
        ButterKnife.bind(this, view);

        swipelistview = view.findViewById(R.id.example_swipe_lv_list);
        RelativeLayout anadirMdp = view.findViewById(R.id.anadirMdp);

        itemData = new ArrayList<>();

        // Passing this makes the fragment the adapter's InteractionListener, and RefreshView below
        // is that interface's method.
        adapter = new ItemAdapter(getActivity(), R.layout.custom_row, itemData, this);

        swipelistview.setSwipeListViewListener(new BaseSwipeListViewListener() {
            @Override
            public void onOpened(int position, boolean toRight) {
            }

            @Override
            public void onClosed(int position, boolean fromRight) {
                Funciones.log("", "closed" + position);

            }

            @Override
            public void onListChanged() {
            }

            @Override
            public void onMove(int position, float x) {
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
            public void onClickFrontView(int position) {
                // Tapping the front of a row opens the detail screen with that vehicle's database
                // id.
                IrADetalle(itemData.get(position).getId());
            }

            @Override
            public void onClickBackView(int position) {
                Funciones.log("swipe", String.format("onClickBackView %d", position));
                // Tapping the revealed back view slides the row shut again.
                swipelistview.closeAnimate(position);
            }

            @Override
            public void onDismiss(int[] reverseSortedPositions) {
            }
        });
        swipelistview.setAdapter(adapter);

        // The add button sends -1 as the "id" extra in place of a real vehicle id.
        anadirMdp.setOnClickListener(view1 -> IrADetalle(-1));

        // Consulta de matriculas en DB
        try {
            // On a SQLException or IllegalStateException the stack trace is printed and the list
            // keeps whatever rows were added before the failure.
            List<Vehiculo> lista = getHelper().getVehiculoDao().queryForEq("activo", 1);
            for (Vehiculo vehiculo : lista) {
                itemData.add(new ItemRow(vehiculo.get_id(), vehiculo.getMatricula(), vehiculo.getNombre(), 0, false, vehiculo.getColor()));
            }
        } catch (SQLException | IllegalStateException e) {
            e.printStackTrace();
        }
        adapter.notifyDataSetChanged();
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        mActivityRunning = true;
        // Reloads on every resume, not just on first creation.
        RefreshView();
    }

    @Override
    public void RefreshView() {
        // Skips calls made before onCreateView has created the adapter and list.
        if (adapter != null && itemData != null) {
            // Cleared first so that a reload does not append duplicate rows.
            itemData.clear();
            try {
                List<Vehiculo> lista = getHelper().getVehiculoDao().queryForEq("activo", 1);
                for (Vehiculo vehiculo : lista) {

                    itemData.add(new ItemRow(vehiculo.get_id(), vehiculo.getMatricula(), vehiculo.getNombre(), 0, false, vehiculo.getColor()));

                }
            } catch (SQLException | IllegalStateException e) {
                e.printStackTrace();
            }
            // Any row left swiped open is closed before the adapter is told the data changed.
            swipelistview.closeOpenedItems();
            adapter.notifyDataSetChanged();

            // An empty result, including one left by a failed query, shows the "no vehicles" text.
            if (itemData.size() == 0) {
                tvNoVehicles.setVisibility(View.VISIBLE);
            } else {

                tvNoVehicles.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Builds an explicit intent for VistaAnadirMatricula carrying the vehicle id. It throws
     * NullPointerException if the fragment is not attached to an activity.
     */
    public void IrADetalle(int id) {
        Intent i = new Intent();
        i.putExtra("id", id);
        i.setClass(Objects.requireNonNull(getActivity()), VistaAnadirMatricula.class);
        startActivity(i);
    }

    @Override
    public void onClick(View v) {
        int position;
        // Both cases find the row that holds the clicked child view. "back" closes that row and
        // "unyero" opens it.
        switch (v.getId()) {
            case R.id.back:
                position = swipelistview.getPositionForView(v);
                swipelistview.closeAnimate(position);
                break;
            case R.id.unyero:
                position = swipelistview.getPositionForView(v);
                swipelistview.openAnimate(position);
                break;
            default:
                break;

        }

    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the host activity does not implement
        // OnFragmentInteractionListener.
        mListener = (OnFragmentInteractionListener) context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        mActivityRunning = false;

        super.onPause();
    }

    /**
     * Throws NullPointerException when detached, and the cast requires the application class to be
     * AnalyticsApplication.
     */
    public DatabaseHelper getHelper() {
        return ((AnalyticsApplication)
                Objects.requireNonNull(getActivity()).getApplication()).getHelper();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction();
    }
}
