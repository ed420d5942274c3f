/*
 * Holds one user vehicle as an ORMLite row: the id is generated on insert, activo starts at 1 and
 * only setActivo changes it, and toString yields the plate, so String.valueOf of a vehicle shows
 * its plate.
 */
package com.lorsalix.apparcaya.recursos;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * A vehicle of the user. Only rows with activo = 1 are listed.
 */
public class Vehiculo implements Serializable {

	@DatabaseField(generatedId = true)
	private int _id;
	@DatabaseField
	private String nombre;
	@DatabaseField
	private String matricula;
	@DatabaseField
	private String color;
	@DatabaseField
	private int activo = 1;

	/**
	 * ORMLite needs a no-argument constructor to build the objects it reads back from the
	 * database.
	 */
	Vehiculo() {
	}

	public Vehiculo(String nombre, String matricula, String color) {
		this.nombre = nombre;
		this.matricula = matricula;
		this.color = color;
	}

	public Vehiculo(int _id, String nombre, String matricula, String color) {
		this(nombre, matricula, color);
		this._id = _id;
	}

	public int get_id() {
		return _id;
	}

	public String getNombre() {
		return nombre;
	}

	public String getMatricula() {
		return matricula;
	}

	public String getColor() {
		return color;
	}

	public void setActivo(int activo) {
		this.activo = activo;
	}

	/**
	 * Equality and hash depend only on _id, so two vehicles not yet stored, both with _id 0, count
	 * as equal.
	 */
	@Override
	public boolean equals(Object obj) {
		return obj instanceof Vehiculo && ((Vehiculo) obj)._id == _id;
	}

	@Override
	public int hashCode() {
		return _id;
	}

	@Override
	public String toString() {
		return matricula;
	}
}
