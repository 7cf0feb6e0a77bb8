/*
 * Bridges the app's MainActivity to Google Play in-app billing through IabHelper, keeping all
 * state in static fields so static entry points and async listener callbacks share it. The catalog
 * is loaded once by setItemList, then onGetList, onBuyItem, onPurchase and onConsume each call
 * setupBilling first and go on only once the billing service resolves and the setup listener has
 * set m_iabInit. Each one starts an IabHelper async call whose listener updates m_purchaseState,
 * item prices and ownership, posts data to the server, or reports through
 * MainActivity.onIabConsumeFinished. Callers learn the outcome by polling onBuyState and
 * onDialogButton. The constructor must run first because it sets the static context, and
 * onSetPayload must be called before each purchase.
 */
package jp.obririx.swfc;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.util.Base64;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.obririx.api.shop_accept_signature;
import jp.obririx.api.shop_post_product;
import jp.obririx.util.IabHelper;
import jp.obririx.util.IabResult;
import jp.obririx.util.Inventory;
import jp.obririx.util.Purchase;
import jp.obririx.util.SkuDetails;

import org.json.JSONArray;
import org.json.JSONObject;

public class IabMain extends Activity
{
	/**
	 * Values of m_dialogResult: IDNOSELECT until a list query has finished or been skipped, then
	 * IDYES.
	 */
	private static final int IDNOSELECT = 0;
	private static final int IDYES = 1;

	public static final int RESULT_OK = 1;
		// 正常
	public static final int RESULT_INIT_ERROR = 2;
		// 初期化失敗
	public static final int RESULT_ACCESS_ERROR = 3;
		// アクセスエラー
	public static final int RESULT_HAVE_ERROR = 4;
		// 消費忘れあり

	public static final int STATE_Invalid = 0;		// 初期状態
	public static final int STATE_Purchasing = 1;	// 購入中
	public static final int STATE_Purchased = 2;	// 購入成功
	public static final int STATE_Failed = 3;		// 購入失敗
	public final static int STATE_Restored = 4;		// 復帰処理
	public final static int STATE_Owned = 5;		// アイテム所有済

	private static final String m_publicKey =
		  "0zvNjKSxEJXITJg0VQqe4AKUtQvakZIQTL/NnOZIU6HkaPs11e+8hA3bzEji4r"
		+ "HMPG4YhaWtLYdS3CqdLCC2juRMzD5oKVBj+vSytxrx9bBaYI5Q+txnxPm7tUB2"
		+ "Nu5Ll9579ekwfwMdHtnkCdan2+UwCeW+xv5vMHPIViJIjPKi640J3MMmb8QD9p"
		+ "QrxCaBK2rP/TL1HSTYNb3zD1QgtQVg0WGClqNzRzZvW/dCbbPC+fhtFbrU71Bk"
		+ "rm8h87+aZQ5HCuOemzIAAAwASixl58Zz0ZxwXmeyAtvOI76ylQDPJjs1kVRz8a"
		+ "UGpeYNUv/m/Tmk2sWxg9eX/E7ybWmZ5e9x6/Fupp6iLSERaDd1b3bu4aRsqJ8p"
		+ "ap9pNlu21bZfbf0lu6VpuiL2w/idk2V8bigiSN9c9sbo+nreXQ/n1nUHMIcD0L"
		+ "LODujTw1DWwuvJrrzoFWJuwjwURDRoKilI0/CtIRgIPk3VUUCZ3qXk2TyhFJ1M"
		+ "T8Bw0XgjrHPbuzrUNumgyQ5AuaWX9m/UjTmZqA==";

	/**
	 * Set by the constructor and handed to launchPurchaseFlow, so the caller's activity result for
	 * a purchase carries this code.
	 */
	private static int m_REQUEST_CODE = 0;		// Request code passed to launchPurchaseFlow()

	/**
	 * Product id that the running query, purchase or consume refers to; listeners read it only
	 * when they fire, so starting another operation first changes which item an earlier callback
	 * inspects.
	 */
	private static String m_itemCode = "";
	/**
	 * Developer payload for the next purchase; a purchase is refused while it is empty, and a
	 * successful purchase clears it, so onSetPayload is needed before every buy.
	 */
	private static String m_payload = "";

	public static boolean handledOnActivityResult = false;


