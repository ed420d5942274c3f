/*
 * Wires VistaRecargar's back control to onClickBack through ButterKnife, using the window's decor
 * view as the search root when only the activity is given. unbind removes the listener once and
 * throws if called again.
 */
package com.lorsalix.apparcaya.components.home.MyProfile.MyProfile;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorsalix.apparcaya.R;

public class VistaRecargar_ViewBinding implements Unbinder {
    private VistaRecargar target;

    private View viewRelActionBack;

    public VistaRecargar_ViewBinding(VistaRecargar vistaRecargar) {
        this(vistaRecargar, vistaRecargar.getWindow().getDecorView());
    }

    public VistaRecargar_ViewBinding(final VistaRecargar target, View source) {
        this.target = target;

        // Throws if relActionBack is absent from the layout; the view is kept only so unbind can
        // detach its listener.
        View view = Utils.findRequiredView(source, R.id.relActionBack, "method 'onClickBack'");
        viewRelActionBack = view;
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View v) {
                target.onClickBack();
            }
        });
    }

    @Override
    public void unbind() {
        if (target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            target = null;

            viewRelActionBack.setOnClickListener(null);
            viewRelActionBack = null;
        }
    }
}
