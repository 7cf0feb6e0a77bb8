/*
 * Drives the applilink plug-in's calls through a Robolectric activity and checks the answer each
 * one sends back to Unity, read as the last recorded UnitySendMessage. Call order within each test
 * matters: the unread count and the installable flag depend on earlier calls, and a touched ad
 * must have been shown first.
 */
package jp.obririx.unity.applilink.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import jp.obririx.swfc.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class UnityApplilinkPluginTest {
	private UnityApplilinkPlugin plugin;

	@Before
	public void setUp() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		plugin = UnityApplilinkPlugin.getInstance(activity);
	}

	/** The last reply Unity received on Ads.<function>. */
	private static String reply(String function) {
		// Only the newest entry is read, and the list is never cleared here, so each checked call
		// must send its own message. Asserting the object and method catches a stale entry only
		// when they differ, and an empty list makes get throw.
		String[] m = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
		assertEquals("Ads." + function, m[0] + "." + m[1]);
		return m[2];
	}

	@Test
	public void eachCallAnswersUnity() {
		plugin.initialize("12345", "1", "Ads", "OnInit");
		assertEquals("success", reply("OnInit"));
		plugin.isEnableRecommendBanner("LIST", "Ads", "OnBanner");
		assertEquals("on", reply("OnBanner"));
		// Before the list is opened the count is not success=0; after openRecommendList it is
		// success=0, and after resume it is success=1.
		plugin.getRecommendUnreadCount("LIST", "menu", "Ads", "OnUnread");
		assertNotEquals("success=0", reply("OnUnread"));
		plugin.openRecommendList("LIST", "menu", "Ads", "OnList");
		assertEquals("success", reply("OnList"));
		plugin.getRecommendUnreadCount("LIST", "menu", "Ads", "OnUnread");
		assertEquals("success=0", reply("OnUnread"));
		plugin.resume();
		plugin.getRecommendUnreadCount("LIST", "menu", "Ads", "OnUnread");
		assertEquals("success=1", reply("OnUnread"));
		plugin.openRewardList("menu", "Ads", "OnReward");
		assertEquals("success", reply("OnReward"));
		plugin.setUserId("");
		plugin.getRewardInstallableFlag("Ads", "OnInstallable");
		assertEquals("no", reply("OnInstallable"));
		plugin.setUserId("u1");
		plugin.getRewardInstallableFlag("Ads", "OnInstallable");
		assertEquals("yes", reply("OnInstallable"));
		plugin.showOwnAd("menu", "678", "c1");
		plugin.touchOwnAd("menu", "678", "c1", "Ads", "OnTouch");
		assertEquals("success", reply("OnTouch"));
	}

	/** Failures reach Unity as the SDK's error code. */
	@Test
	public void failuresAnswerTheErrorCode() {
		// With appli id YOUR_APPLI_ID, initialize answers 2, and the banner and list calls then
		// answer 1.
		plugin.initialize("YOUR_APPLI_ID", "2", "Ads", "OnInit");
		assertEquals("2", reply("OnInit"));
		plugin.isEnableRecommendBanner("LIST", "Ads", "OnBanner");
		assertEquals("1", reply("OnBanner"));
		plugin.openRecommendList("LIST", "menu", "Ads", "OnList");
		assertEquals("1", reply("OnList"));
		// RELEASE: no live ads here
		plugin.initialize("12345", "2", "Ads", "OnInit");
		assertEquals("success", reply("OnInit"));
		plugin.isEnableRecommendBanner("LIST", "Ads", "OnBanner");
		assertEquals("off", reply("OnBanner"));
		plugin.openRecommendList("LIST", "menu", "Ads", "OnList");
		assertEquals("3", reply("OnList"));
		// A creative id never passed to showOwnAd makes touchOwnAd answer 2.
		plugin.touchOwnAd("menu", "678", "never-shown", "Ads", "OnTouch");
		assertEquals("2", reply("OnTouch"));
	}
}
