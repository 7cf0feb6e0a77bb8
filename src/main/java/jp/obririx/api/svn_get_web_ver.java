/*
 * Asks the server for its web version, sending only the login fields, and saves the returned
 * web_ver through Settings.
 */
package jp.obririx.api;

import android.app.Activity;

import org.json.JSONObject;

import jp.obririx.swfc.Settings;

/**
 * サーバのWebバージョンを取得して Settings に保存する (api/svn/get_web_ver).
 */
public class svn_get_web_ver extends api_request<Void> {

	public svn_get_web_ver(Activity activity) {
		super(activity, "api/svn/get_web_ver");
	}

	@Override
	protected JSONObject doInBackground(Void... p) {
		return post();
	}

	@Override
	protected void onPostExecute(JSONObject res) {
		// On failure Settings is not touched.
		if (res != null) {
			Settings.setSvnWebVersion(res.optString("web_ver"));
		}
	}
}
