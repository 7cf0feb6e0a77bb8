/*
 * Customizes the base plugin web view: it renames the JS bridge to dciapp, routes each navigation
 * by URL scheme, reports load errors to the Unity game object by its code, and blocks long-press
 * except on text fields.
 */
package jp.obririx.swfcwebview;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import jp.obririx.unitywebview.WebViewPluginLog;
import jp.obririx.unitywebview.WebViewPluginWebView;

public class SWFCWebViewPluginWebView extends WebViewPluginWebView {

	protected SWFCWebViewPluginJSInterface mJsInterface = null;

	public SWFCWebViewPluginWebView(final String gameObject, String userAgent) {
		super(gameObject, userAgent);
		// Removes any interface registered as Unity, so page scripts reach the bridge only through
		// the dciapp name added below.
		this.removeJavascriptInterface("Unity");
		
		mJsInterface = new SWFCWebViewPluginJSInterface(gameObject);

		addJavascriptInterface(mJsInterface, "dciapp");
		
		setWebViewClient(new WebViewClient() {
			@Override public boolean shouldOverrideUrlLoading(WebView view, String url) {
				WebViewPluginLog.print("shouldOverrideUrlLoading");

				// Returning true stops the WebView from loading the URL itself; only http, https,
				// file and javascript: URLs reset this to false. For example, a mailto: URL goes
				// to an ACTION_VIEW intent and the result stays true.
				boolean handled = true;
				if (url.startsWith("dciapp://")) {
					// JSインターフェイス発動
					mJsInterface.msg(url);
				} else if (url.startsWith("http://")
						|| url.startsWith("https://")
						|| url.startsWith("file://")) {
					WebViewPluginLog.print("\u6b21\u306e\u30da\u30fc\u30b8\u306b\u9077\u79fb: "+url);
					UnityPlayer.UnitySendMessage(gameObject, "OnUrlChangedCall", url);

					// WebView内で読み込む
					handled = false;
				} else if (url.startsWith("javascript:")) {
					// javascriptならなにもしない
					handled = false;
				} else {
					// UrlをIntentに渡す(開けるアプリが無ければ何もしない)
					try {
						// If no app can handle the URI, the exception is swallowed and the
						// navigation is dropped.
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
					} catch (ActivityNotFoundException e) {
					}
				}
				return handled;
			}

			@Override 
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				// This pre-M callback reports every error as its numeric code string and stops the
				// load.
				UnityPlayer.UnitySendMessage(gameObject, "OnReceivedErrorCall", Integer.toString(errorCode));
				view.stopLoading();
			}

			@TargetApi(Build.VERSION_CODES.M)
			@Override 
			public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
				// Only main-frame failures are reported, so a broken image or script inside a page
				// neither notifies Unity nor stops the load.
				if (request.isForMainFrame()) {
					UnityPlayer.UnitySendMessage(gameObject, "OnReceivedErrorCall", Integer.toString(error.getErrorCode()));
					view.stopLoading();
				}
			}

		});

		// テキスト入力欄以外での長押しを無効にする
		setOnLongClickListener(new OnLongClickListener() {

			@Override
			public boolean onLongClick(View v){
				// Returning false lets the default long-press handling run for text fields;
				// returning true consumes the event everywhere else.
				if(((android.webkit.WebView)v).getHitTestResult().getType() == HitTestResult.EDIT_TEXT_TYPE) {
					return false;
				} else {
					return true;
				}
			}
		});			


	}

	@Override
	public void destroy() {
		// Releases the bridge reference before the base class tears down the view.
		mJsInterface = null;
		super.destroy();
	}
}
