package jp.appAdForce.android;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the F.O.X ad-tracking SDK's AdManager (the tracking service is not rebuilt here):
 * the members jp.obririx.ad.AdFox calls. The install conversion counts once per install (kept in
 * the app's preferences); a re-engagement counts when the intent carries a link. Each conversion
 * sent is recorded and printed.
 */
public class AdManager {
	/** Every conversion sent so far, as printed. */
	public static final List<String> sent = new ArrayList<String>();

	private final Context context;

	public AdManager(Context context) {
		this.context = context;
	}

	public void sendConversion(String url) {
		if (!converted()) {
			prefs().edit().putString("conversion", url).commit();
			send("conversion " + url);
		}
	}

	/** True once the install conversion was sent. */
	boolean converted() {
		return prefs().getString("conversion", null) != null;
	}

	private SharedPreferences prefs() {
		return context.getSharedPreferences("jp.appAdForce.android", Context.MODE_PRIVATE);
	}

	public void sendReengagementConversion(Intent intent) {
		Uri link = intent == null ? null : intent.getData();
		if (link != null) {
			send("reengagement " + link);
		}
	}

	static void send(String conversion) {
		sent.add(conversion);
		System.out.println("F.O.X " + conversion);
	}
}
