/*
 * Holds direct references to the views of the activity_register_password layout, so callers use
 * fields instead of repeated ID lookups. inflate builds the tree from that layout and passes its
 * root to bind; bind can also be called on an existing tree. bind checks each required ID in a
 * fixed order and either returns an instance in which every field is set or throws naming the
 * first view it could not find. The references are final and stay bound to one tree for the life
 * of the instance.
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
import androidx.appcompat.widget.AppCompatImageView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsalix.apparcaya.R;

public final class ActivityRegisterPasswordBinding implements ViewBinding {
    /**
     * Root of the inflated tree, returned by getRoot; bind casts the view it receives to
     * ConstraintLayout, so the layout's top-level element must be one.
     */
    @NonNull
    private final ConstraintLayout rootView;

    @NonNull
    public final Button btnAceptar;

    @NonNull
    public final ConstraintLayout consActionBar;

    @NonNull
    public final EditText editTextPass;

    @NonNull
    public final AppCompatImageView imageView6;

    @NonNull
    public final RelativeLayout relActionBack;

    @NonNull
    public final ScrollView scrollView;

    @NonNull
    public final View shadow;

    @NonNull
    public final TextView textView3;

    @NonNull
    public final TextView textView4;

    @NonNull
    public final TextView tvActionOmitir;

    @NonNull
    public final TextView tvActionTitle;

    @NonNull
    public final TextView tvEmail;

    @NonNull
    public final TextView tvOlvidadoContraseA;

    @NonNull
    public final View view;

    /**
     * Private, so instances come only from bind once every lookup has succeeded; the references
     * are stored as given.
     */
    private ActivityRegisterPasswordBinding(@NonNull ConstraintLayout rootView,
            @NonNull Button btnAceptar, @NonNull ConstraintLayout consActionBar,
            @NonNull EditText editTextPass, @NonNull AppCompatImageView imageView6,
            @NonNull RelativeLayout relActionBack, @NonNull ScrollView scrollView,
            @NonNull View shadow, @NonNull TextView textView3, @NonNull TextView textView4,
            @NonNull TextView tvActionOmitir, @NonNull TextView tvActionTitle,
            @NonNull TextView tvEmail, @NonNull TextView tvOlvidadoContraseA, @NonNull View view) {
        this.rootView = rootView;
        this.btnAceptar = btnAceptar;
        this.consActionBar = consActionBar;
        this.editTextPass = editTextPass;
        this.imageView6 = imageView6;
        this.relActionBack = relActionBack;
        this.scrollView = scrollView;
        this.shadow = shadow;
        this.textView3 = textView3;
        this.textView4 = textView4;
        this.tvActionOmitir = tvActionOmitir;
        this.tvActionTitle = tvActionTitle;
        this.tvEmail = tvEmail;
        this.tvOlvidadoContraseA = tvOlvidadoContraseA;
        this.view = view;
    }

    /**
     * Returns the same object bind received, typed as ConstraintLayout.
     */
    @Override
    @NonNull
    public ConstraintLayout getRoot() {
        return rootView;
    }

    /**
     * Same as the three-argument form with no parent and no attaching; the root's layout
     * attributes then have no parent to produce params, so the caller places the view.
     */
    @NonNull
    public static ActivityRegisterPasswordBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Always inflates without attaching so that the layout root, not the parent, is returned and
     * bound; attachToParent then adds it with addView, which requires a non-null parent.
     */
    @NonNull
    public static ActivityRegisterPasswordBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_register_password, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityRegisterPasswordBinding bind(@NonNull View rootView) {
        // Tracks the ID of the current lookup, so after an early exit it names the view that was
        // absent.
        int id;
        // A null result from any lookup breaks out of this labeled block to the error path; the
        // instance is built only if every lookup succeeds. Only the first missing view in this
        // order is reported, and a view of the wrong class fails with ClassCastException at its
        // assignment.
        missingId: {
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

            id = R.id.editTextPass;
            EditText editTextPass = ViewBindings.findChildViewById(rootView, id);
            if (editTextPass == null) {
                break missingId;
            }

            id = R.id.imageView6;
            AppCompatImageView imageView6 = ViewBindings.findChildViewById(rootView, id);
            if (imageView6 == null) {
                break missingId;
            }

            id = R.id.relActionBack;
            RelativeLayout relActionBack = ViewBindings.findChildViewById(rootView, id);
            if (relActionBack == null) {
                break missingId;
            }

            id = R.id.scrollView;
            ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
            if (scrollView == null) {
                break missingId;
            }

            id = R.id.shadow;
            View shadow = ViewBindings.findChildViewById(rootView, id);
            if (shadow == null) {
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

            id = R.id.tvEmail;
            TextView tvEmail = ViewBindings.findChildViewById(rootView, id);
            if (tvEmail == null) {
                break missingId;
            }

            // The field name and the resource ID are spelled differently here; an error for this
            // view reports the resource name from the ID, not the field name.
            id = R.id.tvOlvidadoContraseña;
            TextView tvOlvidadoContraseA = ViewBindings.findChildViewById(rootView, id);
            if (tvOlvidadoContraseA == null) {
                break missingId;
            }

            id = R.id.view;
            View view = ViewBindings.findChildViewById(rootView, id);
            if (view == null) {
                break missingId;
            }

            // The cast of rootView comes after all lookups, so a layout whose root is not a
            // ConstraintLayout fails here with ClassCastException.
            return new ActivityRegisterPasswordBinding((ConstraintLayout) rootView, btnAceptar,
                    consActionBar, editTextPass, imageView6, relActionBack, scrollView, shadow,
                    textView3, textView4, tvActionOmitir, tvActionTitle, tvEmail,
                    tvOlvidadoContraseA, view);
        }
        // Converts the numeric ID to its full name; for example, a layout without editTextPass
        // produces "Missing required view with ID: com.lorsalix.apparcaya:id/editTextPass".
        String missingId = rootView.getResources().getResourceName(id);
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
