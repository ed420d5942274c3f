/*
 * Lists the labels of an action's params and returns the key of the tapped entry to the listener,
 * closing the dialog first.
 */
package com.lorsalix.apparcaya.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.data.model.Action;

import java.util.ArrayList;
import java.util.Map;

/**
 * A "select" action of a quotation: choose one of its values (the action's params, value by label).
 */
public class SelectZoneDialog extends Dialog {

    public interface OnDialogInterface {
        void onActionSelected(String value);
    }

    private final Action action;
    private final OnDialogInterface listener;

    public SelectZoneDialog(Context context, Action action, OnDialogInterface listener) {
        super(context);
        this.action = action;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_select);
        // Keys and labels go into two lists filled in the same pass, so one index points at
        // matching entries in both.
        final ArrayList<String> valores = new ArrayList<>();
        ArrayList<String> etiquetas = new ArrayList<>();
        // Without data or params both lists stay empty and the dialog shows no choices.
        if (action.getData() != null && action.getData().getParams() != null) {
            // A HashMap gives no set order, so the entries may not appear in the order the service
            // sent them.
            for (Map.Entry<String, String> e : action.getData().getParams().entrySet()) {
                valores.add(e.getKey());
                etiquetas.add(e.getValue());
            }
        }
        ListView lista = findViewById(R.id.lista);
        lista.setAdapter(new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, etiquetas));
        lista.setOnItemClickListener((parent, view, position, id) -> {
            dismiss();
            // Returns the key, not the label shown, so a tap on label "Centro" gives whatever key
            // was mapped to it.
            listener.onActionSelected(valores.get(position));
        });
    }
}
