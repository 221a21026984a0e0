// Stand-in for Google Play services' Plus Person: the signed-in Google account.
package com.google.android.gms.plus.model.people;

public interface Person {
	String getId();
	String getDisplayName();
}
