/*
 * Gives typed access to the views of the tickets screen layout. inflate loads the layout and
 * passes its top view to bind. bind casts that view to RelativeLayout, finds the TextView and the
 * ListView by ID, and builds the binding only when both exist; otherwise it throws.
 */
package com.lorsalix.apparcaya.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsalix.apparcaya.R;

public final class ActivityVistaTicketsBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final TextView tvNoTickets;

  @NonNull
  public final ListView vistaTicketsLv;

  private ActivityVistaTicketsBinding(@NonNull RelativeLayout rootView,
      @NonNull RelativeLayout root, @NonNull TextView tvNoTickets,
      @NonNull ListView vistaTicketsLv) {
    this.rootView = rootView;
    // root and rootView hold the same RelativeLayout, so this field and getRoot() return one view.
    this.root = root;
    this.tvNoTickets = tvNoTickets;
    this.vistaTicketsLv = vistaTicketsLv;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityVistaTicketsBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityVistaTicketsBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing false lets parent supply layout parameters without adding the view, which is added
    // by hand below; attachToParent true with a null parent throws at addView.
    View root = inflater.inflate(R.layout.activity_vista_tickets, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityVistaTicketsBinding bind(@NonNull View rootView) {
    // The cast runs before any lookup, so a top view of another type fails with
    // ClassCastException, not with the missing-ID message.
    RelativeLayout root = (RelativeLayout) rootView;

    int id;
    // Each step stores its ID before searching, so after a break id names the first view not
    // found, in this order.
    missingId: {
      id = R.id.tvNoTickets;
      TextView tvNoTickets = ViewBindings.findChildViewById(rootView, id);
      if (tvNoTickets == null) {
        break missingId;
      }

      id = R.id.vista_tickets_lv;
      ListView vistaTicketsLv = ViewBindings.findChildViewById(rootView, id);
      if (vistaTicketsLv == null) {
        break missingId;
      }

      return new ActivityVistaTicketsBinding((RelativeLayout) rootView, root, tvNoTickets,
          vistaTicketsLv);
    }
    // getResourceName turns the numeric ID into its resource name for the exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
