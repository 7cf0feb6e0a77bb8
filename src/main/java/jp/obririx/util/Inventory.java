/*
 * Looks up product details and owned purchases in two maps keyed by sku; a sku missing from either
 * map gives null.
 */
package jp.obririx.util;

import java.util.HashMap;
import java.util.Map;

/**
 * 所持情報と商品情報(queryInventoryAsyncの結果)
 */
public class Inventory
{
	final Map<String, SkuDetails> mSkuMap = new HashMap<String, SkuDetails>();
	/**
	 * Package-private so code in this package fills both maps; a later put for the same sku
	 * replaces the earlier entry.
	 */
	final Map<String, Purchase> mPurchaseMap = new HashMap<String, Purchase>();

	/** 商品情報。問い合わせていない、またはストアにない商品はnull */
	public SkuDetails getSkuDetails(String sku)
	{
		return mSkuMap.get(sku);
	}

	/** 所持している(未消費の)購入情報。なければnull */
	public Purchase getPurchase(String sku)
	{
		return mPurchaseMap.get(sku);
	}

	public boolean hasPurchase(String sku)
	{
		// Tests the key only, so it is true even for a key stored with a null value.
		return mPurchaseMap.containsKey(sku);
	}
}
