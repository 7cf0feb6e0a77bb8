/*
 * Sets up a WebView for the game's pages. It swaps the inherited JavaScript bridge for one
 * registered under "dciapp" and sets a user agent that describes the device. Every navigation goes
 * through a client with three outcomes. Custom-scheme URLs are forwarded to Unity as messages. Web
 * and file URLs are reported to Unity and then loaded by the WebView. Any other scheme is handed
 * to an external app. Load errors are sent to Unity as JSON, and loading stops.
 */
package com.obririx.swfcwebview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.obririx.unitywebview.WebViewPluginLog;
import com.obririx.unitywebview.WebViewPluginWebView;
import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.json.JSONObject;

public class SWFCWebViewPluginWebView extends WebViewPluginWebView {
  
  /**
   * Bridge object registered with the page; the URL client also calls its msg directly, and
   * destroy sets it to null.
   */
  protected SWFCWebViewPluginJSInterface mJsInterface = null;
  protected String locale = null;
  
  public SWFCWebViewPluginWebView(Context context, String gameObject) {
    super(context, gameObject);
    // The inherited "Unity" bridge name is removed before the new one is added, so pages reach the
    // bridge only as "dciapp".
    removeJavascriptInterface("Unity");
    mJsInterface = new SWFCWebViewPluginJSInterface(gameObject);
    addJavascriptInterface(mJsInterface, "dciapp");
    // Built from OS release, API level, build ID and incremental, maker and model, e.g. "...
    // Android OS 10 / API-29 (ID/INC)/Maker Model".
    String ua = "SWFC-U/w/Android OS " + Build.VERSION.RELEASE + " / API-" + Build.VERSION.SDK_INT +
        " (" + Build.ID + "/" + Build.VERSION.INCREMENTAL + ")/" + Build.MANUFACTURER + " " + Build.MODEL;
    getSettings().setUserAgentString(ua);
    
    setWebViewClient(new WebViewClient() {
      @Override
      public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // true means the WebView does not load the URL itself; only the web/file and javascript
        // branches set it to false.
        boolean ret = true;
        WebViewPluginLog.print("shouldOverrideUrlLoading");
        // The whole URL, scheme included, is relayed to Unity through the bridge, and the page
        // does not navigate.
        if (url.startsWith("dciapp:")) {
          mJsInterface.msg(url);
        }else if (url.startsWith("http:") || url.startsWith("https:") || url.startsWith("file:")) {
          //通常のロード処理でWebViewに処理を任せる
          WebViewPluginLog.print("次のページに遷移: " +url);
          // Unity is notified before the WebView starts loading the new page.
          UnityPlayer.UnitySendMessage(gameObject, "OnUrlChangedCall", url);
          ret = false;
        } else if(url.startsWith("javascript:")) {  
          ret = false;  
        } else {
          //外部ブラウザ(開けるアプリが無ければ何もしない).
          Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(url));
          intent.addCategory(Intent.CATEGORY_BROWSABLE);
          // With no component set, the system picks whichever app can handle the URL.
          intent.setComponent(null);
          // If no app handles the URL, the exception is swallowed and ret stays true, so the tap
          // has no effect.
          try {
            webView.getContext().startActivity(intent); 
          } catch (ActivityNotFoundException e) {
          }
        }
        return ret;
      }
      
      @Override
      public void onReceivedError(WebView webView, int errorCode, String description, String failingUrl) {
        // JSONObject.quote escapes and quotes the strings, giving e.g. {"code":-2,
        // "description":"...", "url":"..."}.
        String detail = "{\"code\":" + errorCode + ", \"description\":" + JSONObject.quote(description) + ", \"url\":" + JSONObject.quote(failingUrl) + "}";
        WebViewPluginLog.print("エラー発生: " + detail);
        UnityPlayer.UnitySendMessage(gameObject, "OnReceivedErrorCall", detail);
        webView.stopLoading();
      }
    });
    
    setOnLongClickListener(new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        WebView webView = (WebView) v;
        HitTestResult result = webView.getHitTestResult();
        // The long press is consumed unless it hits an editable text field, so the WebView's
        // default long-press handling runs only there.
        return (result.getType() != HitTestResult.EDIT_TEXT_TYPE);
      }
    });
  }
  
  //要確認(JSInterfaceの解放をすべきか).
  @Override
  public void destroy() {
    super.destroy();
    mJsInterface = null;
  }
  
  /**
   * Appends sub_ln set to the default locale unless "sub_ln" already appears anywhere in the
   * string. It uses & if a ? is present and ? otherwise. E.g. "a.html" becomes
   * "a.html?sub_ln=en_US", and "a.html?x=1" becomes "a.html?x=1&sub_ln=en_US".
   */
  protected String addLocale(String str) {
    String result = new String(str);
    String sub_ln = "sub_ln=" + Locale.getDefault().toString();
    if (result.indexOf("sub_ln") == -1) result += ((result.indexOf("?") >= 0) ? "&" : "?") + sub_ln;
    return result;
  }
}
