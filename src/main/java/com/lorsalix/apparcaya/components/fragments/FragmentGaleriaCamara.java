/*
 * Shows one stored image sized to fit this fragment. It inflates the layout, then waits for a
 * one-time global layout callback so that the view has real dimensions. It then loads the Image
 * row named by the "imageid" argument through the host activity's database helper and passes the
 * view's size to ImageDownload in dp.
 */
package com.lorsalix.apparcaya.components.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.koushikdutta.urlimageviewhelper.ImageDownload;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.BaseActivity;
import com.lorsalix.apparcaya.recursos.Image;

import java.sql.SQLException;

public class FragmentGaleriaCamara extends Fragment {

	View view;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup agrupador, Bundle datosrestaurados) {		
		
		view = inflater.inflate(R.layout.fragment_galeria_camara, agrupador, false);	
		ViewTreeObserver vto = view.getViewTreeObserver();
		if (vto.isAlive()) {
			vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					ViewTreeObserver obs = view.getViewTreeObserver();
					// The listener is removed first so the load runs once, even though layout
					// passes repeat.
					obs.removeOnGlobalLayoutListener(this);
					// Desde ahora tenemos disponible view.getWidth() y view.getHeight()
					try {
						// This assumes that the arguments carry "imageid" and that the host
						// activity is a BaseActivity, because the cast fails otherwise.
						String imageid = getArguments().getString("imageid");
						Image imagen = ((BaseActivity) getActivity()).getHelper().getImageDao().queryForId(imageid);

						// The pixel size is divided by screen density to get dp; for example, 1080
						// px wide at density 3.0 gives 360.
						ImageDownload.setImageViewDrawable((ImageView)view.findViewById(R.id.activity_galeria_imagen), imagen, (int)(view.getWidth()/getResources().getDisplayMetrics().density), (int)(view.getHeight()/getResources().getDisplayMetrics().density), 0);

					} catch (SQLException | IllegalStateException e) {
						// A failed query, or a call made after the fragment has left its activity,
						// is only printed, and the image stays unset.
						e.printStackTrace();
					}
				}
			});
		}
		return view;
	 }
	
}
