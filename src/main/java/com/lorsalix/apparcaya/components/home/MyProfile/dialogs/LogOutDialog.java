/*
 * Asks the user to confirm logging out. Aceptar closes the dialog and then calls the listener's
 * onClickLogOut; Cancel only closes it.
 */
package com.lorsalix.apparcaya.components.home.MyProfile.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.lorsalix.apparcaya.R;

/**
 * Asks whether to log out.
 */
public class LogOutDialog extends Dialog {

    public interface OnDialogInteractionListener {
        void onClickLogOut();
    }

    private final OnDialogInteractionListener listener;

    public LogOutDialog(Context context, OnDialogInteractionListener listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_log_out);
        findViewById(R.id.btnAceptar).setOnClickListener(v -> {
            // The dialog is dismissed before the callback, so it is already gone if the callback
            // finishes or leaves the screen.
            dismiss();
            listener.onClickLogOut();
        });
        findViewById(R.id.btnCancel).setOnClickListener(v -> dismiss());
    }
}
