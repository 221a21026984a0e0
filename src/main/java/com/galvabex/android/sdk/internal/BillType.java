/*
 * Payment routes for a Billing; Billing.toString writes the chosen constant's name as billType.
 */
package com.galvabex.android.sdk.internal;

public enum BillType { GoogleIAB, BillCenter }
