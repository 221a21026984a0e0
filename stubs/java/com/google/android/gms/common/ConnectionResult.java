// Stand-in for Google Play services' ConnectionResult: a status code; sign-in-required has a resolution (the sign-in screen).
package com.google.android.gms.common;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;

public class ConnectionResult {
	public static final int SUCCESS = 0;
	public static final int SIGN_IN_REQUIRED = 4;
	private final int code;

	public ConnectionResult(int code) { this.code = code; }

	public boolean hasResolution() { return code == SIGN_IN_REQUIRED; }

	public void startResolutionForResult(Activity activity, int requestCode) throws IntentSender.SendIntentException {
		activity.startActivityForResult(new Intent("com.google.android.gms.SIGN_IN"), requestCode);
	}

	@Override
	public String toString() { return "ConnectionResult(" + code + ")"; }
}
