/*
 * Connects the email registration screen to a RegisterEmailActivity. It stores the email input and
 * the title text on the activity and sends accept-button clicks to onClickContinuar. unbind undoes
 * all of this once.
 */
package com.lorsalix.apparcaya.components.register.RegisterEmail;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorsalix.apparcaya.R;

public class RegisterEmailActivity_ViewBinding implements Unbinder {
  private RegisterEmailActivity target;

  private View view7f080093;

  public RegisterEmailActivity_ViewBinding(RegisterEmailActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public RegisterEmailActivity_ViewBinding(final RegisterEmailActivity target, View source) {
    this.target = target;

    View view;
    // The lookup uses the layout ids editTextEmail and textView3, not the field names, so renaming
    // a field does not change which view is found.
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.editTextEmail, "field 'etEmail'", EditText.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.textView3, "field 'tvTitle'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnAceptar, "method 'onClickContinuar'");
    view7f080093 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickContinuar();
      }
    });
  }

  @Override
  public void unbind() {
    RegisterEmailActivity target = this.target;
    // A repeated unbind throws because target was nulled on the first call.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etEmail = null;
    target.tvTitle = null;

    view7f080093.setOnClickListener(null);
    view7f080093 = null;
  }
}
