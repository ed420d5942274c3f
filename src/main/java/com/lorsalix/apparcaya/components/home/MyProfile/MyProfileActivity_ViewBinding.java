/*
 * Connects a MyProfileActivity's back and sign-out views to onClickBack and onClickSignOut through
 * debouncing click listeners, and unbind removes those listeners again.
 */
package com.lorsalix.apparcaya.components.home.MyProfile;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorsalix.apparcaya.R;

public class MyProfileActivity_ViewBinding implements Unbinder {
  private MyProfileActivity target;

  private View relActionBackView;
  private View relActionSignOutView;

  public MyProfileActivity_ViewBinding(MyProfileActivity target) {
    // Searches from the window's decor view, so the whole activity layout is covered.
    this(target, target.getWindow().getDecorView());
  }

  public MyProfileActivity_ViewBinding(MyProfileActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing; the string names the target method in that
    // error.
    view = Utils.findRequiredView(source, R.id.relActionBack, "method 'onClickBack'");
    relActionBackView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBack();
        }
      });
    view = Utils.findRequiredView(source, R.id.relActionSignOut, "method 'onClickSignOut'");
    relActionSignOutView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSignOut();
        }
      });
  }

  @Override
  public void unbind() {
    // Bindings can be cleared only once; a second unbind throws.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    relActionBackView.setOnClickListener(null);
    relActionBackView = null;
    relActionSignOutView.setOnClickListener(null);
    relActionSignOutView = null;
  }
}
