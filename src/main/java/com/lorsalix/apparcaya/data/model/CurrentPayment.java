/*
 * Snapshots every input of a payment so that it can be written as JSON by ApplicationPreferences
 * and rebuilt after the user returns from an extra step. The constructor takes all values at once
 * and the object offers only getters, so a saved payment is never changed in place. Gson writes it
 * out field by field and, on reading, fills the same fields back. The nested MDPUsuario, Quotation
 * and Dependencie objects go through Gson too, so their own fields decide what survives the round
 * trip.
 */
package com.lorsalix.apparcaya.data.model;

import com.lorsalix.apparcaya.recursos.Dependencie;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.Quotation;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A payment under way, saved in the preferences so that it can be replayed after a 3-D Secure step.
 */
public class CurrentPayment {

    /**
     * Carried through the round trip so that the replayed payment keeps the same choice.
     */
    private boolean saveFirma;
    private String pin;
    private String pinSecondary;
    /**
     * A primitive, so it is 0 when never set, whereas poiId below can be null.
     */
    private int poiAutoId;
    /**
     * Gson leaves null fields out of the JSON by default, so a null poiId reads back as null.
     */
    private Integer poiId;
    private String serviceId;
    private String vehiclePlate;
    private Quotation quotation;
    private String ticket;
    private MDPUsuario mdpUsuario;
    private MDPUsuario mdpUsuarioSecondary;
    /**
     * The checked extras and the full map are kept by reference, so a caller changing them before
     * the payment is saved changes what gets written.
     */
    private List<Quotation> quotationAditionalListChecked;
    /**
     * Gson writes the Integer keys as JSON strings and parses them back into Integers when the
     * payment is read.
     */
    private Map<Integer, Quotation> quotationAditionalList;
    private Collection<Dependencie> dependencies;

    /**
     * All fourteen values must be known when the payment starts, because nothing can be set
     * afterwards.
     */
    public CurrentPayment(boolean saveFirma, String pin, String pinSecondary, int poiAutoId, Integer poiId,
                          String serviceId, String vehiclePlate, Quotation quotation, String ticket,
                          MDPUsuario mdpUsuario, MDPUsuario mdpUsuarioSecondary,
                          List<Quotation> quotationAditionalListChecked,
                          Map<Integer, Quotation> quotationAditionalList, Collection<Dependencie> dependencies) {
        this.saveFirma = saveFirma;
        this.pin = pin;
        this.pinSecondary = pinSecondary;
        this.poiAutoId = poiAutoId;
        this.poiId = poiId;
        this.serviceId = serviceId;
        this.vehiclePlate = vehiclePlate;
        this.quotation = quotation;
        this.ticket = ticket;
        this.mdpUsuario = mdpUsuario;
        this.mdpUsuarioSecondary = mdpUsuarioSecondary;
        this.quotationAditionalListChecked = quotationAditionalListChecked;
        this.quotationAditionalList = quotationAditionalList;
        // a plain copy: the database's lazy collection is not kept
        this.dependencies = dependencies == null ? null : new ArrayList<>(dependencies);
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

    public int getPoiAutoId() {
        return poiAutoId;
    }

    public Integer getPoiId() {
        return poiId;
    }

    public String getServiceId() {
        return serviceId;
    }

    public String getVehiclePlate() {
        return vehiclePlate;
    }

    public Quotation getQuotation() {
        return quotation;
    }

    public String getTicket() {
        return ticket;
    }

    public MDPUsuario getMdpUsuario() {
        return mdpUsuario;
    }

    public MDPUsuario getMdpUsuarioSecondary() {
        return mdpUsuarioSecondary;
    }

    public List<Quotation> getQuotationAditionalListChecked() {
        return quotationAditionalListChecked;
    }

    public Map<Integer, Quotation> getQuotationAditionalList() {
        return quotationAditionalList;
    }

    public Collection<Dependencie> getDependencies() {
        return dependencies;
    }
}
