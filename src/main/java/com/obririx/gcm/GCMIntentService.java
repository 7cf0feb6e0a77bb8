/*
 * Turns GCM push messages into status-bar notifications and passes each one to the Unity side
 * through Plugin. The GCM library calls getSenderIds to learn which sender to register with, and
 * calls the on* hooks when events arrive. onMessage reads the payload extras, fills any gaps from
 * the static default ticker and title, and passes the result through showPush to showNotification.
 * showNotification is static, so LocalNotifier reuses it. It builds the notification with
 * Notification.Builder when that class exists and with the old constructor otherwise.
 */
package com.obririx.gcm;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;

import com.google.android.gcm.GCMBaseIntentService;

import jp.obririx.swfc.Logger;

public class GCMIntentService extends GCMBaseIntentService
{
	/**
	 * Fallbacks that onMessage uses when a message has a missing or empty ticker or title. They
	 * are static, so a value set through Plugin applies to every later message in the process.
	 */
	private static String m_defaultTicker = "ticker";
	private static String m_defaultTitle = "title";

	/**
	*	ドロワーに表示させる際のティッカー設定
	*	@param ticker String
	*/
	public static void setDefaultTicker(String ticker)
	{
		m_defaultTicker = ticker;
	}

	/**
	*	ドロワーに表示させる際のタイトル設定
	*	@param title String
	*/
	public static void setDefaultTitle(String title)
	{
		m_defaultTitle = title;
	}

	/**
	*	指定senderIDの取得
	*	@param Context context
	*/
    @Override
    protected String[] getSenderIds(Context context)
	{
        final String senderId = Plugin.getInstance().getSenderId();

        // A null sender id is not passed on; the call fails with IllegalStateException instead.
        if (senderId != null)
        {
            return new String[] { senderId };
        }
        else
        {
            throw new IllegalStateException("SenderId is not set.");
        }
    }

	/**
	*	登録時のエラー処理
	*	@param Context context
	*	@param String errorId
	*/
	@Override
	protected void onError(Context context, String errorId)
	{
		Logger.e("onError " + errorId);
	}
	
	/**
	*	Push通知が来た際の処理
	*	@param Context context
	*	@param Intent intent
	*/
	@Override
	protected void onMessage(Context context, Intent intent)
	{
		String message = intent.getStringExtra("message");
		Logger.e(message);

		String ticker = intent.getStringExtra("ticker");
		if(ticker == null || ticker.equals("")) ticker = m_defaultTicker;

		String title = intent.getStringExtra("title");
		if(title == null || title.equals("")) title = m_defaultTitle;

		// Sound and vibration stay on unless the extra is exactly "0". A missing extra or any
		// other value, such as "1" or "false", leaves them on.
		boolean b_se = true;
		String se = intent.getStringExtra("se");
		if(se != null){
			if(se.equals("0")) b_se = false;
		}

		boolean b_vibrate = true;
		String vibrate = intent.getStringExtra("vibrate");
		if(vibrate != null){
			if(vibrate.equals("0")) b_vibrate = false;
		}

		showPush(context, ticker, title, message, b_se, b_vibrate);
	}

	/**
	*	Push通知の表示とコールバック(jp.obririx.gcmのサービスは自身のPluginへコールバックする)
	*/
	protected void showPush(Context context, String ticker, String title, String text, boolean se, boolean vibrate)
	{
		// Uses the six-argument overload, so callBack is true and the Unity side also receives the
		// message.
		showNotification(context, ticker, title, text, se, vibrate);
	}

	/**
	*	登録成功した際の処理
	*	@param Context context
	*	@param String registrationId
	*/
	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		Logger.e("onRegistered " + registrationId);
	}

	/**
	*	登録解除した際の処理
	*	@param Context context
	*	@param String registrationId
	*/
	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		Logger.e("onUnregistered " + registrationId);
	}
	
	/**
	*	Pushの削除があった際の処理(ログ出力のみ)
	*	@param Context context
	*	@param int total
	*/
	@Override
	protected void onDeletedMessages(Context context, int total)
	{
		Logger.e("onDeleteMessages " + total);
	}
	
	/**
	*	ドロワーにPush通知をねじ込む(簡易版)
	*	@param Context context
	*	@param String ticker
	*	@param String title
	*	@param String text
	*	@param boolean se
	*	@param boolean vibrate
	*	@return none
	*/
	public static void showNotification(Context context, String ticker, String title, String text, boolean se, boolean vibrate)
	{
		showNotification(context, ticker, title, text, se, vibrate, true);
	}

	/**
	*	@param boolean callBack falseなら通知のみ(呼び出し側が自身のPluginへコールバックする)
	*/
	public static void showNotification(Context context, String ticker, String title, String text, boolean se, boolean vibrate, boolean callBack)
	{
		Notification notification;	//	通知用

		// 通知の設定
		Intent notificationIntent = new Intent();
		notificationIntent.setClassName(context, "com.obririx.iab.Plugin");
		// Request code 0 with flags 0, so every notification built here shares one content intent
		// that opens the class named above.
		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, notificationIntent, 0);
		
		try{
			// Probes for Notification.Builder; a ClassNotFoundException sends control to the
			// constructor path below.
			Class.forName("android.app.Notification$Builder");	//	Notification.Builderが使えるか確認

			Notification.Builder builder = new Notification.Builder(context);
			{
				// Lights are always requested. For example, se true and vibrate false gives
				// DEFAULT_LIGHTS | DEFAULT_SOUND.
				int effect_flag = Notification.DEFAULT_LIGHTS;	//	0x0004: ライト点灯
				if (se) effect_flag |= Notification.DEFAULT_SOUND;	//	0x0001: デフォルトの音
				if (vibrate) effect_flag |= Notification.DEFAULT_VIBRATE;	//	0x0002: デフォルトのバイブ

				builder.setContentIntent(contentIntent)
				.setSmallIcon(context.getResources().getIdentifier("ic_notification", "drawable", "jp.obririx.swfc"))	//	通知領域用
				.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), context.getResources().getIdentifier("ic_launcher", "drawable", "jp.obririx.swfc")))	//	リストとか用
				.setTicker(ticker)
				.setWhen(System.currentTimeMillis())
				.setAutoCancel(true)
				.setContentTitle(title)
				.setContentText(text)
				.setDefaults(effect_flag);
			}
			try{
				notification = builder.build();
			}
			catch(NoSuchMethodError e) {
				//	api16未満ではbuild()が無いためgetNotification()を使う
				notification = builder.getNotification();
			}
		} catch (ClassNotFoundException e) {
			//	旧系Android用コード

			notification = new Notification(context.getResources().getIdentifier("ic_notification", "drawable", "jp.obririx.swfc"), ticker, System.currentTimeMillis());
			// Without a builder, the tap target is set directly on the notification field.
			notification.contentIntent = contentIntent;
			notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
			notification.extras.putCharSequence(Notification.EXTRA_TEXT, text);
		}

		NotificationManager manager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
		// Notifications with the same ticker share an id and replace each other, while a different
		// ticker adds a new entry. For example, two pushes that both fall back to the default
		// ticker show as one.
		int notificationId = ticker.hashCode();	//	IDを固定化しない場合にわけるだけ

		manager.notify(notificationId, notification);

		// コールバック関係
		if(callBack) Plugin.callBackMessage("Push", 0, title, text);
	}
}
