/*
 * Receives commands from page JavaScript through msg and from other layers through recvUri, and
 * hands each one to the CustomScheme dispatcher on the UI thread. Handlers read named query
 * arguments with get, number and flag. They then call MainActivity, the static IabMain methods,
 * the activity's m_iab instance or LocalNotifier. Handlers that produce a value pass it to answer,
 * which calls back into the page through execScript.
 */
package jp.obririx.swfc;

import android.net.Uri;
import android.webkit.JavascriptInterface;

import java.util.Arrays;
import java.util.List;

import jp.obririx.common.uriObserver;

/**
 * JS⇒Java連携. ページのJSには "dciapp" として、uriObserver には "dciapp" スキームとして登録される.
 * dciapp://<コマンド>/?<引数> を UIスレッドで CustomScheme に渡し、コマンドと同じ名前のメソッド
 * (tweenc.notify は tweenc_notify) が MainActivity, IabMain, LocalNotifier を呼ぶ. 引数は名前付きのクエリ.
 * 値を返すコマンドは、引数 callback に関数名があればその値で呼ぶスクリプトを実行する
 * (例: dciapp://onBuyState/?callback=onState → onState(2)).
 */
public class dciapp_JSInterface implements uriObserver.Listener {

	/**
	 * Also serves as recvUri's filter: a URI whose host is not listed is refused with 400, so a
	 * new command needs an entry here as well as a handler.
	 */
	private static final List<String> COMMANDS = Arrays.asList(
			// tween / nemesys レイヤーからの通知 (type)
			"tweenc.notify", "nemesys.notify",
			// MainActivity
			"jumpToTitlePage", "jumpToStartPage", "jumpToHome", "openUrl", "clearCache",
			"setNextFunction", "tweenOpen", "nemesysEval", "setTips", "menuShow", "softkeyChanged",
			"scrollLock", "movieStart", "showQuitdialog", "loadingShow", "checkAssetVersion",
			"checkVersionUp", "adOnInstall",
			// IabMain
			"setItemList", "onGetList", "getItemCount", "onCheckItem", "getOwn", "onSetPayload",
			"onBuyItem", "onBuyState", "onPurchase", "onConsume", "onDialogButton", "onToast",
			// LocalNotifier
			"pushWait", "pushSet", "pushRemove", "pushRemoveAll");

	private MainActivity m_activity;
	private CustomScheme m_scheme = new CustomScheme();

	public dciapp_JSInterface(MainActivity activity) {
		m_activity = activity;
		for (String command : COMMANDS) {
			m_scheme.addScheme(command, this);
		}
	}

	/** ページからのメッセージ. JSのスレッドから呼ばれるので UIスレッドで実行する. */
	@JavascriptInterface
	public void msg(final String url) {
		Logger.d("dciapp : " + url);
		// JavascriptInterface calls arrive on a WebView background thread, so execution is posted
		// to the UI thread; msg therefore returns before the command runs.
		m_activity.runOnUiThread(new Runnable() {
			public void run() {
				// A false from execute is treated as an unknown command: it is only logged, and
				// the page gets no reply.
				if (!m_scheme.execute(Uri.parse(url))) {
					Logger.e("dciapp : unknown command " + url);
				}
			}
		});
	}

	/** レイヤー(tween, nemesys, WebView)からの dciapp:// */
	@Override
	public int recvUri(String uri, byte[] data) {
		if (!COMMANDS.contains(Uri.parse(uri).getHost())) {
			return 400;
		}
		msg(uri);
		return 200;
	}

	@Override
	public boolean responceUri(int result, String uri, int size, byte[] data) {
		// Always false: the class keeps no observer and sends nothing through one, so no response
		// can be meant for it.
		return false;
	}

	@Override
	public void setObserver(uriObserver observer) {
		// 結果はページへ execScript で返すので、オブザーバーへ送り返すものはない
	}

	/** 戻り値を引数 callback の関数に渡す */
	private void answer(CustomScheme.Arguments args, Object value) {
		// Without a callback argument the value is dropped; the value is inserted as its toString
		// text with no quoting, so 5 with callback=onCount runs onCount(5).
		String callback = args.get("callback");
		if (callback != null && !callback.isEmpty()) {
			m_activity.execScript(callback + "(" + value + ")");
		}
	}

	private static int number(CustomScheme.Arguments args, String key) {
		// Throws NumberFormatException when the argument is missing or not a decimal integer, e.g.
		// id=abc.
		return Integer.parseInt(args.get(key));
	}

	/** "1" または "true" */
	private static boolean flag(CustomScheme.Arguments args, String key) {
		// Case-insensitive for "true", exact for "1"; a missing argument, "0", "yes" or "TRUE "
		// with a space all give false.
		return "1".equals(args.get(key)) || "true".equalsIgnoreCase(args.get(key));
	}

	// ***** tween / nemesys *****

	public void tweenc_notify(CustomScheme.Arguments args) {
		m_activity.tweenNotify(args.get("type"));
	}

	public void nemesys_notify(CustomScheme.Arguments args) {
		m_activity.nemesysNotify(args.get("type"));
	}

