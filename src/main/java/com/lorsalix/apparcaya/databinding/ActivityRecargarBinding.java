/*
 * Holds direct references to the views of the activity_recargar layout, so callers reach each
 * widget through a field instead of looking it up by ID at each use. An instance comes from one of
 * the two inflate methods, which build the layout tree and pass its root to bind, or from calling
 * bind on a tree already built from that layout. bind looks up every required view in a fixed
 * order and either returns an instance with every field set or throws, so no field is null on an
 * instance that exists. The instance is immutable after construction and keeps the same view
 * objects for its whole life.
 */
package com.lorsalix.apparcaya.databinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBinding;
import androidx.viewbinding.ViewBindings;

import com.lorsalix.apparcaya.R;
import com.lorsalix.apparcaya.vista.SeekArc;

public final class ActivityRecargarBinding implements ViewBinding {
    /**
     * Root of the inflated tree, exposed only through getRoot; bind casts the view it receives to
     * RelativeLayout, so the layout's top-level element must be one.
     */
    @NonNull
    private final RelativeLayout rootView;

    @NonNull
    public final LinearLayout MdpParams2;

    @NonNull
    public final LinearLayout MdpParams2Ly;

    @NonNull
    public final RelativeLayout abMensaje;

    @NonNull
    public final TextView abMensajetv;

    @NonNull
    public final Button aceptar;

    @NonNull
    public final LinearLayout confirmarGuardadoVehiculoLl;

    @NonNull
    public final ConstraintLayout consActionBar;

    @NonNull
    public final CheckBox guardarmdpChbx;

    @NonNull
    public final TextView importe;

    @NonNull
    public final RelativeLayout mdpsecondaryLy;

    @NonNull
    public final TextView mdpsecondarysp;

    @NonNull
    public final RelativeLayout relActionBack;

    @NonNull
    public final RelativeLayout relActionSignOut;

    @NonNull
    public final ScrollView scrollview;

    /**
     * Declared with the app's own SeekArc class, so the view carrying this ID must be an instance
     * of that class, not merely any View.
     */
    @NonNull
    public final SeekArc seekArc;

    @NonNull
    public final View shadow;

    @NonNull
    public final TextView tvActionTitle;

    @NonNull
    public final View view;

    @NonNull
    public final TextView wheelSpinnerMaxTv;

    @NonNull
    public final TextView wheelSpinnerMinTv;

    @NonNull
    public final LinearLayout wheelView;

    /**
     * Private, so instances come only from bind, which has already checked every argument for
     * null; the constructor stores the references without checking them again.
     */
    private ActivityRecargarBinding(@NonNull RelativeLayout rootView, @NonNull LinearLayout MdpParams2,
            @NonNull LinearLayout MdpParams2Ly, @NonNull RelativeLayout abMensaje,
            @NonNull TextView abMensajetv, @NonNull Button aceptar,
            @NonNull LinearLayout confirmarGuardadoVehiculoLl, @NonNull ConstraintLayout consActionBar,
            @NonNull CheckBox guardarmdpChbx, @NonNull TextView importe,
            @NonNull RelativeLayout mdpsecondaryLy, @NonNull TextView mdpsecondarysp,
            @NonNull RelativeLayout relActionBack, @NonNull RelativeLayout relActionSignOut,
            @NonNull ScrollView scrollview, @NonNull SeekArc seekArc, @NonNull View shadow,
            @NonNull TextView tvActionTitle, @NonNull View view, @NonNull TextView wheelSpinnerMaxTv,
            @NonNull TextView wheelSpinnerMinTv, @NonNull LinearLayout wheelView) {
        this.rootView = rootView;
        this.MdpParams2 = MdpParams2;
        this.MdpParams2Ly = MdpParams2Ly;
        this.abMensaje = abMensaje;
        this.abMensajetv = abMensajetv;
        this.aceptar = aceptar;
        this.confirmarGuardadoVehiculoLl = confirmarGuardadoVehiculoLl;
        this.consActionBar = consActionBar;
        this.guardarmdpChbx = guardarmdpChbx;
        this.importe = importe;
        this.mdpsecondaryLy = mdpsecondaryLy;
        this.mdpsecondarysp = mdpsecondarysp;
        this.relActionBack = relActionBack;
        this.relActionSignOut = relActionSignOut;
        this.scrollview = scrollview;
        this.seekArc = seekArc;
        this.shadow = shadow;
        this.tvActionTitle = tvActionTitle;
        this.view = view;
        this.wheelSpinnerMaxTv = wheelSpinnerMaxTv;
        this.wheelSpinnerMinTv = wheelSpinnerMinTv;
        this.wheelView = wheelView;
    }

    /**
     * Returns the same object bind received, typed as RelativeLayout rather than plain View.
     */
    @Override
    @NonNull
    public RelativeLayout getRoot() {
        return rootView;
    }

