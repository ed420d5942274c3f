/*
 * ORMLite-mapped route with a category id, a name, a string primary key and a lazily loaded
 * collection of the PoiRoute rows linked to it.
 */
package com.lorsalix.apparcaya.recursos;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.util.Collection;

public class Route {
	@DatabaseField
	private Integer catID;

	/**
	 * With eager=false, a route read from the database fetches its PoiRoute rows when the
	 * collection is iterated, not when the route itself is loaded.
	 */
	@ForeignCollectionField(eager = false)
    public Collection<PoiRoute> pois;

    @DatabaseField(id = true, unique = true)
    private String _id;

    @DatabaseField
    private String nombre;

	/**
	 * No-argument constructor for ORMLite, which builds the object first and then fills its fields
	 * from a row.
	 */
	Route(){
	}
	
	public Route(Integer categoria, Collection<PoiRoute> pois, String id, String nombre){
		this.catID = categoria;
		this.pois = pois;
		this._id = id;
		this.nombre = nombre;
	}

    /**
     * Sets only the key; catID, pois and nombre stay null.
     */
    public Route(String id){
        this._id = id;
    }

    public Integer getCatID() {
        return catID;
    }

    public void setCatID(Integer catID) {
        this.catID = catID;
    }

    public Collection<PoiRoute> getPois() {
        return pois;
    }

    public void setPois(Collection<PoiRoute> pois) {
        this.pois = pois;
    }

    public String getId() {
        return _id;
    }

    public void setId(String id) {
        this._id = id;
    }

	public String getName() {
		return nombre;
	}
	
	public void setName(String name) {
		this.nombre =name;
	}

    @Override
    public String toString() {
        return "Route{" +
                "catID=" + catID +
                ", pois=" + pois +
                ", _id='" + _id + '\'' +
                ", nombre='" + nombre + '\'' +
                '}';
    }
}
