// Stand-in for Google Play services' GooglePlayServicesUtil: services are always available on this device.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;

public class GooglePlayServicesUtil {
	public static int isGooglePlayServicesAvailable(Context context) { return ConnectionResult.SUCCESS; }

	public static boolean isUserRecoverableError(int code) { return code == ConnectionResult.SIGN_IN_REQUIRED; }

	public static Dialog getErrorDialog(int code, Activity activity, int requestCode) {
		return new AlertDialog.Builder(activity).setMessage("Google Play services error " + code).create();
	}
}
