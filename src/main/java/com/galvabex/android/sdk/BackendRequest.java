package com.galvabex.android.sdk;

import com.galvabex.android.sdk.iabutil.IabResult;
import com.galvabex.android.sdk.iabutil.Purchase;
import com.galvabex.android.sdk.internal.Http;

import org.json.JSONObject;

// The steps the AsyncTasks share: a backend call and the commit+consume of a Google purchase.
final class BackendRequest {
	interface Answer {
		Object read(JSONObject answer) throws Exception;
	}

	// POSTs body to url; an answer whose "errorCode" is present and not "0" throws its "errorInfo".
	static JSONObject post(Object url, Object body) throws Exception {
		JSONObject answer = new JSONObject(Http.http_post((String) url, (String) body));
		String code = answer.optString("errorCode", "0");
		if (!"0".equals(code)) {
			throw new Exception(answer.optString("errorInfo", "errorCode " + code));
		}
		return answer;
	}

	// POSTs params[0] (url) with params[1] (body), then sends `what` with Result(0, "Success!", read(answer)), or Result(2, message, null).
	static void call(FireflyService service, int what, Object[] params, Answer read) {
		Result result;
		try {
			result = new Result(0, "Success!", read.read(post(params[0], params[1])));
		} catch (Exception e) {
			result = new Result(2, e.getMessage() != null ? e.getMessage() : e.toString(), null);
		}
		service.uiHandler.sendMessage(service.uiHandler.obtainMessage(what, result));
	}

	// CommitGoogleIAB, and when it answers "true" consume at the billing service; true when both succeed. Background thread only.
	static boolean commitAndConsume(FireflyService service, String url, Purchase purchase) {
		try {
			if (!"true".equals(service.CommitGoogleIAB(url, purchase))) {
				return false;
			}
			IabResult result = service.mHelper.consume(purchase);
			if (result.isSuccess()) {
				return true;
			}
			PassportLog.debug("BackendRequest", "consume failed: " + result);
		} catch (Exception e) {
			PassportLog.debug("BackendRequest", "consume failed: " + e);
		}
		return false;
	}
}
