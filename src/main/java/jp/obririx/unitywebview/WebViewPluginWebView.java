/*
 * Builds the web view the plugin shows, configured once in its constructor on the Unity activity.
 * Its clients report back to the Unity game object named at construction: load progress goes as
 * OnProgressChangedCall, navigations to web or file URLs as OnUrlChangedCall, and load errors as
 * OnReceivedErrorCall with the numeric code. Other URL schemes are handed to other apps, and page
 * scripts can reach a WebViewPluginJSInterface.
 */
package jp.obririx.unitywebview;

import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Message;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

/*
 * WebViewをカスタマイズしたWebView。
 */
public class WebViewPluginWebView extends WebView {
    public WebViewPluginWebView(final String gameObject, String userAgent) {
        super(UnityPlayer.currentActivity);

        // ユーザーエージェントを指定
        if (userAgent != null) {
            // A null userAgent leaves the web view's default string in place.
            this.getSettings().setUserAgentString(userAgent);
        }

        // 読み込み状況を通知
        setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int progress) {
                WebViewPluginLog.print("読み込み進捗状況: " + progress + "%");

                // Progress is sent as decimal text, for example "45" for 45%, because
                // UnitySendMessage carries a string.
                UnityPlayer.UnitySendMessage(gameObject, "OnProgressChangedCall", String.valueOf(progress));
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                return false;
            }
        });

        // リンクを他のアプリで開くかどうかの判定
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                WebViewPluginLog.print("shouldOverrideUrlLoading");

                // メインフレーム内でのリンクと判断した場合は
                if (url.startsWith("http://") || url.startsWith("https://") || url.startsWith("file://")) {
                    WebViewPluginLog.print("次のページに遷移: " + url);
                    UnityPlayer.UnitySendMessage(gameObject, "OnUrlChangedCall", url);

                    // 処理はWebView内に任せる
                    return false;
                }

                // javascriptの場合はWebView内に任せる
                if (url.startsWith("javascript:")) {
                    // javascript: URLs also stay in the view, but they are not reported.
                    return false;
                }

                // 端末の他のアプリでリンクを開く(開けるアプリが無ければ何もしない)
                try {
                    // Any other scheme, for example a tel: link, is offered to another app through
                    // ACTION_VIEW. If no app can handle it, the exception is dropped, and
                    // returning true stops the view from loading it in either case.
                    view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                } catch (ActivityNotFoundException e) {
                }

                return true;
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                UnityPlayer.UnitySendMessage(gameObject, "OnReceivedErrorCall", Integer.toString(errorCode));
                view.stopLoading();
            }

            // This overload exists from API 23, hence the annotation. It reports only main-frame
            // failures, so a failing image or script on an otherwise working page neither reaches
            // Unity nor stops the load.
            @TargetApi(Build.VERSION_CODES.M)
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                if (request.isForMainFrame()) {
                    UnityPlayer.UnitySendMessage(gameObject, "OnReceivedErrorCall", Integer.toString(error.getErrorCode()));
                    view.stopLoading();
                }
            }
        });

        // JavaScriptとWebView間で通信できるよう設定
        this.addJavascriptInterface(new WebViewPluginJSInterface(gameObject), "Unity");

        // スクロールバーを非表示
        this.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
        this.setHorizontalScrollBarEnabled(false);

        // その他の設定を初期化
        this.setSoundEffectsEnabled(false);
        this.setDrawingCacheEnabled(false);
        this.setOverScrollMode(WebView.OVER_SCROLL_NEVER);
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);
        this.setBackgroundColor(Color.BLACK);

        // 長押しを無効にする
        this.setOnLongClickListener(new View.OnLongClickListener() {
            public boolean onLongClick(View v) {
                // Consuming the long press stops the web view's default long-press handling, such
                // as text selection, from starting.
                return true;
            }
        });

        // Android 5.0以降はスロードローを有効にする
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            enableSlowWholeDocumentDraw();
        }

        // WebViewの設定
        WebSettings webSettings = this.getSettings();
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setUseWideViewPort(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.NARROW_COLUMNS);
        webSettings.setBuiltInZoomControls(false);
        webSettings.setSupportZoom(false);
        // Fixed at 100 so the system font size setting does not scale page text.
        webSettings.setTextZoom(100);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setSupportMultipleWindows(false);

        // These two setters exist from API 16; on older devices the branch is skipped and the
        // platform defaults stay.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            webSettings.setAllowFileAccessFromFileURLs(false);
            webSettings.setAllowUniversalAccessFromFileURLs(false);
        }

        // Android 4.4以降はテキストが自動サイズ変更
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            // On API 19 and later this replaces the NARROW_COLUMNS set above, so NARROW_COLUMNS
            // only applies on older versions.
            webSettings.setLayoutAlgorithm(WebSettings.LayoutAlgorithm.TEXT_AUTOSIZING);
        }

        // Android 5.0以降はmixed contentsを許可
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Lets https pages load http subresources; the setter exists from API 21.
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }
    }
}
