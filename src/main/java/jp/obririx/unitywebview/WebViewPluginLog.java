/*
 * Debug-only logger: the flag starts false, so print writes nothing under the WebViewPlugin tag
 * until setDebugBuild(true) is called.
 */
package jp.obririx.unitywebview;

import android.util.Log;

/*
 * WebViewプラグインのログ出力。デバッグビルドの時だけ出力します。
 */
public class WebViewPluginLog {
	private static final String TAG = "WebViewPlugin";
	private static boolean sDebugBuild = false;

	public static void setDebugBuild(boolean debugBuild) {
		sDebugBuild = debugBuild;
	}

	public static void print(String message) {
		if (sDebugBuild) {
			Log.d(TAG, message);
		}
	}
}
