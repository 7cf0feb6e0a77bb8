package jp.obririx.swfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import gameserver.GameServer;

import java.lang.reflect.Field;
import java.util.concurrent.ThreadPoolExecutor;

import jp.obririx.start.AppStart;
import jp.obririx.start.Steps;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/**
 * The app as a user starts it, against the game-server stand-in: splash to title, login (new
 * user, then start with the saved user), the page's dciapp commands.
 */
@RunWith(AppTestRunner.class)
public class AppCoreTest {
	private final Steps steps = new Steps();
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = serve();
	}

	/** Where each app test starts: the game-server stand-in, the app pointed at it, the unpaid billing app. */
	static GameServer serve() throws Exception {
		// As in a new process: no asset task of an earlier test still running, the asset state new.
		// A task whose onPostExecute went with an earlier test's main looper still counts as running.
		for (int i = 0; i < 600 && ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0; i++) {
			Thread.sleep(50);
		}
		shadowOf(Looper.getMainLooper()).idle();
		Field running = Asset_Update_Task.class.getDeclaredField("update_task_count");
		running.setAccessible(true);
		running.setInt(null, 0);
		AssetUtility.resetAssetStatus();
		GameServer server = AppStart.serve();
		Settings.setWebState(0);
		return server;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	private String page() {
		return shadowOf(steps.webViews().get(0)).getLastLoadedUrl();
	}

	@Test
	public void splashChecksAssetsAndShowsTitle() {
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		steps.launch(KonamiSplashActivity.class, launch);
		// Left during the splash and come back to, it goes on.
		steps.step("home");
		steps.step("return");
		steps.idle(5000);
		assertEquals(TitleActivity.class, steps.foreground().getClass());
		assertTrue(AssetUtility.isAssetXmlFinish());
		assertNotNull(steps.find("imageButton0"));
	}

	@Test
	public void newUserLogsInThenStartsWithTheSavedUser() {
		steps.launch(TitleActivity.class, null);
		steps.step("tap OK");
		steps.step("tap imageButton0");
		steps.idle(1000);
		assertEquals(MainActivity.class, steps.foreground().getClass());
		String user = SystemData.getUserId();
		assertEquals(9, user.length());
		assertEquals(user, SWFCCommon.setting.PHP_USER_ID);
		// The store's currency at sign-up is kept as the user's initial currency.
		assertEquals("$", SystemData.getInitialCurrency());
		// The opening movie plays first (its screen starts it); its end goes on to the initialize page.
		String session = SWFCCommon.setting.PHP_SESSION_ID;
		assertEquals(server.url() + Settings.getBaseUrlPath() + "content_viewer/initialize?PHPSESSID=" + session,
				page().substring(0, page().indexOf('&')));

		steps.step("page dciapp://jumpToTitlePage/?msg=");
		steps.idle(1000);
		assertEquals(TitleActivity.class, steps.foreground().getClass());
		steps.step("tap imageButton2");
		steps.idle(1000);
		assertEquals(user, SystemData.getUserId());
		assertFalse(session.equals(SWFCCommon.setting.PHP_SESSION_ID));
		assertTrue(page().contains("content_viewer/initialize?PHPSESSID=" + SWFCCommon.setting.PHP_SESSION_ID));
	}

	@Test
	public void refusedLoginGoesBackToTitleWithTheError() {
		SystemData.initialize(steps.launch(TitleActivity.class, null));
		Registory.getInstance(steps.foreground()).put("IDS_APP_ERROR_SERVER", "Could not connect");
		SystemData.setUserId("100000999");
		SystemData.setUserToken("not-a-token");
		Settings.setTransMode("START");
		steps.launch(MainActivity.class, null);
		steps.idle(1000);
		assertEquals(TitleActivity.class, steps.foreground().getClass());
		assertEquals("Could not connect", steps.foreground().getIntent().getStringExtra("ERROR"));
	}

	@Test
	public void pageCommandsReachTheApp() {
		steps.launch(TitleActivity.class, null);
		steps.step("tap OK");
		steps.step("tap imageButton0");
		steps.step("page dciapp://movieStart/?x=0&y=0&w=320&h=480");
		MainActivity main = (MainActivity) steps.foreground();
		WebView web = steps.webViews().get(0);

		// A value goes back to the page through its callback.
		steps.step("page dciapp://getItemCount/?callback=itemCount");
		assertEquals("javascript: itemCount(0)", page());
		// Arguments by name, decoded.
		String home = server.url() + "/amw/naboo/home/home?a=1&b=2";
		steps.step("page dciapp://openUrl/?url=" + Uri.encode(home));
		assertEquals(home, page());
		// The layers' notifications come through the observer.
		assertEquals(200, main.m_observer.sendUri("dciapp://tweenc.notify/?type=start", null));
		assertEquals(View.GONE, web.getVisibility());
		assertEquals(400, main.m_observer.sendUri("dciapp://noSuchCommand/", null));
	}

	@Test
	public void relativeUrlsAreJoinedToTheBaseUrl() {
		SWFCCommon.setting.PHP_SESSION_ID = "";
		assertEquals(Settings.getBaseUrl() + "home/home?t=12:00", SWFCCommon.url.toAbsolute("home/home?t=12:00"));
		assertEquals("javascript:jump()", SWFCCommon.url.toAbsolute("javascript:jump()"));
	}
}
