/*
 * Application object that holds one process-wide instance, a cached ORMLite helper, the last
 * Location set by callers and an activity-visible flag, and exposes static Firebase Analytics and
 * Crashlytics helpers. onCreate stores the instance, starts Firebase and registers a lifecycle
 * tracker. The tracker counts created and started activities, so it can log when the app comes to
 * the foreground or goes to the background. Each Crashlytics helper sets custom keys and then
 * records a RuntimeException, so those keys go with that non-fatal report.
 */
package com.lorsalix.apparcaya.components.home;

import android.app.Activity;
import android.app.Application;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;

import androidx.multidex.MultiDexApplication;

import com.google.firebase.FirebaseApp;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.j256.ormlite.android.apptools.OpenHelperManager;
import com.lorsalix.apparcaya.recursos.DatabaseHelper;
import com.lorsalix.apparcaya.recursos.Funciones;
import com.lorsalix.apparcaya.recursos.RestClient;

public class AnalyticsApplication extends MultiDexApplication{

	/**
	 * This is assigned in onCreate, so getInstance returns null before the Application has been
	 * created.
	 */
	private static AnalyticsApplication instance;
	private Location location;
	private DatabaseHelper databaseHelper = null;

	@Override
	public void onCreate(){
		super.onCreate();
		instance = this;
		FirebaseApp.initializeApp(this);
		this.registerActivityLifecycleCallbacks(new
				AppLifecycleTracker());
	}
	
	/**
	 * The tracker below never touches this flag; it changes only when a caller invokes
	 * activityResumed or activityPaused.
	 */
	private static boolean activityVisible;

	public static boolean isActivityVisible() {
		return activityVisible;
	}

	public static void activityResumed() {
		activityVisible = true;
	}

	public static void activityPaused() {
		activityVisible = false;
	}
	
	@Override
	public void onTerminate(){
		super.onTerminate();
	}

	public static AnalyticsApplication getInstance() {
		return instance;
	}

	public static void logAnalyticsEvent(FirebaseAnalytics firebaseAnalytics, String event, Bundle params) {
		firebaseAnalytics.logEvent(event, params);
	}

	/**
	 * Opens the helper lazily through OpenHelperManager. It fetches a new one whenever the cached
	 * reference is null or no longer open, so a closed helper is never handed back.
	 */
	public DatabaseHelper getHelper() {
		if (databaseHelper == null || ! databaseHelper.isOpen()) {
			databaseHelper = OpenHelperManager.getHelper(this, DatabaseHelper.class);
		}
		return databaseHelper;
	}

	/**
	 * Only forgets the cached reference, so the next getHelper call fetches a helper again; the
	 * old one is not closed here.
	 */
	public void resetData(){
		this.databaseHelper = null;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	/**
	 * Both counters rise and fall with the activity callbacks. A count moving from 0 to 1 or from
	 * 1 to 0 marks the whole app starting, entering the foreground or going to the background.
	 */
	private class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks {
		/**
		 * This counts activities between onStart and onStop. For example, when A starts B, B
		 * starts before A stops, so the count goes 1→2→1 and never touches 0, and no background
		 * log is written.
		 */
		private int numStarted = 0;
		private String TAG = "AppLifecycleTracker";
		private int numOfCreated = 0;
		@Override
		public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
			// The app-started message is logged only when no activity existed before this one.
			if(numOfCreated == 0) Funciones.log(TAG, "onActivityCreated: app started");
			numOfCreated++;
			Funciones.log(TAG, "onActivityCreated: "+numOfCreated);
		}

		@Override
		public void onActivityStarted(Activity activity) {
			if(numStarted == 0) Funciones.log(TAG, "onActivityStarted: foreground");
			numStarted++;
		}

		@Override
		public void onActivityResumed(Activity activity) { }

		@Override
		public void onActivityPaused(Activity activity) { }

		@Override
		public void onActivityStopped(Activity activity) {
			// When the last started activity stops, the count drops to 0 and the background
			// message is logged.
			numStarted--;
			if(numStarted == 0) Funciones.log(TAG, "onActivityStarted: background");
		}

		@Override
		public void onActivityDestroyed(Activity activity) {
			numOfCreated--;
			// This checks the started count, not numOfCreated, so the flag is cleared on any
			// destroy that happens while nothing is started, even if other created activities
			// remain.
			if(numStarted == 0) RestClient.isApkRunning = false;
			Funciones.log(TAG, "onActivityDestroyed: "+numOfCreated);
		}

		@Override
		public void onActivitySaveInstanceState(Activity activity, Bundle outState) {}
	}

