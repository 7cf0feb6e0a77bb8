package com.android.vending.billing;

import android.app.Activity;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/**
 * Stand-in for Google Play's in-app billing service (the billing app's side of
 * IInAppBillingService, version 3), which is not here. It answers unpaid: product details and
 * prices from its own small catalogue, no purchase owned, nothing to consume, and a buy screen
 * that ends cancelled. The starts install it as the device's billing app
 * (jp.obririx.start.BillingApp).
 */
public class BillingService extends Service {
	/** The store's products: SKU, title, price in US cents. */
	private static final String[][] CATALOGUE = {
		{ "crystal_pack_a", "Crystal Pack A", "99" },
		{ "crystal_pack_b", "Crystal Pack B", "499" },
		{ "crystal_pack_c", "Crystal Pack C", "999" },
	};

	@Override
	public IBinder onBind(Intent intent) {
		return new Answers(this);
	}

	/** The buy screen: the user leaves it without buying. */
	public static class BuyActivity extends Activity {
		@Override
		protected void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			setResult(RESULT_CANCELED);
			finish();
		}
	}

	/** What the service answers. */
	public static class Answers extends IInAppBillingService.Stub {
		protected final Context context;

		public Answers(Context context) {
			this.context = context;
		}

		/** A bundle holding the response code. */
		protected static Bundle response(int code) {
			Bundle b = new Bundle();
			b.putInt("RESPONSE_CODE", code);
			return b;
		}

		private static String[] product(String sku) {
			for (String[] p : CATALOGUE) {
				if (p[0].equals(sku)) {
					return p;
				}
			}
			return null;
		}

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return apiVersion >= 3 && type.equals("inapp") ? 0 : 3;
		}

		/** Products not in the catalogue are left out of the details. */
		@Override
		public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
			ArrayList<String> details = new ArrayList<String>();
			for (String sku : skusBundle.getStringArrayList("ITEM_ID_LIST")) {
				String[] p = product(sku);
				if (p != null) {
					int cents = Integer.parseInt(p[2]);
					Map<String, Object> d = new HashMap<String, Object>();
					d.put("productId", sku);
					d.put("type", type);
					d.put("title", p[1]);
					d.put("price", String.format("$%d.%02d", cents / 100, cents % 100));
					details.add(new JSONObject(d).toString());
				}
			}
			Bundle b = response(0);
			b.putStringArrayList("DETAILS_LIST", details);
			return b;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			if (product(sku) == null) {
				return response(4);
			}
			Bundle b = response(0);
			b.putParcelable("BUY_INTENT", PendingIntent.getActivity(context, 0, new Intent(context, BuyActivity.class), PendingIntent.FLAG_IMMUTABLE));
			return b;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle b = response(0);
			b.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
			b.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
			b.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
			return b;
		}

		/** Nothing is owned, so there is nothing to consume. */
		@Override
		public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
			return 8;
		}
	}
}
