/*
 * A single process-wide instance whose tracking and lifecycle calls each only write a debug line
 * through PassportLog. No tracking data is kept or sent, and no state is held beyond the instance
 * itself.
 */
package com.galvabex.android.sdk;

import android.app.Activity;

import com.galvabex.android.sdk.internal.AnalysisType;

public class AnalyticsManager {
	static final String TAG = "AnalyticsManager";
	static AnalyticsManager instance;

	/**
	 * The activity argument is not used. The method is synchronized so that two callers racing on
	 * the first call still share one instance.
	 */
	public static synchronized AnalyticsManager getInstance(Activity activity) {
		if (instance == null) {
			instance = new AnalyticsManager();
		}
		return instance;
	}

	public void doTrack(AnalysisType type) { PassportLog.debug(TAG, "track " + type); }

	public void doTrack(AnalysisType type, double amount) { PassportLog.debug(TAG, "track " + type + " " + amount); }

	public void doPPA(AnalysisType type) { PassportLog.debug(TAG, "ppa " + type); }

	public void onStart(Activity activity) { PassportLog.debug(TAG, "onStart"); }

	public void onResume(Activity activity) { PassportLog.debug(TAG, "onResume"); }

	public void onPause(Activity activity) { PassportLog.debug(TAG, "onPause"); }

	public void onStop(Activity activity) { PassportLog.debug(TAG, "onStop"); }

	public void onDestroy(Activity activity) { PassportLog.debug(TAG, "onDestroy"); }
}
