/*
 * Exposes call to page JavaScript and forwards each message unchanged to the CallFromJS method of
 * the game object given at construction.
 */
package jp.obririx.unitywebview;

import android.webkit.JavascriptInterface;

import com.unity3d.player.UnityPlayer;

/*
 * ページのJavaScriptから"Unity"の名前で呼ばれ、メッセージをゲームオブジェクトに送ります。
 */
public class WebViewPluginJSInterface {
	protected String mGameObject;

	public WebViewPluginJSInterface(String gameObject) {
		mGameObject = gameObject;
	}

	@JavascriptInterface
	public void call(String message) {
		UnityPlayer.UnitySendMessage(mGameObject, "CallFromJS", message);
	}
}
