/*
 * Shows a title, a message and a single button from the dialog_notification layout. The button
 * closes the dialog and then tells the listener, if there is one.
 */
package com.lorsalix.apparcaya.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.lorsalix.apparcaya.R;

/**
 * A notice with a title, a message and one button; a listener hears the button.
 */
public class NotificationDialog extends Dialog {

    public interface OnDialogInterface {
        void onClickDialog();
    }

    private final OnDialogInterface listener;
    private final String title;
    private final String message;
    private final String button;

    public NotificationDialog(Context context, String title, String message) {
        // This short form has no listener and takes the button text from the aceptar string
        // resource.
        this(context, null, title, message, context.getString(R.string.aceptar));
    }

    public NotificationDialog(Context context, OnDialogInterface listener, String title, String message, String button) {
        super(context);
        this.listener = listener;
        this.title = title;
        this.message = message;
        this.button = button;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_notification);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        ((TextView) findViewById(R.id.tvMsg)).setText(message);
        Button aceptar = findViewById(R.id.btnAceptar);
        aceptar.setText(button);
        // The dialog stays cancelable, so the back key can close it without the listener ever
        // hearing.
        aceptar.setOnClickListener(v -> {
            dismiss();
            // A null listener, as in the short constructor, just closes the dialog.
            if (listener != null) {
                listener.onClickDialog();
            }
        });
    }
}
