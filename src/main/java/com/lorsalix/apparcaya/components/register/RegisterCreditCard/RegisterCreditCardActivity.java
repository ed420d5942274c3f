/*
 * Checks a card's number, expiry and CVV typed by the user, then passes them with the from_login
 * flag to the personal code screen and closes this one. The fields are bound by ButterKnife in
 * onCreate, so the click handlers rely on that binding having run. Skipping opens the finished
 * screen only when from_login is false; otherwise it just closes.
 */
package com.lorsalix.apparcaya.components.register.RegisterCreditCard;

import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.components.base.BaseActivity;
import com.lorsalix.apparcaya.components.register.RegisterCreditCardPin.RegisterCreditCardPinActivity;
import com.lorsalix.apparcaya.components.register.RegisterFinished.RegisterFinishedActivity;

import butterknife.ButterKnife;

/**
 * A card: its number, expiry and CVV, which go on to its personal code. It can be skipped.
 * With "from_login" the user has an account already, and skipping just closes the screen.
 */
public class RegisterCreditCardActivity extends BaseActivity {

    ScrollView scrollview;
    EditText etNumCard;
    EditText etExpDate;
    EditText etCvv;
    RelativeLayout relActionBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register_credit_card);
        ButterKnife.bind(this);
    }

    void onClickContinuar() {
        // Spaces are removed first, so "4111 1111 1111 1111" becomes 16 digits and passes the 12
        // to 19 digit check; the stripped number is the one passed on.
        String numero = etNumCard.getText().toString().replace(" ", "");
        // The checks run in order, and only the first failing field gets an error, so later fields
        // are not checked until earlier ones pass.
        if (!numero.matches("\\d{12,19}")) {
            etNumCard.setError("El número de tarjeta no es válido");
            scrollview.scrollTo(0, etNumCard.getTop());
        } else if (!etExpDate.getText().toString().matches("(0[1-9]|1[0-2])/\\d{2}")) {
            etExpDate.setError("La caducidad debe ser MM/AA");
        } else if (!etCvv.getText().toString().matches("\\d{3,4}")) {
            etCvv.setError("El CVV no es válido");
        } else {
            Intent pin = new Intent(this, RegisterCreditCardPinActivity.class);
            pin.putExtra("from_login", getIntent().getBooleanExtra("from_login", false));
            pin.putExtra("tarjeta", numero);
            pin.putExtra("caducidad", etExpDate.getText().toString());
            pin.putExtra("cvv2", etCvv.getText().toString());
            startActivity(pin);
            // Closing here means Back from the code screen does not return to this form.
            finish();
        }
    }

    void onClickOmitir() {
        if (!getIntent().getBooleanExtra("from_login", false)) {
            startActivity(new Intent(this, RegisterFinishedActivity.class));
        }
        finish();
    }

    void onClickOmitir2() {
        onClickOmitir();
    }

    void onClickBack() {
        finish();
    }
}
