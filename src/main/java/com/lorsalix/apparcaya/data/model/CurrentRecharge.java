/*
 * Snapshots a balance recharge under way so that ApplicationPreferences can store it as JSON and
 * rebuild it. Every value comes in through the constructor and leaves through a getter.
 */
package com.lorsalix.apparcaya.data.model;

import com.lorsalix.apparcaya.recursos.MDPUsuario;

/**
 * A recharge under way, saved in the preferences so that it can be replayed.
 */
public class CurrentRecharge {

    private MDPUsuario mdpUsuario;
    private MDPUsuario mdpUsuarioSecondary;
    private String idMDP;
    private String pin;
    /**
     * A double, so an amount like 10.5 survives the JSON round trip as written, and a missing
     * value reads as 0.0.
     */
    private double progressAmount;
    /**
     * An int, so it reads as 0 when absent.
     */
    private int sequence;

    public CurrentRecharge(MDPUsuario mdpUsuario, MDPUsuario mdpUsuarioSecondary, String idMDP, String pin,
                           double progressAmount, int sequence) {
        this.mdpUsuario = mdpUsuario;
        this.mdpUsuarioSecondary = mdpUsuarioSecondary;
        this.idMDP = idMDP;
        this.pin = pin;
        this.progressAmount = progressAmount;
        this.sequence = sequence;
    }

    public MDPUsuario getMdpUsuario() {
        return mdpUsuario;
    }

    public MDPUsuario getMdpUsuarioSecondary() {
        return mdpUsuarioSecondary;
    }

    public String getIdMDP() {
        return idMDP;
    }

    public String getPin() {
        return pin;
    }

    public double getProgressAmount() {
        return progressAmount;
    }

    public int getSequence() {
        return sequence;
    }
}
