package com.obririx.iab;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Base64;

import com.android.vending.billing.BillingService;
import com.unity3d.player.UnityPlayer;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.Callable;

import jp.obririx.start.BillingApp;
import jp.obririx.start.Steps;
import jp.obririx.start.UnityHost;
import jp.obririx.swfc.AppTestRunner;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;

/**
 * In-app billing for Unity as the game drives it: C# calls IabMain on the engine's thread and gets
 * each answer as a CallBack; the billing app is the unpaid stand-in, or a paid one of this test's.
 */
@RunWith(AppTestRunner.class)
public class PluginTest {
	/**
	 * Shop id 101 maps to crystal_pack_a, so 101 and the name A come back as keys and article_id
	 * in the getList and BuyItem results.
	 */
	static final String ITEMS = "{\"items\":[{\"shop_item_id\":\"101\",\"iab_product_id\":\"crystal_pack_a\",\"name\":\"A\"}]}";
	/**
	 * Both pairs are generated once per class load. KEY's public half goes to IabMain, and
	 * OTHER_KEY signs purchases that must fail verification against it.
	 */
	public static final KeyPair KEY = keyPair(), OTHER_KEY = keyPair();

	final Steps steps = new Steps();
	final UnityHost host = new UnityHost();
	Activity plugin;
	IabMain iab;
	/**
	 * Index into UnityPlayer.messages of the next message callBack reads.
	 */
	int seen;

	/** The game starts: its activity, the billing app, the IabMain with the app's key and the item list. */
	void start(Class<? extends BillingService> billing) throws Exception {
		BillingApp.install(billing);
		UnityPlayer.currentActivity = plugin = steps.launch(Plugin.class, null);
		// Messages already recorded before this launch are skipped.
		seen = UnityPlayer.messages.size();
		// X.509-encoded public key as single-line base64.
		final String key = Base64.encodeToString(KEY.getPublic().getEncoded(), Base64.NO_WRAP);
		iab = unity(() -> Plugin.getIabMain("Iab", key));
		unity(() -> iab.setItemList(ITEMS));
		// Reading this callback also advances seen past it, so each test's own reads start after
		// setup.
		assertEquals("{\"function\":\"SetItemList\",\"return\":0,\"result\":\"\"}", callBack().toString());
	}

	<T> T unity(Callable<T> call) throws Exception {
		return host.onUnityThread(call);
	}

	/** The next CallBack the game object gets. */
	JSONObject callBack() throws Exception {
		// Waits up to 100 rounds of idling; if nothing arrives, the get below throws
		// IndexOutOfBoundsException.
		for (int i = 0; i < 100 && UnityPlayer.messages.size() <= seen; i++) {
			steps.idle(50);
		}
		String[] m = UnityPlayer.messages.get(seen++);
		// Each message holds the game object, the method and the JSON payload, in that order.
		assertEquals("Iab.CallBack", m[0] + "." + m[1]);
		return new JSONObject(m[2]);
	}

	void assertCallBack(String function, int code, String result) throws Exception {
		JSONObject c = callBack();
		// The three fields are joined into one string, so a failure shows all of them at once.
		assertEquals(function + " " + code + " " + result, c.getString("function") + " " + c.getInt("return") + " " + c.getString("result"));
	}

	void buy(String sku) throws Exception {
		// The payload is set in the same engine-thread task as the buy; it comes back later as
		// developerPayload in the purchase data.
		unity(() -> { iab.onSetPayload("payload-1"); iab.onBuyItem(sku); return null; });
	}

	/** The game's activity closes: the helper is let go, so a later start sets billing up anew. */
	@After
	public void finish() {
		plugin.finish();
		// Idling lets the activity's teardown run before the next test.
		steps.idle(0);
		// owned and signer are static, so without this reset the next test would inherit purchases
		// or the wrong key.
		Paid.owned.clear();
		Paid.signer = KEY.getPrivate();
	}

