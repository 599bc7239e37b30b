// Stand-in for Google Play Billing's Purchase (see BillingClient): read from its original JSON.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
	public interface PurchaseState
	{
		int PURCHASED = 1;
	}

	private final String originalJson;
	private final String signature;
	private final JSONObject json;

	public Purchase(String originalJson, String signature) throws JSONException
	{
		this.originalJson = originalJson;
		this.signature = signature;
		this.json = new JSONObject(originalJson);
	}

	public String getOriginalJson()
	{
		return originalJson;
	}

	public String getSignature()
	{
		return signature;
	}

	/**
	 * Reads only productId, whereas the library also reads a productIds array.
	 */
	public List<String> getProducts()
	{
		return Collections.singletonList(json.optString("productId"));
	}

	public String getPurchaseToken()
	{
		return json.optString("purchaseToken");
	}

	public int getPurchaseState()
	{
		return json.optInt("purchaseState");
	}
}
