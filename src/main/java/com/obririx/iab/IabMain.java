/*
 * Bridges Google Play in-app billing to a plugin caller. The billing commands (GetCurrency,
 * GetList, BuyItem, Consume, Purchase) each call setupBilling. Each then blocks for about ten
 * seconds at most until the asynchronous setup callback sets m_iabInit, and posts an inventory
 * query or the purchase flow. The listeners report back through Plugin.callBack with the command
 * name and a RESULT_ code. All state is static, so every instance shares the helper, the item
 * list, the current item code and the payload. setItemList must succeed before GetList, BuyItem
 * and Consume have items to work on, and GetList supplies the prices and ownership flags that
 * BuyItem and Purchase later read.
 */
package com.obririx.iab;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Base64;

import com.obririx.iab.util.IabHelperForSwfc;

import java.util.ArrayList;
import java.util.List;

import jp.obririx.swfc.Item;
import jp.obririx.swfc.Logger;
import jp.obririx.util.IabHelper;
import jp.obririx.util.IabResult;
import jp.obririx.util.Inventory;
import jp.obririx.util.Purchase;
import jp.obririx.util.SkuDetails;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * IAB側のメイン処理クラス
 */
public class IabMain extends Activity
{
	/**
	 * Codes below 1000 report successful outcomes and are passed as the second argument of
	 * Plugin.callBack; codes from 1001 upward report failures.
	 */
	public static final int RESULT_OK = 0;                  // 正常終了
	public static final int RESULT_OK_BUY_CANCEL = 1;       // キャンセル発生
	public static final int RESULT_OK_NO_PURCHASE = 2;      // 未処理データなし
	public static final int RESULT_OK_BUYING = 3;           // 既に実行中

	public static final int RESULT_ERROR_CANCEL_EXCEPTION = 1601;      // キャンセル例外
	public static final int RESULT_ERROR_IAB_INVALID     = 1001;    // マーケット未インストール
	public static final int RESULT_ERROR_SETUP           = 1002;    // 初期化失敗
	public static final int RESULT_ERROR_GET_LIST        = 1101;    // リスト取得失敗
	public static final int RESULT_ERROR_NONE_LIST       = 1102;    // リストなし
	public static final int RESULT_ERROR_CODE            = 1103;    // 不正コード
	public static final int RESULT_ERROR_PAYLOAD_NULL    = 1201;    // 購入情報なし
	public static final int RESULT_ERROR_ALREADY_HAVE    = 1301;    // 既に所持してるアイテム
	public static final int RESULT_ERROR_NOT_HAVE        = 1401;    // 所持してないアイテム
	public static final int RESULT_ERROR_CONSUME         = 1501;    // 消費失敗
	public static final int RESULT_ERROR_BUY             = 1602;    // 購入失敗
	public static final int RESULT_ERROR_SPURCHASE       = 1701;    // 未処理データ
	public static final int RESULT_ERROR_SIGNATURE       = 1702;    // 未処理データ(署名なし)
	public static final int RESULT_ERROR_RECEIPT         = 1703;    // 未処理データ(領収書なし)
	public static final int RESULT_ERROR_ITEM_INFO       = 1801;    // アイテムリスト未設定
	public static final int RESULT_ERROR_QUERY           = 1901;    // イベント失敗
	public static final int RESULT_ERROR_CASH            = 1902;    // アイテムが取得できない

	/**
	 * Sent when a wait loop still sees m_iabInit at 0 after more than 100 sleeps of 100 ms each.
	 */
	public static final int RESULT_ERROR_INIT_TIMEOUT    = 1011;    // 初期化タイムアウト
	public static final int RESULT_ERROR_INIT_EXCEPTION  = 1012;    // 初期化の例外発生

	/**
	 * These codes come from catch blocks: 9000 around a command body, 9001 inside the query and
	 * purchase listeners, 9002 inside the consume-finished listener.
	 */
	public static final int RESULT_ERROR_COMMAND_EXCEPTION = 9000;  // Plugin呼び出し時例外発生
	public static final int RESULT_ERROR_LISTENER_EXCEPTION = 9001; // Listener内例外発生
	public static final int RESULT_ERROR_FINISH_EXCEPTION = 9002;   // 消費完了処理内例外発生

	/**
	 * Used for the package manager check and for creating the helper, and cast to Activity when
	 * the purchase flow is launched, so it must be an Activity by the time onBuyItem runs.
	 */
	private static Context m_context;
	/**
	 * Request code handed unchanged to launchPurchaseFlow.
	 */
	private static int m_REQUEST_CODE = 0;
	/**
	 * Cached currency symbol; once it is non-empty, onGetCurrency answers from it without asking
	 * the store again.
	 */
	public static String m_currency = "";
	/**
	 * Product ID whose SKU details the currency listener reads; onGetCurrency stores it before
	 * posting the query.
	 */
	private static String m_baseCode = "";
	/**
	 * Product ID shared between a command and its listener: onBuyItem, onConsume and onPurchase
	 * store it before their asynchronous step, and the consume, consume-finished and purchase
	 * listeners read whatever value is current when they run.
	 */
	private static String m_itemCode = "";
	/**
	 * Developer payload for the next purchase; onBuyItem will not launch the flow while it is
	 * empty, and a successful purchase clears it, so each purchase needs a new onSetPayload call.
	 */
	private static String m_payload = "";
	/**
	 * True from the start of an accepted onBuyItem until the purchase listener runs or a branch
	 * gives up; while true, further onBuyItem calls are rejected. onGetList also resets it.
	 */
	private static boolean m_buying = false;

