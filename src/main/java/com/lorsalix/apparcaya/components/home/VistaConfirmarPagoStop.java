package com.lorsalix.apparcaya.components.home;

import android.os.Bundle;
import android.view.View;

import com.lorsalix.apparcaya.R;

/**
 * Confirms stopping a running ticket: shows the figures of the time used and gives back RESULT_OK.
 */
public class VistaConfirmarPagoStop extends VistaConfirmarPago {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.cbAvisos).setVisibility(View.GONE);
    }

    @Override
    protected boolean pideFirma() {
        return false;
    }

    @Override
    public String getTitulo() {
        return "Detener el tique";
    }
}
