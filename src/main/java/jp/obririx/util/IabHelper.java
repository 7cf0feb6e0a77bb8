/*
 * startSetup binds the Play billing service and checks v3 support. Once the setup listener reports
 * success, queryInventoryAsync, launchPurchaseFlow and consumeAsync may run, and dispose unbinds
 * at the end. These operations share one busy flag, so starting a second while one runs throws
 * IllegalStateException. The flag is cleared when a worker thread finishes or, for purchases, when
 * handleActivityResult takes the screen's result. Query and consume work runs on a new thread and
 * reports through a Handler on the calling thread.
 */
package jp.obririx.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

import jp.obririx.swfc.Logger;

import org.json.JSONException;

/**
 * Google Playのアプリ内課金(In-app Billing バージョン3)のヘルパー。
 * 課金サービス(IInAppBillingService)にバインドし、所持情報・商品情報の取得、購入画面の起動、消費を行う。
 * 購入情報はすべて、呼び出し元から渡された公開鍵で署名を検証し、検証できないものは受け付けない。
 * 非同期処理は同時に1つだけ行い、結果は呼び出したスレッドで通知する。
 */
public class IabHelper
{
	// 課金サービスの応答コード
	static final int BILLING_RESPONSE_RESULT_OK = 0;
	/**
	 * Reported both by the service and by startSetup itself when the bind fails.
	 */
	static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

	// ヘルパー側のエラーコード
	static final int IABHELPER_REMOTE_EXCEPTION = -1001;
	static final int IABHELPER_BAD_RESPONSE = -1002;
	static final int IABHELPER_VERIFICATION_FAILED = -1003;
	static final int IABHELPER_SEND_INTENT_FAILED = -1004;
	public static final int IABHELPER_USER_CANCELLED = -1005;
	static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
	static final int IABHELPER_MISSING_TOKEN = -1007;

	private static final int API_VERSION = 3;
	private static final String ITEM_TYPE_INAPP = "inapp";
	private static final String ITEM_TYPE_SUBS = "subs";
	// getSkuDetailsに一度に渡せる商品IDの数
	private static final int SKU_DETAILS_MAX = 20;

	private final Context mContext;
	private final String mSignatureBase64;
	private boolean mDebugLog = false;
	/**
	 * mSetupDone and mDisposed together make up checkIabState; dispose is final, as nothing resets
	 * mDisposed.
	 */
	private boolean mSetupDone = false;
	private boolean mDisposed = false;
	/**
	 * Guarded by the synchronized flag methods because worker threads clear it while the calling
	 * thread sets it.
	 */
	private boolean mAsyncInProgress = false;
	private String mAsyncOperation = "";
	private IInAppBillingService mService;
	private ServiceConnection mServiceConn;

	// 結果待ちの購入画面(-1: なし)
	private int mRequestCode = -1;
	/**
	 * Set only while a purchase screen is open and cleared before it is notified, so each listener
	 * gets at most one result.
	 */
	private OnIabPurchaseFinishedListener mPurchaseListener;

	public interface OnIabSetupFinishedListener
	{
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener
	{
		void onQueryInventoryFinished(IabResult result, Inventory inv);
	}

	public interface OnIabPurchaseFinishedListener
	{
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public interface OnConsumeFinishedListener
	{
		void onConsumeFinished(Purchase purchase, IabResult result);
	}

	/**
	 * @param ctx コンテキスト
	 * @param base64PublicKey アプリの公開鍵(base64のX.509)。購入情報の署名の検証に使う
	 */
	public IabHelper(Context ctx, String base64PublicKey)
	{
		mContext = ctx.getApplicationContext();
		mSignatureBase64 = base64PublicKey;
	}

	public void enableDebugLogging(boolean enable)
	{
		mDebugLog = enable;
	}

