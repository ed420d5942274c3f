/*
 * Groups lists of Servicio, ServicioPoi and ServicioMDP objects so they can be passed or returned
 * as one value. It keeps the references it is given and does not copy them, so changes the caller
 * makes to a list show through.
 */
package com.lorsalix.apparcaya.recursos;

import java.util.List;

public class WSMDPServiciosPois {

    private List<Servicio> listaServicio;
    private List<ServicioPoi> listaSP;
    private List<ServicioMDP> listaSMDP;

    /**
     * Any list may be null, since none is checked, and each getter returns the very list it was
     * given.
     */
    public WSMDPServiciosPois(List<Servicio> listaServicio, List<ServicioPoi> listaSP, List<ServicioMDP> listaSMDP) {
        this.listaServicio = listaServicio;
        this.listaSP = listaSP;
        this.listaSMDP = listaSMDP;
    }

    public List<Servicio> getListaServicio() {
        return listaServicio;
    }

    public void setListaServicio(List<Servicio> listaServicio) {
        this.listaServicio = listaServicio;
    }

    public List<ServicioPoi> getListaSP() {
        return listaSP;
    }

    public void setListaSP(List<ServicioPoi> listaSP) {
        this.listaSP = listaSP;
    }

    public List<ServicioMDP> getListaSMDP() {
        return listaSMDP;
    }

    public void setListaSMDP(List<ServicioMDP> listaSMDP) {
        this.listaSMDP = listaSMDP;
    }
}
