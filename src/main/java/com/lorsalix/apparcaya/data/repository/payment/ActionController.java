/*
 * Turns a payment action from a web-service reply into either a web page for the user to complete
 * or a timed wait, and reports the outcome to one listener as ActionOK or ActionKO with the
 * caller's mode. doAction parses and stores the action, then executeAction dispatches on the
 * action's mode. For web pages the starting screen launches ModalWebActivity with request code 100
 * and is expected to forward its result to onActivityResult here. The wait mode reports success
 * itself when a timer ends. The caller's mode is kept in mMode between these steps, so both the
 * timer and the activity result report the mode of the most recent executeAction call.
 */
package com.lorsalix.apparcaya.data.repository.payment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.lorsalix.apparcaya.components.home.Park.View.ModalWebActivity;
import com.lorsalix.apparcaya.components.home.Park.View.PagoSare;
import com.lorsalix.apparcaya.components.home.MyProfile.MyProfile.VistaRecargar;
import com.lorsalix.apparcaya.components.home.MyProfile.MyProfileActivity;
import com.lorsalix.apparcaya.components.home.MyProfile.Subcriptions.View.VistaSubscripcion;
import com.lorsalix.apparcaya.data.model.Action;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.dialogs.LoadingDialog;
import com.lorsalix.apparcaya.recursos.ResultWs;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

public class ActionController {

    /**
     * Single shared instance, set by getInstance and cleared by removeController.
     */
    private static ActionController mActionController;
    private Context mContext;
    private OnInteractionListener mListener;
    /**
     * Caller's mode from the latest executeAction with a non-null action; it is echoed back in
     * every listener callback and picks which screen type starts the web page.
     */
    private int mMode;
    private LoadingDialog mLoadingDialog;
    private CountDownTimer mCountDownTimer;

    public interface OnInteractionListener {
        void ActionOK(int mode);
        void ActionKO(int mode);
    }

    /**
     * Builds the instance on the first call only; later calls return it unchanged and ignore the
     * context and listener given, so a new context or listener takes effect only after
     * removeController.
     */
    public static ActionController getInstance(Context context, OnInteractionListener listener){

        if (mActionController == null)
            mActionController = new ActionController(context,listener);

        return mActionController;
    }

    private ActionController(Context context, OnInteractionListener listener){

        this.mContext =  context;
        this.mListener = listener;
    }

    /**
     * Parses the "action" object of the web-service result into an Action. On a JSONException the
     * listener's ActionKO ends the flow instead.
     */
    public void doAction(ResultWs resultWs, int mode) {
        Log.e("LorsalixDev", "doAction ");
        Action action = new Action();

        try {
            // A missing "action" key throws JSONException here, which the catch turns into
            // ActionKO with nothing saved or executed.
            JSONObject result =(JSONObject) resultWs.getResultado();
            JSONObject actionJson = result.getJSONObject("action");
            action = new Gson().fromJson(String.valueOf(actionJson), Action.class);
            Log.e("LorsaLixDev", "Action" + action);

        } catch (JSONException e) {
            e.printStackTrace();
            mListener.ActionKO(mode);
            return;
        }
        Log.e("LorsalixDev", "doAction MODE= " + String.valueOf(action));
        // The parsed action is stored in preferences before it runs, so it is saved whatever path
        // executeAction then takes.
        ApplicationPreferences.getInstance().saveCurrentAction(action);
        executeAction(action, mode);
    }

