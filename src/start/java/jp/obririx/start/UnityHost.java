package jp.obririx.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.pm.Signature;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.android.vending.billing.BillingService;
import com.obririx.iab.Plugin;
import com.unity3d.player.UnityPlayer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.obririx.swfc.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The Unity engine's part for the plug-ins, and no more: the game's activity (com.obririx.iab.Plugin,
 * the one notifications open) stands as UnityPlayer.currentActivity, each argument is a C# call
 * "package.Class.method arg ..." (quote an argument with spaces; Context and Activity parameters
 * get the current activity), run on the engine's own thread, or a step of Steps (tap, type, back,
 * wait, show, push, tap-notification ...). It prints each return value; the UnityPlayer stand-in prints each UnitySendMessage.
 * The billing stand-in is the device's billing app.
 */
@RunWith(AppTestRunner.class)
public class UnityHost {
	public static void main(String[] args) {
		Steps.run(UnityHost.class, args);
	}

	/** The Java objects C# holds: one per class, made by its constructor or returned by a call. */
	final Map<Class<?>, Object> objects = new HashMap<Class<?>, Object>();
	final Steps steps = new Steps();

	@Test
	public void session() throws Exception {
		// The device: the media store of the Android versions the app targets, storage mounted,
		// the billing stand-in as its billing app.
		LegacyMediaStore.install();
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		BillingApp.install(BillingService.class);
		UnityPlayer.currentActivity = steps.launch(Plugin.class, null);
		// As installed on a device, the app's package is signed: one certificate (its MD5, base64
		// without padding, is pnKAaMQNy1oDf0f5epewzg).
		Activity game = UnityPlayer.currentActivity;
		shadowOf(game.getPackageManager()).getInternalMutablePackageInfo(game.getPackageName()).signatures =
				new Signature[] { new Signature("30820100a0") };
		for (final String a : Steps.args()) {
			System.out.println("$ " + a);
			if (!steps.step(a)) {
				onUnityThread(new Callable<Void>() {
					public Void call() throws Exception {
						UnityHost.this.call(a);
						return null;
					}
				});
				steps.idle(0);
			}
		}
	}

	/** The engine's own thread, where C# runs and calls the plug-ins; it has a Looper, as Unity's has. */
	private final HandlerThread unity = new HandlerThread("UnityMain");

	/** Runs work on the engine's thread; Android's main thread runs its queue meanwhile. */
	public <T> T onUnityThread(Callable<T> work) throws Exception {
		if (!unity.isAlive()) {
			unity.start();
		}
		FutureTask<T> task = new FutureTask<T>(work);
		new Handler(unity.getLooper()).post(task);
		while (!task.isDone()) {
			shadowOf(Looper.getMainLooper()).idle();
			Steps.sleep(5);
		}
		return task.get();
	}

	void call(String line) throws Exception {
		List<String> words = new ArrayList<String>();
		Matcher m = Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(line);
		while (m.find()) {
			words.add(m.group(1) != null ? m.group(1) : m.group(2));
		}
		String name = words.remove(0);
		int dot = name.lastIndexOf('.');
		Class<?> cls = Class.forName(name.substring(0, dot));
		for (Method method : cls.getMethods()) {
			Class<?>[] types = method.getParameterTypes();
			if (!method.getName().equals(name.substring(dot + 1)) || countWords(types) != words.size()) {
				continue;
			}
			Object[] values = new Object[types.length];
			for (int i = 0, w = 0; i < types.length; i++) {
				values[i] = Context.class.isAssignableFrom(types[i]) ? UnityPlayer.currentActivity : value(types[i], words.get(w++));
			}
			Object target = Modifier.isStatic(method.getModifiers()) ? null : object(cls);
			try {
				Object result = method.invoke(target, values);
				if (method.getReturnType() != void.class) {
					System.out.println("= " + result);
				}
				if (result != null && result.getClass().getName().matches("(jp|com)\\.obririx\\..*")) {
					objects.put(result.getClass(), result);
				}
			} catch (InvocationTargetException e) {
				System.out.println("! " + e.getCause());
			}
			return;
		}
		System.out.println("! no method " + name + " taking " + words.size() + " arguments");
	}

	private static int countWords(Class<?>[] types) {
		int n = 0;
		for (Class<?> t : types) {
			if (!Context.class.isAssignableFrom(t)) {
				n++;
			}
		}
		return n;
	}

	private Object object(Class<?> cls) throws Exception {
		Object o = objects.get(cls);
		if (o == null) {
			for (Constructor<?> c : cls.getConstructors()) {
				Class<?>[] t = c.getParameterTypes();
				if (t.length == 0) {
					o = c.newInstance();
				} else if (t.length == 1 && t[0].isAssignableFrom(Activity.class)) {
					o = c.newInstance(UnityPlayer.currentActivity);
				}
			}
			objects.put(cls, o);
		}
		return o;
	}

	private static Object value(Class<?> type, String word) {
		if (type == int.class) return Integer.parseInt(word);
		if (type == long.class) return Long.parseLong(word);
		if (type == float.class) return Float.parseFloat(word);
		if (type == double.class) return Double.parseDouble(word);
		if (type == boolean.class) return Boolean.parseBoolean(word);
		return word.equals("null") ? null : word;
	}
}
