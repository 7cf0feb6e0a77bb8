/*
 * Looks up the Play billing price of one product so the store's currency symbol can be saved
 * through SystemData.setCurrency. All state is static: the context stored by the constructor, the
 * shared IabHelper and integer flags for setup running, setup done and billing available.
 * onGetCurrency records the waiting title activity and calls setupBilling, which checks that the
 * billing service exists, creates the helper with the key from keySetup and starts asynchronous
 * setup. On success the setup callback calls onGetCurrency again, which queries the inventory;
 * mGotCurrencyListener then extracts the currency and hides the title's progress dialog. An
 * instance must be constructed before the static methods run, since they rely on m_context.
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
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import jp.obririx.util.IabHelper;
import jp.obririx.util.IabResult;
import jp.obririx.util.Inventory;
import jp.obririx.util.SkuDetails;

/**
 * 通貨チェック
 * 
 */
public class IabCurrency extends Activity {

	static final String TAG = "SF-TEST";

	public static final int RESULT_OK = 1;
	public static final int RESULT_INIT_ERROR = 2;
	public static final int RESULT_ACCESS_ERROR = 3;
	public static final int RESULT_HAVE_ERROR = 4;

	public static final int STATE_Invalid = 0;
	public static final int STATE_Purchasing = 1;
	public static final int STATE_Purchased = 2;
	public static final int STATE_Failed = 3;
	public static final int STATE_Restored = 4;
	public static final int STATE_Owned = 5;

	/**
	 * Set only by the constructor and shared by every static method; onDialog casts it to
	 * MainActivity.
	 */
	private static Context m_context = null;    

	/**
	 * Non-null once setupBilling has built it. It is disposed and set to null by onDestroy, or
	 * when setupBilling finds its state check failing.
	 */
	public static IabHelper mHelper = null;
	public IabCurrency(Context context, int request_code) {
		m_context = context;
	}
	public static boolean handledOnActivityResult = false;

	private static int m_dialogResult = 0;	
	/**
	 * The TitleActivity waiting for the currency. The setup callback and the query listener use it
	 * to continue the lookup or hide its progress dialog.
	 */
	private static Context m_title = null;	
	/**
	 * 1 from just before the setup checks until the setup callback or an exception; while it is 1,
	 * setupBilling returns early.
	 */
	private static int m_initStart = 0;		
	/**
	 * 1 only after the asynchronous setup reports success.
	 */
	private static int m_iabInit = 0;		
	/**
	 * 1 when onIABCheck finds a billing service; onGetCurrency queries only when this is nonzero.
	 */
	private static int m_iabState = 0;		
	private static boolean LOG_MODE = true;	

	private static final int IDNOSELECT = 0;
	private static final int IDYES = 1;

	public static int m_itemCount = 0;
	public static Item[] m_itemList = null;

    // 暗号化された公開鍵
    private static final String m_publicKey = "0zvNjKSxEJXITJg0VQqe4AKUtQvakZIQTL/NnOZIU6HkaPs11e+8hA3bzEji4rHMPG4YhaWtLYdS3CqdLCC2juRMzD5oKVBj+vSytxrx9bBaYI5Q+txnxPm7tUB2Nu5Ll9579ekwfwMdHtnkCdan2+UwCeW+xv5vMHPIViJIjPKi640J3MMmb8QD9pQrxCaBK2rP/TL1HSTYNb3zD1QgtQVg0WGClqNzRzZvW/dCbbPC+fhtFbrU71Bkrm8h87+aZQ5HCuOemzIAAAwASixl58Zz0ZxwXmeyAtvOI76ylQDPJjs1kVRz8aUGpeYNUv/m/Tmk2sWxg9eX/E7ybWmZ5e9x6/Fupp6iLSERaDd1b3bu4aRsqJ8pap9pNlu21bZfbf0lu6VpuiL2w/idk2V8bigiSN9c9sbo+nreXQ/n1nUHMIcD0LLODujTw1DWwuvJrrzoFWJuwjwURDRoKilI0/CtIRgIPk3VUUCZ3qXk2TyhFJ1MT8Bw0XgjrHPbuzrUNumgyQ5AuaWX9m/UjTmZqA==";

