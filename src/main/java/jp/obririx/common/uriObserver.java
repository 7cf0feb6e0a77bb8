/*
 * Routes URIs between layers by scheme. Each layer registers a Listener, which gets this observer
 * back through setObserver. sendUri passes a URI to the listener of its scheme and returns that
 * listener's status code. A separately registered Notification answers shouldInterceptRequest
 * lookups for layer data.
 */
package jp.obririx.common;

import android.content.res.Resources;
import android.net.Uri;

import java.io.InputStream;
import java.util.HashMap;

/**
 * URIの振り分け. 各レイヤー(WebView, tween, nemesys, dciapp)はスキーム名で登録され、
 * sendUri で渡された URI をそのスキームの Listener が受け取る.
 */
public class uriObserver {

	/** スキームの受け手 */
	public interface Listener {
		/** @return 200: OK, 400: bad request */
		public int recvUri(String uri, byte[] data);

		public boolean responceUri(int result, String uri, int size, byte[] data);

		public void setObserver(uriObserver observer);
	}

	/** アプリ側への問い合わせ(アセットの読み込み) */
	public interface Notification {
		public InputStream shouldInterceptRequest(String url);
	}

	private Resources m_resources = null;
	private Notification m_notification = null;
	private HashMap<String, Listener> m_schemes = new HashMap<String, Listener>();

	public void setResources(Resources resources) {
		m_resources = resources;
	}

	public void registNotification(Notification notification) {
		m_notification = notification;
	}

	/** 同じスキームを登録し直すと後のものが受け手になる */
	public void registScheme(String scheme, Listener listener) {
		m_schemes.put(scheme, listener);
		listener.setObserver(this);
	}

	/**
	 * URI をスキームの受け手に渡し、その結果を返す. 受け手がいなければ 400.
	 */
	public int sendUri(String uri, byte[] data) {
		// A URI without a scheme, such as "home/home", maps to the null key, which normally has no
		// listener, so it gets 400.
		Listener listener = m_schemes.get(Uri.parse(uri).getScheme());
		if (listener == null) {
			return 400;
		}
		return listener.recvUri(uri, data);
	}

	/** レイヤーが読むデータ(swf, json)をアプリに問い合わせる. 無ければ null. */
	public InputStream shouldInterceptRequest(String url) {
		// Without a registered Notification every lookup yields null, the same as data not found.
		return m_notification == null ? null : m_notification.shouldInterceptRequest(url);
	}
}
