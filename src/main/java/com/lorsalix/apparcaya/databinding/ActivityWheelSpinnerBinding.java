/*
 * Gives typed access to the views of the wheel spinner layout, so calling code reads fields
 * instead of searching by ID. Both inflate methods load the layout and pass its top view to bind.
 * bind looks up eighteen child views in a fixed order, casts the top view to RelativeLayout
 * partway through, and calls the private constructor only when every lookup has succeeded. The
 * result is all or nothing: a returned binding has every field set, and any absent ID ends the
 * call with a NullPointerException that names it.
 */
package com.lorsalix.apparcaya.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.widget.NestedScrollView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.vista.SeekArc;

public final class ActivityWheelSpinnerBinding implements ViewBinding {
  /**
   * The top view of the inflated layout, returned by getRoot; the public root field refers to the
   * same object.
   */
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final TextView horah;

  @NonNull
  public final TextView importeAcumulatedTime;

  @NonNull
  public final TextView importeCalculando;

  @NonNull
  public final Button importeConfirmar;

  @NonNull
  public final TextView importeFechaValido;

  @NonNull
  public final TextView importeHoraValido;

  @NonNull
  public final ImageView importePlegarImv;

  @NonNull
  public final RelativeLayout importePlegarLy;

  @NonNull
  public final TextView importePlegarTv;

  @NonNull
  public final TextView importeTv;

  @NonNull
  public final TextView importeeuro;

  @NonNull
  public final RecyclerView myRecyclerView;

  @NonNull
  public final ProgressBar progress;

  /**
   * This field is not found by ID: bind fills it with the cast top view, so it is the same object
   * as getRoot().
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final NestedScrollView scrollView;

  /**
   * Declared as the app's SeekArc class, so a view with this ID of another class fails the cast
   * when bind assigns it.
   */
  @NonNull
  public final SeekArc seekArc;

  @NonNull
  public final TextView wheelSpinnerMaxTv;

  @NonNull
  public final TextView wheelSpinnerMinTv;

  @NonNull
  public final LinearLayout wheelView;

