/*
 * Holds one ticket row stored with ORMLite: a required zone and service, an optional location and
 * vehicle, an amount, start and end times, vehicle text, and extra id arrays stored as serialized
 * blobs. Whether a ticket is active is worked out lazily. isActivo clears the stored flag once the
 * end time has passed, and both existTique and compareTo call it, so reading them can change the
 * object. compareTo orders tickets as active current, then active upcoming, then expired, and
 * TicketItem sorts by that order.
 */
package com.lorsalix.apparcaya.recursos;

import com.j256.ormlite.field.DataType;
import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class Ticket implements  Comparable<Ticket>, Serializable{

    /**
     * The caller supplies the primary key; it is not generated, so every constructor takes it.
     * compareTo falls back to it when neither ticket has an end time.
     */
    @DatabaseField(id=true)
    private Long _id;

    /**
     * Required foreign key joined on the Poi's _id column. foreignAutoRefresh loads the whole Poi
     * whenever a Ticket is read.
     */
    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, foreignColumnName = "_id")
    private Poi zona;

    @DatabaseField(foreign = true, foreignAutoRefresh = true, foreignColumnName = "_id")
    private Poi ubicacion;

    @DatabaseField
    private Double importe;

    @DatabaseField
    private Date hinicio;

    @DatabaseField
    private Date hfin;

    @DatabaseField(canBeNull = false, foreign = true, foreignAutoRefresh = true, foreignColumnName = "_id")
    private Servicio servicio;

    /**
     * Optional. Neither constructor sets it and the class has no setter, so only an ORMLite read
     * fills it. When filled, it feeds the lazy vehicle text and colour getters.
     */
    @DatabaseField(foreign = true, foreignAutoRefresh = true, foreignColumnName = "_id")
    private Vehiculo vehiculo;

    /**
     * Stored flag. Constructors set it to true, and isActivo may switch it off in memory once hfin
     * has passed.
     */
    @DatabaseField
    private boolean activo;

    @DatabaseField
    private String vehiculoString;

    @DatabaseField
    private String vehiculoColor;

    @DatabaseField
    private String titulo;

    @DatabaseField
    private String quotationId;

    @DatabaseField
    private String mdp;

    @DatabaseField
    private Boolean letStop;

    /**
     * DataType.SERIALIZABLE stores the whole array as one serialized blob, so queries cannot reach
     * its elements by column.
     */
    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] tituloAdditionalId;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private Integer[] quotationAdditionalId;

    @DatabaseField(dataType = DataType.SERIALIZABLE)
    private String[] servicioAdditionalId;

    @DatabaseField
    private Boolean avisos;

    @DatabaseField
    private String nticket;

    /**
     * No-argument constructor that ORMLite uses to build instances when reading rows; it then
     * fills the fields from the columns.
     */
    Ticket() {    }

    /**
     * Copies each id list into a new array, so later changes to a list do not reach the ticket.
     * All three lists must be non-null, or the toArray call throws. The ticket always starts
     * active, whatever hfin holds, until isActivo checks the time.
     */
    public Ticket(Long _id, Boolean avisos, Poi zona, Poi ubicacion, Double importe, Date hinicio, Date hfin, Servicio servicio, String vehiculoString, String vehiculoColor, String nticket, String titulo, String quotationId, String mdp, Boolean letStop, ArrayList<Integer> quotationIds, ArrayList<String> tituloIds, ArrayList<String> servicioIds) {
        this._id = _id;
        this.zona = zona;
        this.ubicacion = ubicacion;
        this.importe = importe;
        this.hinicio = hinicio;
        this.hfin = hfin;
        this.servicio = servicio;
        this.vehiculoString = vehiculoString;
        this.vehiculoColor = vehiculoColor;
        this.nticket = nticket;
        this.titulo=titulo;

        this.quotationId=quotationId;
        this.mdp=mdp;
        this.letStop=letStop;

        tituloAdditionalId=tituloIds.toArray(new String[tituloIds.size()]);
        quotationAdditionalId=quotationIds.toArray(new Integer[quotationIds.size()]);
        servicioAdditionalId=servicioIds.toArray(new String[servicioIds.size()]);
        this.avisos=avisos;

        activo=true;
    }

    /**
     * Same as the other constructor but takes no ticket number, so nticket stays null.
     */
    public Ticket(Long _id, Boolean avisos, Poi zona, Poi ubicacion, Double importe, Date hinicio, Date hfin, Servicio servicio, String vehiculoString, String vehiculoColor, String titulo, String quotationId, String mdp, Boolean letStop, ArrayList<Integer> quotationIds, ArrayList<String> tituloIds, ArrayList<String> servicioIds) {
        this._id = _id;
        this.zona = zona;
        this.ubicacion = ubicacion;
        this.importe = importe;
        this.hinicio = hinicio;
        this.hfin = hfin;
        this.servicio = servicio;
        this.vehiculoString = vehiculoString;
        this.vehiculoColor = vehiculoColor;
        this.titulo=titulo;

        this.quotationId=quotationId;
        this.mdp=mdp;
        this.letStop=letStop;

        tituloAdditionalId=tituloIds.toArray(new String[tituloIds.size()]);
        quotationAdditionalId=quotationIds.toArray(new Integer[quotationIds.size()]);
        servicioAdditionalId=servicioIds.toArray(new String[servicioIds.size()]);
        this.avisos=avisos;

        activo=true;
    }

    /**
     * When the stored text is null or empty and a vehiculo was loaded, copies
     * vehiculo.getMatricula() into the field. Later calls, including the matching in existTique,
     * then see the cached value.
     */
    public String getVehiculoString() {
        if (vehiculoString==null || vehiculoString.isEmpty() ){
            if (vehiculo!= null) {
                vehiculoString = vehiculo.getMatricula();
            }
        }
        return vehiculoString;
    }

    public void setVehiculoString(String vehiculoString) {
        this.vehiculoString = vehiculoString;
    }

    /**
     * Same lazy fill as the vehicle text, taken from vehiculo.getColor().
     */
    public String getVehiculoColor() {
        if (vehiculoColor==null || vehiculoColor.isEmpty() ){
            if (vehiculo!= null) {
                vehiculoColor = vehiculo.getColor();
            }
        }
        return vehiculoColor;
    }

    public void setVehiculoColor(String vehiculoColor) {
        this.vehiculoColor = vehiculoColor;
    }

    public Long get_id() {
        return _id;
    }

    public void set_id(Long _id) {
        this._id = _id;
    }

    public Poi getZona() {
        return zona;
    }

    public void setZona(Poi zona) {
        this.zona = zona;
    }

    public Poi getUbicacion() {
        return ubicacion;
    }

    public void setUbicacion(Poi ubicacion) {
        this.ubicacion = ubicacion;
    }

    public Double getImporte() {
        return importe;
    }

    public void setImporte(Double importe) {
        this.importe = importe;
    }

    public Date getHinicio() {
        return hinicio;
    }

    public void setHinicio(Date hinicio) {
        this.hinicio = hinicio;
    }

    public Date getHfin() {
        return hfin;
    }

    public void setHfin(Date hfin) {
        this.hfin = hfin;
    }

    public Servicio getServicio() {
        return servicio;
    }

    public void setServicio(Servicio servicio) {
        this.servicio = servicio;
    }

    public String getNticket() {
        return nticket;
    }

    public void setNticket(String nticket) {
        this.nticket = nticket;
    }

    /**
     * Only ever moves from true to false. Once the current time passes hfin, the flag is cleared,
     * and later calls return false until setActivo(true) is called. Example: with hfin at 10:00, a
     * call at 10:01 returns false. A null hfin returns the stored flag unchanged.
     */
    public boolean isActivo() {
        if (hfin!= null) {
            long diff = System.currentTimeMillis();
            if (activo && diff > hfin.getTime()) {
                activo = false;
            }
        }
        return activo;
    }

    /**
     * True only when hinicio is strictly after now; Date.compareTo gives exactly 1 in that case. A
     * null start counts as not upcoming. The active flag is not checked.
     */
    public boolean isProximo() {
        if (hinicio!= null) {
            Date currentDate = new Date();
            if (hinicio.compareTo(currentDate) == 1)
                return true;
        }
        return false;
    }

    public void setActivo(boolean activo) {
        this.activo = activo;
    }

    public String getTitulo() {
        return titulo;
    }

    public void setTitulo(String titulo) {
        this.titulo = titulo;
    }

    public String getQuotationId() {
        return quotationId;
    }

    public void setQuotationId(String quotationId) {
        this.quotationId = quotationId;
    }

    public String getMdp() {
        return mdp;
    }

    public void setMdp(String mdp) {
        this.mdp = mdp;
    }

    public Boolean getLetStop() {
        return letStop;
    }

    public void setLetStop(Boolean letStop) {
        this.letStop = letStop;
    }

    public Integer[] getQuotationAdditionalId() {
        return quotationAdditionalId;
    }

    public void setQuotationAdditionalId(Integer[] quotationAdditionalId) {
        this.quotationAdditionalId = quotationAdditionalId;
    }

    public String[] getTituloAdditionalId() {
        return tituloAdditionalId;
    }

    public void setTituloAdditionalId(String[] tituloAdditionalId) {
        this.tituloAdditionalId = tituloAdditionalId;
    }

    public String[] getServicioAdditionalId() {
        return servicioAdditionalId;
    }

    public void setServicioAdditionalId(String[] servicioAdditionalId) {
        this.servicioAdditionalId = servicioAdditionalId;
    }

    public Boolean getAvisos() {
        return avisos;
    }

    public void setAvisos(Boolean avisos) {
        this.avisos = avisos;
    }

    /**
     * Returns true when the list holds a different object that is active together with this one
     * and has the same zone, service and vehicle text. Ticket does not override equals, so
     * "different" means a different instance. Tickets lacking any of those three values are
     * skipped, and if this ticket lacks one the result is false. An empty list gives false. The
     * isActivo and getVehiculoString calls may update both tickets.
     */
    public boolean existTique(List<Ticket> listaTiques) {

        for (Ticket nuevoTicket : listaTiques){
            if (this.getZona()!=null && this.getServicio()!=null && this.getVehiculoString()!=null) {
                if (nuevoTicket.getZona()!=null && nuevoTicket.getServicio()!=null && nuevoTicket.getVehiculoString()!=null) {
                    if (!this.equals(nuevoTicket) && (this.isActivo() && nuevoTicket.isActivo()) && (this.getZona().equals(nuevoTicket.getZona()) && this.getServicio().equals(nuevoTicket.getServicio()) && this.getVehiculoString().equals(nuevoTicket.getVehiculoString()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Sorts in this order: active before inactive; then current before upcoming; then later hfin
     * first; tickets with hfin before those without; and two tickets without hfin by _id
     * ascending. Example: two active current tickets ending at 12:00 and 11:00 sort as 12:00, then
     * 11:00.
     */
    @Override
    public int compareTo(Ticket ticket) {

        if (this.isActivo()!=ticket.isActivo()){
            if (this.isActivo() && !ticket.isActivo()){
                return -1;
            }else if (ticket.isActivo() && !this.isActivo()){
                return 1;
            }
        }

        // Returns 1 for the upcoming ticket, so current tickets come first within the same
        // activity group.
        if (this.isProximo()!=ticket.isProximo()){
            if (this.isProximo() && !ticket.isProximo()){
                return 1;
            }else if (ticket.isProximo() && !this.isProximo()){
                return -1;
            }
        }

        if (this.hfin == null && ticket.hfin==null){
            return this._id.compareTo(ticket._id);
        }else {
            if (this.hfin != null && ticket.hfin != null) {
                // The arguments are reversed so that a later end time sorts first.
                return ticket.hfin.compareTo(this.hfin);
            } else {
                if (this.hfin != null)
                    return -1;
                else
                    return 1;
            }
        }
    }
}
