// Stand-in for the Helpshift SDK: the FAQ screen is an ACTION_VIEW intent for https://<installed domain>/faq.
package com.helpshift;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;

public class Helpshift {
	private static String domain;

	public static void install(Application app, String apiKey, String domain, String appId) { Helpshift.domain = domain; }

	public static void showFAQs(Activity activity) {
		if (domain != null) activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://" + domain + "/faq")));
	}
}
