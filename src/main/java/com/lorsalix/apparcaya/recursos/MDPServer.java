/*
 * ORMLite-mapped server-side payment method keyed by the string _id, with a name, an fName string
 * and an integer interno. Equality and hash code depend only on _id, so two objects with the same
 * id but different names are equal and collapse into one entry in sets or maps.
 */
package com.lorsalix.apparcaya.recursos;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class MDPServer implements Serializable{
	
	@DatabaseField (id=true, unique = true)
	private String _id;
	@DatabaseField
	private String nombre;
	@DatabaseField
	private String fName;
	@DatabaseField
	private int interno;

	/**
	 * No-argument constructor that ORMLite uses to build objects when reading rows.
	 */
	MDPServer () { }
	
	public MDPServer(String id, String nombre, String fName, int interno) {
		this._id = id;
		this.nombre = nombre;
		this.fName = fName;
		this.interno = interno;
	}

	/**
	 * Leaves the other fields null or 0. Because equals uses only _id, such an object still
	 * matches a fully loaded one with the same id.
	 */
	public MDPServer(String id) {
		this._id = id;
	}


	public String getId() {
		return _id;
	}

	public void setId(String id) {
		this._id = id;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public String getfName() {
		return fName;
	}

	public void setfName(String fName) {
		this.fName = fName;
	}

	public int getInterno() {
		return interno;
	}



	public void setInterno(int interno) {
		this.interno = interno;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((_id == null) ? 0 : _id.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		MDPServer other = (MDPServer) obj;
		// A null _id is equal only to another null _id.
		if (_id == null) {
			if (other._id != null)
				return false;
		} else if (!_id.equals(other._id))
			return false;
		return true;
	}
	
	
	
}
