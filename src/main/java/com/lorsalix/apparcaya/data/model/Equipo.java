/*
 * A team stored by ORMLite in a table keyed on _id, with a display name. Identity is the id alone.
 */
package com.lorsalix.apparcaya.data.model;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

/**
 * A team that a payment can be made for, chosen on PagoSare through SearchSpinner.
 */
public class Equipo implements Serializable {

    /**
     * id = true makes _id the primary key, so saving a second Equipo with the same _id updates
     * that row.
     */
    @DatabaseField(id = true)
    private int _id;
    @DatabaseField
    private String nombre;

    /**
     * ORMLite needs a no-argument constructor to build rows read from the database.
     */
    Equipo() {
    }

    public Equipo(int _id, String nombre) {
        this._id = _id;
        this.nombre = nombre;
    }

    public int get_id() {
        return _id;
    }

    public String getNombre() {
        return nombre;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the id is compared, so Equipo(3, "A") equals Equipo(3, "B").
        return obj instanceof Equipo && ((Equipo) obj)._id == _id;
    }

    @Override
    public int hashCode() {
        // The id doubles as the hash, which keeps hashCode consistent with equals.
        return _id;
    }
}
