package jp.obririx.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;

import com.android.vending.billing.BillingService;

import gameserver.GameServer;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;

import jp.obririx.swfc.AppTestRunner;
import jp.obririx.swfc.Settings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The app start (README): bin/app [--uri <deep link>] step ...
 * It starts the game-server stand-in on 127.0.0.1, points the app at it, installs the billing
 * stand-in as the device's billing app, launches the launcher
 * activity as the launcher would (with the VIEW deep link when given), replays the steps of
 * Steps (and "server down" / "server hang" / "server up", which make the server fail, leave
 * requests unanswered, or answer again) and prints
 * what the app shows after each. In a step, {base} stands for the server's base URL (a page's own).
 */
@RunWith(AppTestRunner.class)
public class AppStart {
	public static void main(String[] args) {
		Steps.run(AppStart.class, args);
	}

	final Steps steps = new Steps();

	@Test
	@SuppressWarnings("unchecked")
	public void session() throws Exception {
		List<String> args = Arrays.asList(Steps.args());
		GameServer server = serve();
		System.out.println("> game server at " + server.url());

		String pkg = RuntimeEnvironment.getApplication().getPackageName();
		Intent intent = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage(pkg);
		if (args.size() >= 2 && args.get(0).equals("--uri")) {
			intent = new Intent(Intent.ACTION_VIEW, Uri.parse(args.get(1))).addCategory(Intent.CATEGORY_BROWSABLE)
					.setComponent(intent.getComponent());
			args = args.subList(2, args.size());
		}
		// Server steps (and "billing none") given first hold before the launch: the server and the
		// device as the user finds them.
		for (; !args.isEmpty() && args.get(0).matches("server .*|billing none"); args = args.subList(1, args.size())) {
			System.out.println("$ " + args.get(0));
			if (args.get(0).equals("billing none")) {
				// A device without the billing app.
				shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
						.removeService(new ComponentName("com.android.vending", BillingService.class.getName()));
			} else {
				server(server, args.get(0));
			}
		}
		steps.launch((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
		steps.show();
		for (String a : args) {
			a = a.replace("{base}", Settings.getBaseUrl());
			System.out.println("$ " + a);
			if (!server(server, a) && !steps.step(a)) {
				System.out.println("> no such step: " + a);
			}
			steps.show();
		}
		server.stop();
	}

	/**
	 * The game-server stand-in started on 127.0.0.1 and the app pointed at it; the device's billing
	 * app is the unpaid stand-in.
	 */
	public static GameServer serve() throws IOException {
		GameServer server = GameServer.start(new File("stubs/gameserver/files"), Settings.getBaseUrlPath());
		Settings.setServerUrl(server.url());
		BillingApp.install(BillingService.class);
		return server;
	}

	/**
	 * A server step, false when the step is not one: "server down" / "server up" (every request
	 * fails, or it answers again), "server version <v>" (the app's newest version on the store),
	 * "server update" (its files change now).
	 */
	static boolean server(GameServer server, String step) {
		if (step.startsWith("server version ")) {
			server.latestAppVersion = step.substring("server version ".length());
		} else if (step.equals("server update")) {
			server.updated = System.currentTimeMillis();
		} else if (step.equals("server down") || step.equals("server hang") || step.equals("server up")) {
			server.failing = step.equals("server down");
			server.hanging = step.equals("server hang");
		} else {
			return false;
		}
		return true;
	}
}
