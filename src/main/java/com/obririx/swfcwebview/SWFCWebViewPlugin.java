/*
 * Replaces the base plugin's init so that the window is built around the SWFC web view subclass.
 * Debug logging is set on the calling thread before the window work is posted.
 */
package com.obririx.swfcwebview;

import android.app.Activity;

import com.obririx.unitywebview.WebViewPlugin;
import com.obririx.unitywebview.WebViewPluginLog;
import com.unity3d.player.UnityPlayer;

public class SWFCWebViewPlugin extends WebViewPlugin {
  
  @Override
  public void _WebViewPlugin_Init(final String gameObject, boolean isDebugBuild) {
    final Activity activity = UnityPlayer.currentActivity;
    WebViewPluginLog.setDebugBuild(isDebugBuild);
    // The web view and window are built on the UI thread, so mWebViewWindow is assigned only after
    // this method has returned.
    activity.runOnUiThread(new Runnable() {
      @Override
      public void run() {
        mWebViewWindow = new SWFCWebViewPluginWindow(activity, gameObject, new SWFCWebViewPluginWebView(activity, gameObject));
      }
    });
  }

}
