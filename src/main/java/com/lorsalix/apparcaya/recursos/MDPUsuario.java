/*
 * ORMLite-mapped payment method of the user, with a generated integer key. It holds a token, an
 * encrypted key, an email, a name, interno and label flags, a link to its MDPServer and an
 * optional link to another MDPUsuario. ItemAdapter reads the token, keyEncripted and
 * getMdp().getId() to build the balance request, and uses _id for the preferences key it removes
 * on delete.
 */
package com.lorsalix.apparcaya.recursos;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class MDPUsuario implements Serializable{

	/**
	 * The database assigns this key on create. Before insert it is 0, so unsaved instances compare
	 * equal and share a hash code.
	 */
	@DatabaseField(generatedId = true)
	private int _id;
	@DatabaseField
	private String token;
	@DatabaseField
	private String keyEncripted;
	@DatabaseField
	private String email;
	@DatabaseField
	private String nombre;
	@DatabaseField(dataType= DataType.BOOLEAN  )
	private boolean interno;
	@DatabaseField(dataType= DataType.BOOLEAN  )
	private boolean label;
	/**
	 * foreignAutoRefresh loads the referenced MDPServer row whenever this one is queried, so
	 * getMdp() returns its fields and not just the id. The link may be null.
	 */
	@DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true, foreignColumnName = "_id")
	private MDPServer mdp;
	/**
	 * Self-referential foreign column that points to another row of this same table.
	 */
	@DatabaseField(canBeNull = true, foreign = true, foreignAutoRefresh = true, foreignColumnName = "_id")
	private MDPUsuario mdpSecundario;
	
	
	MDPUsuario () { }
	
	/**
	 * _id stays 0 until the record is created; interno and label start false.
	 */
	public MDPUsuario(String keyEncripted, String token, String email, String nombre, MDPServer mdp) {
		super();
		this.keyEncripted = keyEncripted;
		this.token = token;
		this.email = email;
		this.nombre = nombre;
		this.mdp = mdp;
	}

	public int get_id() {
		return _id;
	}

	public void set_id(int _id) {
		this._id = _id;
	}

	public String getKeyEncripted() {
		return keyEncripted;
	}

	public void setKeyEncripted(String keyEncripted) {
		this.keyEncripted = keyEncripted;
	}

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getNombre() {
		return nombre;
	}

	public void setNombre(String nombre) {
		this.nombre = nombre;
	}

	public MDPServer getMdp() {
		return mdp;
	}
	
	public void setMdp(MDPServer mdp) {
		this.mdp = mdp;
	}

	public void setMdpSecundario(MDPUsuario mdpSecundario) {
		this.mdpSecundario = mdpSecundario;
	}

	public boolean getInterno() {
		return this.interno;
	}

	public void setInterno(boolean interno) {
		this.interno = interno;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + this._id;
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
		MDPUsuario other = (MDPUsuario) obj;
		if (this._id !=  other._id)
			return false;

		return true;
	}

	/**
	 * Returns the same field as getInterno.
	 */
	public boolean isInterno() {
		return interno;
	}

	public boolean isLabel() {
		return label;
	}

	public void setLabel(boolean label) {
		this.label = label;
	}
}
