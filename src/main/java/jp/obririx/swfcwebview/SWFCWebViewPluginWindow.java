/*
 * Only narrows the web view parameter to the SWFC web view type; all window behavior comes from
 * the base class.
 */
package jp.obririx.swfcwebview;

import jp.obririx.unitywebview.WebViewPluginWindow;

public class SWFCWebViewPluginWindow extends WebViewPluginWindow {
	public SWFCWebViewPluginWindow(String gameObject, SWFCWebViewPluginWebView webView, boolean useHardwareAccelerated) {
		super(gameObject, webView, useHardwareAccelerated);
	}
}
