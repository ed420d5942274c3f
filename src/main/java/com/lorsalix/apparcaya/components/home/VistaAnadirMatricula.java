/*
 * Lets the user create or edit a vehicle record (name, registration plate, colour) stored through
 * the helper's vehicle DAO. onCreate reads an "id" extra; a non-negative id loads that Vehiculo
 * and replays its stored colour through setMatricula, which calls the matching colour click
 * handler. The colour handlers share eight boolean flags that setallFalse clears before one is
 * set, and getColor reads the chosen colour back as a name. GuardarMatricula normalises the plate,
 * checks it against RestClient.registration_number_regex when that string is non-empty, then
 * updates or creates the record. showMensajeEnd closes the screen afterwards when the finish field
 * was set.
 */
package com.lorsalix.apparcaya.components.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.SlidingDrawer;
import android.widget.Toast;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.ActionBarActivity;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.TecladoAlfaNumericoConGuion;
import com.lorsalix.apparcaya.recursos.Vehiculo;

import java.sql.SQLException;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VistaAnadirMatricula extends ActionBarActivity {

	EditText nombre;
	EditText matricula;
	/**
	 * Id of the vehicle being edited, or -1 (the getIntExtra default) when a new vehicle is being
	 * created.
	 */
	Integer matriculaID;
	boolean abierto = false;
	/**
	 * Set in place of calling finish() directly when a record was saved although the plate did not
	 * match the regex; showMensajeEnd then closes the activity.
	 */
	public boolean finish = false;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		setView(R.layout.activity_anadir_matricula);
		matriculaID = this.getIntent().getIntExtra("id", -1);
		nombre = findViewById(R.id.nombre);
		matricula = findViewById(R.id.matricula);
		nombre.setKeyListener(new TecladoAlfaNumericoConGuion());
		matricula.setKeyListener(new TecladoAlfaNumericoConGuion());
		// Black is the default colour: its flag and pressed image are set before any stored colour
		// is applied.
		negro = true;
		getNegrobt().setImageResource(R.drawable.punto_negro_clic);
		// Negative ids mean create mode, so nothing is loaded and the fields start empty.
		if(matriculaID>=0){
			try {
				Vehiculo matri = getHelper().getVehiculoDao().queryForId(matriculaID);
				if (matri!= null){
					matricula.setText(matri.getMatricula());
					nombre.setText(matri.getNombre());
					// A null stored colour leaves black selected; any other name goes through
					// setMatricula so the flags and button images change together.
					if(matri.getColor()!=null)
						setMatricula(matri.getColor());
				}
			} catch (SQLException e) {
				e.printStackTrace();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * After the default back handling, broadcasts the action string exactly as written, so only
	 * receivers registered for that same string react.
	 */
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("BROADCAS_IRMain");
		sendBroadcast(broadcastIntent);
	}
	
	/**
	 * Maps a stored colour name to its click handler; an unknown name such as "morado" falls to
	 * the last branch and selects orange, not black.
	 */
	private void setMatricula(String color) {
		if (color.equals("rojo"))
			rojoOnClick(getRojobt());
		else if (color.equals("azul"))
			azulOnClick(getAzulbt());
		else if (color.equals("negro"))
			negroOnClick(getNegrobt());
		else if (color.equals("gris"))
			grisOnClick(getGrisbt());
		else if (color.equals("naranja"))
			naranjaOnClick(getNaranjabt());
		else if (color.equals("amarillo"))
			amarilloOnClick(getAmarillobt());
		else if (color.equals("verde"))
			verdeOnClick(getVerdebt());
		else if (color.equals("blanco"))
			blancoOnClick(getBlancobt());
		else
			naranjaOnClick(getNaranjabt());
	}
	
	/**
	 * Checks flags in a fixed order (azul, rojo, gris, naranja, amarillo, blanco, verde); black is
	 * returned only when none of those is set, so it needs no check of its own.
	 */
	private String getColor(){
		if(azul){
			return "azul";
		}else if(rojo){
			return "rojo";
		}else if(gris){
			return "gris";
		}else if(naranja){
			return "naranja";
		}else if(amarillo){
			return "amarillo";
		}else if(blanco){
			return "blanco";
		}else if(verde){
			return "verde";
		}
		return "negro";
	}
	private boolean negro,rojo,azul,gris,naranja,amarillo,blanco,verde;
	
	/**
	 * Each colour handler calls this first, so after any click exactly one flag is true and only
	 * that button shows its pressed image.
	 */
	private void setallFalse(){
		negro = false;
		azul = false;
		rojo = false;
		gris = false;
		naranja = false;
		amarillo = false;
		blanco = false;
		verde = false;
		getNegrobt().setImageResource(R.drawable.punto_negro);
		getAzulbt().setImageResource(R.drawable.punto_azul);
		getRojobt().setImageResource(R.drawable.punto_rojo);
		getGrisbt().setImageResource(R.drawable.punto_gris);
		getNaranjabt().setImageResource(R.drawable.punto_naranja);
		getAmarillobt().setImageResource(R.drawable.punto_amarillo);
		getBlancobt().setImageResource(R.drawable.punto_blanco);
		getVerdebt().setImageResource(R.drawable.punto_verde);
	}
	
	public void cancelarOnClick(View v) {
		onBackPressed();
	}
	
	public void aceptarOnClick(View v) {
		GuardarMatricula();
	}
	
	/**
	 * The view is cast to ImageView, so it must be one; the ImageButton getters that setMatricula
	 * passes satisfy this.
	 */
	public void negroOnClick(View v){
		setallFalse();
		negro = true;
		((ImageView) v).setImageResource(R.drawable.punto_negro_clic);
	}
	public void azulOnClick(View v){
		setallFalse();
		azul = true;
		((ImageView) v).setImageResource(R.drawable.punto_azul_clic);
	}
	public void rojoOnClick(View v){
		setallFalse();
		rojo = true;
		((ImageView) v).setImageResource(R.drawable.punto_rojo_clic);
	}
	public void grisOnClick(View v){
		setallFalse();
		gris = true;
		((ImageView) v).setImageResource(R.drawable.punto_gris_clic);
	}
	public void naranjaOnClick(View v){
		setallFalse();
		naranja = true;
		((ImageView) v).setImageResource(R.drawable.punto_naranja_clic);
	}
	public void amarilloOnClick(View v){
		setallFalse();
		amarillo = true;
		((ImageView) v).setImageResource(R.drawable.punto_amarillo_clic);
	}
	public void blancoOnClick(View v){
		setallFalse();
		blanco = true;
		((ImageView) v).setImageResource(R.drawable.punto_blanco_clic);
	}
	public void verdeOnClick(View v){
		setallFalse();
		verde = true;
		((ImageView) v).setImageResource(R.drawable.punto_verde_clic);
	}
	
	private ImageButton negrobt;
	/**
	 * Looks the button up on first use and caches it; the setter replaces the cached reference.
	 */
	public ImageButton getNegrobt() {
		if (negrobt == null) {
			negrobt = findViewById(R.id.negrobt);
		}
		return negrobt;
	}
	public void setNegrobt(ImageButton negrobt) {
		this.negrobt = negrobt;
	}
	private ImageButton azulbt;
	public ImageButton getAzulbt() {
		if (azulbt == null) {
			azulbt = findViewById(R.id.azulbt);
		}
		return azulbt;
	}
	public void setAzulbt(ImageButton azulbt) {
		this.azulbt = azulbt;
	}
	private ImageButton rojobt;
	public ImageButton getRojobt() {
		if (rojobt == null) {
			rojobt = findViewById(R.id.rojobt);
		}
		return rojobt;
	}
	public void setRojobt(ImageButton rojobt) {
		this.rojobt = rojobt;
	}
	private ImageButton grisbt;
	public ImageButton getGrisbt() {
		if (grisbt == null) {
			grisbt = findViewById(R.id.grisbt);
		}
		return grisbt;
	}
	public void setGrisbt(ImageButton grisbt) {
		this.grisbt = grisbt;
	}
	private ImageButton naranjabt;
	public ImageButton getNaranjabt() {
		if (naranjabt == null) {
			naranjabt = findViewById(R.id.naranjabt);
		}
		return naranjabt;
	}
	public void setNaranjabt(ImageButton naranjabt) {
		this.naranjabt = naranjabt;
	}
	private ImageButton amarillobt;
	public ImageButton getAmarillobt() {
		if (amarillobt == null) {
			amarillobt = findViewById(R.id.amarillobt);
		}
		return amarillobt;
	}
	public void setAmarillobt(ImageButton amarillobt) {
		this.amarillobt = amarillobt;
	}
	private ImageButton blancobt;
	public ImageButton getBlancobt() {
		if (blancobt == null) {
			blancobt = findViewById(R.id.blancobt);
		}
		return blancobt;
	}
	public void setBlancobt(ImageButton blancobt) {
		this.blancobt = blancobt;
	}
	private ImageButton verdebt;
	public ImageButton getVerdebt() {
		if (verdebt == null) {
			verdebt = findViewById(R.id.verdebt);
		}
		return verdebt;
	}
	public void setVerdebt(ImageButton verdebt) {
		this.verdebt = verdebt;
	}
	
	private SlidingDrawer sd;

	protected void GuardarMatricula() {
		// Trims, removes spaces (not tabs or hyphens) and upper-cases, e.g. " ab 12 cd " becomes
		// "AB12CD".
		String textotmpmatricula = matricula.getText().toString()
				.trim().replaceAll(" ", "")
				.toUpperCase();
		// An empty plate after normalisation shows the format message at the end and saves
		// nothing.
		if (!textotmpmatricula.isEmpty()) {
			
			boolean ErrorDatosApp = false;

			String expresionregular = RestClient.registration_number_regex;
			// An empty regex string skips validation; a regex that fails to compile leaves pattern
			// null, which also skips it.
			if(expresionregular.length()>0){
				Pattern pattern = null;
				try{
					pattern = Pattern.compile(expresionregular);
					Funciones.log("","exp regular v\u00e1lida: "+expresionregular.toString());
				}catch (Exception e){
					Funciones.log("","exp regular NOo v\u00e1lida: "+expresionregular);
				}
				
				if(pattern != null){
				Matcher matcher = pattern.matcher(textotmpmatricula);
				Funciones.log("","exp regular valor: "+textotmpmatricula);
							// A mismatch does not stop the save: it shows a message and sets
							// ErrorDatosApp, which only defers closing until showMensajeEnd.
							if (!matcher.matches()) {
								ErrorDatosApp = true;
								showMensaje(getApplicationContext(),
										"Formato de matr\u00edcula incorrecta",
										Toast.LENGTH_LONG);
							}
				}
			}
			
			// Edit mode: a new Vehiculo carrying the same id and the current form values replaces
			// the stored row via update.
			if (matriculaID >= 0) {
				Vehiculo matricula = new Vehiculo(matriculaID, nombre
						.getText().toString(), textotmpmatricula,
						getColor());
				try {
					getHelper().getVehiculoDao().update(matricula);
				} catch (SQLException | IllegalStateException e) {
					e.printStackTrace();
					// Not saved: the screen stays open with the changes
					showMensaje(getBaseContext(), "No se ha podido guardar el veh\u00edculo", Toast.LENGTH_LONG);
					return;
				}
				if(ErrorDatosApp)
					finish = true;
				else
					finish();
			} else {
				try {
					// Create mode: the duplicate check only considers rows with activo = 1 and the
					// same normalised plate, so a matching inactive row does not block a new one.
					List<Vehiculo> complist = getHelper().getVehiculoDao().queryBuilder().where().eq("matricula", textotmpmatricula).and().eq("activo", 1).query();
					if (complist != null && !complist.isEmpty()) {
						showMensaje(getBaseContext(),
								"\u00a1La matr\u00edcula ya est\u00e1 registrada en la aplicaci\u00f3n!",
								Toast.LENGTH_LONG);
					}else{
						Vehiculo cuenta = new Vehiculo(nombre.getText().toString(), textotmpmatricula, getColor());
						getHelper().getVehiculoDao().create(cuenta);
						// Same close rule as in edit mode: close now, or defer through the finish
						// field after a regex mismatch.
						if(ErrorDatosApp)
							finish = true;
						else
							finish();
					}	
				} catch (SQLException | IllegalStateException e) {
					e.printStackTrace();
					showMensaje(getBaseContext(), "No se ha podido guardar el veh\u00edculo", Toast.LENGTH_LONG);
				}
			}
		} else {
			showMensaje(
					getBaseContext(),
					"\u00a1Formato de matr\u00edcula incorrecta. No introduzca espacios ni guiones!",
					Toast.LENGTH_LONG);
		}
	}
	
	/**
	 * Runs the inherited handling first and then closes the screen only when GuardarMatricula set
	 * the finish field.
	 */
	@Override
	public void showMensajeEnd() {
		super.showMensajeEnd();
		if(finish)
			finish();
	}
}
