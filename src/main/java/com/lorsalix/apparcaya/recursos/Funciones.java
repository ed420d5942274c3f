package com.lorsalix.apparcaya.recursos;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.provider.Settings;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.utils.encode.SHA1;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Helpers that the screens share: logging, categories, errors, times, and the keys and
 * signatures of the web-service protocol.
 */
public class Funciones {

	private static final String TAG = "ApparcaYa";

	public static void log(String tag, String msg) {
		Log.d(tag == null || tag.isEmpty() ? TAG : tag, String.valueOf(msg));
	}

	/** Whether the zone's category is one of the comma-separated categories. */
	public static boolean isCategory(String categories, Poi poi) {
		return categories != null && poi != null && strToListInteger(categories).contains(poi.getCatID());
	}

	public static List<Integer> strToListInteger(String csv) {
		List<Integer> list = new ArrayList<>();
		if (csv == null) {
			return list;
		}
		for (String part : csv.split(",")) {
			if (!part.trim().isEmpty()) {
				list.add(Integer.parseInt(part.trim()));
			}
		}
		return list;
	}

	/** An error dialog; with a task, its "retry" runs a new copy of it. */
	public static void LanzarError(final Context context, String message, int code, final AsyncTask retryTask) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(context.getString(R.string.notificacion));
		builder.setMessage(message == null ? context.getString(R.string.fallo_conexion_1) : message);
		if (retryTask != null) {
			builder.setPositiveButton(context.getString(R.string.reintentar), (dialog, which) -> {
				dialog.dismiss();
				retryTask.execute();
			});
			builder.setNegativeButton(context.getString(R.string.cancelar), (dialog, which) -> dialog.dismiss());
		} else {
			builder.setPositiveButton(context.getString(R.string.aceptar), (dialog, which) -> dialog.dismiss());
		}
		builder.show();
	}

	/** 5400 seconds give "1h 30m"; under an hour, "45m". */
	public static String segundosToHour(int seconds) {
		int hours = seconds / 3600;
		int minutes = (seconds % 3600) / 60;
		return hours > 0 ? String.format(Locale.getDefault(), "%dh %02dm", hours, minutes) : minutes + "m";
	}

	/** The signature of a web-service call: SHA-256 of the method, the id, the extra value and the seed, in hex. */
	public static String GetSigned(String method, String id, String extra) {
		return SHA1.getStringMessageDigest(method + "|" + id + "|" + extra + "|" + RestClient.SEED, "SHA-256");
	}

	/** The AES key that a PIN gives. */
	public static byte[] kdf_pin_dev(String pin) {
		return sha256("pin:" + pin);
	}

	/** The AES key under which values travel to the web service. */
	public static byte[] WsKey256() {
		return sha256("ws:" + RestClient.SEED);
	}

	/** A new local key: 32 hexadecimal characters. */
	public static byte[] SecureRandom() {
		byte[] random = new byte[16];
		new java.security.SecureRandom().nextBytes(random);
		return String.format("%032x", new BigInteger(1, random)).getBytes(StandardCharsets.US_ASCII);
	}

	public static boolean isTimeAutomatic(Context context) {
		return Settings.Global.getInt(context.getContentResolver(), Settings.Global.AUTO_TIME, 1) == 1;
	}

	public static boolean isAppOnForeground(Context context) {
		ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo process : processes) {
			if (process.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
					&& process.processName.equals(context.getPackageName())) {
				return true;
			}
		}
		return false;
	}

	/** The map pin of a zone, by its kind. */
	public static int getResourcePin(Poi poi) {
		if (isCategory(RestClient.offstreet_categories, poi)) {
			return R.drawable.pin_offstreet;
		} else if (isCategory(RestClient.booking_categories, poi)) {
			return R.drawable.pin_booking;
		} else if (isCategory(RestClient.complaint_categories, poi)) {
			return R.drawable.pin_complaint;
		}
		return R.drawable.chincheta_manomoneda_copy;
	}

	/** The centre of the located zones and how many there are. */
	public static LatLngCount centerLatLng(List<Poi> pois) {
		double lat = 0, lng = 0;
		int count = 0;
		for (Poi poi : pois) {
			if (poi.getLocalizado() == 1) {
				lat += poi.getLatLong().latitude;
				lng += poi.getLatLong().longitude;
				count++;
			}
		}
		return count == 0 ? new LatLngCount(0, 0, 0) : new LatLngCount(lat / count, lng / count, count);
	}

	static byte[] sha256(String text) {
		try {
			return MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}
}
