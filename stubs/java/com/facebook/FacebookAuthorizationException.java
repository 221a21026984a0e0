// Stand-in for the Facebook SDK's FacebookAuthorizationException: login failed (no Facebook user on this device).
package com.facebook;

public class FacebookAuthorizationException extends FacebookException {
	public FacebookAuthorizationException(String message) { super(message); }
}
