/*
 * Ways an account can sign in; an Auth carries one and can swap it with setAuthType.
 */
package com.galvabex.android.sdk.internal;

public enum AuthType { Guest, Facebook, Google, AuthCenter, ContentProvider }
