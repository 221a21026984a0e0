// Stand-in for the Facebook SDK's FacebookException: the base of the stand-in's errors.
package com.facebook;

public class FacebookException extends RuntimeException {
	public FacebookException(String message) { super(message); }
}