	/**
	 * ダイアログ表示
	 * @param title
	 * @param text
	 */
	public static void onDialog(String title, String text) {
		// The title argument is unused; only the text is shown, through MainActivity.alert.
		Logger.d(text);
		((MainActivity)m_context).alert(text);
	}

	/**
	 * ダイアログボタンチェック
	 * @return
	 */
	public int onDialogButton() {
		// onGetCurrency sets this to 1 when it cannot query and no setup is pending.
		return m_dialogResult;
	}

	/**
	 * 課金サービス使用可否チェック
	 * @return
	 */
	public static int onIABCheck() {
		boolean state = isBillingAvailable(m_context);
		m_iabState = state==false ? 0 : 1;		
		return m_iabState;
	}

	/**
	 * エラー表示
	 */
	public static void showError() {
		// 表示メッセージを切り替える
		Resources res = m_context.getResources();
		String text = "";
		// m_iabInit 0 means setup never completed, so the no-response message is shown; otherwise
		// the generic error is shown.
		if (m_iabInit==0)
			text = res.getString(R.string.IABNoResponse);
		else
			text = res.getString(R.string.IABError);
		onDialog("", text);
	}

	/**
	 * 課金サービス使用可能かチェック
	 * 
	 * @param context コンテキスト
	 * @return true:使用可能、false:使用不可能
	 */
	public static boolean isBillingAvailable(Context context) {
		boolean bRet = false;

		PackageManager packageManager = context.getPackageManager();
		Intent intent =
				new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Billing counts as available when at least one service resolves the Play billing bind
		// intent.
		List<ResolveInfo> list = packageManager.queryIntentServices(intent, 0);

		if (list.size() > 0) {
			bRet = true;
		}

		return bRet;
	}

