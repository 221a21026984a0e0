/*
 * The outcome posted to the UI handler: code 0 success, 1 canceled, 2 failure, with a message and
 * an optional payload. Any other code answers false to all three checks.
 */
package com.galvabex.android.sdk;

public class Result {
	final int code;
	final String message;
	final Object object;

	public Result(int code, String message, Object object) {
		this.code = code;
		this.message = message;
		this.object = object;
	}

	public boolean isSuccess() { return code == 0; }

	public boolean isCancell() { return code == 1; }

	public boolean isFailure() { return code == 2; }

	public String getMessage() { return message; }

	public Object getObject() { return object; }

	public String toString() { return "Result(" + code + "): " + message; }
}
