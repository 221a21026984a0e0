/*
 * Runs the lookup off the main thread through BackendRequest.call, which posts the list or a
 * failure Result to service.uiHandler.
 */
package com.galvabex.android.sdk;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// findBindingAccount: params (url, body) → message 1823 with the bound login types (List<Integer>).
public class AsyncTaskAccountBindingFind extends AsyncTask<Object, Void, Void> {
	FireflyService service;

	public AsyncTaskAccountBindingFind(FireflyService service) {
		this.service = service;
	}

	@Override
	protected Void doInBackground(Object... params) {
		BackendRequest.call(service, 1823, params, new BackendRequest.Answer() {
			@Override
			public Object read(JSONObject answer) throws Exception {
				List<Integer> loginTypes = new ArrayList<Integer>();
				JSONArray array = answer.optJSONArray("loginTypes");
				// A missing "loginTypes" array yields an empty list. A non-integer element makes
				// getInt throw, and BackendRequest.call turns that into a code 2 Result.
				for (int i = 0; array != null && i < array.length(); i++) {
					loginTypes.add(array.getInt(i));
				}
				return loginTypes;
			}
		});
		return null;
	}
}
