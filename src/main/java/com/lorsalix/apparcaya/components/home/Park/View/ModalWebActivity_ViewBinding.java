/*
 * Links the layout views of ModalWebActivity to its fields and its close button to onClickClose,
 * and undoes both on unbind. Construction looks each view up by id and fails if one is absent or
 * of the wrong type. unbind nulls the fields and the listener and may be called only once.
 */
package com.lorsalix.apparcaya.components.home.Park.View;

import android.view.View;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.lorsalix.apparcaya.R;

public class ModalWebActivity_ViewBinding implements Unbinder {
    private ModalWebActivity target;

    private View abAtrasView;


    /**
     * Binds against the activity window's decor view, so every id is searched in the full view
     * tree.
     */
    public ModalWebActivity_ViewBinding(ModalWebActivity target) {
        this(target, target.getWindow().getDecorView());
    }

    /**
     * Field lookups come first; the click binding keeps the button view so unbind can detach its
     * listener.
     */
    public ModalWebActivity_ViewBinding(final ModalWebActivity target, View source) {
        this.target = target;

        target.webView = Utils.findRequiredViewAsType(source, R.id.webView, "field 'webView'", WebView.class);
        target.pbLoading = Utils.findRequiredViewAsType(source, R.id.pbLoading, "field 'pbLoading'",ProgressBar.class);
        target.actionbar = Utils.findRequiredViewAsType(source, R.id.actionbar, "field 'actionbar'", RelativeLayout.class);

        View view = Utils.findRequiredView(source, R.id.ab_atras, "method 'onClickClose'");
        abAtrasView = view;
        // The debouncing listener drops rapid repeat taps, so onClickClose runs once per quick
        // burst.
        view.setOnClickListener(new DebouncingOnClickListener() {
            @Override
            public void doClick(View p0) {
                target.onClickClose();
            }
        });
    }

    @Override
    public void unbind() {
        ModalWebActivity target = this.target;
        // A second unbind throws, because target is cleared on the first call.
        if (target == null) throw new IllegalStateException("Bindings already cleared.");
        this.target = null;

        target.webView = null;
        target.pbLoading = null;
        target.actionbar = null;

        abAtrasView.setOnClickListener(null);
        abAtrasView = null;
    }
}
