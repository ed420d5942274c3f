/*
 * Connects the PIN-entry registration screen to a RegisterCreditCardPinActivity. It looks up a
 * scroll view and two PIN inputs and stores them on the activity. It then routes clicks on the
 * accept button, the back container and two skip views to the matching activity methods. Each
 * clicked view is kept here so that unbind can clear its listener and null the activity's fields,
 * and unbind may run only once.
 */
package com.lorsalix.apparcaya.components.register.RegisterCreditCardPin;

import android.view.View;
import android.widget.EditText;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorsalix.apparcaya.R;

public class RegisterCreditCardPinActivity_ViewBinding implements Unbinder {
  private RegisterCreditCardPinActivity target;

  private View view7f080093;

  private View view7f080279;

  private View view7f080301;

  private View view7f080320;

  public RegisterCreditCardPinActivity_ViewBinding(RegisterCreditCardPinActivity target) {
    // The one-argument form binds against the window's decor view, so the activity's content view
    // must already be set.
    this(target, target.getWindow().getDecorView());
  }

  public RegisterCreditCardPinActivity_ViewBinding(final RegisterCreditCardPinActivity target,
      View source) {
    this.target = target;

    View view;
    target.scrollview = Utils.findRequiredViewAsType(source, R.id.scrollview, "field 'scrollview'", ScrollView.class);
    target.etPin = Utils.findRequiredViewAsType(source, R.id.etPin, "field 'etPin'", EditText.class);
    target.etConfPin = Utils.findRequiredViewAsType(source, R.id.etConfPin, "field 'etConfPin'", EditText.class);
    view = Utils.findRequiredView(source, R.id.btnAceptar, "method 'onClickContinuar'");
    view7f080093 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickContinuar();
      }
    });
    // Here relActionBack only receives a listener and is not stored on the activity, so no cast is
    // needed.
    view = Utils.findRequiredView(source, R.id.relActionBack, "method 'onClickBack'");
    view7f080279 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBack();
      }
    });
    // tvActionOmitir and tvOmitir call different handlers, onClickOmitir2 and onClickOmitir.
    view = Utils.findRequiredView(source, R.id.tvActionOmitir, "method 'onClickOmitir2'");
    view7f080301 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickOmitir2();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvOmitir, "method 'onClickOmitir'");
    view7f080320 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickOmitir();
      }
    });
  }

  @Override
  public void unbind() {
    RegisterCreditCardPinActivity target = this.target;
    // A null target means unbind already ran, so a repeated call fails fast.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scrollview = null;
    target.etPin = null;
    target.etConfPin = null;

    // Clearing each listener breaks the view's reference to the captured activity before the field
    // itself is dropped.
    view7f080093.setOnClickListener(null);
    view7f080093 = null;
    view7f080279.setOnClickListener(null);
    view7f080279 = null;
    view7f080301.setOnClickListener(null);
    view7f080301 = null;
    view7f080320.setOnClickListener(null);
    view7f080320 = null;
  }
}
