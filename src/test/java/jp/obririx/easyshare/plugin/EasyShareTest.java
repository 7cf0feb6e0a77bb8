/*
 * Exercises EasyShare against one installed app whose ShareActivity accepts ACTION_SEND for
 * text/plain and image/jpeg. A text share starts an explicit intent to that activity. An image
 * share adds the file to the media store and sends its content Uri in EXTRA_STREAM, and a second
 * share of the same path reuses that entry. shareClear removes the entry, and a file on external
 * storage lands in the media store's external volume.
 */
package jp.obririx.easyshare.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.ContentUris;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.nio.file.Files;

import jp.obririx.start.LegacyMediaStore;
import jp.obririx.swfc.AppTestRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Text and image go to the installed app whose activity name holds "twitter" / "facebook.com". */
@RunWith(AppTestRunner.class)
public class EasyShareTest {
	private Activity activity;

	@Before
	public void setUp() throws Exception {
		LegacyMediaStore.install();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The class name contains "twitter", which the Twitter check matches; no activity name
		// holds "facebook.com".
		ComponentName twitter = new ComponentName("com.example.twitter", "com.example.twitter.ShareActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataType("text/plain");
		filter.addDataType("image/jpeg");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(twitter);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(twitter, filter);
	}

	@Test
	public void shareTextGoesStraightToTheMatchingApp() {
		// checkTwitter finds the app (1) and checkFacebook finds none (0). shareFacebook then
		// returns -1 and starts nothing, while shareTwitter returns 0.
		assertEquals(1, EasyShare.checkTwitter(activity, false));
		assertEquals(0, EasyShare.checkFacebook(activity, false));
		assertEquals(-1, EasyShare.shareFacebook(activity, "hi", null));
		// An empty image path makes this a text-only share of type text/plain.
		assertEquals(0, EasyShare.shareTwitter(activity, "hi", ""));
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals("com.example.twitter.ShareActivity", sent.getComponent().getClassName());
		assertEquals("text/plain", sent.getType());
		assertEquals("hi", sent.getStringExtra(Intent.EXTRA_TEXT));
		// Only the Twitter share started an activity; the failed Facebook share started none.
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void shareImageRegistersTheFileOnceAndClearRemovesIt() throws Exception {
		File image = new File(activity.getCacheDir(), "shot.jpg");
		Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(0, EasyShare.shareTwitter(activity, "look", image.getPath()));
		Intent first = shadow.getNextStartedActivity();
		assertEquals("image/jpeg", first.getType());
		Uri uri = first.getParcelableExtra(Intent.EXTRA_STREAM);
		// Sharing the same path again gives the same Uri, so the file is registered once, not
		// twice.
		assertEquals(0, EasyShare.shareTwitter(activity, "again", image.getPath()));
		assertEquals(uri, shadow.getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));
		// The lookup by path finds the same row the share registered.
		assertEquals(uri, EasyShare.getImageAsApplication(activity.getContentResolver(), image.getPath()));

		EasyShare.shareClear(activity, image.getPath());
		// Once shareClear has run, the lookup for that path returns null.
		assertNull(EasyShare.getImageAsApplication(activity.getContentResolver(), image.getPath()));
	}

	/** An image on the external storage is shared from the external volume of the media store. */
	@Test
	public void shareImageOnExternalStorageRegistersItInTheExternalVolume() throws Exception {
		File image = new File(Environment.getExternalStorageDirectory(), "shot.jpg");
		Files.write(image.toPath(), new byte[] { 1, 2, 3 });
		assertEquals(0, EasyShare.shareTwitter(activity, "look", image.getPath()));
		Uri uri = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM);
		// removeId strips the row id, leaving the external volume's base Uri.
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, ContentUris.removeId(uri));
	}
}
