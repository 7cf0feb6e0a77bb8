/*
 * Records in order the calls the app makes on Chartboost. init opens the session and shows an
 * interstitial, and start forwards onStart. The first back press closes the interstitial and the
 * second finds nothing shown.
 */
package jp.obririx.ad;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;

import java.util.Arrays;

import jp.obririx.swfc.AppTestRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

@RunWith(AppTestRunner.class)
public class AdChartboostTest {
	@Test
	public void initShowsAnInterstitialThatBackCloses() {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The list is static, so it is cleared first to keep earlier calls out.
		Chartboost.calls.clear();
		AdChartboost.init(activity, "app1", "sig1");
		AdChartboost.start(activity);
		AdChartboost.backPressed(activity);
		AdChartboost.backPressed(activity);
		assertEquals(Arrays.asList("onCreate app1", "startSession started", "showInterstitial shown",
				"onStart Activity", "onBackPressed closed the interstitial", "onBackPressed nothing shown"),
				Chartboost.calls);
	}
}
