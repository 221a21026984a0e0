/*
 * Runs the config request off the main thread and passes the parsed answer on unchanged.
 * BackendRequest.post has already turned a non-"0" errorCode into a failure Result.
 */
package com.galvabex.android.sdk;

import android.os.AsyncTask;

import org.json.JSONObject;

// GetGameConfigBySName: params (url, body) → message 181 with the remote config JSONObject.
public class AsyncTaskConfig extends AsyncTask<Object, Void, Void> {
	FireflyService service;

	public AsyncTaskConfig(FireflyService service) {
		this.service = service;
	}

	@Override
	protected Void doInBackground(Object... params) {
		BackendRequest.call(service, 181, params, new BackendRequest.Answer() {
			@Override
			public Object read(JSONObject answer) {
				return answer;
			}
		});
		return null;
	}
}
