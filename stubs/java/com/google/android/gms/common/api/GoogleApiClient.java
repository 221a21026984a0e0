// Stand-in for Google Play services' GoogleApiClient: connects when the device has a Google account (accounts file named by
// system property "stubs.accounts", key "google"), else fails with a sign-in-required result; callbacks come on the main looper.
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.plus.model.people.Person;
import java.io.File;
import java.io.FileInputStream;
import org.json.JSONObject;

public class GoogleApiClient {
	public interface ConnectionCallbacks {
		void onConnected(Bundle connectionHint);
		void onConnectionSuspended(int cause);
	}

	public interface OnConnectionFailedListener {
		void onConnectionFailed(ConnectionResult result);
	}

	public static class Builder {
		private final GoogleApiClient client = new GoogleApiClient();

		public Builder(Context context) {}
		public Builder addConnectionCallbacks(ConnectionCallbacks c) { client.callbacks = c; return this; }
		public Builder addOnConnectionFailedListener(OnConnectionFailedListener l) { client.failedListener = l; return this; }
		/**
		 * APIs and scopes are ignored, so the client connects the same whatever was added.
		 */
		public Builder addApi(Api api) { return this; }
		public Builder addScope(Scope scope) { return this; }
		public GoogleApiClient build() { return client; }
	}

	private ConnectionCallbacks callbacks;
	private OnConnectionFailedListener failedListener;
	private Person person;

	/**
	 * No account picker appears: the file's google entry is the only account, and without it each
	 * connect fails as sign-in required.
	 */
	public void connect() {
		new Handler(Looper.getMainLooper()).post(() -> {
			person = deviceAccount();
			if (person != null) callbacks.onConnected(null);
			else failedListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED));
		});
	}

	public void disconnect() { person = null; }

	public boolean isConnected() { return person != null; }

	/** The signed-in account (null when not connected); read by Plus.PeopleApi. */
	public Person person() { return person; }

	private static Person deviceAccount() {
		String path = System.getProperty("stubs.accounts");
		if (path == null || !new File(path).isFile()) return null;
		try (FileInputStream in = new FileInputStream(path)) {
			JSONObject g = new JSONObject(new String(in.readAllBytes(), "UTF-8")).optJSONObject("google");
			if (g == null) return null;
			String id = g.optString("id"), name = g.optString("displayName");
			return new Person() {
				public String getId() { return id; }
				public String getDisplayName() { return name; }
				@Override public String toString() { return name + " (" + id + ")"; }
			};
		} catch (Exception e) {
			return null;
		}
	}
}
