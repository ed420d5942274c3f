/*
 * Receives Firebase Cloud Messaging pushes and turns each one into a system notification that
 * opens Splash. onMessageReceived reads the title and body, then checks data keys in a fixed
 * nested order: lugarID, serviceID, registration_number, IDExtern. It picks the sendNotification
 * overload that copies every key found along that chain into the intent extras. A token change
 * resets a private preference flag and starts BaseRegisterTask to send the token to the server.
 * Every overload posts to the "notify_001" channel under a random ID.
 */
package com.lorsalix.apparcaya.components.home;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.register.Splash;
import com.lorsalix.apparcaya.recursos.Funciones;

import java.util.Random;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMessagingService";
    /**
     * Each sendNotification call assigns this again before using it, so no earlier value is relied
     * on.
     */
    private NotificationManager mNotificationManager;

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Both title and body default to empty strings, so a data-only push still builds a
        // notification, just with empty text.
        String title = "", bodyText = "";

        Funciones.log("", "entra mensaje");
        Log.e("LOLA", "LOLA");
        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getTitle() != null) {
            title = remoteMessage.getNotification().getTitle();
        }else{
            title = "";
        }
        if (remoteMessage.getNotification() != null && remoteMessage.getNotification().getBody() != null) {
            bodyText = remoteMessage.getNotification().getBody();
        }
        // The keys are checked in nesting order, so a later key counts only if every earlier one
        // is present. For example, data holding lugarID and registration_number but no serviceID
        // goes to the three-argument overload, and registration_number is dropped.
        if(remoteMessage.getData() != null && remoteMessage.getData().containsKey("lugarID")) {
            if(remoteMessage.getData().containsKey("serviceID")) {
                if (remoteMessage.getData().containsKey("registration_number")) {
                    if (remoteMessage.getData().containsKey("IDExtern")) {
                        sendNotification(title,bodyText,remoteMessage.getData().get("lugarID"),remoteMessage.getData().get("serviceID"), remoteMessage.getData().get("registration_number"), remoteMessage.getData().get("IDExtern"));
                    } else {
                        sendNotification(title, bodyText, remoteMessage.getData().get("lugarID"), remoteMessage.getData().get("serviceID"), remoteMessage.getData().get("registration_number"));
                    }
                }else {
                    sendNotification(title, bodyText, remoteMessage.getData().get("lugarID"), remoteMessage.getData().get("serviceID"));
                }
            }else {
                sendNotification(title, bodyText, remoteMessage.getData().get("lugarID"));
            }
        }else {
            // Without lugarID, no extras are passed at all, even if other data keys are present.
            sendNotification(title, bodyText);
        }
    }

    @Override
    public void onNewToken(String s) {
        super.onNewToken(s);

        // This token is only logged; BaseRegisterTask reads the token again itself on its worker
        // thread.
        String refreshedToken = FirebaseInstanceId.getInstance().getToken();
        Log.d("TOKEN", "Refreshed token: " + refreshedToken);
        Funciones.log("", refreshedToken);
        SharedPreferences.Editor editor =
                getSharedPreferences(getPackageName()+"tokenpushupdate", Context.MODE_PRIVATE).edit();
        editor.putBoolean("tokenpushupdate", false);
        // apply writes the preference to disk asynchronously, while the in-memory value changes at
        // once.
        editor.apply();
        // The app gets its token here: it goes to the server
        new MyFirebaseInstanceIDService.BaseRegisterTask(this).execute();
    }

    private void sendNotification(String title, String bodyText) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, Splash.class);
        // With CLEAR_TOP, if Splash is already in the task, the activities above it are closed and
        // it comes to the front instead of gaining a second copy on top.
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        // One-shot, so this intent can be sent only once. Its own request code keeps each notice's
        // extras: with one code, a pending notice would hand its intent to the next one.
        PendingIntent contentIntent = PendingIntent.getActivity(this, getRequestCode(),
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        Uri sonido = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "notify_001")
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(
                        BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.group)).setContentTitle(title)
                .setContentText(bodyText).setAutoCancel(true).setSound(sonido)
                .setContentIntent(contentIntent);
        // Channels exist only from Android O onward, and a notification posted there to a channel
        // that does not exist is not shown. Creating a channel whose ID already exists adds
        // nothing new, so calling this on every push is harmless.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("notify_001", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }
        // The notification ID comes from a fresh getRequestCode call, so it normally differs from
        // the PendingIntent's code. Separate notices stack instead of replacing each other unless
        // two random IDs happen to match.
        mNotificationManager.notify(getRequestCode(), mBuilder.build());
    }

    private void sendNotification(String title, String bodyText, String idPoi) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, Splash.class);
        // lugarID must be a decimal integer: Integer.parseInt throws NumberFormatException
        // otherwise, before anything is posted. Splash receives it as an int extra under the key
        // "poi".
        notificationIntent.putExtra("poi", Integer.parseInt(idPoi));
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(this, getRequestCode(),
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        Uri sonido = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "notify_001")
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(
                        BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.group)).setContentTitle(title)
                .setContentText(bodyText).setAutoCancel(true).setSound(sonido)
                .setContentIntent(contentIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("notify_001", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }
        mNotificationManager.notify(getRequestCode(), mBuilder.build());
    }

    private void sendNotification(String title, String bodyText, String idPoi, String idService) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, Splash.class);
        notificationIntent.putExtra("poi", Integer.parseInt(idPoi));
        // serviceID has the same rule and arrives as the int extra "service".
        notificationIntent.putExtra("service", Integer.parseInt(idService));
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(this, getRequestCode(),
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        Uri sonido = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "notify_001")
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(
                        BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.group)).setContentTitle(title)
                .setContentText(bodyText).setAutoCancel(true).setSound(sonido)
                .setContentIntent(contentIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("notify_001", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }
        mNotificationManager.notify(getRequestCode(), mBuilder.build());
    }

    private void sendNotification(String title, String bodyText, String idPoi, String idService, String registro) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, Splash.class);
        notificationIntent.putExtra("poi", Integer.parseInt(idPoi));
        notificationIntent.putExtra("service", Integer.parseInt(idService));
        // The registration number is passed through as a String without parsing, so any text is
        // accepted.
        notificationIntent.putExtra("registration_number", registro);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(this, getRequestCode(),
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        Uri sonido = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        // From this overload on, the large icon is notification_icon, whereas the two shorter
        // overloads use group.
        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "notify_001")
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(
                        BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.notification_icon)).setContentTitle(title)
                .setContentText(bodyText).setAutoCancel(true).setSound(sonido)
                .setContentIntent(contentIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("notify_001", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }
        mNotificationManager.notify(getRequestCode(), mBuilder.build());
    }

    private void sendNotification(String title, String bodyText, String idPoi, String idService, String registro, String externId) {
        mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(this, Splash.class);
        notificationIntent.putExtra("poi", Integer.parseInt(idPoi));
        notificationIntent.putExtra("service", Integer.parseInt(idService));
        notificationIntent.putExtra("registration_number", registro);
        // The extras reach Splash under the keys "poi", "service", "registration_number" and
        // "IDExtern", so any reader there must use exactly these names and types.
        notificationIntent.putExtra("IDExtern", externId);
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        PendingIntent contentIntent = PendingIntent.getActivity(this, getRequestCode(),
                notificationIntent, PendingIntent.FLAG_ONE_SHOT);
        Uri sonido = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(getApplicationContext(),
                "notify_001")
                .setSmallIcon(R.drawable.notification_icon)
                .setLargeIcon(
                        BitmapFactory.decodeResource(this.getResources(),
                                R.drawable.notification_icon)).setContentTitle(title)
                .setContentText(bodyText).setAutoCancel(true).setSound(sonido)
                .setContentIntent(contentIntent);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("notify_001", "Channel human readable title", NotificationManager.IMPORTANCE_DEFAULT);
            mNotificationManager.createNotificationChannel(channel);
        }
        mNotificationManager.notify(getRequestCode(), mBuilder.build());
    }

    /**
     * Each call uses a new Random and returns a value from 100 to 900099 inclusive. For example,
     * nextInt returning 0 gives 100, and returning 899999 gives 900099.
     */
    private static int getRequestCode() {
        Random rnd = new Random();
        return 100 + rnd.nextInt(900000);
    }

}
