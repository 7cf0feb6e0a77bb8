/*
 * Runs HttpGetTask against a local GameServer serving files under stubs/gameserver/files. It
 * checks the Bundle that the task's Handler receives: http_get_success and http_response. The
 * response holds the page body on success and an error text on failure. The server starts before
 * each test and stops after it, and get waits for the Handler's answer.
 */
package jp.obririx.network;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import gameserver.GameServer;

import java.io.File;
import java.nio.file.Files;

import jp.obririx.swfc.AppTestRunner;
import jp.obririx.swfc.Settings;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** HttpGetTask against the game-server stand-in: what it hands its Handler. */
@RunWith(AppTestRunner.class)
public class HttpGetTaskTest {
	private GameServer server;
	private Activity activity;
	private Bundle answer;

	@Before
	public void setUp() throws Exception {
		server = GameServer.start(new File("stubs/gameserver/files"), Settings.getBaseUrlPath());
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** GETs the url and returns "success response" as the Handler gets them. */
	private String get(String url) throws Exception {
		// Cleared so a previous call's answer is not read as this one's.
		answer = null;
		new HttpGetTask(activity, url, new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				answer = msg.getData();
			}
		}).execute();
		// Polls up to 250 times at 20 ms, about five seconds. Each pass idles the main looper so
		// the message the task posted reaches handleMessage.
		for (int i = 0; i < 250 && answer == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		return answer.getBoolean("http_get_success") + " " + answer.getString("http_response");
	}

	@Test
	public void pageBodyReachesTheHandler() throws Exception {
		// The expected body is read from the same file the server serves.
		String body = Files.readString(new File("stubs/gameserver/files/local/tips.json").toPath());
		assertEquals("true " + body, get(server.url() + Settings.getBaseUrlPath() + "local/tips.json"));
	}

	@Test
	public void failuresReachTheHandlerAsTheirText() throws Exception {
		assertEquals("false 404 Not Found", get(server.url() + Settings.getBaseUrlPath() + "local/none.json"));
		// The space makes this URL fail before any request, reported as URL Error.
		assertEquals("false URL Error", get("http://127.0.0.1/a b"));
		// With failing set, the same good URL yields Connect Error.
		server.failing = true;
		assertEquals("false Connect Error", get(server.url() + Settings.getBaseUrlPath() + "local/tips.json"));
	}
}
