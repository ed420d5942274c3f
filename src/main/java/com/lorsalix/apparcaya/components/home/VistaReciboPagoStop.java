/*
 * Shows the outcome of a payment or stop operation from its intent extras and hands the
 * "resultado" extra back to the caller. The outcome label comes from correcto(), which reads
 * resultado() and counts any integer of zero or more as success. The figure rows are filled by
 * VistaConfirmarPago.mostrarFilas. The accept button and Back both go through onBackPressed, which
 * sets the result before closing.
 */
package com.lorsalix.apparcaya.components.home;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.ActionBarActivity;

/**
 * The receipt of a payment or of stopping a ticket: its outcome ("resultado", "mensaje") and
 * figures. It gives back "resultado".
 */
public class VistaReciboPagoStop extends ActionBarActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setView(R.layout.activity_recibo_pago);
        String mensaje = getIntent().getStringExtra("mensaje");
        ((TextView) findViewById(R.id.recibo_resultado)).setText(correcto() ? "Operación realizada" : "No se ha podido completar la operación");
        ((TextView) findViewById(R.id.recibo_mensaje)).setText(mensaje == null ? "" : mensaje);
        VistaConfirmarPago.mostrarFilas(this, findViewById(R.id.filas));
        findViewById(R.id.btnAceptar).setOnClickListener(v -> onBackPressed());
    }

    private String resultado() {
        String resultado = getIntent().getStringExtra("resultado");
        // A missing extra becomes "-1", which correcto() reads as failure and onBackPressed
        // returns unchanged.
        return resultado == null ? "-1" : resultado;
    }

    private boolean correcto() {
        try {
            // For example "0" or "12" count as done and "-3" as not; text that is not an integer,
            // such as "ok", falls into the catch and counts as failure.
            return Integer.parseInt(resultado()) >= 0;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public String getTitulo() {
        return "Recibo";
    }

    @Override
    public void onBackPressed() {
        // The result must be set before super.onBackPressed() finishes the activity, or the caller
        // would not receive it.
        setResult(RESULT_OK, new Intent().putExtra("resultado", resultado()));
        super.onBackPressed();
    }
}
