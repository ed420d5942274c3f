/*
 * Binds a RegisterPasswordActivity to its layout with ButterKnife. The constructor looks up three
 * required views and stores them in the activity's fields, then attaches click listeners that
 * forward taps on three other views to the activity's continue, reset-password and back handlers.
 * unbind() undoes both steps, clearing the activity's fields before detaching the listeners, and
 * can run only once.
 */
package com.lorsalix.apparcaya.components.register.RegisterPassword;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorsalix.apparcaya.R;

public class RegisterPasswordActivity_ViewBinding implements Unbinder {
  private RegisterPasswordActivity target;

  /**
   * Views that carry listeners are kept here rather than on the activity, so unbind can detach
   * those listeners later.
   */
  private View viewBtnAceptar;
  private View viewTvOlvidadoContraseña;
  private View viewRelActionBack;

  public RegisterPasswordActivity_ViewBinding(RegisterPasswordActivity target) {
    // The search starts from the window's decor view, so the activity's content view must already
    // be set or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  public RegisterPasswordActivity_ViewBinding(final RegisterPasswordActivity target, View source) {
    this.target = target;

    View view;
    target.etPass = Utils.findRequiredViewAsType(source, R.id.editTextPass, "field 'etPass'", EditText.class);
    target.tvEmail = Utils.findRequiredViewAsType(source, R.id.tvEmail, "field 'tvEmail'", TextView.class);
    // The message field is filled from the view with id textView4.
    target.tvMessage = Utils.findRequiredViewAsType(source, R.id.textView4, "field 'tvMessage'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnAceptar, "method 'onClickContinuar'");
    viewBtnAceptar = view;
    // DebouncingOnClickListener drops taps that arrive in quick succession, so a double tap calls
    // onClickContinuar once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickContinuar();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvOlvidadoContraseña, "method 'onClickResetPassword'");
    viewTvOlvidadoContraseña = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickResetPassword();
      }
    });
    view = Utils.findRequiredView(source, R.id.relActionBack, "method 'onClickBack'");
    viewRelActionBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBack();
      }
    });
  }

  @Override
  public void unbind() {
    RegisterPasswordActivity target = this.target;
    // Reading the target into a local and nulling the field first makes a second unbind throw
    // instead of touching views that are already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etPass = null;
    target.tvEmail = null;
    target.tvMessage = null;

    viewBtnAceptar.setOnClickListener(null);
    viewBtnAceptar = null;
    viewTvOlvidadoContraseña.setOnClickListener(null);
    viewTvOlvidadoContraseña = null;
    viewRelActionBack.setOnClickListener(null);
    viewRelActionBack = null;
  }
}
