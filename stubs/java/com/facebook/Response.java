// Stand-in for the Facebook SDK's Response: the raw JSON answer of the local graph, or an error.
package com.facebook;

public class Response {
	final String raw;
	final FacebookException error;

	Response(String raw, FacebookException error) { this.raw = raw; this.error = error; }

	public String getRawResponse() { return raw; }

	public FacebookException getError() { return error; }

	public String toString() { return "{Response: raw=" + raw + ", error=" + error + "}"; }
}