	/**
	 * 通貨初期化
	 */
	public static void setupBilling() {
		try {	
			if (mHelper != null)
				mHelper.flagEndAsync();

			// 初期化中チェック
			if (m_initStart==1) {
				Logger.d("初期化中");
				return;
			}

			// 初期化中に
			m_initStart = 1;

			// 初期化済みチェック
			if (mHelper != null) {			
				// A helper that passes checkIabState is reused as is. Otherwise it is disposed and
				// the flags are cleared so a new one is built.
				if (mHelper.checkIabState()==true) {
					// 起動済みなので終了
					m_initStart = 0;
					Logger.d("初期化終了1");
					return;
				}
				else {
					// 一度初期化しているが問題があったのでクリア
					mHelper.dispose();
					mHelper = null;
					m_iabInit = 0;
					m_iabState = 0;
				}
			}

			// 課金チェック(課金サービス使用可否チェック)
			if (onIABCheck() == 0) {
				m_initStart = 0;
				Logger.d("初期化失敗 IAB機能していない");
				return;
			}

			// 課金セットアップ
			mHelper = new IabHelper(m_context, keySetup());		// アプリ公開鍵を設定
			mHelper.enableDebugLogging(LOG_MODE);				// ログ出力

			// 課金セットアップ終了通知用コールバック
			mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
				public void onIabSetupFinished(IabResult result) {

					// Cleared first so that the onGetCurrency call below does not see setup as
					// still running.
					m_initStart = 0;

					if (!result.isSuccess()) {
						// セットアップ失敗
						Logger.e("IABのセットアップで問題発生1 : " + result);
						// 初期化を待っていた通貨チェックのプログレスを解除
						if (m_title != null) ((TitleActivity)m_title).hideProgressDialog();
						return;
					}
					else
						m_iabInit = 1;	// 初期化完了
					// 初期化を待っていた通貨チェックを続ける
					if (m_title != null) onGetCurrency(m_title);
				}
			});
		}
		catch(Exception e){			
			// Reset so a later call can retry.
			m_initStart = 0;
			Logger.e("IABのセットアップで問題発生2 : " + e.toString());			
		}
		return;
	}

	/**
	 * 通貨情報を取得
	 * 
	 * @param context コンテキスト
	 */
	public static void onGetCurrency(Context context) {
		try {
			// titleModeのActivityを登録
			m_title = context;

			// 課金セットアップ
			if (mHelper != null)
				mHelper.flagEndAsync();
			setupBilling();

			// 未初期化なら再度セットアップ
			if (m_iabInit==0)
				setupBilling();

			// 通貨情報を取得
			if (m_iabState != 0 && m_iabInit != 0) {
				String sku = "crystal_pack_a";		// 調査アイテムID
				ArrayList<String> additionalSkuList = new ArrayList<String>();
				additionalSkuList.add(sku);

				// 調査アイテムを問い合わせる
				mHelper.queryInventoryAsync(true, additionalSkuList, mGotCurrencyListener);
			} else if (m_initStart == 0) {
				m_dialogResult = 1;
				// プログレスを解除
				((TitleActivity)m_title).hideProgressDialog();
			}
			// セットアップ中なら、その完了時(onIabSetupFinished)に続ける
		}
		catch(Exception e){
			Logger.e(e.toString());
		}
	}

	/**
	 * GETした通貨をセットする
	 * 
	 * 
	 */
	public static void setCurrency(SkuDetails inSku) {
		String price =inSku.getPrice();
		// Strips whitespace, hyphens, dots, commas and digits, keeping the symbol: "$0.99" gives
		// "$", "1,20 €" gives "€" and "US$4.99" gives "US$".
		String currency = price.replaceAll("[\\s\\-\\.\\,0-9]", "");

		SystemData.setCurrency(currency);

		String log = price + " -> " + currency;
		Logger.d(log);
	}

	/**
	 * 通貨情報取得コールバック
	 * 
	 *  @param result	問い合わせ結果
	 *  @param inventory	問い合わせ結果詳細
	 */
	static IabHelper.QueryInventoryFinishedListener mGotCurrencyListener = new IabHelper.QueryInventoryFinishedListener() {
		/**
		 * 実コールバック
		 * 
		 */
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			try {
				// A null or failing lookup is only logged, and the progress dialog below is hidden
				// in every case.
				SkuDetails sku = inventory.getSkuDetails("crystal_pack_a");			
				if (sku != null)
					setCurrency(sku);					
				else
					Logger.e("sku is NULL");				
			}
			catch (Exception e) {
				Logger.e("Access Error " + e.toString());			
			}
			((TitleActivity)m_title).hideProgressDialog();			
		}
	};

	/**
	 * 終了時の処理
	 */
	@Override   
	public void onDestroy() {      
		super.onDestroy();      
		if (mHelper != null) 
			mHelper.dispose();      
		// The helper is static, so the next setupBilling builds a new one.
		mHelper = null;   
	}    

	void complain(String message) {
		// Uses the shared static context, not this activity.
		Toast.makeText(m_context, message, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * Builds an AES key by copying the bytes of the literal string into a zero-filled 16-byte
	 * array and decrypts the Base64 m_publicKey field with it. The plaintext is returned as a
	 * string in the platform's default charset.
	 */
	private static String keySetup() {
		
		String ekey =  m_publicKey;
		 
	    byte[] bytes = new byte[16];
	    byte[] keys = null;
		try {
			keys = ("UTF-8").getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
	    // At most 16 bytes are copied; a shorter source leaves the remaining key bytes zero.
	    for (int i = 0; i < ("UTF-8").length() && i < bytes.length; i++) {
	        bytes[i] = keys[i];
	    }
		SecretKeySpec key = new SecretKeySpec(bytes, "AES");
	    byte[] en = null; 
	    String destr = ekey;
		try {
			// Bare "AES" leaves the mode and padding to the provider's defaults.
			Cipher cipher = Cipher.getInstance("AES");
		    cipher.init(Cipher.DECRYPT_MODE, key);
		    en = cipher.doFinal(Base64.decode(destr.getBytes("UTF-8"), Base64.DEFAULT));
		} catch (Exception e1) {
			e1.printStackTrace();
		} 
	    String dkey = new String(en);
		return dkey;
	}

}
