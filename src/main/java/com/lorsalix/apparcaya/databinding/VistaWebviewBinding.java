/*
 * Gives typed access to the layout that holds a WebView. inflate loads the layout, and bind casts
 * its top view to RelativeLayout and finds the WebView by ID. bind throws a NullPointerException
 * naming the ID if the WebView is absent.
 */
package com.lorsalix.apparcaya.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsalix.apparcaya.R;

public final class VistaWebviewBinding implements ViewBinding {
  @NonNull
  private final RelativeLayout rootView;

  /**
   * Set from the same cast as rootView, so this field and getRoot() are one view.
   */
  @NonNull
  public final RelativeLayout root;

  @NonNull
  public final WebView vistawebviewWebview;

  private VistaWebviewBinding(@NonNull RelativeLayout rootView, @NonNull RelativeLayout root,
      @NonNull WebView vistawebviewWebview) {
    this.rootView = rootView;
    this.root = root;
    this.vistawebviewWebview = vistawebviewWebview;
  }

  @Override
  @NonNull
  public RelativeLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static VistaWebviewBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static VistaWebviewBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // The inflater does not attach the view; with attachToParent true it is added to parent here,
    // so parent cannot then be null.
    View root = inflater.inflate(R.layout.vista_webview, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static VistaWebviewBinding bind(@NonNull View rootView) {
    // The cast happens before the lookup, so a top view of the wrong type throws
    // ClassCastException first.
    RelativeLayout root = (RelativeLayout) rootView;

    int id;
    missingId: {
      // id is set before the search so that, on a miss, the throw below can name this ID.
      id = R.id.vistawebview_webview;
      WebView vistawebviewWebview = ViewBindings.findChildViewById(rootView, id);
      if (vistawebviewWebview == null) {
        break missingId;
      }

      return new VistaWebviewBinding((RelativeLayout) rootView, root, vistawebviewWebview);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
