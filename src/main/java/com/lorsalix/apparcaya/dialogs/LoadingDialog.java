/*
 * Shows a title and a message from the dialog_loading layout, and the caller must dismiss it once
 * the work ends.
 */
package com.lorsalix.apparcaya.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.lorsalix.apparcaya.R;

/**
 * A wait with a title and a message, that the user can't dismiss.
 */
public class LoadingDialog extends Dialog {

    private final String title;
    private final String message;

    public LoadingDialog(Context context, String title, String message) {
        super(context);
        this.title = title;
        this.message = message;
        // With cancel turned off, neither the back key nor a touch outside closes it.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The texts are applied here, so the title and message are fixed when the dialog is built.
        setContentView(R.layout.dialog_loading);
        ((TextView) findViewById(R.id.tvTitle)).setText(title);
        ((TextView) findViewById(R.id.tvMsg)).setText(message);
    }
}
