/*
 * Builds and posts a status-bar notification from ticker, title and message, with lights always on
 * and sound and vibration added by flag. Tapping it opens the activity named by CLASS, and icons
 * are looked up by resource name among the app's drawables. Both the alarm receiver and the push
 * listener post through notify.
 */
package jp.obririx.notifications;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

//------------------------------------------------------------------------------
/**
 * 通知送信用ユーティリティ.
 */
public class NotificationUtil
{

	//-------------------------------------------------------------------------
	// Static Constant
	//-------------------------------------------------------------------------
	private static final String ICON_APP = "app_icon";
	private static final String ICON_NOTIFICATION = "ic_notification";
	private static final String DRAWABLE = "drawable";
	private static final String CLASS = "com.obririx.iab.Plugin";

	//-------------------------------------------------------------------------
	// Public Static
	//-------------------------------------------------------------------------
	//------------------------------------------------------------------------------
	/**
	 * 通知送信
	 * @param ctx
	 * @param ticker
	 * @param title
	 * @param message
	 * @param se
	 * @param vibrate
	 */
	public static void notify(Context ctx, String ticker, String title, String message, boolean se, boolean vibrate)
	{
		// The ticker's hash is the notification id, so a new notification with the same ticker
		// replaces the one shown. ticker must not be null here; callers pass "" instead, which
		// hashes to 0.
		int id = ticker.hashCode();
		// 初期は LIGHTS 状態
		int defaults = Notification.DEFAULT_LIGHTS;
		if(se)
		{
			// 音を鳴らす場合はそのフラグ
			defaults |= Notification.DEFAULT_SOUND;
		}
		if(vibrate)
		{
			defaults |= Notification.DEFAULT_VIBRATE;
		}

		Intent intent = new Intent();
		intent.setClassName(ctx, CLASS);

		// Request code and flags are 0, so every notification reuses one PendingIntent for this
		// target.
		PendingIntent contentIntent = PendingIntent.getActivity(ctx, 0, intent, 0);

		Notification.Builder builder = new Notification.Builder(ctx);
		builder.setContentIntent(contentIntent);
		// getIdentifier returns 0 when no drawable has that name.
		builder.setSmallIcon(ctx.getResources().getIdentifier(ICON_NOTIFICATION, DRAWABLE, ctx.getPackageName()));
		builder.setLargeIcon(BitmapFactory.decodeResource(ctx.getResources(), ctx.getResources().getIdentifier(ICON_APP, DRAWABLE, ctx.getPackageName())));
		builder.setWhen(System.currentTimeMillis());
		builder.setAutoCancel(true);
		builder.setDefaults(defaults);
		builder.setContentTitle(title == null || title.equals("") ? "" : title);
		builder.setTicker(ticker == null || ticker.equals("") ? "" : ticker);
		builder.setContentText(message == null || message.equals("") ? "" : message);

		Notification notification = null;
		// build exists from Jelly Bean on, and getNotification covers older releases.
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
		{
			notification = builder.build();
		}
		else
		{
			notification = builder.getNotification();
		}

		NotificationManager notificationManager = (NotificationManager)ctx.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(id, notification);
	}
}