	/**
	 * Shared by every static method; replaced by setupBilling when its state check fails and
	 * disposed in onDestroy.
	 */
	public static IabHelper mHelper = null;				// IAB Helper
	/**
	 * Every callback casts this to MainActivity, so the constructor must receive that activity.
	 */
	private static Context m_context;

	private static int m_dialogResult = 0;
		// 0: まだ
		// 1: はい/OK

	private static int m_initStart = 0;
	/**
	 * 1 once the IabHelper setup listener reports success; reset to 0 when setupBilling discards a
	 * stale helper.
	 */
	private static int m_iabInit = 0;
	/**
	 * 1 when a service answers the billing bind intent, as last measured by onIABCheck.
	 */
	private static int m_iabState = 0;

	/**
	 * Returned by onBuyState; uses the STATE_ constants above.
	 */
	private static int m_purchaseState = 0;
		// 0: 初期状態
		// 1: 購入中/その他処理中
		// 2: 購入成功
		// 3: 購入失敗/エラー
		// 5: アイテム所有済

	private static boolean LOG_MODE = true;





	/********************/
	/* アイテムの定義 */
	/********************/
	public static Item[] m_itemList;
	/**
	 * Number of filled entries in m_itemList; non-zero also marks the catalog as loaded, which
	 * makes setItemList a no-op.
	 */
	public static int m_itemCount = 0;





	/*******************/
	/* 消費リスナー */
	/*******************/
	static IabHelper.QueryInventoryFinishedListener mConsumeListener =
		new IabHelper.QueryInventoryFinishedListener()
	{
		// Runs after onConsume's inventory query and hands an owned item to consumeAsync; every
		// outcome ends in one onIabConsumeFinished call, with code 111 for a failed query or an
		// unowned item and 112 for an exception.
		public void onQueryInventoryFinished(
			IabResult result, Inventory inventory)
		{
			try
			{
				// Passing a null purchase lets mConsumeFinishedListener build the failure report,
				// code 111 with m_itemCode as the failed product.
				if (result.isFailure())
				{
					Logger.e("イベントクエリ失敗 ");
					// 消費失敗(111)として通知
					mConsumeFinishedListener.onConsumeFinished(null, result);
					return ;
				}
				if (inventory.hasPurchase(m_itemCode))
				{
					// アイテムを消費状態にして保持
					mHelper.consumeAsync(
						inventory.getPurchase(m_itemCode),
						mConsumeFinishedListener);
				}
				else
				{
					// 所持していないアイテムは消費できない: 消費失敗(111)として通知
					((MainActivity)m_context).onIabConsumeFinished(false, 111, new ArrayList<String>(), Arrays.asList(m_itemCode));
				}
			}
			catch (Exception e)
			{
				Logger.e("アクセスエラー ");
				((MainActivity)m_context).onIabConsumeFinished(false, 112, new ArrayList<String>(), Arrays.asList(m_itemCode));
			}
		}
	};