  /**
   * Private, so instances come only from bind once every view has been found; the constructor only
   * stores the references it is given.
   */
  private ActivityWheelSpinnerBinding(@NonNull RelativeLayout rootView, @NonNull TextView horah,
      @NonNull TextView importeAcumulatedTime, @NonNull TextView importeCalculando,
      @NonNull Button importeConfirmar, @NonNull TextView importeFechaValido,
      @NonNull TextView importeHoraValido, @NonNull ImageView importePlegarImv,
      @NonNull RelativeLayout importePlegarLy, @NonNull TextView importePlegarTv,
      @NonNull TextView importeTv, @NonNull TextView importeeuro,
      @NonNull RecyclerView myRecyclerView, @NonNull ProgressBar progress,
      @NonNull RelativeLayout root, @NonNull NestedScrollView scrollView,
      @NonNull SeekArc seekArc, @NonNull TextView wheelSpinnerMaxTv,
      @NonNull TextView wheelSpinnerMinTv, @NonNull LinearLayout wheelView) {
    this.rootView = rootView;
    this.horah = horah;
    this.importeAcumulatedTime = importeAcumulatedTime;
    this.importeCalculando = importeCalculando;
    this.importeConfirmar = importeConfirmar;
    this.importeFechaValido = importeFechaValido;
    this.importeHoraValido = importeHoraValido;
    this.importePlegarImv = importePlegarImv;
    this.importePlegarLy = importePlegarLy;
    this.importePlegarTv = importePlegarTv;
    this.importeTv = importeTv;
    this.importeeuro = importeeuro;
    this.myRecyclerView = myRecyclerView;
    this.progress = progress;
    this.root = root;
    this.scrollView = scrollView;
    this.seekArc = seekArc;
    this.wheelSpinnerMaxTv = wheelSpinnerMaxTv;
    this.wheelSpinnerMinTv = wheelSpinnerMinTv;
    this.wheelView = wheelView;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  /**
   * Overload with no parent: the layout gets no parent layout parameters and is attached nowhere.
   */
  @NonNull
  public static ActivityWheelSpinnerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityWheelSpinnerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false in every case, so parent can give layout parameters while the add
    // happens by hand below; passing attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_wheel_spinner, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityWheelSpinnerBinding bind(@NonNull View rootView) {
    // id is declared outside the labeled block so the code after the block can still read it and
    // report which lookup failed.
    int id;
    // Each lookup sets id and then searches; a null result breaks out of the block, skips the
    // return, and falls through to the throw below.
    missingId: {
      id = R.id.horah;
      // findChildViewById is generic, so the declared type on the left sets the cast; a view with
      // this ID but another class throws ClassCastException instead of taking the missing-ID path.
      TextView horah = ViewBindings.findChildViewById(rootView, id);
      if (horah == null) {
        break missingId;
      }

      id = R.id.importe_acumulated_time;
      TextView importeAcumulatedTime = ViewBindings.findChildViewById(rootView, id);
      if (importeAcumulatedTime == null) {
        break missingId;
      }

      id = R.id.importe_calculando;
      TextView importeCalculando = ViewBindings.findChildViewById(rootView, id);
      if (importeCalculando == null) {
        break missingId;
      }

      id = R.id.importe_confirmar;
      Button importeConfirmar = ViewBindings.findChildViewById(rootView, id);
      if (importeConfirmar == null) {
        break missingId;
      }

      id = R.id.importe_fecha_valido;
      TextView importeFechaValido = ViewBindings.findChildViewById(rootView, id);
      if (importeFechaValido == null) {
        break missingId;
      }

      id = R.id.importe_hora_valido;
      TextView importeHoraValido = ViewBindings.findChildViewById(rootView, id);
      if (importeHoraValido == null) {
        break missingId;
      }

      id = R.id.importe_plegar_imv;
      ImageView importePlegarImv = ViewBindings.findChildViewById(rootView, id);
      if (importePlegarImv == null) {
        break missingId;
      }

      id = R.id.importe_plegar_ly;
      RelativeLayout importePlegarLy = ViewBindings.findChildViewById(rootView, id);
      if (importePlegarLy == null) {
        break missingId;
      }

      id = R.id.importe_plegar_tv;
      TextView importePlegarTv = ViewBindings.findChildViewById(rootView, id);
      if (importePlegarTv == null) {
        break missingId;
      }

      id = R.id.importeTv;
      TextView importeTv = ViewBindings.findChildViewById(rootView, id);
      if (importeTv == null) {
        break missingId;
      }

      id = R.id.importeeuro;
      TextView importeeuro = ViewBindings.findChildViewById(rootView, id);
      if (importeeuro == null) {
        break missingId;
      }

      id = R.id.my_recycler_view;
      RecyclerView myRecyclerView = ViewBindings.findChildViewById(rootView, id);
      if (myRecyclerView == null) {
        break missingId;
      }

      id = R.id.progress;
      ProgressBar progress = ViewBindings.findChildViewById(rootView, id);
      if (progress == null) {
        break missingId;
      }

      // The cast comes after the progress lookup, so a top view that is not a RelativeLayout only
      // fails once the thirteen earlier lookups have all succeeded.
      RelativeLayout root = (RelativeLayout) rootView;

      id = R.id.scrollView;
      NestedScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.seekArc;
      SeekArc seekArc = ViewBindings.findChildViewById(rootView, id);
      if (seekArc == null) {
        break missingId;
      }

      id = R.id.wheel_spinner_max_tv;
      TextView wheelSpinnerMaxTv = ViewBindings.findChildViewById(rootView, id);
      if (wheelSpinnerMaxTv == null) {
        break missingId;
      }

      id = R.id.wheel_spinner_min_tv;
      TextView wheelSpinnerMinTv = ViewBindings.findChildViewById(rootView, id);
      if (wheelSpinnerMinTv == null) {
        break missingId;
      }

      id = R.id.wheel_view;
      LinearLayout wheelView = ViewBindings.findChildViewById(rootView, id);
      if (wheelView == null) {
        break missingId;
      }

      // Reached only when no lookup broke out; the top view goes in twice, as rootView and as
      // root.
      return new ActivityWheelSpinnerBinding((RelativeLayout) rootView, horah,
          importeAcumulatedTime, importeCalculando, importeConfirmar, importeFechaValido,
          importeHoraValido, importePlegarImv, importePlegarLy, importePlegarTv, importeTv,
          importeeuro, myRecyclerView, progress, root, scrollView, seekArc, wheelSpinnerMaxTv,
          wheelSpinnerMinTv, wheelView);
    }
    // For example, if seekArc is absent and every earlier view exists, id still equals
    // R.id.seekArc and the message ends with that resource's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
