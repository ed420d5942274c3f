/*
 * Serializable ORMLite link row that ties a Poi to a Servicio, with an int fixed value and a
 * lazily loaded collection of Dependencie rows pointing back to this link. The Poi and Servicio
 * columns are required and are loaded with the row through foreignAutoRefresh. The dependencies
 * are fetched only when the collection is iterated.
 */
package com.lorsalix.apparcaya.recursos;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.Serializable;
import java.util.Collection;

public class ServicioPoi implements Serializable {

	/**
	 * Generated by the database on insert; it stays 0 on objects built here until they are saved.
	 */
	@DatabaseField(generatedId = true)
	private int _id;
	
	@DatabaseField(canBeNull=false, foreign = true, foreignAutoRefresh = true, foreignColumnName = "_id")
	private Poi poi;
	
	@DatabaseField(canBeNull=false, foreign = true, foreignAutoRefresh = true, foreignColumnName = "_id")
	private Servicio servicio;
	
	@DatabaseField
	private int fixed;

	@ForeignCollectionField(eager=false)
	private Collection<Dependencie> dependencies;
	
	/**
	 * Public no-argument constructor used by ORMLite; dependencies stays null until it is set or
	 * loaded.
	 */
	public ServicioPoi(){
	}
	
	public ServicioPoi(Poi poi, Servicio servicio, int fixed){
		this.poi =poi;
		this.servicio = servicio;
		this.fixed = fixed;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public Poi getPoi() {
		return poi;
	}

	public void setPoi(Poi poi) {
		this.poi = poi;
	}

	public Servicio getServicio() {
		return servicio;
	}

	public void setServicio(Servicio servicio) {
		this.servicio = servicio;
	}

	public int getFixed() {
		return fixed;
	}

	public void setFixed(int fixed) {
		this.fixed = fixed;
	}

	public Collection<Dependencie> getDependencies() {
		return this.dependencies;
	}

	public void setDependencies(Collection<Dependencie> dependencies) {
		this.dependencies = dependencies;
	}

	@Override
	public String toString() {
		return "ServicioPoi{" +
				"_id=" + _id +
				", poi=" + poi +
				", servicio=" + servicio +
				", fixed=" + fixed +
				", dependencies=" + dependencies +
				'}';
	}
}
