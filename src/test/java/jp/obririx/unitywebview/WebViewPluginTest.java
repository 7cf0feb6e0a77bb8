/*
 * Drives the WebView plug-in and its SWFC subclass in Robolectric and checks what reaches the game
 * object through UnityPlayer.messages. Each test opens the plug-in's window through open, then
 * calls the page's WebViewClient, WebChromeClient or JavaScript interface directly and compares
 * the whole ordered message log. The SWFC variant replaces the Unity interface with a dciapp one
 * and turns dciapp links into app messages. Both variants are held to the same rules: file-origin
 * limits stay on, external schemes go only to an installed app, and only main-frame load errors
 * are reported.
 */
package jp.obririx.unitywebview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebViewClient;

import com.unity3d.player.UnityPlayer;

import java.util.Collections;
import java.util.Map;
import java.util.stream.Collectors;

import jp.obririx.swfc.AppTestRunner;
import jp.obririx.swfcwebview.SWFCWebViewPlugin;
import jp.obririx.swfcwebview.SWFCWebViewPluginJSInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

/** The WebView overlay: page loads, links and the page's messages reach the game object. */
@RunWith(AppTestRunner.class)
public class WebViewPluginTest {
	private Activity activity;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		UnityPlayer.currentActivity = activity;
		// The log is static and tests compare all of it, so entries left by an earlier test would
		// break every expected string.
		UnityPlayer.messages.clear();
	}

	/** The shown plug-in window's WebView, after the page was loaded as the engine does. */
	private WebViewPluginWebView open(WebViewPlugin plugin) {
		// Init and then LoadUrl, as the engine calls them; the window is taken as the latest
		// dialog, and progress 100 is fired by hand, which is why every expected log starts with
		// OnProgressChangedCall 100.
		plugin._WebViewPlugin_Init("web", "UA/1", false, false);
		plugin._WebViewPlugin_LoadUrl("http://127.0.0.1/a.html", null);
		WebViewPluginWindow window = (WebViewPluginWindow) ShadowDialog.getLatestDialog();
		assertTrue(window.isShowing());
		ShadowWebView page = shadowOf(window.mWebView);
		assertEquals("http://127.0.0.1/a.html", page.getLastLoadedUrl());
		page.getWebChromeClient().onProgressChanged(window.mWebView, 100);
		return window.mWebView;
	}

	private static String messages() {
		// Each record becomes its three parts joined by spaces and ended by a newline; for
		// example, web, CallFromJS, hello gives the line web CallFromJS hello.
		return UnityPlayer.messages.stream().map(m -> String.join(" ", m) + "\n").collect(Collectors.joining());
	}

	@Test
	public void pageLinkAndScriptReachTheGameObject() {
		WebViewPluginWebView view = open(new WebViewPlugin());
		assertEquals("UA/1", view.getSettings().getUserAgentString());
		WebViewClient client = shadowOf(view).getWebViewClient();
		// An http link returns false, so the WebView loads it itself and OnUrlChangedCall follows;
		// the mailto link returns true, starts an ACTION_VIEW activity and adds nothing to the
		// log.
		assertFalse(client.shouldOverrideUrlLoading(view, "http://127.0.0.1/b.html"));
		((WebViewPluginJSInterface) shadowOf(view).getJavascriptInterface("Unity")).call("hello");
		assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@b.c"));
		assertEquals(Intent.ACTION_VIEW, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
		assertEquals("web OnProgressChangedCall 100\nweb OnUrlChangedCall http://127.0.0.1/b.html\n"
				+ "web CallFromJS hello\n", messages());
	}

	@Test
	public void swfcPageSendsDciappMessagesToTheApp() {
		WebViewPluginWebView view = open(new SWFCWebViewPlugin());
		// The SWFC variant exposes no Unity interface; a dciapp message sent by script and a
		// dciapp link both become SWFCSendMessageToApp, while an https link loads normally.
		assertNull(shadowOf(view).getJavascriptInterface("Unity"));
		((SWFCWebViewPluginJSInterface) shadowOf(view).getJavascriptInterface("dciapp")).msg("dciapp://scene/home");
		WebViewClient client = shadowOf(view).getWebViewClient();
		assertTrue(client.shouldOverrideUrlLoading(view, "dciapp://scene/shop"));
		assertFalse(client.shouldOverrideUrlLoading(view, "https://127.0.0.1/c.html"));
		assertEquals("web OnProgressChangedCall 100\nweb SWFCSendMessageToApp dciapp://scene/home\n"
				+ "web SWFCSendMessageToApp dciapp://scene/shop\nweb OnUrlChangedCall https://127.0.0.1/c.html\n", messages());
	}

	/** Scripts in a file page read neither other local files nor other origins. */
	@Test
	public void filePagesKeepTheSameOriginPolicy() {
		for (WebViewPlugin plugin : new WebViewPlugin[] { new WebViewPlugin(), new SWFCWebViewPlugin() }) {
			WebViewPluginWebView view = open(plugin);
			assertFalse(view.getSettings().getAllowFileAccessFromFileURLs());
			assertFalse(view.getSettings().getAllowUniversalAccessFromFileURLs());
		}
	}

	/** A link no installed app takes is dropped; one the mail app takes still goes to it. */
	@Test
	public void linkWithASchemeNoAppHandlesIsDropped() {
		// With activity checking on, starting an intent that no registered activity resolves fails
		// instead of being recorded; the mail filter needs CATEGORY_DEFAULT because implicit
		// starts add that category.
		shadowOf(activity.getApplication()).checkActivities(true);
		ComponentName mail = new ComponentName("com.example.mail", "com.example.mail.ComposeActivity");
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("mailto");
		shadowOf(activity.getPackageManager()).addActivityIfNotPresent(mail);
		shadowOf(activity.getPackageManager()).addIntentFilterForActivity(mail, filter);
		for (WebViewPlugin plugin : new WebViewPlugin[] { new WebViewPlugin(), new SWFCWebViewPlugin() }) {
			WebViewPluginWebView view = open(plugin);
			WebViewClient client = shadowOf(view).getWebViewClient();
			// The market link is still consumed (true) but nothing starts, and no exception
			// reaches the test.
			assertTrue(client.shouldOverrideUrlLoading(view, "market://details?id=jp.example"));
			assertNull(shadowOf(activity.getApplication()).getNextStartedActivity());
			assertTrue(client.shouldOverrideUrlLoading(view, "mailto:a@b.c"));
			assertEquals("mailto:a@b.c", shadowOf(activity.getApplication()).getNextStartedActivity().getDataString());
		}
	}

	/** An image the page references fails: no error reaches the game; the page's own failure does. */
	@Test
	public void failedImageLeavesThePageAlone() {
		for (WebViewPlugin plugin : new WebViewPlugin[] { new WebViewPlugin(), new SWFCWebViewPlugin() }) {
			WebViewPluginWebView view = open(plugin);
			WebViewClient client = shadowOf(view).getWebViewClient();
			client.onReceivedError(view, request("http://127.0.0.1/a.png", false), error(WebViewClient.ERROR_FILE_NOT_FOUND));
			// A failed image (not the main frame) sends nothing; the page's own ERROR_CONNECT,
			// which is -6, reaches the game.
			client.onReceivedError(view, request("http://127.0.0.1/a.html", true), error(WebViewClient.ERROR_CONNECT));
		}
		// The log is not cleared between the two plug-ins, so the expected text holds one pair of
		// lines per plug-in.
		assertEquals("web OnProgressChangedCall 100\nweb OnReceivedErrorCall -6\n"
				+ "web OnProgressChangedCall 100\nweb OnReceivedErrorCall -6\n", messages());
	}

	private static WebResourceRequest request(final String url, final boolean mainFrame) {
		return new WebResourceRequest() {
			public Uri getUrl() { return Uri.parse(url); }
			// isForMainFrame is what separates a page failure from a sub-resource one.
			public boolean isForMainFrame() { return mainFrame; }
			public boolean isRedirect() { return false; }
			public boolean hasGesture() { return false; }
			public String getMethod() { return "GET"; }
			public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
		};
	}

	private static WebResourceError error(final int code) {
		return new WebResourceError() {
			public int getErrorCode() { return code; }
			public CharSequence getDescription() { return "failed"; }
		};
	}
}
