/*
 * Schedules, cancels and delivers local notifications through AlarmManager. pushWait and pushSet
 * register a broadcast back to this receiver, using the caller's id as the PendingIntent request
 * code. They record the id in the static m_list and count calls in m_pushCount; pushRemove and
 * pushRemoveAll cancel alarms by rebuilding the matching PendingIntent. When an alarm fires,
 * onReceive reads the extras and passes them to GCMIntentService.showNotification.
 */
package jp.obririx.swfc;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Calendar;
import java.util.HashSet;
import java.util.Iterator;

public class LocalNotifier extends BroadcastReceiver{
	/**
	 * Ids of scheduled alarms, stored as strings. Because it is a HashSet, scheduling the same id
	 * twice stores it once; being static, it lasts only as long as the process.
	 */
	public static HashSet<String> m_list = new HashSet<String>();
	/**
	 * Counts schedule calls, duplicates included. pushRemoveAll uses it to cancel ids 0 to
	 * m_pushCount-1 as well as those in m_list.
	 */
	private static int m_pushCount = 0;
	
	public static void pushWait(Context context, int id, int waitSec, String message){		
		Calendar c = Calendar.getInstance();
		c.add(Calendar.SECOND, waitSec);

		Intent i = new Intent(context, LocalNotifier.class);
		i.putExtra("message", message);

		// FLAG_UPDATE_CURRENT with the same id and target reuses one PendingIntent and replaces
		// its message extra, so a new alarm for an id replaces the old one.
		PendingIntent pi = PendingIntent.getBroadcast(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT );
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
		m_list.add(String.valueOf(id));
		m_pushCount++;
	}
	
	public static void pushSet(Context context, int id, int hour, int min, boolean daily, String message){
		Calendar c = Calendar.getInstance();
		// Today at hour:min:00, or tomorrow if that time has already passed; a daily alarm then
		// repeats every 24 hours.
		c.set(Calendar.HOUR_OF_DAY, hour);
		c.set(Calendar.MINUTE, min);
		c.set(Calendar.SECOND, 0);
		// For example, a call at 21:00 for 20:30 schedules 20:30 tomorrow.
		if (c.getTimeInMillis() <= System.currentTimeMillis()) {
			c.add(Calendar.DAY_OF_MONTH, 1);
		}
		
		Intent i = new Intent(context, LocalNotifier.class); 
		i.putExtra("message", message);
		
		PendingIntent pi = PendingIntent.getBroadcast(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT );
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		if(daily){
			am.setRepeating(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(),  AlarmManager.INTERVAL_DAY, pi);
		}
		else{
			am.set(AlarmManager.RTC_WAKEUP, c.getTimeInMillis(), pi);
		}
		m_list.add(String.valueOf(id));
		m_pushCount++;
	}
	
	public static void pushRemove(Context context, int id){
		Intent i = new Intent(context, LocalNotifier.class); 
		// Cancelling matches on the request code and an intent equal under filterEquals, which
		// ignores extras, so the message is not needed here.
		PendingIntent pi = PendingIntent.getBroadcast(context, id, i, PendingIntent.FLAG_UPDATE_CURRENT );
		AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
		am.cancel(pi);
		m_list.remove(String.valueOf(id));
	}
	
	public static void pushRemoveAll(Context context){
		// The iterator is recreated after each removal because pushRemove changes m_list; the loop
		// ends once the set is empty.
		for(Iterator<String> itr = m_list.iterator(); itr.hasNext();){
			int i = Integer.parseInt(itr.next());
			pushRemove(context, i);
			itr = m_list.iterator();
		}
		
		// Then ids 0 to m_pushCount-1 are cancelled: after three schedule calls, ids 0, 1 and 2
		// are cancelled whatever ids were actually used.
		for(int i = 0; i < m_pushCount; i++){
			pushRemove(context, i);
		}
		m_pushCount = 0;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// pushWait and pushSet set only the message extra. Ticker and title fall back to a fixed
		// app title, and sound and vibration stay on unless their extra is exactly "0".
		String message = intent.getStringExtra("message");
		String ticker = intent.getStringExtra("ticker");
		if(ticker == null || ticker.equals("")){
			ticker = "Force Collection";
		}
		String title = intent.getStringExtra("title");
		if(title == null || title.equals("")){
			title = "Force Collection";
		}
		String sound = intent.getStringExtra("se");
		boolean b_se = true;
		if(sound != null) {
			if(sound.equals("0")){
				b_se = false;
			}
		}
		String vibrate = intent.getStringExtra("vibrate");
		boolean b_vibrate = true;
		if(vibrate != null){
			if(vibrate.equals("0")){
				b_vibrate = false;
			}
		}
		GCMIntentService.showNotification(context, ticker, title, message, b_se, b_vibrate);
	}
}
