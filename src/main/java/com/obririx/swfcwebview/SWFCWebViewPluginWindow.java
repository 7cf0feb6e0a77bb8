/*
 * Uses the base window as is, except that its back-key handler does nothing.
 */
package com.obririx.swfcwebview;

import android.content.Context;

import com.obririx.unitywebview.WebViewPluginWindow;

public class SWFCWebViewPluginWindow extends WebViewPluginWindow {
  
  public SWFCWebViewPluginWindow(Context context, String gameObject, SWFCWebViewPluginWebView webView) {
    super(context, gameObject, webView);
  }
  
  @Override
  public void onBackPressed() {
  }
}