	public static boolean handledOnActivityResult = false;
	/**
	 * Single shared helper: setupBilling creates or replaces it, and onFinish disposes of it and
	 * sets it to null.
	 */
	public static IabHelperForSwfc mHelper = null;
	private static String m_publicKey = "";

	/**
	 * m_debugMode gates debugDialog. LOG_MODE is applied to the helper only when setupBilling
	 * creates one, so a later change does not reach an existing helper.
	 */
	private static boolean m_debugMode = false;
	/**
	 * Set to 1 while setupBilling runs and until the setup callback fires, so overlapping calls do
	 * not create a second helper; cleared on completion, on failure, or when the existing helper
	 * is reused.
	 */
	private static int m_initStart = 0;
	/**
	 * Stays 0 until the setup callback reports success, then becomes 1. Every command's wait loop
	 * polls it, and onFinish and a re-setup set it back to 0.
	 */
	private static int m_iabInit = 0;
	/**
	 * Result of the last iabCheck; commands read it right after setupBilling to decide whether
	 * billing is available.
	 */
	private static boolean m_iabState = false;
	private static boolean LOG_MODE = false;

	//アイテムリスト
	public static Item[] m_itemList = null;
	/**
	 * Number of valid entries in m_itemList; 0 means no list is set, and setItemList fills the
	 * list only while it is 0.
	 */
	public static int m_itemCount = 0;

	/**
	 * コンストラクタ
	 */
	public IabMain(Context context, int request_code, String public_key)
	{
		// The constructor writes static fields, so creating another instance replaces the context,
		// request code and key for all instances.
		m_context = context;
		m_REQUEST_CODE = request_code;
		m_publicKey = public_key;
		m_buying = false;
	}

	/**
	 * 終了時にmHelperが生きている場合は破棄する
	 */
	public void onFinish()
	{
		// A failure in dispose is only logged, so the reference and the init flag below are reset
		// in every case.
		if(mHelper != null)
		{
			try
			{
				mHelper.dispose();
			}
			catch(Exception e)
			{
				Logger.exception(e);
			}
		}

		mHelper = null;
		// With m_iabInit back at 0, the next command waits for a fresh setup instead of trusting
		// the disposed helper.
		m_iabInit = 0;
	}

	/**
	 * 商品IDを返す
	 *
	 * @return 商品ID
	 */
	public String getItemCode()
	{
		return m_itemCode;
	}

	/**
	 * IABのインストール状態を判定する
	 *
	 * @return true : 利用可能 / false : 利用不可
	 */
	public boolean iabCheck()
	{
		boolean state = true;

		// The result is also stored in m_iabState, which each command reads right after
		// setupBilling.
		state = isBillingAvailable(m_context);
		m_iabState = state;

		return state;
	}

	/**
	 * 指定パッケージのIABのインストール状態を判定する
	 *
	 * @return true : 利用可能 / false : 利用不可
	 */
	public static boolean isBillingAvailable(Context context)
	{
		boolean bRet = false;
		PackageManager packageManager = context.getPackageManager();
		// Asks the package manager for services that answer the billing bind action inside the
		// Play Store package; at least one match returns true, and an empty result returns false.
		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		intent.setPackage("com.android.vending");

		List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);

		if(0 < list.size())
			bRet = true;

