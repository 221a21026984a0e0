/*
 * Runs the binding request off the main thread through BackendRequest.call, which posts the Result
 * to service.uiHandler. The answer body is dropped, so a success carries a null object.
 */
package com.galvabex.android.sdk;

import android.os.AsyncTask;

import org.json.JSONObject;

// bindingAccount: params (url, body) → message 1824, success or the backend's errorInfo.
public class AsyncTaskAccountBinding extends AsyncTask<Object, Void, Void> {
	FireflyService service;

	public AsyncTaskAccountBinding(FireflyService service) {
		this.service = service;
	}

	@Override
	protected Void doInBackground(Object... params) {
		BackendRequest.call(service, 1824, params, new BackendRequest.Answer() {
			@Override
			public Object read(JSONObject answer) {
				return null;
			}
		});
		return null;
	}
}
