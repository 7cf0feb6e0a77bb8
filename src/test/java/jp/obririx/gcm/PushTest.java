package jp.obririx.gcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

import jp.obririx.start.Steps;
import jp.obririx.swfc.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The three push plug-ins as Unity calls them: registration, a pushed message shown, local
 * notifications firing and cancelled. Each plug-in is a singleton holding the activity it first
 * saw, so each is used by one test only, or dropped before and after one.
 */
@RunWith(AppTestRunner.class)
public class PushTest {
	private final Steps steps = new Steps();

	@Before
	public void setUp() {
		UnityPlayer.currentActivity = steps.launch(Activity.class, null);
	}

	/** Legacy GCM: the plug-in's own receiver reaches its service; Push callback; local pushes. */
	@Test
	public void comObririxGcm() {
		com.obririx.gcm.Plugin.SetGameObject("PushObject");
		com.obririx.gcm.Plugin.Register("1234");
		steps.idle(0);
		assertFalse(com.obririx.gcm.Plugin.GetRegistrationId().isEmpty());
		assertTrue(com.obririx.gcm.Plugin.IsRegistered());

		steps.push("title=Hello,message=Good morning");
		assertTrue(shown().contains("Hello / Good morning"));
		assertEquals("[CallBack {\"function\":\"Push\",\"return\":0,\"result\":\"{\\\"title\\\":\\\"Hello\\\",\\\"message\\\":\\\"Good morning\\\"}\"}]",
				sentTo("PushObject"));

		com.obririx.gcm.Plugin.LocalPushRegist(1, 0, "now");
		com.obririx.gcm.Plugin.LocalPushRegist(2, 0, "removed");
		com.obririx.gcm.Plugin.LocalPushRemove(2);
		com.obririx.gcm.Plugin.LocalPushRegist(3, 3600, "later");
		steps.idle(0);
		assertTrue(shown().contains("Force Collection / now"));
		assertFalse(shown().contains("Force Collection / removed"));
		assertEquals(1, pendingAlarms());
		com.obririx.gcm.Plugin.LocalPushRemoveAll();
		assertEquals(0, pendingAlarms());
	}

	/** The push service asks for the sender id in a process where no Unity activity is current. */
	@Test
	public void comObririxGcmSenderIdWithoutActivity() throws Exception {
		UnityPlayer.currentActivity = null;
		Field instance = com.obririx.gcm.Plugin.class.getDeclaredField("m_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		try {
			assertNotNull(com.obririx.gcm.Plugin.getInstance().getSenderId());
		} finally {
			// The next test's plug-in holds its own activity.
			instance.set(null, null);
		}
	}

	/** A daily local push set for a time of day already passed today comes tomorrow, not at once. */
	@Test
	public void comObririxGcmDailyPushForAPassedTimeComesTomorrow() {
		com.obririx.gcm.LocalNotifier.pushSet(UnityPlayer.currentActivity, 5, 0, 0, true, "daily");
		steps.idle(0);
		assertFalse(shown().contains("Force Collection / daily"));
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		assertTrue(shadowOf(am).getScheduledAlarms().get(0).triggerAtTime > Calendar.getInstance().getTimeInMillis());
	}

	/** Play services: token; its own service uses the default title, Push callback; the joined local notifier. */
	@Test
	public void jpObririxGcm() {
		Plugin.SetGameObject("Push");
		Plugin.SetDefaultTitle("Default title");
		Plugin.Register("1234");
		steps.idle(0);
		assertNotNull(Plugin.GetRegistrationId());

		steps.push("message=Good evening");
		assertTrue(shown().contains("Default title / Good evening"));
		assertEquals("[CallBack {\"function\":\"Push\",\"return\":0,\"result\":\"{\\\"title\\\":\\\"Default title\\\",\\\"message\\\":\\\"Good evening\\\"}\"}]",
				sentTo("Push"));

		Plugin.LocalPushRegist(1, 0, "t1", "Local", "now");
		Plugin.LocalPushRegist(2, 0, "t2", "Local", "removed");
		Plugin.LocalPushRemove(2);
		Plugin.LocalPushRegist(3, 3600, "t3", "Local", "later");
		steps.idle(0);
		assertTrue(shown().contains("Local / now"));
		assertFalse(shown().contains("Local / removed"));
		assertEquals(1, pendingAlarms());
		Plugin.LocalPushRemoveAll();
		assertEquals(0, pendingAlarms());
	}

	/** Play services: token; the listener service shows the message, its tap opens the billing activity. */
	@Test
	public void notifications() {
		jp.obririx.notifications.Plugin.Register("1234");
		steps.idle(0);
		assertFalse(jp.obririx.notifications.Plugin.GetTokenID().isEmpty());

		steps.push("title=Hello,message=Good morning");
		// Without a ticker the listener's notification takes the id "".hashCode(), 0.
		Notification n = shadowOf(manager()).getNotification(0);
		assertEquals("Hello", n.extras.getString(Notification.EXTRA_TITLE));
		assertEquals("Good morning", n.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("com.obririx.iab.Plugin", shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
	}

	private static NotificationManager manager() {
		return (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private static List<String> shown() {
		List<String> texts = new ArrayList<String>();
		for (Notification n : shadowOf(manager()).getAllNotifications()) {
			texts.add(n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT));
		}
		return texts;
	}

	/** The messages Unity got for one game object, method and text each. */
	private static String sentTo(String gameObject) {
		List<String> sent = new ArrayList<String>();
		for (String[] m : UnityPlayer.messages) {
			if (m[0].equals(gameObject)) sent.add(m[1] + " " + m[2]);
		}
		return sent.toString();
	}

	private static int pendingAlarms() {
		AlarmManager am = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
		return shadowOf(am).getScheduledAlarms().size();
	}
}
