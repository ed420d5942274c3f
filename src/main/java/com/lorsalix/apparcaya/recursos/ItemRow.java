/*
 * Plain row model read by ItemAdapter. It holds the id used for DAO lookups, the name and alias
 * shown in the row, tipo (0 for vehicle rows, any other value for payment rows), an optional
 * colour for the vehicle icon and a multipark flag that enables the balance fetch.
 */
package com.lorsalix.apparcaya.recursos;

import android.graphics.drawable.Drawable;

public class ItemRow {
    private int id;
    String itemName;
    String itemAlias;
    int tipo = 0;
    String color;
    boolean multipark = true;
    Drawable recargaseditar;

    /**
     * Leaves color null, so ItemAdapter shows no vehicle image for a row built this way.
     */
    public ItemRow(int id, String name, String alias, int tipo, boolean multipark) {
        super();
        setId(id);
        this.itemName = name;
        this.itemAlias = alias;
        this.tipo = tipo;
        this.multipark = multipark;
    }

    public ItemRow(int id, String name, String alias, int tipo, boolean multipark, String color) {
        super();
        setId(id);
        this.itemName = name;
        this.itemAlias = alias;
        this.tipo = tipo;
        this.multipark = multipark;
        this.color = color;
    }

    public String getColor() {
        return color;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public String getItemName() {
        return itemName;
    }

    public void setItemName(String itemName) {
        this.itemName = itemName;
    }

    public String getItemAlias() {
        return itemAlias;
    }

    public void setItemAlias(String itemAlias) {
        this.itemAlias = itemAlias;
    }

    public int getTipo() {
        return tipo;
    }

    public void setTipo(int tipo) {
        this.tipo = tipo;
    }

    /**
     * Logs on every call; getView calls it on each bind of a row with non-zero tipo.
     */
    public boolean IsMultipark() {
        Funciones.log("", "te devuelvo que es multipark " + multipark);
        return multipark;
    }


    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }
}
