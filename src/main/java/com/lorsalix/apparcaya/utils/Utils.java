package com.lorsalix.apparcaya.utils;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.recursos.AES;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.MDPUsuario;
import com.lorsalix.apparcaya.recursos.Poi;
import com.lorsalix.apparcaya.recursos.polygon.CustomPolygon;
import com.lorsalix.apparcaya.recursos.polygon.Point;

import java.util.ArrayList;
import java.util.Date;

/**
 * Static helpers of the screens: the keys and tokens of the web-service calls, the zone areas
 * drawn on the map, vehicle colours, keyboard and screen.
 */
public class Utils {

    private static final byte[] IV = {0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15};

    private static ArrayList<CustomPolygon> mapPolygons = new ArrayList<>();

    /** The local key of a payment method, opened with the PIN (or the seed, for the internal account). */
    public static byte[] getSecureRandom(String pin, String keyEncripted) {
        try {
            return AES.CBCdecrypt(Funciones.kdf_pin_dev(pin), IV, "ZeroBytePadding", keyEncripted);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    /** The secondary method's local key, used when the primary is the internal account; else null. */
    public static byte[] getSecureRandomSecondary(String pinSecondary, MDPUsuario secondary, boolean primaryIsInterno) {
        if (!primaryIsInterno || secondary == null || secondary.isLabel() || pinSecondary == null) {
            return null;
        }
        return getSecureRandom(pinSecondary, secondary.getKeyEncripted());
    }

    public static String getEncodedToken(String token, String caller, String method) {
        return encode(String.valueOf(token), caller, method);
    }

    public static String getEncodedSecure(byte[] secure, String caller, String method) {
        return encode(new String(secure), caller, method);
    }

    private static String encode(String value, String caller, String method) {
        try {
            return AES.demo2encrypt(Funciones.WsKey256(), value);
        } catch (Exception e) {
            Funciones.log(caller, method + ": " + e);
            return "";
        }
    }

    public static int getVehicleResource(String color) {
        if (color == null) {
            return R.drawable.punto_blanco;
        }
        switch (color.toLowerCase()) {
            case "amarillo": return R.drawable.punto_amarillo;
            case "azul": return R.drawable.punto_azul;
            case "gris": return R.drawable.punto_gris;
            case "naranja": return R.drawable.punto_naranja;
            case "negro": return R.drawable.punto_negro;
            case "rojo": return R.drawable.punto_rojo;
            case "verde": return R.drawable.punto_verde;
            default: return R.drawable.punto_blanco;
        }
    }

    public static int getScreenWidth() {
        return Resources.getSystem().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight() {
        return Resources.getSystem().getDisplayMetrics().heightPixels;
    }

    public static void saveMapPolygons(ArrayList<CustomPolygon> polygons) {
        mapPolygons = polygons;
    }

    /** The zone whose area, drawn on the map, holds the point, among the given categories. */
    public static Poi getContentPoiInPolygon(Point point, String categories) {
        for (CustomPolygon polygon : mapPolygons) {
            Poi poi = (Poi) polygon.getTag();
            boolean inCategory = Funciones.isCategory(categories, poi)
                    || (poi.getPadre() != null && Funciones.isCategory(categories, poi.getPadre()));
            if (inCategory && polygon.contains(point)) {
                return poi;
            }
        }
        return null;
    }

    public static void hideKeyboard(Activity activity) {
        View view = activity.getCurrentFocus();
        if (view == null) {
            view = new View(activity);
        }
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /** A subscription is in force from its start until it runs out; one without an end does not run out. */
    public static boolean suscripcionVigente(Date start, Date timeOut) {
        Date now = new Date();
        return (start == null || !now.before(start)) && (timeOut == null || now.before(timeOut));
    }
}
