/*
 * Runs sign-in off the main thread through BackendRequest.call. The whole answer is serialised
 * back to text for User.parseUser, and a parse exception becomes a code 2 Result.
 */
package com.galvabex.android.sdk;

import android.os.AsyncTask;

import com.galvabex.android.sdk.model.User;

import org.json.JSONObject;

// startGameJson: params (url, body) → message 182 with the signed-in User.
public class AsyncTaskAuthentication extends AsyncTask<Object, Void, Void> {
	FireflyService service;

	public AsyncTaskAuthentication(FireflyService service) {
		this.service = service;
	}

	@Override
	protected Void doInBackground(Object... params) {
		BackendRequest.call(service, 182, params, new BackendRequest.Answer() {
			@Override
			public Object read(JSONObject answer) throws Exception {
				return User.parseUser(answer.toString());
			}
		});
		return null;
	}
}
