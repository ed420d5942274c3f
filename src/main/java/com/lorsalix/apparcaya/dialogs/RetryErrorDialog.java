/*
 * Shows a message with a retry and a back choice, and each choice closes the dialog before telling
 * the listener.
 */
package com.lorsalix.apparcaya.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.widget.TextView;

import com.lorsalix.apparcaya.R;

import butterknife.ButterKnife;

/**
 * An error with "retry" and "back".
 */
public class RetryErrorDialog extends Dialog {

    public interface OnDialogInterface {
        void onClickRetry();

        void onClickBack();
    }

    /**
     * Filled by ButterKnife.bind in onCreate, which therefore must run before the text is set.
     */
    TextView tvMsg;
    private final OnDialogInterface listener;
    private final String message;

    public RetryErrorDialog(Context context, OnDialogInterface listener, String message) {
        super(context);
        this.listener = listener;
        this.message = message;
        // Not cancelable, so only the two choices can close it and the listener always hears one.
        setCancelable(false);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_retry_error);
        ButterKnife.bind(this);
        tvMsg.setText(message);
    }

    /**
     * The listener must be non-null, since both choices call it without a check.
     */
    void onClickRetry() {
        dismiss();
        listener.onClickRetry();
    }

    void onClickBack() {
        dismiss();
        listener.onClickBack();
    }
}
