/*
 * Sends one purchase receipt to the game server and shows a server error on failure; success is
 * only logged.
 */
package jp.obririx.api;

import android.app.Activity;

import org.json.JSONObject;

import jp.obririx.swfc.Logger;
import jp.obririx.swfc.SWFCCommon;

/**
 * 購入のレシートをサーバへ送る (api/shop/accept_signature).
 * execute(article_id, price, 購入データ(Base64), 署名, product_id). 失敗したらエラーを表示する.
 */
public class shop_accept_signature extends api_request<String> {

	public shop_accept_signature(Activity activity) {
		super(activity, "api/shop/accept_signature");
	}

	@Override
	protected JSONObject doInBackground(String... p) {
		// Positional: p[0] to p[4] map to article_id, price, signature_data, signature and
		// product_id, so execute needs at least five strings.
		return post("article_id", p[0], "price", p[1], "signature_data", p[2], "signature", p[3], "product_id", p[4]);
	}

	@Override
	protected void onPostExecute(JSONObject res) {
		if (res == null) {
			SWFCCommon.utility.showError(m_activity, "IDS_APP_ERROR_SERVER", "shop/accept_signature");
		} else {
			Logger.i("accept_signature : " + res);
		}
	}
}
