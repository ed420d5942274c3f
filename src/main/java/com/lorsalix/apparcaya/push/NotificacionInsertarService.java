package com.lorsalix.apparcaya.push;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.lorsalix.apparcaya.components.home.VistaDetalleTicket;

/**
 * Handles a tap on a ticket's notice (extras tipo, poi, titulo, titid, mensaje): opens the
 * ticket's detail.
 */
public class NotificacionInsertarService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && intent.getStringExtra("titid") != null) {
            Intent detalle = new Intent(this, VistaDetalleTicket.class);
            detalle.putExtra("idTitulo", intent.getStringExtra("titid"));
            detalle.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(detalle);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
