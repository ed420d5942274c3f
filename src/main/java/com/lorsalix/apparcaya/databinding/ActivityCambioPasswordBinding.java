/*
 * Binds the activity_cambio_password layout to typed fields: two EditTexts for the password and
 * its confirmation, the root RelativeLayout and a ScrollView. inflate creates the views and passes
 * them to bind, which checks the required children one by one and throws NullPointerException with
 * the resource name of the first missing child.
 */
package com.lorsalix.apparcaya.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsalix.apparcaya.R;

public final class ActivityCambioPasswordBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final EditText activityCambioPasswordPass;

  @NonNull
  public final EditText activityCambioPasswordPassConf;

  /**
   * Same view as rootView.
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final ScrollView scrollView;

  private ActivityCambioPasswordBinding(@NonNull RelativeLayout rootView,
      @NonNull EditText activityCambioPasswordPass,
      @NonNull EditText activityCambioPasswordPassConf, @NonNull RelativeLayout root,
      @NonNull ScrollView scrollView) {
    this.rootView = rootView;
    this.activityCambioPasswordPass = activityCambioPasswordPass;
    this.activityCambioPasswordPassConf = activityCambioPasswordPassConf;
    this.root = root;
    this.scrollView = scrollView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityCambioPasswordBinding inflate(@NonNull LayoutInflater inflater) {
    // Shortcut for inflating with no parent and no attaching.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityCambioPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // attachToParent is applied by hand after inflating, so parent must be non-null when it is
    // true.
    View root = inflater.inflate(R.layout.activity_cambio_password, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityCambioPasswordBinding bind(@NonNull View rootView) {
    // A missing required view breaks out with its id for the error message.
    int id;
    // Checks run in order: password, confirmation, then scrollView. For example, if both the
    // confirmation field and the ScrollView are missing, id still holds the confirmation field's
    // id when the block exits, so that one is reported.
    missingId: {
      id = R.id.activity_cambio_password_pass;
      EditText activityCambioPasswordPass = ViewBindings.findChildViewById(rootView, id);
      if (activityCambioPasswordPass == null) {
        break missingId;
      }

      id = R.id.activity_cambio_password_pass_conf;
      EditText activityCambioPasswordPassConf = ViewBindings.findChildViewById(rootView, id);
      if (activityCambioPasswordPassConf == null) {
        break missingId;
      }

      // Taken from the passed view itself by a cast, so a root that is not a RelativeLayout throws
      // ClassCastException rather than the missing-view error.
      RelativeLayout root = (RelativeLayout) rootView;

      id = R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      return new ActivityCambioPasswordBinding((RelativeLayout) rootView,
          activityCambioPasswordPass, activityCambioPasswordPassConf, root, scrollView);
    }
    // getResourceName turns the int id into its full resource name for the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
