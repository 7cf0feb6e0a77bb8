package jp.obririx.swfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.Process;
import android.os.UserManager;
import android.view.View;

import com.mobileapptracker.MobileAppTracker;

import gameserver.GameServer;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import jp.obririx.start.Steps;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The launch and the title as a user meets them, against the game-server stand-in: deep link,
 * dialogs and guards, currency, the asset check with its retry, the download's bookkeeping, and a
 * language change.
 */
@RunWith(AppTestRunner.class)
public class TitleTest {
	private final Steps steps = new Steps();
	private GameServer server;
	private Registory reg;

	@Rule
	public TemporaryFolder storage = new TemporaryFolder();

	@Before
	public void setUp() throws Exception {
		server = AppCoreTest.serve();
		Settings.setMyID(0);
		reg = Registory.getInstance(RuntimeEnvironment.getApplication());
	}

	@After
	public void tearDown() {
		Settings.setMyID(0);
		server.stop();
	}

	/** The launcher (or a link) opens the splash; the title follows, its first-launch notice closed. */
	private TitleActivity toTitle(Intent launch) {
		steps.launch(KonamiSplashActivity.class, launch);
		steps.idle(4000);
		assertEquals(TitleActivity.class, steps.foreground().getClass());
		assertNotNull(steps.dialog());
		steps.step("tap OK");
		assertNull(steps.dialog());
		return (TitleActivity) steps.foreground();
	}

	private TitleActivity toTitle() {
		Context app = RuntimeEnvironment.getApplication();
		return toTitle(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
	}

	private String page() {
		return shadowOf(steps.webViews().get(0)).getLastLoadedUrl();
	}

	@Test
	public void deepLinkReachesTheInitializePageAndAdx() {
		MobileAppTracker.events.clear();
		toTitle(new Intent(Intent.ACTION_VIEW, Uri.parse("jp.obririx.swfc://game/start/a=1/b=2?ADXID=ad9"))
				.setClass(RuntimeEnvironment.getApplication(), KonamiSplashActivity.class));
		assertEquals("ad9", MobileAppTracker.events.get(0).optString("referrer"));

		steps.step("tap imageButton0");
		steps.step("page dciapp://movieStart/?x=0&y=0&w=320&h=480");
		assertTrue(page(), page().contains("content_viewer/initialize?PHPSESSID=" + SWFCCommon.setting.PHP_SESSION_ID + "&a=1&b=2"));
	}

	@Test
	public void titleDialogsLeadWhereTheySay() {
		Settings.setErrorUrl("home/home(-2)");
		server.latestAppVersion = "1.1.0";
		toTitle();
		// The title clears the page errors kept so far.
		assertEquals("", Settings.getErrorUrl());
		assertEquals(0, Settings.getErrorCount());

		// An error handed to the title is shown; the first-launch notice is not shown twice.
		TitleActivity title = (TitleActivity) steps.launch(TitleActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), TitleActivity.class).putExtra("ERROR", "Session expired"));
		assertNotNull(steps.find("Session expired"));
		steps.step("tap OK");
		assertNull(steps.dialog());

		// A newer app on the store: every button opens the version-up dialog, whose OK opens the store.
		steps.step("tap imageButton0");
		assertNotNull(steps.find(String.format(reg.get("IDS_APP_TITLE_VERUP"), "1.1.0")));
		steps.step("tap OK");
		assertEquals("market://details?id=jp.obririx.swfc", shadowOf(title).getNextStartedActivityForResult().intent.getDataString());
		assertEquals(title, steps.foreground());

