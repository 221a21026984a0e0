/*
 * A payment order passed between the game, the billing backend and native code. The five-argument
 * constructor holds the game's request, and parseBilling reads a backend answer. The copy
 * constructor and setters combine both, and toString serializes the result as JSON.
 */
package com.galvabex.android.sdk.model;

import com.galvabex.android.sdk.internal.BillType;

import org.json.JSONException;
import org.json.JSONObject;

public class Billing {
	String serverId;
	String gameRoleId;
	String productId;
	String extraData;
	BillType billType;
	String payMoney;
	String orderId;
	int status;
	String iabOrderId;
	String cparam;
	String errorCode;
	String errorInfo;

	public Billing(String serverId, String gameRoleId, String productId, String extraData, BillType billType) {
		this.serverId = serverId;
		this.gameRoleId = gameRoleId;
		this.productId = productId;
		this.extraData = extraData;
		this.billType = billType;
	}

	public Billing(Billing b) {
		// Reuses the five-argument constructor for the request fields, then copies the seven order
		// and error fields.
		this(b.serverId, b.gameRoleId, b.productId, b.extraData, b.billType);
		payMoney = b.payMoney;
		orderId = b.orderId;
		status = b.status;
		iabOrderId = b.iabOrderId;
		cparam = b.cparam;
		errorCode = b.errorCode;
		errorInfo = b.errorInfo;
	}

	// reads a backend answer; absent keys stay null
	public static Billing parseBilling(JSONObject o) {
		// Of the request fields only productId is read, so serverId, gameRoleId, extraData and
		// billType stay null here.
		Billing b = new Billing(null, null, o.optString("productId", null), null, null);
		b.orderId = o.optString("orderId", null);
		b.payMoney = o.optString("payMoney", null);
		// A missing status reads as 0; the BillCenter tests see 0 when an order opens and 5 once
		// it is paid.
		b.status = o.optInt("status", 0);
		b.errorCode = o.optString("errorCode", null);
		b.errorInfo = o.optString("errorInfo", null);
		return b;
	}

	public String getServerId() { return serverId; }

	public void setServerId(String serverId) { this.serverId = serverId; }

	public String getGameRoleId() { return gameRoleId; }

	public String getProductId() { return productId; }

	public void setProductId(String productId) { this.productId = productId; }

	public String getExtraData() { return extraData; }

	public void setExtraData(String extraData) { this.extraData = extraData; }

	public BillType getBillType() { return billType; }

	public String getPayMoney() { return payMoney; }

	public void setPayMoney(String payMoney) { this.payMoney = payMoney; }

	public String getOrderId() { return orderId; }

	public void setOrderId(String orderId) { this.orderId = orderId; }

	public int getStatus() { return status; }

	public void setStatus(int status) { this.status = status; }

	public void setIabOrderId(String iabOrderId) { this.iabOrderId = iabOrderId; }

	public void setCparam(String cparam) { this.cparam = cparam; }

	public String getErrorCode() { return errorCode; }

	public String getErrorInfo() { return errorInfo; }

	// the JSON handed to native code
	public String toString() {
		try {
			// putOpt skips null values, so unset fields are left out; status goes through put and
			// is always written. For example, a bare BillCenter request gives its five request
			// keys plus "status":0.
			return new JSONObject().putOpt("serverId", serverId).putOpt("gameRoleId", gameRoleId).putOpt("productId", productId)
					.putOpt("extraData", extraData).putOpt("billType", billType == null ? null : billType.name())
					.putOpt("payMoney", payMoney).putOpt("orderId", orderId).put("status", status).putOpt("iabOrderId", iabOrderId)
					.putOpt("cparam", cparam).putOpt("errorCode", errorCode).putOpt("errorInfo", errorInfo).toString();
		} catch (JSONException e) {
			// Falling back to "{}" keeps toString free of the checked JSONException.
			return "{}";
		}
	}
}
