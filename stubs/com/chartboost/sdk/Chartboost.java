package com.chartboost.sdk;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Chartboost ad SDK (the ad service is not rebuilt here): the members
 * jp.obririx.ad.AdChartboost calls. It keeps the app and the activity it is told of; a session
 * starts only after onCreate with an app id and signature, an interstitial shows only in a session
 * while an activity is there, and the back key closes a shown one. Each call is recorded and printed.
 */
public class Chartboost {
	private static Chartboost shared = null;

	/** Every call so far, as printed. */
	public static final List<String> calls = new ArrayList<String>();

	private Activity activity = null;
	private String appId = null;
	private boolean session = false;
	private boolean interstitialShown = false;

	public static Chartboost sharedChartboost() {
		if (shared == null) {
			shared = new Chartboost();
		}
		return shared;
	}

	/** The delegate (callbacks) is optional; the callers pass none. */
	public void onCreate(Activity activity, String appId, String appSignature, Object delegate) {
		boolean valid = appId != null && !appId.isEmpty() && appSignature != null && !appSignature.isEmpty();
		this.activity = activity;
		this.appId = valid ? appId : null;
		record("onCreate " + appId + (valid ? "" : " refused: no app id or signature"));
	}

	public void startSession() {
		session = appId != null;
		record("startSession " + (session ? "started" : "refused: not created"));
	}

	public void showInterstitial() {
		interstitialShown = session && activity != null;
		record("showInterstitial " + (interstitialShown ? "shown" : "not shown"));
	}

	public void onStart(Activity activity) {
		this.activity = activity;
		record("onStart " + activity.getClass().getSimpleName());
	}

	public void onStop(Activity activity) {
		record("onStop " + activity.getClass().getSimpleName());
	}

	public void onDestroy(Activity activity) {
		if (activity == this.activity) {
			this.activity = null;
			interstitialShown = false;
		}
		record("onDestroy " + activity.getClass().getSimpleName());
	}

	/** True when the back key closed a shown interstitial. */
	public boolean onBackPressed() {
		boolean closed = interstitialShown;
		interstitialShown = false;
		record("onBackPressed " + (closed ? "closed the interstitial" : "nothing shown"));
		return closed;
	}

	private static void record(String call) {
		calls.add(call);
		System.out.println("Chartboost." + call);
	}
}
