/*
 * Base class for the game-server API tasks. A subclass passes its API path to the constructor,
 * calls post from doInBackground on the AsyncTask worker thread, and reads the JSONObject in
 * onPostExecute on the UI thread. post appends the user id, token and session fields from
 * SystemData and SWFCCommon.setting, sending whatever they hold at call time.
 */
package jp.obririx.api;

import android.app.Activity;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import jp.obririx.swfc.Logger;
import jp.obririx.swfc.SWFCCommon;
import jp.obririx.swfc.Settings;
import jp.obririx.swfc.SystemData;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * ゲームサーバAPI 呼び出しの共通部分.
 * Settings.getBaseUrl() + "api/..." へユーザー(user_id, token, PHPSESSID)付きで POST し、応答の JSON を返す.
 * 通信エラー・200以外・JSONでない応答は null.
 */
abstract class api_request<Params> extends AsyncTask<Params, Void, JSONObject> {
	protected Activity m_activity;
	private String m_api;

	protected api_request(Activity activity, String api) {
		m_activity = activity;
		m_api = api;
	}

	/** name, value, name, value ... を送る */
	protected JSONObject post(String... nameValues) {
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		// Reads arguments in pairs; an odd trailing name has no value and is dropped, e.g.
		// post("a","1","b") sends only a=1 plus the login fields.
		for (int i = 0; i + 1 < nameValues.length; i += 2) {
			form.add(new BasicNameValuePair(nameValues[i], nameValues[i + 1]));
		}
		form.add(new BasicNameValuePair("user_id", SystemData.getUserId()));
		form.add(new BasicNameValuePair("token", SystemData.getUserToken()));
		form.add(new BasicNameValuePair(SWFCCommon.setting.KEY_SESSION_ID, SWFCCommon.setting.PHP_SESSION_ID));

		HttpParams httpParameters = new BasicHttpParams();
		// The same long timeout covers connecting and waiting for data, so a stalled server ends
		// in an exception and a null result.
		HttpConnectionParams.setConnectionTimeout(httpParameters, SWFCCommon.setting.CONNECT_TIMEOUT_LONG);
		HttpConnectionParams.setSoTimeout(httpParameters, SWFCCommon.setting.CONNECT_TIMEOUT_LONG);
		DefaultHttpClient client = new DefaultHttpClient(httpParameters);
		try {
			HttpPost request = new HttpPost(Settings.getBaseUrl() + m_api);
			request.setEntity(new UrlEncodedFormEntity(form, "UTF-8"));
			HttpResponse res = client.execute(request);
			String body = EntityUtils.toString(res.getEntity(), "UTF-8");
			Logger.d("[API] " + m_api + " : " + res.getStatusLine().getStatusCode() + " " + body);
			// The body is logged before the status check, so error bodies reach the debug log too;
			// any status other than 200 yields null even for a JSON body.
			if (res.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
				return null;
			}
			return new JSONObject(body);
		} catch (Exception e) {
			Logger.e("[API] " + m_api + " : " + e.toString());
			return null;
		} finally {
			// Runs on every path, including the returns, so each call shuts down its own client.
			client.getConnectionManager().shutdown();
		}
	}
}
