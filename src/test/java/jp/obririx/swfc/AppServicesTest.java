package jp.obririx.swfc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.net.Uri;
import android.service.notification.StatusBarNotification;
import android.util.Base64;

import com.google.android.gcm.GCMRegistrar;
import com.mobileapptracker.MobileAppTracker;
import com.obririx.iab.PluginTest;

import gameserver.GameServer;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.appAdForce.android.AdManager;
import jp.obririx.start.BillingApp;
import jp.obririx.start.Steps;
import jp.obririx.util.IabHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * The app's services as a user meets them, against the game-server stand-in: purchase from a page
 * (prices posted, a buy on the unpaid store, a paid buy's receipt), push, local notifications from
 * a page, sound, ads and attribution.
 */
@RunWith(AppTestRunner.class)
public class AppServicesTest {
	static final String ITEMS = "{\"item_count\":\"2\",\"items\":[{\"shop_item_id\":\"101\",\"iab_product_id\":\"crystal_pack_a\",\"name\":\"A\"},"
			+ "{\"shop_item_id\":\"102\",\"iab_product_id\":\"crystal_pack_b\",\"name\":\"B\"}]}";

	private final Steps steps = new Steps();
	private final Application app = RuntimeEnvironment.getApplication();
	private GameServer server;

	@Before
	public void setUp() throws Exception {
		server = AppCoreTest.serve();
		reset();
		MobileAppTracker.events.clear();
		AdManager.sent.clear();
	}

	@After
	public void tearDown() {
		reset();
		server.stop();
	}

	/** What the app keeps in statics for the process: billing's helper and items, the ad switches, the link. */
	private static void reset() {
		if (IabMain.mHelper != null) {
			IabMain.mHelper.dispose();
			IabMain.mHelper = null;
		}
		IabMain.m_itemCount = 0;
		PluginTest.Paid.owned.clear();
		Settings.setAdEnable("");
		Settings.setUserData(0);
		Settings.setSubUri("");
	}

	/** A new user in the game (title, New, the opening movie's end). */
	private MainActivity game() {
		steps.launch(TitleActivity.class, null);
		steps.step("tap OK");
		steps.step("tap imageButton0");
		waitFor(() -> !SystemData.getUserId().isEmpty());
		steps.step("page dciapp://movieStart/?x=0&y=0&w=320&h=480");
		return (MainActivity) steps.foreground();
	}

	private void page(String command) {
		steps.step("page dciapp://" + command);
	}

	private String page() {
		return shadowOf(steps.webViews().get(0)).getLastLoadedUrl();
	}

	private void waitFor(BooleanSupplier done) {
		for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
			steps.idle(50);
		}
		assertTrue(done.getAsBoolean());
	}

	// ***** purchase *****

	private MainActivity shop() {
		MainActivity main = game();
		page("setItemList/?callback=set&shop_items=" + Uri.encode(ITEMS));
		assertEquals("javascript: set(true)", page());
		return main;
	}

	@Test
	public void storePricesArePostedAndABuyEndsUnpaid() throws Exception {
		shop();
		page("onGetList/");
		waitFor(() -> !server.products.isEmpty());
		JSONObject posted = new JSONObject(server.products.get(0).get("products"));
		assertEquals("$0.99 $4.99", posted.getJSONObject("101").getString("price") + " " + posted.getJSONObject("102").getString("price"));
		page("onDialogButton/?callback=dialog");
		assertEquals("javascript: dialog(1)", page());

		page("onSetPayload/?payload=p1");
		page("onBuyItem/?itemCode=crystal_pack_a");
		page("onBuyState/?callback=state");
		assertEquals("javascript: state(" + IabMain.STATE_Failed + ")", page());
		assertTrue(server.receipts.isEmpty());
	}

	@Test
	public void paidBuySendsItsReceiptAndItsConsumeTheRevenue() throws Exception {
		BillingApp.install(PluginTest.PaidService.class);
		MainActivity main = shop();
		// The test's store signs with the test's key. The helper verifies with the key its caller
		// gives it: the test gives the app a helper with the test's public key (IabMain's own
		// encrypted key is left as it is).
		IabMain.mHelper.dispose();
		IabMain.mHelper = new IabHelper(main, Base64.encodeToString(PluginTest.KEY.getPublic().getEncoded(), Base64.NO_WRAP));
		IabMain.mHelper.startSetup(null);
		steps.idle(0);
		page("onGetList/");
		waitFor(() -> !server.products.isEmpty());

		page("onSetPayload/?payload=p1");
		page("onBuyItem/?itemCode=crystal_pack_a");
		waitFor(() -> !server.receipts.isEmpty());
		Map<String, String> receipt = server.receipts.get(0);
		String data = PluginTest.Paid.owned.get("crystal_pack_a");
		assertEquals("101 $0.99 crystal_pack_a", receipt.get("article_id") + " " + receipt.get("price") + " " + receipt.get("product_id"));
		assertEquals(data, new String(Base64.decode(receipt.get("signature_data"), Base64.DEFAULT)));
		assertEquals(PluginTest.Paid.sign(data), receipt.get("signature"));
		page("onBuyState/?callback=state");
		assertEquals("javascript: state(" + IabMain.STATE_Purchased + ")", page());

		// Still owned (not consumed): the purchase check sends its receipt again.
		page("onPurchase/?itemCode=crystal_pack_a");
		waitFor(() -> server.receipts.size() == 2);
		assertEquals("crystal_pack_a", server.receipts.get(1).get("product_id"));

		MobileAppTracker.events.clear();
		page("onConsume/?itemCode=crystal_pack_a");
		waitFor(() -> !MobileAppTracker.events.isEmpty());
		assertTrue(PluginTest.Paid.owned.isEmpty());
		JSONObject revenue = MobileAppTracker.events.get(0);
		assertEquals("Revenue USD", revenue.getString("event") + " " + revenue.getString("currency"));
		assertEquals(0.99, revenue.getDouble("revenue"), 1e-6);
	}

	@Test
	public void purchaseNotSignedForTheAppsKeySendsNoReceipt() throws Exception {
		BillingApp.install(PluginTest.PaidService.class);
		shop();
		page("onSetPayload/?payload=p1");
		page("onBuyItem/?itemCode=crystal_pack_a");
		page("onBuyState/?callback=state");
		assertEquals("javascript: state(" + IabMain.STATE_Failed + ")", page());
		page("onPurchase/?itemCode=crystal_pack_a");
		steps.idle(500);
		assertTrue(server.receipts.isEmpty());
	}

	// ***** push, local notifications *****

	/** The app's own notification (push and local share its id), or null. */
	private Notification appNotification() {
		for (StatusBarNotification s : ((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getActiveNotifications()) {
			if (s.getId() == R.string.app_name) {
				return s.getNotification();
			}
		}
		return null;
	}

	private String text(Notification n) {
		return n.extras.getCharSequence(Notification.EXTRA_TITLE) + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void pushRegistersAndAMessagesNotificationOpensTheGame() {
		Activity title = steps.launch(TitleActivity.class, null);
		String id = GCMRegistrar.getRegistrationId(app);
		assertFalse(id.isEmpty());
		// kept: the next start finds the app registered
		assertEquals(id, GCMIntentService.pushRegist(title));

		Activity game = game();
		steps.step("home");
		steps.step("push title=News,message=Event started");
		assertEquals("News: Event started", text(appNotification()));
		steps.step("tap-notification");
		assertEquals(MainActivity.class, steps.foreground().getClass());
		assertNotSame(game, steps.foreground());

		// Hiding clears what the service posted.
		steps.step("push message=Later");
		Robolectric.setupService(GCMIntentService.class).hideNotification();
		assertNull(appNotification());
	}

	@Test
	public void pageSetsLocalNotificationsThatFireWhenDue() {
		game();
		AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
		page("pushWait/?id=1&waitSec=1&message=" + Uri.encode("Stamina full"));
		page("pushWait/?id=2&waitSec=1&message=removed");
		page("pushRemove/?id=2");
		page("pushWait/?id=3&waitSec=600&message=later");
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		steps.step("wait 2");
		assertEquals("Force Collection: Stamina full", text(appNotification()));
		assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
		// A time of day already past today is due tomorrow.
		page("pushSet/?id=4&hour=0&min=0&daily=0&message=tomorrow");
		steps.step("wait 1");
		assertEquals(2, shadowOf(alarms).getScheduledAlarms().size());
		page("pushRemoveAll/");
		assertEquals(0, shadowOf(alarms).getScheduledAlarms().size());
	}

	// ***** sound *****

	/** The lines the sound engine stand-in prints while r runs. */
	private List<String> sound(Runnable r) {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			r.run();
		} finally {
			System.setOut(out);
		}
		List<String> lines = new ArrayList<String>();
		for (String line : printed.toString().split("\n")) {
			if (line.startsWith("sound: ")) {
				lines.add(line);
			}
		}
		return lines;
	}

	@Test
	public void soundFollowsTheSettingsAndTheAppLeavingAndComingBack() {
		// The sound state is the process's: as a fresh process has it (screen on, unlocked, ringer
		// on, no movie muting it).
		DNSound.ChangeScreenOn(true);
		DNSound.ChangePresent(true);
		DNSound.ChangeNoSilent(true);
		DNSound.ChangeNoMute(true);
		assertTrue(sound(() -> steps.launch(TitleActivity.class, null)).contains("sound: music se_vader_breath"));
		steps.step("tap OK");
		SystemData.setBgmVolume(0.25f);
		SystemData.setSeVolume(0.5f);
		assertEquals(List.of("sound: pause"), sound(() -> steps.step("home")));
		List<String> back = sound(() -> steps.step("return"));
		assertEquals("sound: resume se_vader_breath", back.get(0));
		assertTrue(back.containsAll(List.of("sound: music volume 0.25", "sound: se volume 0.5")));
		assertEquals(List.of("sound: se se_sys_ok", "sound: stop music"), sound(() -> steps.step("tap imageButton0")).subList(0, 2));
		waitFor(() -> !SystemData.getUserId().isEmpty());
		steps.step("page dciapp://movieStart/?x=0&y=0&w=320&h=480");
		assertEquals(List.of("sound: pause"), sound(() -> steps.step("screen off")));
		assertEquals(List.of(), sound(() -> steps.step("screen on")));
		assertEquals(List.of("sound: resume"), sound(() -> steps.step("unlock")));
		SystemData.setSoundOff(1);
		steps.step("home");
		assertTrue(sound(() -> steps.step("return")).containsAll(List.of("sound: music volume 0", "sound: se volume 0")));
	}

	// ***** ads *****

	private List<String> events() {
		List<String> names = new ArrayList<String>();
		for (JSONObject e : MobileAppTracker.events) {
			names.add(e.optString("event"));
		}
		return names;
	}

	@Test
	public void adsReachTheirSdksUnlessTheServerStopsThem() {
		steps.launch(KonamiSplashActivity.class, app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()));
		steps.idle(5000);
		assertEquals(TitleActivity.class, steps.foreground().getClass());
		assertEquals(List.of("conversion default"), AdManager.sent);
		assertEquals("Open", events().get(0));
		game();
		page("adOnInstall/");
		assertTrue(events().contains("install"));
		assertEquals("ltv 1", AdManager.sent.get(AdManager.sent.size() - 1));

		// The server turns the ads off; they stay off for a user with a save file.
		server.adEnable = "adx=0,fox=0,app=0";
		page("jumpToTitlePage/?msg=");
		steps.idle(1000);
		MobileAppTracker.events.clear();
		steps.step("tap imageButton2");
		steps.idle(1000);
		assertEquals(MainActivity.class, steps.foreground().getClass());
		assertEquals(List.of(), events());
	}

	@Test
	public void adSwitchesFollowTheServerTheSaveFileAndDeepLinks() {
		Settings.setAdEnable("adx=2,fox=2,app=0");
		assertEquals("0 0 1", SystemData.stopAdx() + " " + SystemData.stopFox() + " " + SystemData.stopApp());
		Settings.setUserData(1);
		assertEquals("1 1", SystemData.stopAdx() + " " + SystemData.stopFox());
		Settings.setAdEnable("adx=0");
		assertEquals("1 0", SystemData.stopAdx() + " " + SystemData.stopFox());
		Settings.setSubUri("a=1");
		assertEquals(0, SystemData.stopAdx());
	}

	@Test
	public void shopFailuresEndWithAResultThePageKnows() throws Exception {
		// The paid store signs with the test's key, not the app's: once it owns a purchase, the
		// app's store queries fail.
		BillingApp.install(PluginTest.PaidService.class);
		game();
		// An item list that fails to parse is not kept; the page sets it again.
		page("setItemList/?callback=set&shop_items=" + Uri.encode(ITEMS.replace(",\"name\":\"B\"", "")));
		assertEquals("javascript: set(false)", page());
		page("getItemCount/?callback=count");
		assertEquals("javascript: count(0)", page());
		page("setItemList/?callback=set&shop_items=" + Uri.encode(ITEMS));
		assertEquals("javascript: set(true)", page());

		page("onSetPayload/?payload=p1");
		page("onBuyItem/?itemCode=crystal_pack_a");
		// No dialog answered yet, as in a new process.
		Field dialog = IabMain.class.getDeclaredField("m_dialogResult");
		dialog.setAccessible(true);
		dialog.setInt(null, 0);
		page("onGetList/");
		steps.idle(500);
		page("onDialogButton/?callback=dialog");
		assertEquals("javascript: dialog(1)", page());
		page("onPurchase/?itemCode=crystal_pack_a");
		steps.idle(500);
		page("onBuyState/?callback=state");
		assertEquals("javascript: state(" + IabMain.STATE_Failed + ")", page());
	}
}
