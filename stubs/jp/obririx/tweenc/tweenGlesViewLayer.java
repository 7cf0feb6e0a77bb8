package jp.obririx.tweenc;

import android.net.Uri;

import jp.obririx.common.glesView;

/**
 * Stand-in for the tween (swf player) layer of the GL renderer (the engine is not rebuilt here).
 * It plays nothing: it loads the swf data, keeps the current swf and whether it is shown, and
 * tells the app through its notification URL: type=loading, then start (or error when the data
 * can't be had), and exit when quit or closed (tween://close).
 */
public class tweenGlesViewLayer extends glesView.Layer {

	private String m_swfUrl = null;
	private String m_params = null;
	private boolean m_active = false;

	public void loadSwfUrl(final String url, String params) {
		m_handler.removeCallbacksAndMessages(null);
		m_swfUrl = url;
		m_params = params;
		m_active = false;
		System.out.println("tween: load " + url + (params == null ? "" : " " + params));
		sendNotification("loading");
		m_handler.post(new Runnable() {
			public void run() {
				byte[] data = load(url);
				if (data == null) {
					System.out.println("tween: cannot load " + url);
					sendNotification("error");
					return;
				}
				m_active = true;
				System.out.println("tween: start " + url + " (" + data.length + " bytes)");
				sendNotification("start");
			}
		});
	}

	public void quitSwf() {
		m_handler.removeCallbacksAndMessages(null);
		if (m_swfUrl != null) {
			System.out.println("tween: quit " + m_swfUrl);
			m_swfUrl = null;
			m_params = null;
			m_active = false;
			sendNotification("exit");
		}
	}

	public boolean isActive() {
		return m_active;
	}

	@Override
	public int recvUri(String uri, byte[] data) {
		if ("close".equals(Uri.parse(uri).getHost())) {
			quitSwf();
			return 200;
		}
		return 400;
	}
}
