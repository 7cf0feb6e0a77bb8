package jp.obririx.common;

import android.content.Context;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.SurfaceView;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Stand-in for the GL renderer view that hosts the tween and nemesys layers (the engine is not
 * rebuilt here). It draws nothing; it keeps what the app sets (transparency, fonts, layers) and
 * hands each layer the view so it can read the app's data.
 */
public class glesView extends SurfaceView {

	/** アプリへの通知 */
	public interface Notification {
		public void notifyRestore();
	}

	/**
	 * このビューに載るレイヤー. Registered with the uriObserver under its scheme; it reports to the
	 * app by sending its notification URL with param type, and reads its data as load() says.
	 */
	public static abstract class Layer implements uriObserver.Listener {
		private static final String ASSET_URL = "file:///android_asset/";

		/** 読み込みは描画スレッドの代わりにメインスレッドで後から行う */
		protected final Handler m_handler = new Handler(Looper.getMainLooper());
		protected uriObserver m_observer = null;
		private glesView m_view = null;
		private String m_notificationUrl = null;

		public void setNotificationUrl(String url) {
			m_notificationUrl = url;
		}

		@Override
		public void setObserver(uriObserver observer) {
			m_observer = observer;
		}

		@Override
		public boolean responceUri(int result, String uri, int size, byte[] data) {
			return false;
		}

		public boolean checkObserver() {
			return m_observer != null;
		}

		/** e.g. dciapp://tweenc.notify/?type=start */
		protected void sendNotification(String type) {
			if (m_observer != null && m_notificationUrl != null) {
				m_observer.sendUri(Uri.parse(m_notificationUrl).buildUpon()
						.appendQueryParameter("type", type).toString(), null);
			}
		}

		/**
		 * The data at url: the app's assets for file:///android_asset/ URLs, else what the app
		 * serves through the observer, else the network. null when it can't be had.
		 */
		protected byte[] load(String url) {
			try {
				InputStream in;
				if (url.startsWith(ASSET_URL)) {
					in = m_view.getContext().getAssets().open(url.substring(ASSET_URL.length()));
				} else {
					in = m_observer.shouldInterceptRequest(url);
					if (in == null && url.matches("(?i)https?://.*")) {
						in = new URL(url).openStream();
					}
				}
				if (in == null) {
					return null;
				}
				try {
					return in.readAllBytes();
				} finally {
					in.close();
				}
			} catch (Exception e) {
				return null;
			}
		}
	}

	private Notification m_notification = null;
	private boolean m_transparency = false;
	private boolean m_paused = false;
	private HashMap<String, Typeface> m_fonts = new HashMap<String, Typeface>();
	private List<Layer> m_layers = new ArrayList<Layer>();

	public glesView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void registNotification(Notification notification) {
		m_notification = notification;
	}

	public void setTransparency(boolean transparency) {
		m_transparency = transparency;
	}

	public void registFont(String name, boolean italic, boolean bold, Typeface typeface) {
		m_fonts.put(name + (italic ? ":italic" : "") + (bold ? ":bold" : ""), typeface);
	}

	public void addView(Layer layer) {
		m_layers.add(layer);
		layer.m_view = this;
	}

	public void onPause() {
		m_paused = true;
	}

	/** ポーズで失われた描画面を作り直したことをアプリに知らせる */
	public void onResume() {
		if (m_paused) {
			m_paused = false;
			if (m_notification != null) {
				m_notification.notifyRestore();
			}
		}
	}

	/** 描画を止める: レイヤーの読み込み待ちも捨てる */
	public void onDestroy() {
		for (Layer layer : m_layers) {
			layer.m_handler.removeCallbacksAndMessages(null);
		}
		m_layers.clear();
	}
}
