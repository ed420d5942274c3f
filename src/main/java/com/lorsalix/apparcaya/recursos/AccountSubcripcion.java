/*
 * Serializable record, persisted by ORMLite, that links a registration number and an external id
 * to a Subcripcion, with start and time-out Dates; apart from the two constructors it only offers
 * getters and setters.
 */
package com.lorsalix.apparcaya.recursos;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.Date;

public class AccountSubcripcion implements Serializable {
    /**
     * The primary key comes from the caller through the constructor or set_id; the database does
     * not generate it.
     */
    @DatabaseField(id = true)
    private Long _id;
    @DatabaseField
    private String registration_number;
    @DatabaseField
    private String IDExterno;
    /**
     * Stored as the linked Subcripcion's _id column; with foreignAutoRefresh, loading this row
     * also queries and fills that Subcripcion.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh=true,foreignColumnName = "_id")
    private Subcripcion subcripcion;
    @DatabaseField
    private Date start;
    @DatabaseField
    private Date timeOut;

    /**
     * Package-private no-argument constructor that ORMLite uses to create instances when it reads
     * rows.
     */
    AccountSubcripcion(){}

    public AccountSubcripcion(Long _id, String registration_number, String IDExterno, Subcripcion subcripcion, Date start, Date timeOut) {
        this._id = _id;
        this.registration_number = registration_number;
        this.IDExterno = IDExterno;
        this.subcripcion = subcripcion;
        this.start = start;
        this.timeOut = timeOut;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public String getRegistration_number() {
        return registration_number;
    }

    public void setRegistration_number(String registration_number) {
        this.registration_number = registration_number;
    }

    public String getIDExterno() {
        return IDExterno;
    }

    public void setIDExterno(String IDExterno) {
        this.IDExterno = IDExterno;
    }

    public Subcripcion getSubcripcion() {
        return subcripcion;
    }

    public void setSubcripcion(Subcripcion subcripcion) {
        this.subcripcion = subcripcion;
    }

    public Long get_id() {
        return _id;
    }

    public Date getStart() {
        return start;
    }

    public void setStart(Date start) {
        this.start = start;
    }

    public Date getTimeOut() {
        return timeOut;
    }

    public void setTimeOut(Date timeOut) {
        this.timeOut = timeOut;
    }
}
