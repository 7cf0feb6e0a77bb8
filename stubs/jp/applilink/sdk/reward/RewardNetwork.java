package jp.applilink.sdk.reward;

import android.app.Activity;
import android.view.ViewGroup;

import jp.applilink.sdk.applilink.ApplilinkNetwork;
import jp.applilink.sdk.common.network.ApplilinkNetworkHandler;

/**
 * Stand-in for the Applilink ad SDK's reward ads (the ad service is not rebuilt here): it shows
 * nothing. A reward is credited to the user id the app set, so reward apps are installable ("0";
 * "1" for not) only while ads are served and a user id is set.
 */
public class RewardNetwork {
	public static void openAdScreen(Activity activity, ViewGroup container, String location,
			ApplilinkNetworkHandler handler) {
		if (ApplilinkNetwork.ready(handler, true)) {
			handler.onSuccess(location);
		}
	}

	/** 1 when reward ads are served, else 0. */
	public static void getAdStatus(ApplilinkNetworkHandler handler) {
		if (ApplilinkNetwork.ready(handler, false)) {
			handler.onSuccess(ApplilinkNetwork.servesAds() ? 1 : 0);
		}
	}

	public static void getAllInstallFlg(ApplilinkNetworkHandler handler) {
		if (ApplilinkNetwork.ready(handler, false)) {
			String userId = ApplilinkNetwork.getUserId();
			handler.onSuccess(ApplilinkNetwork.servesAds() && userId != null && !userId.isEmpty() ? "0" : "1");
		}
	}
}
