// Stand-in for the Facebook SDK's FacebookDialog: the share dialog needs the Facebook app, which this device lacks.
package com.facebook.widget;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import com.facebook.FacebookException;

public class FacebookDialog {
	public enum ShareDialogFeature { SHARE_DIALOG }

	public interface Callback {
		void onError(PendingCall pendingCall, Exception error, Bundle data);

		void onComplete(PendingCall pendingCall, Bundle data);
	}

	public static class PendingCall {
		final Bundle params;

		PendingCall(Bundle params) { this.params = params; }

		public String toString() { return "PendingCall" + params; }
	}

	public static class ShareDialogBuilder {
		final Activity activity;
		final Bundle params = new Bundle();

		public ShareDialogBuilder(Activity activity) { this.activity = activity; }

		public ShareDialogBuilder setName(String v) { return put("name", v); }

		public ShareDialogBuilder setCaption(String v) { return put("caption", v); }

		public ShareDialogBuilder setDescription(String v) { return put("description", v); }

		public ShareDialogBuilder setLink(String v) { return put("link", v); }

		public ShareDialogBuilder setPicture(String v) { return put("picture", v); }

		ShareDialogBuilder put(String key, String v) { params.putString(key, v); return this; }

		public FacebookDialog build() {
			if (!canPresentShareDialog(activity)) throw new FacebookException("The Facebook app is not installed");
			return new FacebookDialog(params);
		}
	}

	final Bundle params;

	FacebookDialog(Bundle params) { this.params = params; }

	/**
	 * The features are ignored; only whether the Facebook app package is installed decides.
	 */
	public static boolean canPresentShareDialog(Context context, ShareDialogFeature... features) {
		try {
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	/**
	 * Nothing is launched, where the SDK starts the Facebook app's share screen and reports back
	 * through onActivityResult.
	 */
	public PendingCall present() { return new PendingCall(params); }
}
