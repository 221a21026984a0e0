// Stand-in for the Facebook SDK's UiLifecycleHelper: keeps the pending share call; no Facebook app answers here.
package com.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import com.facebook.widget.FacebookDialog;

public class UiLifecycleHelper {
	FacebookDialog.PendingCall pendingCall;

	public UiLifecycleHelper(Activity activity, Session.StatusCallback callback) {}

	public void onCreate(Bundle savedInstanceState) {}

	public void onResume() {}

	public void onPause() {}

	public void onSaveInstanceState(Bundle outState) {}

	public void onDestroy() { pendingCall = null; }

	public void onActivityResult(int requestCode, int resultCode, Intent data, FacebookDialog.Callback callback) {}

	public void trackPendingDialogCall(FacebookDialog.PendingCall call) { pendingCall = call; }
}
