package jp.applilink.sdk.common.network;

/**
 * Stand-in for the Applilink ad SDK's result handler (the ad service is not rebuilt here): every
 * SDK call answers through exactly one of these.
 */
public interface ApplilinkNetworkHandler {
	void onSuccess(Object responseObject);

	void onFailure(Throwable error);
}
