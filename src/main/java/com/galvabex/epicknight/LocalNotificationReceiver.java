/*
 * Posts a system notification when its broadcast arrives. The title is the app's label, the text
 * is the intent's message extra, and the id is its notification_id extra.
 */
package com.galvabex.epicknight;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;

public class LocalNotificationReceiver extends BroadcastReceiver {
	@SuppressWarnings("deprecation")
	@Override
	public void onReceive(Context context, Intent intent) {
		ApplicationInfo info = context.getApplicationInfo();
		Notification n = new Notification.Builder(context)
				.setContentTitle(context.getPackageManager().getApplicationLabel(info))
				.setContentText(intent.getStringExtra("message"))
				.setSmallIcon(info.icon != 0 ? info.icon : android.R.drawable.sym_def_app_icon)
				.setAutoCancel(true)
				.build();
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// A missing id extra means 0; posting again under an id replaces that notification.
		nm.notify(intent.getIntExtra("notification_id", 0), n);
	}
}
