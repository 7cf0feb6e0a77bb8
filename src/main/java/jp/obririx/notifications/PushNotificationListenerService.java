/*
 * Turns an incoming push message's data into a notification, reading the same keys with the same
 * defaults as the local alarm receiver.
 */
package jp.obririx.notifications;

import android.os.Bundle;

import com.google.android.gms.gcm.GcmListenerService;

/**
 * Push通知リスナー
 */
public class PushNotificationListenerService extends GcmListenerService {

    private static String TAG = PushNotificationListenerService.class.getSimpleName();

    /**
     * Push を受信した場合。
     */
    @Override
    public void onMessageReceived(String from, Bundle data) {

    	// A missing message, ticker or title becomes an empty string. Sound and vibration stay on
    	// unless their value is exactly "0", so "false" or "1" leave them on.
    	String message = data.getString("message");
		if(message == null)
		{
			message = "";
		}

		String ticker = data.getString("ticker");
		if(ticker == null)
		{
			ticker = "";
		}

		String title = data.getString("title");
		if(title == null)
		{
			title = "";
		}

		boolean se = true;
		String seValue = data.getString("se");
		if(seValue != null && seValue.equals("0"))
		{
			se = false;
		}

		boolean vibrate = true;
		String vibrateValue = data.getString("vibrate");
		if(vibrateValue != null && vibrateValue.equals("0"))
		{
			vibrate = false;
		}

		NotificationUtil.notify(this, ticker, title, message, se, vibrate);
    }
}
