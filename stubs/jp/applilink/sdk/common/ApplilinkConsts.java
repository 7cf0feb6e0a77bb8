package jp.applilink.sdk.common;

/**
 * Stand-in for the Applilink ad SDK's constants (the ad service is not rebuilt here): the values
 * its callers name.
 */
public class ApplilinkConsts {
	/** Where the SDK connects; callers pass the value code as a decimal string. */
	public enum Environment {
		SANDBOX(1), RELEASE(2);

		private final int valueCode;

		Environment(int valueCode) {
			this.valueCode = valueCode;
		}

		public int getValueCode() {
			return valueCode;
		}
	}

	public enum AdModel {
		AREA_RECTANGLE, AREA_SQUARE, LIST, PERMANENT, REWARDVIEW, INTERSTITIAL
	}

	public enum AdVerticalAlign {
		TOP, MIDDLE, BOTTOM
	}
}