	/**
	 * 課金サービスにバインドし、バージョン3の課金が使えるかを確かめる(非同期)
	 */
	public void startSetup(final OnIabSetupFinishedListener listener)
	{
		// The connection is kept so dispose can unbind it; it stays null when binding failed.
		mServiceConn = new ServiceConnection()
		{
			@Override
			public void onServiceDisconnected(ComponentName name)
			{
				// After a disconnect checkIabState is false, so new operations throw until the
				// service reconnects and onServiceConnected runs again.
				mService = null;
				mSetupDone = false;
			}

			@Override
			public void onServiceConnected(ComponentName name, IBinder service)
			{
				// A connection arriving after dispose is ignored, so no listener runs on a
				// disposed helper.
				if (mDisposed)
					return;
				mService = IInAppBillingService.Stub.asInterface(service);
				int response;
				try
				{
					response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				// Setup counts as done only for response 0; a RemoteException becomes
				// IABHELPER_REMOTE_EXCEPTION and leaves it false.
				mSetupDone = response == BILLING_RESPONSE_RESULT_OK;
				IabResult result = new IabResult(response, mSetupDone ? "Setup successful." : "Billing v3 is not supported.");
				if (mDebugLog)
					Logger.d(result.toString());
				// Called on every connect, including reconnects, so the listener may be called
				// more than once.
				if (listener != null)
					listener.onIabSetupFinished(result);
			}
		};

		Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		// Restricting the intent to the Play Store package makes the bind reach only that app's
		// billing service.
		intent.setPackage("com.android.vending");
		// When bindService returns false the listener is called at once on this thread with
		// BILLING_UNAVAILABLE.
		if (!mContext.bindService(intent, mServiceConn, Context.BIND_AUTO_CREATE))
		{
			mServiceConn = null;
			if (listener != null)
				listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable on device."));
		}
	}

	/**
	 * 課金サービスから切り離す。以後このヘルパーは使えない
	 */
	public void dispose()
	{
		// Setup is cleared first so checkSetupDone rejects new work, and mDisposed also stops
		// results that worker threads post later.
		mSetupDone = false;
		if (mServiceConn != null)
			mContext.unbindService(mServiceConn);
		mDisposed = true;
		mServiceConn = null;
		mService = null;
		mPurchaseListener = null;
	}

	/**
	 * @return true : 初期化済みで利用可能
	 */
	public boolean checkIabState()
	{
		return mSetupDone && !mDisposed;
	}

	/**
	 * 実行中の非同期処理を終了扱いにする
	 */
	public synchronized void flagEndAsync()
	{
		mAsyncInProgress = false;
		mAsyncOperation = "";
	}

	private synchronized void flagStartAsync(String operation)
	{
		// No queueing: a second operation throws instead of waiting, and mAsyncOperation names the
		// running one in the message.
		if (mAsyncInProgress)
			throw new IllegalStateException("Can't start async operation (" + operation + ") because another async operation (" + mAsyncOperation + ") is in progress.");
		mAsyncInProgress = true;
		mAsyncOperation = operation;
	}

	private void checkSetupDone(String operation)
	{
		// Throws before setup succeeds, after a disconnect and after dispose.
		if (!checkIabState())
			throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(true, null, null, listener);
	}

	public void queryInventoryAsync(boolean querySkuDetails, List<String> moreSkus, QueryInventoryFinishedListener listener)
	{
		queryInventoryAsync(querySkuDetails, moreSkus, null, listener);
	}

	/**
	 * 所持している購入情報と、所持している商品とmoreItemSkus(・moreSubsSkus)の商品情報を取得する(非同期)
	 */
	public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreItemSkus, final List<String> moreSubsSkus, final QueryInventoryFinishedListener listener)
	{
		// Filled on the worker thread and handed to the listener even on failure, so it may hold
		// partial data.
		final Inventory inv = new Inventory();
		runAsync("refresh inventory", new Work()
		{
			@Override
			int call(IInAppBillingService service) throws RemoteException, JSONException
			{
				int response = queryPurchases(service, inv);
				if (response != BILLING_RESPONSE_RESULT_OK || !querySkuDetails)
					return response;
				// Owned SKUs come first, then extra SKUs not yet present; owning A with
				// moreItemSkus [A, B] queries [A, B].
				List<String> skus = new ArrayList<String>(inv.mPurchaseMap.keySet());
				for (String sku : moreItemSkus != null ? moreItemSkus : new ArrayList<String>())
				{
					if (!skus.contains(sku))
						skus.add(sku);
				}
				response = querySkuDetails(service, ITEM_TYPE_INAPP, skus, inv);
				// Subscription details are fetched only when a subscription SKU list is given, and
				// subscription purchases are not queried.
				if (response != BILLING_RESPONSE_RESULT_OK || moreSubsSkus == null)
					return response;
				return querySkuDetails(service, ITEM_TYPE_SUBS, moreSubsSkus, inv);
			}

			@Override
			void done(IabResult result)
			{
				if (listener != null)
					listener.onQueryInventoryFinished(result, inv);
			}
		});
	}

