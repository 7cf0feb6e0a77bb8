/*
 * Schedules delayed local notifications with AlarmManager and shows them when the alarm fires.
 * wait sets a one-shot wake-up alarm whose broadcast returns to this receiver with ticker, title
 * and message extras, and records the id in a static list. remove cancels an alarm by id, and
 * removeAll cancels each recorded id. onReceive posts the notification through NotificationUtil.
 */
package jp.obririx.notifications;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.LinkedList;
import java.util.List;

//------------------------------------------------------------------------------
/**
 * ローカル通知のレシーバー
 */
public class LocalNotificationReceiver extends BroadcastReceiver
{

	//-------------------------------------------------------------------------
	// Field
	//-------------------------------------------------------------------------
	/** 待機中通知リスト */
	private static List<Integer> sList = new LinkedList<Integer>();

	//------------------------------------------------------------------------------
	/**
	 * アラーム設定
	 * @param ctx Context
	 * @param id ID
	 * @param sec 遅延時間(秒)
	 * @param ticker
	 * @param title
	 * @param message
	 */
	public static void wait(Context ctx, int id, int sec, String ticker, String title, String message)
	{
		// The fire time is now plus sec seconds, so sec = 90 fires ninety seconds ahead.
		Calendar cal = Calendar.getInstance();
		cal.add(Calendar.SECOND, sec);

		Intent intent = new Intent(ctx, LocalNotificationReceiver.class);
		intent.putExtra("ticker", ticker);
		intent.putExtra("title", title);
		intent.putExtra("message", message);

		// The id is the request code and keys the alarm, so a second wait with the same id updates
		// the extras and replaces the earlier alarm.
		PendingIntent sender = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), sender);

		// Duplicates are kept, so two waits on one id list it twice.
		sList.add(id);
	}

	//------------------------------------------------------------------------------
	/**
	 * アラームキャンセル
	 * @param id ID
	 */
	public static void remove(Context ctx, int id)
	{
		// No extras are needed here because PendingIntent matching ignores them, so the same class
		// and id find the alarm that wait set.
		Intent intent = new Intent(ctx, LocalNotificationReceiver.class);
		PendingIntent sender = PendingIntent.getBroadcast(ctx, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager am = (AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
		am.cancel(sender);

		// The cast removes the first matching value, not the element at index id.
		sList.remove((Integer)id);
	}

	//------------------------------------------------------------------------------
	// 全部キャンセル
	public static void removeAll(Context ctx)
	{
		// Loops over a copy because remove changes sList during the loop.
		List<Integer> tmpList = new LinkedList<Integer>(sList);
		for(Integer value : tmpList)
		{
			remove(ctx, value);
		}
	}

	//-------------------------------------------------------------------------
	// @Override
	//-------------------------------------------------------------------------
	@Override
	public void onReceive(Context ctx, Intent intent)
	{
		String message = intent.getStringExtra("message");
		if(message == null)
		{
			message = "";
		}

		String ticker = intent.getStringExtra("ticker");
		if(ticker == null)
		{
			ticker = "";
		}

		String title = intent.getStringExtra("title");
		if(title == null)
		{
			title = "";
		}

		boolean se = true;
		String seValue = intent.getStringExtra("se");
		// wait puts no se or vibrate extras, so its alarms keep both on; only an exact "0" turns
		// one off.
		if(seValue != null && seValue.equals("0"))
		{
			se = false;
		}

		boolean vibrate = true;
		String vibrateValue = intent.getStringExtra("vibrate");
		if(vibrateValue != null && vibrateValue.equals("0"))
		{
			vibrate = false;
		}

		NotificationUtil.notify(ctx, ticker, title, message, se, vibrate);
	}

}
