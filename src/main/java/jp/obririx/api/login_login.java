/*
 * Runs the login API and, on success, stores the user id, token, optional initial currency and
 * session id in SystemData, SWFCCommon.setting and the activity; a null response sends the player
 * to the title screen.
 */
package jp.obririx.api;

import org.json.JSONObject;

import jp.obririx.swfc.MainActivity;
import jp.obririx.swfc.SWFCCommon;
import jp.obririx.swfc.SystemData;

/**
 * ログイン (api/login/login).
 * execute(true): 新規ユーザーを作る(NEW). 続きはオープニングムービーのコールバック(_LOGINCALLBACK_)が行う.
 * execute(false): 保存済みのユーザーIDとトークンでログインし、マイページへ進む.
 * ユーザーID・トークン・初期配布通貨は SystemData に、セッションは SWFCCommon.setting と setSessionInfo に保存する.
 * 失敗したらエラー文言を付けてタイトルへ戻る.
 */
public class login_login extends api_request<Boolean> {
	private boolean m_new = false;

	public login_login(MainActivity activity) {
		super(activity, "api/login/login");
	}

	@Override
	protected JSONObject doInBackground(Boolean... isNew) {
		// execute must be given at least one Boolean; only the first is read, and it also decides
		// the navigation in onPostExecute.
		m_new = isNew[0];
		return post("new", m_new ? "1" : "0", "currency", SystemData.getCurrency());
	}

	@Override
	protected void onPostExecute(JSONObject res) {
		MainActivity activity = (MainActivity) m_activity;
		if (res == null) {
			SWFCCommon.utility.gotoTitle(activity, "IDS_APP_ERROR_SERVER", "login");
			return;
		}
		String user_id = res.optString("user_id");
		String session_id = res.optString("session_id");
		SystemData.setUserId(user_id);
		SystemData.setUserToken(res.optString("token"));
		// optString gives an empty string for a missing key, so the stored initial currency is
		// left unchanged when the server sends none.
		if (!res.optString("initial_currency").isEmpty()) {
			SystemData.setInitialCurrency(res.optString("initial_currency"));
		}
		SWFCCommon.setting.PHP_SESSION_ID = session_id;
		SWFCCommon.setting.PHP_USER_ID = user_id;
		activity.setSessionInfo(session_id, user_id);

		if (!m_new) {
			activity.jumpToMyPage();
		}
	}
}
