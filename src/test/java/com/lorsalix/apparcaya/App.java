package com.lorsalix.apparcaya;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.lorsalix.apparcaya.components.home.AnalyticsApplication;
import com.lorsalix.apparcaya.components.register.RegisterEmail.RegisterEmailActivity;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.Quotation;
import com.lorsalix.apparcaya.recursos.ResponseCuenta;
import com.lorsalix.apparcaya.recursos.RestClient;
import com.lorsalix.apparcaya.recursos.Vehiculo;
import com.lorsalix.apparcaya.utils.Utils;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/** Runs the app as a person would under Robolectric: screens it starts, waits, what they show. */
public final class App {

    /**
     * An account of the stand-in server as the registration leaves it on the device: its session, its
     * wallet, a card (whose personal code is kept) and a vehicle.
     */
    public static MDPUsuario cuenta(String email, String tarjeta, String pin) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        ResponseCuenta alta = (ResponseCuenta) RestClient.CustomerCreate(context, "https://ws.parking.example/?method=CustomerAccountRegister&email="
                + Uri.encode(email) + "&pass=secreta1" + RestClient.formarCadenaWS(context)).getResultado();
        RegisterEmailActivity.guardarCuenta(context, email, "secreta1", alta.getAccountSession());
        ((AnalyticsApplication) context).getHelper().getVehiculoDao().create(new Vehiculo("Mi coche", "1234ABC", "rojo"));
        return RegisterEmailActivity.guardarTarjeta(context, tarjeta, "12/30", "123", pin);
    }

    /** Buys a title on the stand-in server with the card, as the payment screen does: an amount of the on-street service in zone 11. */
    public static JSONObject comprar(MDPUsuario tarjeta, String pin, double importe) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Quotation quotation = (Quotation) RestClient.ServiceQuotation(context, "10", importe, "1234ABC", 11, 0, "TARJETA", null, 0, null).getResultado();
        String url = "https://ws.payments.example/?method=Service_Pay&Poi=11&Service=10&registration_number=1234ABC&QuotationID=" + quotation.get_id()
                + "&EncodedKey=" + Utils.getEncodedSecure(Utils.getSecureRandom(pin, tarjeta.getKeyEncripted()), "t", "Service_Pay")
                + "&EncodedToken=" + Utils.getEncodedToken(tarjeta.getToken(), "t", "Service_Pay")
                + "&Signed=" + Funciones.GetSigned("Service_Pay", "TARJETA", "1234ABC") + RestClient.formarCadenaWS(context);
        return (JSONObject) RestClient.Service_GetPay(context, url).getResultado();
    }

    /** Runs the main thread until the condition holds (background calls finish meanwhile), at most 20 s. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("timed out waiting");
    }

    /** The next screen that the app started, once it has started one. */
    public static Intent nextStarted() {
        Intent[] next = new Intent[1];
        waitFor(() -> (next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null);
        return next[0];
    }

    /** Opens the screen that an intent names, resumed and visible. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            CONTROLLERS.put(controller.get(), controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    private static final Map<Activity, ActivityController<?>> CONTROLLERS = new HashMap<>();

    /** The screen goes behind another one that it started. */
    public static void leave(Activity activity) {
        CONTROLLERS.get(activity).pause().stop();
    }

    /** The other screen gave back its answer: the screen gets it and shows again. */
    public static void back(Activity activity, Intent request, int resultCode, Intent data) {
        shadowOf(activity).receiveResult(request, resultCode, data);
        CONTROLLERS.get(activity).restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Chooses, on the list screen that a tap started, the row that reads the text; its answer goes back. */
    public static void choose(Activity from, String text) {
        Intent request = nextStarted();
        leave(from);
        Activity list = open(request);
        ListView rows = list.findViewById(R.id.lista);
        for (int i = 0; i < rows.getCount(); i++) {
            if (String.valueOf(rows.getItemAtPosition(i)).contains(text)) {
                rows.performItemClick(rows.getChildAt(i), i, i);
                back(from, request, Activity.RESULT_OK, shadowOf(list).getResultIntent());
                return;
            }
        }
        throw new AssertionError(text + " is not among the choices");
    }

    /** Taps the button that opens a confirmation screen and confirms there, whose answer goes back; its intent. */
    public static Intent confirm(Activity from, int button) {
        from.findViewById(button).performClick();
        Intent confirmar = nextStarted();
        leave(from);
        Activity confirmacion = open(confirmar);
        confirmacion.findViewById(R.id.btnConfirmar).performClick();
        back(from, confirmar, Activity.RESULT_OK, shadowOf(confirmacion).getResultIntent());
        return confirmar;
    }

    /** The dialog of the kind that shows (the app may show others meanwhile, such as its waits). */
    @SuppressWarnings("unchecked")
    public static <T extends Dialog> T dialog(Class<T> type) {
        Dialog[] found = new Dialog[1];
        waitFor(() -> {
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (type.isInstance(d) && d.isShowing()) {
                    found[0] = d;
                }
            }
            return found[0] != null;
        });
        return (T) found[0];
    }

    /** The texts that a screen shows. */
    public static List<String> texts(Activity activity) {
        return textsOf(activity.getWindow().getDecorView());
    }

    /** The texts that a view shows. */
    public static List<String> textsOf(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }

    /** Draws the screen into target/screenshots/NAME.png. */
    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File("target/screenshots/" + name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
