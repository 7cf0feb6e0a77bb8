package com.mobileapptracker;

import android.content.Context;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the MobileAppTracker (HasOffers) SDK (the tracking service is not rebuilt here): the
 * members jp.obririx.ad.AdHasOffers calls. It keeps the ids, user id and referrer it is told; each
 * track call returns 1 when the event is accepted (recorded, printed and handed to the MATResponse)
 * and -1 when refused: an empty event name, or an install or update already tracked in this process
 * while duplicates are not allowed.
 */
public class MobileAppTracker {
	/** Every accepted event so far. */
	public static final List<JSONObject> events = new ArrayList<JSONObject>();

	private final String packageName;
	private final String advertiserId;
	private final boolean collectMacAddress;
	private final boolean collectDeviceId;
	private MATResponse response = null;
	private boolean allowDuplicates = false;
	private boolean debugMode = false;
	private String userId = null;
	private String eventReferrer = null;

	public MobileAppTracker(Context context, String advertiserId, String conversionKey, boolean collectMacAddress,
			boolean collectDeviceId) {
		this.packageName = context.getPackageName();
		this.advertiserId = advertiserId;
		this.collectMacAddress = collectMacAddress;
		this.collectDeviceId = collectDeviceId;
	}

	public void setMATResponse(MATResponse response) {
		this.response = response;
	}

	public void setAllowDuplicates(boolean allowDuplicates) {
		this.allowDuplicates = allowDuplicates;
	}

	public void setDebugMode(boolean debugMode) {
		this.debugMode = debugMode;
	}

	public void setUserId(String userId) {
		this.userId = userId;
	}

	public void setEventReferrer(String eventReferrer) {
		this.eventReferrer = eventReferrer;
	}

	public int trackInstall() {
		return track("install", 0, null);
	}

	public int trackUpdate() {
		return track("update", 0, null);
	}

	public int trackAction(String event) {
		return track(event, 0, null);
	}

	public int trackAction(String event, double revenue, String currency) {
		return track(event, revenue, currency);
	}

	private int track(String event, double revenue, String currency) {
		boolean once = event != null && (event.equals("install") || event.equals("update"));
		if (event == null || event.isEmpty() || once && !allowDuplicates && alreadyTracked(event)) {
			System.out.println("MobileAppTracker.track " + event + " refused");
			return -1;
		}
		JSONObject data = new JSONObject();
		try {
			data.put("event", event).put("package", packageName).put("advertiser_id", advertiserId)
					.put("user_id", userId).put("referrer", eventReferrer)
					.put("revenue", currency == null ? null : revenue).put("currency", currency)
					.put("mac_address", collectMacAddress).put("device_id", collectDeviceId).put("debug", debugMode);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
		events.add(data);
		System.out.println("MobileAppTracker.track " + data);
		if (response != null) {
			response.didSucceedWithData(data);
		}
		return 1;
	}

	private static boolean alreadyTracked(String event) {
		for (JSONObject e : events) {
			if (event.equals(e.optString("event"))) {
				return true;
			}
		}
		return false;
	}
}
