/*
 * Connects a MyProfileFragment to its layout with ButterKnife helpers. The constructor finds each
 * required view under the source view by id and stores it in the fragment's fields. It also
 * installs debounced click listeners that forward taps to onClickValidate, onClickRecharge and
 * onClickEditarDatos. Call unbind once when the views are no longer used: it clears the fragment's
 * fields and detaches the listeners, and a second call throws.
 */
package com.lorsalix.apparcaya.components.home.MyProfile.MyProfile;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorsalix.apparcaya.R;

public class MyProfileFragment_ViewBinding implements Unbinder {
    /**
     * Set to null by unbind, which is how a repeated unbind is detected.
     */
    private MyProfileFragment target;

    /**
     * These clickable views are kept only so unbind can remove their listeners; the fragment has
     * no field for textView12.
     */
    private View viewTvValidate;
    private View viewTvRecharge;
    private View viewTextView12;

    public MyProfileFragment_ViewBinding(final MyProfileFragment target, View source) {
        this.target = target;

        // findRequiredViewAsType throws if the id is absent under source or the view has another
        // type, so the layout must contain every id bound here.
        target.tvEmail = Utils.findRequiredViewAsType(source, R.id.tvEmail, "field 'tvEmail'", TextView.class);
        target.tvPhone = Utils.findRequiredViewAsType(source, R.id.tvPhone, "field 'tvPhone'", TextView.class);
        target.tvSaldo = Utils.findRequiredViewAsType(source, R.id.tvSaldo, "field 'tvSaldo'", TextView.class);
        target.tvNombre = Utils.findRequiredViewAsType(source, R.id.tvNombre, "field 'tvNombre'", TextView.class);
        target.tvCif = Utils.findRequiredViewAsType(source, R.id.tvCif, "field 'tvCif'", TextView.class);
        target.tvDireccion = Utils.findRequiredViewAsType(source, R.id.tvDireccion, "field 'tvDireccion'", TextView.class);
        target.ivCheck = Utils.findRequiredViewAsType(source, R.id.ivCheck, "field 'ivCheck'", ImageView.class);
        // tvValidate is both a field and a click target, so it is found once, cast for the field,
        // and kept for listener removal.
        View view = Utils.findRequiredView(source, R.id.tvValidate, "field 'tvValidate' and method 'onClickValidate'");
        target.tvValidate = Utils.castView(view, R.id.tvValidate, "field 'tvValidate'", TextView.class);
        viewTvValidate = view;
        // The debouncing listener ignores further clicks until it re-enables itself on the main
        // thread, so a quick double tap calls the handler once.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickValidate();
            }
        });
        target.consProfile = Utils.findRequiredViewAsType(source, R.id.consProfile, "field 'consProfile'", ConstraintLayout.class);
        View view2 = Utils.findRequiredView(source, R.id.tvRecharge, "field 'tvRecharge' and method 'onClickRecharge'");
        target.tvRecharge = Utils.castView(view2, R.id.tvRecharge, "field 'tvRecharge'", TextView.class);
        viewTvRecharge = view2;
        view2.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickRecharge();
            }
        });
        target.view3 = Utils.findRequiredView(source, R.id.view3, "field 'view3'");
        target.tvTitleSaldo = Utils.findRequiredViewAsType(source, R.id.tvTitleSaldo, "field 'tvTitleSaldo'", TextView.class);
        // textView12 is only a click target; the local name view3 is unrelated to the fragment's
        // view3 field bound above.
        View view3 = Utils.findRequiredView(source, R.id.textView12, "method 'onClickEditarDatos'");
        viewTextView12 = view3;
        view3.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickEditarDatos();
            }
        });
    }

    @Override
    public void unbind() {
        MyProfileFragment target = this.target;
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;

            target.tvEmail = null;
            target.tvPhone = null;
            target.tvSaldo = null;
            target.tvNombre = null;
            target.tvCif = null;
            target.tvDireccion = null;
            target.ivCheck = null;
            target.tvValidate = null;
            target.consProfile = null;
            target.tvRecharge = null;
            target.view3 = null;
            target.tvTitleSaldo = null;

            // Removing the listeners drops the anonymous listeners' references to the fragment.
            viewTvValidate.setOnClickListener(null);
            this.viewTvValidate = null;
            viewTvRecharge.setOnClickListener(null);
            this.viewTvRecharge = null;
            viewTextView12.setOnClickListener(null);
            this.viewTextView12 = null;
        }
    }
}
