/*
 * Serializable ORMLite entity for a service. It holds a string key, a name, a description, min and
 * max amounts, prepaid and letStop as nullable Integers, an external id, a selector type and a
 * promocode switch. Identity rests on _id alone: equals and hashCode ignore every other field, so
 * objects that differ only in name or amounts count as the same service in sets and maps.
 */
package com.lorsalix.apparcaya.recursos;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class Servicio implements Serializable{

    /**
     * The values of selectorType. The field is an Integer, so it may also hold null or any other
     * number.
     */
    public static final int SELECTOR_TYPE_SIN_SELECTOR = 0;
    public static final int SELECTOR_TYPE_IMPORTE_MAX = 1;
    public static final int SELECTOR_TYPE_FECHA = 2;
    public static final int SELECTOR_TYPE_IMPORTE_MIN = 3;

    @DatabaseField(id=true)
    private String _id;

    @DatabaseField
    private String nombre;

    @DatabaseField
    private double min;

    @DatabaseField
    private double max;

    @DatabaseField
    private Integer prepaid;

    @DatabaseField
    private String idExtern;

    @DatabaseField
    private Integer letStop;

    @DatabaseField
    private String description;

    @DatabaseField
    private Integer selectorType;

    @DatabaseField
    private int allowPromocodes;

    /**
     * No-argument constructor for ORMLite, which creates the object and then fills its fields from
     * the row.
     */
    Servicio(){}

    public Servicio(String _id, String nombre, String description, double min, double max, Integer prepaid, String idExtern, Integer letStop, Integer selectorTypem, int allowPromocodes) {
        this._id = _id;
        this.nombre = nombre;
        this.min = min;
        this.max = max;
        this.prepaid = prepaid;
        this.idExtern = idExtern;
        this.letStop = letStop;
        this.description = description;
        this.selectorType = selectorTypem;
        this.allowPromocodes = allowPromocodes;
    }

    /**
     * Sets only the key, so min and max stay 0.0, allowPromocodes stays 0 and the other fields
     * stay null. Such an object still equals any fully loaded Servicio with the same id.
     */
    public Servicio(String _id){
        this._id = _id;
    }

    public Integer getPrepaid() {
		return prepaid;
	}

	public void setPrepaid(Integer prepaid) {
		this.prepaid = prepaid;
	}

	public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public double getMin() {
        return min;
    }

    public void setMin(double min) {
        this.min = min;
    }

    public double getMax() {
        return max;
    }

    public void setMax(double max) {
        this.max = max;
    }

    public String get_id() {
        return _id;
    }

    public void set_id(String _id) {
        this._id = _id;
    }

    @Override
    public int hashCode() {
        // The hash is 31 * 1 plus the id's hash, so a null id hashes to 31. It stays consistent
        // with equals, which also compares only _id.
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
        Servicio other = (Servicio) obj;
        // Two instances with null ids are equal, and a null id never equals a non-null one.
        if (_id == null) {
            if (other._id != null)
                return false;
        } else if (!_id.equals(other._id))
            return false;
        return true;
    }

	public String getIdExtern() {
		return idExtern;
	}

	public void setIdExtern(String idExtern) {
		this.idExtern = idExtern;
	}

	public Integer getLetStop() {
		return letStop;
	}

	public void setLetStop(Integer letStop) {
		this.letStop = letStop;
	}

    @Override
    public String toString() {
        // Lists only the id, name, amounts and prepaid; idExtern, letStop, description,
        // selectorType and allowPromocodes are left out.
        return "Servicio{" +
                "_id='" + _id + '\'' +
                ", nombre='" + nombre + '\'' +
                ", min=" + min +
                ", max=" + max +
                ", prepaid=" + prepaid +
                '}';
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Integer getSelectorType() {
        return selectorType;
    }

    public void setSelectorType(Integer selectorType) {
        this.selectorType = selectorType;
    }

    /**
     * True only when the stored value is 1; 0, 2 or -1 all give false.
     */
    public boolean isAllowPromocodes() {
        return allowPromocodes == 1;
    }

    public void setAllowPromocodes(int allowPromocodes) {
        this.allowPromocodes = allowPromocodes;
    }
}
