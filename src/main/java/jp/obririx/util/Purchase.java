/*
 * Parses one purchase's JSON once, in the constructor, into final fields and keeps the signature
 * beside it; the getters return these stored values.
 */
package jp.obririx.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 購入情報(課金サービスが返す購入データのJSONと、その署名)
 */
public class Purchase
{
	final String mSku;
	private final String mOrderId;
	private final String mPackageName;
	private final long mPurchaseTime;
	private final int mPurchaseState;
	private final String mDeveloperPayload;
	private final String mToken;
	private final String mSignature;

	/**
	 * Throws JSONException when the text is not a JSON object or has no productId; every other key
	 * is optional.
	 */
	Purchase(String json, String signature) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		// Missing keys do not fail here: optString gives "", and optLong and optInt give 0, so an
		// absent orderId or purchaseTime reads as empty or zero.
		mOrderId = o.optString("orderId");
		mPackageName = o.optString("packageName");
		mPurchaseTime = o.optLong("purchaseTime");
		mPurchaseState = o.optInt("purchaseState");
		mDeveloperPayload = o.optString("developerPayload");
		mToken = o.optString("purchaseToken");
		mSignature = signature;
	}

	public String getOrderId()
	{
		return mOrderId;
	}

	public String getPackageName()
	{
		return mPackageName;
	}

	public long getPurchaseTime()
	{
		return mPurchaseTime;
	}

	public int getPurchaseState()
	{
		return mPurchaseState;
	}

	public String getDeveloperPayload()
	{
		return mDeveloperPayload;
	}

	public String getToken()
	{
		return mToken;
	}

	public String getSignature()
	{
		return mSignature;
	}
}
