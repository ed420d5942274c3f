/*
 * Offers adding a card or cancelling, and only the add-card choice reaches the listener.
 */
package com.lorsalix.apparcaya.dialogs;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;

import com.lorsalix.apparcaya.R;

import butterknife.ButterKnife;

/**
 * The payment method was refused: add another card, or cancel.
 */
public class NoCardErrorDialog extends Dialog {

    public interface OnDialogInterface {
        void addCard();
    }

    private final OnDialogInterface listener;

    public NoCardErrorDialog(Context context, OnDialogInterface listener) {
        super(context);
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_no_card_error);
        // Binds the layout's views to this dialog and must run after setContentView.
        ButterKnife.bind(this);
    }

    /**
     * Closes first and then calls addCard, so the listener can open a new screen with this dialog
     * gone.
     */
    void onClickAddCard() {
        dismiss();
        listener.addCard();
    }

    void onClickCancel() {
        dismiss();
    }
}
