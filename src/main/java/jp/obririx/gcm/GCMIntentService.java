/*
 * Push service that shows the notification through the inherited showNotification and then
 * forwards the title and text to Plugin.callBackMessage as a "Push" message with code 0.
 */
package jp.obririx.gcm;

import android.content.Context;

/**
 * このプラグインのPush受信サービス: com.obririx.gcmのサービスと同じ通知を出し、
 * コールバックはこのプラグインのGameObjectへ送る.
 */
public class GCMIntentService extends com.obririx.gcm.GCMIntentService
{
	@Override
	protected void showPush(Context context, String ticker, String title, String text, boolean se, boolean vibrate)
	{
		showNotification(context, ticker, title, text, se, vibrate, false);
		Plugin.callBackMessage("Push", 0, title, text);
	}
}
