/*
 * Wraps a method name and its params object into one JSON object under the keys "method" and
 * "params".
 */
package com.galvabex.android.sdk.android;

import org.json.JSONException;
import org.json.JSONObject;

public class JsonUtils {
	public static JSONObject getRequestJSON(String method, JSONObject params) throws JSONException {
		return new JSONObject().put("method", method).put("params", params);
	}
}
