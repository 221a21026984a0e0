package com.galvabex.android.sdk.iabutil;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.IntentSender;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;

// Google Play Games sign-in helpers.
public class BaseGameUtils {
	// Starts the failure's resolution screen (true), else reconnects or shows the fallback message (false).
	public static boolean resolveConnectionFailure(Activity activity, GoogleApiClient client, ConnectionResult result,
			int requestCode, String fallbackErrorMessage) {
		if (result.hasResolution()) {
			try {
				result.startResolutionForResult(activity, requestCode);
				return true;
			} catch (IntentSender.SendIntentException e) {
				client.connect();
				return false;
			}
		}
		makeSimpleDialog(activity, fallbackErrorMessage).show();
		return false;
	}

	// A message with an OK button (not shown).
	public static Dialog makeSimpleDialog(Activity activity, String text) {
		return new AlertDialog.Builder(activity).setMessage(text).setPositiveButton(android.R.string.ok, null).create();
	}
}