    public void executeAction(Action action, int mode){
        Log.e("3DS", "executeAction");
        if (action != null) {
            mMode = mode;
            // Modes 1 to 3 open a web page and mode 5 waits on a timer; any other mode, or a null
            // action, does nothing and no listener call follows.
            switch (action.getMode()) {
                case 1:
                case 2:
                case 3:
                    // Only source 1 is handled; for any other source, modes 1 to 3 do nothing.
                    if (action.getSource() == 1) {
                        Log.e("LorsalixDev", "doAction SOURCE= " + action.getSource());
                        Intent modalWebIntent = new Intent(mContext, ModalWebActivity.class);
                        modalWebIntent.putExtra("mode", action.getMode());
                        modalWebIntent.putExtra("url", action.getUrl());
                        modalWebIntent.putExtra("content-type", action.getData().getContentType());
                        modalWebIntent.putExtra("payload", action.getData().getPayload());
                        modalWebIntent.putExtra("params", action.getData().getParams());
                        modalWebIntent.putExtra("window_size_width", action.getWindow_size_width());
                        modalWebIntent.putExtra("window_size_height", action.getWindow_size_height());
                        // The screen that started the payment receives the web result
                        switch (mMode) {
                            // The caller's mode decides which activity type the context is cast
                            // to: mode 0 expects a PagoSare, mode 1 a subscription or profile
                            // screen, and mode 2 a top-up or profile screen. Request code 100 is
                            // the one onActivityResult checks for.
                            case 0:
                                ((PagoSare) mContext).startActivityForResult(modalWebIntent, 100);
                                break;
                            case 1:
                                if (mContext instanceof VistaSubscripcion) {
                                    ((VistaSubscripcion) mContext).startActivityForResult(modalWebIntent, 100);
                                } else {
                                    ((MyProfileActivity) mContext).startActivityForResult(modalWebIntent, 100);
                                }
                                break;
                            case 2:
                                if (mContext instanceof VistaRecargar) {
                                    ((VistaRecargar) mContext).startActivityForResult(modalWebIntent, 100);
                                } else {
                                    ((MyProfileActivity) mContext).startActivityForResult(modalWebIntent, 100);
                                }
                                break;
                            case 3:
                                // In mode 3 only a MyProfileActivity context starts the page; any
                                // other context starts nothing.
                                if (mContext instanceof MyProfileActivity) {
                                    ((MyProfileActivity) mContext).startActivityForResult(modalWebIntent, 100);
                                }
                                break;
                        }
                    }
                    break;
                case 5:
                    try {
                        // Mode 5 shows a dialog with the action's wait message and reports success
                        // once the wait time elapses. If show throws BadTokenException because the
                        // window cannot be added, the timer is never started, so no callback
                        // follows.
                        mLoadingDialog = new LoadingDialog(mContext, "Validando pago", action.getData().getWait().getWaitMessage());
                        mLoadingDialog.show();
                        // Makes the dialog window's background transparent; requireNonNull throws
                        // if the dialog has no window.
                        Objects.requireNonNull(mLoadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                        launchPaymentTimer(action.getData().getWait().getWaitFor());
                    } catch (WindowManager.BadTokenException e) {
                        Log.e("Dev", "BadTokenException");
                    }
                    break;
            }
        }
    }

    /**
     * Runs a single countdown of millis milliseconds; since the tick interval equals the total,
     * onTick has nothing to do and only onFinish matters. For example, a waitFor of 3000 keeps the
     * dialog up for about 3 seconds, then closes it and calls ActionOK.
     */
    private void launchPaymentTimer(int millis) {
        mCountDownTimer = new CountDownTimer(millis, millis) {
            @Override
            public void onTick(long l) {
            }

            @Override
            public void onFinish() {
                // Posted to the main looper so that the dialog is dismissed and the listener is
                // called on the UI thread.
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Cerrar el LoadingDialog de forma segura
                            if (mLoadingDialog != null) {
                                // If isShowing throws, the dialog is treated as not showing, and
                                // it is simply released.
                                boolean isShowing = false;
                                try {
                                    isShowing = mLoadingDialog.isShowing();
                                } catch (Exception e) {
                                    // Si hay excepción, el diálogo probablemente ya fue destruido
                                    isShowing = false;
                                }

                                if (isShowing) {
                                    try {
                                        mLoadingDialog.dismiss();
                                    } catch (Exception e) {
                                        // Si falla el dismiss, lo logueamos pero continuamos
                                        Log.e("ActionController", "Error dismissing dialog", e);
                                    }
                                }
                                // Cleared whether or not the dismiss succeeded, so this dialog is
                                // not touched again.
                                mLoadingDialog = null;
                            }

                            // Read once into a local so that the null check and the call use the
                            // same reference.
                            OnInteractionListener listener = mListener;
                            if (listener != null) {
                                try {
                                    listener.ActionOK(mMode);
                                } catch (Exception e) {
                                    // Si el listener lanza una excepción, la capturamos
                                    Log.e("ActionController", "Error invoking listener", e);
                                }
                            }
                        } catch (Exception e) {
                            // Captura cualquier excepción no esperada
                            Log.e("ActionController", "Unexpected error in timer onFinish", e);
                        }
                    }
                });
            }
        };
        mCountDownTimer.start();
    }

    /**
     * Expects the starting activity to forward its result here. Only request code 100, the one
     * used in executeAction, is handled: RESULT_OK gives ActionOK and RESULT_CANCELED gives
     * ActionKO, both with the stored mode, while any other result code gives no callback.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        Log.e("3DS", "ActionController onActivityResult");
        if (requestCode == 100) {

            if (resultCode == Activity.RESULT_OK) {
                mListener.ActionOK(mMode);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                mListener.ActionKO(mMode);
            }
        }
    }

    /**
     * Drops the shared instance so the next getInstance builds a new one with the context and
     * listener it is given; this object itself is left as it is.
     */
    public void removeController() {
        mActionController = null;
    }
}
