// Stand-in for the Facebook SDK's Session: signs in the device's Facebook user (from the accounts file) with the asked permissions.
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

public class Session {
	public interface StatusCallback {
		void call(Session session, SessionState state, Exception exception);
	}

	public static class OpenRequest {
		String[] permissions = {};
		StatusCallback callback;

		public OpenRequest(Activity activity) {}

		public OpenRequest setPermissions(String... permissions) { this.permissions = permissions; return this; }

		public OpenRequest setCallback(StatusCallback callback) { this.callback = callback; return this; }
	}

	public static class NewPermissionsRequest {
		final String[] permissions;
		StatusCallback callback;

		public NewPermissionsRequest(Activity activity, String... permissions) { this.permissions = permissions; }

		public NewPermissionsRequest setCallback(StatusCallback callback) { this.callback = callback; return this; }
	}

	public static class Builder {
		String appId;

		public Builder(Context context) {}

		public Builder setApplicationId(String id) { appId = id; return this; }

		public Session build() { Session s = new Session(null); s.appId = appId; return s; }
	}

	static Session active;
	static int tokens;
	String appId, token;
	SessionState state = SessionState.CREATED;
	final List<String> permissions = new ArrayList<>();

	public Session(Context context) {}

	public static Session getActiveSession() { return active; }

	public static void setActiveSession(Session session) { active = session; }

	public void openForRead(OpenRequest request) { open(request); }

	public void openForPublish(OpenRequest request) { open(request); }

	/**
	 * No login screen or consent step exists: the account comes from the local graph's seed and
	 * every asked permission is granted outright.
	 */
	void open(OpenRequest r) {
		state = SessionState.OPENING;
		Request.post(() -> {
			tell(r.callback, null);
			JSONObject me = Request.me();
			if (me == null) {
				state = SessionState.CLOSED_LOGIN_FAILED;
				tell(r.callback, new FacebookAuthorizationException("No Facebook user on this device"));
				return;
			}
			permissions.clear();
			grant("public_profile");
			grant(r.permissions);
			token = "token-" + me.optString("id") + "-" + (++tokens);
			state = SessionState.OPENED;
			tell(r.callback, null);
		});
	}

	public void requestNewPublishPermissions(NewPermissionsRequest request) { requestNew(request); }

	public void requestNewReadPermissions(NewPermissionsRequest request) { requestNew(request); }

	/**
	 * Permissions are added without any permission dialog; a session that is not open gets no
	 * callback.
	 */
	void requestNew(NewPermissionsRequest r) {
		Request.post(() -> {
			if (!isOpened()) return;
			grant(r.permissions);
			state = SessionState.OPENED_TOKEN_UPDATED;
			tell(r.callback, null);
		});
	}

	void grant(String... asked) {
		for (String p : asked) if (!permissions.contains(p)) permissions.add(p);
	}

	void tell(StatusCallback cb, Exception e) {
		if (cb != null) cb.call(this, state, e);
	}

	public boolean isOpened() { return state == SessionState.OPENED || state == SessionState.OPENED_TOKEN_UPDATED; }

	public boolean isClosed() { return state == SessionState.CLOSED || state == SessionState.CLOSED_LOGIN_FAILED; }

	public SessionState getState() { return state; }

	public String getAccessToken() { return token; }

	public List<String> getPermissions() { return new ArrayList<>(permissions); }

	/**
	 * No callback hears of the close here, while the SDK tells the session's callbacks it is
	 * CLOSED.
	 */
	public void closeAndClearTokenInformation() {
		state = SessionState.CLOSED;
		token = null;
		permissions.clear();
	}

	// No login screen exists here: nothing comes back from one.
	public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) { return false; }

	public String toString() { return "{Session state:" + state + ", appId:" + appId + ", permissions:" + permissions + "}"; }
}
