/*
 * Tests the static Plugin calls that Unity makes, with UnityPlayer.currentActivity set to a plain
 * Robolectric activity, and how InitializeActivity takes apart a deep link. The checks cover
 * stored settings and volume clamping, the device hash and its persistence, signature,
 * package-name and root checks, clipboard and device info. setUp reports external storage as
 * mounted and builds a fresh activity before each test.
 */
package jp.obririx.sysdata;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.text.ClipboardManager;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.time.Duration;
import java.util.Base64;

import jp.obririx.swfc.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;

/** The Unity calls of jp.obririx.sysdata.Plugin, and its deep-link InitializeActivity. */
@RunWith(AppTestRunner.class)
public class SysDataPluginTest {
	private Activity activity;

	@Before
	public void setUp() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
	}

	@Test
	public void savedSettingsAreKeptAndVolumesClamped() {
		Plugin.SetId("123456789");
		Plugin.SetToken("tok");
		Plugin.SetSoundOff(true);
		// Volumes are held to 0..1: 1.5 reads back as 1.0 and -0.2 as 0.0.
		Plugin.SetBgmVolume(1.5f);
		Plugin.SetSeVolume(-0.2f);
		Plugin.SetInfoDialog(true);
		assertEquals("123456789", Plugin.GetId());
		assertEquals("tok", Plugin.GetToken());
		assertTrue(Plugin.GetSoundOff());
		assertEquals(1.0f, Plugin.GetBgmVolume(), 0f);
		assertEquals(0.0f, Plugin.GetSeVolume(), 0f);
		assertTrue(Plugin.GetInfoDialog());
	}

	@Test
	public void deviceHashWithoutAdIdIsStoredAndReadBack() {
		// The hash is "f__" followed by 64 hex digits. A second instance returns the same stored
		// value even though it is given a different argument.
		String hash = new DeviceHash(activity).get("42");
		assertTrue(hash, hash.matches("f__[0-9a-f]{64}"));
		// A later start finds the hash in storage instead of making a new one.
		assertEquals(hash, new DeviceHash(activity).get("other"));
		assertTrue(Plugin.GetLegacyDeviceHash().matches("[0-9a-f]{32}"));
	}

	@Test
	public void tamperChecks() throws Exception {
		PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
		// Installs a made-up signature. VerifySignature is expected to take the Base64 of its MD5
		// without padding, 22 characters for a 16-byte digest, while a different 22-character
		// string is rejected.
		info.signatures = new Signature[] { new Signature("30820100a0") };
		byte[] md5 = MessageDigest.getInstance("MD5").digest(info.signatures[0].toByteArray());
		assertTrue(Plugin.VerifySignature(Base64.getEncoder().withoutPadding().encodeToString(md5)));
		assertFalse(Plugin.VerifySignature("AAAAAAAAAAAAAAAAAAAAAA"));
		assertTrue(Plugin.VerifyPackagename1());
		assertTrue(Plugin.VerifyPackagename2("jp.obririx.swfc"));
		assertFalse(Plugin.VerifyPackagename2("jp.obririx.other"));
		assertFalse(Plugin.GetRootDevice());
		PackageInfo su = new PackageInfo();
		su.packageName = "eu.chainfire.supersu";
		// Installing a package under this name turns GetRootDevice from false to true, so the
		// check looks at installed packages.
		shadowOf(activity.getPackageManager()).installPackage(su);
		assertTrue(Plugin.GetRootDevice());
	}

	@Test
	public void clipboardCopy() {
		Plugin.ClipboardCopy("invite code");
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals("invite code", clipboard.getText().toString());
	}

	@Test
	public void deviceInfoComesFromThePackageAndDisplay() {
		assertEquals("1.0.0", Plugin.GetVersionName());
		assertEquals(activity.getResources().getDisplayMetrics().density, Plugin.GetDensity(), 0f);
	}

	@Test
	public void deepLinkStoresThePartAfterStartAndOpensTheApp() {
		Activity entry = Robolectric.buildActivity(InitializeActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.parse("jp.obririx.swfc://start/event/12%2F3"))).setup().get();
		// Advancing the main looper by 20 ms lets work InitializeActivity posted run before the
		// started activity is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
		// The path after start, "event/12%2F3", comes back as "event&12&3": the encoded slash is
		// decoded and split like the others, and the parts are joined with &.
		assertEquals("event&12&3", Plugin.GetInitializeUrl());
		// The re-engagement parameter keeps the whole URL as given, still encoded.
		assertEquals("jp.obririx.swfc://start/event/12%2F3", Plugin.GetAFReEngagementParam());
		assertEquals("jp.obririx.swfc.KonamiSplashActivity", shadowOf(entry).getNextStartedActivity().getComponent().getClassName());
		assertTrue(entry.isFinishing());

		// Another app's scheme leaves the URL empty; a URL longer than 512 is not taken apart.
		Robolectric.buildActivity(InitializeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse("other://start/x"))).setup();
		assertEquals("", Plugin.GetInitializeUrl());
		// The prefix is 24 characters, so 500 more give 524, over the 512 limit; the initialize
		// URL stays empty but the raw URL is still kept.
		String longUrl = "jp.obririx.swfc://start/" + "a".repeat(500);
		Robolectric.buildActivity(InitializeActivity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(longUrl))).setup();
		assertEquals("", Plugin.GetInitializeUrl());
		assertEquals(longUrl, Plugin.GetAFReEngagementParam());
	}
}