	/**************************/
	/* 購入時イベントリスナー */
	/**************************/
	static IabHelper.QueryInventoryFinishedListener mPurchaseListener =
		new IabHelper.QueryInventoryFinishedListener()
	{
		// Runs after onPurchase's inventory query: rebuilds the purchase as JSON, Base64-encodes
		// it and sends it with its signature to the server through shop_accept_signature.
		public void onQueryInventoryFinished(
			IabResult result, Inventory inventory)
		{
			try
			{
				String line = "";

				if (result.isFailure())
				{
					Logger.e("イベントクエリ失敗 : " + result);
					m_purchaseState = STATE_Failed;
					return ;
				}

				Purchase gasPurchase = inventory.getPurchase(m_itemCode);
				if (gasPurchase == null)
				{
					// アイテム情報が無い
					m_purchaseState = STATE_Failed;
					Logger.e("STATE_Failed : mPurchaseListener1");
					return ;
				}

				if (inventory.hasPurchase(m_itemCode))
				{
					// アイテム情報作成
					if (inventory.getPurchase(m_itemCode).
							getDeveloperPayload().length() > 0)
					{
						// The developerPayload key is written only when the payload is non-empty;
						// with an empty payload the JSON has just the other six keys.
						line = String.format("{" +
							"\"orderId\":\"%s\"," +
							"\"packageName\":\"%s\"," +
							"\"productId\":\"%s\"," +
							"\"purchaseTime\":%d," +
							"\"purchaseState\":%d," +
							"\"developerPayload\":\"%s\"," +
							"\"purchaseToken\":\"%s\"" +
							"}",
							inventory.getPurchase(m_itemCode).getOrderId(),
							inventory.getPurchase(m_itemCode).getPackageName(),
							m_itemCode,
							inventory.getPurchase(m_itemCode).getPurchaseTime(),
							inventory.getPurchase(m_itemCode).getPurchaseState(),
							inventory.getPurchase(m_itemCode).getDeveloperPayload(),
							inventory.getPurchase(m_itemCode).getToken());
					}
					else
					{
						line = String.format("{" +
							"\"orderId\":\"%s\"," +
							"\"packageName\":\"%s\"," +
							"\"productId\":\"%s\"," +
							"\"purchaseTime\":%d," +
							"\"purchaseState\":%d," +
							"\"purchaseToken\":\"%s\"" +
							"}",
							inventory.getPurchase(m_itemCode).getOrderId(),
							inventory.getPurchase(m_itemCode).getPackageName(),
							m_itemCode,
							inventory.getPurchase(m_itemCode).getPurchaseTime(),
							inventory.getPurchase(m_itemCode).getPurchaseState(),
							inventory.getPurchase(m_itemCode).getToken());
					}
					String signature = inventory.getPurchase(m_itemCode).getSignature();
					String encode = "";

					if (line == null || signature == null)
					{
						Logger.e("purcharse or signature is NULL");
					}
					else
					{
						// NO_WRAP keeps the encoding on one line; getBytes uses the platform
						// default charset.
						encode = Base64.encodeToString(line.getBytes(), Base64.NO_WRAP);

						// The productId read back equals m_itemCode; article id and price come
						// from m_itemList and are empty strings when the product is not in it.
						JSONObject json = new JSONObject(line);
						String productId = json.getString("productId");

						String article_id = getArticleId(productId);
						String price = getPrice(productId);

						// サーバに投げる
						shop_accept_signature api = new shop_accept_signature((Activity)m_context);
						// Argument order is article id, price, encoded JSON, signature, product
						// id.
						api.execute(article_id, price, encode, signature, productId);

						Logger.d("signature    : " + signature);
					}

					m_purchaseState = STATE_Purchased;
				}
				else
				{
					Logger.e("失敗終了");

					m_purchaseState = STATE_Failed;
					Logger.e("STATE_Failed : mPurchaseListener2");
				}
			}
			catch (Exception e)
			{
				Logger.e("アクセスエラー ");
				m_purchaseState = STATE_Failed;
				Logger.e("STATE_Failed : mPurchaseListener3");
			}
		}
	};


	/*******************************/
	/* アイテム取得イベントリスナー */
	/*******************************/
	static IabHelper.QueryInventoryFinishedListener mGotInventoryListener =
		new IabHelper.QueryInventoryFinishedListener()
	{
		// Runs after onGetList: stores each item's localized price and ownership flag, posts the
		// catalog to the server, then either shows a notice about owned items or sets
		// m_dialogResult to IDYES.
		public void onQueryInventoryFinished(
			IabResult result, Inventory inventory)
		{
			try
			{
				int have_count = 0;

				if (result.isFailure())
				{
					Logger.e("リスト取得失敗 : " + result);
					// 課金利用不可のときと同じく、リストなしで進める
					m_dialogResult = IDYES;
				}
				else
				{
					// 通貨単位
					if (m_itemCount > 0)
					{
						// The currency symbol is taken from the first item's price only.
						SkuDetails details = inventory.getSkuDetails(m_itemList[0].m_product_id.toString());
						if (details != null)
						{
							setCurrency(details);
						}
					}

					for (int i=0; i < m_itemCount; i++)
					{
						SkuDetails details = inventory.getSkuDetails(m_itemList[i].m_product_id.toString());
						if (details != null)
						{
							String price = details.getPrice();
							m_itemList[i].m_price = price;
						}
						else
						{
							Logger.e("SkuDetails is NULL. キャッシュを削除してください。");
						}

						if (inventory.hasPurchase(m_itemList[i].m_product_id.toString()))
						{
							have_count ++;
							m_itemList[i].m_have = true;
							Logger.e("have: "  + m_itemList[i].m_name);
						}
						else
						{
							m_itemList[i].m_have = false;
						}
					}

					// 商品情報をサーバに送信
					if (m_itemCount > 0 && m_itemList[0].m_price != "")
					{
						// Keyed by each item's shop id, for example
						// {"<item_id>":{"product_id":...,"name":...,"price":...}}; sent with the
						// default locale string, such as ja_JP, and the tag "IAB".
						JSONObject json = new JSONObject();
						for (int i=0; i < m_itemCount; i++)
						{
							JSONObject json_t = new JSONObject();
							json_t.put("product_id", m_itemList[i].m_product_id);
							json_t.put("name", m_itemList[i].m_name);
							json_t.put("price", m_itemList[i].m_price);
							json.put(m_itemList[i].m_item_id, json_t);
						}

						Locale locale = Locale.getDefault();

						shop_post_product api = new shop_post_product((Activity)m_context);
						api.execute(json.toString(), locale.toString(), "IAB");
					}

					if (have_count > 0)
					{
						Resources res = m_context.getResources();
						String line = "";
						// The break means only the first owned item's name is put into the
						// IABPause message, even when several are owned.
						for (int i=0; i < m_itemCount; i++)
						{
							if (m_itemList[i].m_have == true)
							{
								line += m_itemList[i].m_name;
								break;
							}
						}
						line = res.getString(R.string.IABPause, line);
						onDialog("", line);
					}
					else
					{
						m_dialogResult = IDYES;
					}
				}
			}
			catch (Exception e)
			{
				// An exception here leaves prices, ownership and m_dialogResult as they were
				// partway through.
				Logger.e("アクセスエラー  " + e.toString());
			}
		}
	};


