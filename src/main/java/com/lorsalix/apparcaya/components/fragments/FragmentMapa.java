/*
 * Shows parking points of interest on a Google map held in a child SupportMapFragment:
 * Clusterkraf-clustered markers plus coloured area polygons built from each sub-poi's auxiliary
 * fields, taken from the host activity (a Home list or a single VistaDetalle poi). onResume
 * requests the map, and the first onMapReady sets padding, the initial camera, the polygons and
 * the marker list. Each later camera change rebuilds the clusterer, whose camera callback runs
 * checkArea to find a marker at, or a polygon containing, the camera target. That result fills an
 * info panel whose buy, reserve and detail buttons lead through gotoPay and gotoBooking to a
 * payment screen, a browser or a web view. The choice depends on a local database check for
 * services. Broadcasts received while a Home host is resumed refresh the markers or the polygons.
 */
package com.lorsalix.apparcaya.components.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.location.Location;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.j256.ormlite.android.AndroidDatabaseResults;
import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.stmt.PreparedQuery;
import com.j256.ormlite.stmt.QueryBuilder;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.ActionBarActivity;
import com.lorsalix.apparcaya.components.base.BaseActivity;
import com.lorsalix.apparcaya.components.home.AnalyticsApplication;
import com.lorsalix.apparcaya.components.home.Home;
import com.lorsalix.apparcaya.components.home.Park.View.PagoSare;
import com.lorsalix.apparcaya.components.home.VistaDetalle;
import com.lorsalix.apparcaya.components.home.VistaWebView;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.recursos.CampoAuxiliar;
import com.lorsalix.apparcaya.recursos.DatabaseHelper;
import com.lorsalix.apparcaya.recursos.DelayedIndeterminateProgressBarRunnable;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.LatLngCount;
import com.lorsalix.apparcaya.recursos.Poi;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ServicioPoi;
import com.lorsalix.apparcaya.recursos.ToastedMarkerOptionsChooser;
import com.lorsalix.apparcaya.recursos.ToastedOnMarkerClickDownstreamListener;
import com.lorsalix.apparcaya.recursos.polygon.CustomPolygon;
import com.lorsalix.apparcaya.recursos.polygon.Point;
import com.lorsalix.apparcaya.utils.Utils;
import com.twotoasters.clusterkraf.ClusterPoint;
import com.twotoasters.clusterkraf.Clusterkraf;
import com.twotoasters.clusterkraf.InfoWindowDownstreamAdapter;
import com.twotoasters.clusterkraf.InputPoint;
import com.twotoasters.clusterkraf.OnInfoWindowClickDownstreamListener;
import com.twotoasters.clusterkraf.Options.ClusterClickBehavior;
import com.twotoasters.clusterkraf.Options.ClusterInfoWindowClickBehavior;
import com.twotoasters.clusterkraf.Options.SinglePointClickBehavior;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Takes the clusterer's processing callbacks, the map's ready, load, camera and long-click
 * callbacks, and the clusterer's info-window clicks, so every map event is handled in this one
 * fragment.
 */
