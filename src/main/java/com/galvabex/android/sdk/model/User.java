/*
 * Account data for the signed-in player: parseUser builds a User from backend JSON, and the static
 * current holds the active one, which isAuthSuccess tests for a non-empty ppid.
 */
package com.galvabex.android.sdk.model;

import org.json.JSONException;
import org.json.JSONObject;

public class User {
	/**
	 * Starts as a blank User whose ppid is "", so isAuthSuccess is false until it is replaced or
	 * its ppid is set.
	 */
	public static User current = new User();

	String id = "";
	String ppid = "";
	String loginType = "";
	String thirdId = "";
	String createTime = "";
	boolean newUser;
	String originalJson;

	public static boolean isAuthSuccess() {
		String ppid = current.getPpid();
		return ppid != null && !ppid.isEmpty();
	}

	public static User parseUser(String json) throws JSONException {
		JSONObject o = new JSONObject(json);
		User u = new User();
		u.id = o.optString("id");
		// optString gives "" for a missing key, so an answer without ppid also counts as signed
		// out once it becomes current.
		u.ppid = o.optString("ppid");
		u.loginType = o.optString("loginType");
		u.thirdId = o.optString("thirdId");
		u.createTime = o.optString("createTime");
		u.newUser = o.optBoolean("isNewUser");
		u.originalJson = json;
		return u;
	}

	public String getId() { return id; }

	public void setId(String id) { this.id = id; }

	public String getPpid() { return ppid; }

	public void setPpid(String ppid) { this.ppid = ppid; }

	public String getLoginType() { return loginType; }

	public void setLoginType(String loginType) { this.loginType = loginType; }

	public String getThirdId() { return thirdId; }

	public void setThirdId(String thirdId) { this.thirdId = thirdId; }

	public String getCreateTime() { return createTime; }

	public void setCreateTime(String createTime) { this.createTime = createTime; }

	public boolean isNewUser() { return newUser; }

	public String getOriginalJson() { return originalJson; }

	public String toString() {
		try {
			// Uses the same keys parseUser reads, so the output parses back to the same fields;
			// originalJson is left out.
			return new JSONObject().put("id", id).put("ppid", ppid).put("loginType", loginType).put("thirdId", thirdId)
					.put("createTime", createTime).put("isNewUser", newUser).toString();
		} catch (JSONException e) {
			return "{}";
		}
	}
}
