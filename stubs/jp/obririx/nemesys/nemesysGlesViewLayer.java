package jp.obririx.nemesys;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.Objects;

import jp.obririx.common.glesView;

/**
 * Stand-in for the nemesys (menu screen) layer of the GL renderer (the engine is not rebuilt
 * here). It draws nothing: it loads the screen (JSON), keeps the data map and the last action and
 * script it was given, and tells the app through its notification URL: type=loading, then loaded.
 * Once loaded it sends, through the observer, the URIs the screen lists under "send" (as the
 * screen's own script would, e.g. the movie screen placing and starting the movie).
 * Accepts nemesys://setdata?path=..&value=.. and nemesys://execaction?act=.. from the observer.
 */
public class nemesysGlesViewLayer extends glesView.Layer {

	private HashMap<String, String> m_data = new HashMap<String, String>();
	private String m_url = null;
	private JSONObject m_screen = null;
	private String m_action = null;
	private String m_script = null;

	public void loadUrl(final String url) {
		m_handler.removeCallbacksAndMessages(null);
		System.out.println("nemesys: load " + url);
		sendNotification("loading");
		m_handler.post(new Runnable() {
			public void run() {
				byte[] data = load(url);
				try {
					m_screen = new JSONObject(new String(data, "UTF-8"));
				} catch (Exception e) {
					System.out.println("nemesys: cannot load " + url);
					return;
				}
				m_url = url;
				System.out.println("nemesys: loaded " + url);
				sendNotification("loaded");
				JSONArray send = m_screen.optJSONArray("send");
				for (int i = 0; send != null && i < send.length(); i++) {
					System.out.println("nemesys: send " + send.optString(i));
					m_observer.sendUri(send.optString(i), null);
				}
			}
		});
	}

	public void setData(String name, String value) {
		if (!Objects.equals(m_data.put(name, value), value)) {
			System.out.println("nemesys: setData " + name + "=" + value);
		}
	}

	public String getData(String name) {
		return m_data.get(name);
	}

	public void execAction(String act) {
		m_action = act;
		System.out.println("nemesys: execAction " + act);
	}

	public void eval(String script) {
		m_script = script;
		System.out.println("nemesys: eval " + script);
	}

	@Override
	public int recvUri(String uri, byte[] data) {
		Uri u = Uri.parse(uri);
		if ("setdata".equals(u.getHost()) && u.getQueryParameter("path") != null) {
			setData(u.getQueryParameter("path"), u.getQueryParameter("value"));
			return 200;
		}
		if ("execaction".equals(u.getHost()) && u.getQueryParameter("act") != null) {
			execAction(u.getQueryParameter("act"));
			return 200;
		}
		return 400;
	}
}
