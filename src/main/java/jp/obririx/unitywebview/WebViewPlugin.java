/*
 * Exposes the entry points the Unity side calls to drive one native web view window. Each method
 * posts its work to the UI thread of UnityPlayer.currentActivity, where the window and its view
 * must be handled. Init builds a WebViewPluginWebView, wraps it in a WebViewPluginWindow and shows
 * it, and every later call forwards to that single window held in mWebViewWindow.
 */
package jp.obririx.unitywebview;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

public class WebViewPlugin {
	/**
	 * Set only inside Init's UI-thread runnable, so it stays null until that runnable has run;
	 * every other entry point except Capture dereferences it and therefore needs Init to be called
	 * first.
	 */
	protected WebViewPluginWindow mWebViewWindow;

	/*
	 * WebViewを作成し、指定したゲームオブジェクトにカスタムインターフェイスを追加します。
	 * ユーザーエージェントは指定しない限り、WebViewの既定値とします。
	 */
	public void _WebViewPlugin_Init(final String gameObject, final String userAgent, final boolean isDebugBuild, final boolean useHardwareAccelerated) {
		Activity a = UnityPlayer.currentActivity;

		// Runs on the calling thread before anything is posted, so logging is already switched on
		// when the window constructor writes its log line.
		WebViewPluginLog.setDebugBuild(isDebugBuild);	// ログ出力を許可

		a.runOnUiThread(new Runnable() {
			public void run() {
				mWebViewWindow = new WebViewPluginWindow(gameObject, new WebViewPluginWebView(gameObject, userAgent),  useHardwareAccelerated);
				mWebViewWindow.show();
			}
		});
	}

	/*
	 * WebViewを破棄します。
	 */
	public void _WebViewPlugin_Destroy() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// The window destroys its web view here but stays referenced, so later calls reach
				// a window whose mWebView is null.
				mWebViewWindow.dismiss();
			}
		});
	}

	/*
	 * WebViewで指定したURLを開きます。
	 * POST送信時のデータを指定しない限り、GET送信します。
	 */
	public void _WebViewPlugin_LoadUrl(final String url, final String postData) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				mWebViewWindow.loadUrl(url, postData);
			}
		});
	}

	/*
	 * WebViewのURL読み込みを中断します。
	 */
	public void _WebViewPlugin_StopLoading() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				mWebViewWindow.stopLoading();
			}
		});
	}

	/*
	 * WebViewのサイズを変更します。
	 */
	public void _WebViewPlugin_SetSize(final int width, final int height) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				mWebViewWindow.setSize(width, height);
			}
		});
	}

	/*
	 * WebViewの位置を変更します。
	 */
	public void _WebViewPlugin_SetPosition(final int x, final int y) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				mWebViewWindow.setPosition(x, y);
			}
		});
	}

	/*
	 * WebViewを表示あるいは非表示にします。
	 */
	public void _WebViewPlugin_SetVisible(final boolean visible) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				mWebViewWindow.setVisible(visible);
			}
		});
	}

	/*
	 * キャプチャは未実装です（何もしません）。
	 */
	public void _WebViewPlugin_Capture(int glTextureID) {
	}

	/*
	 * アプリケーションの一時停止や復帰に反応してWebViewを表示・非表示に切り換えます。
	 */
	public void _WebViewPlugin_OnApplicationPause(final boolean status) {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// A status of true means the app is pausing, so the window is hidden; false means
				// it is resuming, so the window is shown again.
				if (status == false) {
					mWebViewWindow.show();
				} else {
					mWebViewWindow.hide();
				}
			}
		});
	}

	/*
	 * キャッシュを削除します。
	 */
	public void _WebViewPlugin_ClearCache() {
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				mWebViewWindow.clearCache();
			}
		});
	}
}