	/********************/
	/* 購入リスナー */
	/********************/
	// Callback for when a purchase is finished
	static IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener =
		new IabHelper.OnIabPurchaseFinishedListener()
	{
		// Only records the purchase outcome in m_purchaseState; the receipt is sent to the server
		// by a later onPurchase call.
		public void onIabPurchaseFinished(
			IabResult result, Purchase purchase)
		{
			try
			{
				if (result.isFailure())
				{
					Logger.e("購入失敗 : " + result);
					// Response -1005 skips the extra debug log; every failure still ends in
					// STATE_Failed.
					if (result.getResponse() != -1005)
					{
						try
						{
							Logger.d("購入処理が正しく終了しませんでした : "
								+ result.getResponse());
						}
						catch (Exception e)
						{
							Logger.e("キャンセルエラー  : " + e.toString());
						}
					}

					m_purchaseState = STATE_Failed;
					Logger.d("STATE_Failed : mPurchaseFinishedListener");
					return ;
				}

				m_payload = "";
				m_purchaseState = STATE_Purchased;
			}
			catch (Exception e)
			{
				Logger.e("アクセスエラー ");
				m_purchaseState = STATE_Failed;
				Logger.e("STATE_Failed : mPurchaseFinishedListener");
			}
		}
	};




	/********************/
	/* 消費リスナー */
	/********************/
	// Called when consumption is complete
	static IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
		new IabHelper.OnConsumeFinishedListener()
	{
		// Reports result code 0 on success, 111 when consumption failed and 112 on an exception,
		// calling onIabConsumeFinished exactly once per invocation.
		public void onConsumeFinished(
			Purchase purchase, IabResult result)
		{
			int resultCode = 0;

			List<String> consumedProducts = new ArrayList<String>();
			List<String> failedProducts = new ArrayList<String>();

			try
			{
				if (result.isSuccess())
				{
					// 成功
					for (int i=0; i < m_itemCount; i++)
					{
						// Success clears m_have on the matching item; if m_itemCode is not in the
						// list, success is still reported but with an empty consumed list.
						if (m_itemList[i].m_product_id.equals(m_itemCode))
						{
							m_itemList[i].m_have = false;
							consumedProducts.add(m_itemCode);
							break;
						}
					}
				}
				else
				{
					// 消費失敗
					Logger.e("アイテム消費失敗 : " + result);
					failedProducts.add(m_itemCode);
					resultCode = 111;
				}
			}
			catch (Exception e)
			{
				Logger.e("アクセスエラー ");
				resultCode = 112;
			}

			((MainActivity)m_context).onIabConsumeFinished(resultCode == 0, resultCode, consumedProducts, failedProducts);
		}
	};






