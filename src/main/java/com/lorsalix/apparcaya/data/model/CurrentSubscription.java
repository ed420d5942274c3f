/*
 * Snapshots a subscription under way, with its plate, quotation, primary and secondary payment
 * methods and PINs, so that ApplicationPreferences can write it as JSON and rebuild it for a
 * replay. Values are set only by the constructor and read through getters.
 */
package com.lorsalix.apparcaya.data.model;

import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.Quotation;

/**
 * A subscription under way, saved in the preferences so that it can be replayed.
 */
public class CurrentSubscription {

    /**
     * A boxed Long, so it can be null and then drops out of the JSON, reading back as null.
     */
    private Long subcripcionId;
    private boolean saveFirma;
    private String pin;
    private String pinSecondary;
    private String vehiclePlate;
    private Quotation quotation;
    private MDPUsuario mdpUsuario;
    private MDPUsuario mdpUsuarioSecondary;

    /**
     * Takes every value at creation, since nothing in the class changes them later.
     */
    public CurrentSubscription(Long subcripcionId, boolean saveFirma, String pin, String pinSecondary,
                               String vehiclePlate, Quotation quotation, MDPUsuario mdpUsuario,
                               MDPUsuario mdpUsuarioSecondary) {
        this.subcripcionId = subcripcionId;
        this.saveFirma = saveFirma;
        this.pin = pin;
        this.pinSecondary = pinSecondary;
        this.vehiclePlate = vehiclePlate;
        this.quotation = quotation;
        this.mdpUsuario = mdpUsuario;
        this.mdpUsuarioSecondary = mdpUsuarioSecondary;
    }

    public Long getSubcripcionId() {
        return subcripcionId;
    }

    public boolean isSaveFirma() {
        return saveFirma;
    }

    public String getPin() {
        return pin;
    }

    public String getPinSecondary() {
        return pinSecondary;
    }

    public String getVehiclePlate() {
        return vehiclePlate;
    }

    public Quotation getQuotation() {
        return quotation;
    }

    public MDPUsuario getMdpUsuario() {
        return mdpUsuario;
    }

    public MDPUsuario getMdpUsuarioSecondary() {
        return mdpUsuarioSecondary;
    }
}
