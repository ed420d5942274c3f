/*
 * Holds direct references to the views of the activity_register_email layout, built by inflate or
 * bind from a tree of that layout. inflate creates the tree and hands its root to bind, and bind
 * looks up each required view by ID, returning a fully populated instance or throwing with the
 * name of the first missing one. The root field is not looked up at all: it is the root view
 * itself, so it always refers to the same object as getRoot(). All references are fixed at
 * construction and never change afterwards.
 */
package com.lorsalix.apparcaya.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsalix.apparcaya.R;

public final class ActivityRegisterEmailBinding implements ViewBinding {
    /**
     * Root of the inflated tree; bind casts the view it receives to ConstraintLayout, so the
     * layout's top-level element must be one.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final AppCompatButton btn;

    @NonNull
    public final Button btnAceptar;

    @NonNull
    public final ConstraintLayout consActionBar;

    @NonNull
    public final EditText editTextEmail;

    @NonNull
    public final AppCompatImageView ivGoogle;

    @NonNull
    public final RelativeLayout relActionBack;

    /**
     * Same object as rootView, filled by casting the root rather than by a lookup, so it can never
     * be the view named in the missing-view error.
     */
    @NonNull
    public final ConstraintLayout root;

    @NonNull
    public final ScrollView scroll;

    @NonNull
    public final View shadow;

    @NonNull
    public final ConstraintLayout signInButtonGoogle;

    @NonNull
    public final TextView textView3;

    @NonNull
    public final TextView textView4;

    @NonNull
    public final TextView tvActionOmitir;

    @NonNull
    public final TextView tvActionTitle;

    @NonNull
    public final TextView tvTitleGoogle;

    @NonNull
    public final View view;

    /**
     * Private, so only bind creates instances, after its null checks; the constructor stores the
     * references without checking them.
     */
    private ActivityRegisterEmailBinding(@NonNull ConstraintLayout rootView,
            @NonNull AppCompatButton btn, @NonNull Button btnAceptar,
            @NonNull ConstraintLayout consActionBar, @NonNull EditText editTextEmail,
            @NonNull AppCompatImageView ivGoogle, @NonNull RelativeLayout relActionBack,
            @NonNull ConstraintLayout root, @NonNull ScrollView scroll, @NonNull View shadow,
            @NonNull ConstraintLayout signInButtonGoogle, @NonNull TextView textView3,
            @NonNull TextView textView4, @NonNull TextView tvActionOmitir,
            @NonNull TextView tvActionTitle, @NonNull TextView tvTitleGoogle, @NonNull View view) {
        this.rootView = rootView;
        this.btn = btn;
        this.btnAceptar = btnAceptar;
        this.consActionBar = consActionBar;
        this.editTextEmail = editTextEmail;
        this.ivGoogle = ivGoogle;
        this.relActionBack = relActionBack;
        this.root = root;
        this.scroll = scroll;
        this.shadow = shadow;
        this.signInButtonGoogle = signInButtonGoogle;
        this.textView3 = textView3;
        this.textView4 = textView4;
        this.tvActionOmitir = tvActionOmitir;
        this.tvActionTitle = tvActionTitle;
        this.tvTitleGoogle = tvTitleGoogle;
        this.view = view;
    }

    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Inflates without a parent, so the root's layout attributes have no parent to be turned into
     * params; the caller places getRoot() itself.
     */
    @NonNull
    public static ActivityRegisterEmailBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflates with attach set to false so the returned view is the layout root, then adds it with
     * addView only on request; parent must be non-null when attachToParent is true.
     */
    @NonNull
    public static ActivityRegisterEmailBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_register_email, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityRegisterEmailBinding bind(@NonNull View rootView) {
        // Holds the ID being looked up, so after an early exit it names the view that was not
        // found.
        int id;
        // Every lookup that returns null breaks out of this labeled block; only when all succeed
        // is an instance returned. With several views missing, only the first in this order is
        // reported, and a view of the wrong class fails with ClassCastException at its assignment.
        missingId: {
            id = R.id.btn;
            AppCompatButton btn = ViewBindings.findChildViewById(rootView, id);
            if (btn == null) {
                break missingId;
            }

            id = R.id.btnAceptar;
            Button btnAceptar = ViewBindings.findChildViewById(rootView, id);
            if (btnAceptar == null) {
                break missingId;
            }

            id = R.id.consActionBar;
            ConstraintLayout consActionBar = ViewBindings.findChildViewById(rootView, id);
            if (consActionBar == null) {
                break missingId;
            }

            id = R.id.editTextEmail;
            EditText editTextEmail = ViewBindings.findChildViewById(rootView, id);
            if (editTextEmail == null) {
                break missingId;
            }

            id = R.id.ivGoogle;
            AppCompatImageView ivGoogle = ViewBindings.findChildViewById(rootView, id);
            if (ivGoogle == null) {
                break missingId;
            }

            id = R.id.relActionBack;
            RelativeLayout relActionBack = ViewBindings.findChildViewById(rootView, id);
            if (relActionBack == null) {
                break missingId;
            }

            // Needs no null check because it is the argument itself; the cast fails with
            // ClassCastException if the layout root is not a ConstraintLayout.
            ConstraintLayout root = (ConstraintLayout) rootView;

            id = R.id.scroll;
            ScrollView scroll = ViewBindings.findChildViewById(rootView, id);
            if (scroll == null) {
                break missingId;
            }

            id = R.id.shadow;
            View shadow = ViewBindings.findChildViewById(rootView, id);
            if (shadow == null) {
                break missingId;
            }

            id = R.id.sign_in_button_google;
            ConstraintLayout signInButtonGoogle = ViewBindings.findChildViewById(rootView, id);
            if (signInButtonGoogle == null) {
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

            id = R.id.tvActionOmitir;
            TextView tvActionOmitir = ViewBindings.findChildViewById(rootView, id);
            if (tvActionOmitir == null) {
                break missingId;
            }

            id = R.id.tvActionTitle;
            TextView tvActionTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvActionTitle == null) {
                break missingId;
            }

            id = R.id.tvTitleGoogle;
            TextView tvTitleGoogle = ViewBindings.findChildViewById(rootView, id);
            if (tvTitleGoogle == null) {
                break missingId;
            }

            id = R.id.view;
            View view = ViewBindings.findChildViewById(rootView, id);
            if (view == null) {
                break missingId;
            }

            // The first argument and root are the same cast rootView, so the private rootView
            // field and the public root field always agree.
            return new ActivityRegisterEmailBinding((ConstraintLayout) rootView, btn, btnAceptar,
                    consActionBar, editTextEmail, ivGoogle, relActionBack, root, scroll, shadow,
                    signInButtonGoogle, textView3, textView4, tvActionOmitir, tvActionTitle,
                    tvTitleGoogle, view);
        }
        // For example, a layout without editTextEmail yields "Missing required view with ID:
        // com.lorsalix.apparcaya:id/editTextEmail".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
