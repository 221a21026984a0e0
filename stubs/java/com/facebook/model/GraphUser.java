// Stand-in for the Facebook SDK's GraphUser: the signed-in user as the stand-in graph answers it.
package com.facebook.model;

public interface GraphUser {
	String getId();
	String getName();
}
