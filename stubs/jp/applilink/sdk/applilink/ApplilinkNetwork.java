package jp.applilink.sdk.applilink;

import android.app.Activity;

import jp.applilink.sdk.common.ApplilinkConsts.Environment;
import jp.applilink.sdk.common.ApplilinkErrors.ErrorCode;
import jp.applilink.sdk.common.ApplilinkException;
import jp.applilink.sdk.common.network.ApplilinkNetworkHandler;

/**
 * Stand-in for the Applilink ad SDK's entry point (the ad service is not rebuilt here). It keeps
 * the app id (digits only), environment, sessions and user id it is told. No live ad server can be
 * reached from here: only the SANDBOX environment serves ads, one test ad for each session (each
 * initialize or resume); RELEASE serves none. It prints each start and resume.
 */
public class ApplilinkNetwork {
	private static String appliId = null;
	private static Environment environment = null;
	private static String userId = null;
	private static int sessions = 0;

	/** Starts the SDK; a failed start leaves it not initialized. */
	public static void initialize(Activity activity, String appliId, Environment environment,
			ApplilinkNetworkHandler handler) {
		ApplilinkNetwork.appliId = null;
		if (activity == null || environment == null || appliId == null || !appliId.matches("[0-9]+")) {
			System.out.println("Applilink initialize " + appliId + " " + environment + ": " + ErrorCode.APPLILINK_INVALID_PARAMETER);
			handler.onFailure(new ApplilinkException(ErrorCode.APPLILINK_INVALID_PARAMETER));
			return;
		}
		ApplilinkNetwork.appliId = appliId;
		ApplilinkNetwork.environment = environment;
		sessions++;
		System.out.println("Applilink initialize " + appliId + " " + environment + ": session " + sessions);
		handler.onSuccess(appliId);
	}

	/** A new session of the app (counted only once initialized). */
	public static void resume() {
		if (appliId != null) {
			sessions++;
		}
		System.out.println("Applilink resume: " + (appliId != null ? "session " + sessions : "not initialized"));
	}

	public static void setUserId(String userId) {
		ApplilinkNetwork.userId = userId;
	}

	public static int getSessions() {
		return sessions;
	}

	public static String getUserId() {
		return userId;
	}

	/** True when ads are served now. */
	public static boolean servesAds() {
		return appliId != null && environment == Environment.SANDBOX;
	}

	/**
	 * For the ad calls: true when the SDK is initialized (and, with needAds, serves ads);
	 * otherwise answers the handler's failure and returns false.
	 */
	public static boolean ready(ApplilinkNetworkHandler handler, boolean needAds) {
		ErrorCode error = appliId == null ? ErrorCode.APPLILINK_NOT_INITIALIZED
				: needAds && !servesAds() ? ErrorCode.APPLILINK_NO_AD : null;
		if (error != null) {
			handler.onFailure(new ApplilinkException(error));
		}
		return error == null;
	}
}