		// Back asks before quitting: No stays, Yes sends the game to the back.
		steps.step("back");
		assertNotNull(steps.find(reg.get("IDS_APP_CONFIRM_QUIT")));
		steps.step("tap " + title.getString(R.string.dialog_no));
		assertNull(steps.dialog());
		assertFalse(shadowOf(title).isTaskMovedToBack());
		steps.step("back");
		steps.step("tap " + title.getString(R.string.dialog_yes));
		assertTrue(shadowOf(title).isTaskMovedToBack());
	}

	@Test
	public void guardsKeepTheUserOnTheTitle() {
		// A second user of the device: New and Continue show the multi-login warning instead.
		shadowOf((UserManager) RuntimeEnvironment.getApplication().getSystemService(Context.USER_SERVICE))
				.setSerialNumberForUser(Process.myUserHandle(), 10);
		TitleActivity title = toTitle();
		steps.step("tap imageButton0");
		assertEquals(title, steps.foreground());
		assertTrue(steps.dialog().isShowing());
		steps.step("tap OK");
		steps.step("tap imageButton1");
		assertEquals(title, steps.foreground());
		steps.step("tap OK");

		// The terms page needs a currency: without one the game goes back to the title.
		SystemData.setCurrency("");
		Settings.setTransMode("TERMS");
		steps.launch(MainActivity.class, null);
		steps.idle(500);
		assertEquals(TitleActivity.class, steps.foreground().getClass());
	}

	@Test
	public void theStoreCurrencyReachesTheTermsPage() {
		toTitle();
		assertEquals("$", SystemData.getCurrency());
		steps.step("tap imageButton3");
		assertEquals(MainActivity.class, steps.foreground().getClass());
		assertTrue(page(), page().contains("help/user_policy?cur=%24&"));
	}

	@Test
	public void failedAssetCheckIsRetriedFromTheTitle() {
		server.failing = true;
		server.latestAppVersion = "1.1.0";
		TitleActivity title = toTitle();
		assertFalse(AssetUtility.isAssetXmlFinish());

		// Terms waits for the check behind the progress dialog; the failure asks to retry.
		steps.step("tap imageButton3");
		steps.idle(500);
		assertNotNull(steps.find(reg.get("IDS_APP_ERROR_SERVER")));
		server.failing = false;
		steps.step("tap OK");
		steps.idle(2000);
		assertTrue(AssetUtility.isAssetXmlFinish());
		assertNull(steps.dialog());
		assertNotNull(AssetUtility.getAssetMap("local/tips.json"));
		assertEquals(TitleActivity.class, steps.foreground().getClass());

		// The version-up dialog after the retry alert still opens the store.
		steps.step("tap imageButton0");
		steps.step("tap OK");
		assertEquals("market://details?id=jp.obririx.swfc", shadowOf(title).getNextStartedActivityForResult().intent.getDataString());
	}

	@Test
	public void spinnerMadeInCodeTurnsWhenShown() {
		ProgressViewEx spinner = new ProgressViewEx(Robolectric.setupActivity(Activity.class));
		spinner.onWindowVisibilityChanged(View.VISIBLE);
		assertNotNull(spinner.getAnimation());
	}

	@Test
	public void downloadChecksEveryEntryAndKeysFilesByTheirStoredName() throws Exception {
		Settings.setMyID(1);
		Settings.setFilePath(storage.getRoot().getPath());
		String base = Settings.getBaseUrlPath().substring(1);
		File banner = new File("stubs/gameserver/files/img/banner.png");
		// An optional entry kept from before comes first; the must entry after it is stale.
		new File(storage.getRoot(), "swf").mkdirs();
		Files.write(new File(storage.getRoot(), "swf/opening.swf").toPath(), new byte[] { 1 });
		reg.putInt("swf/opening.swf", 1);
		reg.putInt("swf/opening.swf/__time", 100);
		reg.remove("img/banner.png");
		ParsedXmlData xml = new ParsedXmlData();
		xml.download_list.add(base + "swf/opening.swf");
		xml.download_list.add(base + "img/banner.png");
		xml.key_time.add(100);
		xml.key_time.add(200);
		xml.key_size.add(1);
		xml.key_size.add((int) banner.length());
		xml.key_must.add(0);
		xml.key_must.add(1);
		xml.count = 1;
		xml.isFirstRead = true;
		run(new Asset_Update_Task(reg, xml, 1));
		assertEquals(1, reg.getInt("img/banner.png"));
		assertEquals(banner.length(), new File(storage.getRoot(), "img/banner.png").length());
		assertEquals(Settings.getProgressMax(), Settings.getProgressNow());

		// A newer banner whose download fails stays marked not valid under the name the checks read.
		xml.key_time.set(1, 300);
		server.failing = true;
		run(new Asset_Update_Task(reg, xml, 1));
		assertEquals(0, reg.getInt("img/banner.png"));
		assertFalse(reg.getAll().containsKey(base + "img/banner.png"));
	}

	private static void run(Asset_Update_Task task) throws Exception {
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void languageChangeRestartsAtTheSplash() {
		toTitle();
		steps.step("tap imageButton0");
		steps.step("page dciapp://movieStart/?x=0&y=0&w=320&h=480");
		String session = SWFCCommon.setting.PHP_SESSION_ID;

		steps.step("locale ja");
		steps.idle(1000);
		assertEquals(MainActivity.class, steps.foreground().getClass());
		assertEquals("START", steps.foreground().getIntent().getStringExtra("LOGINMODE"));
		assertEquals("ja", SystemData.getLanguage());
		assertFalse(session.equals(SWFCCommon.setting.PHP_SESSION_ID));
	}

	/** What an asset task tells its listener, in order. */
	private static AssetAsyncTaskListener heard(final List<String> heard) {
		return new AssetAsyncTaskListener() {
			public void onAsyncTaskComplete(int type, String message) {
				heard.add("complete");
			}

			public void onAsyncTaskUpdate(int type, int progress) {
				heard.add("update");
			}

			public void onAsyncTaskRetry(int type, String message) {
				heard.add("retry");
			}
		};
	}

	/** A download of the banner (a must file) dated t. */
	private Asset_Update_Task bannerDownload(int t, List<String> heard) {
		ParsedXmlData xml = new ParsedXmlData();
		xml.download_list.add(Settings.getBaseUrlPath().substring(1) + "img/banner.png");
		xml.key_time.add(t);
		xml.key_size.add((int) new File("stubs/gameserver/files/img/banner.png").length());
		xml.key_must.add(1);
		xml.count = 1;
		Asset_Update_Task task = new Asset_Update_Task(reg, xml, 1);
		task.setListener(heard(heard));
		return task;
	}

	@Test
	public void aDownloadThatGetsNoFileOrFindsAnotherRunningEndsAsAnError() throws Exception {
		Settings.setMyID(1);
		Settings.setFilePath(storage.getRoot().getPath());
		// The server refuses a must file: the download fails and asks to retry.
		List<String> refused = Collections.synchronizedList(new ArrayList<String>());
		server.failing = true;
		run(bannerDownload(100, refused));
		assertEquals(List.of("update", "retry"), refused);
		assertEquals(9, AssetUtility.getAssetStatus(200, 1));

		// A second download while the first waits for the server: the second fails, the first completes.
		server.failing = false;
		server.hanging = true;
		List<String> first = Collections.synchronizedList(new ArrayList<String>());
		List<String> second = Collections.synchronizedList(new ArrayList<String>());
		Asset_Update_Task running = bannerDownload(200, first);
		running.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		for (int i = 0; i < 100 && first.isEmpty(); i++) {
			Thread.sleep(20);
		}
		run(bannerDownload(200, second));
		assertEquals(List.of("retry"), second);
		server.hanging = false;
		running.get();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("update", "complete"), first);
		assertEquals(2, AssetUtility.getAssetStatus(200, 1));
	}

	@Test
	public void assetCheckKeepsTheServersDatesAndTheDevicesLanguageStrings() throws Exception {
		Settings.setMyID(1);
		Settings.setFilePath(storage.getRoot().getPath());
		File strings = new File(storage.getRoot(), "app_assets/android");
		strings.mkdirs();
		Files.write(new File(strings, "app_string_en.json").toPath(), "{\"IDS_TEST_LANGUAGE\":\"English\"}".getBytes());
		Files.write(new File(strings, "app_string_ja.json").toPath(), "{\"IDS_TEST_LANGUAGE\":\"Japanese\"}".getBytes());
		reg.putInt("asset_version", -1);
		// The server's files changed at noon UTC; the device is in Tokyo, set to Japanese.
		long day = 24 * 3600 * 1000L;
		server.updated = (System.currentTimeMillis() / day + 1) * day + day / 2;
		Locale locale = Locale.getDefault();
		TimeZone zone = TimeZone.getDefault();
		Locale.setDefault(Locale.JAPAN);
		TimeZone.setDefault(TimeZone.getTimeZone("Asia/Tokyo"));
		try {
			SWFCApplication app = (SWFCApplication) RuntimeEnvironment.getApplication();
			new Asset_Read_Xml_Task(app, "api/init/check?v=%s&ln=%s&d=%s&m=99&uid=%s", 1)
					.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR).get();
			shadowOf(Looper.getMainLooper()).idle();
			((Asset_Update_Task) app.getTask()).get();
			shadowOf(Looper.getMainLooper()).idle();
		} finally {
			Locale.setDefault(locale);
			TimeZone.setDefault(zone);
		}
		assertEquals((int) (server.updated / 1000), reg.getInt("img/banner.png/__time"));
		assertEquals("Japanese", reg.get("IDS_TEST_LANGUAGE"));
	}

	@Test
	public void aTitleFirstInItsProcessGetsTheStoreCurrency() throws Exception {
		// As the system restores the title in a new process: the billing helper not yet set up.
		IabCurrency.mHelper = null;
		for (String flag : new String[] { "m_initStart", "m_iabInit", "m_iabState" }) {
			Field f = IabCurrency.class.getDeclaredField(flag);
			f.setAccessible(true);
			f.setInt(null, 0);
		}
		TitleActivity title = (TitleActivity) steps.launch(TitleActivity.class, null);
		steps.idle(1000);
		assertEquals("$", SystemData.getCurrency());
		assertNull(steps.find(title.getString(R.string.IABNoResponse)));
	}
}