	/**
	 * 所持している購入情報を取得する。署名を検証できないものがあれば失敗
	 */
	private int queryPurchases(IInAppBillingService service, Inventory inv) throws RemoteException, JSONException
	{
		String continuationToken = null;
		do
		{
			// A null continuation token asks for the first page; later pages use the token
			// returned by the previous one.
			Bundle owned = service.getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
			int response = getResponseCode(owned);
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			ArrayList<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
			ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
			// Both lists must exist and pair up by index, since signature i belongs to purchase i.
			if (data == null || signatures == null || data.size() != signatures.size())
				return IABHELPER_BAD_RESPONSE;
			for (int i = 0; i < data.size(); i++)
			{
				// One unverifiable purchase fails the whole query; purchases already added stay in
				// inv.
				if (!verifyPurchase(data.get(i), signatures.get(i)))
					return IABHELPER_VERIFICATION_FAILED;
				Purchase purchase = new Purchase(data.get(i), signatures.get(i));
				// Keyed by SKU, so a later purchase of the same SKU replaces an earlier one.
				inv.mPurchaseMap.put(purchase.mSku, purchase);
			}
			continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
		}
		while (continuationToken != null && continuationToken.length() > 0);
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * 商品情報を取得する(SKU_DETAILS_MAX件ずつ)。ストアにない商品は結果に入らない
	 */
	private int querySkuDetails(IInAppBillingService service, String type, List<String> skus, Inventory inv) throws RemoteException, JSONException
	{
		// Batches of SKU_DETAILS_MAX: 45 SKUs give three calls covering 0–19, 20–39 and 40–44; an
		// empty list makes no call and returns OK.
		for (int i = 0; i < skus.size(); i += SKU_DETAILS_MAX)
		{
			Bundle query = new Bundle();
			query.putStringArrayList("ITEM_ID_LIST", new ArrayList<String>(skus.subList(i, Math.min(i + SKU_DETAILS_MAX, skus.size()))));
			Bundle details = service.getSkuDetails(API_VERSION, mContext.getPackageName(), type, query);
			int response = getResponseCode(details);
			ArrayList<String> list = details.getStringArrayList("DETAILS_LIST");
			if (response != BILLING_RESPONSE_RESULT_OK)
				return response;
			if (list == null)
				return IABHELPER_BAD_RESPONSE;
			for (String json : list)
			{
				SkuDetails sku = new SkuDetails(json);
				inv.mSkuMap.put(sku.mSku, sku);
			}
		}
		return BILLING_RESPONSE_RESULT_OK;
	}

	/**
	 * 購入画面を開く。結果は呼び出し元ActivityのonActivityResultからhandleActivityResultに渡すと
	 * listenerに届く。開けなかった場合はすぐにlistenerに失敗を通知する
	 */
	public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData)
	{
		// Both checks throw rather than report through the listener: not set up, or another
		// operation already running.
		checkSetupDone("launchPurchaseFlow");
		flagStartAsync("launchPurchaseFlow");
		int response;
		try
		{
			Bundle buy = mService.getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, extraData);
			PendingIntent pendingIntent = buy.getParcelable("BUY_INTENT");
			response = getResponseCode(buy);
			if (response == BILLING_RESPONSE_RESULT_OK && pendingIntent == null)
				response = IABHELPER_BAD_RESPONSE;
			if (response == BILLING_RESPONSE_RESULT_OK)
			{
				// Request code and listener are stored before the screen starts so
				// handleActivityResult can match the returning result; the busy flag stays set
				// until then.
				mRequestCode = requestCode;
				mPurchaseListener = listener;
				act.startIntentSenderForResult(pendingIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
				return;
			}
		}
		catch (RemoteException e)
		{
			response = IABHELPER_REMOTE_EXCEPTION;
		}
		catch (IntentSender.SendIntentException e)
		{
			response = IABHELPER_SEND_INTENT_FAILED;
		}
		// Every failure path ends here: pending state and the busy flag are cleared, and the
		// listener hears the failure synchronously with a null Purchase.
		mRequestCode = -1;
		mPurchaseListener = null;
		flagEndAsync();
		if (listener != null)
			listener.onIabPurchaseFinished(new IabResult(response, "Unable to buy item " + sku + "."), null);
	}

	/**
	 * 購入画面の結果を処理し、launchPurchaseFlowのlistenerに通知する
	 *
	 * @return true : この購入画面の結果を処理した / false : 別の結果、または署名を検証できない購入
	 * (呼び出し元はその購入情報を使わないこと)
	 */
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Results for other request codes, or any after dispose, are left to the caller and change
		// no state.
		if (mDisposed || requestCode != mRequestCode)
			return false;
		OnIabPurchaseFinishedListener listener = mPurchaseListener;
		// State is cleared before the listener runs, so the listener may launch another purchase.
		mRequestCode = -1;
		mPurchaseListener = null;
		flagEndAsync();

