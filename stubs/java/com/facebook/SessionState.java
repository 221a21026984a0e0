// Stand-in for the Facebook SDK's SessionState: the states a stand-in Session goes through.
package com.facebook;

public enum SessionState { CREATED, OPENING, OPENED, OPENED_TOKEN_UPDATED, CLOSED_LOGIN_FAILED, CLOSED }