	/**
	 * Each setCustomKey call comes before recordException, because Crashlytics attaches the keys
	 * set at the moment of recording. The keys stay set and ride along on later reports until they
	 * are overwritten.
	 */
	public static void logNonFatalCrashReportEncoded(String titulo, String className, String IMEI, String IMSI, String uid, String wsMethod, String seed, String params){
		FirebaseCrashlytics.getInstance().setCustomKey("classWhenCall", className);
		FirebaseCrashlytics.getInstance().setCustomKey("IMEI", IMEI);
		FirebaseCrashlytics.getInstance().setCustomKey("IMSI", IMSI);
		FirebaseCrashlytics.getInstance().setCustomKey("uid", uid);
		FirebaseCrashlytics.getInstance().setCustomKey("wsMethod", wsMethod);
		FirebaseCrashlytics.getInstance().setCustomKey("seed",seed);
		FirebaseCrashlytics.getInstance().setCustomKey("params", params);
		// The title becomes the message of a synthetic RuntimeException. It is recorded as
		// non-fatal and the app keeps running.
		FirebaseCrashlytics.getInstance().recordException(new RuntimeException(titulo));
	}

	public static void logNonFatalCrashReportNotZero(String titulo, String className, String IMEI, String IMSI, String uid, String wsMethod, String httpMethod, String url, String wsResponseErrorCode, String wsResponseErrorText, String wsResponseSize, String wsResponseTime, String wsSession, int connectErrorCode, String connectErrorText, String httpStatus){
		FirebaseCrashlytics.getInstance().setCustomKey("classWhenCall", className);
		FirebaseCrashlytics.getInstance().setCustomKey("IMEI", IMEI);
		FirebaseCrashlytics.getInstance().setCustomKey("IMSI", IMSI);
		FirebaseCrashlytics.getInstance().setCustomKey("uid", uid);
		FirebaseCrashlytics.getInstance().setCustomKey("wsMethod", wsMethod);
		FirebaseCrashlytics.getInstance().setCustomKey("httpMethod",httpMethod);
		FirebaseCrashlytics.getInstance().setCustomKey("url", url);
		FirebaseCrashlytics.getInstance().setCustomKey("wsResponseErrorCode", wsResponseErrorCode);
		FirebaseCrashlytics.getInstance().setCustomKey("wsResponseErrorText", wsResponseErrorText);
		FirebaseCrashlytics.getInstance().setCustomKey("wsResponseSize", wsResponseSize);
		FirebaseCrashlytics.getInstance().setCustomKey("wsResponseTime", wsResponseTime);
		FirebaseCrashlytics.getInstance().setCustomKey("wsSession", wsSession);
		// connectErrorCode is an int, so it is stored as a numeric key, while every other value
		// here is a String.
		FirebaseCrashlytics.getInstance().setCustomKey("connectErrorCode", connectErrorCode);
		FirebaseCrashlytics.getInstance().setCustomKey("connectErrorText", connectErrorText);
		FirebaseCrashlytics.getInstance().setCustomKey("httpStatus", httpStatus);
		FirebaseCrashlytics.getInstance().recordException(new RuntimeException(titulo));
	}

	/**
	 * This uses the key "UID" in uppercase, which Crashlytics treats as separate from the "uid"
	 * key set by the other helpers.
	 */
	public static void logNonFatalCrash(String titulo, String UID, String serviceId, String plate, String poiId, String mdpId ) {
		FirebaseCrashlytics.getInstance().setCustomKey("UID", UID);
		FirebaseCrashlytics.getInstance().setCustomKey("serviceId", serviceId);
		FirebaseCrashlytics.getInstance().setCustomKey("plate", plate);
		FirebaseCrashlytics.getInstance().setCustomKey("poiId", poiId);
		FirebaseCrashlytics.getInstance().setCustomKey("mdpId", mdpId);
		FirebaseCrashlytics.getInstance().recordException(new RuntimeException(titulo));
	}

	public static void logUserID(String UID) {
		Log.e("LorsaLixD", "UID Sended");
		// Tags every later Crashlytics report with this identifier.
		FirebaseCrashlytics.getInstance().setUserId(UID);
	}
}
