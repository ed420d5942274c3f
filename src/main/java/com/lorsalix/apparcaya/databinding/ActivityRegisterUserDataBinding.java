/*
 * Binds the views of the activity_register_user_data layout to typed fields. inflate creates the
 * layout and hands it to bind, which finds each of the thirteen required children by id, fails at
 * once if any is absent, and passes them in a fixed order to the private constructor. Callers use
 * getRoot as the activity's content view and the public fields to reach the form's inputs, buttons
 * and labels.
 */
package com.lorsalix.apparcaya.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsalix.apparcaya.R;

/**
 * Every field is final and non-null, since bind refuses to build the object with a view missing.
 */
public final class ActivityRegisterUserDataBinding implements ViewBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnAceptar;

  @NonNull
  public final ConstraintLayout consActionBar;

  @NonNull
  public final EditText etCalle;

  @NonNull
  public final EditText etCif;

  @NonNull
  public final EditText etCiudad;

  @NonNull
  public final EditText etCp;

  @NonNull
  public final EditText etName;

  @NonNull
  public final EditText etProvincia;

  @NonNull
  public final RelativeLayout relActionBack;

  @NonNull
  public final ScrollView scrollview;

  @NonNull
  public final ImageView switch1;

  @NonNull
  public final TextView textView10;

  @NonNull
  public final TextView tvActionOmitir;

  private ActivityRegisterUserDataBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnAceptar,
      @NonNull ConstraintLayout consActionBar, @NonNull EditText etCalle, @NonNull EditText etCif,
      @NonNull EditText etCiudad, @NonNull EditText etCp, @NonNull EditText etName,
      @NonNull EditText etProvincia, @NonNull RelativeLayout relActionBack, @NonNull ScrollView scrollview,
      @NonNull ImageView switch1, @NonNull TextView textView10, @NonNull TextView tvActionOmitir) {
    this.rootView = rootView;
    this.btnAceptar = btnAceptar;
    this.consActionBar = consActionBar;
    this.etCalle = etCalle;
    this.etCif = etCif;
    this.etCiudad = etCiudad;
    this.etCp = etCp;
    this.etName = etName;
    this.etProvincia = etProvincia;
    this.relActionBack = relActionBack;
    this.scrollview = scrollview;
    this.switch1 = switch1;
    this.textView10 = textView10;
    this.tvActionOmitir = tvActionOmitir;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityRegisterUserDataBinding inflate(@NonNull LayoutInflater inflater) {
    // Inflates with no parent, so the root's layout parameters come from the layout file alone.
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityRegisterUserDataBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The view is always inflated unattached, then added by hand below when asked.
    View root = inflater.inflate(R.layout.activity_register_user_data, parent, false);
    // attachToParent set to true needs a non-null parent, since addView is called on it.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityRegisterUserDataBinding bind(@NonNull View rootView) {
    // The order of these ids fixes the indexes used below: index 0 is btnAceptar, 12 is
    // tvActionOmitir, and a new view must go in both places at the same position.
    int[] ids = {R.id.btnAceptar, R.id.consActionBar, R.id.etCalle, R.id.etCif, R.id.etCiudad, R.id.etCp,
        R.id.etName, R.id.etProvincia, R.id.relActionBack, R.id.scrollview, R.id.switch1, R.id.textView10,
        R.id.tvActionOmitir};
    View[] views = new View[ids.length];
    for (int i = 0; i < ids.length; i++) {
      // Searches the root's children for the id and returns null when none has it.
      views[i] = ViewBindings.findChildViewById(rootView, ids[i]);
      if (views[i] == null) {
        // The resource name turns the id number into a readable name for the exception text.
        String missingId = rootView.getResources().getResourceName(ids[i]);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
      }
    }
    // Each cast must match the view type in the layout, or a ClassCastException is thrown, and the
    // root itself must be a ConstraintLayout.
    return new ActivityRegisterUserDataBinding((ConstraintLayout) rootView, (Button) views[0],
        (ConstraintLayout) views[1], (EditText) views[2], (EditText) views[3], (EditText) views[4],
        (EditText) views[5], (EditText) views[6], (EditText) views[7], (RelativeLayout) views[8],
        (ScrollView) views[9], (ImageView) views[10], (TextView) views[11], (TextView) views[12]);
  }
}
