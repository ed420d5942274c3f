/*
 * Confirmation screen for a payment. mostrarFilas turns the incoming text extras into label and
 * value rows, pideFirma decides whether the four-digit code is required, and confirmar checks the
 * code and returns the user's choices with the quotation passed through. A subclass can change
 * whether the code is asked by overriding pideFirma. mostrarFilas is static, so any
 * ActionBarActivity can build the same rows from its own extras.
 */
package com.lorsalix.apparcaya.components.home;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.ActionBarActivity;

/**
 * Shows the quotation that is about to be paid and, unless "firma" comes as false, asks for the
 * payment method's personal code. Gives back "firma" (the code), "avisos" (notices of the ticket),
 * "savefirma" (keep the code) and the quotation it was sent.
 */
public class VistaConfirmarPago extends ActionBarActivity {

    /** The figures shown, by extra: the extra that labels it, or else a fixed label. */
    private static final String[][] FILAS = {
            {"zona", null, "Zona"}, {"ubicacion", null, "Ubicación"}, {"centro", null, "Área"},
            {"servicio", null, "Servicio"}, {"vehiculo", null, "Vehículo"}, {"hinicio", null, "Inicio"},
            {"hfin", "hfinLabel", "Fin"}, {"importe", "importeLabel", "Importe"}, {"importe_max", null, "Importe máximo"},
            {"extraInfo", "extraInfoLabel", ""}, {"extraInfoSecondary", "extraInfoLabelSecondary", ""},
            {"extraZoneSelected", null, "Información"}, {"descuento", null, "Descuento"},
            {"importeServicio", null, "Importe del servicio"}, {"comision", "comisionLabel", "Coste de servicio"},
            {"importeTotal", "importeTotalLabel", "Importe total"}};

    /**
     * Read once in onCreate, so confirmar applies the same rule that decided whether the code
     * field is visible.
     */
    private boolean pideFirma;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.activity_confirmar_pago);
        mostrarFilas(this, findViewById(R.id.filas));
        pideFirma = pideFirma();
        findViewById(R.id.firma_ly).setVisibility(pideFirma ? View.VISIBLE : View.GONE);
        findViewById(R.id.btnConfirmar).setOnClickListener(v -> confirmar());
        findViewById(R.id.btnCancelar).setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
    }

    /** The figures that the screen is sent, one row each. */
    static void mostrarFilas(ActionBarActivity activity, LinearLayout filas) {
        // Rows follow the order of FILAS, not the order in which the extras were sent.
        for (String[] fila : FILAS) {
            String valor = activity.getIntent().getStringExtra(fila[0]);
            // A missing or empty extra gives no row, so only the figures the caller sends appear.
            if (valor == null || valor.isEmpty()) {
                continue;
            }
            // With "hfin" sent and no "hfinLabel", the row is labelled "Fin"; when "hfinLabel" is
            // present, its text is used. "extraInfo" without its label extra gets an empty label.
            String etiqueta = fila[1] != null && activity.getIntent().getStringExtra(fila[1]) != null
                    ? activity.getIntent().getStringExtra(fila[1]) : fila[2];
            View v = LayoutInflater.from(activity).inflate(R.layout.row_confirmar, filas, false);
            ((TextView) v.findViewById(R.id.etiqueta)).setText(etiqueta);
            ((TextView) v.findViewById(R.id.valor)).setText(valor);
            filas.addView(v);
        }
    }

    protected boolean pideFirma() {
        return getIntent().getBooleanExtra("firma", true);
    }

    @Override
    public String getTitulo() {
        return "Confirmar pago";
    }

    private void confirmar() {
        String firma = ((EditText) findViewById(R.id.etFirma)).getText().toString();
        // Only the length is checked. When no code is asked, the field's current text is returned
        // unchecked.
        if (pideFirma && firma.length() != 4) {
            showMensaje(this, "La firma personal debe tener cuatro dígitos", 0);
            return;
        }
        Intent result = new Intent();
        result.putExtra("firma", firma);
        result.putExtra("avisos", ((CheckBox) findViewById(R.id.cbAvisos)).isChecked());
        result.putExtra("savefirma", ((CheckBox) findViewById(R.id.cbGuardarFirma)).isChecked());
        // The caller gets back the same serialized quotation it sent.
        result.putExtra("quotation", getIntent().getSerializableExtra("quotation"));
        setResult(RESULT_OK, result);
        finish();
    }
}
