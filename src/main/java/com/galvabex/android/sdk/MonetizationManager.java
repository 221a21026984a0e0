/*
 * Keeps one MonetizationManager per activity. initAdColony logs once per instance, and the
 * lifecycle hooks only log.
 */
package com.galvabex.android.sdk;

import android.app.Activity;

public class MonetizationManager {
	static final String TAG = "MonetizationManager";
	static MonetizationManager instance;
	final Activity activity;
	boolean adColonyStarted;

	MonetizationManager(Activity activity) { this.activity = activity; }

	// one per activity, so each new activity starts without ads set up
	public static synchronized MonetizationManager getInstance(Activity activity) {
		if (instance == null || instance.activity != activity) {
			instance = new MonetizationManager(activity);
		}
		return instance;
	}

	public void initAdColony() {
		// The flag makes repeat calls on the same instance do nothing. It is not synchronized, so
		// it is meant for a single thread.
		if (!adColonyStarted) {
			adColonyStarted = true;
			PassportLog.debug(TAG, "initAdColony");
		}
	}

	public void onResume(Activity activity) { PassportLog.debug(TAG, "onResume"); }

	public void onPause() { PassportLog.debug(TAG, "onPause"); }
}
