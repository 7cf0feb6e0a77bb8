package jp.obririx.swfc;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.VideoView;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.obririx.ad.AdFox;
import jp.obririx.ad.AdRewardProvider;
import jp.obririx.ad.AdX;
import jp.obririx.api.login_login;
import jp.obririx.api.shop_accept_signature;
import jp.obririx.common.glesView;
import jp.obririx.common.uriObserver;
import jp.obririx.nemesys.nemesysGlesViewLayer;
import jp.obririx.tweenc.tweenGlesViewLayer;
import jp.obririx.util.GetDeviceHash;

import org.json.JSONObject;

@SuppressLint("NewApi")
public class MainActivity extends Activity implements
		jp.obririx.common.glesView.Notification,
		jp.obririx.common.uriObserver.Notification, AssetAsyncTaskListener
{
	/**
	 * Delay in milliseconds (60 s) before timeoutRunnable fires once a load has started; a load
	 * still running at that point is treated as an error.
	 */
	static protected final int LOADING_TIMEOUT = 60000;

	/**
	 * Assigned only in onCreate's normal branch; onAsyncTaskRetry, checkAssetVersion and
	 * checkVersionUp read it, so they depend on onCreate having taken that branch.
	 */
	private static volatile Registory reg;

	/**
	 * Holds the last dialog built by show_alert_callback; callers show it themselves, and
	 * onDestroy dismisses it.
	 */
	private AlertDialogEx alertDialog;

	/**
	 * Created while the activity is being constructed, so it posts to the main thread; it carries
	 * the loading timeout and the posted WebView and movie work.
	 */
	protected Handler m_handler = new Handler();
	protected Handler m_adHandler = null;

	protected uriObserver m_observer = null;
	protected tweenGlesViewLayer m_tween = null;
	protected nemesysGlesViewLayer m_nemesys = null;

	protected glesView m_glview = null;
	protected WebViewEx m_webView = null;
	protected VideoView m_videoView = null;
	/**
	 * Script that movieStop passes to execScript once the movie ends, then clears; the value
	 * "_LOGINCALLBACK_" makes execScript call jumpToMyPage instead of running JavaScript.
	 */
	protected String m_movieCallback = null;
	protected dciapp_JSInterface m_dciapp = null;

	protected Dialog m_loading = null;

	/**
	 * Set by setNextFunction; the next loadPage or execScript puts its URL in place of "{$next}"
	 * and then clears it, so the wrapper applies to one load only.
	 */
	protected String m_nextFunc = null;
	/**
	 * Last URL given to the nemesys layer; nemesysOpen skips a reload of the same URL, and
	 * nemesysInit clears it so the next open always loads.
	 */
	protected String m_nemesysurl = null;
	protected String m_baseUrlCheck = null;

	/**
	 * The three loading flags are ORed in changeLoadingState; m_isLoading caches that OR so the
	 * dialog and timeout change only on a transition.
	 */
	protected Boolean m_webLoading = false;
	protected Boolean m_tweenLoading = false;
	protected Boolean m_nemesysLoading = false;
	/**
	 * False while the menu is shown and true once it is hidden; softkeyChanged sends it back to
	 * nemesys when the keyboard closes.
	 */
	protected Boolean m_isFullscreen = true;

	protected Boolean m_isLoading = false;

	/**
	 * Latest WebView zoom from onScaleChanged; onPageFinished multiplies the content height by it
	 * to compare against the view height in pixels.
	 */
	protected float m_webscale = 1.0f;
	/**
	 * When non-null, loading is shown through the nemesys overlay with these tips instead of
	 * m_loading; it is cleared when that overlay is closed.
	 */
	protected String m_tips = null;

	protected Boolean m_assetProgressShow = false;
	protected Asset_Update_Task m_assetReadTaskSecond = null;

	private View m_errorView = null;

	/**
	 * URL of the last swf given to the tween layer, kept so a tween error can be recorded through
	 * checkErrorUrl.
	 */
	protected String m_tweenUrl = "";

	/**
	 * Marks the next setLoginParam call as a first login, which leaves out "&m=" unless the web
	 * state is above 0; login sets it and jumpToMyPage clears it.
	 */
	public void setLoginFirst() {
		m_loginFirst = true;
	}

	/**
	 * Posted with LOADING_TIMEOUT when a load starts and removed when it ends; if it runs, it
	 * drops a pending tween load and the nemesys flag, then shows the error page.
	 */
	protected final Runnable timeoutRunnable = new Runnable() {
		@Override
		public void run() {
			if (m_tweenLoading) {
				m_tweenLoading = false;
				m_tween.quitSwf();
			}
			if (m_nemesysLoading) {
				m_nemesysLoading = false;
			}
			Logger.i("**** ERROR ****");
			jumpToErrorPage();
		}
	};

	IabMain m_iab = null;

	protected Boolean m_loginFirst = true;

	/**
	 * If the stored language is set and differs from the device language, the new one is saved,
	 * web state becomes 2 and the app restarts from the splash activity without building this
	 * screen. Otherwise it builds the loading dialog, both layers, the WebView and its client, the
	 * scheme table, fonts, billing and ads, then logs in and starts the second asset pass when
	 * their conditions hold. An empty stored language, as on a first run, takes the normal branch.
	 */
	@Override
	@SuppressLint("SetJavaScriptEnabled")
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		String oldLang = SystemData.getLanguage();
		String nowLang = Locale.getDefault().getLanguage();

		// Example: stored "ja" and device "en" takes this branch; stored "" never does.
		if (!oldLang.isEmpty() && !oldLang.equals(nowLang)) {
			Settings.setWebState(2);
			SystemData.setLanguage();

			Intent intent = new Intent(getApplication(),
					KonamiSplashActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();

		} else {
			SystemData.initialize(this);

			// タイトルを消す
			requestWindowFeature(Window.FEATURE_NO_TITLE);
			// The window feature has to be requested before setContentView, otherwise the platform
			// throws.
			setContentView(R.layout.activity_main);

			reg = Registory.getInstance(getApplicationContext());
			AssetUtility.setAssetManager(getResources().getAssets());

			// webViewのダイアログを設定
			m_loading = new Dialog(this);
			// Not cancelable, so the back key cannot dismiss it; only changeLoadingState,
			// stopLoadingState, onAsyncTaskComplete and loadingHide hide it.
			m_loading.requestWindowFeature(Window.FEATURE_NO_TITLE);
			m_loading.setContentView(R.layout.custom_progress);
			m_loading.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			m_loading.setCancelable(false);

			// Both layers report through notification URLs in the dciapp scheme, which the
			// observer below registers to m_dciapp.
			m_tween = new tweenGlesViewLayer();
			m_tween.setNotificationUrl("dciapp://tweenc.notify/");

			m_nemesys = new nemesysGlesViewLayer();
			m_nemesys.setNotificationUrl("dciapp://nemesys.notify/");

			m_webView = (WebViewEx) findViewById(R.id.webView);
			m_webView.setBackgroundColor(Color.argb(255, 0, 0, 0));
			m_errorView = findViewById(R.id.webview_error_page);

			// JS⇒Java連携
			m_dciapp = new dciapp_JSInterface(this);

			// Scheme table: URIs from the GL layers are dispatched by scheme, so web schemes go to
			// the WebView, nemesys and tween to their layers and dciapp to the JS interface; a new
			// scheme needs its own registScheme line here.
			m_observer = new uriObserver();
			m_observer.setResources(getResources());
			m_observer.registNotification(this);
			m_observer.registScheme("nemesys", m_nemesys);
			m_observer.registScheme("tween", m_tween);
			m_observer.registScheme("http", m_webView);
			m_observer.registScheme("https", m_webView);
			m_observer.registScheme("file", m_webView);
			m_observer.registScheme("javascript", m_webView);
			m_observer.registScheme("webview", m_webView);
			m_observer.registScheme("dciapp", m_dciapp);

			m_glview = (glesView) findViewById(R.id.glesView);
			m_glview.registNotification(this);
			m_glview.setTransparency(false);
			// Fonts are keyed by family name and bold flag; the empty name maps to the system
			// typeface, and two named families load normal and bold TTF files from the APK assets.
			m_glview.registFont("", false, false,
					Typeface.defaultFromStyle(Typeface.NORMAL));
			m_glview.registFont("", false, true,
					Typeface.defaultFromStyle(Typeface.BOLD));
			m_glview.registFont("Chaney", false, false, Typeface.createFromAsset(
					getBaseContext().getAssets(), "fonts/ChaneyNormal.ttf"));
			m_glview.registFont("Chaney", false, true, Typeface.createFromAsset(
					getBaseContext().getAssets(), "fonts/ChaneyBold.ttf"));

			m_glview.registFont("Alps", false, false, Typeface.createFromAsset(
					getBaseContext().getAssets(), "fonts/AlpsNormal.ttf"));
			m_glview.registFont("Alps", false, true, Typeface.createFromAsset(
					getBaseContext().getAssets(), "fonts/AlpsBold.ttf"));
			m_glview.addView(m_tween);
			m_glview.addView(m_nemesys);

			// Seeds the progress maximum before any asset task has reported.
			m_nemesys.setData("progress_max",
					String.valueOf(Settings.getProgressMax()));

			// Sends progress -1 and triggers onprogress so the progress bar starts hidden.
			updateProgressShow(false);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
				m_webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onScaleChanged(WebView view, float oldScale,
							float newScale) {
						super.onScaleChanged(view, oldScale, newScale);
						m_webscale = newScale;
					}

					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						// m_webView is set to null only in onDestroy, so a callback arriving after
						// that fetches the view again from the layout.
						if (m_webView == null) {
							m_webView = (WebViewEx) findViewById(R.id.webView);
						}
						m_webView.resetScrollArrow();
						m_webView.scrollLock(false);

						// lnUrl is used here only as the key for the loading-time counter; the
						// page that loads is not changed.
						String s = lnUrl(url); // Ln付加
						m_webView.setLoadingTimeCountUrl(s);
						// Tutorial pages never set m_webLoading, so they show no loading dialog
						// and arm no timeout.
						if (!s.contains("tutorial/tutorial.html")) { // チュートリアルはwebViewでloadingwindowを出さないように対応
							m_webLoading = true;
						}
						changeLoadingState();
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						m_webLoading = false;
						changeLoadingState();

						// TWEEN表示中はスクロールアローのチェックを行わない
						if (m_tween.isActive() == false) {
							// Content height is in CSS pixels, so it is scaled and rounded half
							// up. Example: height 800 at scale 2.0 gives 1600, which exceeds a
							// 1500 px view plus one pixel of slack, so the scroll arrow is shown.
							int cheight = (int) Math.floor(view
									.getContentHeight() * m_webscale + 0.5);
							if (cheight > (view.getHeight() + 1)) {
								if (m_webView == null) {
									// WebViewが開放された後だったら、WebViewを取得しなおす
									m_webView = (WebViewEx) findViewById(R.id.webView);
								}
								if (m_webView != null) {
									m_webView.setScrollArrow();
								}
							}
						}
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// dciapp://パターンのURLだったら、ネイティブ側で処理できるので、何もしない
						if (url.startsWith("dciapp://")) {
							m_dciapp.msg(url);
							return true;
						} else {
							if (m_webView == null) {
								// WebViewが開放された後だったら、WebViewを取得しなおす
								m_webView = (WebViewEx) findViewById(R.id.webView);
							}
							if (m_webView != null) {
								// Ln付加
								String newUrl = lnUrl(url);
								if (!newUrl.equals(url)) {
									url = m_webView
											.getUrlWithLoadingTime(newUrl);
									m_webView.stopLoading();
									m_webView.loadUrl(url);
									return true;
								}

								url = m_webView.getUrlWithLoadingTime(url);
							}
							return super.shouldOverrideUrlLoading(view, url);
						}
					}

					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String url) {
						// Records the failing path for reporting, shows the error view and pops
						// the server-error message.
						checkErrorUrl(url, errorCode);
						Logger.i("**** ERROR ****");
						String text = getString(R.string.ERROR_SERVER);
						m_errorView.setVisibility(View.VISIBLE);
						error(text);
					}

					@Override
					public WebResourceResponse shouldInterceptRequest(
							WebView view, String urlString) {
						if (urlString.startsWith("dciapp://")) {
							Uri uri = Uri.parse(urlString);
							if (uri.getHost().equals("getfile.assets")) {
								InputStream data = null;
								String path = uri.getPath();
								if (path.startsWith("/")) {
									path = path.substring(1);
								}
								try {
									data = getResources().getAssets()
											.open(path);
								} catch (IOException e) {
									e.printStackTrace();
								}
								if (data != null) {
									String mime = "application/octet-stream";
									if (path.endsWith(".ttf")) {
										mime = "application/x-font-ttf";
									}
									return new WebResourceResponse(mime, null,
											data);
								}
							}
							return null;
						} else {
							// Non-dciapp requests may be answered from downloaded asset files
							// through AssetUtility.
							return AssetUtility
									.getWebResourceResponse(urlString);
						}
					}
				});
			} else {
				// Older-platform client: every page raises the loading state, the scroll arrow is
				// checked even while tween is shown, and no request is intercepted.
				m_webView.setWebViewClient(new WebViewClient() {
					@Override
					public void onScaleChanged(WebView view, float oldScale,
							float newScale) {
						super.onScaleChanged(view, oldScale, newScale);
						m_webscale = newScale;
					}

					@Override
					public void onPageStarted(WebView view, String url,
							Bitmap favicon) {
						super.onPageStarted(view, url, favicon);
						if (m_webView == null) {
							m_webView = (WebViewEx) findViewById(R.id.webView);
						}
						m_webView.resetScrollArrow();
						m_webView.scrollLock(false);

						String s = lnUrl(url); // Ln付加
						m_webView.setLoadingTimeCountUrl(s);
						m_webLoading = true;
						changeLoadingState();
					}

					@Override
					public void onPageFinished(WebView view, String url) {
						super.onPageFinished(view, url);
						m_webLoading = false;
						changeLoadingState();

						int cheight = (int) Math.floor(view.getContentHeight()
								* m_webscale + 0.5);
						if (cheight > (view.getHeight() + 1)) {
							if (m_webView == null) {
								// WebViewが開放された後だったら、WebViewを取得しなおす
								m_webView = (WebViewEx) findViewById(R.id.webView);
							}
							if (m_webView != null) {
								m_webView.setScrollArrow();
							}
						}
					}

					@Override
					public boolean shouldOverrideUrlLoading(WebView view,
							String url) {
						// dciapp://パターンのURLだったら、ネイティブ側で処理できるので、何もしない
						if (url.startsWith("dciapp://")) {
							m_dciapp.msg(url);
							return true;
						} else {
							if (m_webView == null) {
								// WebViewが開放された後だったら、WebViewを取得しなおす
								m_webView = (WebViewEx) findViewById(R.id.webView);
							}
							if (m_webView != null) {
								// Ln付加
								String newUrl = lnUrl(url);
								if (!newUrl.equals(url)) {
									url = m_webView
											.getUrlWithLoadingTime(newUrl);
									m_webView.stopLoading();
									m_webView.loadUrl(url);
									return true;
								}

								url = m_webView.getUrlWithLoadingTime(url);
							}
							return super.shouldOverrideUrlLoading(view, url);
						}
					}

					@Override
					public void onReceivedError(WebView view, int errorCode,
							String description, String url) {
						checkErrorUrl(url, errorCode);
						Logger.i("**** ERROR ****");
						String text = getString(R.string.ERROR_SERVER);
						m_errorView.setVisibility(View.VISIBLE);
						error(text);
					}
				});
			}

			// Exposes m_dciapp to page JavaScript under the name "dciapp", which the page built in
			// clearCache calls through dciapp.msg.
			m_webView.addJavascriptInterface(m_dciapp, "dciapp");

			// Sets nemesys's base URL and default scroll and fullscreen data before any
			// nemesysOpen.
			nemesysInit();

			// Base URL captured at start for the comparison in onResume.
			m_baseUrlCheck = Settings.getBaseUrl();

			// Inappbiling機能初期化
			m_iab = new IabMain(this, SWFCCommon.setting.ACTIVITY_REQUEST_PURCHASE);

			// m_iab was built with ACTIVITY_REQUEST_PURCHASE, the request code that
			// onActivityResult matches.
			IabMain.setupBilling();

			// AD組み込み処理
			adOnCreate();

			// Login runs here only when both user id and token are stored, or when the transfer
			// mode is TERMS; otherwise onResume calls login, since its check sees the missing id
			// or token.
			String token = SystemData.getUserToken();
			String login_id = SystemData.getUserId();
			String trans = Settings.getTransMode();
			if ((login_id.isEmpty() == true || token.isEmpty())
					&& trans.equals("TERMS") == false) {

			} else {
				login();
			}

			// The second asset pass starts only when the first data pass has already finished.
			if (AssetUtility.getAssetStatus(AssetUtility.ASSET_TYPE_DATA, 1) == AssetUtility.HTTP_CONNECT_END) {
				// アセットを更新する
				startSecondAssetTask();
			}
		}
	}

	// grievous/naboo以降のパスを抽出し、エラーコード付きでエラーURLとして保存する
	public static void checkErrorUrl(String url, int errorCode) {
		String pattern = "(grievous|naboo)/(.+?)([\\?#;].*)?$";
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(url);
		if (m.find()) {
			String sub = m.group(2) + "(" + errorCode + ")";
			Settings.setErrorUrl(sub);
		}
	}

	// Url文字列に「sub_ln=」がない場合は付加する
	public String lnUrl(String url) {
		if (url.indexOf("android_asset") < 0) { // android_assetを含む場合は付加しない
			String newUrl = url;
			if ((newUrl.indexOf("maintenance") >= 0)
					|| (newUrl.indexOf("error") >= 0)) {
				// 言語
				String sub_ln = "sub_ln=" + Locale.getDefault().toString();
				if (newUrl.indexOf("sub_ln") == -1) {
					if (newUrl.indexOf("?") >= 0) {
						newUrl = newUrl + "&" + sub_ln;
					} else {
						newUrl = newUrl + "?" + sub_ln;
					}
				}
			}
			url = newUrl;
		}

		return url;
	}

	// クリアキャッシュ
	public void clearCache() {
		runOnUiThread(new Runnable() {
			public void run() {
				if (m_webView == null) {
					// WebViewが開放された後だったら、WebViewを取得しなおす
					m_webView = (WebViewEx) findViewById(R.id.webView);
				}
				if (m_webView != null) {
					String html = "<html><head><script>function sendMessageToApp(cmd, prm){var _doc = document;var s='', d='?';if(typeof prm !== 'undefined'){for(var key in prm){s += d+key+'='+encodeURIComponent(prm[key]);d = '&';}}dciapp.msg(\"dciapp://\" + cmd + \"/\" + s);_doc = null;delete _doc;};</script><title>none</title></head><body style=\"background:#000; margin:0;\"></body></html>";
					m_webView.loadData(html, "text/html", "UTF-8");
				}
			}
		});
	}

	// ログイン用のパラメータを設定
	public String setLoginParam(String url) {
		String newUrl = url;
		String osName = "android";
		String osVer = android.os.Build.VERSION.RELEASE;
		String appVer = GeneralUtility.getVersionName(this);
		String devName = android.os.Build.MODEL;

		DisplayMetrics displayMetrics = this.getDisplayMetrics();

		if (url.indexOf('?') == -1) {
			newUrl = newUrl + "?w=" + displayMetrics.widthPixels;
		} else {
			newUrl = newUrl + "&w=" + displayMetrics.widthPixels;
		}
		newUrl = newUrl + "&d=" + displayMetrics.density;
		newUrl = newUrl + "&on=" + osName;

		newUrl = newUrl + "&ov=" + osVer;
		newUrl = newUrl + "&a=" + appVer;
		newUrl = newUrl + "&dn=" + devName;

		// "&m=" is left out only on a first login while the web state is 0 or below.
		if ((m_loginFirst == false) || (Settings.getWebState() > 0)) {
			newUrl = newUrl + "&m=" + Settings.getInitializeParam();
		}

		// start系か返信がなかった場合に自分で値を設定
		String trans = Settings.getTransMode();
		// Side effect: START and RESTART modes set web state 2, so later calls include "&m=" even
		// on a first login.
		if (trans.equals("START") || trans.equals("RESTART")) {
			Settings.setWebState(2);
		}

		return newUrl;
	}

	// ログイン処理
	public void login() {
		// Branches on the transfer mode. Every mode except NEW first stops any movie, quits tween
		// and sends onquitcancel to nemesys. Empty, NEW and START call the login API; TERMS loads
		// the user-policy page; every other mode loads the SSL transfer form.
		setLoginFirst();

		String trans = Settings.getTransMode();
		if (trans.equals("NEW") == false) {
			m_movieCallback = null;

			movieStop();

			tweenNotify("exit");
			m_nemesys.execAction("onquitcancel");
		}

		// The login state is marked true before the API call returns, so onResume will not call
		// login again for this reason.
		if (trans.isEmpty() || trans.equals("NEW") || trans.equals("START")) {
			Settings.setLoginState(true);
			if (trans.equals("NEW")) {
				login_login api = new login_login(this);
				api.execute(true);

				loadingHide();
				// Prologue -1 makes menuShow return early while the opening movie plays; the login
				// callback then runs jumpToMyPage when the movie ends.
				SystemData.setPrologue(-1);
				moviePlay("mo_opening.m4v", true, true, "_LOGINCALLBACK_");
			} else {
				login_login api = new login_login(this);
				api.execute(false);
			}
		} else if (trans.equals("TERMS") == true) {
			// 利用規約
			String cur = "";
			// The initial currency is preferred and the current one is the fallback; if encoding
			// fails, cur keeps its last value and the error is only logged.
			try {
				cur = SystemData.getInitialCurrency();
				if (cur.length() == 0) {
					cur = SystemData.getCurrency();
				}
				cur = URLEncoder.encode(cur, "UTF-8");
			} catch (Exception e) {
				Logger.d("TERMS error : " + e.toString());
			}
			String user_id = SystemData.getUserId();

			// 利用規約の際はcurとopensocial_viewer_idのみを付加
			String url = Settings.getBaseUrl() + "help/user_policy?cur=" + cur
					+ "&opensocial_viewer_id=" + user_id;

			// An empty currency sends the user to the title page instead of loading the policy
			// page.
			if (cur.length() == 0) {
				// 通貨が取得できない場合はタイトルに飛ばす
				jumpToTitlePage("");
			} else {
				url = setLoginParam(url);

				if (m_webView == null) {
					// WebViewが開放された後だったら、WebViewを取得しなおす
					m_webView = (WebViewEx) findViewById(R.id.webView);
				}
				if (m_webView != null) {
					// Ln付加
					url = lnUrl(url);
					m_webView.loadUrl(url);
				}
			}
		} else {
			String sslUrl = Settings.getSslBaseUrl(this.getApplicationContext());
			if (sslUrl.endsWith("/") == false) {
				sslUrl = sslUrl + "/";
			}
			sslUrl = sslUrl + "user/transfer_form";
			sslUrl = setLoginParam(sslUrl);

			// 言語
			sslUrl = sslUrl + "&ln=" + Locale.getDefault().toString();

			// ハッシュ
			GetDeviceHash gdh = new GetDeviceHash();
			// Device hash computed with the key "SWFC" and sent as "&h="; the "&" forms are valid
			// because setLoginParam has already added the "?".
			String deviceHash = gdh.get(this, "SWFC");
			sslUrl = sslUrl + "&h=" + deviceHash;

			// RESTART also marks the form with m=1 and passes the stored user id as p.
			if (trans.equals("RESTART")) {
				sslUrl = sslUrl + "&m=1";
				sslUrl = sslUrl + "&p=" + SystemData.getUserId();
			}

			if (m_webView == null) {
				// WebViewが開放された後だったら、WebViewを取得しなおす
				m_webView = (WebViewEx) findViewById(R.id.webView);
			}
			if (m_webView != null) {
				// Ln付加
				sslUrl = lnUrl(sslUrl);
				m_webView.loadUrl(sslUrl);
			}
		}
	}

	@Override
	protected void onDestroy() {
		SystemData.terminate();

		if (m_loading != null) {
			m_loading.dismiss();
		}

		if (m_glview != null) {
			m_glview.onDestroy();
		}

		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}

		if (m_webView != null) {
			m_webView.stopLoading();
			m_webView.setWebChromeClient(null);
			m_webView.setWebViewClient(null);
			m_webView.destroy();
			m_webView = null;
		}
		m_handler.removeCallbacks(timeoutRunnable);

		// ガベージコレクション
		System.gc();
		System.runFinalization();
		System.gc();

		DNSound.unregistActivity(this);
		super.onDestroy();

		adOnDestroy();
	}

	@Override
	public void onStart() {
		super.onStart();

		// Retries the asset download on start when the HTTP status is at or above the retry level.
		if (AssetUtility.getAssetHttpStatus() >= AssetUtility.HTTP_CONNECT_RETRY) {
			Logger.d("Retry Asset download in main onStart");
			startAssetTask();
		}
		adOnStartSub();
	}

	@Override
	public void onStop() {
		super.onStop();

		// Music and sound effects are muted only when no activity resolves an intent for
		// TitleActivity.
		PackageManager pm = this.getPackageManager();
		Intent intent = new Intent(getApplication(), TitleActivity.class);
		List<ResolveInfo> apps = pm.queryIntentActivities(intent, 0);
		if (apps.size() <= 0) {
			DNSound.SetMusicVolume(0);
			DNSound.SetSEVolume(0);
		}

		adOnStop();
	}

	@Override
	public void onPause() {
		super.onPause();

		// ポーズ
		DNSound.ChangeResume(this, false);

		if (m_glview != null) {
			m_glview.onPause();
		}
		SWFCApplication app = (SWFCApplication) this.getApplication();
		app.setAssetAsyncTaskListener(null);

		if (m_webView == null) {
			// WebViewが開放された後だったら、WebViewを取得しなおす
			m_webView = (WebViewEx) findViewById(R.id.webView);
		}
		if (m_webView != null) {
			m_webView.onPause();
			m_webView.pauseTimers();
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Ads are initialised again on every resume, before the WebView timers restart.
		adOnInit();

		if (m_webView == null) {
			// WebViewが開放された後だったら、WebViewを取得しなおす
			m_webView = (WebViewEx) findViewById(R.id.webView);
		}
		if (m_webView != null) {
			m_webView.resumeTimers();
			m_webView.onResume();
		}

		// オブザーバーが無効ならスプラッシュから起動しなおす
		if (m_nemesys.checkObserver() == false) {
			Intent i = new Intent(getApplication(), KonamiSplashActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(i);
			finish();
		}

		// ポーズ状態から復帰
		DNSound.SetMusicVolume(SystemData.getBgmVolume());
		DNSound.SetSEVolume(SystemData.getSeVolume());
		DNSound.RegistActivity(this);

		// Adds the downloaded sound table when the update file is present in the asset map.
		if (AssetUtility.getAssetMap("app_assets/android/a_sound_update.sdt") != null) {
			DNSound.SoundManagerAddTable(GeneralUtility.getStoragePath()
					+ "/" + "app_assets/android/a_sound_update.sdt");
		}

		DNSound.ChangeResume(this, true);
		{
			// Sound is marked present only while the keyguard is not restricting input.
			KeyguardManager keyguard = ((KeyguardManager) getSystemService(KEYGUARD_SERVICE));

			DNSound.ChangePresent(!keyguard.inKeyguardRestrictedInputMode());
		}

		SWFCApplication app = (SWFCApplication) this.getApplication();
		app.setAssetAsyncTaskListener(this);
		if (m_assetReadTaskSecond != null) {
			Logger.d("m_assetReadTaskSecond is alive!!!!");
		} else {
			Logger.d("m_assetReadTaskSecond is dead!!!!");
		}

		if (m_glview != null) {
			m_glview.onResume();
		}

		String token = SystemData.getUserToken();
		String login_id = SystemData.getUserId();
		String trans = Settings.getTransMode();
		boolean state = Settings.getLoginState();

		// Logs in again when the user id or token is missing, the mode is TERMS, or the stored
		// login state is false.
		if ((login_id.equals("") || token.equals("")
				|| trans.equals("TERMS") == true || state == false)) {
			login();
		}
		if (m_baseUrlCheck != null) {
			if (!Settings.getBaseUrl().equals(m_baseUrlCheck)) {
			}
		}

		adOnLaunch();
		// The ad signup runs only when a user token is stored.
		if (hasAdSaveData()) {
			adOnStart();
		}
		adOnResume();

	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
		adOnBackPressed();
	}

	// 戻るボタン・メニュー処理
	public boolean onKeyDown(int keyCode, KeyEvent event) {

		// Back and menu are treated alike; for these two keys the method returns false without
		// calling super, and nothing happens while a load is running or a movie plays. With a
		// session user id, an open footer is closed first, then tween, tutorial, error and TERMS
		// cases are checked; without one only the error page and the page's pushBack() remain.
		if (!SWFCCommon.setting.PHP_USER_ID.isEmpty()) {
			// UserIDがある場合
			if (keyCode == KeyEvent.KEYCODE_BACK
					|| keyCode == KeyEvent.KEYCODE_MENU) {

				if (m_isLoading == false && getMovieState() == false) {

					// A null or "undefined" footer value means no footer is open.
					String page = nemesysGetData("footer");

					if ((page == null) || (page.equals("undefined") == true)) {
						if (m_tween.isActive()) {

							String url = m_webView.getUrl();

							// While tween is shown, tutorial pages and the page built by
							// clearCache get onbackkey; any other page makes nemesys go home with
							// onbackhome.
							if (url != null
									&& url.contains("file:///android_asset/tutorial/") == false
									&& url.contains("sendMessageToApp") == false) {

								m_nemesys.execAction("onbackhome");
								return false;
							}
							m_nemesys.execAction("onbackkey");
						} else {
							// When the view has been released, this key press only fetches it
							// again and does nothing else.
							if (m_webView == null) {
								// WebViewが開放された後だったら、WebViewを取得しなおす
								m_webView = (WebViewEx) findViewById(R.id.webView);
							} else if (m_webView != null) {
								if (Settings.getTransMode().equals("TERMS")) {
									jumpToTitlePage("");
								} else {
									String url = m_webView.getUrl();
									if (url != null) {
										if (url.contains("tutorial/")) {
											m_nemesys.execAction("onbackkey");
										} else if (
												url.equals("file:///android_asset/error/error.html")) {
											jumpToTitlePage("");
										} else {
											// Any other page handles back through its own
											// pushBack() script.
											m_webView.loadUrl("javascript:pushBack();");
										}
									} else {
										jumpToTitlePage("");
									}
								}
							}
						}
					} else {
						m_nemesys.execAction("onclosefooter");
					}

				}

				return false;
			}
		} else {
			// UserIDがない場合
			if (keyCode == KeyEvent.KEYCODE_BACK
					|| keyCode == KeyEvent.KEYCODE_MENU) {
				if (m_isLoading == false && getMovieState() == false) {
					if (m_webView == null) {
						// WebViewが開放された後だったら、WebViewを取得しなおす
						m_webView = (WebViewEx) findViewById(R.id.webView);
					}
					if (m_webView != null) {
						String url = m_webView.getUrl();
						if (url != null) {
							if (url.equals("file:///android_asset/error/error.html")) {
								jumpToTitlePage("");
							} else {
								m_webView.loadUrl("javascript:pushBack();");
							}
						} else {
							jumpToTitlePage("");
						}
					}
				}
				return false;
			}

		}
		return super.onKeyDown(keyCode, event);
	}

	// 終了確認ダイアログ
	public void showQuitdialog() {
		// The quit dialog itself is driven by nemesys's onbackkey action.
		m_nemesys.execAction("onbackkey");
	}

	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public void onTrimMemory(int level) {
		super.onTrimMemory(level);
	}

	/**
	 * Re-posts itself to the UI thread when called from elsewhere. It locks WebView scrolling,
	 * hides the scroll arrow, and records the URL so a tween error can be reported.
	 */
	public void tweenOpen(final String url, final String params,
			final Boolean ispopup) {
		if (Thread.currentThread().equals(getMainLooper().getThread())) {
			Logger.i("**** TWEEN **** " + url);

			if (m_webView == null) {
				// WebViewが開放された後だったら、WebViewを取得しなおす
				m_webView = (WebViewEx) findViewById(R.id.webView);
			}
			if (m_webView != null) {
				m_webView.resetScrollArrow();
				m_webView.scrollLock(true);
			}
			nemesysSetData("scrollArrow", "0");

			if (m_tween != null) {
				m_tweenUrl = url;
				m_tween.loadSwfUrl(url, params);
			}
		} else {
			runOnUiThread(new Runnable() {
				public void run() {
					tweenOpen(url, params, ispopup);
				}
			});
		}

	}

	/**
	 * "loading" raises the tween flag; "start" clears it and hides the WebView so the tween shows;
	 * "error" quits the swf, records m_tweenUrl with code 0 and opens the error page; "exit" just
	 * quits. Any non-null type, even an unknown one, ends with the loading state being evaluated
	 * again.
	 */
	public void tweenNotify(String type) {
		if (type != null) {
			if (type.equals("loading")) {
				nemesysSetData("scrollArrow", "0");
				m_tweenLoading = true;
			} else if (type.equals("start")) {
				nemesysSetData("scrollArrow", "0");

				m_tweenLoading = false;
				if (m_webView == null) {
					// WebViewが開放された後だったら、WebViewを取得しなおす
					m_webView = (WebViewEx) findViewById(R.id.webView);
				}

				if (m_webView != null) {
					m_webView.setVisibility(View.GONE);
				}
			} else if (type.equals("error")) {
				m_tweenLoading = false;
				m_tween.quitSwf();

				checkErrorUrl(m_tweenUrl, 0);
				jumpToErrorPage();
			} else if (type.equals("exit")) {
				m_tweenLoading = false;
				m_tween.quitSwf();
			}
			changeLoadingState();
		}
	}

	/**
	 * Only "loading" and "loaded" change the flag, but the loading state is evaluated again for
	 * any value, null included.
	 */
	public void nemesysNotify(String type) {
		if (type != null) {
			if (type.equals("loading")) {
				m_nemesysLoading = true;
			} else if (type.equals("loaded")) {
				m_nemesysLoading = false;
			}
		}
		changeLoadingState();
	}

	public void nemesysOpen(String url) {
		// Loads only when the URL differs from the last one opened, so a repeated menuShow does
		// not reload the same screen.
		if ((m_nemesysurl == null) || (m_nemesysurl.equals(url) == false)) {
			m_nemesysurl = url;
			m_nemesys.loadUrl(url);
		}
	}

	public void nemesysExecAction(String act) {
		m_nemesys.execAction(act);
	}

	public void nemesysSetData(String name, String value) {
		m_nemesys.setData(name, value);
	}

	public void nemesysEval(String script) {
		m_nemesys.eval(script);
	}

	public String nemesysGetData(String name) {
		return m_nemesys.getData(name);
	}

	public void setTips(String tips) {
		m_tips = tips;
	}

	/**
	 * Acts only when the OR of the three flags changes. Example: web starts loading, so false
	 * becomes true and the timeout is armed; tween then loads while web finishes, so the OR stays
	 * true and nothing happens; when all are false the count stops, the timeout is removed and the
	 * GL view turns transparent. A change to true while a movie plays takes the else branch, so no
	 * dialog or timeout appears.
	 */
	protected void changeLoadingState() {
		if (m_isLoading != (m_webLoading || m_tweenLoading || m_nemesysLoading)) {
			m_isLoading = (m_webLoading || m_tweenLoading || m_nemesysLoading);
			if ((m_isLoading == true) && (getMovieState() == false)) {
				if (m_webView != null) {
					m_webView.startLoadingTimeCount();
				}
				m_handler.postDelayed(timeoutRunnable, LOADING_TIMEOUT);

				if (m_tips != null) {
					m_nemesys.setData("tips", m_tips);
					m_nemesys.execAction("onopenloading");
				} else {
					m_loading.show();
				}
			} else {
				if (m_webView == null) {
					// WebViewが開放された後だったら、WebViewを取得しなおす
					m_webView = (WebViewEx) findViewById(R.id.webView);
				}
				if (m_webView != null) {
					m_webView.endLoadingTimeCount();
				}
				m_handler.removeCallbacks(timeoutRunnable);
				m_glview.setTransparency(true);

				if (m_tips != null) {
					m_nemesys.execAction("oncloseloading");
					m_tips = null;
				} else {
					m_loading.hide();
				}
			}

		}
	}

	/**
	 * Same steps as the show branch of changeLoadingState, but unconditional and without touching
	 * the flags or m_isLoading.
	 */
	protected void startLoadingState() {
		if (m_webView == null) {
			// WebViewが開放された後だったら、WebViewを取得しなおす
			m_webView = (WebViewEx) findViewById(R.id.webView);
		}
		if (m_webView != null) {
			m_webView.startLoadingTimeCount();
		}
		m_handler.postDelayed(timeoutRunnable, LOADING_TIMEOUT);

		if (m_tips != null) {
			m_nemesys.setData("tips", m_tips);
			m_nemesys.execAction("onopenloading");
		} else {
			m_loading.show();
		}

	}

	/**
	 * Same steps as the hide branch of changeLoadingState, without touching the flags or
	 * m_isLoading.
	 */
	protected void stopLoadingState() {

		if (m_webView == null) {
			// WebViewが開放された後だったら、WebViewを取得しなおす
			m_webView = (WebViewEx) findViewById(R.id.webView);
		}
		if (m_webView != null) {
			m_webView.endLoadingTimeCount();
		}
		m_handler.removeCallbacks(timeoutRunnable);
		m_glview.setTransparency(true);

		if (m_tips != null) {
			m_nemesys.execAction("oncloseloading");
			m_tips = null;
		} else {
			m_loading.hide();
		}
	}

	/**
	 * Both dialogs take their title from the Registory key IDS_APP_TITLE.
	 */
	public void alert(final String msg) {
		SWFCCommon.utility
				.alertMessage(this, getAssetString("IDS_APP_TITLE"), msg);
	}

	public void error(final String msg) {
		SWFCCommon.utility.errorMessage(this, getAssetString("IDS_APP_TITLE"),
				msg);
	}

	/**
	 * The URL is made absolute, wrapped by any pending m_nextFunc and posted to the main thread.
	 * Example: m_nextFunc "javascript: go('{$next}')" with resolved URL A loads "javascript:
	 * go('A')". Nothing is loaded when m_webView is null at call time.
	 */
	public void loadPage(final String url) {
		String a_url = SWFCCommon.url.toAbsolute(url);
		if (m_webView != null) {
			if (m_nextFunc != null) {
				a_url = m_nextFunc.replace("{$next}", a_url);
				m_nextFunc = null;
			}

			final String b_url = a_url;
			m_handler.post(new Runnable() {
				public void run() {
					if (m_webView == null) {
						// WebViewが開放された後だったら、WebViewを取得しなおす
						m_webView = (WebViewEx) findViewById(R.id.webView);
					}
					if (m_webView != null) {
						m_webView.stopLoading();
						m_webView.loadUrl(lnUrl(b_url)); // Ln付加
					}
				}
			});
		}
	}

	/**
	 * Unlike loadPage, the script is loaded directly on the calling thread rather than posted.
	 */
	public void execScript(String script) {
		if (script.equals("_LOGINCALLBACK_")) {
			jumpToMyPage();
		} else {
			String a_url = "javascript: " + script;
			if (m_nextFunc != null) {
				a_url = m_nextFunc.replace("{$next}", a_url);
				m_nextFunc = null;
			}
			if (m_webView == null) {
				// WebViewが開放された後だったら、WebViewを取得しなおす
				m_webView = (WebViewEx) findViewById(R.id.webView);
			}

			if (m_webView != null) {
				a_url = lnUrl(a_url); // Ln付加
				m_webView.loadUrl(a_url);
			}
		}
	}

	/**
	 * Loads directly on the UI thread, or posts there from any other thread; nothing is loaded
	 * when m_webView is null at call time.
	 */
	public void openUrl(final String url) {
		if (m_webView != null) {
			if (Thread.currentThread().equals(getMainLooper().getThread())) {
				if (m_webView == null) {
					// WebViewが開放された後だったら、WebViewを取得しなおす
					m_webView = (WebViewEx) findViewById(R.id.webView);
				}
				m_webView.loadUrl(lnUrl(url)); // Ln付加

			} else {
				runOnUiThread(new Runnable() {
					public void run() {
						if (m_webView == null) {
							// WebViewが開放された後だったら、WebViewを取得しなおす
							m_webView = (WebViewEx) findViewById(R.id.webView);
						}
						m_webView.loadUrl(lnUrl(url)); // Ln付加
					}
				});
			}
		}
	}

	/**
	 * Sets web state 1, turns the GL view opaque, clears the WebView on the UI thread, restarts
	 * the first asset pass, then opens TitleActivity and finishes. A non-empty message is passed
	 * as the "ERROR" extra.
	 */
	public void jumpToTitlePage(final String message) {
		Settings.setWebState(1);
		m_glview.setTransparency(false);

		runOnUiThread(new Runnable() {
			public void run() {
				if (m_webView == null) {
					// WebViewが開放された後だったら、WebViewを取得しなおす
					m_webView = (WebViewEx) findViewById(R.id.webView);
				}
				if (m_webView != null) {
					m_webView.clearView();
					m_webView.clearCache(true);
				}
			}
		});

		startAssetTask();

		m_errorView.setVisibility(View.GONE);

		Intent i = new Intent(getApplication(), TitleActivity.class);
		if (message.equals("") == false) {
			i.putExtra("ERROR", message);
		}
		startActivity(i);

		finish();
	}

	/**
	 * Posted to the main thread: shows the Japanese or default local error page, hides the asset
	 * progress bar and marks the first XML asset pass stopped.
	 */
	public void jumpToErrorPage() {
		Settings.setWebState(1);

		m_handler.post(new Runnable() {
			public void run() {
				if (m_glview != null) {
					m_glview.setTransparency(true);
				}

				if (m_webView != null) {
					m_webView.setVisibility(View.VISIBLE);

					String url;
					if (Locale.getDefault().getLanguage().equals("ja")) {
						url = "file:///android_asset/error/error-ja.html";
					} else {
						url = "file:///android_asset/error/error.html";
					}

					m_webView.loadUrl(url);
				}

				updateProgressShow(false);
				GeneralUtility.setIsDialogShow(false);
				AssetUtility.setAssetStatus(AssetUtility.ASSET_TYPE_XML, 1, AssetUtility.HTTP_CONNECT_STOP);
			}
		});
	}

	// ディスプレイ情報を取得
	public DisplayMetrics getDisplayMetrics() {
		// Metrics of the default display; setLoginParam reads its width and density.
		WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
		Display disp = wm.getDefaultDisplay();
		DisplayMetrics displayMetrics = new DisplayMetrics();
		disp.getMetrics(displayMetrics);
		return displayMetrics;
	}

	/**
	 * Hiding sends progress -1; showing keeps the last progress value. Both trigger onprogress so
	 * nemesys redraws.
	 */
	public void updateProgressShow(boolean isshow) {
		m_assetProgressShow = isshow;
		if (m_assetProgressShow == false) {
			m_nemesys.setData("progress", String.valueOf(-1));
		}
		m_nemesys.execAction("onprogress");
	}

	/**
	 * Ignored while the bar is hidden, so callers show it before sending a value.
	 */
	public void updateProgress(int n) {
		if (m_assetProgressShow == true) {
			m_nemesys.setData("progress", String.valueOf(n));
			m_nemesys.execAction("onprogress");
		}
	}

	// タイトルに戻る
	public void jumpToStartPage() {
		// Start URLの表示
		String startUrl = Settings.getStartUrl();
		// ログイン用に変換する
		startUrl = setLoginParam(startUrl);

		// The start URL gets the login parameters and sub_ln before it is loaded.
		if (m_webView == null) {
			// WebViewが開放された後だったら、WebViewを取得しなおす
			m_webView = (WebViewEx) findViewById(R.id.webView);
		}
		if (m_webView != null) {
			startUrl = lnUrl(startUrl);
			m_webView.loadUrl(startUrl);
		}
	}

	/**
	 * Any pending sub URI is appended once with "&" and then cleared. setLoginParam runs before
	 * m_loginFirst is cleared, so the first call after login leaves out "&m=" unless the web state
	 * is above 0.
	 */
	public void jumpToMyPage() {

		String initialize_url = Settings.getBaseUrl()
				+ "content_viewer/initialize";
		initialize_url = SWFCCommon.url.toAbsolute(initialize_url);

		String subUri = Settings.getSubUri();

		if (subUri.equals("") == false) {
			initialize_url = initialize_url + "&" + subUri;
			Settings.setSubUri("");
			Logger.i("SUBURI : " + subUri);
		}

		initialize_url = setLoginParam(initialize_url);
		Logger.i("INITIALIZE : " + initialize_url);
		if (m_loginFirst == true) {
			m_loginFirst = false;
		}

		loadPage(initialize_url);

		Settings.setLoginState(true);

	}

	// ホームに戻る
	public void jumpToHome() {

		// Quits any tween, makes the GL view transparent and loads the home page with the session
		// id and user id from SWFCCommon.setting.
		m_tweenLoading = false;
		m_tween.quitSwf();

		if (m_glview != null) {
			m_glview.setTransparency(true);
		}

		if (m_webView != null) {
			m_webView.setVisibility(View.VISIBLE);

			String home = Settings.getBaseUrl() + "home/home";
			home = home + "?" + "PHPSESSID=" + SWFCCommon.setting.PHP_SESSION_ID
					+ "&opensocial_viewer_id=" + SWFCCommon.setting.PHP_USER_ID;
			m_webView.loadUrl(home);
		}
	}

	public void setSessionInfo(String session_id, String user_id) {
		// Both values set: "?PHPSESSID=abc&opensocial_viewer_id=<stored id>&sub_ln=en_US", with
		// the viewer id read from SystemData; only user_id: "?.s=42"; otherwise an empty string.
		if (session_id != null && session_id.isEmpty() == false && user_id != null	&& user_id.isEmpty() == false) {
			String sessionInfo = "?" + "PHPSESSID=" + session_id
					+ "&opensocial_viewer_id=" + SystemData.getUserId()
					+ "&sub_ln=" + Locale.getDefault().toString();
			m_nemesys.setData("USER_ID", sessionInfo);
		} else if (user_id != null && user_id.isEmpty() == false) {
			m_nemesys.setData("USER_ID", "?" + ".s=" + user_id);
		} else {
			m_nemesys.setData("USER_ID", "");
		}
	}

	public void setNextFunction(String func) {
		// Stored with a "javascript: " prefix; it must contain "{$next}" for the next URL to be
		// placed inside it.
		m_nextFunc = "javascript: " + func;
	}

	public void softkeyChanged(boolean isopen) {
		// An open keyboard always forces fullscreen "1"; once it closes, the menu's own state is
		// sent.
		if (isopen == true) {
			nemesysSetData("fullscreen", "1");
		} else {
			nemesysSetData("fullscreen", (m_isFullscreen == true ? "1" : "0"));
		}
	}

	public void menuShow() {
		// CONTINUE, RESTART and TERMS modes always hide the menu. Otherwise, with no movie
		// playing, the language's base screen opens; prologue -1 only hides the arrow and returns
		// before the state change. Pages whose URL has "tutorial%2Fcheck" or
		// "tutorial%2Ftutorial", the percent-encoded forms, hide the menu again.
		String mode = Settings.getTransMode();
		if (mode.equals("CONTINUE") == false && mode.equals("RESTART") == false && mode.equals("TERMS") == false) {
			m_isFullscreen = false;
			if (m_videoView == null) {
				if (Locale.getDefault().getLanguage().equals("ja")) {
					nemesysOpen("file:///android_asset/menu/basescreen-ja.json");
				} else {
					nemesysOpen("file:///android_asset/menu/basescreen.json");
				}
				if (SystemData.getPrologue() == -1) {
					nemesysSetData("scrollArrow", "0");
					return;
				} else {
					nemesysSetData("fullscreen", "0");
					nemesysExecAction("onstatechange");
				}
			}
			if (m_webView == null) {
				m_webView = (WebViewEx) findViewById(R.id.webView);
			}
			if (m_webView != null) {
				String url = m_webView.getUrl();
				if (url != null && ((url.contains("tutorial%2Fcheck") == true)
						|| (url.contains("tutorial%2Ftutorial") == true))) {
					menuHide();
				}
			}
		} else {
			menuHide();
		}
	}

	public void menuHide() {
		// Applies only when no movie is playing; movieStop clears m_videoView before calling this,
		// so the base screen is restored after a movie.
		m_isFullscreen = true;
		if (m_videoView == null) {
			if (Locale.getDefault().getLanguage().equals("ja")) {
				nemesysOpen("file:///android_asset/menu/basescreen-ja.json");
			} else {
				nemesysOpen("file:///android_asset/menu/basescreen.json");
			}
			nemesysSetData("scrollArrow", "0");
			nemesysSetData("fullscreen", "1");
			nemesysExecAction("onstatechange");
		}
	}

	/**
	 * Posted to the main thread: stops and removes the video, runs the saved callback once,
	 * unmutes, restores the menu, plays a menu sound and shows the WebView. m_videoView is nulled
	 * before menuHide so that menuHide applies.
	 */
	public void movieStop() {
		GeneralUtility.setIsDialogShow(false);
		m_handler.post(new Runnable() {
			public void run() {
				m_glview.setTransparency(false);

				if (m_videoView != null) {
					m_videoView.stopPlayback();

					FrameLayout root = (FrameLayout) m_videoView.getParent();
					root.removeView(m_videoView);

					m_videoView = null;
				}

				if (m_movieCallback != null) {
					execScript(m_movieCallback);
					m_movieCallback = null;
				}
				DNSound.ChangeNoMute(true);
				menuHide();
				DNSound.PlaySE("se_sys_menu_entr");

				if (m_webView == null) {
					// WebViewが開放された後だったら、WebViewを取得しなおす
					m_webView = (WebViewEx) findViewById(R.id.webView);
				}
				if (m_webView != null) {
					m_webView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Places the video at x, y with size w by h in pixels, anchored top-left, and starts it;
	 * moviePlay only prepares the view. Does nothing if no movie view exists.
	 */
	public void movieStart(final int x, final int y, final int w, final int h) {
		if (m_videoView != null) {
			FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) m_videoView
					.getLayoutParams();
			lp.width = w;
			lp.height = h;
			lp.gravity = Gravity.LEFT | Gravity.TOP;
			lp.leftMargin = x;
			lp.rightMargin = 0;
			lp.topMargin = y;
			lp.bottomMargin = 0;

			m_videoView.requestLayout();
			m_videoView.start();
		}
	}

	/**
	 * Posted to the main thread and skipped when a movie view already exists. The video is added
	 * to the WebView's parent, and the GL view is removed and added again on top and made
	 * transparent so nemesys draws over the video. Only "mo_opening.m4v" maps to a raw resource;
	 * any other name calls movieStop at once, which also runs the callback.
	 */
	public void moviePlay(final String file, final boolean skippable,
			final boolean mutebgm, final String callback) {
		GeneralUtility.setIsDialogShow(true);
		m_movieCallback = callback;
		final MainActivity activity = this;
		m_handler.post(new Runnable() {
			public void run() {
				// ビデオ生成
				if (m_videoView == null) {
					m_videoView = new VideoView(activity);

					if (m_webView == null) {
						// WebViewが開放された後だったら、WebViewを取得しなおす
						m_webView = (WebViewEx) findViewById(R.id.webView);
					}
					FrameLayout root = (FrameLayout) m_webView.getParent();
					root.addView(m_videoView);

					m_videoView.setZOrderMediaOverlay(true);

					root.removeView(m_glview);

					m_glview.setZOrderOnTop(true);
					root.addView(m_glview);

					m_glview.setTransparency(true);

					// 再生停止処理
					m_videoView
							.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
								public void onCompletion(MediaPlayer mp) {
									movieStop();
									if (mutebgm) {
										DNSound.ChangeNoMute(true);
									}
								}
							});

					m_videoView
							.setOnErrorListener(new MediaPlayer.OnErrorListener() {
								public boolean onError(MediaPlayer mp,
										int what, int extra) {
									// On a playback error the movie is torn down and the error
									// page shown; returning true marks the error as handled.
									movieStop();
									if (mutebgm) {
										DNSound.ChangeNoMute(true);
									}
									Logger.i("**** ERROR ****");
									jumpToErrorPage();
									return true;
								}
							});

					try {
						// サウンド設定
						if (mutebgm) {
							DNSound.ChangeNoMute(false);
						}

						int id = 0;
						if (file.equals("mo_opening.m4v")) {
							id = R.raw.mo_opening;
						}

						if (id != 0) {
							m_videoView.setVideoURI(Uri.parse("android.resource://"
							+ activity.getPackageName() + "/" + id));
							nemesysOpen("file:///android_asset/menu/moviescreen.json");

							if (m_webView == null) {
								// WebViewが開放された後だったら、WebViewを取得しなおす
								m_webView = (WebViewEx) findViewById(R.id.webView);
							}
							if (m_webView != null) {
								m_webView.setVisibility(View.GONE);
							}
						} else {

							movieStop();
						}
					} catch (Exception e) {
						e.printStackTrace();
						movieStop();
					}
				}
			}
		});
	}

	/**
	 * True from moviePlay's posted step until movieStop's posted step has removed the view.
	 */
	public boolean getMovieState() {
		return (m_videoView == null) ? false : true;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Logger.d("start");
		switch (requestCode) {
		case SWFCCommon.setting.ACTIVITY_REQUEST_PURCHASE:
			try {
				// Pass on the activity result to the helper for handling
				IabMain.handledOnActivityResult = false;
				Logger.d("start");
				if (IabMain.mHelper == null) {

				} else {
					Logger.d("requestCode : " + requestCode);
					Logger.d("resultCode  : " + resultCode);
					Logger.d("data        : " + data);
					IabMain.handledOnActivityResult = IabMain.mHelper
							.handleActivityResult(requestCode, resultCode, data);
				}

				if (!IabMain.handledOnActivityResult) {
					// not handled, so handle it ourselves (here's where you'd
					// perform any handling of activity results not related to
					// in-app
					// billing...
					super.onActivityResult(requestCode, resultCode, data);
				} else {
					Logger.d("onActivityResult handled by IABUtil.");
					String purchaseData = null;
					String signature = null;
					if (data != null) {
						purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
						signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
					}
					if ((purchaseData == null) || (signature == null)) {
						// 課金は成功していない なにもしない
						Logger.d("purcharse or signature is NULL");
					} else {
						// product idとかがこの情報に含まれています
						String encode = android.util.Base64.encodeToString(
								purchaseData.getBytes(), Base64.NO_WRAP);

						// アイテム情報等を取得
						String productId = new JSONObject(purchaseData)
								.getString("productId");
						String article_id = IabMain.getArticleId(productId);
						String price = IabMain.getPrice(productId);

						shop_accept_signature api = new shop_accept_signature(
								this);
						api.execute(article_id, price, encode, signature,
								productId);
					}

					// onActivityResult is handled by IABUtil....
				}
			} catch (Exception e) {
				Logger.d("ACTIVITY_REQUEST_PURCHASE EXCEPTION : "
						+ e.toString());
			}
			break;
		}

	}

	public void scrollLock(boolean lock) {
		if (m_webView == null) {
			m_webView = (WebViewEx) findViewById(R.id.webView);
		}
		if (m_webView != null) {
			m_webView.scrollLock(lock);
		}
	}

	public void nemesysInit() {
		// Resetting m_nemesysurl makes the next nemesysOpen load even an unchanged URL.
		m_nemesys.setData("BASE_URL", Settings.getBaseUrl());
		m_nemesys.setData("scrollArrow", "0");
		m_nemesys.setData("fullscreen", "1");
		m_nemesysurl = null;
	}

	@Override
	public void notifyRestore() {
		// A GL device restore is only logged; nothing is reloaded.
		Logger.e("GLES Device Restore!!");
	}

	public String getAssetString(String key) {
		Registory reg = Registory.getInstance(this);
		return reg.get(key);
	}

	@Override
	public InputStream shouldInterceptRequest(final String urlString) {
		return AssetUtility.getInputStream(urlString);
	}

	@Override
	public void onAsyncTaskUpdate(int type, final int i) {
		if (Settings.getIsAssetWait() == true) {
			runOnUiThread(new Runnable() {
				public void run() {
					m_nemesys.setData("progress_max",
							String.valueOf(Settings.getProgressMax()));
					updateProgress(i);
					updateProgressShow(true);
				}
			});
		}
	}

	@Override
	public void onAsyncTaskRetry(int type, String result) {
		if (Settings.getIsAssetWait() == true) {
			if (type == AssetUtility.ASSET_TYPE_XML || type == AssetUtility.ASSET_TYPE_DATA) {
				show_alert_callback(reg.get("IDS_APP_ERROR_SERVER"),
						getString(R.string.app_name), "startAssetTask");
				runOnUiThread(new Runnable() {
					public void run() {
						alertDialog.show();
					}
				});
			}
		}
	}

	@Override
	public void onAsyncTaskComplete(int type, String result) {
		Logger.d("Asset Call onAsyncTaskComplete");
		if (type == AssetUtility.ASSET_TYPE_DATA && AssetUtility.getAssetStatus(AssetUtility.ASSET_TYPE_DATA, 1) == AssetUtility.HTTP_CONNECT_END) {
			runOnUiThread(new Runnable() {
				public void run() {
					updateProgressShow(false);
					m_loading.hide();
					GeneralUtility.setIsDialogShow(false);
					Settings.setIsAssetWait(false);

				}
			});

			if (AssetUtility.getAssetMap("app_assets/android/a_sound_update.sdt") != null) {
				DNSound.SoundManagerAddTable(GeneralUtility
						.getStoragePath()
						+ "/" + "app_assets/android/a_sound_update.sdt");
			}

			startSecondAssetTask();
		} else {
			SWFCApplication app = (SWFCApplication) this.getApplication();
			app.setAssetAsyncTaskListener(this);
		}
	}

	// ***** Asset Load *****

	public void startAssetTask() {
		// Starts nothing while a download runs; otherwise all statuses are reset and the first
		// pass (m=99) runs on the thread pool, with the application holding the task and this
		// activity as listener.
		if (AssetUtility.getAssetHttpStatus() != AssetUtility.HTTP_CONNECT_RUN) {
			AssetUtility.resetAssetStatus();
			Asset_Read_Xml_Task arxt = new Asset_Read_Xml_Task(this,
					"api/init/check?v=%s&ln=%s&d=%s&m=99&uid=%s", 1);
			SWFCApplication app = (SWFCApplication) this.getApplication();
			app.setTask(arxt);
			app.setAssetAsyncTaskListener(this);
			arxt.executeOnExecutor(Asset_Read_Xml_Task.THREAD_POOL_EXECUTOR,
					new Void[0]);
		} else {
			Logger.d("Asset MainActivity Already running!!");
		}
	}

	public void startSecondAssetTask() {

		// Clears the wait flag first, then starts pass 2 (m=2) only when the XML step is done and
		// pass 2 is neither running nor already complete.
		Settings.setIsAssetWait(false);
		if (AssetUtility.isAssetXmlFinish()
				&& AssetUtility.getAssetStatus(AssetUtility.ASSET_TYPE_XML, 2) != AssetUtility.HTTP_CONNECT_RUN
				&& AssetUtility.getAssetStatus(AssetUtility.ASSET_TYPE_DATA, 2) != AssetUtility.HTTP_CONNECT_RUN
				&& AssetUtility.getAssetStatus(AssetUtility.ASSET_TYPE_DATA, 2) != AssetUtility.HTTP_CONNECT_END) {
			Asset_Read_Xml_Task arxt = new Asset_Read_Xml_Task(this,
					"api/init/check?v=%s&ln=%s&d=%s&m=2&uid=%s", 2) {
			};
			SWFCApplication app = (SWFCApplication) this.getApplication();
			app.setTask(arxt);
			app.setAssetAsyncTaskListener(this);
			arxt.executeOnExecutor(
					Asset_Read_Xml_Task.THREAD_POOL_EXECUTOR, new Void[0]);
		} else {
			Logger.d("Asset MainActivity-startSecondAssetTask Already running!!");
		}
	}

	public void checkAssetVersion(final String webVer) {
		// While a download runs and the first data pass is unfinished, it only shows the bar with
		// the current values. Otherwise, example: local asset_version 12 and webVer "13" start the
		// first pass and show progress; a non-numeric webVer makes parseInt throw.
		if ((AssetUtility.getAssetHttpStatus() == AssetUtility.HTTP_CONNECT_RUN)) {
			Logger.d("Asset MainActivity-checkAssetVersion Already running!!");
			if (AssetUtility.getAssetStatus(AssetUtility.ASSET_TYPE_DATA, 1) != AssetUtility.HTTP_CONNECT_END) {
				Settings.setIsAssetWait(true);
				m_nemesys.setData("progress_max",
						String.valueOf(Settings.getProgressMax()));
				updateProgressShow(true);
				updateProgress(Settings.getProgressNow());
			}
		} else {
			Logger.d("Asset checkAssetVersion local:"
					+ reg.getInt("asset_version") + "!!");
			if (reg.getInt("asset_version") < Integer.parseInt(webVer)) {
				Logger.d("Asset ver must up!!");
				Settings.setIsAssetWait(true);
				startAssetTask();

				Logger.d("Asset progress max:" + Settings.getProgressMax());
				m_nemesys.setData("progress_max",
						String.valueOf(Settings.getProgressMax()));
				updateProgressShow(true);
				updateProgress(Settings.getProgressNow());

				GeneralUtility.setIsDialogShow(true);
			}
		}
	}

	// バージョンアップ確認ダイアログを表示
	public void checkVersionUp() {
		// Message is IDS_APP_TITLE_VERUP formatted with app_version; its OK button calls
		// open_store by reflection.
		Logger.d("checkVersionUp!!");
		show_alert_callback(
				String.format(reg.get("IDS_APP_TITLE_VERUP"),
						reg.get("app_version")), getString(R.string.app_name),
				"open_store");
		alertDialog.show();
	}

	public void open_store() {
		// Opens the store URL, then finishes the activity, sends the task back and kills the
		// process, so nothing runs after this.
		Logger.d("apk download url = " + Settings.getUrlGooglePlay());
		Intent intent = new Intent(Intent.ACTION_VIEW,
				Uri.parse(Settings.getUrlGooglePlay()));
		startActivityForResult(intent, SWFCCommon.setting.ACTIVITY_REQUEST_VERUP);
		alertDialog.hide();

		this.finish();
		moveTaskToBack(true);
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	/**
	 * The OK button looks up a public no-argument method of this activity by name and calls it; a
	 * wrong name or any exception from that method finishes the activity, and an empty name does
	 * nothing. The dialog is stored in alertDialog but not shown here.
	 */
	private void show_alert_callback(String s, String t, final String callback) { // アセットのリトライ・アプリ終了のアラートダイアログ
		AlertDialogEx alertDialogBuilder = new AlertDialogEx(this);
		alertDialogBuilder.setTitle(t);
		alertDialogBuilder.setMessage(s);
		alertDialogBuilder.setCancelable(false);
		alertDialogBuilder.setNeutralButton(
				getResources().getString(R.string.dialog_ok),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						if (!callback.equalsIgnoreCase("")) {
							Logger.d("Asset show_alert_callback2 click");
							try {
								MainActivity.class
										.getMethod(callback,
												(Class<?>[]) null)
										.invoke(MainActivity.this, (Object[]) null);
							} catch (Exception e) {
								finish();
							}
						}
					}
				});
		alertDialog = alertDialogBuilder.create_2();
	}

	protected void onIabConsumeFinished(boolean isSuccess, int resultCode,
			List<String> consumedProducts, List<String> failedProducts) {

		// Each consumed product is reported to the ad purchase tracking at its stored price.
		if (consumedProducts != null) {
			for (String productId : consumedProducts) {

				String price = IabMain.getPrice(productId);
				adPurchase(productId, price);
			}
		}
	}

	// ***** AD *****

	private boolean hasAdSaveData() {
		// True exactly when a user token is stored.
		String token = SystemData.getUserToken();
		if (token.isEmpty()) {
			return false;
		}
		return true;
	}

	private void adOnCreate() {
		hasAdSaveData();

	}

	private void adOnInit() {
		// Called on every onResume, so the three ad helpers are initialised again each time.
		AdX.init(this, false);
		AdFox.init(this, false);
		AdRewardProvider.init(this);
	}

	private void adOnLaunch() {
		AdX.getInstance().launch();
	}

	public void adOnStartSub() {
	}

	public void adOnStart() {
		if (AdX.getInstance() != null) {
			AdX.getInstance().signup();
		}
	}

	private void adOnResume() {
		m_errorView.setVisibility(View.GONE);
		AdFox.onResume(MainActivity.this, getIntent());
		AdRewardProvider.resume();
	}

	private void adOnStop() {
	}

	private void adOnDestroy() {
	}

	private void adOnBackPressed() {
	}

	// アプリ初回起動時
	public void adOnInstall() {
		// Registration and signup calls for a first launch.
		AdX.getInstance().register();
		AdFox.signup();
	}

	// 課金時
	public void adPurchase(String itemName, String unitPrice) {
		// Revenue keeps only digits and dots from the price text. Example: "USD 1,200.50" becomes
		// "1200.50", so 1200.5; if parsing fails, revenue stays 0 and the purchase is still sent
		// with the original text.
		String quantity = "1";
		float revenue = 0;

		try {
			String numericUnitPriceString = unitPrice.replaceAll("[^0-9\\.]",
					"");
			double dUnitPrice = Double.parseDouble(numericUnitPriceString);
			revenue = (float) dUnitPrice;

			Logger.i("Ad:Purchase:[ItemName:" + itemName + "]" + ",[UnitPrice(Text):"
					+ unitPrice + "]" + ",[UnitPrice:" + revenue + "]");

		} catch (Exception e) {
			Logger.e("Ad:Purchase-Log");
		}

		AdX.getInstance()
				.purchase(getCallingPackage(), itemName, unitPrice, quantity,
						revenue);
	}

	private String getAndroidManifestMetaData(String key) {
		// Returns the manifest meta-data value for the key as a string, or null when the key is
		// absent.
		ApplicationInfo appliInfo = null;
		try {
			appliInfo = getPackageManager().getApplicationInfo(getPackageName(),
					PackageManager.GET_META_DATA);
		} catch (Exception e) {
			Logger.e("Can't Get ApplicationInfo");
		}
		Object metaDataValue = appliInfo.metaData.get(key);
		return (metaDataValue == null) ? null : metaDataValue.toString();
	}

	public void loadingShow() {
		// Shows or hides the dialog directly, without changing the loading flags or the timeout.
		m_loading.show();
	}

	public void loadingHide() {
		m_loading.hide();
	}
}
