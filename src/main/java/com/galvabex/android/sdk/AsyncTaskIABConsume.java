package com.galvabex.android.sdk;

import android.os.AsyncTask;

import com.galvabex.android.sdk.iabutil.Purchase;

// params (url, Purchase, Boolean havenext): commits the purchase to the backend and consumes it; then, if havenext, buys it again.
public class AsyncTaskIABConsume extends AsyncTask<Object, Void, Purchase> {
	FireflyService service;

	public AsyncTaskIABConsume(FireflyService service) {
		this.service = service;
	}

	@Override
	protected Purchase doInBackground(Object... params) {
		Purchase purchase = (Purchase) params[1];
		BackendRequest.commitAndConsume(service, (String) params[0], purchase);
		return (Boolean) params[2] ? purchase : null;
	}

	@Override
	protected void onPostExecute(Purchase next) {
		if (next != null) {
			service.launchPurchaseFlow(next);
		}
	}
}
