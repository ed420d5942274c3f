/*
 * Holds one map zone as an OrmLite row: name, text, link, coordinates, category and favourite
 * mark, plus an optional parent zone and lazy collections of its child zones and extra fields. The
 * key is stored as text but read and written as an Integer through getId and setId. Equality and
 * hashing go by that key only, while sorting goes by name without regard to case.
 */
package com.lorsalix.apparcaya.recursos;

import com.google.android.gms.maps.model.LatLng;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;

/**
 * A zone of the map (on-street, off-street, booking or complaint area), with its sub-zones.
 * The database key _id is the zone's id as text, so the "poi" extras (getId()) and every
 * poi__id column meet on the same value; autoId holds the same number.
 */
public class Poi implements Serializable, Comparable<Poi> {

	@DatabaseField(id = true)
	private String _id;
	@DatabaseField
	private int autoId;
	@DatabaseField
	private String nombre;
	@DatabaseField
	private String descripcion;
	@DatabaseField
	private String url;
	@DatabaseField
	private double latitud;
	@DatabaseField
	private double longitud;
	/**
	 * Funciones.centerLatLng counts only zones whose value is exactly 1 toward the map centre.
	 */
	@DatabaseField
	private int localizado;
	@DatabaseField
	private int catID;
	@DatabaseField
	private boolean favorito;
	@DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true, foreignColumnName = "_id")
	private Poi padre;
	/**
	 * Filled with the zones whose padre column points at this one, read from the database when
	 * iterated.
	 */
	@ForeignCollectionField(eager = false, foreignFieldName = "padre")
	private Collection<Poi> subpois;
	@ForeignCollectionField(eager = false)
	private Collection<CampoAuxiliar> camposAuxiliares;

	public Poi() {
	}

	public Poi(int id, String nombre, String descripcion, String url, double latitud, double longitud,
			int localizado, int catID, Poi padre) {
		setId(id);
		this.autoId = id;
		this.nombre = nombre;
		this.descripcion = descripcion;
		this.url = url;
		this.latitud = latitud;
		this.longitud = longitud;
		this.localizado = localizado;
		this.catID = catID;
		this.padre = padre;
	}

	public Integer getId() {
		// Parses the stored text, so "42" gives 42 and null stays null.
		return _id == null ? null : Integer.valueOf(_id);
	}

	public void setId(Integer id) {
		this._id = id == null ? null : String.valueOf(id);
	}

	public int getAutoId() {
		return autoId;
	}

	public void setAutoId(int autoId) {
		this.autoId = autoId;
	}

	public String getNombre() {
		return nombre;
	}

	public String getDescripcion() {
		return descripcion == null ? "" : descripcion;
	}

	public String getUrl() {
		return url;
	}

	public LatLng getLatLong() {
		return new LatLng(latitud, longitud);
	}

	public int getLocalizado() {
		return localizado;
	}

	public int getCatID() {
		return catID;
	}

	public boolean isFavorito() {
		return favorito;
	}

	public Poi getPadre() {
		return padre;
	}

	public Collection<Poi> getSubpois() {
		// When the collection was never set, a new empty list comes back; adding to it stores
		// nothing.
		return subpois == null ? new ArrayList<Poi>() : subpois;
	}

	public Collection<CampoAuxiliar> getCamposAuxiliares() {
		return camposAuxiliares == null ? new ArrayList<CampoAuxiliar>() : camposAuxiliares;
	}

	@Override
	public int compareTo(Poi other) {
		// String.valueOf turns a null name into the text "null", so an unnamed zone sorts as if it
		// had that name.
		return String.valueOf(nombre).compareToIgnoreCase(String.valueOf(other.nombre));
	}

	@Override
	public boolean equals(Object obj) {
		// Two zones match only when both carry the same non-null key; a zone without a key equals
		// nothing, itself included.
		return obj instanceof Poi && _id != null && _id.equals(((Poi) obj)._id);
	}

	@Override
	public int hashCode() {
		return _id == null ? 0 : _id.hashCode();
	}

	@Override
	public String toString() {
		return nombre;
	}
}
