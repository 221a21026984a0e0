// Stand-in for Google Play services' Scope: an OAuth scope name; the stand-in client grants every scope.
package com.google.android.gms.common.api;

public class Scope {
	public Scope(String uri) {}
}