	@Test
	public void getCurrencyFromTheStorePrice() throws Exception {
		start(BillingService.class);
		unity(() -> { iab.onGetCurrency("crystal_pack_a"); return null; });
		assertCallBack("GetCurrency", IabMain.RESULT_OK, "$");
	}

	@Test
	public void getListGivesPricesAndOwnership() throws Exception {
		start(BillingService.class);
		unity(() -> { iab.onGetList(); return null; });
		JSONObject c = callBack();
		assertEquals(IabMain.RESULT_OK, c.getInt("return"));
		assertEquals("{\"101\":{\"product_id\":\"crystal_pack_a\",\"name\":\"A\",\"price\":\"$0.99\",\"purchase\":0}}", c.getString("result"));
	}

	@Test
	public void buyEndsCancelledOnTheUnpaidStore() throws Exception {
		start(BillingService.class);
		buy("crystal_pack_a");
		assertCallBack("BuyItem", IabMain.RESULT_OK_BUY_CANCEL, "");
	}

	@Test
	public void consumeOfAnItemNotOwned() throws Exception {
		start(BillingService.class);
		unity(() -> { iab.onConsume("crystal_pack_a"); return null; });
		assertCallBack("Consume", IabMain.RESULT_ERROR_NOT_HAVE, "");
	}

	@Test
	public void purchaseWithNothingPending() throws Exception {
		start(BillingService.class);
		unity(() -> { iab.onPurchase("crystal_pack_a"); return null; });
		assertCallBack("Purchase", IabMain.RESULT_OK_NO_PURCHASE, "");
	}

	@Test
	public void boughtItemIsReportedWithItsReceiptAndStaysPendingUntilConsumed() throws Exception {
		start(PaidService.class);
		unity(() -> { iab.onGetList(); return null; });
		assertEquals(IabMain.RESULT_OK, callBack().getInt("return"));
		buy("crystal_pack_a");
		// Paid stored the exact data it signed when it built the buy intent.
		String data = Paid.owned.get("crystal_pack_a");
		JSONObject bought = callBack();
		assertEquals("BuyItem " + IabMain.RESULT_OK, bought.getString("function") + " " + bought.getInt("return"));
		JSONObject receipt = new JSONObject(bought.getString("result"));
		assertEquals("101 $0.99 crystal_pack_a", receipt.getString("article_id") + " " + receipt.getString("price") + " " + receipt.getString("product_id"));
		assertEquals(data, new String(Base64.decode(receipt.getString("receipt"), Base64.DEFAULT)));
		// SHA1withRSA (PKCS#1 v1.5) signatures are deterministic, so signing the same data again
		// gives the same string.
		assertEquals(Paid.sign(data), receipt.getString("signature"));

		// The item is unconsumed and still in owned, so getPurchases lists it and Purchase reports
		// it as pending.
		unity(() -> { iab.onPurchase("crystal_pack_a"); return null; });
		JSONObject pending = callBack();
		assertEquals(IabMain.RESULT_ERROR_SPURCHASE, pending.getInt("return"));
		assertEquals("payload-1", new JSONObject(new String(Base64.decode(new JSONObject(pending.getString("result")).getString("receipt"), Base64.DEFAULT))).getString("developerPayload"));

		unity(() -> { iab.onConsume("crystal_pack_a"); return null; });
		// Consume passes the token "token-crystal_pack_a", and Paid strips the prefix to remove
		// that entry.
		assertCallBack("Consume", IabMain.RESULT_OK, "crystal_pack_a");
		unity(() -> { iab.onPurchase("crystal_pack_a"); return null; });
		assertCallBack("Purchase", IabMain.RESULT_OK_NO_PURCHASE, "");
	}

