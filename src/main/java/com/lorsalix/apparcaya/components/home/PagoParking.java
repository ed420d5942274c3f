/*
 * Runs the parking payment screen. It picks a zone, service, vehicle and payment method from the
 * local ORMLite database, asks the server for a quotation, shows a confirmation screen, then pays
 * and opens a receipt. The getters for zone, service and payment method load lazily and depend on
 * each other in a chain: the payment method is found through the service, and the service through
 * the zone. The setters cascade the same way and keep the matching labels in sync. The form is
 * filled only once two RestClient flags show that the service and route lists are loaded, and a
 * successful payment stores a Ticket and may schedule a notification and alarms.
 */
package com.lorsalix.apparcaya.components.home;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.ActionBarActivity;
import com.lorsalix.apparcaya.components.register.RegisterEmail.RegisterEmailActivity;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.push.NotificacionInsertarService;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.MDPServer;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.Poi;
import com.lorsalix.apparcaya.recursos.Quotation;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.ResultWs;
import com.lorsalix.apparcaya.recursos.Servicio;
import com.lorsalix.apparcaya.recursos.ServicioMDP;
import com.lorsalix.apparcaya.recursos.ServicioPoi;
import com.lorsalix.apparcaya.recursos.Ticket;
import com.lorsalix.apparcaya.recursos.Vehiculo;
import com.lorsalix.apparcaya.utils.Utils;

import java.sql.SQLException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;

public class PagoParking extends ActionBarActivity {

	/**
	 * Action name that receiverListServicesFinalizado listens for, so the form can be filled once
	 * both lists have finished loading.
	 */
	public static final String BROADCAS_LISTSERVICESFINALIZADO	= "BROADCAS_LISTSERVICESFINALIZADO";
	
	/**
	 * Request codes let onActivityResult tell apart the screens started with
	 * startActivityForResult.
	 */
	private static int POI_REQUEST = 1;
	private static int SERVICIO_REQUEST = 2;
	private static int VEHICULO_REQUEST = 3;
	private static int MDP_REQUEST = 4;
	private static int CONFIRMAR_REQUEST = 7;
	private static int RECIBO_REQUEST = 8;

	private Poi poi;
	private TextView lugarsp;
	private TextView serviciosp;
	private Servicio servicio;
	private TextView vehiculosp;
	private Vehiculo vehiculo;
	private MDPUsuario mdp;
	private TextView mdpsp;
	private Quotation quotation;
	private ScrollView scroll;
	private EditText ticketEt;
	private Ticket tiquet;

	private List<Integer> listacat;
	private ProgressBar progressbar;
	/**
	 * Set to true while MiTareaServiceQuotation runs, from onPreExecute until the end of
	 * onPostExecute.
	 */
	private boolean quotationexecuting;

	/**
	 * Guards aceptarOnClick against launching a second quotation. It is cleared when a quotation
	 * starts and set again on every onResume, so coming back from the confirmation screen
	 * re-enables the button.
	 */
	private boolean aceptable;
	private ProgressDialog dialog;
	/**
	 * Built in onActivityResult from the code entered on the confirmation screen and the payment
	 * method's encrypted key, then read by MiTareaPagar to build the EncodedKey parameter.
	 */
	private byte[] secureRandom;
	/**
	 * Controls whether crearTiquet posts a notification and schedules alarms. It starts true and
	 * is overwritten by the confirmation screen's "avisos" extra.
	 */
	private boolean avisos;
	/**
	 * Makes refreshView fill the form at most once, even though both onResume and the broadcast
	 * receiver can trigger it.
	 */
	private boolean viewRefreshed;
	/**
	 * Optional external ticket number. While the EditText exists, getNtiquet reads it from there
	 * instead of from this field.
	 */
	private String ntiquet;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		setView(R.layout.activity_pago_parking);
		
		// The flag stays false while this screen is open and onDestroy sets it back to true. The
		// broadcast that follows is sent on the BROADCAS_FINISHPOISAUX action.
		RestClient.listPoisAuxCanRun = false;
		
		Intent inte = new Intent();
		inte.setAction("BROADCAS_FINISHPOISAUX");
		sendBroadcast(inte);
		
		setAvisos(true);
		
		// inicializa el receiverListServicesFinalizado
		IntentFilter iff = new IntentFilter();
		iff.addAction(BROADCAS_LISTSERVICESFINALIZADO); 
		// Stays registered for the whole life of the activity and is unregistered in onDestroy.
		registerReceiver(receiverListServicesFinalizado, iff);
		