	// ***** MainActivity *****

	public void jumpToTitlePage(CustomScheme.Arguments args) {
		String message = args.get("msg");
		// A missing msg argument becomes an empty string, so jumpToTitlePage never receives null
		// from here.
		m_activity.jumpToTitlePage(message == null ? "" : message);
	}

	public void jumpToStartPage(CustomScheme.Arguments args) {
		m_activity.jumpToStartPage();
	}

	public void jumpToHome(CustomScheme.Arguments args) {
		m_activity.jumpToHome();
	}

	public void openUrl(CustomScheme.Arguments args) {
		m_activity.openUrl(args.get("url"));
	}

	public void clearCache(CustomScheme.Arguments args) {
		m_activity.clearCache();
	}

	public void setNextFunction(CustomScheme.Arguments args) {
		m_activity.setNextFunction(args.get("func"));
	}

	public void tweenOpen(CustomScheme.Arguments args) {
		m_activity.tweenOpen(args.get("url"), args.get("params"), flag(args, "ispopup"));
	}

	public void nemesysEval(CustomScheme.Arguments args) {
		m_activity.nemesysEval(args.get("script"));
	}

	public void setTips(CustomScheme.Arguments args) {
		m_activity.setTips(args.get("tips"));
	}

	public void menuShow(CustomScheme.Arguments args) {
		m_activity.menuShow();
	}

	public void softkeyChanged(CustomScheme.Arguments args) {
		m_activity.softkeyChanged(flag(args, "isopen"));
	}

	public void scrollLock(CustomScheme.Arguments args) {
		m_activity.scrollLock(flag(args, "lock"));
	}

	public void movieStart(CustomScheme.Arguments args) {
		// All four values go through number, so one missing or non-numeric value stops the command
		// before movieStart runs.
		m_activity.movieStart(number(args, "x"), number(args, "y"), number(args, "w"), number(args, "h"));
	}

	public void showQuitdialog(CustomScheme.Arguments args) {
		m_activity.showQuitdialog();
	}

	public void loadingShow(CustomScheme.Arguments args) {
		m_activity.loadingShow();
	}

	public void checkAssetVersion(CustomScheme.Arguments args) {
		m_activity.checkAssetVersion(args.get("webVer"));
	}

	public void checkVersionUp(CustomScheme.Arguments args) {
		m_activity.checkVersionUp();
	}

	public void adOnInstall(CustomScheme.Arguments args) {
		m_activity.adOnInstall();
	}

	// ***** IabMain *****

	public void setItemList(CustomScheme.Arguments args) {
		answer(args, IabMain.setItemList(args.get("shop_items")));
	}

	public void onGetList(CustomScheme.Arguments args) {
		IabMain.onGetList();
	}

	public void getItemCount(CustomScheme.Arguments args) {
		answer(args, IabMain.getItemCount());
	}

	public void onCheckItem(CustomScheme.Arguments args) {
		answer(args, IabMain.onCheckItem(number(args, "index")));
	}

	public void getOwn(CustomScheme.Arguments args) {
		answer(args, IabMain.getOwn(args.get("product_id")));
	}

	public void onSetPayload(CustomScheme.Arguments args) {
		IabMain.onSetPayload(args.get("payload"));
	}

	public void onBuyItem(CustomScheme.Arguments args) {
		IabMain.onBuyItem(args.get("itemCode"));
	}

	public void onBuyState(CustomScheme.Arguments args) {
		answer(args, IabMain.onBuyState());
	}

	public void onPurchase(CustomScheme.Arguments args) {
		IabMain.onPurchase(args.get("itemCode"));
	}

	public void onConsume(CustomScheme.Arguments args) {
		IabMain.onConsume(args.get("itemCode"));
	}

	public void onDialogButton(CustomScheme.Arguments args) {
		// Unlike the static IabMain calls above, the dialog and toast commands go through the
		// activity's own m_iab instance.
		answer(args, m_activity.m_iab.onDialogButton());
	}

	public void onToast(CustomScheme.Arguments args) {
		m_activity.m_iab.onToast(args.get("message"));
	}

	// ***** LocalNotifier *****

	public void pushWait(CustomScheme.Arguments args) {
		// id and waitSec are parsed before LocalNotifier is called, so a bad value means pushWait
		// is never reached.
		LocalNotifier.pushWait(m_activity, number(args, "id"), number(args, "waitSec"), args.get("message"));
	}

	public void pushSet(CustomScheme.Arguments args) {
		// hour and min are parsed as integers and daily through flag, so daily=yes counts as
		// false.
		LocalNotifier.pushSet(m_activity, number(args, "id"), number(args, "hour"), number(args, "min"),
				flag(args, "daily"), args.get("message"));
	}

	public void pushRemove(CustomScheme.Arguments args) {
		LocalNotifier.pushRemove(m_activity, number(args, "id"));
	}

	public void pushRemoveAll(CustomScheme.Arguments args) {
		LocalNotifier.pushRemoveAll(m_activity);
	}
}