	/*******************************/
	/* アイテム取得イベントリスナー */
	/*******************************/
	// Listener that's called when we finish querying the items we own
	IabHelper.QueryInventoryFinishedListener mBuyListener =
		new IabHelper.QueryInventoryFinishedListener()
	{
		// Starts a purchase through onBuyItemStart only when the queried inventory does not
		// already own m_itemCode.
		public void onQueryInventoryFinished(
			IabResult result, Inventory inventory)
		{
			try
			{
				if (result.isFailure())
				{
					Logger.e("イベントクエリ失敗 ");
				}
				else
				{
					if (!inventory.hasPurchase(m_itemCode))
					{
						// アイテムを購入
						onBuyItemStart(m_itemCode);
					}
				}
			}
			catch (Exception e)
			{
				Logger.e("アクセスエラー ");
			}
		}
	};



	/**
	 * @param context				呼び出し元のContext
	 * @param request_code			コールバックのrequest code
	 */
	public IabMain(Context context, int request_code)
	{
		// Both values go into static fields, so constructing another instance redirects every
		// static call to the new context.
		m_context = context;

		m_REQUEST_CODE = request_code;
	}

	/**
	 * The title argument is ignored; the message is shown through MainActivity.alert.
	 */
	public static void onDialog(String title, String message)
	{
		Logger.d(message);
		((MainActivity)m_context).alert(message);
	}

	/**
	 * Returns IDNOSELECT (0) until a list query finishes or is skipped, then IDYES (1).
	 */
	public int onDialogButton()
	{
		return m_dialogResult;
	}

	public static int onIABCheck()
	{
		m_iabState = (isBillingAvailable(m_context) ? 1 : 0);

		return m_iabState;
	}


	/***********************/
	/* エラーダイアログ表示 */
	/***********************/
	public static void showError()
	{
		// Picks the no-response text while setup has not succeeded (m_iabInit 0), otherwise the
		// general error text.
		Resources res = m_context.getResources();

		String line = (m_iabInit == 0 ?
			res.getString(R.string.IABNoResponse) : res.getString(R.string.IABError));

		onDialog("", line);
	}






	/*****************************/
	/* IAB予備チェック関数 */
	/*****************************/
	public static boolean isBillingAvailable(Context context)
	{
		// Billing counts as available when at least one installed service resolves the billing
		// bind intent action.
		boolean bRet = false;
		PackageManager packageManager = context.getPackageManager();
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		List<ResolveInfo> resolveInfo = packageManager.queryIntentServices(intent, 0);

		// この結果が0より大きければInAppBillingが使えます。
		if (resolveInfo.size() > 0)
		{
			bRet = true;
		}
		return bRet;
	}


