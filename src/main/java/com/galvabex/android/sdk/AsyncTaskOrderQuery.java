package com.galvabex.android.sdk;

import android.os.AsyncTask;

import com.galvabex.android.sdk.model.Billing;

import org.json.JSONObject;

// GetPayMain: params (url, body, Boolean retry, Integer retryTimes, Integer delayMillis, Billing).
// Asks until the order's status is final (5 or 6), then sends 185 with the updated Billing; sends nothing otherwise.
public class AsyncTaskOrderQuery extends AsyncTask<Object, Void, Void> {
	FireflyService service;

	public AsyncTaskOrderQuery(FireflyService service) {
		this.service = service;
	}

	@Override
	protected Void doInBackground(Object... params) {
		int tries = (Boolean) params[2] ? (Integer) params[3] : 1;
		Billing billing = (Billing) params[5];
		for (int i = 0; i < tries; i++) {
			try {
				if (i > 0) {
					Thread.sleep((Integer) params[4]);
				}
				JSONObject answer = BackendRequest.post(params[0], params[1]);
				int status = answer.optInt("status");
				if (status == 5 || status == 6) {
					billing.setStatus(status);
					if (answer.has("payMoney")) {
						billing.setPayMoney(answer.optString("payMoney"));
					}
					service.uiHandler.sendMessage(service.uiHandler.obtainMessage(185, new Result(0, "Success!", billing)));
					return null;
				}
			} catch (InterruptedException e) {
				return null;
			} catch (Exception e) {
				PassportLog.debug("AsyncTaskOrderQuery", "GetPayMain failed: " + e.getMessage());
			}
		}
		return null;
	}
}
