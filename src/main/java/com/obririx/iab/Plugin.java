/*
 * Connects Unity to the billing code. getIabMain records the game object that receives results and
 * creates a new IabMain. callBack and callBackPurchase wrap results in JSON for that object's
 * CallBack method, and onDialog shows a plain alert. When the purchase screen returns,
 * onActivityResult first lets IabMain.mHelper handle it and then reports the purchase as BuyItem.
 * getIabMain must run first, or callbacks target an empty object name.
 */
package com.obririx.iab;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.util.Base64;

import com.unity3d.player.UnityPlayer;

import jp.obririx.swfc.Logger;

import org.json.JSONObject;

/**
 * Unity側のActivity(通知のタップでも開く)。Unityが呼ぶIabMainを作り、その結果をCallBackで
 * ゲームオブジェクトに返す。購入画面の結果は課金ヘルパーに渡す
 */
public class Plugin extends Activity
{
	//	購入画面のリクエストコード
	private static final int REQUEST_CODE = 573004;

	//	ゲームオブジェクト名(Unity用)
	private static String m_gameObject = "";

	/**
	 * Replaced on every getIabMain call; onActivityResult and onDestroy both use whichever
	 * instance was created last.
	 */
	private static IabMain m_iab = null;

	/**
	 *	課金処理のIabMainを作成する
	 *	@param gameObject 結果を受け取るゲームオブジェクト名
	 *	@param publicKey アプリの公開鍵(base64)
	 *	@return IabMain
	 */
	public static IabMain getIabMain(String gameObject, String publicKey)
	{
		m_gameObject = gameObject;
		m_iab = new IabMain(UnityPlayer.currentActivity, REQUEST_CODE, publicKey);
		return m_iab;
	}

	/**
	 *	ゲーム側にcallBack実行
	 *	例: {"function":"BuyItem","return":1,"result":""}
	 */
	public static void callBack(String funcName, int returnCode, String result)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("function", funcName);
			json.put("return", returnCode);
			json.put("result", result);
		}
		catch (Exception e)
		{
			// A put failure is only logged; the message still goes out with whatever fields were
			// set before it.
			Logger.e("JSON Error.");
		}
		UnityPlayer.UnitySendMessage(m_gameObject, "CallBack", json.toString());
	}

	/**
	 *	購入情報付きでcallBack実行(resultは購入情報のJSON文字列)
	 */
	public static void callBackPurchase(String funcName, int returnCode, String articleId, String price, String receipt, String signature, String productId)
	{
		JSONObject json = new JSONObject();
		try
		{
			json.put("article_id", articleId);
			json.put("price", price);
			json.put("receipt", receipt);
			json.put("signature", signature);
			json.put("product_id", productId);
		}
		catch (Exception e)
		{
			Logger.e("JSON Error.");
		}
		// The purchase fields are nested as a JSON string, so Unity gets them escaped inside
		// result and has to parse twice.
		callBack(funcName, returnCode, json.toString());
	}

	/**
	 *	インフォメーションダイアログ表示
	 */
	public static void onDialog(final String title, final String message)
	{
		final Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable()
		{
			public void run()
			{
				new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setPositiveButton("OK", null).show();
			}
		});
	}

	/**
	 *	購入画面の結果を課金ヘルパーに渡し、購入できた場合は購入情報と署名を返す
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results the helper does not claim, such as other request codes, go to the default
		// handling and produce no Unity callback.
		if (IabMain.mHelper == null || !IabMain.mHelper.handleActivityResult(requestCode, resultCode, data))
		{
			super.onActivityResult(requestCode, resultCode, data);
			return;
		}
		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		// Without both extras, for example when the data Intent is null, nothing is sent to Unity.
		if (purchaseData != null && signature != null)
		{
			try
			{
				String productId = new JSONObject(purchaseData).getString("productId");
				// The receipt is the raw purchase JSON as Base64 on one line (NO_WRAP), with the
				// bytes taken in the platform default charset.
				String receipt = Base64.encodeToString(purchaseData.getBytes(), Base64.NO_WRAP);
				callBackPurchase("BuyItem", IabMain.RESULT_OK, m_iab.getArticleId(productId), m_iab.getPrice(productId), receipt, signature, productId);
			}
			catch (Exception e)
			{
				callBack("BuyItem", IabMain.RESULT_ERROR_LISTENER_EXCEPTION, e.toString());
			}
		}
	}

	/**
	 *	終了時に課金ヘルパーを破棄する
	 */
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		if (m_iab != null)
		{
			m_iab.onFinish();
		}
	}
}
