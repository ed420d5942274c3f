package com.lorsalix.apparcaya.recursos;

import android.app.Activity;
import android.view.View;

import com.lorsalix.apparcaya.components.base.ActionBarActivity;

import java.lang.ref.WeakReference;

/**
 * Shows the screen's progress spinner when clustering the map's markers takes longer than a
 * moment (the map posts it with a delay and removes it when clustering ends).
 */
public class DelayedIndeterminateProgressBarRunnable implements Runnable {

	private final WeakReference<Activity> activityRef;

	public DelayedIndeterminateProgressBarRunnable(Activity activity) {
		this.activityRef = new WeakReference<>(activity);
	}

	@Override
	public void run() {
		Activity activity = activityRef.get();
		if (activity instanceof ActionBarActivity) {
			((ActionBarActivity) activity).setActionProgressVisibility(View.VISIBLE);
		}
	}
}
