/*
 * Declares an empty model type with no fields or methods.
 */
package com.galvabex.android.sdk.model;

public class Balance {
}
