/*
 * Initializes the web view plugin with SWFC-specific window and web view types. Debug logging is
 * set on the calling thread, then the window is built and shown on the Activity's UI thread, where
 * views must be created.
 */
package jp.obririx.swfcwebview;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.obririx.unitywebview.WebViewPlugin;
import jp.obririx.unitywebview.WebViewPluginLog;

public class SWFCWebViewPlugin extends WebViewPlugin {

	@Override
	public void _WebViewPlugin_Init(final String gameObject, final String userAgent, final boolean useHardwareAccelerated, final boolean isDebugBuild) {

		final Activity activity = UnityPlayer.currentActivity;

		WebViewPluginLog.setDebugBuild(isDebugBuild);

		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mWebViewWindow = new SWFCWebViewPluginWindow(gameObject, new SWFCWebViewPluginWebView(gameObject, userAgent), useHardwareAccelerated);
				mWebViewWindow.show();
			}
		});
	}
}
