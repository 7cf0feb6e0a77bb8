package com.obririx.swfcwebview;

import android.webkit.JavascriptInterface;

import com.obririx.unitywebview.WebViewPluginJSInterface;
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