		dialog = new ProgressDialog(this);
		dialog.setMessage("Cargando datos");
		dialog.setCancelable(false);
		// The progress bar stays visible and the form hidden until one of the two list-finished
		// checks calls refreshView.
		getProgressbar().setVisibility(View.VISIBLE);
		getScroll().setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		// Same check as the broadcast receiver. Whichever runs first with both flags set fills the
		// form, and viewRefreshed stops the other from repeating it.
		if(RestClient.listservicesRealizado && RestClient.listRoutesRealizado && !isViewRefreshed()){
			getProgressbar().setVisibility(View.GONE);
			getScroll().setVisibility(View.VISIBLE);
			refreshView();
		}
		
		// Reset on every resume, so the accept button works again after returning from the
		// confirmation screen or from an error.
		aceptable = true;
	}
	
	@Override
	protected void onDestroy() {
		RestClient.listPoisAuxCanRun = true;
		unregisterReceiver(receiverListServicesFinalizado);
		// The one registered when the user was sent to registration, if it never came
		try {
			unregisterReceiver(broadcastReceiver);
		} catch (Exception e) {
		}
		super.onDestroy();
	}

	/**
	 * Checks prerequisites in a fixed order. With no service it shows a dialog that closes the
	 * screen, with no payment method it opens email registration, and with no vehicle it offers
	 * the add-plate screen. Each early return leaves viewRefreshed false, so the next onResume
	 * retries, for example after the user adds a vehicle and comes back. Only when all three exist
	 * are the labels filled and the flag set.
	 */
	private void refreshView() {
		
		// No se refresca si la activity ya no está activa
		if(!isActivityRunning()){
			return;
		}
		
		// getServicio loads the zone lazily first, so a missing zone also ends up in this dialog.
		if(getServicio()==null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Notificación");
			builder.setMessage("No hay servicios activos");
			builder.setPositiveButton(getString(R.string.aceptar),new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					finish();
				}} );
			builder.show();
			return;
		}
		
		if (getMdp() == null) {
			// inicializa el broadcastReceiver
			IntentFilter  ii= new IntentFilter();
			ii.addAction("finish_activity_pago_parking"); 
			// Lets the registration flow close this screen by broadcasting
			// "finish_activity_pago_parking". onDestroy unregisters it inside a try because the
			// receiver may already be gone or may never have been registered.
			registerReceiver(broadcastReceiver, ii);
			
			Intent intent2 = new Intent(PagoParking.this,RegisterEmailActivity.class);
			startActivity(intent2);
			return;
		}
		if(getVehiculo() == null) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("Notificación");
			builder.setMessage("Necesita añadir un vehículo para usar el servicio");
			builder.setPositiveButton(getString(R.string.aceptar),new DialogInterface.OnClickListener(){

				@Override
				public void onClick(DialogInterface dialogInterface, int which) {
					Intent intent = new Intent(PagoParking.this, VistaAnadirMatricula.class);
					intent.putExtra("id", -1);
					startActivity(intent);
				}});
			builder.show();
			return;
		}
		// A ticket id passed in the intent overrides the defaults. Its zone, service, vehicle
		// plate and colour, and external number are copied into the form.
		if (getTiquet() != null) {
			// setPoi may cascade into choosing a service and payment method. The next line then
			// replaces that service with the ticket's own.
			setPoi(getTiquet().getZona());
			setServicio(getTiquet().getServicio());
			setVehiculo(new Vehiculo("", getTiquet().getVehiculoString(), getTiquet().getVehiculoColor()));
			setNtiquet(getTiquet().getNticket());
		}
		if (getPoi() != null) {
			getLugarsp().setText(Html.fromHtml("<b>" + getPoi().getNombre() + "</b>"));
		}
		if (getServicio() != null) {
			getServiciosp().setText(getServicio().getNombre());
		}
		if (getVehiculo() != null) {
			getVehiculosp().setText(getVehiculo().getNombre() + " " + getVehiculo().getMatricula());
		}
		if (getMdp() != null) {
			getMdpsp().setText(getMdp().getNombre());
		}
		// The scroll is posted so it runs after layout, once the ScrollView knows its full content
		// height.
		getScroll().post(new Runnable() {     
            @Override
            public void run() {
                getScroll().fullScroll(ScrollView.FOCUS_DOWN);
            }
		});
		setViewRefreshed(true);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results other than RESULT_OK are ignored, except for the receipt, which is handled below
		// whatever the code.
		if (resultCode == RESULT_OK) {
			if (requestCode == POI_REQUEST) {
				String tipo = data.getStringExtra("tipo");
				String id = data.getStringExtra("id");
				try {
					// The Poi DAO is keyed by String, so the id extra is read as a String. setPoi
					// then cascades to the service and payment method.
					Poi loc = getHelper().getPoiDao().queryForId(id);
					setPoi(loc);
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			} else if (requestCode == SERVICIO_REQUEST) {
				String id = data.getStringExtra("id");
				try {
					Servicio servicio = getHelper().getServicioDao().queryForId(id);
					setServicio(servicio);
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			} else if (requestCode == VEHICULO_REQUEST) {

				// The vehicle and payment-method DAOs are keyed by Integer, so the long extra is
				// narrowed. A missing extra gives 0.
				long id = data.getLongExtra("id", 0);

				try {
					Vehiculo vehiculo = getHelper().getVehiculoDao().queryForId((int) id);
					setVehiculo(vehiculo);
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			} else if (requestCode == MDP_REQUEST) {

				long id = data.getLongExtra("id", 0);

				try {
					MDPUsuario mdp2 = getHelper().getMDPUsuarioDao().queryForId((int) id);
					setMdp(mdp2);
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			} else if (requestCode == CONFIRMAR_REQUEST) {

				// firma is the personal code entered on confirmation. An empty one shows an error
				// toast instead of starting payment.
				String firma = data.getStringExtra("firma");
				setAvisos(data.getBooleanExtra("avisos", true));

				if (firma.length() > 0) {
					// secureRandom is filled before the task starts, so the background thread
					// reads a value that is already complete.
					secureRandom = Utils.getSecureRandom(firma, getMdp().getKeyEncripted());
					MiTareaPagar tarea = new MiTareaPagar();
					tarea.execute("");
				} else {
					showMensaje(getApplicationContext(), "El código personal del medio de pago elegido no es correcto", Toast.LENGTH_LONG);
				}

			}

			if (requestCode == VEHICULO_REQUEST) {
			}
		}
		// A numeric, non-negative receipt result is treated as success, the same rule MiTareaPagar
		// uses before creating a ticket. For example, "0" broadcasts BROADCAS_IRMain, opens the
		// ticket list and closes this screen, while "-99" or "null" keeps the user here.
		if (requestCode == RECIBO_REQUEST) {
			String resultado = data.getStringExtra("resultado");

			if (resultado != null && !resultado.equals("null")) {
				if (Integer.parseInt(resultado) >= 0) {

					Intent inte = new Intent();
					inte.setAction("BROADCAS_IRMain");
					sendBroadcast(inte);

					startActivity(new Intent(PagoParking.this, VistaTickets.class));
					finish();
				}
			}
		}
	}

	/**
	 * Broadcast Receiver, se lanza cuando acaban las peticiones de 
	 * 
	 * Routes/List y Services/List
	 */
	private BroadcastReceiver receiverListServicesFinalizado = new BroadcastReceiver() {
		
		// Fires after each list request finishes. Only the call that finds both flags set and the
		// view not yet refreshed goes on.
		@Override
		public void onReceive(Context context, Intent intent) {
			if(RestClient.listservicesRealizado && RestClient.listRoutesRealizado && !isViewRefreshed()){
				getProgressbar().setVisibility(View.GONE);
				getScroll().setVisibility(View.VISIBLE);
				refreshView();
			}
		}
	};
	
	/**
	 * Uses the intent's "poi" int id first, where 0 means none, querying it as a String key.
	 * Otherwise it takes the first of the distinct POIs in the off-street categories that have at
	 * least one ServicioPoi link, in Poi's natural order. A null result is not cached, so the next
	 * call queries again.
	 */
	public Poi getPoi() {
		if (poi == null) {

			int idIntent = getIntent().getIntExtra("poi", 0);
			if (idIntent != 0) {
				try {
					poi = getHelper().getPoiDao().queryForId(idIntent + "");
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
			if (poi == null) {
				try {

					QueryBuilder<Poi, String> poiQuery = getHelper().getPoiDao().queryBuilder();
					poiQuery.distinct();
					Where<Poi, String> where = poiQuery.where();
					boolean first = true;
					// Builds an OR chain of equality tests. For example, categories [3, 7] give
					// catID = 3 OR catID = 7.
					for (Integer numcat2 : getListacat()) {
						if (!first)
							where.or();
						where.eq("catID", numcat2);
						first = false;
					}
					QueryBuilder<ServicioPoi, Integer> servicios = getHelper().getServicioPoiDao().queryBuilder();

					// The join keeps only POIs that have at least one linked service.
					poiQuery.join(servicios);

					List<Poi> lisPoiCerca = new ArrayList<Poi>(poiQuery.query());

					Collections.sort(lisPoiCerca);

					if (!lisPoiCerca.isEmpty()) {
						poi = lisPoiCerca.get(0);
					}
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
		return poi;
	}

	/**
	 * Acts only when the zone changes. It takes the first service linked to the new zone, without
	 * checking the prepaid flag that getServicio applies, then updates the zone label.
	 */
	public void setPoi(Poi poi) {
		if (this.poi == null || !this.poi.equals(poi)) {
			this.poi = poi;
			try {
				if (poi != null) {
					QueryBuilder<ServicioPoi, Integer> servicioPoi = getHelper().getServicioPoiDao().queryBuilder();
					servicioPoi.where().eq("poi__id", poi.getId());
					List<ServicioPoi> listServicioPoi = servicioPoi.query();
					if (!listServicioPoi.isEmpty()) {
						setServicio(listServicioPoi.get(0).getServicio());
					}
				}
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			if (getLugarsp() != null) {
				getLugarsp().setText(Html.fromHtml("<b>" + getPoi().getNombre() + "</b>"));
			}
		}
	}

	/**
	 * Defaults to the first stored vehicle and caches it. Null is returned when none exist.
	 */
	public Vehiculo getVehiculo() {

		if (vehiculo == null) {
			try {
				List<Vehiculo> vehic = getHelper().getVehiculoDao().queryForAll();
				if (!vehic.isEmpty()) {
					vehiculo = vehic.get(0);
				}
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		return vehiculo;
	}

	/**
	 * Acts only on change. The NullPointerException catch covers a null vehicle when the label is
	 * updated.
	 */
	public void setVehiculo(Vehiculo vehiculo) {
		if (this.vehiculo == null || !this.vehiculo.equals(vehiculo)) {
			this.vehiculo = vehiculo;
			try{
				if (getVehiculosp() != null) {
					getVehiculosp().setText(getVehiculo().getNombre() + " " + vehiculo.getMatricula());
				}
			} catch(NullPointerException e){
				e.printStackTrace();
			}
		}
	}

	/**
	 * SearchSpinner returns the chosen id in the "id" extra, which onActivityResult handles under
	 * POI_REQUEST. The current selection's id and the off-street category list are passed along.
	 */
	public void lugarSpinnerOnClick(View view) {
		Intent intent = new Intent(this, SearchSpinner.class);
		intent.putExtra("tipo", "poi");
		if (getPoi() != null) {
			intent.putExtra("id", getPoi().getAutoId());
		}
		intent.putExtra("listacat", RestClient.offstreet_categories);
		intent.putExtra("titulo", "Seleccione Zona");
		intent.putExtra("viewId", view.getId());
		startActivityForResult(intent, POI_REQUEST);
	}

	public void servicioSpinnerOnClick(View view) {
		Intent intent = new Intent(this, SearchSpinner.class);
		intent.putExtra("tipo", "servicio");
		if (getPoi() != null) {
			intent.putExtra("poi", getPoi().getAutoId());
		}
		if (getServicio() != null) {
			intent.putExtra("id", getServicio().get_id());
		}
		intent.putExtra("titulo", "Seleccione Servicio");
		intent.putExtra("viewId", view.getId());
		// Asks for prepaid 0 services, the same value getServicio filters on.
		intent.putExtra("prepaid", 0);
		startActivityForResult(intent, SERVICIO_REQUEST);
	}

	public void cancelarOnClick(View view) {
		this.finish();
	}

	/**
	 * Needs a vehicle and a payment method before quoting. aceptable stays false until the next
	 * onResume, so repeated taps start only one quotation.
	 */
	public void aceptarOnClick(View view) {
		if (aceptable) {
			if (getVehiculo() == null) {
				showMensaje(this, "Introduzca un Vehículo", Toast.LENGTH_SHORT);
				return;
			}
			if (getMdp() == null) {
				showMensaje(this, "Introduzca un Medio de Pago", Toast.LENGTH_SHORT);
				return;
			}

			MiTareaServiceQuotation tarea = new MiTareaServiceQuotation();
			tarea.execute();
			aceptable = false;
		}
	}

	public void mdpSpinnerOnClick(View view) {
		Intent intent = new Intent(this, SearchSpinner.class);
		intent.putExtra("tipo", "mdp");
		if (getMdp() != null) {
			intent.putExtra("id", getMdp().get_id());
		}
		if (getServicio() != null) {
			intent.putExtra("servicio", getServicio().get_id());
		}
		intent.putExtra("titulo", "Seleccione Medio de Pago");
		intent.putExtra("viewId", view.getId());
		startActivityForResult(intent, MDP_REQUEST);
	}

	public void vehiculoSpinnerOnClick(View view) {
		Intent intent = new Intent(this, SearchSpinner.class);
		intent.putExtra("tipo", "vehiculo");
		if (getVehiculo() != null) {
			intent.putExtra("id", getVehiculo().get_id());
		}
		intent.putExtra("titulo", "Seleccione Vehículo");
		intent.putExtra("viewId", view.getId());
		startActivityForResult(intent, VEHICULO_REQUEST);
	}

	/**
	 * Each view getter looks its widget up once and caches it. The setters replace the cached
	 * reference.
	 */
	public TextView getLugarsp() {
		if (lugarsp == null) {
			lugarsp = findViewById(R.id.lugarsp);
		}
		return lugarsp;
	}

	public void setLugarsp(TextView lugarsp) {
		this.lugarsp = lugarsp;
	}

	public TextView getVehiculosp() {
		if (vehiculosp == null) {
			vehiculosp = findViewById(R.id.vehiculosp);
		}
		return vehiculosp;
	}

	public void setVehiculosp(TextView vehiculosp) {
		this.vehiculosp = vehiculosp;
	}

	public TextView getServiciosp() {
		if (serviciosp == null) {
			serviciosp = findViewById(R.id.serviciosp);
		}
		return serviciosp;
	}

	public void setServiciosp(TextView serviciosp) {
		this.serviciosp = serviciosp;
	}

	public ScrollView getScroll() {
		if (scroll == null) {
			scroll = findViewById(R.id.pago_sare_scroll);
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
		return progressbar;
	}

	public void setProgressbar(ProgressBar progressbar) {
		this.progressbar = progressbar;
	}

	/**
	 * Among the services linked to the current zone, keeps the last one whose prepaid value is 0.
	 * For example, links to A (prepaid 1), B (0) and C (0) yield C. When nothing matches it
	 * returns null, and the next call queries again.
	 */
	public Servicio getServicio() {

		if (servicio == null) {
			try {
				if (getPoi() != null) {
					QueryBuilder<ServicioPoi, Integer> servicioPoi = getHelper().getServicioPoiDao().queryBuilder();
					servicioPoi.where().eq("poi__id", poi.getId());
					List<ServicioPoi> listServicioPoi = servicioPoi.query();
					if (!listServicioPoi.isEmpty()) {
						for(ServicioPoi item : listServicioPoi){
							if(item.getServicio().getPrepaid().equals(0)){
								servicio = item.getServicio();
							}
						}
					}
				}
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}

		return servicio;
	}

	/**
	 * On change, looks for a user payment method reachable through ServicioMDP and MDPServer joins
	 * and passes the first match to setMdp. An empty result keeps the previous payment method. The
	 * service label is updated afterwards.
	 */
	public void setServicio(Servicio servicio) {
		if (this.servicio == null || !this.servicio.equals(servicio)) {
			this.servicio = servicio;
			try {
				if (getServicio() != null) {
					 QueryBuilder<ServicioMDP, Integer> servicioMDPQ = getHelper().getServicioMDPDao().queryBuilder();
					 servicioMDPQ.query();
					 servicioMDPQ.where().eq("servicio__id", getServicio().get_id());
		
					 QueryBuilder<MDPServer, String> mdpServerQ = getHelper().getMDPServerDao().queryBuilder();
					 mdpServerQ.join(servicioMDPQ);
		
					 QueryBuilder<MDPUsuario, Integer> mdpUsuarioQ = getHelper().getMDPUsuarioDao().queryBuilder();
					 mdpUsuarioQ.distinct();
					 mdpUsuarioQ.join(mdpServerQ);
		
					 List<MDPUsuario> mdpusuario = mdpUsuarioQ.query();
					 if (!mdpusuario.isEmpty()) {
					 setMdp(mdpusuario.get(0));
					 }
				}
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
			if (getServiciosp() != null) {
				getServiciosp().setText(getServicio().getNombre());
			}
		}
	}

	/**
	 * Uses the same join chain as setServicio to default to the first user payment method usable
	 * with the current service. The result is cached once found.
	 */
	public MDPUsuario getMdp() {
		if (mdp == null) {
			try {
				if (getServicio() != null) {
					QueryBuilder<ServicioMDP, Integer> servicioMDPQ = getHelper().getServicioMDPDao().queryBuilder();
					servicioMDPQ.query();
					servicioMDPQ.where().eq("servicio__id", getServicio().get_id());
		
					QueryBuilder<MDPServer, String> mdpServerQ = getHelper().getMDPServerDao().queryBuilder();
					mdpServerQ.join(servicioMDPQ);
		
					QueryBuilder<MDPUsuario, Integer> mdpUsuarioQ = getHelper().getMDPUsuarioDao().queryBuilder();
					mdpUsuarioQ.distinct();
					mdpUsuarioQ.join(mdpServerQ);
		
					List<MDPUsuario> mdpusuario = mdpUsuarioQ.query();
					if (!mdpusuario.isEmpty()) {
						mdp = mdpusuario.get(0);
					}
				}
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		return mdp;
	}

	/**
	 * A non-null value is accepted only when the label view exists and the name is not null;
	 * otherwise it is silently ignored and the old value kept. Null clears both the field and the
	 * label.
	 */
	public void setMdp(MDPUsuario mdP) {

		if (mdP != null) {
			if (getMdpsp() != null && mdP != null && mdP.getNombre() != null) {
				mdp = mdP;
				
				if (getMdpsp() != null) {
					getMdpsp().setText(mdP.getNombre());
				}

			}
			
		} else {
			mdp = null;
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

	public Quotation getQuotation() {
		return quotation;
	}

	public void setQuotation(Quotation quotation) {
		if (this.quotation == null || !this.quotation.equals(quotation)) {
			this.quotation = quotation;
		}
	}

	/**
	 * Loaded only when the intent carries a non-zero "tiquet" long extra, and cached after that.
	 */
	public Ticket getTiquet() {
		if (tiquet == null && getIntent().hasExtra("tiquet")) {
			Long id = getIntent().getLongExtra("tiquet", 0);
			if (id != 0) {
				try {
					tiquet = getHelper().getTicketDao().queryForId(id);
				} catch (java.sql.SQLException e) {
					e.printStackTrace();
				} catch (IllegalStateException e) {
					e.printStackTrace();
				}
			}
		}
		return tiquet;
	}

	public void setTiquet(Ticket tiquet) {
		this.tiquet = tiquet;
	}

	/**
	 * While the EditText exists it is the source of truth. Empty text yields null, so payment
	 * omits IDExtern and the stored ticket gets no external number.
	 */
	public String getNtiquet() {
		if (getTicketEt() != null) {
			String nticket = getTicketEt().getText().toString();
			if (nticket == null || nticket.isEmpty()) {
				ntiquet = null;
			} else {
				ntiquet = nticket;
			}
		}
		return ntiquet;
	}

	/**
	 * Writes both the EditText and the field, so getNtiquet returns the same value afterwards.
	 */
	public void setNtiquet(String ntiquet) {
		if (getTicketEt() != null) {
			getTicketEt().setText(ntiquet);
		}
		this.ntiquet = ntiquet;
	}

	public EditText getTicketEt() {
		if (ticketEt == null) {
			ticketEt = findViewById(R.id.ticketet);
		}
		return ticketEt;
	}

	public void setTicketEt(EditText ticketEt) {
		this.ticketEt = ticketEt;
	}

	/**
	 * A raw AsyncTask, so the background result reaches onPostExecute as an Object. On an error
	 * code a fresh task is handed to Funciones.LanzarError. On success the quotation is stored and
	 * VistaConfirmarPago opens, and its result comes back as CONFIRMAR_REQUEST.
	 */
	private class MiTareaServiceQuotation extends AsyncTask {

		Poi poi2;

		@Override
		protected void onPreExecute() {
			dialog.show();
			quotationexecuting = true;
		}

		@Override
		protected ResultWs doInBackground(Object... params) {

			poi2 = getPoi();
			// When the zone label is missing nothing is quoted, and onPostExecute only dismisses
			// the dialog.
			if (getLugarsp() != null) {
				return RestClient.ServiceQuotation(PagoParking.this, getServicio().get_id(), null, getVehiculo().getMatricula(), getPoi().getId().intValue(), 0, getMdp()
						.getMdp().getId(), getNtiquet(),0,null);
			} else {
				return null;
			}
		}

		@Override
		protected void onPostExecute(Object resulta) {
			dialog.dismiss();
			ResultWs result = null;
			if (resulta instanceof ResultWs) {
				result = (ResultWs) resulta;
			}
			if (result != null) {
				if (result.getErrorCode() != 0) {
					Funciones.LanzarError(PagoParking.this, result.getErrorString(), result.getErrorCode(), new MiTareaServiceQuotation());

				} else {
					Quotation quotation = (Quotation) result.getResultado();
					setQuotation(quotation);

					// The pattern "0.00" gives two decimals with the default locale's separator.
					// For example, 1.5 becomes "1.50", or "1,50" where the comma is the decimal
					// separator.
					DecimalFormat df = new DecimalFormat("0.00");
					Intent intent = new Intent(PagoParking.this, VistaConfirmarPago.class);
					intent.putExtra("importe", df.format(getQuotation().getAmount()));
					intent.putExtra("comision", df.format(getQuotation().getComAmount()));
					intent.putExtra("hinicio", getQuotation().getStart().toLocaleString());
					intent.putExtra("hfin", getQuotation().getTimeOut().toLocaleString());

					intent.putExtra("zona", getPoi().getNombre());
					intent.putExtra("ubicacion", "");
					intent.putExtra("servicio", getServicio().getNombre());
					intent.putExtra("vehiculo", getVehiculo().getMatricula());
					startActivityForResult(intent, CONFIRMAR_REQUEST);
				}
			}

			quotationexecuting = false;
		}

	}

	/**
	 * Builds a Service_Pay GET request from the zone, service, plate, quotation id and the total
	 * with commission. An optional URL-encoded external ticket number, the encoded key from
	 * secureRandom, the encoded stored token and a signature are added, with RestClient's common
	 * parameters appended last.
	 */
	private class MiTareaPagar extends AsyncTask<String, Float, ResultWs> {

		private String resultado;
		private String mensaje;
		private String quotationId;
		private String title;

		@Override
		protected void onPreExecute() {
			dialog.show();
		}

		@Override
		protected ResultWs doInBackground(String... params) {
			String extra = "";
			extra = RestClient.formarCadenaWS(PagoParking.this);
			String url = "https://ws.pagos.example/" + "?method=Service_Pay&Poi=" + getPoi().getId() + "&Service=" + getServicio().get_id() + "&registration_number="
					+ getVehiculo().getMatricula();
			url = url + "&QuotationID=" + getQuotation().get_id();
			// The amount sent is quotation plus commission, the same total shown on the receipt
			// and stored in the ticket.
			url = url + "&Amount=" + (getQuotation().getAmount() + getQuotation().getComAmount());

			if (getNtiquet() != null) {
				url = url + "&IDExtern=" + Uri.encode(getNtiquet());
			}

			String signed = Funciones.GetSigned("Service_Pay", getMdp().getMdp().getId(), getVehiculo().getMatricula());
			String encodedToken = Utils.getEncodedToken(getMdp().getToken(), "PagoParking.java", "Service_Pay");

			url = url + "&EncodedKey=" + Utils.getEncodedSecure(secureRandom, "PagoParking.java", "Service_Pay") + "&EncodedToken=" + encodedToken + "&Signed=" + signed;
			url = url + extra;
			return RestClient.Service_GetPay(PagoParking.this, url);
		}

		@Override
		protected void onPostExecute(ResultWs result) {
			// Results arriving after the activity has finished are dropped, so no dialog or screen
			// is touched on a dead activity.
			if (isActivityRunning()) {
				dialog.dismiss();
				if (result != null) {
					try {
						// The result vector holds the result code at index 0 and the message at
						// index 1. A title may follow at index 2. The quotation's id is recorded
						// for the ticket either way.
						Vector resul = (Vector) result.getResultado();
						resultado = (String) resul.get(0);
						mensaje = (String) resul.get(1);
						quotationId = "" + getQuotation().get_id();
						if (resul.size() > 2) {
							title = (String) resul.get(2);
						}
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
	
					DecimalFormat df = new DecimalFormat("0.00");
	
					// On result "-99" the current payment method is deleted locally. getMdp then
					// runs its query again, because the field is now null, and the next usable
					// method or nothing is shown.
					if ("-99".equals(resultado)) {
						try {
							getHelper().getMDPUsuarioDao().delete(getMdp());
						} catch (java.sql.SQLException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						}
						setMdp(null);
						setMdp(getMdp());
	
					}
	
					if (getQuotation() != null) {
						Intent intent = new Intent(PagoParking.this, VistaReciboPagoStop.class);
						intent.putExtra("importe", df.format(getQuotation().getComAmount() + getQuotation().getAmount()));
						intent.putExtra("mensaje", mensaje);
						intent.putExtra("resultado", resultado);
	
						intent.putExtra("hinicio", getQuotation().getStart().toLocaleString());
						intent.putExtra("hfin", getQuotation().getTimeOut().toLocaleString());
						intent.putExtra("zona", getPoi().getNombre());
						intent.putExtra("ubicacion", "");
						intent.putExtra("servicio", getServicio().getNombre());
						intent.putExtra("vehiculo", getVehiculo().getMatricula());
	
						startActivityForResult(intent, RECIBO_REQUEST);
					}
					// Only a numeric, non-negative code creates a ticket. For example, "0" does
					// and "-3" does not.
					if (resultado != null && !resultado.equals("null")) {
						if (Integer.parseInt(resultado) >= 0) {
	
							// Inserto un tiquet en memoria
							crearTiquet();
						}
					}
				}
			}
		}

		/**
		 * Stores a Ticket with the creation time, reminder flag, zone, total, start and end times,
		 * service, plate, colour, external number, title, quotation id and payment server id, plus
		 * whether the service's getLetStop equals 1. The reminder flag is also saved in
		 * preferences under the ticket title.
		 */
		private void crearTiquet() {
			Ticket ticket = new Ticket(System.currentTimeMillis(), isAvisos(), getPoi(), null,
					getQuotation().getAmount() + getQuotation().getComAmount(), getQuotation().getStart(), getQuotation().getTimeOut(), getServicio(), getVehiculo()
							.getMatricula(), getVehiculo().getColor(), getNtiquet(), title, quotationId, getMdp().getMdp().getId(),Integer.valueOf(1).equals(getServicio().getLetStop()), new ArrayList<Integer>(), new ArrayList<String>(), new ArrayList<String>());
			try {
				getHelper().getTicketDao().create(ticket);
				
				ApplicationPreferences.getInstance().saveTicketAviso(ticket.getTitulo(), ticket.getAvisos());
			} catch (java.sql.SQLException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}

			// Notificacion
			if(isAvisos()){
				long when = System.currentTimeMillis();
	
				String message = "Caduca: " + getQuotation().getTimeOut().toLocaleString();
				String titulo = getServicio().getNombre() + " " + ticket.getVehiculoString() + " - " + getPoi().getNombre();
	
				NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	
				new Notification(R.drawable.punto_verde_activo, message, when);
	
				Intent notificationIntent = new Intent(PagoParking.this, NotificacionInsertarService.class);
	
				notificationIntent.putExtra("tipo", "interna");
				notificationIntent.putExtra("poi", getPoi().getId());
				notificationIntent.putExtra("titulo", titulo);
				notificationIntent.putExtra("titid", ticket.getTitulo());
				notificationIntent.putExtra("mensaje", message);
	
				// Using the current time as the request code keeps each PendingIntent separate.
				// The cast to int truncates the long.
				PendingIntent intent = PendingIntent.getService(PagoParking.this, (int) System.currentTimeMillis(), notificationIntent,
						PendingIntent.FLAG_UPDATE_CURRENT);
	
				Notification n = new Notification.Builder(PagoParking.this).setContentIntent(intent).setSmallIcon(R.drawable.punto_verde_activo)
						.setContentText(message).setContentTitle(titulo).build();
				n.flags |= Notification.FLAG_AUTO_CANCEL;

				// ORMLite's create fills in the generated id, so the id is read after the insert
				// above.
				int ticketId = ticket.get_id().intValue();
				int quotationNumber = Integer.valueOf(ticket.getQuotationId());
	
				// The quotation id doubles as the notification id, so a second notification for
				// the same quotation replaces the first.
				notificationManager.notify(Integer.parseInt(ticket.getQuotationId()), n);
	
				// The first alarm fires time_tiquet_naranja milliseconds before expiry and the
				// second at expiry. They use request codes quotation + 10 and quotation. For
				// example, quotation 500 gives 510 and 500.
				AlarmReciverZA.setAlarm(getPoi().getId(), ticketId, titulo, ticket.get_id(), getQuotation().getTimeOut().toLocaleString(), getQuotation().getTimeOut().getTime()
						- RestClient.time_tiquet_naranja, quotationNumber + 10, AlarmReciverZA.AVISO, ticket.getTitulo());
				AlarmReciverZA.setAlarm(getPoi().getId(), ticketId, titulo, ticket.get_id(), getQuotation().getTimeOut().toLocaleString(), getQuotation().getTimeOut().getTime(),
						quotationNumber, AlarmReciverZA.FIN, ticket.getTitulo());
			}
		}
	}
	
	/*
	 * Cierra la activity al recibir "finish_activity_pago_parking"
	 */
	BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			// Unregisters itself before finishing, so the later unregister in onDestroy fails and
			// that failure is swallowed.
			if(intent.getAction().equals("finish_activity_pago_parking")){
				unregisterReceiver(broadcastReceiver);
				finish();
			}
		}
		
	};

	/**
	 * Parsed once from RestClient.offstreet_categories and reused by every getPoi query.
	 */
	public List<Integer> getListacat() {
		if (listacat == null) {
			listacat = Funciones.strToListInteger(RestClient.offstreet_categories);
		}
		return listacat;
	}

	public void setListacat(List<Integer> listacat) {
		this.listacat = listacat;
	}

	public boolean isViewRefreshed() {
		return viewRefreshed;
	}

	public void setViewRefreshed(boolean viewRefreshed) {
		this.viewRefreshed = viewRefreshed;
	}

	public boolean isAvisos() {
		return avisos;
	}

	public void setAvisos(boolean avisos) {
		this.avisos = avisos;
	}

}
