/*
 * Tests the app's Firebase messaging service without Firebase sending anything. Messages are built
 * by hand and handed to onMessageReceived, and the notification the service posts is read back
 * from Robolectric's NotificationManager. Each content intent is checked for the extras its kind
 * of message adds. One is then opened and followed through Splash to Home and the payment screen.
 * The token test seeds the token where the test expects Firebase to keep it, calls onNewToken and
 * polls the local server until it holds the token for the device.
 */
package com.lorsalix.apparcaya.components.home;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;
import com.lorsalix.apparcaya.App;
import com.lorsalix.apparcaya.AppTestCase;
import com.lorsalix.apparcaya.StandIn;
import com.lorsalix.apparcaya.components.home.Park.View.PagoSare;
import com.lorsalix.apparcaya.components.register.Splash;
import com.lorsalix.apparcaya.recursos.RestClient;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.URL;
import java.util.List;
import java.util.Scanner;

@RunWith(RobolectricTestRunner.class)
public class MyFirebaseMessagingServiceTest extends AppTestCase {

    /** Delivers a message to the service as Firebase would; the notice that it shows. */
    private Notification recibir(String... datos) {
        RemoteMessage.Builder mensaje = new RemoteMessage.Builder("804122760210@fcm.googleapis.com");
        // The varargs are read as key, value pairs. An odd count throws on the missing value.
        for (int i = 0; i < datos.length; i += 2) {
            mensaje.addData(datos[i], datos[i + 1]);
        }
        NotificationManager manager = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // Clearing first means the one notice left is the one this message posted. That keeps the
        // size check of 1 valid on every call in a test.
        manager.cancelAll();
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(mensaje.build());
        List<Notification> avisos = shadowOf(manager).getAllNotifications();
        assertEquals(1, avisos.size());
        return avisos.get(0);
    }

    @Test
    public void aMessageAboutAZoneOpensItsPaymentThroughTheStart() throws Exception {
        // With no data at all, the notice still opens Splash, but with no zone.
        Intent simple = shadowOf(recibir().contentIntent).getSavedIntent();
        assertEquals(Splash.class.getName(), simple.getComponent().getClassName());
        assertEquals(false, simple.hasExtra("poi"));
        // each kind of message carries what it has: a zone, its service, a plate
        assertEquals(2, shadowOf(recibir("lugarID", "2").contentIntent).getSavedIntent().getIntExtra("poi", 0));
        assertEquals(20, shadowOf(recibir("lugarID", "2", "serviceID", "20").contentIntent).getSavedIntent().getIntExtra("service", 0));
        assertEquals("1234ABC", shadowOf(recibir("lugarID", "2", "serviceID", "20", "registration_number", "1234ABC").contentIntent)
                .getSavedIntent().getStringExtra("registration_number"));

        Intent tap = shadowOf(recibir("lugarID", "11", "serviceID", "10", "registration_number", "1234ABC", "IDExtern", "D-77")
                .contentIntent).getSavedIntent();
        // Opening the tapped intent runs Splash. The first intent read back is the payment and the
        // next is Home, so the payment opens over the map.
        App.open(tap);
        // the map, with the payment on top of it
        Intent pago = App.nextStarted();
        assertEquals(Home.class.getName(), App.nextStarted().getComponent().getClassName());
        assertEquals(PagoSare.class.getName(), pago.getComponent().getClassName());
        assertEquals(RestClient.onstreet_categories, pago.getStringExtra("categories"));
        // On the payment, lugarID 11 arrives as poi 1, while on the notice's intent lugarID 2
        // stayed 2. serviceID, the plate and IDExtern pass through with their values as sent.
        assertEquals(1, pago.getIntExtra("poi", 0));
        assertEquals(10, pago.getIntExtra("serviceID", 0));
        assertEquals("1234ABC", pago.getStringExtra("registration_number"));
        assertEquals("D-77", pago.getStringExtra("IDExtern"));
    }

    @Test
    public void aNewTokenReachesTheServer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // Firebase of this process (Robolectric keeps an earlier test's)
        FirebaseApp.clearInstancesForTest();
        FirebaseApp.initializeApp(context);
        // The server keys the token under this device id, the same id guardado queries.
        RestClient.deviceID = "dispositivo-push";
        // Firebase keeps the token that it gives the app, and tells the service
        JSONObject token = new JSONObject().put("token", "tok-" + System.nanoTime())
                .put("appVersion", String.valueOf(context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode))
                .put("timestamp", System.currentTimeMillis());
        context.getSharedPreferences("com.google.android.gms.appid", 0).edit().putString("|T|804122760210|*", token.toString()).commit();
        // The service is created by Robolectric and called directly with the token that was just
        // stored.
        Robolectric.setupService(MyFirebaseMessagingService.class).onNewToken(token.getString("token"));

        // The server is reached on another thread, so the test polls. The token includes nanoTime,
        // so a value saved by an earlier run cannot satisfy the check.
        App.waitFor(() -> guardado().contains(token.optString("token")));
    }

    /** What the stand-in server keeps for the device. */
    private static String guardado() {
        try (Scanner in = new Scanner(new URL("http://127.0.0.1:" + StandIn.PORT + "/?method=GetUIToken&DeviceID=dispositivo-push").openStream())) {
            // With the \A delimiter, next() returns the whole response body. Any failure, such as
            // no answer yet, gives an empty result, so the poll simply tries again.
            return in.useDelimiter("\\A").next();
        } catch (Exception e) {
            return "";
        }
    }
}
