/*
 * Binds the fragment's empty-state text view from the inflated layout and clears it again on
 * unbind. A second unbind throws.
 */
package com.lorsalix.apparcaya.components.home.MyProfile.Mdps;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorsalix.apparcaya.R;

public class MdpsFragment_ViewBinding implements Unbinder {
    private MdpsFragment target;

    public MdpsFragment_ViewBinding(MdpsFragment target, View source) {
        this.target = target;
        // Throws if the layout has no view with id tvNoVehicles or if that view is not a TextView.
        target.tvNoMdps = Utils.findRequiredViewAsType(source, R.id.tvNoVehicles, "field 'tvNoMdps'", TextView.class);
    }

    @Override
    public void unbind() {
        MdpsFragment target = this.target;
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvNoMdps = null;
    }
}
