package jp.appAdForce.android;

/**
 * Stand-in for the F.O.X ad-tracking SDK's LtvManager (the tracking service is not rebuilt here):
 * an in-app result (LTV point) is sent for the install the AdManager converted, and only once it
 * has; recorded and printed.
 */
public class LtvManager {
	private final AdManager adManager;

	public LtvManager(AdManager adManager) {
		this.adManager = adManager;
	}

	public void sendLtvConversion(int ltvId) {
		if (adManager.converted()) {
			AdManager.send("ltv " + ltvId);
		}
	}
}
