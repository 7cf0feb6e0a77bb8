/*
 * Each test drives the game's activities through Steps against a local GameServer and checks where
 * the app lands: the URL in the first WebView, the foreground activity, dialogs, or what the app
 * prints. A fresh server starts before each test and stops after it. The server's hanging flag
 * makes requests go unanswered, which is how the timeout and while-loading cases are produced. The
 * PHP user and session ids are static and outlive a test, so setUp clears them so no test inherits
 * a login.
 */
package jp.obririx.swfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;


import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;

import jp.obririx.start.Steps;
import jp.obririx.util.GetDeviceHash;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The game as a user plays it, against the game-server stand-in: login by transfer form and terms
 * (new and start: AppCoreTest), the pages in WebViewEx (loading overlay, timeout, error dialog,
 * assets served), page commands, back key and the second asset task.
 */
@RunWith(AppTestRunner.class)
public class GameTest {
	/**
	 * The URL the app loads when a page times out, cannot be reached or a swf cannot be fetched;
	 * tests compare page() against it exactly.
	 */
	private static final String ERROR_PAGE = "file:///android_asset/error/error.html";
	private final Steps steps = new Steps();
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = AppCoreTest.serve();
		SWFCCommon.setting.PHP_USER_ID = "";
		SWFCCommon.setting.PHP_SESSION_ID = "";
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * The last URL loaded into the first WebView Steps tracks; javascript: URLs count as loads,
	 * which the back-key checks rely on.
	 */
	private String page() {
		return shadowOf(steps.webViews().get(0)).getLastLoadedUrl();
	}

	/** What the steps print (the stand-ins report there). */
	private String printed(String... list) {
		// System.out is swapped for an autoflushing buffer only while the listed steps run, and
		// the finally block restores it even if a step throws; output from earlier steps is not
		// captured.
		PrintStream out = System.out;
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		System.setOut(new PrintStream(b, true));
		try {
			for (String s : list) {
				steps.step(s);
			}
		} finally {
			System.setOut(out);
		}
		return b.toString();
	}

	/**
	 * From the title, OK closes the first-launch notice and imageButton0 starts a new user; the
	 * 500 ms idle lets MainActivity come up, and the cast fails if anything else is in front.
	 */
	private MainActivity newUser() {
		steps.launch(TitleActivity.class, null);
		steps.step("tap OK");
		steps.step("tap imageButton0");
		steps.idle(500);
		return (MainActivity) steps.foreground();
	}

