/*
 * Keys for SDK settings, plus a loader for the bundled config asset.
 */
package com.galvabex.android.sdk.internal;

import android.content.Context;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public enum Config {
	APP_ID, APP_RELEASE_CHANNEL, VERSION, BASE_URI, AUTH_BASE_URI, BILL_BASE_URI, CONFIG_SOURCE, MODE_DEBUG, LOCALE, CLIENT,
	UDID, IMEI, IMSI, CP_ID, DEFAULT_ACCOUNT, GOOGLE_CURRENCY, APP_CURRENCIES, APP_CDN_PATH, FACEBOOK_APP_ID, FACEBOOK_APP_LINK,
	FACEBOOK_LOGIN_ENABLED, FACEBOOK_SHARE_ENABLED, GOOGLE_LOGIN_ENABLED, GOOGLE_PLAY_GAME_ENABLED, GOOGLE_PLAY_IAB_ENABLED,
	GOOGLE_PLAY_IAB_RSA_KEY;

	public static JSONObject read_config(Context context) throws Exception {
		// Reads the asset galvabex/config.json as UTF-8; a missing asset or malformed JSON is
		// thrown to the caller, and the stream is closed either way.
		try (InputStream in = context.getAssets().open("galvabex/config.json")) {
			return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
	}
}
