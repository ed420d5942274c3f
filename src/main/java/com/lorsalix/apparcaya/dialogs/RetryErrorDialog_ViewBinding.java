/*
 * Binds a RetryErrorDialog's message TextView and routes taps on its retry button and back text to
 * onClickRetry and onClickBack through debouncing ButterKnife listeners; unbind() clears the
 * message field, detaches both listeners and refuses a second call.
 */
package com.lorsalix.apparcaya.dialogs;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorsalix.apparcaya.R;

public class RetryErrorDialog_ViewBinding implements Unbinder {
  private RetryErrorDialog target;

  private View viewBtnRetry;
  private View viewTvBack;

  public RetryErrorDialog_ViewBinding(RetryErrorDialog target) {
    // Binding through the window's decor view requires the dialog's layout to be in place already.
    this(target, target.getWindow().getDecorView());
  }

  public RetryErrorDialog_ViewBinding(final RetryErrorDialog target, View source) {
    this.target = target;

    View view;
    // This is a required lookup: if tvMsg is missing or is not a TextView, binding fails.
    target.tvMsg = Utils.findRequiredViewAsType(source, R.id.tvMsg, "field 'tvMsg'", TextView.class);
    view = Utils.findRequiredView(source, R.id.btnRetry, "method 'onClickRetry'");
    viewBtnRetry = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickRetry();
      }
    });
    view = Utils.findRequiredView(source, R.id.tvBack, "method 'onClickBack'");
    viewTvBack = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBack();
      }
    });
  }

  @Override
  public void unbind() {
    RetryErrorDialog target = this.target;
    // The target is nulled before the views are cleared, so any later unbind call throws here.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.tvMsg = null;

    viewBtnRetry.setOnClickListener(null);
    viewBtnRetry = null;
    viewTvBack.setOnClickListener(null);
    viewTvBack = null;
  }
}
