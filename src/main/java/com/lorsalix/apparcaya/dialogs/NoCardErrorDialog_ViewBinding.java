/*
 * Wires the two buttons of a NoCardErrorDialog to its onClickAddCard and onClickCancel methods
 * through ButterKnife debouncing click listeners, without setting any view fields on the dialog;
 * unbind() detaches both listeners and throws if the bindings were already cleared.
 */
package com.lorsalix.apparcaya.dialogs;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorsalix.apparcaya.R;

public class NoCardErrorDialog_ViewBinding implements Unbinder {
  private NoCardErrorDialog target;

  private View viewBtnAddCard;
  private View viewBtnCancel;

  public NoCardErrorDialog_ViewBinding(NoCardErrorDialog target) {
    // The search starts from the dialog window's decor view, so the dialog's content must be set
    // before this runs.
    this(target, target.getWindow().getDecorView());
  }

  public NoCardErrorDialog_ViewBinding(final NoCardErrorDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.btnAddCard, "method 'onClickAddCard'");
    viewBtnAddCard = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickAddCard();
      }
    });
    view = Utils.findRequiredView(source, R.id.btnCancel, "method 'onClickCancel'");
    viewBtnCancel = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickCancel();
      }
    });
  }

  @Override
  public void unbind() {
    // With no dialog fields to clear, the target is nulled directly on the field; that null state
    // still blocks a second unbind.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;


    viewBtnAddCard.setOnClickListener(null);
    viewBtnAddCard = null;
    viewBtnCancel.setOnClickListener(null);
    viewBtnCancel = null;
  }
}
