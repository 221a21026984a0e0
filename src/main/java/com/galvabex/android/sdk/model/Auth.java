/*
 * Sign-in request details: username, third-party id and token, and the link flag are fixed at
 * construction. Callback and authType have setters that return this, so calls can be chained.
 */
package com.galvabex.android.sdk.model;

import com.galvabex.android.sdk.internal.AuthType;

public class Auth {
	boolean callback;
	final boolean linkAction;
	final String username;
	final String thirdUserId;
	final String thirdAccessToken;
	AuthType authType;

	// the password is not kept: no caller reads it
	public Auth(boolean isCallback, boolean isLinkAction, String username, String password, String thirdUserId,
			String thirdAccessToken, AuthType authType) {
		this.callback = isCallback;
		this.linkAction = isLinkAction;
		this.username = username;
		this.thirdUserId = thirdUserId;
		this.thirdAccessToken = thirdAccessToken;
		this.authType = authType;
	}

	public boolean isCallback() { return callback; }

	public boolean isLinkAction() { return linkAction; }

	public String getUsername() { return username; }

	public String getThirdUserId() { return thirdUserId; }

	public String getThirdAccessToken() { return thirdAccessToken; }

	public AuthType getAuthType() { return authType; }

	/**
	 * Chaining example: auth.setAuthType(AuthType.Guest).setCallback(false) changes both fields on
	 * the same object.
	 */
	public Auth setAuthType(AuthType authType) {
		this.authType = authType;
		return this;
	}

	public Auth setCallback(boolean isCallback) {
		this.callback = isCallback;
		return this;
	}
}