public class FragmentMapa extends Fragment implements Clusterkraf.ProcessingListener,
        GoogleMap.OnMapLoadedCallback, GoogleMap.OnCameraChangeListener,
        GoogleMap.OnMapLongClickListener, OnInfoWindowClickDownstreamListener, OnMapReadyCallback {

	/**
	 * Set once by initalizemap and null until the map is ready; several methods below check it
	 * before use.
	 */
	private GoogleMap mMap;
	private SupportMapFragment fragment;
	private View rootView;
	/**
	 * In-layout info panel, filled by showInfowindow and hidden by setArea.
	 */
	private View mapaInfowindow;
	/**
	 * Saved camera position for animateToLastCamPosition; any touch on the root view sets it back
	 * to null.
	 */
	private CameraPosition camposition;
    /**
     * Drawn map polygons, one per sub-poi area, made visible or hidden by showPolygonsOnMap and
     * hidePolygonsOnMap.
     */
    private ArrayList<Polygon> mPolygons;
    /**
     * Hit-test versions of the same areas, kept only for areas with at least three vertices and
     * each tagged with its sub-poi; checkArea searches them for the camera target.
     */
    private ArrayList<CustomPolygon> polygons;
	private LatLng posicionMapa = new LatLng(40.4378271, -3.6795367);
	/**
	 * Set when the Home list is empty at map setup, so the next poi broadcast fits the camera to
	 * the pois; cleared once centrarUsuario has centred on the user.
	 */
	private boolean needRefresh = false;
	/**
	 * True only when the main-map floating-buttons setting equals "1" ignoring case; it gates
	 * showing btPagar and btReservar.
	 */
	private boolean isFloatingButtonsVisible;
	/**
	 * Input points for the clusterer, built by iniciarmarker; each point's tag is the Poi it
	 * stands for, which checkArea casts back.
	 */
	private ArrayList<InputPoint> listaMarkers;
	/**
	 * Floating pay and reserve buttons outside the panel; they mirror the panel's pagar_bt and
	 * reservar_bt and get the same click actions.
	 */
	private Button btPagar;
	private Button btReservar;
	/**
	 * Works with Home's situado flag so that one camera change goes through before the
	 * user-centred state is dropped; setCamposition resets it.
	 */
	private boolean camerachange;
	private CameraPosition restoreCameraPosition;

	private final Handler handler = new Handler();
	/**
	 * Pending spinner task; it is non-null only between the start and the finish of one clustering
	 * run.
	 */
	private DelayedIndeterminateProgressBarRunnable delayedIndeterminateProgressBarRunnable;
	/**
	 * A clustering run that finishes within this many milliseconds never shows the delayed
	 * spinner.
	 */
	private static final long DELAY_CLUSTERING_SPINNER_MILLIS = 200L;
	private Clusterkraf clusterkraf;
	/**
	 * Clustering defaults, created again on every initalizemap call.
	 */
	private Options options;
	private ImageView userPositionIv;
	private boolean fragmentResumed;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		rootView = inflater.inflate(R.layout.map_layout, container, false);

        userPositionIv = rootView.findViewById(R.id.map_userposition_iv);
        // The single-poi detail screen hides the user-position button; every other host shows it.
        if (getActivity() instanceof VistaDetalle) {
            userPositionIv.setVisibility(View.GONE);
        }
        else {
            userPositionIv.setVisibility(View.VISIBLE);
        }

        mapaInfowindow = rootView.findViewById(R.id.map_infowindow);
		btPagar = rootView.findViewById(R.id.btPagar);
		btReservar = rootView.findViewById(R.id.btReservar);
		isFloatingButtonsVisible = ApplicationPreferences.getInstance().getConfigMainMapFloatButtons().equalsIgnoreCase("1");
		
		return rootView;
	}
	
	@Override
	public void onActivityCreated(@Nullable Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		FragmentManager fm = getChildFragmentManager();
	    // Reuses a map fragment that the child manager restored after recreation; only when none
	    // exists is a new one created and placed in R.id.mapa.
	    fragment = (SupportMapFragment) fm.findFragmentById(R.id.mapa);
	    if (fragment == null) {
	      fragment = SupportMapFragment.newInstance();
	      fm.beginTransaction().replace(R.id.mapa, fragment).commit();
	    }
	}

	@Override
	public void onMapReady(GoogleMap googleMap) {
		initalizemap(googleMap);
	}

	private void initalizemap(GoogleMap map) {
        // This runs before the mMap guard, so each onMapReady callback (one per onResume) resets
        // the clustering options, although the map itself is configured only once.
        options = new Options();

		// getMapAsync is called on every onResume, so this guard limits the setup below to the
		// first ready map.
		if (mMap == null) {
			mMap = map;

			if (mMap != null) {
				 mMap.getUiSettings().setZoomControlsEnabled(false);
			        mMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
			        
			        // Obtenemos la altura de la action bar
			        final TypedArray styledAttributes = getActivity().getTheme().obtainStyledAttributes(
			                new int[] { android.R.attr.actionBarSize });
			        // Resolves the theme's action-bar height in pixels, falling back to 0 when the
			        // attribute is absent.
			        int mActionBarSize = (int) styledAttributes.getDimension(0, 0);
			        styledAttributes.recycle();
			        
			        // Top padding is the pin's height plus the action-bar height and side padding
			        // is half the pin's width, so centred points leave room for the pin. A 96 px
			        // tall, 64 px wide drawable under a 56 px bar gives padding 32, 152, 32, 0.
			        int chincheta = getResources().getDrawable(R.drawable.chincheta_manomoneda_copy).getIntrinsicHeight()+mActionBarSize;
			        int chinchetabmp = getResources().getDrawable(R.drawable.chincheta_manomoneda_copy).getIntrinsicWidth()/2;
			        
			        // Compensamos el padding respecto de las medidas de la imagen de la chincheta
			        mMap.setPadding(chinchetabmp, chincheta, chinchetabmp, 0);

					// The my-location layer is turned on only when fine or coarse location
					// permission has been granted.
					if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
							|| ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
						mMap.setMyLocationEnabled(true);
					}

					 mMap.getUiSettings().setCompassEnabled(false);
					 
					 // Any touch on the fragment's root view clears the saved camera position and
					 // the camerachange flag; returning true consumes the event for that view.
					 getView().setOnTouchListener(new View.OnTouchListener() {
						@Override
						public boolean onTouch(View v, MotionEvent event) {
							setCamposition(null);
							return true;
						}
					});

					getActivity().getSharedPreferences(getActivity().getPackageName(), Context.MODE_PRIVATE);
					List<Poi> list = new ArrayList<Poi>();

					// Home supplies its whole poi list and VistaDetalle its one poi; any other
					// host leaves the list empty.
					if (getActivity() instanceof Home) {
						list = ((Home) getActivity()).getListPois();
						if (list == null || list.isEmpty()) {
							needRefresh = true;
						}
					} else if (getActivity() instanceof VistaDetalle) {
						list.add(((VistaDetalle) getActivity()).getPoi());
					}

					// The camera goes to the user only on Home, with location permission and with
					// both the map's and the activity's locations known; otherwise it frames the
					// pois.
					if (getActivity() instanceof Home
							&& (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
							|| ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
							&& mMap != null && mMap.getMyLocation() != null && ((BaseActivity) getActivity()).getLocation() != null) {
						centrarUsuario();
					} else {
					
						LatLngCount centro = Funciones.centerLatLng(list);
	
						// With more than one counted point the camera fits their bounds without
						// animation; with one or none it jumps to the computed centre at zoom 13.
						if (centro.count > 1) {
							centrarOnPois(list, false);
						} else {
							CameraPosition position1 = new CameraPosition.Builder().target(centro.latLng).zoom(13f).build();
							CameraUpdate newCam = CameraUpdateFactory.newCameraPosition(position1);
							mMap.moveCamera(newCam);
						}
					}
					
					// The built-in location button is hidden; the layout's own user-position image
					// is shown instead.
					mMap.getUiSettings().setMyLocationButtonEnabled(false);

					// Polygons are drawn first because iniciarPolygons clears the whole map before
					// redrawing.
					iniciarPolygons();

					// The clusterer is still null on first setup, so this only stores the list;
					// markers appear once onCameraChange builds the clusterer.
					setListaMarkers(iniciarmarker());

					mMap.setOnMapLoadedCallback(this);
					mMap.setOnCameraChangeListener(this);
					// The detail screen gets a static map, with all gestures off and no long-click
					// listener.
					if (getActivity() instanceof VistaDetalle) {
						mMap.getUiSettings().setAllGesturesEnabled(false);
					} else {
						mMap.setOnMapLongClickListener(this);
					}

			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		fragmentResumed = true;

		// Requests the map on every resume; onMapReady may therefore run again, but initalizemap
		// configures the map only once.
		fragment.getMapAsync(this);
		
		// Both receivers are registered only for a Home host, matching the same check in onPause
		// so that each registration is paired with an unregister.
		if (getActivity() instanceof Home) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("BROADCAST_POIS");
			getActivity().registerReceiver(receiverPois, intentFilter);
		}
		
		if (getActivity() instanceof Home) {
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("BROADCAST_POISAUX");
			getActivity().registerReceiver(receiverPoisAux, intentFilter);
		}
		
		// Without Play Services a cancellable alert reports the map error, and the fragment
		// carries on anyway.
		if(GooglePlayServicesUtil.isGooglePlayServicesAvailable(getActivity()) != ConnectionResult.SUCCESS){
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setMessage(getResources().getString(R.string.error_getting_maps));
            dialog.setCancelable(true);
            dialog.setPositiveButton("OK", null);
            dialog.create().show();
        }
		
		// The indicator shown here is hidden again by onClusteringFinished or by a cancelled
		// warning dialog.
		if (getActivity() != null && getActivity() instanceof ActionBarActivity) {
			((ActionBarActivity) getActivity()).setActionProgressVisibility(View.VISIBLE);
		}
	}
	
	@Override
    public void onDestroy() {
        super.onDestroy();
    }

	@Override
	public void onPause() {

        // Unregisters before super.onPause, under the same Home check used when registering in
        // onResume.
        if (getActivity() instanceof Home) {
            getActivity().unregisterReceiver(receiverPois);
        }

        if (getActivity() instanceof Home) {
            getActivity().unregisterReceiver(receiverPoisAux);
        }

		super.onPause();
	}
	
	// BROADCAST
    private BroadcastReceiver receiverPois = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            // Ignored unless the app's activity is visible and this fragment is attached, so
            // getActivity can be used below.
            if (AnalyticsApplication.isActivityVisible() && isAdded()) {
                // Rebuilds the markers from the host's current list and pushes them into the
                // clusterer when one exists.
                setListaMarkers(iniciarmarker());

                // Only while needRefresh is still set, after an empty initial list and before the
                // user was centred, does a broadcast fit the camera to the pois, animated.
                if (needRefresh) {

                        if (getActivity() instanceof Home) {
                            centrarOnPois(((Home) getActivity()).getListPois(), true);
                        }
                }
            }
        }
    };

    private BroadcastReceiver receiverPoisAux = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if (AnalyticsApplication.isActivityVisible() && isAdded()) {
            	Log.e("LorsalixDev", "PoisAux Actualizados - Reset polígonos");
				// Clearing the flag makes iniciarPolygons rebuild: it clears the map and redraws
				// every area from the updated pois.
				polygoniniciado = false;
				iniciarPolygons();
            }
        }
    };

	public GoogleMap getMap() {
		return mMap;
	}
	/**
	 * Set once at least one polygon has been drawn; while it is true, iniciarPolygons does
	 * nothing.
	 */
	boolean polygoniniciado = false;


	public ArrayList<InputPoint> getListaMarkers() {
		return listaMarkers;
	}


	/**
	 * Replaces the clusterer's points only when both the clusterer and the list exist; otherwise
	 * the list waits for initClusterkraf.
	 */
	public void setListaMarkers(ArrayList<InputPoint> listaMarkers) {
		this.listaMarkers = listaMarkers;
		if(clusterkraf!=null&&listaMarkers!=null){
			clusterkraf.replace(this.listaMarkers);
		}
	}


	public void iniciarPolygons() {

		if (!this.polygoniniciado) {
            if (mMap != null) {

                List<Poi> list = new ArrayList<Poi>();

                if (getActivity() instanceof Home) {
                    list = ((Home) getActivity()).getListPois();
                } else if (getActivity() instanceof VistaDetalle) {
                    list.add(((VistaDetalle) getActivity()).getPoi());
                }

                polygons = new ArrayList<>();
                mPolygons = new ArrayList<>();

                Log.e("LorsalixDev", "Poly: " + list.size());

                // Clear everything drawn on the map
                mMap.clear();

                for (Poi poi : list) {
                    // Only sub-pois of pois whose localizado is not 1 can carry areas.
                    if (poi.getLocalizado() != 1) {
                        if (poi.getSubpois() != null) {
                            if (!poi.getSubpois().isEmpty()) {
                                for (Poi subpoi : poi.getSubpois()) {

                                    // Defaults to opaque black when no area-colour field is
                                    // present; with duplicate fields, the last one wins.
                                    String areaColor = "#000000";
                                    String sAreaPoints = null;

                                    if (subpoi.getCamposAuxiliares() != null) {
                                        for (CampoAuxiliar campos : subpoi.getCamposAuxiliares()) {
                                            if (campos.getClave().equals(CampoAuxiliar.AREACOLOR)) {
                                                areaColor = campos.getValor().trim();
                                            }

                                            if (campos.getClave().equals(CampoAuxiliar.AREAPOINTS)) {
                                                sAreaPoints = campos.getValor().trim();
                                            }
                                        }
                                    }

                                    // A sub-poi without an area-points field gets no polygon.
                                    if (sAreaPoints != null) {
                                        try {

                                            // Expects a JSON object whose "area" array holds
                                            // objects with numeric "lat" and "lng"; any parse
                                            // error skips only this sub-poi.
                                            JSONArray areaPoints = (new JSONObject(sAreaPoints)).getJSONArray("area");

                                            ArrayList<LatLng> areaLatLngList = new ArrayList<>();

                                            ArrayList<Point> coordList = new ArrayList<>();

                                            for (int i = 0; i < areaPoints.length(); i++) {
                                                JSONObject point = areaPoints.getJSONObject(i);

                                                double latitude = point.getDouble("lat");
                                                double longitude = point.getDouble("lng");

                                                areaLatLngList.add(new LatLng(latitude, longitude));

                                                coordList.add(new Point(point.getDouble("lat"), point.getDouble("lng")));

                                            }

                                            // With an alpha channel (#AARRGGBB) the stroke gets a more opaque alpha than the fill
                                            String mColor = areaColor;
                                            // For "#80FF0000" the alpha byte 0x80 = 128 becomes
                                            // 178, giving the stroke "#b2FF0000". The new alpha is
                                            // at least 50, so toHexString always yields two
                                            // digits, and it is capped at 255 ("ff"). A
                                            // seven-character "#RRGGBB" colour is used unchanged
                                            // for both stroke and fill.
                                            if (areaColor.length() == 9)
                                                mColor = "#" + Integer.toHexString(Math.min(Integer.parseInt(areaColor.substring(1, 3), 16) + 50, 255)) + areaColor.substring(3);

                                            // The stroke width is 2 dp converted to pixels for the
                                            // current screen density.
                                            Polygon polygon = mMap.addPolygon(new PolygonOptions()
                                                    .addAll(areaLatLngList)
                                                    .strokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, getResources().getDisplayMetrics()))
                                                    .strokeColor(Color.parseColor(mColor))
                                                    .fillColor(Color.parseColor(areaColor)));

                                            mPolygons.add(polygon);

                                            // Set after the first drawn polygon, so when every
                                            // sub-poi fails, the next call tries again.
                                            polygoniniciado=true;

                                            // Polygon
                                            CustomPolygon.Builder builder = CustomPolygon.Builder();
                                            int cont = 0;

                                            for (Point punto : coordList) {
                                                builder.addVertex(punto);
                                                cont++;
                                            }

                                            // Containment tests need at least three vertices;
                                            // shorter areas are still drawn but can never be hit
                                            // by checkArea.
                                            if (cont >= 3) {
                                                CustomPolygon poly = builder.build();
                                                poly.setLatLngList(areaLatLngList);
                                                // The tag links the hit area back to its sub-poi,
                                                // which setArea and onClickPagar read.
                                                poly.setTag(subpoi);
                                                polygons.add(poly);
                                            }
                                        } catch (JSONException error) {
                                            // Errors are logged and the loop goes on to the next
                                            // sub-poi.
                                            error.printStackTrace();
                                            Log.e("LorsalixDev", "Error Poly: " + error);
                                        } catch (Exception error) {
                                            error.printStackTrace();
                                            Log.e("LorsalixDev", "Error Poly: " + error);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }

                // The hit-test polygons are handed to Utils only when at least one was built.
                if (polygons.size() > 0) {
                    Utils.saveMapPolygons(polygons);
                }
            }
        }

	}

    /**
     * While false, setArea never opens the panel for an area, whether or not the polygons are
     * drawn.
     */
    private boolean mActivePolygons = false;
    public void showPolygonsOnMap() {
        // Builds the polygons first if none exist yet, then makes each drawn one visible.
        iniciarPolygons();
        mActivePolygons = true;
        if (mPolygons != null) {
            for (Polygon poly : mPolygons) {
                poly.setVisible(true);
            }
        }
    }

    public void hidePolygonsOnMap() {
        mActivePolygons = false;
        if (mPolygons != null) {
            for (Polygon poly : mPolygons) {
                poly.setVisible(false);
            }
        }
    }

    // Returns false when the point lies within the given distance of any edge of the polygon
    private boolean checkNearestPoint(LatLng latLng, List<LatLng> declaredPoints, float isCloseTo) {

        // A null point or null vertex list counts as not near and gives true; an empty list also
        // gives true.
        if (latLng != null && declaredPoints != null) {

            // Each vertex is paired with the next and the last wraps to index 0, so the closing
            // edge is checked too.
            for (int i = 0; i < declaredPoints.size(); i++) {
                LatLng p0 = declaredPoints.get(i);
                LatLng p1 = declaredPoints.get(i + 1 >= declaredPoints.size() ? 0 : i + 1);
                float distance = findNearestPoint(latLng, p0, p1);

                if (distance <= isCloseTo) {
                    return false;
                }
            }
        }
        return true;
    }

	/**
	 * Builds two Location objects with no provider and returns Location.distanceTo between them,
	 * in metres.
	 */
	public float computeDistanceBetween(LatLng from, LatLng to) {
		Location t1 = new Location ("");
		t1.setLatitude(from.latitude);
		t1.setLongitude(from.longitude);
		Location t2 = new Location ("");
		t2.setLatitude(to.latitude);
		t2.setLongitude(to.longitude);
		return (float) t1.distanceTo(t2);
	}

    private float findNearestPoint(LatLng lgn, LatLng lg0, LatLng lg1) {
        // Point P, Line AB
        // u = AP.AB / |AB|^2
        // x = xa + u (xb - xa)
        // y = ya + u (yb - ya)

        if (lg0.equals(lg1)) {
            // A zero-length edge would divide by zero below, so the distance to its single point
            // is returned instead.
            return computeDistanceBetween(lg1, lgn);
        }

        // Modify to Radians:
        double latP = Math.toRadians(lgn.latitude);
        double lonP = Math.toRadians(lgn.longitude);

        double latA = Math.toRadians(lg0.latitude);
        double lonA = Math.toRadians(lg0.longitude);

        double latB = Math.toRadians(lg1.latitude);
        double lonB = Math.toRadians(lg1.longitude);

        // Calculate
        double dX = (latB-latA);
        double dY = (lonB-lonA);

        // u projects P onto AB with latitude and longitude treated as flat axes. A (0,0), B (0,2)
        // and P (1,1) give dX 0 and dY 2 (scaled), so u = 2/4 = 0.5 and the nearest point is
        // (0,1). The radian scale cancels in the ratio.
        double u = ((latP-latA)*dX + (lonP-lonA)*dY)  / (dX*dX + dY*dY);

        // A u at or below 0 means the nearest point is A; a u at or above 1 means it is B.
        if (u <= 0) {
            return computeDistanceBetween(lgn, lg0);
        }
        else if (u >= 1) {
            return computeDistanceBetween(lgn, lg1);
        }

        LatLng mid = new LatLng(lgn.latitude, lgn.longitude);
        // Interpolates in degrees with the same u, then measures the real distance from P to that
        // foot point.
        LatLng area = new LatLng(lg0.latitude + (lg1.latitude - lg0.latitude)*u, lg0.longitude + (lg1.longitude - lg0.longitude)*u);

        return computeDistanceBetween(mid, area);
    }

	public ArrayList<InputPoint> iniciarmarker() {

			ArrayList<InputPoint> markers = new ArrayList<>();
			List<Poi> list = new ArrayList<Poi>();
			
			if (getActivity() instanceof Home) {
				list = ((Home) getActivity()).getListPois();
			}
			else if (getActivity() instanceof VistaDetalle) {
				list.add(((VistaDetalle) getActivity()).getPoi());
			}

			// A poi with localizado 1 becomes one marker itself. Any other poi is replaced by one
			// marker per sub-poi, and adds none when it has no sub-pois.
			for(Poi poi:list){

                if (poi.getLocalizado() != 1) {
                    if (poi.getSubpois() != null) {
                        if (!poi.getSubpois().isEmpty()) {
                            for (Poi subpoi : poi.getSubpois()) {
                                markers.add(new InputPoint(subpoi.getLatLong(), subpoi));
                            }
                        }
                    }
                }
                else {
                    markers.add(new InputPoint(poi.getLatLong(), poi));
                }
			}
		return markers;
	}

	

	private void moveMapCameraToBoundsAndInitClusterkraf() {
		// Runs on every camera change and needs the map, the options and a marker list; an
		// IllegalStateException from clustering setup is swallowed, and the next camera change
		// tries again.
		if (mMap != null && options != null && getListaMarkers() != null) {
			try {
				initClusterkraf();
			} catch (IllegalStateException ise) {
				// map not ready yet
			}
		}


	}

	/**
	 * Discards any previous clusterer and builds a new one over the current list. With no map or
	 * an empty list, the old one is only cleared, and the field still refers to it.
	 */
	public void initClusterkraf() {
		if (clusterkraf != null) {
			clusterkraf.clear();
		}

		if (mMap != null) {
			if (getListaMarkers() != null && getListaMarkers().size() > 0) {
				com.twotoasters.clusterkraf.Options clusterkrafOptions = new com.twotoasters.clusterkraf.Options();
				applyDemoOptionsToClusterkrafOptions(clusterkrafOptions);
				clusterkraf = new Clusterkraf(mMap, clusterkrafOptions, getListaMarkers());

			}
		}
	}

	private void applyDemoOptionsToClusterkrafOptions(com.twotoasters.clusterkraf.Options clusterkrafOptions) {
		clusterkrafOptions.setTransitionDuration(options.transitionDuration);
		Interpolator interpolator = null;
		try {
			// The interpolator class is loaded by name and built with its no-argument constructor;
			// if that fails, the clusterer is given null.
			String className = options.transitionInterpolator;
			Class<?> clazz = Class.forName(className);
			interpolator = (Interpolator) clazz.newInstance();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		}
		clusterkrafOptions.setTransitionInterpolator(interpolator);
		// The cluster join distance is the option's 70 dip converted to pixels.
		clusterkrafOptions.setPixelDistanceToJoinCluster(getPixelDistanceToJoinCluster());
		clusterkrafOptions.setZoomToBoundsAnimationDuration(options.zoomToBoundsAnimationDuration);
		clusterkrafOptions.setInfoWindowDownstreamAdapter(new InfoWindowDownstreamAdapter() {

			@Override
			public View getInfoContents(Marker marker, ClusterPoint clusterPoint) {
				return null;
			}

			@Override
			public View getInfoWindow(Marker marker, ClusterPoint clusterPoint) {
				return null;
			}
		});

		clusterkrafOptions.setExpandBoundsFactor(options.expandBoundsFactor);
		clusterkrafOptions.setSinglePointClickBehavior(options.singlePointClickBehavior);
		clusterkrafOptions.setClusterClickBehavior(options.clusterClickBehavior);
		clusterkrafOptions.setClusterInfoWindowClickBehavior(options.clusterInfoWindowClickBehavior);
		// While Home reports the user as located, the first camera change after setCamposition
		// only sets camerachange. The next one marks the user as not located, swaps the location
		// button's icon and clears the saved position, which resets camerachange. Every change
		// then runs checkArea.
		clusterkrafOptions.setOnClusterCameraChangeListener(new com.twotoasters.clusterkraf.Options.OnClusterCameraChange() {
			
			@Override
			public void onCameraChange(CameraPosition arg0) {
				if (getActivity() instanceof Home && ((Home) getActivity()).getUsuariobt() != null && ((Home) getActivity()).isSituado()&&isCamerachange()) {
					((Home) getActivity()).setSituado(false);
					((Home) getActivity()).getUsuariobt().setImageResource(R.drawable.group_copy_2);
					setCamposition(null);
				}
				else if (getActivity() instanceof Home && ((Home) getActivity()).getUsuariobt() != null && ((Home) getActivity()).isSituado()&&!isCamerachange()) {
					setCamerachange(true);
				}
				checkArea(arg0);

			}
		});
		clusterkrafOptions.setZoomToBoundsPadding(0);
		clusterkrafOptions.setMarkerOptionsChooser(new ToastedMarkerOptionsChooser(getActivity()));
		// Outside the detail screen, info-window clicks come to onInfoWindowClick; on the detail
		// screen, marker clicks go to the toasted listener instead.
		if (!(getActivity() instanceof VistaDetalle)) {
			clusterkrafOptions.setOnInfoWindowClickDownstreamListener(this);

		} else {
			clusterkrafOptions.setOnMarkerClickDownstreamListener(new ToastedOnMarkerClickDownstreamListener(getActivity()));
		}
		// Routes the start and finish of clustering to the spinner methods below.
		clusterkrafOptions.setProcessingListener(this);

	}

    /**
     * On Home, first looks for a marker whose position matches the camera target to five decimals
     * and opens its panel. Failing that, the first hit-test polygon containing the target is
     * passed to setArea, and with no hit setArea(null) hides the panel.
     */
    public void checkArea(CameraPosition camerapos) {
        if (getActivity() instanceof Home) {
            Funciones.log("", "oncamerachange 2");
            for (InputPoint input : getListaMarkers()) {
                Poi poi = (Poi) input.getTag();

                // Coordinates are rounded to 5 decimal places (about a metre of latitude) with
                // HALF_DOWN. Both sides then have scale 5, so BigDecimal.equals compares values:
                // 40.4378271 and 40.4378274 both become 40.43783 and match.
                if (BigDecimal.valueOf(input.getMapPosition().latitude).setScale(5, RoundingMode.HALF_DOWN).equals(BigDecimal.valueOf(camerapos.target.latitude).setScale(5, RoundingMode.HALF_DOWN))
                        && BigDecimal.valueOf(input.getMapPosition().longitude).setScale(5, RoundingMode.HALF_DOWN).equals(BigDecimal.valueOf(camerapos.target.longitude).setScale(5, RoundingMode.HALF_DOWN))) {
                    showInfowindow((Poi) input.getTag(), null);
                    return;
                }
            }

            if (polygons != null) {
                if (!polygons.isEmpty()) {
                    Funciones.log("", "oncamerachange 3");
                    Point usuario = new Point(camerapos.target.latitude, camerapos.target.longitude);
                    Funciones.log("", "entra point: " + usuario + " Usuario ");

                    for (CustomPolygon polygon : polygons) {
                        Funciones.log("", "oncamerachange 4");
                        if (polygon.contains(usuario)) {
                            setArea(polygon);
                            Funciones.log("", "oncamerachange 5");
                            return;
                        }
                    }
                }
            }
            setArea(null);
        }
    }

	/**
	 * Same search as checkArea(CameraPosition), but using the map's current camera. Unlike that
	 * version, it also hides the panel for hosts other than Home, as long as the map exists.
	 */
	public void checkArea() {
		if (mMap != null) {
			CameraPosition camerapos = mMap.getCameraPosition();
			if (camerapos != null && getActivity() instanceof Home) {
				Funciones.log("", "oncamerachange 2");
				for (InputPoint input : getListaMarkers()) {
					Poi poi = (Poi) input.getTag();

					if (BigDecimal.valueOf(input.getMapPosition().latitude).setScale(5, RoundingMode.HALF_DOWN).equals(BigDecimal.valueOf(camerapos.target.latitude).setScale(5, RoundingMode.HALF_DOWN))
							&& BigDecimal.valueOf(input.getMapPosition().longitude).setScale(5, RoundingMode.HALF_DOWN).equals(BigDecimal.valueOf(camerapos.target.longitude).setScale(5, RoundingMode.HALF_DOWN))) {
						showInfowindow((Poi) input.getTag(), null);
						return;
					}
				}

                if (polygons != null) {
                    if (!polygons.isEmpty()) {
                        Funciones.log("", "oncamerachange 3");
                        Point usuario = new Point(camerapos.target.latitude, camerapos.target.longitude);
                        Funciones.log("", "entra point: " + usuario + " Usuario ");

                        for (CustomPolygon polygon : polygons) {
                            Funciones.log("", "oncamerachange 4");
                            if (polygon.contains(usuario)) {
                                setArea(polygon);
                                Funciones.log("", "oncamerachange 5");
                                return;
                            }
                        }
                    }
                }
			}
			setArea(null);
		}
	}

	private int getPixelDistanceToJoinCluster() {
		return convertDeviceIndependentPixelsToPixels(options.dipDistanceToJoinCluster);
	}

	private int convertDeviceIndependentPixelsToPixels(int dip) {
		DisplayMetrics metrics = new DisplayMetrics();
		getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		// Uses the default display's density: 70 dip at density 2.0 gives 140 px, and at 1.5 gives
		// 105 px.
		return Math.round(metrics.density * dip);
	}

	@Override
	public void onClusteringStarted() {
		// The spinner task is posted only if none is pending, so overlapping starts share one
		// delayed task.
		if (delayedIndeterminateProgressBarRunnable == null) {
			delayedIndeterminateProgressBarRunnable = new DelayedIndeterminateProgressBarRunnable(getActivity());
			handler.postDelayed(delayedIndeterminateProgressBarRunnable, DELAY_CLUSTERING_SPINNER_MILLIS);

		}
		if (getActivity() != null && getActivity() instanceof ActionBarActivity) {
			((ActionBarActivity) getActivity()).setActionProgressVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClusteringFinished() {

		if (delayedIndeterminateProgressBarRunnable != null) {
			// Removing the callback stops a spinner that hasn't appeared yet; clearing the field
			// lets the next run post a fresh one.
			handler.removeCallbacks(delayedIndeterminateProgressBarRunnable);

			delayedIndeterminateProgressBarRunnable = null;
		}
		if (getActivity() != null && getActivity() instanceof ActionBarActivity) {
			((ActionBarActivity) getActivity()).setActionProgressVisibility(View.GONE);
		}
	}

    /**
     * Acts only for pois in the booking categories. A sub-poi sends its parent's id as "poi" and
     * its own autoId as "poisec", and the parent's id is the one checked for services. With
     * services the payment screen opens; otherwise the poi's URL opens in a browser, or, with no
     * URL, a notice says no services are active.
     */
    public void gotoBooking(Poi poi) {

        if (Funciones.isCategory(RestClient.booking_categories, poi)) {
            Intent intent = new Intent(getActivity(), PagoSare.class);
            intent.putExtra("categories", RestClient.booking_categories);
            int idPoi;
            if (poi.getPadre() != null) {
                intent.putExtra("poi", poi.getPadre().getId());
                intent.putExtra("poisec", poi.getAutoId());
                idPoi = poi.getPadre().getId();
            }
            else
            {
                intent.putExtra("poi", poi.getId());
                idPoi = poi.getId();
            }

            if (hasServiceByPoi(idPoi)) {
                startActivity(intent);
            }else{
                if (poi.getUrl() != null && !poi.getUrl().equalsIgnoreCase("")) {
                    Intent intent2 = new Intent(Intent.ACTION_VIEW);
                    intent2.setData(Uri.parse(poi.getUrl()));
                    startActivity(intent2);
                } else {
                    AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                    b.setTitle("Notificación");
                    b.setMessage("No hay servicios activos");
                    b.setPositiveButton(getString(R.string.aceptar), new  DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which)
                        {
                            dialog.dismiss();
                        }
                    });
                    b.show();
                }
            }
        }
	}

	 /**
	  * Throws NullPointerException when the fragment is detached; the helper comes from the
	  * application object.
	  */
	 public DatabaseHelper getHelper(){
		 FragmentActivity activity = getActivity();
		 Objects.requireNonNull(activity);
		 return ((AnalyticsApplication) activity.getApplication()).getHelper();
	 }

    /**
     * The outer test passes for pay or booking categories or for a missing URL. Inside it, only
     * on-street and then off-street act, like gotoBooking but passing their own category list,
     * with on-street taken first. A booking-only poi, or one with no category and no URL, gets no
     * action. A poi outside all three categories but with a URL opens in the in-app web view,
     * titled with its name.
     */
    public void gotoPay(Poi poi) {
        if (Funciones.isCategory(RestClient.onstreet_categories, poi)
                || Funciones.isCategory(RestClient.offstreet_categories, poi)
                || Funciones.isCategory(RestClient.booking_categories, poi)
                || poi.getUrl() == null
                || poi.getUrl().isEmpty()) {
            if (Funciones.isCategory(RestClient.onstreet_categories, poi)) {

                Intent intent = new Intent(getActivity(), PagoSare.class);
                intent.putExtra("categories", RestClient.onstreet_categories);
                int idPoi;
                if (poi.getPadre() != null) {
                    intent.putExtra("poi", poi.getPadre().getId());
                    intent.putExtra("poisec", poi.getAutoId());
                    idPoi = poi.getPadre().getId();
                } else {
                    intent.putExtra("poi", poi.getId());
                    idPoi = poi.getId();
                }

                if (hasServiceByPoi(idPoi)) {
                    startActivity(intent);
                } else {
                    if (poi.getUrl() != null && !poi.getUrl().equalsIgnoreCase("")) {
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.setData(Uri.parse(poi.getUrl()));
                        startActivity(intent2);
                    } else {
                        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                        b.setTitle("Notificación");
                        b.setMessage("No hay servicios activos");
                        b.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        b.show();
                    }
                }
            } else if (Funciones.isCategory(RestClient.offstreet_categories, poi)) {

                Intent intent = new Intent(getActivity(), PagoSare.class);
                intent.putExtra("categories", RestClient.offstreet_categories);
                int idPoi;
                if (poi.getPadre() != null) {
                    intent.putExtra("poi", poi.getPadre().getId());
                    intent.putExtra("poisec", poi.getAutoId());
                    idPoi = poi.getPadre().getId();
                } else {
                    intent.putExtra("poi", poi.getId());
                    idPoi = poi.getId();
                }

                if (hasServiceByPoi(idPoi)) {
                    startActivity(intent);
                } else {
                    if (poi.getUrl() != null && !poi.getUrl().equalsIgnoreCase("")) {
                        Intent intent2 = new Intent(Intent.ACTION_VIEW);
                        intent2.setData(Uri.parse(poi.getUrl()));
                        startActivity(intent2);
                    } else {
                        AlertDialog.Builder b = new AlertDialog.Builder(getActivity());
                        b.setTitle("Notificación");
                        b.setMessage("No hay servicios activos");
                        b.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        });
                        b.show();
                    }
                }
            }
        } else if (poi.getUrl() != null && !poi.getUrl().isEmpty()) {
            Intent intent = new Intent(getActivity(), VistaWebView.class);
            intent.putExtra("url", poi.getUrl());
            intent.putExtra("titulo", poi.getNombre());
            startActivity(intent);
        }
    }

    /**
     * Counts distinct services joined to ServicioPoi rows whose poi__id column equals idPoi,
     * reading the count from the raw Android cursor. A SQLException leaves the count at 0, so the
     * answer is false.
     */
    private boolean hasServiceByPoi(int idPoi) {
        int num = 0;
        try {
            QueryBuilder seriviciosQb = getHelper().getServicioDao().queryBuilder();
            seriviciosQb.distinct();
            QueryBuilder<ServicioPoi, Integer> servicioPoiQb = getHelper().getServicioPoiDao().queryBuilder();
            servicioPoiQb.where().eq("poi__id",idPoi);
            seriviciosQb.join(servicioPoiQb);
            PreparedQuery preparedQuery = seriviciosQb.prepare();
            CloseableIterator iterator = getHelper().getServicioDao().iterator(preparedQuery);
            AndroidDatabaseResults results = (AndroidDatabaseResults) iterator.getRawResults();
            num = results.getRawCursor().getCount();
            iterator.closeQuietly();
            Log.e("LOLAX","Num Services="+num);
        } catch (SQLException e) {
            e.printStackTrace();
        }
        return num > 0 ? true : false;
    }

	/**
	 * Opens the panel only for an area tagged with a Poi while polygons are active. Otherwise it
	 * hides the panel and both floating buttons and detaches their listeners. It does nothing
	 * before onCreateView has run.
	 */
	public void setArea(CustomPolygon area) {
		if(rootView!=null) {
			if (area != null && area.getTag() instanceof Poi && mActivePolygons) {
				showInfowindow((Poi) area.getTag(), area);
			} else {
				mapaInfowindow.setVisibility(View.GONE);
				mapaInfowindow.setOnTouchListener(null);
				btPagar.setVisibility(View.GONE);
				btPagar.setOnClickListener(null);
				btReservar.setVisibility(View.GONE);
				btReservar.setOnClickListener(null);
			}
		}
	}

	public void showInfowindow(final Poi poi, final CustomPolygon area) {
		mapaInfowindow.setVisibility(View.VISIBLE);
		TextView textview = mapaInfowindow.findViewById(R.id.aparcamientos_elem_nombre);
		textview.setVisibility(View.VISIBLE);
		textview.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20);
		// A sub-poi is titled with its parent: the parent's name alone when both names match
		// ignoring case or the child's name is blank, otherwise e.g. "Centro - Zona A".
		if (poi.getPadre() != null) {
			String nombrePadre = poi.getPadre().getNombre().trim();
			String nombreHijo = poi.getNombre().trim();
			if (nombrePadre.equalsIgnoreCase(nombreHijo))
				textview.setText(nombrePadre);
			else {
				if(nombreHijo.equalsIgnoreCase("")){
					textview.setText(nombrePadre);
				}else {
					textview.setText(String.format("%s - %s", nombrePadre, nombreHijo));
				}
			}
		} else {
			textview.setText(poi.getNombre());
		}
		textview.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
			@Override
			public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
			}
		});

        // Pois outside every pay and booking category but with a URL get a single "go" button; all
        // others get the "buy" label, with each button's visibility following the categories.
        if (!Funciones.isCategory(RestClient.onstreet_categories, poi)
                && !Funciones.isCategory(RestClient.offstreet_categories, poi)
                && !Funciones.isCategory(RestClient.booking_categories, poi)
                && poi.getUrl() != null && !poi.getUrl().isEmpty()) {
            mapaInfowindow.findViewById(R.id.pagar_bt).setVisibility(View.VISIBLE);
            mapaInfowindow.findViewById(R.id.reservar_bt).setVisibility(View.GONE);
            // Floating buttons are only ever shown when the setting allows it, but are hidden
            // regardless of it.
            if (isFloatingButtonsVisible) {
                btPagar.setVisibility(View.VISIBLE);
                btReservar.setVisibility(View.GONE);
            }
            ((Button) mapaInfowindow.findViewById(R.id.pagar_bt)).setText(R.string.ir);
        }
        // de otra manera dependiendo de la categoria
        else {
            ((Button) mapaInfowindow.findViewById(R.id.pagar_bt)).setText(R.string.comprar);

            // On-street and off-street pois can pay; every other poi has the pay buttons hidden.
            if (Funciones.isCategory(RestClient.onstreet_categories, poi) || Funciones.isCategory(RestClient.offstreet_categories, poi)) {
                mapaInfowindow.findViewById(R.id.pagar_bt).setVisibility(View.VISIBLE);
                if (isFloatingButtonsVisible) {
                    btPagar.setVisibility(View.VISIBLE);
                }
            }
            else {
                mapaInfowindow.findViewById(R.id.pagar_bt).setVisibility(View.GONE);
                btPagar.setVisibility(View.GONE);
            }

            // Only booking-category pois show the reserve buttons.
            if (Funciones.isCategory(RestClient.booking_categories, poi)) {
                mapaInfowindow.findViewById(R.id.reservar_bt).setVisibility(View.VISIBLE);
                if (isFloatingButtonsVisible) {
                    btReservar.setVisibility(View.VISIBLE);
                }
            }
            else {
                mapaInfowindow.findViewById(R.id.reservar_bt).setVisibility(View.GONE);
                btReservar.setVisibility(View.GONE);
            }
        }

		TextView distanciaEt = mapaInfowindow.findViewById(R.id.aparcamientos_distanciatv);
		distanciaEt.setVisibility(View.VISIBLE);
		// The description is rendered from HTML.
		distanciaEt.setText(Html.fromHtml(poi.getDescripcion()));

		// Listeners are attached again on every call, so they capture the poi and area now shown.
		mapaInfowindow.findViewById(R.id.aparcamientos_vermas).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent(getActivity(), VistaDetalle.class);
				if (poi.getPadre() != null) {
					intent.putExtra("poi", poi.getPadre().getId());
					intent.putExtra("poisec", poi.getAutoId());
				}
				else {
					intent.putExtra("poi", poi.getId());
				}
				startActivity(intent);

			}
		});

		// The panel's and the floating reserve buttons share the same booking action.
		mapaInfowindow.findViewById(R.id.reservar_bt).setOnClickListener(v -> gotoBooking(poi));

		btReservar.setOnClickListener(view -> gotoBooking(poi));

		// Pay clicks carry the area, so onClickPagar can warn when the camera sits near its
		// boundary.
		mapaInfowindow.findViewById(R.id.pagar_bt).setOnClickListener(v -> onClickPagar(poi, area));

		btPagar.setOnClickListener(v -> onClickPagar(poi, area));
	}

    /**
     * With an area, this shows the progress indicator and posts the check to the main thread. If
     * the camera target lies within RestClient.notice_polygon_distance metres of any area edge, a
     * warning asks for confirmation; otherwise payment starts at once. Without an area, gotoPay
     * runs directly.
     */
    private void onClickPagar(Poi poi, CustomPolygon area) {
        if (area != null) {

            Handler handler = new Handler();

            if (getActivity() != null && getActivity() instanceof ActionBarActivity) {
                ((ActionBarActivity) getActivity()).setActionProgressVisibility(View.VISIBLE);
            }

            // Runs on a later main-thread turn, after the progress indicator has been set visible.
            handler.post(() -> {


                // checkNearestPoint returns false near an edge, so this branch is the boundary
                // warning.
                if (!checkNearestPoint(mMap.getCameraPosition().target, area.getLatLngList(), RestClient.notice_polygon_distance)) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle("Advertencia");

                    // The warning names the area as "parent - child" for a sub-poi, or by the
                    // poi's name alone.
                    if (((Poi) area.getTag()).getPadre() != null) {
                        builder.setMessage("Vas a sacar un tique en calles limítrofes de " +
                                ((Poi) area.getTag()).getPadre().getNombre() + " - " + ((Poi) area.getTag()).getNombre() + ". " +
                                "Asegúrate que la selección es correcta.");
                    } else {
                        builder.setMessage("Vas a sacar un tique en calles limítrofes de " +
                                ((Poi) area.getTag()).getNombre() + ". " +
                                "Asegúrate que la selección es correcta.");
                    }

                    builder.setPositiveButton(getString(R.string.aceptar), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {

                            if (getActivity() != null && getActivity() instanceof ActionBarActivity) {
                                ((ActionBarActivity) getActivity()).setActionProgressVisibility(View.GONE);
                            }

                            // Hides the indicator before continuing, since payment may leave this
                            // screen.
                            gotoPay(poi);

                        }
                    });
                    // Inside the lambda, this is the fragment, so cancelling hides the indicator
                    // before closing the dialog.
                    builder.setNegativeButton(getString(R.string.cancelar), new CancelClickListener(this));
                    builder.show();
                }
                else {

                    if (getActivity() != null && getActivity() instanceof ActionBarActivity) {
                        ((ActionBarActivity) getActivity()).setActionProgressVisibility(View.GONE);
                    }

                    gotoPay(poi);
                }
            });
        }
        else {
            gotoPay(poi);
        }
    }

	@Override
	public void onMapLongClick(LatLng arg0) {
	}

	@Override
	public boolean onInfoWindowClick(Marker marker, ClusterPoint pos) {
		return true;
	}

	@Override
	public void onCameraChange(CameraPosition camerapos) {
		// Rebuilds the clusterer on every camera change, so the markers follow the current list
		// and options.
		moveMapCameraToBoundsAndInitClusterkraf();
	}

    @Override
	public void onMapLoaded() {
		// Centring is posted to run after the load callback returns, and only Home hosts move to
		// the user.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				if (getActivity() instanceof Home) {
					centrarUsuario();
				}
			}
		});
	}

	/**
	 * Prefers the map's my-location fix, then the activity's last location, animating to zoom 15
	 * either way and clearing needRefresh. Returns false, moving nothing, when neither is
	 * available.
	 */
	public boolean centrarUsuario() {

		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			mMap.setMyLocationEnabled(true);
		}

		//animamos la camara a nuestra locaclización actual
		if (ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
				|| ActivityCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
			if(mMap != null && mMap.getMyLocation() != null){
				
				needRefresh = false;
				
				CameraPosition position1 = new CameraPosition.Builder()
		        .target(new LatLng(mMap.getMyLocation().getLatitude(),mMap.getMyLocation().getLongitude())).zoom(15)
		        .build();
				
				CameraUpdate newCam = CameraUpdateFactory.newCameraPosition(position1);
		
				mMap.animateCamera(newCam);
				return true;
			}
		}

		// Fallback when location permission is missing or the map has no fix yet.
		if(mMap != null && ((BaseActivity) getActivity()).getLocation() != null){
			
			needRefresh = false;
			
			 CameraPosition position1 = new CameraPosition.Builder()
		        .target(new LatLng(((BaseActivity) getActivity()).getLocation().getLatitude(),((BaseActivity) getActivity()).getLocation().getLongitude())).zoom(15)
		        .build();
			
			CameraUpdate newCam = CameraUpdateFactory.newCameraPosition(position1);

			mMap.animateCamera(newCam);

			return true;
		}
		
		return false;
	}

	public void centrarOnPois(List<Poi> list, boolean animate) {
		if (mMap != null) {

			LatLngBounds.Builder builder = new LatLngBounds.Builder();
			if (list != null && !list.isEmpty()) {
				boolean cuenta = false;
				for (Poi poi : list) {

                    // A poi with localizado 1 adds its own point, and every poi's sub-pois are
                    // added whatever its localizado. Points with a latitude or longitude of
                    // exactly 0 are skipped.
                    if (poi.getLocalizado() == 1) {
                        if (poi.getLatLong().latitude != 0 && poi.getLatLong().longitude != 0) {
                            builder.include(poi.getLatLong());
                            cuenta = true;
                        }
                    }

                    if (poi.getSubpois() != null) {
                        for (Poi subpoi : poi.getSubpois()) {
                            if (subpoi.getLatLong().latitude != 0 && subpoi.getLatLong().longitude != 0) {
                                builder.include(subpoi.getLatLong());
                                cuenta = true;
                            }
                        }
                    }
				}

				// Proceeds only when at least one point was added, since an empty
				// LatLngBounds.Builder cannot build.
				if (cuenta) {
					LatLngBounds bounds = builder.build();
					// Padding is 50 dp, e.g. 150 px at density 3.
					int padding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 50f, getResources().getDisplayMetrics());
					 
					 Display display = getActivity().getWindowManager().getDefaultDisplay();
					 int width = display.getWidth();
					 
					final TypedArray styledAttributes = getContext().getTheme().obtainStyledAttributes(
				                new int[] { android.R.attr.actionBarSize });
				     
				     TypedValue tv = new TypedValue();
				        int actionBarHeight = 0;
				        if (getActivity().getTheme().resolveAttribute(android.R.attr.actionBarSize, tv, true))
				        {
				        	actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
				        }
				     styledAttributes.recycle();

				     // The frame height subtracts two action-bar heights: a 1920 px display with a
				     // 168 px bar gives 1584.
				     int height = display.getHeight() - actionBarHeight*2;
					
					try {

						// Giving the size explicitly lets the update apply before the map view is
						// laid out. If the map still throws IllegalStateException, the form
						// without a size is tried with zero padding.
						CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, width, height, padding);

						if (animate) {
							mMap.animateCamera(cameraUpdate);
						} else {
							mMap.moveCamera(cameraUpdate);
						}
					} catch (IllegalStateException error) {
						CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngBounds(bounds, 0);

						if (animate) {
							mMap.animateCamera(cameraUpdate);
						} else {
							mMap.moveCamera(cameraUpdate);
						}
					}
				}
			}
		}
	}
	
	public void centerInLocation (LatLng locationLatLng) {
		
		// Jumps without animation to zoom 16; this and moveAnimatedToLocation both expect mMap to
		// be set.
		mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(locationLatLng, 16));
		
	}
	
	public void moveAnimatedToLocation(LatLng locationLatLng) {
		CameraPosition cameraPosition = new CameraPosition.Builder()
	        .target(locationLatLng)
	        .zoom(16)
	        .build();

		CameraUpdate update = CameraUpdateFactory.newCameraPosition(cameraPosition);
		mMap.animateCamera(update);
	}
	

	public CameraPosition getCamposition() {
		return camposition;
	}

	/**
	 * Also resets camerachange, so the cluster camera callback lets one more change through before
	 * marking the user as not located.
	 */
	public void setCamposition(CameraPosition camposition) {
		this.camposition = camposition;
		setCamerachange(false);
	}

	public void refreshCamposition() {
		if (getMap() != null) {
			// Snapshots the current camera so that animateToLastCamPosition can return to it.
			setCamposition(getMap().getCameraPosition());
		}
	}

	public void animateToLastCamPosition() {
		if (getMap() != null && getCamposition() != null) {
			getMap().animateCamera(CameraUpdateFactory.newCameraPosition(getCamposition()));
		}
	}

	public boolean isCamerachange() {
		return camerachange;
	}

	public void setCamerachange(boolean camerachange) {
		this.camerachange = camerachange;
	}
	
	/**
	 * Clustering configuration copied into Clusterkraf's options by
	 * applyDemoOptionsToClusterkrafOptions; durations are in milliseconds and the join distance is
	 * in dip.
	 */
	static class Options implements Serializable {
		
		private static final long serialVersionUID = 7492713360265465944L;
		int transitionDuration = 200;
		String transitionInterpolator = LinearInterpolator.class.getCanonicalName();
		int dipDistanceToJoinCluster = 70;
		int zoomToBoundsAnimationDuration = 500;
		int showInfoWindowAnimationDuration = 0;
		double expandBoundsFactor = 0.5d;
		/**
		 * Single-point clicks do nothing in the clusterer, cluster clicks zoom to the cluster's
		 * bounds, and cluster info-window clicks do nothing.
		 */
		SinglePointClickBehavior singlePointClickBehavior = SinglePointClickBehavior.NO_OP;
		ClusterClickBehavior clusterClickBehavior = ClusterClickBehavior.ZOOM_TO_BOUNDS;
		ClusterInfoWindowClickBehavior clusterInfoWindowClickBehavior = ClusterInfoWindowClickBehavior.NO_OP;
	}

}
