/*
 * A null-safe emptiness test: true for null or a zero-length string.
 */
package com.galvabex.android.sdk.android;

public class StringUtils {
	public static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
