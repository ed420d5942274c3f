/*
 * Serializable ORMLite entity for a subscription. It has a caller-supplied Long key, a name, a
 * description, conditions, a string array of parameters and three optional links: an
 * AccountSubcripcion, a Poi and a Servicio. The links are nullable foreign columns that are
 * refreshed on read, and the array is stored as a single serialized column.
 */
package com.lorsalix.apparcaya.recursos;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;

public class Subcripcion implements Serializable {
	
	@DatabaseField(id = true)
	private Long _id;
	
	@DatabaseField
	private String nombre;
	
	@DatabaseField
	private String descripcion;
	
	@DatabaseField
	private String condiciones;
	
	@DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true, foreignColumnName = "_id")
    private AccountSubcripcion accountSubcripcion;

    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true, foreignColumnName = "_id")
    private Poi poi;

    @DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true, foreignColumnName = "_id")
    private Servicio servicio;

    /**
     * DataType.SERIALIZABLE writes the whole array as Java-serialized bytes in one column, so its
     * individual entries cannot be queried.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] params;
    
    /**
     * Package-private no-argument constructor for ORMLite.
     */
    Subcripcion(){}

    public Subcripcion(Long _id){
    	this._id = _id;
    }
    
	public Subcripcion(Long _id, String nombre, String descripcion, String condiciones, Poi poi, Servicio servicio, ArrayList<String> params){
		this._id = _id;
		this.nombre = nombre;
		this.descripcion = descripcion;
		this.condiciones = condiciones;
		this.poi = poi;
		this.servicio = servicio;
		// toArray fills this exactly sized array and returns it, so a list of 3 strings yields a
		// String[3] in the same order. A null list throws here.
		this.params = new String[params.size()];
		this.params = params.toArray(this.params);
	}

    /**
     * Shallow copy: the poi, servicio and params references are shared with the source, so editing
     * an array entry shows up in both objects. accountSubcripcion is not copied and stays null.
     */
    public Subcripcion(Subcripcion subcripcion) {
        this._id = subcripcion._id;
        this.nombre = subcripcion.nombre;
        this.descripcion = subcripcion.descripcion;
        this.condiciones = subcripcion.condiciones;
        this.poi = subcripcion.poi;
        this.servicio = subcripcion.servicio;
        this.params = subcripcion.params;
    }

    public String getNombre() {
		return nombre;
	}
	public void setNombre(String nombre) {
		this.nombre = nombre;
	}
	public String getCondiciones() {
		return condiciones;
	}
	public void setCondiciones(String condiciones) {
		this.condiciones = condiciones;
	}
	public String getDescripcion() {
		return descripcion;
	}
	public void setDescripcion(String descripcion) {
		this.descripcion = descripcion;
	}
	public Long get_id() {
		return _id;
	}
	public void set_id(Long _id) {
		this._id = _id;
	}
	public AccountSubcripcion getAccountSubcripcion() {
		return accountSubcripcion;
	}

    public Poi getPoi() {
        return poi;
    }

    public void setPoi(Poi poi) {
        this.poi = poi;
    }

    public void setAccountSubcripcion(AccountSubcripcion accountSubcripcion) {
		this.accountSubcripcion = accountSubcripcion;
	}

	public String[] getParams() {
		return params;
	}

	public void setParams(String[] params) {
		this.params = params;
	}

    public Servicio getServicio() {
        return servicio;
    }

    public void setServicio(Servicio servicio) {
        this.servicio = servicio;
    }
}
