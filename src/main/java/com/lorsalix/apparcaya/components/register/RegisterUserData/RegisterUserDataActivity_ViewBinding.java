/*
 * Binds a RegisterUserDataActivity to its layout with ButterKnife. The constructor fills eleven
 * view fields on the activity: seven text inputs, plus views for the skip action, the conditions
 * text, the scroll view and the conditions image. It also wires three views to the activity's
 * skip, continue and back handlers, and the skip view serves as both a field and a click source.
 * unbind() nulls every field, detaches each listener and throws if it is called a second time.
 */
package com.lorsalix.apparcaya.components.register.RegisterUserData;

import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ScrollView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorsalix.apparcaya.R;

public class RegisterUserDataActivity_ViewBinding implements Unbinder {
  private RegisterUserDataActivity target;

  /**
   * Views that hold listeners are kept so unbind can remove those listeners.
   */
  private View viewTvActionOmitir;
  private View viewBtnAceptar;
  private View viewRelActionBack;

  public RegisterUserDataActivity_ViewBinding(RegisterUserDataActivity target) {
    // Uses the window's decor view as the search root, so the content view must be set before this
    // runs.
    this(target, target.getWindow().getDecorView());
  }

  public RegisterUserDataActivity_ViewBinding(final RegisterUserDataActivity target, View source) {
    this.target = target;

    View view;
    target.etName = Utils.findRequiredViewAsType(source, R.id.etName, "field 'etName'", EditText.class);
    target.etSurname = Utils.findRequiredViewAsType(source, R.id.etSurname, "field 'etSurname'", EditText.class);
    target.etCif = Utils.findRequiredViewAsType(source, R.id.etCif, "field 'etCif'", EditText.class);
    target.etCalle = Utils.findRequiredViewAsType(source, R.id.etCalle, "field 'etCalle'", EditText.class);
    target.etCiudad = Utils.findRequiredViewAsType(source, R.id.etCiudad, "field 'etCiudad'", EditText.class);
    target.etProvincia = Utils.findRequiredViewAsType(source, R.id.etProvincia, "field 'etProvincia'", EditText.class);
    target.etCp = Utils.findRequiredViewAsType(source, R.id.etCp, "field 'etCp'", EditText.class);
    // One lookup serves both the tvActionOmitir field and the onClickOmitir listener; castView
    // checks that the view it found is a TextView.
    view = Utils.findRequiredView(source, R.id.tvActionOmitir, "field 'tvActionOmitir' and method 'onClickOmitir'");
    target.tvActionOmitir = Utils.castView(view, R.id.tvActionOmitir, "field 'tvActionOmitir'", TextView.class);
    viewTvActionOmitir = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickOmitir();
      }
    });
    // The conditions text comes from the view with id textView10.
    target.tvCondiciones = Utils.findRequiredViewAsType(source, R.id.textView10, "field 'tvCondiciones'", TextView.class);
    target.scrollview = Utils.findRequiredViewAsType(source, R.id.scrollview, "field 'scrollview'", ScrollView.class);
    // Bound from id switch1; the view there must be an ImageView or binding fails.
    target.ivCondiciones = Utils.findRequiredViewAsType(source, R.id.switch1, "field 'ivCondiciones'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.btnAceptar, "method 'onClickContinuar'");
    viewBtnAceptar = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickContinuar();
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
    RegisterUserDataActivity target = this.target;
    // The local copy and the early null make a repeated unbind throw IllegalStateException instead
    // of running twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.etName = null;
    target.etSurname = null;
    target.etCif = null;
    target.etCalle = null;
    target.etCiudad = null;
    target.etProvincia = null;
    target.etCp = null;
    target.tvActionOmitir = null;
    target.tvCondiciones = null;
    target.scrollview = null;
    target.ivCondiciones = null;

    // Listeners are removed before the references are dropped, so these views no longer call into
    // the activity.
    viewTvActionOmitir.setOnClickListener(null);
    viewTvActionOmitir = null;
    viewBtnAceptar.setOnClickListener(null);
    viewBtnAceptar = null;
    viewRelActionBack.setOnClickListener(null);
    viewRelActionBack = null;
  }
}
