package jp.applilink.sdk.common;

/**
 * Stand-in for the Applilink ad SDK's exception (the ad service is not rebuilt here): the failure a
 * handler receives, carrying its error code.
 */
public class ApplilinkException extends Exception {
	private final ApplilinkErrors.ErrorCode errorCode;

	public ApplilinkException(ApplilinkErrors.ErrorCode errorCode) {
		super(errorCode.name());
		this.errorCode = errorCode;
	}

	public int getErrorCodeValue() {
		return errorCode.getValue();
	}
}
