/*
 * Posts store product data to the game server and only logs the reply, which is null on any
 * failure.
 */
package jp.obririx.api;

import android.app.Activity;

import org.json.JSONObject;

import jp.obririx.swfc.Logger;

/**
 * ストアの商品情報(価格)をサーバへ送る (api/shop/post_product).
 * execute(商品JSON, ロケール, 課金種別).
 */
public class shop_post_product extends api_request<String> {

	public shop_post_product(Activity activity) {
		super(activity, "api/shop/post_product");
	}

	@Override
	protected JSONObject doInBackground(String... p) {
		// execute needs three strings: the products JSON, the ln value and the type.
		return post("products", p[0], "ln", p[1], "type", p[2]);
	}

	@Override
	protected void onPostExecute(JSONObject res) {
		Logger.i("post_product : " + res);
	}
}
