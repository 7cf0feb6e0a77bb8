package com.google.android.gcm;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the legacy GCM client library's GCMBaseIntentService: the intent service that
 * GCMBroadcastReceiver starts. A REGISTRATION intent stores the id and calls onRegistered (or,
 * when unregistered, clears it and calls onUnregistered); a RECEIVE intent is a message and goes
 * to onMessage.
 */
public abstract class GCMBaseIntentService extends IntentService {
	private final String[] mSenderIds;

	protected GCMBaseIntentService(String... senderIds) {
		super("GCMIntentService");
		mSenderIds = senderIds;
	}

	protected String[] getSenderIds(Context context) {
		return mSenderIds;
	}

	protected abstract void onMessage(Context context, Intent intent);

	protected abstract void onError(Context context, String errorId);

	protected abstract void onRegistered(Context context, String registrationId);

	protected abstract void onUnregistered(Context context, String registrationId);

	protected void onDeletedMessages(Context context, int total) {
	}

	/** True: the registration is tried again. */
	protected boolean onRecoverableError(Context context, String errorId) {
		return true;
	}

	@Override
	protected final void onHandleIntent(Intent intent) {
		if (GCMRegistrar.REGISTRATION.equals(intent.getAction())) {
			String id = intent.getStringExtra("registration_id");
			if (id != null) {
				GCMRegistrar.setRegistrationId(this, id);
				onRegistered(this, id);
			} else if (intent.getStringExtra("unregistered") != null) {
				onUnregistered(this, GCMRegistrar.setRegistrationId(this, ""));
			}
		} else if (GCMRegistrar.RECEIVE.equals(intent.getAction())) {
			onMessage(this, intent);
		}
	}
}
