/*
 * Reports whether the package com.facebook.katana is installed; any lookup failure counts as not
 * installed.
 */
package com.galvabex.android.sdk.android;

import android.content.Context;

public class ShareUtils {
	public static boolean hasFacebook(Context context) {
		try {
			context.getPackageManager().getPackageInfo("com.facebook.katana", 0);
			return true;
		} catch (Exception e) {
			return false;
		}
	}
}
