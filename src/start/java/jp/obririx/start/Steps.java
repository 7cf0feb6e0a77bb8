package jp.obririx.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Dialog;
import android.app.IntentService;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.UserManager;
import android.service.notification.StatusBarNotification;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowVideoView;

/**
 * What both starts share: the device's part under Robolectric. It launches the activities the
 * app starts (as the launcher and the activity manager would), runs the services it starts,
 * fires its alarms as they come due, replays a user's steps (tap, type, back, wait, push,
 * tap-notification, home/return, screen off/on, unlock, locale, user) and prints what the
 * foreground activity shows after each, and each notification posted.
 */
public class Steps {
	/**
	 * The arguments of the start. The session runs in Robolectric's class loader, which has its
	 * own copy of this class, so main hands them over in the system properties.
	 */
	static String[] args() {
		return (String[]) System.getProperties().get("start.args");
	}

	/** Runs a session class (a @RunWith(AppTestRunner.class) test) from a plain main. */
	static void run(Class<?> session, String[] mainArgs) {
		System.getProperties().put("start.args", mainArgs);
		Result result = new JUnitCore().run(session);
		for (Failure f : result.getFailures()) {
			System.out.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	/** Activities alive, the foreground one last. */
	final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();

	public Activity foreground() {
		return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
	}

	/** Starts an activity as the activity manager would: the one before it is paused and stopped. */
	public Activity launch(Class<? extends Activity> cls, Intent intent) {
		Activity before = foreground();
		if (before != null && !away) {
			top().pause().stop();
		}
		away = false;
		ActivityController<? extends Activity> c = Robolectric.buildActivity(cls, intent);
		stack.add(c);
		c.create();
		System.out.println("> started " + cls.getName() + (intent == null ? "" : describe(intent)));
		if (c.get().isFinishing()) {
			// finish() in onCreate: the system destroys it without starting it.
			notStarted.add(c.get());
		} else {
			c.start().postCreate(null).resume().visible().topActivityResumed(true);
		}
		idle(0);
		return c.get();
	}

	private ActivityController<? extends Activity> top() {
		return stack.get(stack.size() - 1);
	}

	/** True while the user is away from the app (home key, screen off): its top activity is stopped. */
	private boolean away;

	/** The user leaves the app (its top activity is paused and stopped) or comes back to it. */
	private void away(boolean leave) {
		if (foreground() != null && away != leave) {
			away = leave;
			if (leave) {
				top().pause().stop();
			} else {
				top().restart().start().resume();
			}
		}
	}

	/**
	 * Lets the app's queued work run: finished activities are destroyed, started ones launched,
	 * and intents that leave the app are printed.
	 */
	@SuppressWarnings("unchecked")
	public void idle(long millis) {
		Application app = RuntimeEnvironment.getApplication();
		long end = SystemClock.uptimeMillis() + millis;
		do {
			shadowOf(Looper.getMainLooper()).idle();
			boolean changed = true;
			while (changed) {
				changed = false;
				for (int i = stack.size() - 1; i >= 0; i--) {
					ActivityController<? extends Activity> c = stack.get(i);
					if (c.get().isFinishing()) {
						boolean wasTop = i == stack.size() - 1;
						stack.remove(i);
						boolean started = !notStarted.remove(c.get());
						if (wasTop && !away && started) {
							c.pause().stop();
						}
						c.destroy();
						System.out.println("> finished " + c.get().getClass().getName());
						Object[] waiting = forResult.remove(c.get().getIntent());
						if (wasTop && !stack.isEmpty()) {
							top().restart().start();
						}
						if (waiting != null) {
							int code = shadowOf(c.get()).getResultCode();
							System.out.println("> result " + code + " to " + waiting[0].getClass().getName());
							shadowOf((Activity) waiting[0]).callOnActivityResult((Integer) waiting[1], code, shadowOf(c.get()).getResultIntent());
						}
						if (wasTop && !stack.isEmpty()) {
							top().resume();
						}
						changed = true;
						break;
					}
				}
				Intent next = shadowOf(app).getNextStartedActivity();
				if (next != null) {
					changed = true;
					ComponentName cn = next.getComponent();
					if (cn == null) {
						cn = next.resolveActivity(app.getPackageManager());
					}
					Class<?> cls = null;
					try {
						cls = cn == null ? null : Class.forName(cn.getClassName());
					} catch (ClassNotFoundException e) {
						cls = null;
					}
					if (cls != null && Activity.class.isAssignableFrom(cls)) {
						if ((next.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
							clearTop(cls);
						}
						Object[] waiting = requestOf();
						if (waiting != null) {
							forResult.put(next, waiting);
						}
						launch((Class<? extends Activity>) cls, next);
					} else {
						System.out.println("> intent to another app" + describe(next));
					}
				}
				changed |= playPages();
				changed |= playMovie();
				changed |= runService(app);
				changed |= fireAlarm(app);
				shadowOf(Looper.getMainLooper()).idle();
			}
			if (SystemClock.uptimeMillis() < end) {
				sleep(100);
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			}
		} while (SystemClock.uptimeMillis() < end);
		if (foreground() != null && shadowOf(foreground()).isTaskMovedToBack() && movedToBack.add(foreground())) {
			// The app moved its task to the back: the home screen comes up over it.
			top().pause().stop();
			System.out.println("> task moved to back: the home screen shows");
		}
		printNotifications(app);
	}

	/**
	 * A service the app started (Robolectric only records it) is run as the system would: created,
	 * handed its intent (an IntentService's onHandleIntent, here on this thread), and destroyed.
	 */
	@SuppressWarnings("unchecked")
	private boolean runService(Application app) {
		Intent next = shadowOf(app).getNextStartedService();
		if (next == null || next.getComponent() == null) {
			return next != null; // bound by its action (billing): BillingApp serves it
		}
		String name = next.getComponent().getClassName();
		Class<?> cls;
		try {
			cls = Class.forName(String.valueOf(name));
		} catch (ClassNotFoundException e) {
			System.out.println("> no service " + name);
			return true;
		}
		System.out.println("> service " + name + describe(next));
		if (IntentService.class.isAssignableFrom(cls)) {
			Robolectric.buildIntentService((Class<? extends IntentService>) cls, next).create().handleIntent().destroy();
		} else {
			Robolectric.buildService((Class<? extends Service>) cls, next).create().startCommand(0, 1).destroy();
		}
		return true;
	}

	/** An alarm that has come due sends its PendingIntent (RTC by the wall clock, others by uptime). */
	private boolean fireAlarm(Application app) {
		ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
		for (ShadowAlarmManager.ScheduledAlarm a : alarms.getScheduledAlarms()) {
			boolean rtc = a.type == AlarmManager.RTC || a.type == AlarmManager.RTC_WAKEUP;
			if (a.triggerAtTime <= (rtc ? System.currentTimeMillis() : SystemClock.elapsedRealtime())) {
				System.out.println("> alarm" + describe(shadowOf(a.operation).getSavedIntent()));
				alarms.fireAlarm(a);
				return true;
			}
		}
		return false;
	}

	/** Activities that finished in onCreate. */
	private final Set<Activity> notStarted = new HashSet<Activity>();

	/** Activities whose task went to the back. */
	private final Set<Activity> movedToBack = Collections.newSetFromMap(new WeakHashMap<Activity, Boolean>());

	/** Notifications printed so far, in the order they were posted. */
	private final List<Notification> posted = new ArrayList<Notification>();

	private static NotificationManager notifications(Application app) {
		return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private int alarmsPending;

	/** Prints each notification posted since the last time (title, text), and the alarms pending when they change. */
	private void printNotifications(Application app) {
		int pending = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size();
		if (pending != alarmsPending) {
			alarmsPending = pending;
			System.out.println("> alarms pending: " + pending);
		}
		for (Notification n : shadowOf(notifications(app)).getAllNotifications()) {
			if (!posted.contains(n)) {
				posted.add(n);
				System.out.println("> notification \"" + n.extras.getCharSequence(Notification.EXTRA_TITLE) + "\" \""
						+ n.extras.getCharSequence(Notification.EXTRA_TEXT) + "\"");
			}
		}
	}

	/**
	 * A push message arrives, its data given as k=v,...: delivered as the push service does, the
	 * RECEIVE broadcast to the app's receivers and the RECEIVE intent to its listener services.
	 */
	public void push(String data) {
		Application app = RuntimeEnvironment.getApplication();
		String pkg = app.getPackageName();
		Intent msg = new Intent("com.google.android.c2dm.intent.RECEIVE");
		for (String kv : data.split(",")) {
			String[] p = kv.split("=", 2);
			msg.putExtra(p[0], p.length > 1 ? p[1] : "");
		}
		app.sendBroadcast(new Intent(msg).setPackage(pkg).addCategory(pkg));
		for (ResolveInfo r : app.getPackageManager().queryIntentServices(new Intent(msg).setPackage(pkg), 0)) {
			app.startService(new Intent(msg).setClassName(pkg, r.serviceInfo.name));
		}
		idle(0);
	}

	/** The user taps the newest notification shown: its content intent is sent (auto-cancel removes it). */
	public void tapNotification() {
		Application app = RuntimeEnvironment.getApplication();
		StatusBarNotification newest = null;
		for (StatusBarNotification s : shadowOf(notifications(app)).getActiveNotifications()) {
			if (newest == null || posted.indexOf(s.getNotification()) > posted.indexOf(newest.getNotification())) {
				newest = s;
			}
		}
		if (newest == null) {
			System.out.println("> no notification to tap");
			return;
		}
		Notification n = newest.getNotification();
		if ((n.flags & Notification.FLAG_AUTO_CANCEL) != 0) {
			notifications(app).cancel(newest.getTag(), newest.getId());
		}
		try {
			n.contentIntent.send();
		} catch (PendingIntent.CanceledException e) {
			System.out.println("> the notification's intent was cancelled");
		}
		idle(0);
	}

	/** Activities started by an IntentSender for a result, by their intent: { who waits, request code }. */
	private final Map<Intent, Object[]> forResult = new HashMap<Intent, Object[]>();
	private final Set<IntentSenderRequest> sent = new HashSet<IntentSenderRequest>();

	/** The activity whose IntentSender, sent for a result, started the next activity; its request code. */
	private Object[] requestOf() {
		for (ActivityController<? extends Activity> c : stack) {
			IntentSenderRequest r = shadowOf(c.get()).getLastIntentSenderRequest();
			if (r != null && sent.add(r)) {
				return new Object[] { c.get(), r.requestCode };
			}
		}
		return null;
	}

	/** The URL each shown WebView was last seen at, and the page it shows (scripts run in it). */
	private final Map<WebView, String> pages = new WeakHashMap<WebView, String>();
	private final Map<WebView, String> shown = new WeakHashMap<WebView, String>();

	/** Pages being fetched, until they finish. */
	private final List<Load> loading = new ArrayList<Load>();

	/**
	 * The web engine's part, which Robolectric's WebView does not play: a URL newly loaded into a
	 * shown WebView is started and its progress reaches 100 through the clients the app set. An
	 * http(s) page is fetched (Load); it finishes when its fetch ends (waited for up to 2 s, then
	 * at a later step), after onReceivedError if the server could not be reached. Other pages
	 * finish at once. A script (javascript:) is printed, as the page would run it.
	 */
	private boolean playPages() {
		boolean played = false;
		for (WebView view : webViews()) {
			String url = shadowOf(view).getLastLoadedUrl();
			if (url == null || url.equals(pages.get(view))) {
				continue;
			}
			pages.put(view, url);
			played = true;
			if (url.startsWith("javascript:")) {
				System.out.println("> script " + url);
				continue;
			}
			System.out.println("> page " + url);
			shown.put(view, url);
			WebViewClient client = shadowOf(view).getWebViewClient();
			WebChromeClient chrome = shadowOf(view).getWebChromeClient();
			if (client != null) {
				client.onPageStarted(view, url, null);
			}
			if (chrome != null) {
				chrome.onProgressChanged(view, 100);
			}
			Load load = new Load(view, client, url);
			loading.add(load);
			if (url.matches("(?i)https?://.*")) {
				load.start();
				try {
					load.join(2000);
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
			} else {
				load.done = true;
			}
		}
		for (Load load : new ArrayList<Load>(loading)) {
			if (load.done) {
				loading.remove(load);
				played = true;
				if (load.url.equals(pages.get(load.view))) {
					load.finish();
				}
			}
		}
		return played;
	}

	/**
	 * A page's fetch, as the engine does it: the page and what it references (src, stylesheets,
	 * CSS url()) are asked of the app's shouldInterceptRequest first, else of the network.
	 */
	private static class Load extends Thread {
		private static final Pattern REF = Pattern.compile("src=\"([^\"]+)\"|<link [^>]*href=\"([^\"]+)\"|url\\(['\"]?([^'\")]+)");
		final WebView view;
		final WebViewClient client;
		final String url;
		final List<String> lines = new ArrayList<String>();
		Exception error;
		volatile boolean done;

		Load(WebView view, WebViewClient client, String url) {
			this.view = view;
			this.client = client;
			this.url = url;
			setDaemon(true);
		}

		@Override
		public void run() {
			Matcher m;
			try {
				m = REF.matcher(new String(get(url, "page"), "UTF-8"));
			} catch (Exception e) {
				m = REF.matcher("");
				error = e;
			}
			while (m.find()) {
				String ref = m.group(m.group(1) != null ? 1 : m.group(2) != null ? 2 : 3).trim();
				try {
					get(URI.create(url).resolve(ref).toString(), "page asset");
				} catch (Exception e) {
					lines.add("> page asset " + ref + " failed: " + e);
				}
			}
			done = true;
		}

		private byte[] get(String u, String what) throws Exception {
			WebResourceResponse r = client == null ? null : client.shouldInterceptRequest(view, u);
			if (r != null && r.getData() != null) {
				byte[] b = r.getData().readAllBytes();
				lines.add("> " + what + " " + u + " from the app (" + r.getMimeType() + ", " + b.length + " bytes)");
				return b;
			}
			HttpURLConnection c = (HttpURLConnection) new URL(u).openConnection();
			int code = c.getResponseCode();
			InputStream in = code >= 400 ? c.getErrorStream() : c.getInputStream();
			byte[] b = in == null ? new byte[0] : in.readAllBytes();
			lines.add("> " + what + " " + u + " from the network (" + code + ", " + b.length + " bytes)");
			return b;
		}

		/** On the main thread: what the fetch found, the error if any, and the page's end. */
		void finish() {
			for (String line : lines) {
				System.out.println(line);
			}
			if (error != null && client != null) {
				System.out.println("> page " + url + " not reached: " + error);
				client.onReceivedError(view, WebViewClient.ERROR_CONNECT, error.toString(), url);
			}
			if (client != null) {
				client.onPageFinished(view, url);
			}
		}
	}

	/** The movies played. */
	private final Set<View> movies = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());

	/**
	 * The media player's part, which Robolectric's VideoView does not play: a shown movie the app
	 * started plays to its end at once (the app's background tasks going on meanwhile), through
	 * the completion listener the app set.
	 */
	private boolean playMovie() {
		View v = find(VideoView.class);
		if (v == null || shadowOf((VideoView) v).getCurrentVideoState() != ShadowVideoView.START || !movies.add(v)) {
			return false;
		}
		// While it plays, the app's background tasks in flight go on (up to 2 s) and post their results.
		for (int i = 0; i < 40 && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0; i++) {
			sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		System.out.println("> movie " + shadowOf((VideoView) v).getVideoURIString() + " played to its end");
		if (shadowOf((VideoView) v).getOnCompletionListener() != null) {
			shadowOf((VideoView) v).getOnCompletionListener().onCompletion(null);
		}
		return true;
	}

	/** The shown WebView of the dialog on top and of the foreground activity. */
	public List<WebView> webViews() {
		List<WebView> found = new ArrayList<WebView>();
		for (View root : roots()) {
			View v = find(root, null, WebView.class, true);
			if (v != null) {
				found.add((WebView) v);
			}
		}
		return found;
	}

	/** FLAG_ACTIVITY_CLEAR_TOP: an older instance of the class and those above it are closed. */
	private void clearTop(Class<?> cls) {
		for (int i = 0; i < stack.size(); i++) {
			if (stack.get(i).get().getClass() == cls) {
				while (stack.size() > i) {
					ActivityController<? extends Activity> c = stack.remove(stack.size() - 1);
					c.get().finish();
					c.pause().stop().destroy();
				}
				return;
			}
		}
	}

	static void sleep(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** One step of the user's; false when the step is not one of these. */
	public boolean step(String step) {
		String[] w = step.trim().split("\\s+", 2);
		String arg = w.length > 1 ? w[1] : "";
		if (w[0].equals("wait")) {
			idle((long) (Double.parseDouble(arg) * 1000));
		} else if (w[0].equals("tap")) {
			View v = find(arg);
			if (v == null) {
				System.out.println("> nothing to tap: " + arg);
			} else {
				tap(v);
			}
		} else if (w[0].equals("type")) {
			View v = find(EditText.class);
			if (v != null) {
				((EditText) v).setText(arg);
			}
			idle(0);
		} else if (w[0].equals("link")) {
			// The page navigates (a link or location change): the app's client decides first.
			for (WebView view : webViews()) {
				WebViewClient client = shadowOf(view).getWebViewClient();
				if (client == null || !client.shouldOverrideUrlLoading(view, arg)) {
					view.loadUrl(arg);
				}
				break;
			}
			idle(0);
		} else if (w[0].equals("page")) {
			// The page's script calls dciapp.msg(url) on the interface the app added (a hidden
			// page's script runs too).
			for (View root : roots()) {
				WebView view = (WebView) find(root, null, WebView.class, false);
				if (view == null) {
					continue;
				}
				Object bridge = shadowOf(view).getJavascriptInterface("dciapp");
				if (bridge != null) {
					try {
						bridge.getClass().getMethod("msg", String.class).invoke(bridge, arg);
					} catch (Exception e) {
						System.out.println("> the page's call failed: " + e);
					}
				}
				break;
			}
			idle(0);
		} else if (w[0].equals("view")) {
			// A deep link: the OS hands a VIEW intent with the URI to the named activity.
			String[] v = arg.split("\\s+", 2);
			try {
				launch(Class.forName(v[0]).asSubclass(Activity.class), new Intent(Intent.ACTION_VIEW, Uri.parse(v[1])));
			} catch (ClassNotFoundException e) {
				System.out.println("> no activity " + v[0]);
			}
		} else if (w[0].equals("install")) {
			// Another app on the device that takes shared items (ACTION_SEND) of the given types.
			String[] v = arg.split("\\s+");
			ComponentName cn = ComponentName.unflattenFromString(v[0]);
			IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			try {
				for (int i = 1; i < v.length; i++) {
					filter.addDataType(v[i]);
				}
				shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addActivityIfNotPresent(cn);
				shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addIntentFilterForActivity(cn, filter);
			} catch (Exception e) {
				System.out.println("> cannot install " + arg + ": " + e);
			}
		} else if (w[0].equals("locale")) {
			// The user changes the device's language: the foreground activity, which does not
			// handle the change itself, is destroyed and created anew.
			RuntimeEnvironment.setQualifiers("+" + arg);
			System.out.println("> locale " + Locale.getDefault());
			Activity a = foreground();
			if (a != null) {
				stack.remove(stack.size() - 1).pause().stop().destroy();
				launch(a.getClass(), a.getIntent());
			}
		} else if (w[0].equals("user")) {
			// The app runs as the device's user with that serial number (0: the owner).
			shadowOf((UserManager) RuntimeEnvironment.getApplication().getSystemService(Context.USER_SERVICE))
					.setSerialNumberForUser(Process.myUserHandle(), Long.parseLong(arg));
		} else if (w[0].equals("show")) {
			show();
		} else if (w[0].equals("push")) {
			push(arg);
		} else if (w[0].equals("tap-notification")) {
			tapNotification();
		} else if (step.equals("home") || step.equals("return")) {
			// The home key, or the user coming back to the app from the recent apps.
			away(step.equals("home"));
			idle(0);
		} else if (step.equals("screen off") || step.equals("screen on") || step.equals("unlock")) {
			// The screen goes off (the keyguard locks, the app is left) or on (the app comes back
			// under the keyguard); unlock: the user passes the keyguard. Each with the system's broadcast.
			Application app = RuntimeEnvironment.getApplication();
			if (!step.equals("screen on")) {
				shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setinRestrictedInputMode(step.equals("screen off"));
			}
			if (step.equals("screen off")) {
				away(true);
			}
			app.sendBroadcast(new Intent(step.equals("screen off") ? Intent.ACTION_SCREEN_OFF
					: step.equals("screen on") ? Intent.ACTION_SCREEN_ON : Intent.ACTION_USER_PRESENT));
			if (step.equals("screen on")) {
				away(false);
			}
			idle(0);
		} else if (w[0].equals("back")) {
			Dialog d = dialog();
			KeyEvent down = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
			KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
			if (d != null) {
				d.dispatchKeyEvent(down);
				d.dispatchKeyEvent(up);
			} else if (foreground() != null) {
				foreground().dispatchKeyEvent(down);
				foreground().dispatchKeyEvent(up);
			}
			idle(0);
		} else {
			return false;
		}
		return true;
	}

	/** A finger's press and release on the view, as a user's tap. */
	public void tap(View v) {
		long t = SystemClock.uptimeMillis();
		float x = v.getWidth() / 2f, y = v.getHeight() / 2f;
		MotionEvent down = MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0);
		MotionEvent up = MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0);
		v.dispatchTouchEvent(down);
		v.dispatchTouchEvent(up);
		idle(0);
	}

	/** The dialog on top: the newest one shown over the foreground activity. */
	public Dialog dialog() {
		List<Dialog> shown = ShadowDialog.getShownDialogs();
		for (int i = shown.size() - 1; i >= 0; i--) {
			// A hidden dialog (hide()) still counts as showing, but its window is not shown; a
			// dialog of an activity behind the foreground one is not on top.
			Dialog d = shown.get(i);
			Context owner = d.getContext();
			while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
				owner = ((ContextWrapper) owner).getBaseContext();
			}
			if (d.isShowing() && d.getWindow().getDecorView().isShown()
					&& (!(owner instanceof Activity) || owner == foreground())) {
				return d;
			}
		}
		return null;
	}

	private List<View> roots() {
		List<View> roots = new ArrayList<View>();
		Dialog d = dialog();
		if (d != null) {
			roots.add(d.getWindow().getDecorView());
		}
		if (foreground() != null) {
			roots.add(foreground().getWindow().getDecorView());
		}
		return roots;
	}

	/** A shown view by its id's name or by its text. */
	public View find(String name) {
		return find(name, null);
	}

	/** A shown view of the type. */
	public View find(Class<? extends View> type) {
		return find(null, type);
	}

	private View find(String name, Class<? extends View> type) {
		for (View root : roots()) {
			View v = find(root, name, type, true);
			if (v != null) {
				return v;
			}
		}
		return null;
	}

	/** The view under v by name or type; with shownOnly, hidden views and what they hold are passed over. */
	private View find(View v, String name, Class<? extends View> type, boolean shownOnly) {
		if (shownOnly && !v.isShown()) {
			return null;
		}
		if (type != null ? type.isInstance(v)
				: name.equals(idName(v)) || (v instanceof TextView && name.contentEquals(((TextView) v).getText()))) {
			return v;
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				View f = find(g.getChildAt(i), name, type, shownOnly);
				if (f != null) {
					return f;
				}
			}
		}
		return null;
	}

	static String idName(View v) {
		if (v.getId() == View.NO_ID || v.getId() <= 0) {
			return null;
		}
		try {
			return v.getResources().getResourceEntryName(v.getId());
		} catch (RuntimeException e) {
			return null;
		}
	}

	/** Prints the foreground activity and what it shows: texts, buttons, an open dialog, a page. */
	public void show() {
		Activity a = foreground();
		System.out.println("  activity: " + (a == null ? "none" : a.getClass().getName()));
		Dialog d = dialog();
		if (d != null) {
			List<String> texts = new ArrayList<String>();
			collect(d.getWindow().getDecorView(), texts);
			System.out.println("  dialog: " + texts);
		}
		if (a != null) {
			List<String> texts = new ArrayList<String>();
			collect(a.getWindow().getDecorView(), texts);
			System.out.println("  shows: " + texts);
		}
	}

	private void collect(View v, List<String> out) {
		if (!v.isShown()) {
			return;
		}
		if (v instanceof WebView) {
			String url = shadowOf((WebView) v).getLastLoadedUrl();
			out.add("page " + (shown.containsKey(v) ? shown.get(v) : url));
		} else if (v instanceof VideoView) {
			out.add("movie " + shadowOf((VideoView) v).getVideoURIString());
		} else if (v instanceof Button || v instanceof ImageButton) {
			CharSequence text = v instanceof Button ? ((Button) v).getText() : null;
			out.add("[" + (text != null && text.length() > 0 ? text : idName(v)) + "]");
		} else if (v instanceof ProgressBar || v.getClass().getSimpleName().startsWith("Progress")) {
			out.add("(progress)");
		} else if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
			out.add("\"" + ((TextView) v).getText() + "\"");
		}
		if (v instanceof ViewGroup) {
			ViewGroup g = (ViewGroup) v;
			for (int i = 0; i < g.getChildCount(); i++) {
				collect(g.getChildAt(i), out);
			}
		}
	}

	static String describe(Intent i) {
		StringBuilder s = new StringBuilder();
		if (i.getAction() != null) {
			s.append(" action=").append(i.getAction());
		}
		if (i.getData() != null) {
			s.append(" data=").append(i.getData());
		}
		if (i.getExtras() != null) {
			for (String k : i.getExtras().keySet()) {
				s.append(' ').append(k).append('=').append(i.getExtras().get(k));
			}
		}
		return s.toString();
	}
}
