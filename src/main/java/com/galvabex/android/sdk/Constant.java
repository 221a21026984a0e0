/*
 * Two shared string keys: "signedData" and "signature".
 */
package com.galvabex.android.sdk;

public class Constant {
	public static final String SIGNED_DATA = "signedData";
	public static final String SIGNATURE = "signature";
}
