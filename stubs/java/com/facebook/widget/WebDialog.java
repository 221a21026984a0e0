// Stand-in for the Facebook SDK's WebDialog: the requests and feed dialogs, answered at once from the local graph (no web page).
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;
import com.facebook.FacebookException;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Session;
import java.util.Iterator;
import org.json.JSONException;
import org.json.JSONObject;

public class WebDialog {
	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class RequestsDialogBuilder {
		final Session session;
		final Bundle params;
		OnCompleteListener listener;

		public RequestsDialogBuilder(Context context, Session session, Bundle params) { this.session = session; this.params = params; }

		public RequestsDialogBuilder setOnCompleteListener(OnCompleteListener l) { listener = l; return this; }

		public WebDialog build() { return new WebDialog("dialog/apprequests", session, params, listener); }
	}

	public static class FeedDialogBuilder {
		final Session session;
		final Bundle params;
		OnCompleteListener listener;

		public FeedDialogBuilder(Context context, Session session, Bundle params) { this.session = session; this.params = params; }

		public FeedDialogBuilder setOnCompleteListener(OnCompleteListener l) { listener = l; return this; }

		public WebDialog build() { return new WebDialog("dialog/feed", session, params, listener); }
	}

	final Request request;

	WebDialog(String path, Session session, Bundle params, OnCompleteListener l) {
		request = new Request(session, path, params, HttpMethod.POST, r -> {
			if (l == null) return;
			if (r.getError() != null) {
				l.onComplete(null, r.getError());
				return;
			}
			Bundle values = new Bundle();
			try {
				JSONObject o = new JSONObject(r.getRawResponse());
				for (Iterator<String> k = o.keys(); k.hasNext();) {
					String key = k.next();
					values.putString(key, o.getString(key));
				}
			} catch (JSONException e) {
			}
			l.onComplete(values, null);
		});
	}

	/**
	 * No window opens, so the user cannot edit or dismiss anything; the builder's params alone
	 * decide the answer, which arrives via the main looper.
	 */
	public void show() { request.executeAsync(); }
}
