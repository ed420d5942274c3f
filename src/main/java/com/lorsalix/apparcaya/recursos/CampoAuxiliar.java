/*
 * A persisted key/value attribute of a Poi: clave names the attribute, valor holds its value and
 * ultimaAct holds a last-update string. The id joins the key with the Poi's auto id, so each Poi
 * holds at most one row per key, and equality and hashing use only that id.
 */
package com.lorsalix.apparcaya.recursos;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

public class CampoAuxiliar implements Serializable {

    /**
     * Attribute key strings that can be passed as clave.
     */
    public static String TOTALES = "capacidad";
    public static String CUBIERTO = "smartpark_cubierto";
    public static String WC = "smarpark_wc";
    public static String DISCAPACITADOS = "smarpark_salida_discapacitados";
    public static String SEGURIDAD = "smarpark_seguridad";
    public static String HORARIO = "smarpark_horario";
    public static String VIDEOVIGILANCIA = "smarpark_videovigilancia";
    public static String DATOSINTERES = "smartpark_datos_interes";
    public static String NIVELROJO = "nivelocupacion_rojo";
    public static String NIVELNARANJA = "nivelocupacion_naranja";
    public static String LIBRES = "libres";
    public static String AREACOLOR = "area_color";
    public static String AREAPOINTS = "area_points";


    /**
     * Primary key built in the constructor; ORMLite also enforces uniqueness on it.
     */
    @DatabaseField(id = true, unique = true)
    private String id;

    @DatabaseField
    private String clave;

    @DatabaseField
    private String valor;

    @DatabaseField
    private String ultimaAct;

    /**
     * Must reference a Poi; ORMLite stores it as that Poi's id column and rejects null.
     */
    @DatabaseField(foreign = true, canBeNull = false)
    private Poi poi;

    CampoAuxiliar() {
        // all persisted classes must define a no-arg constructor with at least package visibility
    }

    public CampoAuxiliar(Poi poi, String clave, String valor, String ultimaAct) {

        this.poi = poi;
        // Example: key "libres" on a Poi with auto id 12 gives the id "libres:12". The Poi must
        // not be null, since its id is read here, and later calls to setClave or setPoi leave this
        // id unchanged.
        this.id = clave + ":" + poi.getAutoId();

        setClave(clave);
        setValor(valor);
        setUltimaAct(ultimaAct);

    }

// Contruimos el getter y el setter

    public String getClave() {
        return clave;
    }

    public void setClave(String clave) {
        this.clave = clave;
    }

    public String getValor() {
        return valor;
    }

    public void setValor(String valor) {
        this.valor = valor;
    }

    public String getUltimaAct() {
        return ultimaAct;
    }

    public void setUltimaAct(String ultimaAct) {
        this.ultimaAct = ultimaAct;
    }

    public Poi getPoi() {
        return poi;
    }

    public void setPoi(Poi poi) {
        this.poi = poi;
    }

// Los hascode y los equals cuando queremos comparar

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // With a null id the hash is 31, the same for every instance without an id.
        result = prime * result + ((id == null) ? 0 : id.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so a subclass instance never equals a CampoAuxiliar with the
        // same id.
        if (getClass() != obj.getClass())
            return false;
        CampoAuxiliar other = (CampoAuxiliar) obj;
        if (id == null) {
            if (other.id != null)
                return false;
        } else if (!id.equals(other.id))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "CampoAuxiliar{id='" + id + "', clave='" + clave + "', valor='"
                + valor + "', ultimaAct='" + ultimaAct + "'}";
    }

}