	@Test
	public void purchaseWhoseSignatureDoesNotVerifyIsRefused() throws Exception {
		// Set before start so every signature Paid makes fails against the KEY that IabMain is
		// given.
		Paid.signer = OTHER_KEY.getPrivate();
		start(PaidService.class);
		buy("crystal_pack_a");
		JSONObject refused = callBack();
		assertEquals("BuyItem " + IabMain.RESULT_ERROR_QUERY, refused.getString("function") + " " + refused.getInt("return"));
		steps.idle(500);
		// seen still equals the message count, so nothing followed the refused callback.
		assertEquals("no receipt is reported", seen, UnityPlayer.messages.size());

		// the same purchase, now owned, is not taken as pending either
		unity(() -> { iab.onPurchase("crystal_pack_a"); return null; });
		// The entry stays in owned with its bad signature, so Purchase gives the query error
		// instead of a pending receipt.
		assertEquals(IabMain.RESULT_ERROR_QUERY, callBack().getInt("return"));
	}

	/** A billing app where the user pays: a buy succeeds and what is bought stays owned until consumed. */
	public static class PaidService extends BillingService {
		@Override
		public IBinder onBind(Intent intent) {
			return new Paid(this);
		}
	}

	public static class Paid extends BillingService.Answers {
		/** SKU to purchase data, signed with signer. */
		public static final Map<String, String> owned = new LinkedHashMap<String, String>();
		/**
		 * Read by sign on every call, so changing it takes effect for later signatures.
		 */
		static PrivateKey signer = KEY.getPrivate();

		Paid(Context context) {
			super(context);
		}

		/**
		 * Signs the UTF-8 bytes of the data and returns the signature as base64 without line
		 * breaks.
		 */
		public static String sign(String data) throws Exception {
			Signature s = Signature.getInstance("SHA1withRSA");
			s.initSign(signer);
			s.update(data.getBytes("UTF-8"));
			return Base64.encodeToString(s.sign(), Base64.NO_WRAP);
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			try {
				// purchaseToken is "token-" plus the SKU, so consumePurchase can recover the SKU
				// by stripping the prefix.
				String data = new JSONObject().put("orderId", "GPA.1").put("packageName", packageName).put("productId", sku)
						.put("purchaseTime", 1700000000000L).put("purchaseState", 0).put("developerPayload", developerPayload)
						.put("purchaseToken", "token-" + sku).toString();
				// Recorded before the buy screen runs, so getPurchases lists the item from this
				// point on.
				owned.put(sku, data);
				Intent result = new Intent(context, Bought.class).putExtra("RESPONSE_CODE", 0)
						.putExtra("INAPP_PURCHASE_DATA", data).putExtra("INAPP_DATA_SIGNATURE", sign(data));
				Bundle b = response(0);
				// Request code 0 and the same intent match earlier buys, and FLAG_UPDATE_CURRENT
				// replaces the stored extras so each buy carries its own data.
				b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, result, PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT));
				return b;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			// The lists come from the base answer. Appending to all three per entry keeps them
			// aligned by index, and LinkedHashMap keeps purchase order.
			Bundle b = super.getPurchases(apiVersion, packageName, type, continuationToken);
			for (Map.Entry<String, String> e : owned.entrySet()) {
				b.getStringArrayList("INAPP_PURCHASE_ITEM_LIST").add(e.getKey());
				b.getStringArrayList("INAPP_PURCHASE_DATA_LIST").add(e.getValue());
				try {
					b.getStringArrayList("INAPP_DATA_SIGNATURE_LIST").add(sign(e.getValue()));
				} catch (Exception x) {
					throw new RuntimeException(x);
				}
			}
			return b;
		}

		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			// For example, "token-crystal_pack_a" becomes crystal_pack_a. Returns 0 if that SKU
			// was owned and 8 otherwise.
			return owned.remove(purchaseToken.substring("token-".length())) != null ? 0 : 8;
		}
	}

	/** The paid store's buy screen: the user buys. */
	public static class Bought extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			// Copies the launching intent's extras into the result, so the plug-in receives
			// RESPONSE_CODE, the data and the signature.
			setResult(RESULT_OK, new Intent().putExtras(getIntent()));
			finish();
		}
	}

	static KeyPair keyPair() {
		try {
			KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
			// Checked exceptions are wrapped so this can initialize the static key fields.
			g.initialize(2048);
			return g.generateKeyPair();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
