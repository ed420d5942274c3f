/*
 * Connects the views of the credit-card registration screen to a RegisterCreditCardActivity. The
 * constructors look up a scroll view, three text inputs and a back container in the given root and
 * store them in the activity's fields. They then attach click listeners that forward to the
 * activity's handler methods. Each clicked view is also kept in a field here so that unbind can
 * detach its listener later. Construct the binding once, then call unbind at most once; after that
 * the activity's view fields are null.
 */
package com.lorsalix.apparcaya.components.register.RegisterCreditCard;

import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorsalix.apparcaya.R;

public class RegisterCreditCardActivity_ViewBinding implements Unbinder {
  private RegisterCreditCardActivity target;

  private View view7f080279;

  private View view7f080093;

  private View view7f080301;

  private View view7f080320;

  public RegisterCreditCardActivity_ViewBinding(RegisterCreditCardActivity target) {
    // The one-argument form binds against the window's decor view, so the activity's content view
    // must already be set or the required lookups fail.
    this(target, target.getWindow().getDecorView());
  }

  public RegisterCreditCardActivity_ViewBinding(final RegisterCreditCardActivity target,
      View source) {
    this.target = target;

    View view;
    // Each required lookup throws an IllegalStateException naming the field if the id is absent
    // from the layout or the view has the wrong type.
    target.scrollview = Utils.findRequiredViewAsType(source, R.id.scrollview, "field 'scrollview'", ScrollView.class);
    target.etNumCard = Utils.findRequiredViewAsType(source, R.id.etNumCard, "field 'etNumCard'", EditText.class);
    target.etExpDate = Utils.findRequiredViewAsType(source, R.id.etExpDate, "field 'etExpDate'", EditText.class);
    target.etCvv = Utils.findRequiredViewAsType(source, R.id.etCvv, "field 'etCvv'", EditText.class);
    // relActionBack is both stored on the activity and given a listener, so it is fetched once as
    // a plain View and cast afterwards.
    view = Utils.findRequiredView(source, R.id.relActionBack, "field 'relActionBack' and method 'onClickBack'");
    target.relActionBack = Utils.castView(view, R.id.relActionBack, "field 'relActionBack'", RelativeLayout.class);
    view7f080279 = view;
    // The debouncing listener drops a repeat click that follows the first in quick succession, so
    // one double-tap does not run onClickBack twice.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBack();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnAceptar, "method 'onClickContinuar'");
    view7f080093 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickContinuar();
      }
    });
    // tvActionOmitir and tvOmitir are separate views that route to two different handlers,
    // onClickOmitir2 and onClickOmitir.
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
    RegisterCreditCardActivity target = this.target;
    // A second unbind finds target already null and throws instead of silently repeating the
    // teardown.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.scrollview = null;
    target.etNumCard = null;
    target.etExpDate = null;
    target.etCvv = null;
    target.relActionBack = null;

    // Listeners are removed before the references are dropped, so the views stop holding anonymous
    // listeners that capture the activity.
    view7f080279.setOnClickListener(null);
    view7f080279 = null;
    view7f080093.setOnClickListener(null);
    view7f080093 = null;
    view7f080301.setOnClickListener(null);
    view7f080301 = null;
    view7f080320.setOnClickListener(null);
    view7f080320 = null;
  }
}