    /**
     * Passes no parent, so LayoutInflater has no parent to build layout params from and the root's
     * layout attributes are not applied; the caller decides where getRoot() is placed.
     */
    @NonNull
    public static ActivityRecargarBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, null, false);
    }

    /**
     * Inflation always passes false for attaching, so LayoutInflater returns the layout's own root
     * and not the parent, which is what bind needs. Passing parent still lets the root's layout
     * attributes be turned into params for that parent. When attachToParent is true, the root is
     * added with addView afterwards, so parent must then be non-null.
     */
    @NonNull
    public static ActivityRecargarBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup parent, boolean attachToParent) {
        View root = inflater.inflate(R.layout.activity_recargar, parent, false);
        if (attachToParent) {
            parent.addView(root);
        }
        return bind(root);
    }

    @NonNull
    public static ActivityRecargarBinding bind(@NonNull View rootView) {
        // Set before each lookup, so when the block is left early it still holds the ID of the
        // view that was not found.
        int id;
        // Each failed lookup breaks out of this labeled block to the error path below; only
        // reaching its end returns an instance. Lookups run in a fixed order, so if several views
        // are missing only the first one in this order is reported. Each result is also cast to
        // its declared type, so a view with the right ID but the wrong class fails with
        // ClassCastException rather than the missing-view error.
        missingId: {
            id = R.id.MdpParams2;
            LinearLayout MdpParams2 = ViewBindings.findChildViewById(rootView, id);
            if (MdpParams2 == null) {
                break missingId;
            }

            id = R.id.MdpParams2_ly;
            LinearLayout MdpParams2Ly = ViewBindings.findChildViewById(rootView, id);
            if (MdpParams2Ly == null) {
                break missingId;
            }

            id = R.id.ab_mensaje;
            RelativeLayout abMensaje = ViewBindings.findChildViewById(rootView, id);
            if (abMensaje == null) {
                break missingId;
            }

            id = R.id.ab_mensajetv;
            TextView abMensajetv = ViewBindings.findChildViewById(rootView, id);
            if (abMensajetv == null) {
                break missingId;
            }

            id = R.id.aceptar;
            Button aceptar = ViewBindings.findChildViewById(rootView, id);
            if (aceptar == null) {
                break missingId;
            }

            id = R.id.confirmar_guardado_vehiculo_ll;
            LinearLayout confirmarGuardadoVehiculoLl = ViewBindings.findChildViewById(rootView, id);
            if (confirmarGuardadoVehiculoLl == null) {
                break missingId;
            }

            id = R.id.consActionBar;
            ConstraintLayout consActionBar = ViewBindings.findChildViewById(rootView, id);
            if (consActionBar == null) {
                break missingId;
            }

            id = R.id.guardarmdp_chbx;
            CheckBox guardarmdpChbx = ViewBindings.findChildViewById(rootView, id);
            if (guardarmdpChbx == null) {
                break missingId;
            }

            id = R.id.importe;
            TextView importe = ViewBindings.findChildViewById(rootView, id);
            if (importe == null) {
                break missingId;
            }

            id = R.id.mdpsecondary_ly;
            RelativeLayout mdpsecondaryLy = ViewBindings.findChildViewById(rootView, id);
            if (mdpsecondaryLy == null) {
                break missingId;
            }

            id = R.id.mdpsecondarysp;
            TextView mdpsecondarysp = ViewBindings.findChildViewById(rootView, id);
            if (mdpsecondarysp == null) {
                break missingId;
            }

            id = R.id.relActionBack;
            RelativeLayout relActionBack = ViewBindings.findChildViewById(rootView, id);
            if (relActionBack == null) {
                break missingId;
            }

            id = R.id.relActionSignOut;
            RelativeLayout relActionSignOut = ViewBindings.findChildViewById(rootView, id);
            if (relActionSignOut == null) {
                break missingId;
            }

            id = R.id.scrollview;
            ScrollView scrollview = ViewBindings.findChildViewById(rootView, id);
            if (scrollview == null) {
                break missingId;
            }

            id = R.id.seekArc;
            SeekArc seekArc = ViewBindings.findChildViewById(rootView, id);
            if (seekArc == null) {
                break missingId;
            }

            id = R.id.shadow;
            View shadow = ViewBindings.findChildViewById(rootView, id);
            if (shadow == null) {
                break missingId;
            }

            id = R.id.tvActionTitle;
            TextView tvActionTitle = ViewBindings.findChildViewById(rootView, id);
            if (tvActionTitle == null) {
                break missingId;
            }

            // shadow and view are held as plain View, so a view of any class with these IDs is
            // accepted.
            id = R.id.view;
            View view = ViewBindings.findChildViewById(rootView, id);
            if (view == null) {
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

            // The cast of rootView happens only after all lookups succeed, so a layout whose root
            // is not a RelativeLayout fails here with ClassCastException.
            return new ActivityRecargarBinding((RelativeLayout) rootView, MdpParams2, MdpParams2Ly,
                    abMensaje, abMensajetv, aceptar, confirmarGuardadoVehiculoLl, consActionBar,
                    guardarmdpChbx, importe, mdpsecondaryLy, mdpsecondarysp, relActionBack,
                    relActionSignOut, scrollview, seekArc, shadow, tvActionTitle, view,
                    wheelSpinnerMaxTv, wheelSpinnerMinTv, wheelView);
        }
        // Turns the numeric ID into its full resource name; for example, if wheel_view were absent
        // the message would read "Missing required view with ID:
        // com.lorsalix.apparcaya:id/wheel_view".
        String missingId = rootView.getResources().getResourceName(id);
        // Throws instead of returning null, which keeps the @NonNull promise on bind.
        throw new NullPointerException("Missing required view with ID: ".concat(missingId));
    }
}
