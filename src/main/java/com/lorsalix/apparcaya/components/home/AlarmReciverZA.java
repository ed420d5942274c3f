/*
 * Schedules and shows a ticket's alarms. setAlarm packs the ticket data into a broadcast Intent
 * and arms a wakeup alarm at the given wall-clock time. When the alarm fires, onReceive builds the
 * notice text from the type and end time and posts a notification whose tap starts
 * NotificacionInsertarService with the same data. The alarm id serves as the PendingIntent request
 * code and as the notification id, so a new alarm with an existing id replaces the earlier one,
 * and cancelAlarms only reaches ids that were given to setAlarm.
 */
package com.lorsalix.apparcaya.components.home;

import android.app.AlarmManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.push.NotificacionInsertarService;

/**
 * The alarms of a ticket: a warning before it ends (type 1) and its end (type 2). When one fires
 * it shows the notice, whose tap opens the ticket.
 */
public class AlarmReciverZA extends BroadcastReceiver {

    public static final int AVISO = 1;
    public static final int FIN = 2;

    /**
     * when is in epoch milliseconds and RTC_WAKEUP wakes the device. With FLAG_UPDATE_CURRENT and
     * request code alarmId, arming the same alarmId again replaces the extras and the time instead
     * of adding a second alarm.
     */
    public static void setAlarm(Integer poiId, int ticketId, String titulo, Long ticketDbId, String hFin, long when,
                                int alarmId, int type, String ticketTitulo) {
        Context context = AnalyticsApplication.getInstance();
        Intent intent = new Intent(context, AlarmReciverZA.class);
        intent.putExtra("poi", poiId);
        intent.putExtra("ticketId", ticketId);
        intent.putExtra("titulo", titulo);
        intent.putExtra("tiquet", ticketDbId);
        intent.putExtra("hfin", hFin);
        intent.putExtra("alarmId", alarmId);
        intent.putExtra("type", type);
        intent.putExtra("titid", ticketTitulo);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.set(AlarmManager.RTC_WAKEUP, when,
                PendingIntent.getBroadcast(context, alarmId, intent, PendingIntent.FLAG_UPDATE_CURRENT));
    }

    /** Cancels both alarms of the ticket whose quotation is given (ids quotation and quotation + 10). */
    public static void cancelAlarms(int quotationId) {
        Context context = AnalyticsApplication.getInstance();
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // For quotation 42 this cancels request codes 42 and 52. A bare Intent for this receiver
        // still matches the armed ones, because extras are ignored when PendingIntents are
        // matched.
        for (int alarmId : new int[]{quotationId, quotationId + 10}) {
            alarmManager.cancel(PendingIntent.getBroadcast(context, alarmId, new Intent(context, AlarmReciverZA.class),
                    PendingIntent.FLAG_UPDATE_CURRENT));
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // An alarm without a "type" extra is treated as the end notice.
        int type = intent.getIntExtra("type", FIN);
        // With type AVISO and hfin "18:30" the text becomes "Tu tique caduca pronto: 18:30". Any
        // other type gets the expired wording.
        String mensaje = (type == AVISO ? "Tu tique caduca pronto: " : "Tu tique ha caducado: ") + intent.getStringExtra("hfin");
        Intent tap = new Intent(context, NotificacionInsertarService.class);
        // The tap Intent carries "tipo" set to "interna" along with the zone, both titles and the
        // message, for the service to read.
        tap.putExtra("tipo", "interna");
        tap.putExtra("poi", intent.getIntExtra("poi", 0));
        tap.putExtra("titulo", intent.getStringExtra("titulo"));
        tap.putExtra("titid", intent.getStringExtra("titid"));
        tap.putExtra("mensaje", mensaje);
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification channels exist from API 26. Creating an existing channel again has no
        // effect, so repeating it on every alarm is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("notify_001", "Tiques", NotificationManager.IMPORTANCE_DEFAULT));
        }
        // alarmId is both the notification id and the tap's request code, which keeps each alarm's
        // notice separate. The warning is coloured orange and the end grey, and setAutoCancel
        // removes the notice when tapped.
        manager.notify(intent.getIntExtra("alarmId", 0), new NotificationCompat.Builder(context, "notify_001")
                .setSmallIcon(R.drawable.punto_verde_activo)
                .setColor(context.getResources().getColor(type == AVISO ? R.color.nivel_naranja : R.color.nivel_gris))
                .setContentTitle(intent.getStringExtra("titulo"))
                .setContentText(mensaje)
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getService(context, intent.getIntExtra("alarmId", 0), tap, PendingIntent.FLAG_UPDATE_CURRENT))
                .build());
    }
}
