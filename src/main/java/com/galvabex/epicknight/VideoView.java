/*
 * Stores the activity handed to init in a static field.
 */
package com.galvabex.epicknight;

import android.app.Activity;

public class VideoView {
	static Activity activity;

	public static void init(Activity activity) {
		VideoView.activity = activity;
	}
}
