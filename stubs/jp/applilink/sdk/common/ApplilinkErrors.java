package jp.applilink.sdk.common;

/**
 * Stand-in for the Applilink ad SDK's error codes (the ad service is not rebuilt here): the one its
 * callers name and those the stand-in answers with.
 */
public class ApplilinkErrors {
	public enum ErrorCode {
		APPLILINK_NOT_INITIALIZED(1),
		APPLILINK_INVALID_PARAMETER(2),
		APPLILINK_NO_AD(3),
		APPLILINK_UNEXPECTED_ERROR(99);

		private final int value;

		ErrorCode(int value) {
			this.value = value;
		}

		public int getValue() {
			return value;
		}
	}
}
