/*
 * Runs the order request off the main thread through BackendRequest.call, which posts the Billing
 * or a failure Result to service.uiHandler.
 */
package com.galvabex.android.sdk;

import android.os.AsyncTask;

import com.galvabex.android.sdk.internal.BillType;
import com.galvabex.android.sdk.model.Billing;

import org.json.JSONObject;

// GetPayProductConfig: params (url, body, serverId, gameRoleId, productId, extraData) → message 185 with the opened order's Billing.
public class AsyncTaskBillCenter extends AsyncTask<Object, Void, Void> {
	FireflyService service;

	public AsyncTaskBillCenter(FireflyService service) {
		this.service = service;
	}

	@Override
	protected Void doInBackground(Object... params) {
		BackendRequest.call(service, 185, params, new BackendRequest.Answer() {
			@Override
			public Object read(JSONObject answer) throws Exception {
				// params[2] to params[5] must be Strings. The casts run inside read, so a wrong
				// type gives a failure Result instead of an uncaught crash.
				Billing billing = new Billing((String) params[2], (String) params[3], (String) params[4], (String) params[5],
						BillType.BillCenter);
				billing.setOrderId(answer.optString("orderId"));
				// A missing "payMoney" gives "", and a missing "status" gives 0.
				billing.setPayMoney(answer.optString("payMoney"));
				billing.setStatus(answer.optInt("status"));
				return billing;
			}
		});
		return null;
	}
}
