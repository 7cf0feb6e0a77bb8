/*
 * Exposes a msg method to page JavaScript that passes its string unchanged to the game object
 * given at construction, as an SWFCSendMessageToApp message.
 */
package jp.obririx.swfcwebview;

import android.webkit.JavascriptInterface;

import jp.obririx.unitywebview.WebViewPluginJSInterface;
import com.unity3d.player.UnityPlayer;

public class SWFCWebViewPluginJSInterface extends WebViewPluginJSInterface {

  public SWFCWebViewPluginJSInterface(String gameObject) {
    super(gameObject);
  }
  
  @JavascriptInterface
  public void msg(String message){
    UnityPlayer.UnitySendMessage(mGameObject, "SWFCSendMessageToApp", message);
  }
}