		return bRet;
	}

	/**
	 * 購入履歴・アイテムリスト取得中の通信エラー表示用フォーム
	 */
	public void showError()
	{
		// m_iabInit 0 means setup never completed, so the text says the store did not answer;
		// otherwise setup had succeeded and the text points at the store connection. Either
		// message is shown only in debug mode.
		if(m_iabInit == 0)
		{	debugDialog("ERROR", "Google Playストアからの応答がありません。時間をおいて再度実行してください。");
		}
		else
		{	debugDialog("ERROR", "Google Playストアへの接続が確認できませんでした。Google Playストアのバージョンを更新後、時間をおいて再度実行してください。");
		}
	}

	/**
	 * 商品IDからショップアイテムIDを取得する
	 * @param product_id 商品ID
	 * @return ショップアイテムID
	 */
	public String getArticleId(String product_id)
	{
		String article_id = "";

		// Linear search over the first m_itemCount entries; the first match wins, and an unknown
		// product ID returns an empty string.
		for(int i = 0; i < m_itemCount; i++)
		{
			if(m_itemList[i].m_product_id.equals(product_id) == true)
			{
				article_id = m_itemList[i].m_item_id;
				break;
			}
		}

		return article_id;
	}

	/**
	 * 商品IDから価格を取得する
	 * @param product_id 商品ID
	 * @return 価格
	 */
	public String getPrice(String product_id)
	{
		String value = "";

		// Logs the count and each compared ID at error level. The price returned is the one the
		// GetList listener stored from the store's formatted price.
		Logger.e("COUNT : " + m_itemCount + " " + product_id);

		for(int i = 0; i < m_itemCount; i++)
		{
			Logger.e(i + " : " + m_itemList[i].m_product_id);

			if (m_itemList[i].m_product_id.equals(product_id) == true)
			{
				value = m_itemList[i].m_price;
				break;
			}
		}

		return value;
	}

	/**
	 * デバッグモードのON/OFF状態を設定する
	 * @param mode true : ON / false : OFF
	 */
	public void onDebugMode(boolean mode)
	{
		m_debugMode = mode;
		// One switch drives both the on-screen dialogs and the helper's debug logging for helpers
		// created afterwards.
		LOG_MODE = mode;
	}

	/**
	 * デバッグモードの状態を取得する
	 * @return true : ON / false : OFF
	 */
	public boolean getDebugMode()
	{
		return m_debugMode;
	}

	/**
	 * デバッグモード有効時のインフォメーションウィンドウの表示
	 */
	public void debugDialog(String title, String message)
	{
		// Outside debug mode every message passed here is dropped.
		if(getDebugMode() == true)
		{
			Plugin.onDialog(title, message);
		}
	}

	/**
	 * 課金機能の初期化を行う(非同期)
	 */
	public void setupBilling()
	{
		//初期化がまだ呼ばれていない場合
		try
		{
			// A call made while a setup is pending does nothing, so m_iabState and m_iabInit keep
			// the values from before.
			if(m_initStart != 1)
			{
				m_initStart = 1;
				//既にhelperが存在する場合
				if(mHelper != null)
				{
					//既に利用可能な場合
					if(mHelper.checkIabState() == true)
					{	m_initStart = 0;
						// A helper whose state check passes is reused, and m_iabInit keeps its
						// value from the earlier setup.
						return;
					}

					//前回失敗してる場合は一度破棄
					mHelper.dispose();
					// A helper that exists but fails the check is disposed of and both flags are
					// cleared, so the new helper starts from a clean state.
					mHelper = null;
					m_iabInit = 0;
					m_iabState = false;
				}

				//インストールチェック
				if(!iabCheck())
				{	m_initStart = 0;
					// Reported right away; the calling command also sees m_iabState false and
					// sends its own IAB_INVALID callback.
					Plugin.callBack("SetupBilling", RESULT_ERROR_IAB_INVALID, "");
				}
				else
				{	//インスタンス(ヘルパー)を作成
					mHelper = new IabHelperForSwfc(m_context, m_publicKey);

					//デバッグ用ログのON/OFF
					mHelper.enableDebugLogging(LOG_MODE);

					//初期化を行う。非同期処理
					mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener()
					{
						@Override
						public void onIabSetupFinished(IabResult result)
						{
							// Cleared on both outcomes, so a later setupBilling can retry after a
							// failed setup.
							m_initStart = 0;

							//セットアップ(初期化)が失敗した場合
							if(!result.isSuccess())
							{
								//エラーを通知
								Plugin.callBack("SetupBilling", RESULT_ERROR_SETUP, result.getMessage());
							}
							else
							{	//課金機能の初期化が成功した
								// This success path is the only place that sets m_iabInit to 1,
								// which releases the commands' wait loops; after a failed setup
								// they keep polling until their timeout.
								m_iabInit = 1;
							}
						}
					});
				}
			}
		}
		catch(Exception e)
		{
			// An exception here, including one from dispose, clears the guard so that later calls
			// can retry.
			m_initStart = 0;
			Plugin.callBack("SetupBilling", RESULT_ERROR_COMMAND_EXCEPTION, e.toString());
		}
	}

	/**
	 * 通貨種別を取得し、コールバックで通知する
	 * @param itemCode 基準とする商品ID
	 */
	public void onGetCurrency(String itemCode)
	{
		try
		{
			// A cached symbol is returned immediately, so the store is queried only on the first
			// request and later itemCode arguments are ignored.
			if(!m_currency.isEmpty())
			{
				Plugin.callBack("GetCurrency", RESULT_OK, m_currency);
			}
			else
			{
				m_baseCode = itemCode;

				if(mHelper != null)
				{
					mHelper.flagEndAsyncIfPossible();
				}

				//初期化処理
				setupBilling();

				//インストールチェック
				if(m_iabState == false)
				{
					Plugin.callBack("GetCurrency", RESULT_ERROR_IAB_INVALID, "");
				}
				else
				{	int count = 0;

					//課金機能の初期化終了を待つ
					while(m_iabInit == 0)
					{	// WAIT !!
						// Polls m_iabInit every 100 ms on the calling thread. count exceeds 100
						// after 101 sleeps, so the timeout fires after roughly 10.1 seconds and no
						// query is made.
						try
						{
							Thread.sleep(100);
							count++;
							if(count > 100)
							{
								Plugin.callBack("GetCurrency", RESULT_ERROR_INIT_TIMEOUT, "");
								return;
							}
						}
						catch(InterruptedException e)
						{
							Plugin.callBack("GetCurrency", RESULT_ERROR_INIT_EXCEPTION, e.toString());
							return;
						}
					}

					//商品情報を取得する
					if(m_iabInit != 0)
					{
						//所持情報の取得
						final ArrayList<String> additionalSkuList = new ArrayList<String>();

						// Only the base product is requested, because only its price text is
						// needed to extract the symbol.
						additionalSkuList.add(m_baseCode);

						// The query runs on the UI thread. An exception thrown there is only
						// logged, so the caller gets no GetCurrency callback in that case.
						runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								try
								{	mHelper.queryInventoryAsync(true, additionalSkuList, null, getCurrenctListener);
								}
								catch(Exception e)
								{
									Logger.exception(e);
								}
							}
						});
					}
				}
			}
		}
		catch(Exception e)
		{
			showError();
			Plugin.callBack("GetCurrency", RESULT_ERROR_COMMAND_EXCEPTION, e.toString());
		}
	}

	/**
	 * Handles the single-product query from onGetCurrency.
	 */
	IabHelper.QueryInventoryFinishedListener getCurrenctListener = new IabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv)
		{
			try
			{
				//情報取得に失敗した場合
				if(result.isFailure())
				{
					Plugin.callBack("GetCurrency", RESULT_ERROR_QUERY, result.toString());
				}
				else
				{
					SkuDetails details = inv.getSkuDetails(m_baseCode);

					// details is null when the store returned nothing for m_baseCode, which is
					// reported as an invalid code.
					if(details != null)
					{
						//価格表記から数字と区切り文字を除いて通貨記号を取り出す
						m_currency = details.getPrice().replaceAll("[\\s\\-\\.\\,0-9]", "");
						// Example: a price text of "$0.99" loses its digits and dot and leaves
						// "$", and "¥1,200" leaves "¥". The symbol is cached for later calls.
						Logger.i("Currency : " + m_currency);
						Plugin.callBack("GetCurrency", RESULT_OK, m_currency);
					}
					else
					{
						Plugin.callBack("GetCurrency", RESULT_ERROR_CODE, "");
					}
				}
			}
			catch(Exception e)
			{
				Plugin.callBack("GetCurrency", RESULT_ERROR_LISTENER_EXCEPTION, e.toString());
			}
		}
	};

	/**
	 * アイテムの所持情報を取得
	 */
	public void onGetList()
	{
		try
		{
			// Resets the pending-purchase flag, so a GetList call during an open purchase flow
			// lets another onBuyItem start.
			m_buying = false;

			if(mHelper != null)
			{
				mHelper.flagEndAsyncIfPossible();
			}

			//初期化処理呼び出し
			setupBilling();

			//インストールチェック
			if(m_iabState == false)
			{
				Plugin.callBack("GetList", RESULT_ERROR_IAB_INVALID, "");
			}
			else
			{	int count = 0;

				//課金機能の初期化終了を待つ
				while(m_iabInit == 0)
				{	// WAIT !!
					try
					{
						Thread.sleep(100);
						count++;
						if(count > 100)
						{
							Plugin.callBack("GetList", RESULT_ERROR_INIT_TIMEOUT, "");
							return;
						}
					}
					catch(InterruptedException e)
					{
						Plugin.callBack("GetList", RESULT_ERROR_INIT_EXCEPTION, e.toString());
						return;
					}
				}

				//アイテムリストを取得する
				if(m_iabInit != 0)
				{
					//所持情報の取得
					final ArrayList<String> additionalSkuList = new ArrayList<String>();

					// Requests details for every configured product; with no list set, the query
					// is made with an empty list.
					for(int i = 0; i < m_itemCount; i++)
					{
						additionalSkuList.add(m_itemList[i].m_product_id);
					}

					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{	mHelper.queryInventoryAsync(true, additionalSkuList, null, getListListener);
							}
							catch(Exception e)
							{	Logger.exception(e);
							}
						}
					});
				}
			}
		}
		catch(Exception e)
		{
			showError();
			Plugin.callBack("GetList", RESULT_ERROR_COMMAND_EXCEPTION, e.toString());
		}
	}

	/**
	 * Writes price and ownership into every configured item and answers GetList with JSON keyed by
	 * shop item ID.
	 */
	IabHelper.QueryInventoryFinishedListener getListListener = new IabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv)
		{
			try
			{
				//情報取得に成功した場合
				if(!result.isFailure())
				{
					//JSON作成
					String debug    = "";
					JSONObject json = new JSONObject();

					int count = 0;

					for(int i = 0; i < m_itemCount; i++)
					{
						// If the store has no details for any one configured product, the command
						// fails with RESULT_ERROR_CASH and no JSON is sent; items earlier in the
						// list have already had their price updated.
						SkuDetails details = inv.getSkuDetails(m_itemList[i].m_product_id.toString());

						if(details == null)
						{
							debugDialog("ERROR", "Pluginの呼出設定(Keystore)を再確認してください。問題ない場合はGooglePlayのキャッシュを削除してください。");
							Plugin.callBack("GetList", RESULT_ERROR_CASH, "");
							return;
						}

						String name = details.getTitle();
						String price = details.getPrice();

						// getPrice later returns this value for the Purchase command.
						m_itemList[i].m_price = price;

						//Googleの所持データに該当アイテムが含まれているか判定
						if(inv.hasPurchase(m_itemList[i].m_product_id.toString()) == true)
						{
							// count tallies owned items for the warning below; in the debug
							// listing an "@" prefix marks owned items.
							count++;
							m_itemList[i].m_have = true;
							debug += "@" + name + " " + price + "\n";
						}
						else
						{
							m_itemList[i].m_have = false;
							debug += " " + name + " " + price + "\n";
						}
					}

					if(!debug.equals(""))
					{
						debugDialog("INFORMATION", debug);
					}

					JSONObject timitem;

					for(int i = 0; i < m_itemCount; i++)
					{
						timitem = new JSONObject();
						// The condition looks only at the first item, so either every item is
						// added or none is.
						if(m_itemCount > 0 && m_itemList[0].m_price != "")
						{
							timitem.put("product_id", m_itemList[i].m_product_id);
							timitem.put("name", m_itemList[i].m_name);
							timitem.put("price", m_itemList[i].m_price);
							// Example: an item with shop ID "s1", product "p1", name "Coin" and
							// price "$0.99" that the user owns adds
							// "s1":{"product_id":"p1","name":"Coin","price":"$0.99","purchase":1}.
							timitem.put("purchase", (m_itemList[i].m_have == true ? 1 : 0));
							json.put(m_itemList[i].m_item_id, timitem);
						}
					}

					//未処理があれば警告を表示
					if(count > 0)
					{
						debug = "";
						for(int i = 0; i < m_itemCount; i++)
						{
							if(m_itemList[i].m_have == true)
							{
								// Because of the break, only the first owned item's name goes into
								// the warning text.
								debug += m_itemList[i].m_name;
								//追加したら終了
								break;
							}
						}
						debugDialog("WARNING", "中断しているご購入手続きがあります。ショップで前回購入した商品を再度選択し、中断しているご購入手続きを終了させてください。\n\n" + debug);
					}

					//通知
					Plugin.callBack("GetList", RESULT_OK, json.toString());
				}
				//情報取得に失敗したのでエラー通知する
				else
				{
					Plugin.callBack("GetList", RESULT_ERROR_QUERY, result.toString());
				}
			}
			catch(Exception e)
			{
				Plugin.callBack("GetList", RESULT_ERROR_LISTENER_EXCEPTION, e.toString());
			}
		}
	};

	public void onSetPayload(String payload)
	{
		// Must be called before each onBuyItem, since a successful purchase clears the payload.
		m_payload = payload;
	}

	/**
	 * 商品を購入する(非同期)
	 * @param itemCode 商品ID
	 */
	public void onBuyItem(String itemCode)
	{
		try
		{
			//既に購入処理中の場合(結果返答待ち)
			if(m_buying == true)
			{	Plugin.callBack("BuyItem", RESULT_ERROR_NONE_LIST, "");
			}
			else
			{	m_buying = true;

				//前回のタスクが終了していない場合
				if(mHelper != null)
				{
					//非同期処理を終了する
					mHelper.flagEndAsyncIfPossible();
				}

				//初期化を行う
				setupBilling();

				// This check runs after setupBilling, so setup still starts even when the command
				// is rejected for an empty list.
				if(m_itemCount == 0)
				{
					m_buying = false;
					debugDialog("ERROR", "アイテムリストを取得していません。");
					Plugin.callBack("BuyItem", RESULT_ERROR_NONE_LIST, "");
				}
				else
				{
					//インストールチェック
					if(m_iabState == false)
					{	m_buying = false;
						Plugin.callBack("BuyItem", RESULT_ERROR_IAB_INVALID, "");
					}
					else
					{	int count = 0;

						//初期化終了待ち(約10秒でタイムアウトする)
						while(m_iabInit == 0)
						{	// WAIT !!
							try
							{
								Thread.sleep(100);
								count++;
								if(count > 100)
								{
									m_buying = false;
									Plugin.callBack("BuyItem", RESULT_ERROR_INIT_TIMEOUT, "");
									return;
								}
							}
							catch(InterruptedException e)
							{
								m_buying = false;
								Plugin.callBack("BuyItem", RESULT_ERROR_INIT_EXCEPTION, e.toString());
								return;
							}
						}

						//所持情報の取得
						boolean have = false;

						for(int i = 0; i < m_itemCount; i++)
						{
							// Ownership comes from the m_have flags set by the last GetList or
							// cleared by a consume; a product that is not in the list counts as
							// not owned.
							if(m_itemList[i].m_product_id.equals(itemCode) == true)
							{
								have = m_itemList[i].m_have;
								break;
							}
						}

						//指定アイテムを所持していない場合
						if(have == false)
						{
							//購入処理呼び出し
							if(m_payload.length() > 0)
							{
								// Stored so that getItemCode returns the item being bought while
								// the flow is open.
								m_itemCode = itemCode;

								Logger.i("mHelper : " + mHelper + "\nm_context : " + m_context.toString() + "\nm_itemCode : " + m_itemCode.toString() + "\nm_REQUEST_CODE : " +m_REQUEST_CODE+ "\nbuyItemListener : " + buyItemListener.toString() + "\nm_payload : " + m_payload);
								// The result arrives in buyItemListener, and m_buying stays true
								// until it does.
								mHelper.launchPurchaseFlow((Activity)m_context, m_itemCode, m_REQUEST_CODE, buyItemListener, m_payload);
							}
							else
							{
								m_buying = false;
								debugDialog("ERROR", "購入情報が不正です、購入情報を確認してください。");
								Plugin.callBack("BuyItem", RESULT_ERROR_PAYLOAD_NULL, "");
							}
						}
						//既にアイテムを所持している場合
						else
						{
							m_buying = false;
							debugDialog("ERROR", "既に所持しているため、購入できません。");
							Plugin.callBack("BuyItem", RESULT_ERROR_ALREADY_HAVE, "");
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			m_buying = false;
			showError();
			Plugin.callBack("BuyItem", RESULT_ERROR_COMMAND_EXCEPTION, e.toString());
		}
	}

	/**
	 * 購入処理コールバック
	 */
	IabHelper.OnIabPurchaseFinishedListener buyItemListener = new IabHelper.OnIabPurchaseFinishedListener()
	{
		// Handles the outcome of the flow started by onBuyItem. It clears m_buying first so that a
		// new purchase can begin, and reports failures. On success it sends no BuyItem callback
		// and only clears the payload.
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase purchase)
		{
			try
			{
				m_buying = false;

				//購入に失敗した場合
				if(result.isFailure())
				{
					//購入をキャンセルした場合はarg1に1を指定
					if(result.getResponse() != IabHelper.IABHELPER_USER_CANCELLED)
					{
						// A user cancel, recognized by IABHELPER_USER_CANCELLED, is reported as
						// RESULT_OK_BUY_CANCEL; any other failure sends RESULT_ERROR_QUERY with
						// the result text.
						try
						{
							Plugin.callBack("BuyItem", RESULT_ERROR_QUERY, result.toString());
						}
						catch(Exception e)
						{
							// If that callback itself throws, a second callback is tried with the
							// cancel-exception code.
							Plugin.callBack("BuyItem", RESULT_ERROR_CANCEL_EXCEPTION, e.toString());
						}
					}
					else
					{
						debugDialog("INFORMATION", "購入をキャンセルしました。");
						Plugin.callBack("BuyItem", RESULT_OK_BUY_CANCEL, "");
					}
				}
				else
				{
					//購入成功時は購入情報をクリアする
					m_payload = "";
				}
			}
			catch(Exception e)
			{
				m_buying = false;
				Plugin.callBack("BuyItem", RESULT_ERROR_LISTENER_EXCEPTION, e.toString());
			}
		}
	};

	/**
	 * 商品を消費する(非同期)
	 * @param itemCode 商品ID
	 */
	public void onConsume(String itemCode)
	{
		try
		{
			//前回のタスクが終了していない場合
			if(mHelper != null)
			{
				//非同期処理を終了する
				mHelper.flagEndAsyncIfPossible();
			}

			//初期化を行う
			setupBilling();

			// The empty-list check comes after setupBilling, as in onBuyItem.
			if(m_itemCount == 0)
			{
				debugDialog("ERROR", "アイテムリストを取得していません。");
				Plugin.callBack("Consume", RESULT_ERROR_NONE_LIST, "");
			}
			else
			{
				//インストールチェック
				if(m_iabState == false)
				{	Plugin.callBack("Consume", RESULT_ERROR_IAB_INVALID, "");
				}
				else
				{	int count = 0;

					//初期化終了待ち(約10秒でタイムアウトする)
					while(m_iabInit == 0)
					{	// WAIT !!
						try
						{
							Thread.sleep(100);
							count++;
							if(count > 100)
							{
								Plugin.callBack("Consume", RESULT_ERROR_INIT_TIMEOUT, "");
								return;
							}
						}
						catch(InterruptedException e)
						{
							Plugin.callBack("Consume", RESULT_ERROR_INIT_EXCEPTION, e.toString());
							return;
						}
					}

					//商品IDが指定されていれば上書きする
					if(itemCode != null && itemCode.length() > 0)
					{
						// A null or empty itemCode keeps the ID left by the previous command, such
						// as the one stored by onBuyItem or onPurchase.
						m_itemCode = itemCode;
					}

					//所持情報を取得する(消費情報の処理)
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{
							try
							{	mHelper.queryInventoryAsync(consumeListener);
							}
							catch(Exception e)
							{	Logger.exception(e);
							}
						}
					});
				}
			}
		}
		catch(Exception e)
		{
			showError();
			Plugin.callBack("Consume", RESULT_ERROR_COMMAND_EXCEPTION, e.toString());
		}
	}

	/**
	 * 所持しているアイテムリストから消費処理をする
	 */
	IabHelper.QueryInventoryFinishedListener consumeListener = new IabHelper.QueryInventoryFinishedListener()
	{
		// Consumes the purchase for the current m_itemCode if the store reports it owned;
		// otherwise answers with RESULT_ERROR_NOT_HAVE.
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv)
		{
			try
			{
				//情報取得に失敗した場合
				if(result.isFailure())
				{
					Plugin.callBack("Consume", RESULT_ERROR_QUERY, result.toString());
				}
				else
				{
					//Googleの所持データに該当アイテムが含まれているか判定
					if(inv.hasPurchase(m_itemCode))
					{	mHelper.consumeAsync(inv.getPurchase(m_itemCode), consumeFinishedListener);
					}
					else
					{	debugDialog("ERROR", "アイテムを所持していません。");
						Plugin.callBack("Consume", RESULT_ERROR_NOT_HAVE, "");
					}
				}
			}
			catch(Exception e)
			{	Plugin.callBack("Consume", RESULT_ERROR_LISTENER_EXCEPTION, e.toString());
			}
		}
	};

	/**
	 * 消費完了後の結果通知処理
	 */
	IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener()
	{
		// On success it clears m_have for the consumed item, so that a later onBuyItem no longer
		// rejects that item, and reports the item code with RESULT_OK. On failure it reports
		// RESULT_ERROR_CONSUME with the same code.
		@Override
		public void onConsumeFinished(Purchase purchase, IabResult result)
		{
			List<String> productList = new ArrayList<String>();
			List<String> errorList = new ArrayList<String>();

			try
			{
				//正常終了の場合
				if(result.isSuccess())
				{	int i;

					//消費したアイテムをm_itemListに反映する
					for(i = 0; i < m_itemCount; i++)
					{
						// m_itemCode is read again here, so it holds whatever value is current
						// when consumption finishes.
						if(m_itemList[i].m_product_id.equals(m_itemCode))
						{
							m_itemList[i].m_have = false;
							productList.add(m_itemCode);
							break;
						}
					}

					Plugin.callBack("Consume", RESULT_OK, m_itemCode);
					debugDialog("INFORMATION", "CONSUME処理が完了しました。");

				}
				else
				{	errorList.add(m_itemCode);
					debugDialog("ERROR", "CONSUME処理が失敗しました。");
					Plugin.callBack("Consume", RESULT_ERROR_CONSUME, m_itemCode);
				}
			}
			catch(Exception e)
			{	Plugin.callBack("Consume", RESULT_ERROR_FINISH_EXCEPTION, e.toString());
			}
		}
	};

	/**
	 * 未処理データの取得
	 */
	public void onPurchase(String itemCode)
	{
		try
		{
			//前回のタスクが終了していない場合
			if(mHelper != null)
			{
				//非同期処理を終了する
				mHelper.flagEndAsyncIfPossible();
			}

			//初期化を行う
			setupBilling();

			//インストールチェック
			if(m_iabState == false)
			{	Plugin.callBack("Purchase", RESULT_ERROR_IAB_INVALID, "");
			}
			else
			{	int count = 0;

				//初期化終了待ち(約10秒でタイムアウトする)
				while(m_iabInit == 0)
				{	// WAIT !!
					try
					{
						// Same timing as the other wait loops: after 101 sleeps of 100 ms the
						// command gives up.
						Thread.sleep(100);
						count++;
						if(count > 100)
						{
							Plugin.callBack("Purchase", RESULT_ERROR_INIT_TIMEOUT, "");
							return;
						}
					}
					catch(InterruptedException e)
					{
						Plugin.callBack("Purchase", RESULT_ERROR_INIT_EXCEPTION, e.toString());
						return;
					}
				}

				//商品IDを上書きする
				m_itemCode = itemCode;

				//所持情報を取得する(未処理データの処理)
				runOnUiThread(new Runnable()
				{
					@Override
					public void run()
					{
						try
						{	mHelper.queryInventoryAsync(purchaseListener);
						}
						catch(Exception e)
						{	Logger.exception(e);
						}
					}
				});
			}
		}
		catch(Exception e)
		{
			showError();
			Plugin.callBack("Purchase", RESULT_ERROR_COMMAND_EXCEPTION, e.toString());
		}
	}

	/**
	 * Looks up the store's purchase for m_itemCode. When one exists, it rebuilds the receipt JSON
	 * and sends it Base64-encoded, together with the signature, shop item ID, price and item code.
	 */
	IabHelper.QueryInventoryFinishedListener purchaseListener = new IabHelper.QueryInventoryFinishedListener()
	{
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inv)
		{
			try
			{
				//情報取得に失敗した場合
				if(result.isFailure())
				{
					Plugin.callBack("Purchase", RESULT_ERROR_QUERY, result.toString());
				}
				else
				{	Purchase purchase = inv.getPurchase(m_itemCode);

					//未処理アイテムなし
					if(purchase == null)
					{
						debugDialog("INFORMATION", "未処理データはありません。");
						Plugin.callBack("Purchase", RESULT_OK_NO_PURCHASE, "");
					}
					//取得情報あり
					else
					{
						//Googleの所持データに該当アイテムが含まれているか判定
						if(inv.hasPurchase(m_itemCode))
						{
							String jsonStr;

							// The developerPayload key is written only when the payload is
							// non-empty; the other fields are the same in both formats.
							if(inv.getPurchase(m_itemCode).getDeveloperPayload().length() > 0)
							{
								// Example with an empty payload, order "A1", package "p", time
								// 1000 and state 0:
								// {"orderId":"A1","packageName":"p","productId":<m_itemCode>,"purchaseTime":1000,"purchaseState":0,"purchaseToken":<token>}.
								jsonStr = String.format("{\"orderId\":\"%s\",\"packageName\":\"%s\",\"productId\":\"%s\",\"purchaseTime\":%d,\"purchaseState\":%d,\"developerPayload\":\"%s\",\"purchaseToken\":\"%s\"}",
									inv.getPurchase(m_itemCode).getOrderId(),
									inv.getPurchase(m_itemCode).getPackageName(),
									m_itemCode,
									inv.getPurchase(m_itemCode).getPurchaseTime(),
									inv.getPurchase(m_itemCode).getPurchaseState(),
									inv.getPurchase(m_itemCode).getDeveloperPayload(),
									inv.getPurchase(m_itemCode).getToken()
								);
							}
							else
							{
								jsonStr = String.format("{\"orderId\":\"%s\",\"packageName\":\"%s\",\"productId\":\"%s\",\"purchaseTime\":%d,\"purchaseState\":%d,\"purchaseToken\":\"%s\"}",
									inv.getPurchase(m_itemCode).getOrderId(),
									inv.getPurchase(m_itemCode).getPackageName(),
									m_itemCode,
									inv.getPurchase(m_itemCode).getPurchaseTime(),
									inv.getPurchase(m_itemCode).getPurchaseState(),
									inv.getPurchase(m_itemCode).getToken()
								);
							}
							String signature = inv.getPurchase(m_itemCode).getSignature();

							debugDialog("WARNING", "未処理データがあります。\n" + m_itemCode);

							if(jsonStr != null && signature != null)
							{
								// getBytes uses the platform default charset; NO_WRAP keeps the
								// Base64 text on a single line.
								byte[] btext      = jsonStr.getBytes();
								String jsonBase64 = Base64.encodeToString(btext, Base64.NO_WRAP);
								// Parsed back only to read productId, which equals m_itemCode
								// because the string was built from it.
								JSONObject json = new JSONObject(jsonStr);
								String product_id = json.getString("productId");
								String article_id = getArticleId(product_id);
								// Shop item ID and price are empty strings when the product is not
								// in the configured list, or when GetList has not stored a price
								// for it.
								String price = getPrice(product_id);

								Logger.i("article_id : " + article_id);
								Logger.i("price      : " + price);
								Logger.i("encode     : " + jsonBase64);
								Logger.i("signature  : " + signature);
								Logger.i("itemCode   : " + m_itemCode);

								// A found purchase is reported as RESULT_ERROR_SPURCHASE through
								// callBackPurchase, which carries the extra receipt fields.
								Plugin.callBackPurchase("Purchase", RESULT_ERROR_SPURCHASE, article_id, price, jsonBase64, signature, m_itemCode);
							}
							else
							{	Plugin.callBack("Purchase", RESULT_ERROR_SIGNATURE, "");
							}
						}
						else
						{	Plugin.callBack("Purchase", RESULT_ERROR_RECEIPT, "");
						}
					}
				}
			}
			catch(Exception e)
			{
				Plugin.callBack("Purchase", RESULT_ERROR_LISTENER_EXCEPTION, e.toString());
			}
		}
	};

	/**
	 * アイテムリストを設定する
	 */
	public boolean setItemList(String item_list)
	{
		boolean check = true;

		// A list is accepted only once; later calls report RESULT_OK and keep the first list.
		if(m_itemCount != 0)
		{	Plugin.callBack("SetItemList", RESULT_OK, "");
		}
		else
		{
			try
			{
				JSONObject json_object = new JSONObject(item_list);
				JSONArray  json_items  = json_object.getJSONArray("items");

				// m_itemCount is set before the array is built; an empty "items" array sets 0 and
				// returns false through the branch below.
				m_itemCount = json_items.length();
				Logger.i("count : " + m_itemCount);

				if(m_itemCount == 0)
				{
					Plugin.callBack("SetItemList", RESULT_ERROR_ITEM_INFO, "");
					return false;
				}

				JSONObject json_item = null;
				// Each entry needs shop_item_id, iab_product_id and name; getString throws on a
				// missing key, which reaches the catch block. Example:
				// {"items":[{"shop_item_id":"s1","iab_product_id":"p1","name":"Coin"}]} yields one
				// Item.
				m_itemList = new Item[m_itemCount];
				for(int i = 0; i < m_itemCount; i++)
				{
					json_item = json_items.getJSONObject(i);
					m_itemList[i] = new Item();
					m_itemList[i].m_item_id    = json_item.getString("shop_item_id");
					m_itemList[i].m_product_id = json_item.getString("iab_product_id");
					m_itemList[i].m_name       = json_item.getString("name");
				}
			}
			catch(Exception e)
			{
				//設定途中で失敗した場合は未設定に戻す
				m_itemCount = 0;
				// Any partly filled m_itemList stays assigned, but with m_itemCount at 0 every
				// loop skips it and a new setItemList call is accepted.
				Plugin.callBack("SetItemList", RESULT_ERROR_COMMAND_EXCEPTION, e.toString());
				return false;
			}

			Plugin.callBack("SetItemList", RESULT_OK, "");
		}

		return check;
	}
}