		String purchaseData = data == null ? null : data.getStringExtra("INAPP_PURCHASE_DATA");
		String signature = data == null ? null : data.getStringExtra("INAPP_DATA_SIGNATURE");
		// With no data Intent the code defaults to OK, so RESULT_OK without data ends in the
		// missing purchase data branch.
		int response = data == null ? BILLING_RESPONSE_RESULT_OK : getResponseCode(data.getExtras());
		Purchase purchase = null;
		IabResult result;
		// Checks go in order: cancel, unknown result code, service error, missing data, bad
		// signature, parse error; RESULT_OK with code 0, both extras and a valid signature reaches
		// Success.
		if (resultCode == Activity.RESULT_CANCELED)
			result = new IabResult(IABHELPER_USER_CANCELLED, "User canceled.");
		else if (resultCode != Activity.RESULT_OK)
			result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase response.");
		else if (response != BILLING_RESPONSE_RESULT_OK)
			result = new IabResult(response, "Problem purchasing item.");
		else if (purchaseData == null || signature == null)
			result = new IabResult(IABHELPER_BAD_RESPONSE, "No purchase data or signature in the result.");
		else if (!verifyPurchase(purchaseData, signature))
			result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
		else
		{
			try
			{
				purchase = new Purchase(purchaseData, signature);
				result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Success.");
			}
			catch (JSONException e)
			{
				result = new IabResult(IABHELPER_BAD_RESPONSE, "Failed to parse purchase data.");
			}
		}
		if (mDebugLog)
			Logger.d("Purchase finished: " + result);
		if (listener != null)
			listener.onIabPurchaseFinished(result, purchase);
		// Cancellations and other errors still return true, so true alone does not mean a purchase
		// was made.
		return result.getResponse() != IABHELPER_VERIFICATION_FAILED;
	}

	/**
	 * 購入を消費する(非同期)
	 */
	public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
	{
		// purchase must not be null: its SKU is read for the operation name before anything runs.
		runAsync("consume " + purchase.mSku, new Work()
		{
			@Override
			int call(IInAppBillingService service) throws RemoteException
			{
				// The service is not called for an empty token; the listener then receives
				// IABHELPER_MISSING_TOKEN.
				String token = purchase.getToken();
				if (token.length() == 0)
					return IABHELPER_MISSING_TOKEN;
				return service.consumePurchase(API_VERSION, mContext.getPackageName(), token);
			}

			@Override
			void done(IabResult result)
			{
				if (listener != null)
					listener.onConsumeFinished(purchase, result);
			}
		});
	}

	/** 非同期処理: callは別スレッドで応答コードを返し、doneは呼び出し元のスレッドで結果を通知する */
	private abstract class Work
	{
		abstract int call(IInAppBillingService service) throws RemoteException, JSONException;

		abstract void done(IabResult result);
	}

	private void runAsync(final String operation, final Work work)
	{
		checkSetupDone(operation);
		flagStartAsync(operation);
		// The service is captured now; a later disconnect or dispose does not change what the
		// running worker uses.
		final IInAppBillingService service = mService;
		// The Handler binds to the calling thread's Looper, so runAsync must be called from a
		// thread that has one, such as the main thread, and done runs there.
		final Handler handler = new Handler();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				int response;
				try
				{
					response = work.call(service);
				}
				catch (RemoteException e)
				{
					response = IABHELPER_REMOTE_EXCEPTION;
				}
				catch (JSONException e)
				{
					response = IABHELPER_BAD_RESPONSE;
				}
				// The busy flag is cleared on the worker before the result is posted, so done may
				// start the next operation.
				flagEndAsync();
				final IabResult result = new IabResult(response, operation + (response == BILLING_RESPONSE_RESULT_OK ? " successful." : " failed."));
				if (mDebugLog)
					Logger.d(result.toString());
				handler.post(new Runnable()
				{
					@Override
					public void run()
					{
						// Results that arrive after dispose are dropped, so listeners never run on
						// a disposed helper.
						if (!mDisposed)
							work.done(result);
					}
				});
			}
		}).start();
	}

	/**
	 * 応答のRESPONSE_CODE。ないときは成功
	 */
	private static int getResponseCode(Bundle b)
	{
		Object o = b == null ? null : b.get("RESPONSE_CODE");
		// A missing RESPONSE_CODE counts as success; a value that is not a Number is reported as
		// IABHELPER_BAD_RESPONSE.
		if (o == null)
			return BILLING_RESPONSE_RESULT_OK;
		return o instanceof Number ? ((Number) o).intValue() : IABHELPER_BAD_RESPONSE;
	}

	/**
	 * 購入データの署名(SHA1withRSA)を、呼び出し元から渡された公開鍵で検証する。
	 * 鍵や署名の形式が不正な場合も検証できないものとする
	 */
	private boolean verifyPurchase(String purchaseData, String signature)
	{
		try
		{
			Signature sig = Signature.getInstance("SHA1withRSA");
			// The public key is decoded and rebuilt on every verification.
			sig.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
			// The signed bytes are the UTF-8 encoding of the purchase JSON string exactly as
			// received.
			sig.update(purchaseData.getBytes("UTF-8"));
			return sig.verify(Base64.decode(signature, Base64.DEFAULT));
		}
		catch (Exception e)
		{
			if (mDebugLog)
				Logger.d("Signature verification failed: " + e);
			return false;
		}
	}
}
