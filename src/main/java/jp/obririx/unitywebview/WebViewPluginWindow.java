/*
 * Hosts the plugin's web view as the content of a translucent, untitled dialog laid over the Unity
 * activity, and carries out the loading, sizing, positioning, visibility and cleanup requests
 * passed to it. The window is non-touch-modal, so touches outside it still reach Unity, and key
 * events are forwarded to the activity as well. After dismiss the web view is destroyed and
 * mWebView is nulled, and from then on the methods guarded on mWebView do nothing.
 */
package jp.obririx.unitywebview;

import android.app.Dialog;
import android.graphics.Point;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.unity3d.player.UnityPlayer;

import java.nio.charset.Charset;

/*
 * WebViewのウィンドウを簡単に管理できるように
 * WebViewをウィンドウのViewとしてまとめます。
 */
public class WebViewPluginWindow extends Dialog {
    protected WebViewPluginWebView mWebView = null;
    protected Window mWindow = null;
    /**
     * The position and size fields hold the last values applied and feed the log lines; mWidth and
     * mHeight start at the display size.
     */
    protected int mPosX = 0;
    protected int mPosY = 0;
    protected int mWidth = 0;
    protected int mHeight = 0;

    public WebViewPluginWindow(String gameObject, WebViewPluginWebView webView, boolean useHardwareAccelerated) {
        super(UnityPlayer.currentActivity, android.R.style.Theme_Translucent_NoTitleBar);

        // WebViewを初期化
        mWebView = webView;

        // ウィンドウの設定
        mWindow = getWindow();
        // FLAG_NOT_TOUCH_MODAL passes touches outside the window to the windows behind it, so
        // Unity stays usable around a smaller web view.
        mWindow.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);

        // 指定に応じてハードウェアアクセラレーションを切り替える（API 15では有効化のみ行う）
        if (Build.VERSION.SDK_INT != Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && !useHardwareAccelerated) {
            mWindow.clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        } else if (Build.VERSION.SDK_INT == Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1 && useHardwareAccelerated) {
            mWindow.addFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }

        // ウィンドウのサイズを画面サイズで初期化
        Point size = new Point();
        mWindow.getWindowManager().getDefaultDisplay().getSize(size);
        mWidth = size.x;
        mHeight = size.y;

        // WebViewを画面サイズにして表示
        setContentView(mWebView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        WebViewPluginLog.print("WebViewを初期化");
    }

    /*
     * WebViewで指定したURLを開きます。
     * POST送信時のデータを指定しない限り、GET送信します。
     */
    public void loadUrl(String url, String postData) {
        if (mWebView != null) {
            // POST送信
            if (postData != null && !postData.isEmpty()) {
                WebViewPluginLog.print("次のURLを読み込み: " + url + ", POST DATA: " + postData);

                mWebView.postUrl(url, postData.getBytes(Charset.forName("UTF-8")));
            }
            // GET送信
            else {
                mWebView.loadUrl(url);

                WebViewPluginLog.print("次のURLを読み込み: " + url);
            }
        }
    }

    /*
     * WebViewのURL読み込みを中断します。
     */
    public void stopLoading() {
        if (mWebView != null) {
            mWebView.stopLoading();
        }
    }

    /*
     * WebViewのサイズを変更します。
     */
    public void setSize(int width, int height) {
        if (mWindow != null) {
            mWidth = width;
            mHeight = height;
            // The values go straight to Window.setLayout, so they are pixels, or that method's
            // MATCH_PARENT and WRAP_CONTENT constants.
            mWindow.setLayout(mWidth, mHeight);

            WebViewPluginLog.print("サイズを変更: " + mWidth + "x" + mHeight);
        }
    }

    /*
     * WebViewの位置を変更します。
     */
    public void setPosition(int x, int y) {
        if (mWebView != null) {
            mPosX = x;
            mPosY = y;
            WindowManager.LayoutParams layoutParam = mWindow.getAttributes();
            // With TOP|LEFT gravity the x and y offsets are measured from the screen's top-left
            // corner rather than around the default centre.
            layoutParam.gravity = Gravity.TOP | Gravity.LEFT;
            layoutParam.x = mPosX;
            layoutParam.y = mPosY;
            mWindow.setAttributes(layoutParam);

            WebViewPluginLog.print("位置を変更: " + mPosX + "x" + mPosY);
        }
    }

    /*
     * キャッシュを削除します。
     */
    public void clearCache() {
        if (mWebView != null) {
            mWebView.clearCache(true);

            WebViewPluginLog.print("キャッシュを削除しました");
        }
    }

    /*
     * WebViewを表示あるいは非表示にします。
     */
    public void setVisible(boolean visible) {
        if (mWebView != null && mWindow != null) {
            if (visible) {
                mWindow.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                mWebView.setAlpha(1.0f);

                WebViewPluginLog.print("表示しました");
            } else {
                // Hiding keeps the page loaded but makes the view transparent and lets touches and
                // key focus pass the window by; showing clears both flags and restores full
                // opacity.
                mWindow.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
                mWebView.setAlpha(0.0f);

                WebViewPluginLog.print("非表示にしました");
            }
        }
    }

    /*
     * キャプチャは未実装です（何もしません）。
     */
    public void capture(int glTextureID) {
    }

    /*
     * 端末の戻るボタンを無視
     */
    @Override
    public void onBackPressed() {
    }

    /*
     * キー入力をUnityのアクティビティにも渡す
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {
        // The activity sees the key first, but its result is ignored and the dialog's own handling
        // decides the return value; dispatchKeyEvent below works the same way.
        UnityPlayer.currentActivity.onKeyDown(keyCode, keyEvent);
        return super.onKeyDown(keyCode, keyEvent);
    }

    /*
     * キーイベントをUnityのアクティビティにも渡す
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        UnityPlayer.currentActivity.dispatchKeyEvent(event);
        return super.dispatchKeyEvent(event);
    }

    /*
     * WebViewを破棄
     */
    @Override
    public void dismiss() {
        if (mWebView != null) {
            // Loading is stopped before destroy, and nulling the field turns the guarded methods
            // into no-ops instead of calls on a destroyed view.
            mWebView.stopLoading();
            mWebView.destroy();
            mWebView = null;
        }

        super.dismiss();

        WebViewPluginLog.print("WebViewを破棄");
    }
}
