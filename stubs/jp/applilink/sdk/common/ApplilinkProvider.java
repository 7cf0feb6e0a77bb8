package jp.applilink.sdk.common;

/**
 * Stand-in for the Applilink ad SDK's provider base class (the ad service is not rebuilt here):
 * jp.obririx.ad.AdRewardProvider extends it and uses none of its members.
 */
public class ApplilinkProvider {
}
