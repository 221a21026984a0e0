package com.galvabex.android.sdk;

import android.os.AsyncTask;

import com.galvabex.android.sdk.model.User;

// startGameJson: params (url, body) → message 182 with the signed-in User.
public class AsyncTaskAuthentication extends AsyncTask<Object, Void, Void> {
	FireflyService service;

	public AsyncTaskAuthentication(FireflyService service) {
		this.service = service;
	}

	@Override
	protected Void doInBackground(Object... params) {
		BackendRequest.call(service, 182, params, answer -> User.parseUser(answer.toString()));
		return null;
	}
}
