/*
 * Adapts the SDK's network callback to a Unity message sent to the given game object and function.
 * Failures are always reported, even when sendSuccess is false. A verbose of 1 and above logs
 * exceptions, and 2 and above logs every message sent.
 */
package jp.obririx.unity.applilink.plugin;

import android.util.Log;

import com.unity3d.player.UnityPlayer;

import jp.applilink.sdk.common.ApplilinkErrors;
import jp.applilink.sdk.common.ApplilinkException;
import jp.applilink.sdk.common.network.ApplilinkNetworkHandler;

/**
 * SDK の表示・タッチ系呼び出し（open / touch）の結果を Unity に返すリスナー。
 * 返信は UnityApplilinkPlugin の他の呼び出しと同じ形: 成功は "success"、失敗はエラーコードの10進文字列。
 */
public class UnityApplilinkPluginListener implements ApplilinkNetworkHandler {

	private static final String TAG = "UnityApplilinkPlugin";

	private final String gameObjectName;
	private final String functionName;
	/** true: 成功も返す　false: 失敗のみ返す */
	private final boolean sendSuccess;
	/** ログレベル（UnityApplilinkPlugin の verbose と同じ） */
	private final int verbose;

	public UnityApplilinkPluginListener(String gameObjectName, String functionName, boolean sendSuccess, int verbose) {
		this.gameObjectName = gameObjectName;
		this.functionName = functionName;
		this.sendSuccess = sendSuccess;
		this.verbose = verbose;
	}

	@Override
	public void onSuccess(Object resultObject) {
		if (sendSuccess) {
			unitySendMessage("success");
		}
	}

	@Override
	public void onFailure(Throwable e) {
		if (verbose >= 1) {
			Log.e(TAG, "### Exception = " + e.toString());
		}
		// An ApplilinkException carries its own error code; any other Throwable is reported as the
		// SDK's unexpected-error code, so Unity always receives a number on failure.
		int code = (e instanceof ApplilinkException) ? ((ApplilinkException) e).getErrorCodeValue()
				: ApplilinkErrors.ErrorCode.APPLILINK_UNEXPECTED_ERROR.getValue();
		unitySendMessage(Integer.toString(code));
	}

	private void unitySendMessage(String mesg) {
		if (verbose >= 2) {
			Log.d(TAG, "UnityApplilinkPluginListener.unitySendMessage to " + gameObjectName + "::" + functionName + "('" + mesg + "')");
		}
		UnityPlayer.UnitySendMessage(gameObjectName, functionName, mesg);
	}
}
