/*
 * Lists the user's vehicles as labels and returns the tapped Vehiculo to the listener, closing the
 * dialog first.
 */
package com.lorsalix.apparcaya.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.recursos.Vehiculo;

import java.util.ArrayList;

/**
 * Choose one of the user's vehicles.
 */
public class SelectVehicleDialog extends Dialog {

    public interface OnDialogInterface {
        void onVehicleSelected(Vehiculo vehiculo);
    }

    private final ArrayList<Vehiculo> vehiculos;
    private final OnDialogInterface listener;

    public SelectVehicleDialog(Context context, ArrayList<Vehiculo> vehiculos, OnDialogInterface listener) {
        super(context);
        this.vehiculos = vehiculos;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select);
        // The title is a fixed Spanish text, not a string resource.
        setTitle("Vehículo");
        ArrayList<String> nombres = new ArrayList<>();
        for (Vehiculo v : vehiculos) {
            // A name is added only when it is set: "1234ABC" with name "Coche" shows "1234ABC -
            // Coche", while a null or empty name shows "1234ABC" alone.
            nombres.add(v.getMatricula() + (v.getNombre() == null || v.getNombre().isEmpty() ? "" : " - " + v.getNombre()));
        }
        ListView lista = findViewById(R.id.lista);
        lista.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, nombres));
        lista.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            // The labels were built in the list's order, so position maps straight back to the
            // same Vehiculo.
            listener.onVehicleSelected(vehiculos.get(position));
        });
    }
}
