/*
 * Reads the "action" object from a web-service response into an Action, saves it in preferences,
 * and carries it out. Modes 1 to 3 with source 1 open ModalWebActivity for a result from the
 * calling screen. Mode 5 shows a loading dialog and reports success after a timer. Outcomes go
 * back through the listener's ActionOK or ActionKO, tagged with the caller's mode kept in mMode.
 * One instance is shared process-wide, and its context and listener come from the getInstance call
 * that created it. A new screen therefore gets its own only after removeController. The host must
 * forward onActivityResult here for request code 100 to be reported.
 */
package com.lorsalix.apparcaya.components.home.Park.Controller;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.lorsalix.apparcaya.components.home.MyProfile.MyProfile.VistaRecargar;
import com.lorsalix.apparcaya.components.home.MyProfile.MyProfileActivity;
import com.lorsalix.apparcaya.components.home.MyProfile.Subcriptions.View.VistaSubscripcion;
import com.lorsalix.apparcaya.components.home.Park.View.ModalWebActivity;
import com.lorsalix.apparcaya.components.home.Park.View.PagoSare;
import com.lorsalix.apparcaya.data.model.Action;
import com.lorsalix.apparcaya.data.preferences.ApplicationPreferences;
import com.lorsalix.apparcaya.dialogs.LoadingDialog;
import com.lorsalix.apparcaya.recursos.ResultWs;

import java.util.Objects;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionController {

    /**
     * The shared instance keeps its Context and listener referenced until removeController clears
     * it.
     */
    private static ActionController mActionController = null;
    private Context mContext;
    private OnInteractionListener mListener;
    private LoadingDialog mLoadingDialog;
    /**
     * This is the caller's mode from the last executeAction, echoed back to the listener. Mode 0
     * requires mContext to be PagoSare, 1 VistaSubscripcion or MyProfileActivity, and 2
     * VistaRecargar or MyProfileActivity.
     */
    private int mMode;

    private ActionController(Context context, OnInteractionListener listener) {
        mContext = context;
        mListener = listener;
    }

    /**
     * While an instance exists, both arguments are ignored.
     */
    public static ActionController getInstance(Context context, OnInteractionListener listener) {
        if (mActionController == null) {
            mActionController = new ActionController(context, listener);
        }
        return mActionController;
    }

    public void doAction(ResultWs httpResponse, int mode) {
        Log.e("LorsalixDev", "doAction ");
        JSONObject json = null;
        Action currentAction = new Action();

        try {
            // The cast requires getResultado to return a JSONObject. If "action" is missing, the
            // JSONException is caught and the freshly constructed Action is still saved and
            // executed.
            json = (JSONObject) httpResponse.getResultado();
            JSONObject jsonObject = json.getJSONObject("action");
            currentAction = new Gson().fromJson(String.valueOf(jsonObject), Action.class);
            Log.e("LorsaLixDev", "Action" + currentAction);

        } catch (JSONException e) {
            e.printStackTrace();
        }

        Log.e("LorsalixDev", "doAction MODE= " + currentAction);
        ApplicationPreferences.getInstance().saveCurrentAction(currentAction);
        executeAction(currentAction, mode);

    }

    public void executeAction(Action actionParam, int mode) {
        Log.e("3DS", "executeAction");

        // Stored before the switch so that both the modal result path and the timer report the
        // same mode.
        mMode = mode;

        switch (actionParam.getMode()) {
            // MODALES LIGHT, LARGE y FULLSCREEN
            case 1:
            case 2:
            case 3:
                // For modes 1 to 3 only source 1 is handled, and any other source does nothing.
                if (actionParam.getSource() == 1) {
                    Log.e("LorsalixDev", "doAction SOURCE= " + actionParam.getSource());

                    Intent intent = new Intent(mContext, ModalWebActivity.class);
                    intent.putExtra("mode", actionParam.getMode());
                    intent.putExtra("url", actionParam.getUrl());
                    intent.putExtra("content-type", actionParam.getData().getContentType());
                    intent.putExtra("payload", actionParam.getData().getPayload());
                    intent.putExtra("params", actionParam.getData().getParams());

                    intent.putExtra("window_size_width", actionParam.getWindow_size_width());
                    intent.putExtra("window_size_height", actionParam.getWindow_size_height());

                    // An mMode other than 0, 1 or 2 builds the intent but launches nothing. A
                    // context of an unexpected type throws ClassCastException.
                    switch (mMode) {

                        case 0:

                            (((PagoSare) mContext)).startActivityForResult(intent, 100);


                            break;

                        case 1:
                            if (mContext instanceof VistaSubscripcion) {
                                (((VistaSubscripcion) mContext)).startActivityForResult(intent, 100);
                            } else {
                                (((MyProfileActivity) mContext)).startActivityForResult(intent, 100);
                            }

                            break;

                        case 2:
                            if (mContext instanceof VistaRecargar) {
                                (((VistaRecargar) mContext)).startActivityForResult(intent, 100);
                            } else {
                                (((MyProfileActivity) mContext)).startActivityForResult(intent, 100);
                            }
                            break;
                    }

                }
                break;
            // ESPERA CIEGA
            case 5:
                try {

                    // Mode 5 is a blind wait: a dialog with the action's wait message stays up for
                    // getWaitFor milliseconds, then success is reported.
                    mLoadingDialog = new LoadingDialog(mContext, "Validando pago", actionParam.getData().getWait().getWaitMessage());
                    mLoadingDialog.show();
                    Objects.requireNonNull(mLoadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    this.launchPaymentTimer(actionParam.getData().getWait().getWaitFor());

                } catch (WindowManager.BadTokenException e) {
                    // If showing the dialog fails, the timer is never started, so the listener
                    // gets no callback for this action.
                    Log.e("Dev", "BadTokenException");
                }
                break;
        }
    }

    private void launchPaymentTimer(int waitFor) {
        // Setting the interval equal to the total makes onFinish run once after waitFor
        // milliseconds; for example, waitFor 3000 reports ActionOK about 3 seconds after start.
        CountDownTimer countDownTimer = new CountDownTimer(waitFor, waitFor) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                // Success is reported only if a dialog was created and a listener was supplied.
                if (mLoadingDialog != null && mListener != null) {
                    mLoadingDialog.dismiss();

                    mListener.ActionOK(mMode);

                }
            }
        };
        countDownTimer.start();
    }

    /**
     * Only request code 100 is handled. RESULT_OK maps to ActionOK, RESULT_CANCELED to ActionKO,
     * and any other result code is ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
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
     * Clears the shared reference so the next getInstance builds a controller with the new context
     * and listener. References already held still work.
     */
    public void removeController() {
        mActionController = null;
    }

    public interface OnInteractionListener {
        void ActionOK(int mode);

        void ActionKO(int mode);
    }
}
