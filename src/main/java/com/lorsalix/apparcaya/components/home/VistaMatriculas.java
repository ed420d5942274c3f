/*
 * Lists active vehicles (activo = 1) in a swipe list and opens VistaAnadirMatricula to add or edit
 * one. onCreate sends the user straight to the add screen with id -1 when the vehicle table has no
 * rows, wires the swipe listener and the add button, and fills itemData from the DAO. onResume
 * calls RefreshView, which rebuilds the same list, so changes made in the other screen show on
 * return. ItemAdapter shares the itemData list with this activity, so the list is refilled in
 * place and notifyDataSetChanged redraws it.
 */
package com.lorsalix.apparcaya.components.home;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.fortysevendeg.swipelistview.BaseSwipeListViewListener;
import com.fortysevendeg.swipelistview.SwipeListView;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.ActionBarActivity;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.ItemAdapter;
import com.lorsalix.apparcaya.recursos.ItemRow;
import com.lorsalix.apparcaya.recursos.Vehiculo;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

public class VistaMatriculas extends ActionBarActivity implements
		View.OnClickListener, ItemAdapter.InteractionListener {

	ItemAdapter adapter;
	/**
	 * Handed to the adapter in onCreate; it must be cleared and refilled, never replaced, or the
	 * adapter would keep showing the old list.
	 */
	List<ItemRow> itemData;
	boolean scroll = false;
	SwipeListView swipelistview;
	float density;
	float width;
	float height;
	
	final Vector<LinearLayout> listHerramientas = new Vector<LinearLayout>();
	
	int ultimoEvento = -1;
	
	@Override
	protected void onResume() {
		super.onResume();
		RefreshView();
	}
	
	@Override
	public void RefreshView() {
		// onResume also runs right after onCreate, so the list is loaded twice on first show;
		// clearing first keeps rows from being duplicated.
		if (adapter != null && itemData != null) {
			itemData.clear();
			try {
				List<Vehiculo> list = getHelper().getVehiculoDao()
						.queryForEq("activo", 1);
				for (Vehiculo vehiculo : list) {
					itemData.add(new ItemRow(vehiculo.get_id(), vehiculo
							.getMatricula(), vehiculo.getNombre(), 0, false,vehiculo.getColor()));
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			// Collapses any swiped-open row before the data changes and the list redraws.
			swipelistview.closeOpenedItems();
			adapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setView(R.layout.activity_vista_matriculas);
		try {
			// countOf counts every row, inactive ones included, so a table holding only inactive
			// vehicles shows an empty list instead of redirecting; this activity still builds its
			// list after starting the add screen.
			if (getHelper().getVehiculoDao().countOf() <= 0) {
				// Sin vehículos registrados: abrir directamente el alta de matrícula
				Intent i = new Intent();
				i.putExtra("id", -1);
				i.setClass(getApplicationContext(), VistaAnadirMatricula.class);
				startActivity(i);
			}
		} catch (SQLException e) {
			e.printStackTrace();
		}

		swipelistview = findViewById(R.id.example_swipe_lv_list);
		itemData = new ArrayList<ItemRow>();
		adapter = new ItemAdapter(this, R.layout.custom_row, itemData, this);
		swipelistview.setSwipeListViewListener(new BaseSwipeListViewListener() {
			@Override
			public void onOpened(int position, boolean toRight) {
			}
			
			@Override
			public void onMove(int position, float x) {
			}
			
			@Override
			public void onListChanged() {
			}
			
			@Override
			public void onDismiss(int[] reverseSortedPositions) {
			}
			
			@Override
			public void onClosed(int position, boolean fromRight) {
				Funciones.log("", "closed" + position);
			}
			
			@Override
			public void onClickFrontView(int position) {
				// The position indexes itemData, so the front-view tap opens the editor for that
				// row's vehicle id.
				IrADetalle(itemData.get(position).getId());
			}
			
			@Override
			public void onClickBackView(int position) {
				Funciones.log("swipe", String.format("onClickBackView %d", position));
				swipelistview.closeAnimate(position);// when you touch back view it will close
			}
			
			@Override
			public void onStartOpen(int position, int action, boolean right) {
				Funciones.log("", "startopen" + position);
			}
			
			@Override
			public void onStartClose(int position, boolean right) {
				Funciones.log("", "starclose" + position);
			}
		});
		
		swipelistview.setAdapter(adapter);
		RelativeLayout anadirMdp = findViewById(R.id.anadirMdp);
		anadirMdp.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Id -1 makes VistaAnadirMatricula start in create mode.
				IrADetalle(-1);
			}
		});
		
		DisplayMetrics metrics = getResources().getDisplayMetrics();
		density = metrics.density;
		// COGER MATRICULAS DE LA DB
		try {
			List<Vehiculo> list = getHelper().getVehiculoDao().queryForEq("activo", 1);
			
			for (Vehiculo vehiculo : list) {
				itemData.add(new ItemRow(vehiculo.get_id(), vehiculo.getMatricula(), vehiculo.getNombre(), 0, false, vehiculo.getColor()));
			}
		} catch (SQLException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
		adapter.notifyDataSetChanged();
	}
	
	boolean abierto = false;
	
	public void IrADetalle(int id) {
		Intent i = new Intent();
		i.putExtra("id", id);
		i.setClass(getApplicationContext(),
		VistaAnadirMatricula.class);
		startActivity(i);
	}
	
	@Override
	public void onClick(View view) {
		// A tap on the back view closes the row holding that view; a tap on the unyero view opens
		// it, both resolved by the list position of the tapped view.
		switch (view.getId()) {
			case R.id.back :
				swipelistview.closeAnimate(swipelistview.getPositionForView(view));
				break;
			case R.id.unyero :
				swipelistview.openAnimate(swipelistview.getPositionForView(view));
				break;
		}
	}
	
}
