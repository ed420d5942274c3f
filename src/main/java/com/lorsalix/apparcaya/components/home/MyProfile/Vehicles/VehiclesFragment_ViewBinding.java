/*
 * Binds the fragment's tvNoVehicles field to the view with that id in the inflated layout, failing
 * if the view is absent, and sets it back to null on unbind.
 */
package com.lorsalix.apparcaya.components.home.MyProfile.Vehicles;

import android.view.View;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.lorsalix.apparcaya.R;

public class VehiclesFragment_ViewBinding implements Unbinder {
    private VehiclesFragment target;

    public VehiclesFragment_ViewBinding(VehiclesFragment target, View source) {
        this.target = target;

        target.tvNoVehicles = Utils.findRequiredViewAsType(source, R.id.tvNoVehicles, "field 'tvNoVehicles'", TextView.class);
    }

    @Override
    public void unbind() {
        VehiclesFragment target = this.target;
        // A second unbind throws, because the first one clears target.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.tvNoVehicles = null;
    }
}
