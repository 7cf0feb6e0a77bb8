/*
 * Parses one product's JSON entry in the constructor; only productId is required.
 */
package jp.obririx.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 商品情報(課金サービスのgetSkuDetailsが返すJSON 1件)
 */
public class SkuDetails
{
	final String mSku;
	private final String mPrice;
	private final String mTitle;

	/**
	 * Throws JSONException on malformed JSON or a missing productId; a missing price or title
	 * becomes "".
	 */
	SkuDetails(String json) throws JSONException
	{
		JSONObject o = new JSONObject(json);
		mSku = o.getString("productId");
		mPrice = o.optString("price");
		mTitle = o.optString("title");
	}

	/** 通貨記号付きの表示価格 */
	public String getPrice()
	{
		return mPrice;
	}

	public String getTitle()
	{
		return mTitle;
	}
}
