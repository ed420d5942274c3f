/*
 * Wraps one private SharedPreferences file as a lazily built singleton: strings and flags are read
 * and written under fixed keys, and the payment, subscription, recharge and action under way are
 * turned into JSON with Gson and stored as strings. Writes go through apply, so they reach memory
 * at once and disk in the background. The finished flags default to true, so with nothing saved no
 * operation counts as under way. clearData wipes the whole file, after which every getter falls
 * back to its default.
 */
package com.lorsalix.apparcaya.data.preferences;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.Gson;
import com.lorsalix.apparcaya.components.home.AnalyticsApplication;
import com.lorsalix.apparcaya.data.model.Action;
import com.lorsalix.apparcaya.data.model.CurrentPayment;
import com.lorsalix.apparcaya.data.model.CurrentRecharge;
import com.lorsalix.apparcaya.data.model.CurrentSubscription;

/**
 * The user's session and settings, and the payment, subscription or recharge under way, kept in
 * the application's SharedPreferences.
 */
public class ApplicationPreferences {

    private static final String PREFERENCES = "application_preferences";
    private static final String USER_ACCOUNT_SESSION = "user_account_session";
    private static final String USER_PASS = "user_pass";
    private static final String USER_PROMO_CODE = "user_promo_code";
    private static final String CONFIG_MAIN_MAP_FLOAT_BUTTONS = "config_main_map_float_buttons";
    private static final String CONFIG_RESERV_URL = "config_reserv_url";
    private static final String CONFIG_ONSTREET_URL = "config_onstreet_url";
    private static final String CONFIG_SHOW_ACCOUNT_BALANCE = "config_show_account_balance";
    private static final String CURRENT_ACTION = "current_action";
    private static final String CURRENT_PAYMENT = "current_payment";
    private static final String CURRENT_SUBSCRIPTION = "current_subscription";
    private static final String CURRENT_RECHARGE = "current_recharge";
    private static final String PAYMENT_FINISHED = "payment_finished";
    private static final String SUBSCRIPTION_FINISHED = "subscription_finished";
    private static final String RECHARGE_FINISHED = "recharge_finished";
    private static final String TICKET_AVISO = "ticket_aviso:";

    /**
     * Created on first use and then shared by all callers for the life of the process.
     */
    private static ApplicationPreferences instance;
    private final SharedPreferences preferences;
    /**
     * One Gson instance serves every read and write of the stored objects.
     */
    private final Gson gson = new Gson();

