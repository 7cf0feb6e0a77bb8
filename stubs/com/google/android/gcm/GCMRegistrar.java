package com.google.android.gcm;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for the legacy GCM client library's GCMRegistrar (Google's push service is not
 * served here). This stand-in plays the push service too: register answers with a registration
 * id computed from the app's package and the sender ids, delivered as the service delivers it,
 * a REGISTRATION broadcast to the app, whose GCMBroadcastReceiver hands it to the app's
 * GCMBaseIntentService (onRegistered). The ids and the server flags are kept in the app's
 * preferences.
 */
public final class GCMRegistrar {
	static final String REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";
	static final String RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
	private static final long DEFAULT_ON_SERVER_LIFESPAN_MS = 7L * 24 * 60 * 60 * 1000;

	private GCMRegistrar() {
	}

	/** The push service is this stand-in, so every device can use it. */
	public static void checkDevice(Context context) {
	}

	/** The app must declare a receiver for the service's broadcasts. */
	public static void checkManifest(Context context) {
		String pkg = context.getPackageName();
		if (context.getPackageManager().queryBroadcastReceivers(new Intent(RECEIVE).setPackage(pkg), 0).isEmpty()) {
			throw new IllegalStateException("No receiver for " + RECEIVE + " in " + pkg);
		}
	}

	public static void register(Context context, String... senderIds) {
		String pkg = context.getPackageName();
		String id = UUID.nameUUIDFromBytes((pkg + ":" + TextUtils.join(",", senderIds)).getBytes(StandardCharsets.UTF_8)).toString();
		context.sendBroadcast(new Intent(REGISTRATION).setPackage(pkg).addCategory(pkg).putExtra("registration_id", id));
	}

	public static void unregister(Context context) {
		String pkg = context.getPackageName();
		context.sendBroadcast(new Intent(REGISTRATION).setPackage(pkg).addCategory(pkg).putExtra("unregistered", pkg));
	}

	public static String getRegistrationId(Context context) {
		return prefs(context).getString("regId", "");
	}

	public static boolean isRegistered(Context context) {
		return getRegistrationId(context).length() > 0;
	}

	/** Stores the id the service answered; returns the one it replaces. */
	static String setRegistrationId(Context context, String regId) {
		String old = getRegistrationId(context);
		prefs(context).edit().putString("regId", regId).commit();
		return old;
	}

	public static void setRegisteredOnServer(Context context, boolean flag) {
		long expiry = System.currentTimeMillis() + getRegisterOnServerLifespan(context);
		prefs(context).edit().putBoolean("onServer", flag).putLong("onServerExpirationTime", expiry).commit();
	}

	/** True until the lifespan set at setRegisteredOnServer(true) has passed. */
	public static boolean isRegisteredOnServer(Context context) {
		SharedPreferences p = prefs(context);
		return p.getBoolean("onServer", false) && System.currentTimeMillis() <= p.getLong("onServerExpirationTime", 0);
	}

	public static void setRegisterOnServerLifespan(Context context, long lifespan) {
		prefs(context).edit().putLong("onServerLifeSpan", lifespan).commit();
	}

	public static long getRegisterOnServerLifespan(Context context) {
		return prefs(context).getLong("onServerLifeSpan", DEFAULT_ON_SERVER_LIFESPAN_MS);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("com.google.android.gcm", Context.MODE_PRIVATE);
	}
}