	/**
	 * Starts the splash with the same launch intent the launcher would send; 5000 ms of idle lets
	 * it hand over to the title before OK closes the notice.
	 */
	private void splashToTitle() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		steps.launch(KonamiSplashActivity.class, launch);
		steps.idle(5000);
		steps.step("tap OK");
	}

	@Test
	public void continueAndRestartOpenTheTransferFormWithTheDeviceHash() {
		splashToTitle();
		steps.step("tap imageButton1");
		// The hash is computed the same way the app computes it, so the form URL must end with it
		// as the h parameter.
		String hash = new GetDeviceHash().get(steps.foreground(), "SWFC");
		String form = Settings.getSslBaseUrl(steps.foreground()) + "user/transfer_form?";
		// Checks that the SSL base URL points at this test's server, so the form prefix below is
		// really served here.
		assertEquals(server.url() + Settings.getBaseUrlPath(), Settings.getSslBaseUrl(steps.foreground()));
		assertTrue(page().startsWith(form));
		assertTrue(page().endsWith("&h=" + hash));

		// With a stored user in RESTART mode, m=1 and p=<user id> follow the hash, giving
		// "&h=<hash>&m=1&p=100000123".
		SystemData.setUserId("100000123");
		SystemData.setUserToken("t");
		Settings.setTransMode("RESTART");
		steps.launch(MainActivity.class, null);
		assertTrue(page().startsWith(form));
		assertTrue(page().endsWith("&h=" + hash + "&m=1&p=100000123"));
	}

	@Test
	public void termsShowTheUserPolicyAndBackGoesToTitle() {
		SystemData.initialize(steps.launch(TitleActivity.class, null));
		SystemData.setCurrency("$");
		SystemData.setUserId("100000123");
		SWFCCommon.setting.PHP_USER_ID = "100000123";
		Settings.setTransMode("TERMS");
		steps.launch(MainActivity.class, null);
		// The currency "$" appears percent-encoded as %24 in the cur parameter.
		assertTrue(page().startsWith(Settings.getBaseUrl() + "help/user_policy?cur=%24&opensocial_viewer_id=100000123&"));
		steps.step("back");
		assertEquals(TitleActivity.class, steps.foreground().getClass());

		// Without a currency the policy can't be shown: back to the title.
		SystemData.setCurrency("");
		steps.launch(MainActivity.class, null);
		assertEquals(TitleActivity.class, steps.foreground().getClass());
	}

	@Test
	public void aPageShowsTheOverlayUntilItFinishesOrTimesOutToTheErrorPage() {
		MainActivity main = newUser();
		steps.step("page dciapp://jumpToHome/");
		assertTrue(page().startsWith(Settings.getBaseUrl() + "home/home?PHPSESSID="));
		assertFalse(main.m_loading.isShowing());

		// With the server not answering, the overlay is still up after 59 s. Once the 60th second
		// passes, idle(0) runs the posted work, the error page is loaded and the overlay is gone.
		server.hanging = true;
		steps.step("page dciapp://jumpToStartPage/");
		assertTrue(main.m_loading.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(59));
		assertTrue(main.m_loading.isShowing());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		steps.idle(0);
		assertEquals(ERROR_PAGE, page());
		assertFalse(main.m_loading.isShowing());
	}

	@Test
	public void anUnreachablePageShowsTheErrorDialogWhoseOkGoesToTitle() throws Exception {
		newUser();
		// Binding port 0 on loopback and closing it yields a port that is very likely refusing
		// connections, so the link fails to load.
		ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		closed.close();
		steps.step("link http://127.0.0.1:" + closed.getLocalPort() + "/");
		// The error dialog's text only shows up through what the show step prints.
		assertTrue(printed("show").contains(steps.foreground().getString(R.string.ERROR_SERVER)));
		steps.step("tap OK");
		assertEquals(TitleActivity.class, steps.foreground().getClass());
	}

	@Test
	public void downloadedAssetsAreServedToThePage() throws Exception {
		splashToTitle();
		steps.step("tap imageButton0");
		steps.idle(500);
		WebView web = steps.webViews().get(0);
		// Calls the client's interceptor directly: the CSS under local/ must come back byte for
		// byte as the server's copy with a text/css type.
		WebResourceResponse css = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Settings.getBaseUrl() + "local/game.css");
		assertEquals("text/css", css.getMimeType());
		assertEquals(new String(Files.readAllBytes(new File("stubs/gameserver/files/local/game.css").toPath())),
				new String(css.getData().readAllBytes()));
		WebResourceResponse font = shadowOf(web).getWebViewClient().shouldInterceptRequest(web, "dciapp://getfile.assets/fonts/AlpsNormal.ttf");
		assertEquals("application/x-font-ttf", font.getMimeType());
		// Pages themselves come from the server.
		assertNull(shadowOf(web).getWebViewClient().shouldInterceptRequest(web, Settings.getBaseUrl() + "home/home"));
	}

	@Test
	public void pageCommandsDriveTheTweenNemesysAndMenu() {
		MainActivity main = newUser();
		steps.step("page dciapp://tweenOpen/?url=" + Settings.getBaseUrl() + "swf/opening.swf");
		assertTrue(main.m_tween.isActive());
		assertEquals(View.GONE, main.m_webView.getVisibility());
		steps.step("page dciapp://tweenc.notify/?type=exit");
		assertFalse(main.m_tween.isActive());

		// The eval command is passed on unchanged, so the script text shows in the printed report.
		assertTrue(printed("page dciapp://nemesysEval/?script=openMenu()").contains("nemesys: eval openMenu()"));
		// Past the prologue the menu shows beside the page; in the transfer modes it stays hidden.
		SystemData.setPrologue(0);
		steps.step("page dciapp://menuShow/");
		// The menu's fullscreen flag reads "0" once the prologue is 0, and "1" after switching to
		// CONTINUE mode.
		assertEquals("0", main.nemesysGetData("fullscreen"));
		Settings.setTransMode("CONTINUE");
		steps.step("page dciapp://menuShow/");
		assertEquals("1", main.nemesysGetData("fullscreen"));
	}

	@Test
	public void backKeyInGame() {
		MainActivity main = newUser();
		steps.step("page dciapp://jumpToHome/");
		steps.step("back");
		// In game, back runs the page's own pushBack() rather than leaving the activity.
		assertEquals("javascript:pushBack();", page());
		steps.step("page dciapp://tweenOpen/?url=" + Settings.getBaseUrl() + "swf/opening.swf");
		// While the tween is active, back becomes the onbackhome action. With footer=1 it becomes
		// onclosefooter instead. Resetting footer to undefined keeps later back presses from being
		// sent there.
		assertTrue(printed("back").contains("nemesys: execAction onbackhome"));
		main.m_observer.sendUri("nemesys://setdata?path=footer&value=1", null);
		assertTrue(printed("back").contains("nemesys: execAction onclosefooter"));
		main.m_observer.sendUri("nemesys://setdata?path=footer&value=undefined", null);
		// A swf that can't be had ends on the error page, whose back key goes to the title.
		steps.step("page dciapp://tweenOpen/?url=" + Settings.getBaseUrl() + "swf/none.swf");
		assertEquals(ERROR_PAGE, page());
		steps.step("back");
		assertEquals(TitleActivity.class, steps.foreground().getClass());

		// Without a user: the page's pushBack, nothing while it loads.
		SWFCCommon.setting.PHP_USER_ID = "";
		SystemData.setUserId("");
		Settings.setSslBaseUrl(Settings.getBaseUrl());
		Settings.setTransMode("CONTINUE");
		steps.launch(MainActivity.class, null);
		steps.step("back");
		assertEquals("javascript:pushBack();", page());
		// With the server hanging the start page never finishes, and back during loading leaves
		// the URL unchanged.
		server.hanging = true;
		steps.step("page dciapp://jumpToStartPage/");
		String loading = page();
		steps.step("back");
		assertEquals(loading, page());
	}

	@Test
	public void theSecondAssetTaskIsHeardAndRunsOnce() {
		MainActivity main = newUser();
		steps.idle(1000);
		// A webVer far above the current one starts the second asset task; the 3000 ms idle lets
		// it finish.
		steps.step("page dciapp://checkAssetVersion/?webVer=2000000000");
		steps.idle(3000);
		SWFCApplication app = (SWFCApplication) main.getApplication();
		assertEquals(2, AssetUtility.getAssetStatus(200, 2));
		// The activity registers as the listener of the application's task.
		assertSame(main, app.getTask().getListener());
		AssetAsyncTaskNotifier task = app.getTask();
		steps.idle(1000);
		// Another second of idle must not replace the task object, so the check runs once.
		assertSame(task, app.getTask());
	}
}
