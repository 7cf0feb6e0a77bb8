package com.google.android.gms.iid;

import android.content.Context;
import android.os.Bundle;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Stand-in for Google Play services' InstanceID (not served here; this stand-in plays the
 * service too): getToken answers a token computed from the app's package, the authorized
 * entity (the sender id) and the scope.
 */
public class InstanceID {
	private final Context mContext;

	private InstanceID(Context context) {
		mContext = context;
	}

	public static InstanceID getInstance(Context context) {
		return new InstanceID(context.getApplicationContext());
	}

	public String getToken(String authorizedEntity, String scope, Bundle extras) throws IOException {
		String key = mContext.getPackageName() + ":" + authorizedEntity + ":" + scope;
		return UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
	}
}
