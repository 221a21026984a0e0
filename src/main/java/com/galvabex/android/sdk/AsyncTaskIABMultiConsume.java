/*
 * Commits and consumes a batch of purchases on a background thread, then hands the failures back
 * to the service on the main thread.
 */
package com.galvabex.android.sdk;

import android.os.AsyncTask;

import com.galvabex.android.sdk.iabutil.Purchase;

import java.util.ArrayList;
import java.util.List;

// params (url, List<Purchase>): commits and consumes each; those that fail go to service.mConsumeErrorList.
public class AsyncTaskIABMultiConsume extends AsyncTask<Object, Void, List<Purchase>> {
	FireflyService service;

	public AsyncTaskIABMultiConsume(FireflyService service) {
		this.service = service;
	}

	@Override
	@SuppressWarnings("unchecked")
	protected List<Purchase> doInBackground(Object... params) {
		List<Purchase> failed = new ArrayList<Purchase>();
		// The purchases are tried one after another, so one failure does not stop the rest. An
		// empty list adds nothing.
		for (Purchase purchase : (List<Purchase>) params[1]) {
			if (!BackendRequest.commitAndConsume(service, (String) params[0], purchase)) {
				failed.add(purchase);
			}
		}
		return failed;
	}

	@Override
	protected void onPostExecute(List<Purchase> failed) {
		// onPostExecute runs on the main thread, so the error list is only appended to after every
		// purchase has been tried.
		service.mConsumeErrorList.addAll(failed);
	}
}
