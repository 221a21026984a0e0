// Stand-in for Google Play services' Plus API: the current person is the connected client's Google account.
package com.google.android.gms.plus;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.plus.model.people.Person;

public class Plus {
	public static final Api API = new Api();

	public static class AccountApi {
		/** Nothing to clear: the device has one account, picked again on the next connect. */
		public static void clearDefaultAccount(GoogleApiClient client) {}
	}

	public static class PeopleApi {
		public static Person getCurrentPerson(GoogleApiClient client) { return client.person(); }
	}
}
