/*
 * Checks that the com.obririx.sys plug-in shares its saved id, sound volume and device hash with
 * the sysdata plug-in. It also checks that callBack sends Unity one JSON message addressed to the
 * set game object. Last, a deep link that opens InitializeActivity stores the link's text after
 * "start" and its ADXID, then hands over to the splash activity. setUp makes a fresh activity
 * Unity's current activity before each test.
 */
package com.obririx.sys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.unity3d.player.UnityPlayer;

import java.time.Duration;

import jp.obririx.swfc.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** com.obririx.sys answers through jp.obririx.sysdata.SystemData and jp.obririx.util.GetDeviceHash. */
@RunWith(AppTestRunner.class)
public class SysPluginTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	@Test
	public void callsShareTheSavedSettingsWithSysdata() {
		// The values are written through com.obririx.sys and read back through jp.obririx.sysdata,
		// so both plug-ins must keep them in the same place.
		Plugin.SetId("777");
		Plugin.SetSeVolume(0.25f);
		Plugin.SetCurrency("JPY");
		assertEquals("777", jp.obririx.sysdata.Plugin.GetId());
		assertEquals(0.25f, jp.obririx.sysdata.Plugin.GetSeVolume(), 0f);
		assertEquals("JPY", Plugin.GetCurrency());
		assertEquals(jp.obririx.sysdata.Plugin.GetLegacyDeviceHash(), Plugin.GetDeviceHash());

		Plugin.SetGameObject("sys");
		Plugin.callBack("GetId", 0, "ok");
		// Each entry in UnityPlayer.messages holds game object, method and text; joined with
		// spaces the last one reads as the expected line.
		String[] m = UnityPlayer.messages.get(UnityPlayer.messages.size() - 1);
		assertEquals("sys CallBack {\"function\":\"GetId\",\"return\":0,\"result\":\"ok\"}", String.join(" ", m));
	}

	@Test
	public void deepLinkStoresThePartAfterStartAndTheAdxId() {
		Activity entry = Robolectric.buildActivity(InitializeActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("jp.obririx.swfc://start/page/7?ADXID=ad9"))).setup().get();
		// Runs main-looper work that is due within 20 ms before the checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		assertEquals("page&7?ADXID=ad9", Plugin.GetInitializeUrl());
		assertEquals("ad9", Plugin.GetAdxId());
		assertEquals("jp.obririx.swfc.KonamiSplashActivity", shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
		assertTrue(entry.isFinishing());
	}
}