	/***********************/
	/* IAB初期化関数 */
	/***********************/
	public static void setupBilling()
	{
		// m_initStart blocks re-entry while a setup is in flight; a helper that still passes
		// checkIabState is kept, otherwise it is disposed and setup starts over.
		try
		{
			if (m_initStart == 1)
			{
				// 初期化中
				Logger.d("初期化中");
				return ;
			}
			m_initStart = 1;

			if (mHelper != null)
			{
				if (mHelper.checkIabState())
				{
					m_initStart = 0;
					Logger.d("初期化終了1");
					return ;
				}

				// Clearing both flags makes the calling entry points stop until the new setup
				// reports success.
				mHelper.dispose();
				mHelper = null;
				m_iabInit = 0;
				m_iabState = 0;
			}

			if (onIABCheck() == 0)
			{
				m_initStart = 0;
				Logger.d("初期化失敗 IAB機能していない");
				return ;
			}

			/* GooglePlayKey */
			mHelper = new IabHelper(m_context, keySetup());

			// enable debug logging
			mHelper.enableDebugLogging(LOG_MODE);

			// Setup finishes asynchronously; m_initStart is cleared only in this callback, so
			// calls made before then return at the guard above.
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
			{
				public void onIabSetupFinished(IabResult result)
				{
					m_initStart = 0;
					if (!result.isSuccess())
					{
						// IAB設定失敗
						Logger.e("IABのセットアップで問題発生1 : " + result);
						return;
					}
					// IAB初期化済み
					m_iabInit = 1;
				}
			});
		}
		catch (Exception e)
		{
			// Clearing the flag here lets the next entry point try setup again.
			m_initStart = 0;
			Logger.e("IABのセットアップで問題発生2 : " + e.toString());
		}
	}







	public static void setCurrency(SkuDetails details)
	{
		String price = details.getPrice();
		// Strips whitespace, hyphens, dots, commas and digits, so "$0.99" becomes "$" and "¥1,200"
		// becomes "¥".
		String r = price.replaceAll("[\\s\\-\\.\\,0-9]", "");
		// 通貨単位を表示
		SystemData.setCurrency(r);

		// デバッグ用（価格・通貨単位）
		Logger.d(price + " -> " + r);
	}







	public static void onGetList()
	{
		try
		{
			// IAB初期化
			setupBilling();

			// Setting IDYES when billing is unusable lets the caller continue without a price
			// list.
			if (m_iabState == 0 || m_iabInit == 0)
			{
				// IAB利用不可
				m_dialogResult = IDYES;
				return ;
			}

			// アイテムリスト作成
			ArrayList<String> additionalSkuList = new ArrayList<String>();
			for (int i=0; i < m_itemCount; i++)
			{
				additionalSkuList.add(m_itemList[i].m_product_id);
			}

			// The true flag asks the query to also fetch SKU details for the listed product ids,
			// which supply the prices.
			mHelper.queryInventoryAsync(true, additionalSkuList, mGotInventoryListener);
		}
		catch (Exception e)
		{
			showError();
			Logger.e(e.toString());
		}
	}







	/**************************/
	/* アイテム消費チェック */
	/**************************/
	public static int onCheckItem(int index)
	{
		// IAB初期化
		setupBilling();

		// Reads the ownership cached by the last list query rather than querying again; returns 0
		// when billing is unusable or the index is outside 0..m_itemCount-1.
		if (m_iabState == 0 || m_iabInit == 0)
		{
			// IAB利用不可
			Logger.d("初期化エラー");
			return 0;
		}

		if (index < 0 || index >= m_itemCount)
		{
			Logger.d("indexエラー");
			return 0;
		}

		// アイテムチェック
		return (m_itemList[index].m_have ? 1 : 0);
	}

	/****************/
	/* 購入処理 */
	/****************/
	private void onBuyItemStart(String itemCode)
	{
		// Launches the purchase flow for itemCode without the ownership check done by onBuyItem;
		// an empty payload sets STATE_Failed instead.
		try
		{
			Logger.d("onBuyItemStart...");

			if (m_iabState == 0 || m_iabInit == 0)
			{
				// IAB利用不可
				return ;
			}

			if (m_payload.length() > 0)
			{
				mHelper.launchPurchaseFlow(
					(Activity)m_context,
					itemCode,
					m_REQUEST_CODE,
					mPurchaseFinishedListener,
					m_payload);
			}
			else
			{
				m_purchaseState = STATE_Failed;
				Logger.e("STATE_Failed : onBuyItemStart1");
			}
		}
		catch (Exception e)
		{
			showError();
			Logger.e("onBuyItemStart : " + e.toString());
			m_purchaseState = STATE_Failed;
			Logger.e("STATE_Failed : onBuyItemStart2");
		}
	}


	/****************/
	/* 購入処理 */
	/****************/
	public static void onBuyItem(String itemCode)
	{
		try
		{
			Logger.d("onBuyItem...");

			if (mHelper != null)
			{
				// flagEndAsync runs before setup so a previous async operation still marked in
				// progress does not block this one.
				mHelper.flagEndAsync();
			}

			// IAB初期化
			setupBilling();

			if (m_iabState == 0 || m_iabInit == 0)
			{
				// IAB利用不可
				showError();
				m_purchaseState = STATE_Failed;
				Logger.e("STATE_Failed : onBuyItem");
				return ;
			}

			// アイテムが存在するか
			boolean have = false;
			// Ownership comes from the cached list; an itemCode absent from the list counts as not
			// owned and is bought.
			for (int i=0; i < m_itemCount; i++)
			{
				if (m_itemList[i].m_product_id.equals(itemCode))
				{
					have = m_itemList[i].m_have;
					break;
				}
			}

			if (!have)
			{
				// アイテムを所有していないなら購入
				if (m_payload.length() > 0)
				{
					// Purchasing is set before launching; mPurchaseFinishedListener later replaces
					// it with Purchased or Failed.
					m_purchaseState = STATE_Purchasing;
					m_itemCode = itemCode;

					mHelper.launchPurchaseFlow(
						(Activity)m_context,
						m_itemCode,
						m_REQUEST_CODE,
						mPurchaseFinishedListener,
						m_payload);
				}
				else
				{
					m_purchaseState = STATE_Failed;
					Logger.e("STATE_Failed : onBuyItem2");
					return ;
				}
			}
			else
			{
				// An owned item is not bought again; the state becomes STATE_Owned.
				m_purchaseState = STATE_Owned;
				Logger.e("STATE_Failed : onBuyItem3");
			}
		}
		catch (Exception e)
		{
			showError();
			Logger.e("onBuyItem : " + e.toString());
			m_purchaseState = STATE_Failed;
			Logger.e("STATE_Failed : onBuyItem4");
		}
	}


	/*****************************************/
	/* 購入で使うデータを一時保管 */
	/*****************************************/
	public static void onSetPayload(String payload)
	{
		m_payload = payload;
	}


	/***************/
	/* 消費処理 */
	/***************/
	public static void onConsume(String itemCode)
	{
		try
		{
			if (mHelper != null)
			{
				mHelper.flagEndAsync();
			}

			// IAB初期化
			setupBilling();

			if (m_iabState == 0 || m_iabInit == 0)
			{
				// IAB利用不可
				return ;
			}

			// A null or empty itemCode keeps the previous m_itemCode, so the last bought or
			// queried item is consumed.
			if (itemCode != null && itemCode.length() > 0)
			{
				m_itemCode = itemCode;
			}

			mHelper.queryInventoryAsync(mConsumeListener);
		}
		catch (Exception e)
		{
			showError();
			Logger.e("onConsume : " + e.toString());
		}
	}



	/********************/
	/* アイテム購入チェック */
	/********************/
	public static void onPurchase(String itemCode)
	{
		try
		{
			// IAB初期化
			setupBilling();

			if (m_iabState == 0 || m_iabInit == 0)
			{
				// IAB利用不可
				return ;
			}

			// m_itemCode must be set before the query because mPurchaseListener reads it when the
			// result arrives.
			m_purchaseState = STATE_Purchasing;
			m_itemCode = itemCode;

			// アイテムチェック
			mHelper.queryInventoryAsync(mPurchaseListener);
		}
		catch (Exception e)
		{
			showError();
			Logger.e(e.toString());
			m_purchaseState = STATE_Failed;
			Logger.e("STATE_Failed : onPurchase");
		}
	}






	/*****************************/
	/* 購入イベントステート取得 */
	/*****************************/
	public static int onBuyState()
	{
		return m_purchaseState;
	}


	/*****************************/
	/* アイテム個数取得 */
	/*****************************/
	public static int getItemCount()
	{
		return m_itemCount;
	}


	/*****************************/
	/* アイテムidからarticle_id取得 */
	/*****************************/
	public static String getArticleId(String product_id)
	{
		// Linear scan of m_itemList; returns the first match, or an empty string when no product
		// id matches.
		String article_id = "";
		for (int i=0; i < m_itemCount; i++)
		{
			if (m_itemList[i].m_product_id.equals(product_id))
			{
				article_id = m_itemList[i].m_item_id;
				break;
			}
		}
		return article_id;
	}

	/**************************/
	/* アイテムidから価格取得 */
	/**************************/
	public static String getPrice(String product_id)
	{
		// Returns the price stored by the last list query, or an empty string when the product is
		// unknown or no price was stored.
		String value = "";
		for (int i=0; i < m_itemCount; i++)
		{
			if (m_itemList[i].m_product_id.equals(product_id))
			{
				value = m_itemList[i].m_price;
				break;
			}
		}
		return value;
	}

	/**************************/
	/* アイテムidから所有状態取得 */
	/**************************/
	public static boolean getOwn(String product_id)
	{
		// Returns false for unknown products as well as for items not owned.
		boolean value = false;
		for (int i=0; i < m_itemCount; i++)
		{
			if (m_itemList[i].m_product_id.equals(product_id))
			{
				value = m_itemList[i].m_have;
				break;
			}
		}
		return value;
	}






	@Override
	public void onDestroy()
	{
		super.onDestroy();

		// Inappクラス破棄
		if (mHelper != null)
		{
			// The helper is static, so destroying this activity disposes it for every static
			// caller too.
			mHelper.dispose();
		}
		mHelper = null;
	}

	void complain(String message)
	{
		Toast.makeText(m_context, message, Toast.LENGTH_SHORT).show();
	}

	public void onToast(final String message)
	{
		// The toast is posted to the UI thread, so onToast can be called from background
		// callbacks.
		runOnUiThread(new Runnable()
		{
			public void run()
			{
				complain(message);
			}
		});
	}






	public static boolean setItemList(String shop_items)
	{
		boolean ret = true;

		// One-shot. Once items are set, later calls return true without replacing them. A list
		// with zero items, or one that fails to parse, returns false and leaves m_itemCount at 0,
		// so a later call can retry.
		if (m_itemCount != 0)
		{
			Logger.e("アイテムセット済み: " + m_itemCount);
			return ret;
		}

		try
		{
			Logger.e("アイテムセット開始 ");
			// Expects
			// {"item_count":...,"items":[{"shop_item_id":...,"iab_product_id":...,"name":...}]};
			// item_count is only logged, but if it is missing the lookup throws and the load
			// fails.
			JSONObject json = new JSONObject(shop_items);
			JSONArray items = json.getJSONArray("items");
			m_itemCount = items.length();
			if (m_itemCount == 0)
			{
				Logger.d("item error");
				return false;
			}

			// If any entry lacks a key, the catch resets m_itemCount to 0, so the partly filled
			// array is treated as empty.
			m_itemList = new Item[m_itemCount];

			Logger.d("item_count : " + json.getString("item_count"));

			for (int i=0; i < m_itemCount; i++)
			{
				JSONObject t = items.getJSONObject(i);
				m_itemList[i] = new Item();
				m_itemList[i].m_item_id = t.getString("shop_item_id");
				m_itemList[i].m_product_id = t.getString("iab_product_id");
				m_itemList[i].m_name = t.getString("name");
			}
		}
		catch (Exception e)
		{
			ret = false;
			m_itemCount = 0;
		}

		return ret;
	}

	// 鍵生成
	private static String keySetup()
	{
		// 暗号化された鍵
		String ekey = "0zvNjKSxEJXITJg0VQqe4AKUtQvakZIQTL/NnOZIU6HkaPs11e+8hA3bzEji4r"
			+ "HMPG4YhaWtLYdS3CqdLCC2juRMzD5oKVBj+vSytxrx9bBaYI5Q+txnxPm7tUB2"
			+ "Nu5Ll9579ekwfwMdHtnkCdan2+UwCeW+xv5vMHPIViJIjPKi640J3MMmb8QD9p"
			+ "QrxCaBK2rP/TL1HSTYNb3zD1QgtQVg0WGClqNzRzZvW/dCbbPC+fhtFbrU71Bk"
			+ "rm8h87+aZQ5HCuOemzIAAAwASixl58Zz0ZxwXmeyAtvOI76ylQDPJjs1kVRz8a"
			+ "UGpeYNUv/m/Tmk2sWxg9eX/E7ybWmZ5e9x6/Fupp6iLSERaDd1b3bu4aRsqJ8p"
			+ "ap9pNlu21bZfbf0lu6VpuiL2w/idk2V8bigiSN9c9sbo+nreXQ/n1nUHMIcD0L"
			+ "LODujTw1DWwuvJrrzoFWJuwjwURDRoKilI0/CtIRgIPk3VUUCZ3qXk2TyhFJ1M"
			+ "T8Bw0XgjrHPbuzrUNumgyQ5AuaWX9m/UjTmZqA==";

		// AES暗号 鍵の複合化
		SecretKeySpec key = null;
		// Builds a 16-byte AES key spec and decrypts the Base64 text with it; the resulting string
		// is the key handed to IabHelper.
		byte[] salt = new byte[16];
		byte[] keys = null;
		try
		{
			keys = "UTF-8".getBytes("UTF-8");
		}
		catch (UnsupportedEncodingException e)
		{
			e.printStackTrace();
		}
		for (int i = 0; i < "UTF-8".length() && i < salt.length; i++)
		{
			salt[i] = keys[i];
		}
		key = new SecretKeySpec(salt, "AES");

		// AES暗号 セット
		Cipher cipher;
		byte[] en = null;
		String destr = ekey;
		try
		{
			cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, key);
			en = cipher.doFinal(Base64.decode(destr.getBytes("UTF-8"), Base64.DEFAULT));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// If decryption throws, en stays null and this constructor throws, which reaches
		// setupBilling's catch and stops setup; the default charset is used.
		String dkey = new String(en);

		return dkey;
	}
}
