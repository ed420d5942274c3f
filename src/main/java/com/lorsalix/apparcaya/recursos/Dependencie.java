package com.lorsalix.apparcaya.recursos;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * A service that is paid together with another one in a zone (ServicioPoi.getDependencies()).
 */
public class Dependencie implements Serializable {

	@DatabaseField(generatedId = true)
	private int _id;
	/** transient: the payment saved in the preferences keeps the dependency, not its way back. */
	@DatabaseField(canBeNull = false, foreign = true, foreignColumnName = "_id")
	private transient ServicioPoi servicioPoi;
	@DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, foreignColumnName = "_id")
	private Servicio dependencie;

	Dependencie() {
	}

	public Dependencie(ServicioPoi servicioPoi, Servicio dependencie) {
		this.servicioPoi = servicioPoi;
		this.dependencie = dependencie;
	}

	public Servicio getDependencie() {
		return dependencie;
	}
}
