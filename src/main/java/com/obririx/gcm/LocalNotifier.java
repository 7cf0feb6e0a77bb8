/*
 * Schedules local notifications with AlarmManager, either after a delay or at a clock time, once
 * or daily. Each alarm is a broadcast back to this receiver, keyed by the caller's id. onReceive
 * shows the broadcast through GCMIntentService.showNotification. The static set and counter keep
 * the scheduled ids in this process's memory so that the remove methods can cancel them.
 */
package com.obririx.gcm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

public class LocalNotifier extends BroadcastReceiver
{
	/**
	 * Ids of scheduled alarms, stored as strings. A repeated id is stored once, and pushRemove
	 * drops it.
	 */
	public static HashSet<String> m_list = new HashSet<String>();
	/**
	 * Counts scheduling calls, repeats of one id included; only pushRemoveAll resets it.
	 */
	private static int m_pushCount = 0;

	/**
	*	指定秒数後にプッシュを発行する
	*	@param Context context
	*	@param int id
	*	@param int sec
	*	@param String message
	*/
	public static void pushWait (Context context, int id, int sec, String message)
	{
		Calendar calendar = Calendar.getInstance();
		calendar.add(Calendar.SECOND, sec);

		Intent notificationIntent = new Intent(context, LocalNotifier.class);
		notificationIntent.putExtra("message", message);

		// The request code id keys the alarm. Scheduling the same id again yields the same
		// PendingIntent, FLAG_UPDATE_CURRENT swaps in the new message, and the new alarm replaces
		// the old one.
		PendingIntent sender = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
		alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		
		m_list.add(String.valueOf(id));
		m_pushCount++;
	}

	/**
	*	設定した時間にプッシュを発行する(リピート:毎日の同時間)
	*	@param Context context
	*	@param int id
	*	@param int hour
	*	@param int minute
	*	@param boolean repeat
	*	@param String message
	*/
	public static void pushSet (Context context, int id, int hour, int minute, boolean repeat, String message)
	{
		// The trigger is the next hour:minute:00, today or, once that has passed, tomorrow. With
		// repeat it fires every 24 hours from there.
		Calendar calendar = Calendar.getInstance();
		calendar.set(Calendar.HOUR_OF_DAY, hour);
		calendar.set(Calendar.MINUTE, minute);
		calendar.set(Calendar.SECOND, 0);
		// For example, at 21:00 with hour 9 and minute 30, today's 09:30:00 has passed, so the
		// trigger moves to tomorrow at 09:30:00.
		if (calendar.getTimeInMillis() <= System.currentTimeMillis()) calendar.add(Calendar.DAY_OF_MONTH, 1);
		
		Intent notificationIntent = new Intent(context, LocalNotifier.class);
		notificationIntent.putExtra("message", message);
		PendingIntent sender = PendingIntent.getBroadcast(context, id, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 

		if(repeat){
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, sender);
		} else {
			alarmManager.set(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), sender);
		}
		
		m_list.add(String.valueOf(id));
		m_pushCount++;
	}

	/**
	*	処理削除
	*	@param Context context
	*	@param int id
	*/
	public static void pushRemove (Context context, int id)
	{
		Intent intent = new Intent(context, LocalNotifier.class);
		// PendingIntent matching ignores extras, so this intent without the message still matches
		// the one scheduled for the same id, and cancel removes it.
		PendingIntent sender = PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);

		AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE); 
		alarmManager.cancel(sender);

		m_list.remove(String.valueOf(id));
	}

	/**
	*	処理全部削除
	*	@param Context context
	*/
	public static void pushRemoveAll (Context context)
	{
		Iterator<String> it = m_list.iterator();

		while(it.hasNext()) {
			int i = Integer.parseInt(it.next());
			pushRemove(context, i);

			// pushRemove removes the id from m_list, so the iterator is fetched again after each
			// step instead of being advanced.
			it = m_list.iterator();
		}

		// Also cancels ids 0 to m_pushCount-1. For example, after three pushes with ids 10, 11 and
		// 12, it also cancels 0, 1 and 2.
		for(int i=0; i<m_pushCount; i++)
		{
			pushRemove(context, i);
		}

		m_pushCount = 0;
	}

	@Override
	public void onReceive(Context context, Intent intent)
	{
		String message = intent.getStringExtra("message");
		String ticker = intent.getStringExtra("ticker");
		// The intents from pushWait and pushSet carry only the message, so those alarms show this
		// fixed ticker and title, with sound and vibration on.
		if(ticker == null || ticker.equals("")) ticker = "Force Collection";
		String title = intent.getStringExtra("title");
		if(title == null || title.equals("")) title = "Force Collection";
		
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

		GCMIntentService.showNotification(context, ticker, title, message, b_se, b_vibrate);
	}
}
