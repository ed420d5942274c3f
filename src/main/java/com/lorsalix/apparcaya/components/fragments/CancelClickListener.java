/*
 * Dialog negative-button handler that hides the action-bar progress indicator of the given map
 * fragment's host, when that host is an ActionBarActivity, and then cancels the dialog.
 */
package com.lorsalix.apparcaya.components.fragments;

import android.content.DialogInterface;
import android.view.View;

import com.lorsalix.apparcaya.components.base.ActionBarActivity;

class CancelClickListener implements DialogInterface.OnClickListener {
    final FragmentMapa mapa;

    CancelClickListener(FragmentMapa mapa) {
        this.mapa = mapa;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {

        if (mapa.getActivity() != null && mapa.getActivity() instanceof ActionBarActivity) {
            ((ActionBarActivity) mapa.getActivity()).setActionProgressVisibility(View.GONE);
        }

        dialog.cancel();
    }
}
