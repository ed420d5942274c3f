/*
 * Connects the new-user registration form to a RegisterNewUserActivity. It fills the activity's
 * fields with email, email-confirmation, phone, password and password-confirmation inputs, the
 * conditions text and image, a scroll view and a password message. It also routes clicks on the
 * accept button and the back container to the activity. unbind nulls every one of those fields and
 * detaches both listeners, and it may run only once.
 */
package com.lorsalix.apparcaya.components.register.RegisterNewUser;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorsalix.apparcaya.R;

public class RegisterNewUserActivity_ViewBinding implements Unbinder {
  private RegisterNewUserActivity target;

  private View view7f080093;

  private View view7f080279;

  public RegisterNewUserActivity_ViewBinding(RegisterNewUserActivity target) {
    // The one-argument form looks up views in the window's decor view, so the activity's layout
    // must already be inflated.
    this(target, target.getWindow().getDecorView());
  }

  public RegisterNewUserActivity_ViewBinding(final RegisterNewUserActivity target, View source) {
    this.target = target;

    View view;
    target.etEmail = Utils.findRequiredViewAsType(source, R.id.etEmail, "field 'etEmail'", EditText.class);
    target.etConfEmail = Utils.findRequiredViewAsType(source, R.id.etConfEmail, "field 'etConfEmail'", EditText.class);
    target.etPhone = Utils.findRequiredViewAsType(source, R.id.etPhone, "field 'etPhone'", EditText.class);
    target.etPass = Utils.findRequiredViewAsType(source, R.id.etPass, "field 'etPass'", EditText.class);
    target.etConfPass = Utils.findRequiredViewAsType(source, R.id.etConfPass, "field 'etConfPass'", EditText.class);
    // The conditions text comes from textView10, and ivCondiciones comes from switch1 two lines
    // below; the lookup is by id, so the view behind switch1 must be an ImageView or the cast
    // fails.
    target.tvCondiciones = Utils.findRequiredViewAsType(source, R.id.textView10, "field 'tvCondiciones'", TextView.class);
    target.scrollview = Utils.findRequiredViewAsType(source, R.id.scrollview, "field 'scrollview'", ScrollView.class);
    target.ivCondiciones = Utils.findRequiredViewAsType(source, R.id.switch1, "field 'ivCondiciones'", ImageView.class);
    target.tvPassMsg = Utils.findRequiredViewAsType(source, R.id.tvPassMsg, "field 'tvPassMsg'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnAceptar, "method 'onClickContinuar'");
    view7f080093 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickContinuar();
      }
    });
    // relActionBack only gets a click listener here and is not stored on the activity.
    view = Utils.findRequiredView(source, R.id.relActionBack, "method 'onClickBack'");
    view7f080279 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBack();
      }
    });
  }

  @Override
  public void unbind() {
    RegisterNewUserActivity target = this.target;
    // target is nulled on the first call, so a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etEmail = null;
    target.etConfEmail = null;
    target.etPhone = null;
    target.etPass = null;
    target.etConfPass = null;
    target.tvCondiciones = null;
    target.scrollview = null;
    target.ivCondiciones = null;
    target.tvPassMsg = null;

    // Removing the listeners first leaves no view holding an anonymous class that captures the
    // activity.
    view7f080093.setOnClickListener(null);
    view7f080093 = null;
    view7f080279.setOnClickListener(null);
    view7f080279 = null;
  }
}
