/*
 * Connects the screen shown after registration to a RegisterFinishedActivity. It stores two text
 * views on the activity and routes three clickable views to their handlers: the accept button, a
 * try-again text and a close text. The clicked views are kept so that unbind can remove their
 * listeners, and unbind may be called only once.
 */
package com.lorsalix.apparcaya.components.register.RegisterFinished;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorsalix.apparcaya.R;

public class RegisterFinishedActivity_ViewBinding implements Unbinder {
  private RegisterFinishedActivity target;

  private View view7f080093;

  private View view7f080337;

  private View view7f080308;

  public RegisterFinishedActivity_ViewBinding(RegisterFinishedActivity target) {
    this(target, target.getWindow().getDecorView());
  }

  public RegisterFinishedActivity_ViewBinding(final RegisterFinishedActivity target,
      View source) {
    this.target = target;

    View view;
    // textView4 and textView3 fill tvEmailEnviado and tvTitle; the same textView3 id also serves
    // as tvTitle on the email screen.
    target.tvEmailEnviado = Utils.findRequiredViewAsType(source, R.id.textView4, "field 'tvEmailEnviado'", TextView.class);
    target.tvTitle = Utils.findRequiredViewAsType(source, R.id.textView3, "field 'tvTitle'", TextView.class);
    // On this screen btnAceptar calls onClickAbrirCorreoElectronico, not onClickContinuar as on
    // the other registration screens.
    view = Utils.findRequiredView(source, R.id.btnAceptar, "method 'onClickAbrirCorreoElectronico'");
    view7f080093 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAbrirCorreoElectronico();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvTryAgain, "method 'onClickIntentaloDeNuevo'");
    view7f080337 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickIntentaloDeNuevo();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvClose, "method 'onClickCerrar'");
    view7f080308 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCerrar();
      }
    });
  }

  @Override
  public void unbind() {
    RegisterFinishedActivity target = this.target;
    // The null check makes a second unbind throw instead of dereferencing views already cleared.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvEmailEnviado = null;
    target.tvTitle = null;

    // Listeners are set to null before the references are dropped, so the views no longer retain
    // the activity.
    view7f080093.setOnClickListener(null);
    view7f080093 = null;
    view7f080337.setOnClickListener(null);
    view7f080337 = null;
    view7f080308.setOnClickListener(null);
    view7f080308 = null;
  }
}
