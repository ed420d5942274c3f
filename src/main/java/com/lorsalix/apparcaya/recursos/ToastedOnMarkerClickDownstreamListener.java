/*
 * Handles Clusterkraf marker clicks by returning true for every marker and cluster click, which
 * reports each click as handled, without acting on the marker or point.
 */
package com.lorsalix.apparcaya.recursos;

import android.content.Context;

import com.google.android.gms.maps.model.Marker;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.OnMarkerClickDownstreamListener;

import java.lang.ref.WeakReference;

public class ToastedOnMarkerClickDownstreamListener implements OnMarkerClickDownstreamListener {
	private final WeakReference<Context> contextRef;

	public ToastedOnMarkerClickDownstreamListener(Context context) {
		this.contextRef = new WeakReference<Context>(context);
	}

	@Override
	public boolean onMarkerClick(Marker marker, ClusterPoint clusterPoint) {
		Context context = contextRef.get();
		return true;
	}
}
