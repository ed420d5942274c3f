/*
 * Gives typed access to the views of the welcome dialog layout. The inflate methods load that
 * layout and pass its top view to bind. bind finds each view by ID in a fixed order and stops at
 * the first one that is missing. It casts the top view to ConstraintLayout only at the end, when
 * it builds the binding, so a returned object always has every field set.
 */
package com.lorsalix.apparcaya.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsalix.apparcaya.R;

public final class DialogWelcomeBinding implements ViewBinding {
  /**
   * The ConstraintLayout at the top of the layout; getRoot hands it out for use as the dialog's
   * content.
   */
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final Button btnAceptar;

  /**
   * Several image fields are declared as AppCompatImageView and others as plain ImageView; bind
   * casts each lookup to the declared type, so the layout must use a matching class for each ID.
   */
  @NonNull
  public final AppCompatImageView imageView4;

  @NonNull
  public final AppCompatImageView imageView5;

  @NonNull
  public final AppCompatImageView iv3;

  @NonNull
  public final ImageView ivLocalizada;

  @NonNull
  public final ImageView ivManual;

  @NonNull
  public final AppCompatImageView switch1;

  @NonNull
  public final TextView textView10;

  @NonNull
  public final TextView textView3;

  @NonNull
  public final TextView textView4;

  @NonNull
  public final TextView textView5;

  @NonNull
  public final TextView textView6;

  @NonNull
  public final TextView textView7;

  @NonNull
  public final TextView textView8;

  @NonNull
  public final TextView textView9;

  @NonNull
  public final TextView textView92;

  @NonNull
  public final TextView tvNotificaciones;

  /**
   * Private constructor: only bind creates instances, and only after every lookup has returned a
   * view.
   */
  private DialogWelcomeBinding(@NonNull ConstraintLayout rootView, @NonNull Button btnAceptar,
      @NonNull AppCompatImageView imageView4, @NonNull AppCompatImageView imageView5,
      @NonNull AppCompatImageView iv3, @NonNull ImageView ivLocalizada,
      @NonNull ImageView ivManual, @NonNull AppCompatImageView switch1,
      @NonNull TextView textView10, @NonNull TextView textView3, @NonNull TextView textView4,
      @NonNull TextView textView5, @NonNull TextView textView6, @NonNull TextView textView7,
      @NonNull TextView textView8, @NonNull TextView textView9, @NonNull TextView textView92,
      @NonNull TextView tvNotificaciones) {
    this.rootView = rootView;
    this.btnAceptar = btnAceptar;
    this.imageView4 = imageView4;
    this.imageView5 = imageView5;
    this.iv3 = iv3;
    this.ivLocalizada = ivLocalizada;
    this.ivManual = ivManual;
    this.switch1 = switch1;
    this.textView10 = textView10;
    this.textView3 = textView3;
    this.textView4 = textView4;
    this.textView5 = textView5;
    this.textView6 = textView6;
    this.textView7 = textView7;
    this.textView8 = textView8;
    this.textView9 = textView9;
    this.textView92 = textView92;
    this.tvNotificaciones = tvNotificaciones;
  }

  @Override
  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with no parent and no attachment.
   */
  @NonNull
  public static DialogWelcomeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static DialogWelcomeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater never attaches the view itself; when attachToParent is true the view is added
    // to parent by hand, so parent must then be non-null.
    View root = inflater.inflate(R.layout.dialog_welcome, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static DialogWelcomeBinding bind(@NonNull View rootView) {
    // id is kept outside the block so the throw below can report which lookup failed.
    int id;
    // Each lookup writes its ID into id before searching; the first null breaks out, so later IDs
    // are never checked.
    missingId: {
      id = R.id.btnAceptar;
      // The generic lookup casts to the declared Button; a view of an unrelated class at this ID
      // throws ClassCastException rather than reaching the missing-ID message.
      Button btnAceptar = ViewBindings.findChildViewById(rootView, id);
      if (btnAceptar == null) {
        break missingId;
      }

      id = R.id.imageView4;
      AppCompatImageView imageView4 = ViewBindings.findChildViewById(rootView, id);
      if (imageView4 == null) {
        break missingId;
      }

      id = R.id.imageView5;
      AppCompatImageView imageView5 = ViewBindings.findChildViewById(rootView, id);
      if (imageView5 == null) {
        break missingId;
      }

      id = R.id.iv3;
      AppCompatImageView iv3 = ViewBindings.findChildViewById(rootView, id);
      if (iv3 == null) {
        break missingId;
      }

      id = R.id.ivLocalizada;
      ImageView ivLocalizada = ViewBindings.findChildViewById(rootView, id);
      if (ivLocalizada == null) {
        break missingId;
      }

      id = R.id.ivManual;
      ImageView ivManual = ViewBindings.findChildViewById(rootView, id);
      if (ivManual == null) {
        break missingId;
      }

      id = R.id.switch1;
      // switch1 is looked up as an AppCompatImageView, matching its field type.
      AppCompatImageView switch1 = ViewBindings.findChildViewById(rootView, id);
      if (switch1 == null) {
        break missingId;
      }

      id = R.id.textView10;
      TextView textView10 = ViewBindings.findChildViewById(rootView, id);
      if (textView10 == null) {
        break missingId;
      }

      id = R.id.textView3;
      TextView textView3 = ViewBindings.findChildViewById(rootView, id);
      if (textView3 == null) {
        break missingId;
      }

      id = R.id.textView4;
      TextView textView4 = ViewBindings.findChildViewById(rootView, id);
      if (textView4 == null) {
        break missingId;
      }

      id = R.id.textView5;
      TextView textView5 = ViewBindings.findChildViewById(rootView, id);
      if (textView5 == null) {
        break missingId;
      }

      id = R.id.textView6;
      TextView textView6 = ViewBindings.findChildViewById(rootView, id);
      if (textView6 == null) {
        break missingId;
      }

      id = R.id.textView7;
      TextView textView7 = ViewBindings.findChildViewById(rootView, id);
      if (textView7 == null) {
        break missingId;
      }

      id = R.id.textView8;
      TextView textView8 = ViewBindings.findChildViewById(rootView, id);
      if (textView8 == null) {
        break missingId;
      }

      id = R.id.textView9;
      TextView textView9 = ViewBindings.findChildViewById(rootView, id);
      if (textView9 == null) {
        break missingId;
      }

      id = R.id.textView92;
      TextView textView92 = ViewBindings.findChildViewById(rootView, id);
      if (textView92 == null) {
        break missingId;
      }

      id = R.id.tvNotificaciones;
      TextView tvNotificaciones = ViewBindings.findChildViewById(rootView, id);
      if (tvNotificaciones == null) {
        break missingId;
      }

      // This is the only cast of the top view, so a root that is not a ConstraintLayout fails
      // here, after all seventeen lookups have passed.
      return new DialogWelcomeBinding((ConstraintLayout) rootView, btnAceptar, imageView4,
          imageView5, iv3, ivLocalizada, ivManual, switch1, textView10, textView3, textView4,
          textView5, textView6, textView7, textView8, textView9, textView92, tvNotificaciones);
    }
    // For example, if only tvNotificaciones is absent, every earlier lookup succeeds, id ends as
    // R.id.tvNotificaciones, and the message carries that resource's name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
