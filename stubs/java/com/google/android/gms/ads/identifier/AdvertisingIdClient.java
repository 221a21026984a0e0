// Stand-in for Google Play services' AdvertisingIdClient: a random id made once per device, kept in SharedPreferences "gms_ads".
package com.google.android.gms.ads.identifier;

import android.content.Context;
import android.content.SharedPreferences;
import java.util.UUID;

public class AdvertisingIdClient {
	public static class Info {
		private final String id;

		Info(String id) { this.id = id; }
		public String getId() { return id; }
	}

	public static synchronized Info getAdvertisingIdInfo(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("gms_ads", Context.MODE_PRIVATE);
		String id = prefs.getString("id", null);
		if (id == null) {
			id = UUID.randomUUID().toString();
			prefs.edit().putString("id", id).commit();
		}
		return new Info(id);
	}
}
