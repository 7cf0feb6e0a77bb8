package jp.applilink.sdk.recommend;

import android.app.Activity;
import android.graphics.Rect;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jp.applilink.sdk.applilink.ApplilinkNetwork;
import jp.applilink.sdk.common.ApplilinkConsts.AdModel;
import jp.applilink.sdk.common.ApplilinkConsts.AdVerticalAlign;
import jp.applilink.sdk.common.ApplilinkErrors.ErrorCode;
import jp.applilink.sdk.common.ApplilinkException;
import jp.applilink.sdk.common.network.ApplilinkNetworkHandler;

/**
 * Stand-in for the Applilink ad SDK's recommend ads (the ad service is not rebuilt here): it shows
 * nothing and keeps what it is told. An ad list's unread count is the number of sessions since the
 * list at that model and location was last opened; a touched own ad must have been shown.
 */
public class RecommendNetwork {
	/** The session at which each "model/location" list was last opened. */
	private static final Map<String, Integer> readAt = new HashMap<String, Integer>();
	/** Own ads shown: "location/appliIdTo/creativeId". */
	private static final Set<String> ownAdsShown = new HashSet<String>();
	/** The ad area open now ("model/location/margin/align"), or null, and whether it is visible. */
	private static String area = null;
	private static boolean areaVisible = false;

	public static void openAdScreen(Activity activity, ViewGroup container, AdModel adModel, String location,
			ApplilinkNetworkHandler handler) {
		if (ApplilinkNetwork.ready(handler, true)) {
			readAt.put(adModel + "/" + location, ApplilinkNetwork.getSessions());
			handler.onSuccess(location);
		}
	}

	/** 1 when ads of this model are served, else 0. */
	public static void getAdStatus(AdModel adModel, ApplilinkNetworkHandler handler) {
		if (ApplilinkNetwork.ready(handler, false)) {
			handler.onSuccess(ApplilinkNetwork.servesAds() ? 1 : 0);
		}
	}

	public static void getUnreadCount(AdModel adModel, String location, ApplilinkNetworkHandler handler) {
		if (ApplilinkNetwork.ready(handler, false)) {
			Integer read = readAt.get(adModel + "/" + location);
			handler.onSuccess(ApplilinkNetwork.servesAds() ? ApplilinkNetwork.getSessions() - (read == null ? 0 : read) : 0);
		}
	}

	public static void openAdArea(Activity activity, ViewGroup parent, ViewGroup container, Rect margin,
			AdModel adModel, String location, AdVerticalAlign align, ApplilinkNetworkHandler handler) {
		if (ApplilinkNetwork.ready(handler, true)) {
			area = adModel + "/" + location + "/" + margin.toShortString() + "/" + align;
			areaVisible = true;
			handler.onSuccess(area);
		}
	}

	public static void closeAdArea(Activity activity, ViewGroup parent) {
		area = null;
		areaVisible = false;
	}

	public static void setAdAreaVisible(Activity activity, ViewGroup parent, boolean visible) {
		areaVisible = area != null && visible;
	}

	public static void openInterstitial(Activity activity, String location, ApplilinkNetworkHandler handler) {
		if (ApplilinkNetwork.ready(handler, true)) {
			handler.onSuccess(location);
		}
	}

	public static void openInterstitialMovie(Activity activity, String location, ApplilinkNetworkHandler handler) {
		openInterstitial(activity, location, handler);
	}

	public static void showOwnAd(String location, String appliIdTo, String creativeId) {
		ownAdsShown.add(location + "/" + appliIdTo + "/" + creativeId);
	}

	public static void touchOwnAd(Activity activity, String location, String appliIdTo, String creativeId,
			ApplilinkNetworkHandler handler) {
		if (!ApplilinkNetwork.ready(handler, false)) {
			return;
		}
		if (ownAdsShown.contains(location + "/" + appliIdTo + "/" + creativeId)) {
			handler.onSuccess(appliIdTo);
		} else {
			handler.onFailure(new ApplilinkException(ErrorCode.APPLILINK_INVALID_PARAMETER));
		}
	}
}
