/*
 * ORMLite link row that pairs one MDPServer with one Servicio, so a server can be tied to several
 * services and a service to several servers. Both foreign columns point at the target's _id and
 * may not be null. With foreignAutoRefresh, the linked objects are loaded whenever the row is
 * read.
 */
package com.lorsalix.apparcaya.recursos;

import com.j256.ormlite.field.DatabaseField;

public class ServicioMDP {

	/**
	 * Assigned by the database on insert; it is 0 on objects built here until they are saved.
	 */
	@DatabaseField(generatedId = true)
	private int _id;

	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, foreignColumnName = "_id")
	private MDPServer mdp;

	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, foreignColumnName = "_id")
	private Servicio servicio;

	ServicioMDP(){}

	public ServicioMDP(MDPServer mdp, Servicio servicio){
		this.mdp = mdp;
		this.servicio = servicio;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public Servicio getServicio() {
		return servicio;
	}

	public void setServicio(Servicio servicio) {
		this.servicio = servicio;
	}

	public MDPServer getMdp() {
		return mdp;
	}

	public void setMdp(MDPServer mdp) {
		this.mdp = mdp;
	}

	@Override
	public String toString() {
		return "ServicioMDP{" +
				", mdp=" + mdp.getId() +
				", servicio=" + servicio.get_id() +
				'}';
	}
}
