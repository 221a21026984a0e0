/*
 * Stores remote config values in the private preferences file "galvabex_config", keyed by each
 * Config constant's name(). Every value is saved as a string and parsed back on read: booleans
 * through parseBoolean, arrays through JSONArray. Writes go to one shared editor and persist only
 * when commit() runs.
 */
package com.galvabex.android.sdk;

import android.content.Context;
import android.content.SharedPreferences;

import com.galvabex.android.sdk.internal.Config;

import org.json.JSONArray;

public class FireflyPreferences {
	static FireflyPreferences single;
	final Context app;
	final SharedPreferences prefs;
	/**
	 * One editor per instance, so several put calls collect until a single commit() writes them
	 * together.
	 */
	final SharedPreferences.Editor editor;

	FireflyPreferences(Context app) {
		this.app = app;
		prefs = app.getSharedPreferences("galvabex_config", Context.MODE_PRIVATE);
		editor = prefs.edit();
	}

	// one per application context: tests make a new Application each time
	public static synchronized FireflyPreferences single(Context context) {
		Context app = context.getApplicationContext();
		// A new instance opens the same file, so switching application contexts keeps the values
		// already committed.
		if (single == null || single.app != app) {
			single = new FireflyPreferences(app);
		}
		return single;
	}

	/**
	 * String.valueOf stores true as "true" and null as "null".
	 */
	public void put(Config key, Object value) { editor.putString(key.name(), String.valueOf(value)); }

	public void commit() { editor.commit(); }

	public String optString(Config key) { return optString(key, ""); }

	public String optString(Config key, String def) { return prefs.getString(key.name(), def); }

	/**
	 * Only "true", in any letter case, gives true. A missing key reads as "" and gives false.
	 */
	public boolean optBoolean(Config key) { return Boolean.parseBoolean(optString(key)); }

	/**
	 * A missing key reads as "", which JSONArray cannot parse, so the result is null, just as for
	 * malformed text.
	 */
	public JSONArray optJSONArray(Config key) {
		try {
			return new JSONArray(optString(key));
		} catch (Exception e) {
			return null;
		}
	}

	public String getFacebookAppId() { return optString(Config.FACEBOOK_APP_ID); }

	public String getFacebookAppLink() { return optString(Config.FACEBOOK_APP_LINK); }

	public String getAppCDNPath() { return optString(Config.APP_CDN_PATH); }

	public String getGooglePlayIABRSAKey() { return optString(Config.GOOGLE_PLAY_IAB_RSA_KEY); }

	public boolean isFacebookLoginEnabled() { return optBoolean(Config.FACEBOOK_LOGIN_ENABLED); }

	public boolean isFacebookShareEnabled() { return optBoolean(Config.FACEBOOK_SHARE_ENABLED); }

	public boolean isGoogleLoginEnabled() { return optBoolean(Config.GOOGLE_LOGIN_ENABLED); }

	public boolean isGooglePlayIABEnabled() { return optBoolean(Config.GOOGLE_PLAY_IAB_ENABLED); }

	public boolean isGooglePlayGameEnabled() { return optBoolean(Config.GOOGLE_PLAY_GAME_ENABLED); }

	/**
	 * commit() also writes any puts still pending on the shared editor.
	 */
	public void setGooglePlayGameEnabled(boolean enabled) {
		put(Config.GOOGLE_PLAY_GAME_ENABLED, enabled);
		commit();
	}
}