    private ApplicationPreferences(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    public static synchronized ApplicationPreferences getInstance() {
        if (instance == null) {
            // Built on the application object rather than an activity, so the singleton holds no
            // screen alive.
            instance = new ApplicationPreferences(AnalyticsApplication.getInstance());
        }
        return instance;
    }

    private String getString(String key, String byDefault) {
        return preferences.getString(key, byDefault);
    }

    private void save(String key, String value) {
        // apply updates the in-memory values at once and writes the file in the background, so a
        // read right after sees the new value.
        preferences.edit().putString(key, value).apply();
    }

    private <T> T read(String key, Class<T> type) {
        String json = preferences.getString(key, null);
        // An absent key gives null without calling Gson, and malformed JSON makes Gson throw
        // JsonSyntaxException.
        return json == null ? null : gson.fromJson(json, type);
    }

    public String getUserAccountSession() {
        // Falls back to an empty string when nothing was saved, never to null.
        return getString(USER_ACCOUNT_SESSION, "");
    }

    public void saveUserAccountSession(String session) {
        save(USER_ACCOUNT_SESSION, session);
    }

    public String getUserPass() {
        return getString(USER_PASS, "");
    }

    public void saveUserPass(String pass) {
        save(USER_PASS, pass);
    }

    public String getUserPromoCode() {
        return getString(USER_PROMO_CODE, "");
    }

    public void saveUserPromoCode(String promoCode) {
        save(USER_PROMO_CODE, promoCode);
    }

    public String getConfigMainMapFloatButtons() {
        return getString(CONFIG_MAIN_MAP_FLOAT_BUTTONS, "1");
    }

    public String getConfigReservUrl() {
        // The default is the four-letter text "null", not a Java null, and the same holds for the
        // on-street URL.
        return getString(CONFIG_RESERV_URL, "null");
    }

    public String getConfigOnstreetUrl() {
        return getString(CONFIG_ONSTREET_URL, "null");
    }

    public String getConfigShowAccountBalance() {
        return getString(CONFIG_SHOW_ACCOUNT_BALANCE, "1");
    }

    /** The app's settings, as the web service gives them when the catalogue loads. */
    public void saveConfig(String mainMapFloatButtons, String reservUrl, String onstreetUrl, String showAccountBalance) {
        // The four settings go in one edit and one apply, so they are stored together.
        preferences.edit().putString(CONFIG_MAIN_MAP_FLOAT_BUTTONS, mainMapFloatButtons)
                .putString(CONFIG_RESERV_URL, reservUrl).putString(CONFIG_ONSTREET_URL, onstreetUrl)
                .putString(CONFIG_SHOW_ACCOUNT_BALANCE, showAccountBalance).apply();
    }

    public Action getCurrentAction() {
        return read(CURRENT_ACTION, Action.class);
    }

    public void saveCurrentAction(Action action) {
        // Passing null stores the text "null", which read later turns back into a null Action, and
        // the other save methods behave the same way.
        save(CURRENT_ACTION, gson.toJson(action));
    }

    public CurrentPayment getCurrentPayment() {
        return read(CURRENT_PAYMENT, CurrentPayment.class);
    }

    public void saveCurrentPayment(CurrentPayment payment) {
        save(CURRENT_PAYMENT, gson.toJson(payment));
    }

    public CurrentSubscription getCurrentSubscription() {
        return read(CURRENT_SUBSCRIPTION, CurrentSubscription.class);
    }

    public void saveCurrentSubscription(CurrentSubscription subscription) {
        save(CURRENT_SUBSCRIPTION, gson.toJson(subscription));
    }

    public CurrentRecharge getCurrentRecharge() {
        return read(CURRENT_RECHARGE, CurrentRecharge.class);
    }

    public void saveCurrentRecharge(CurrentRecharge recharge) {
        save(CURRENT_RECHARGE, gson.toJson(recharge));
    }

    /**
     * Defaults to true, so a fresh install or a cleared file reports no payment under way.
     */
    public boolean getPaymentFinished() {
        return preferences.getBoolean(PAYMENT_FINISHED, true);
    }

    public void savePaymentFinished(boolean finished) {
        preferences.edit().putBoolean(PAYMENT_FINISHED, finished).apply();
    }

    public boolean getSubscriptionFinished() {
        return preferences.getBoolean(SUBSCRIPTION_FINISHED, true);
    }

    public void saveSubscriptionFinished(boolean finished) {
        preferences.edit().putBoolean(SUBSCRIPTION_FINISHED, finished).apply();
    }

    public boolean getRechargeFinished() {
        return preferences.getBoolean(RECHARGE_FINISHED, true);
    }

    public void saveRechargeFinished(boolean finished) {
        preferences.edit().putBoolean(RECHARGE_FINISHED, finished).apply();
    }

    public boolean getTicketAviso(String titulo) {
        // Each ticket gets its own key: titulo "A12" reads "ticket_aviso:A12", false when never
        // saved.
        return preferences.getBoolean(TICKET_AVISO + titulo, false);
    }

    public void saveTicketAviso(String titulo, Boolean avisos) {
        // A null Boolean is stored as false.
        preferences.edit().putBoolean(TICKET_AVISO + titulo, avisos != null && avisos).apply();
    }

    /** Log out: everything of the user goes. */
    public void clearData() {
        // Removes every key, including the settings and the objects under way, so afterwards
        // getConfigMainMapFloatButtons gives "1" and getPaymentFinished gives true.
        preferences.edit().clear().apply();
    }
}
