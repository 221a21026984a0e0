/*
 * Parses a Play Store purchase JSON into fields, keeping the raw string and the signature, and
 * carries separate order fields that the game fills through setters. The copy constructor
 * duplicates both groups, and toString joins them into one line for logs.
 */
package com.galvabex.android.sdk.iabutil;

import org.json.JSONException;
import org.json.JSONObject;

// A Play Store purchase (its JSON and signature) plus the game's order fields that FireflyService sets.
public class Purchase {
	String mItemType, mOrderId, mPackageName, mSku, mDeveloperPayload, mToken, mOriginalJson, mSignature;
	long mPurchaseTime;
	int mPurchaseState;
	String mGName, mServerId, mSource, mUID, mCurrency, mCparam;

	public Purchase() {
	}

	/**
	 * Throws only when the string is not a JSON object; absent keys become "" for strings and 0
	 * for time and state, so getters return empty values rather than null.
	 */
	public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException {
		JSONObject o = new JSONObject(jsonPurchaseInfo);
		mItemType = itemType;
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mSku = o.optString("productId");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		// Stored as received rather than rebuilt from o, so getOriginalJson returns exactly the
		// text that the signature came with.
		mOriginalJson = jsonPurchaseInfo;
		mSignature = signature;
	}

	/**
	 * Copies every field, including the order fields, which the JSON constructor leaves null.
	 */
	public Purchase(Purchase p) {
		mItemType = p.mItemType;
		mOrderId = p.mOrderId;
		mPackageName = p.mPackageName;
		mSku = p.mSku;
		mPurchaseTime = p.mPurchaseTime;
		mPurchaseState = p.mPurchaseState;
		mDeveloperPayload = p.mDeveloperPayload;
		mToken = p.mToken;
		mOriginalJson = p.mOriginalJson;
		mSignature = p.mSignature;
		mGName = p.mGName;
		mServerId = p.mServerId;
		mSource = p.mSource;
		mUID = p.mUID;
		mCurrency = p.mCurrency;
		mCparam = p.mCparam;
	}

	public String getSku() { return mSku; }
	public void setSku(String sku) { mSku = sku; }
	public String getOrderId() { return mOrderId; }
	public String getToken() { return mToken; }
	public String getDeveloperPayload() { return mDeveloperPayload; }
	public String getOriginalJson() { return mOriginalJson; }
	public String getSignature() { return mSignature; }

	public void setmGName(String gName) { mGName = gName; }
	public String getServerId() { return mServerId; }
	public void setServerId(String serverId) { mServerId = serverId; }
	public String getSource() { return mSource; }
	public void setSource(String source) { mSource = source; }
	public String getUID() { return mUID; }
	public void setUID(String uid) { mUID = uid; }
	public String getCurrency() { return mCurrency; }
	public void setCurrency(String currency) { mCurrency = currency; }
	public String getCparam() { return mCparam; }
	public void setCparam(String cparam) { mCparam = cparam; }

	@Override
	public String toString() {
		// The raw JSON and the signature are left out; unset fields print as null, e.g.
		// ",uID:null".
		return "Purchase(" + mItemType + "){orderId:" + mOrderId + ",packageName:" + mPackageName + ",sku:" + mSku
				+ ",purchaseTime:" + mPurchaseTime + ",purchaseState:" + mPurchaseState + ",developerPayload:" + mDeveloperPayload
				+ ",token:" + mToken + ",gName:" + mGName + ",serverId:" + mServerId + ",source:" + mSource + ",uID:" + mUID
				+ ",currency:" + mCurrency + ",cparam:" + mCparam + "}";
	}
}
