/*
 * Keeps the reward-ad SDK behind the app's stop flag. Each public entry point first asks
 * SystemData.stopApp() and calls into ApplilinkNetwork only when it returns 0; otherwise it just
 * logs STOP. init starts the SDK with the fixed app ID in the release environment, resume passes
 * on the lifecycle event, and setToken passes on the user ID.
 */
package jp.obririx.ad;

import android.app.Activity;

import jp.applilink.sdk.applilink.ApplilinkNetwork;
import jp.applilink.sdk.common.ApplilinkConsts.Environment;
import jp.applilink.sdk.common.ApplilinkProvider;
import jp.applilink.sdk.common.network.ApplilinkNetworkHandler;
import jp.obririx.swfc.Logger;
import jp.obririx.swfc.SystemData;

public class AdRewardProvider extends ApplilinkProvider
{

	/** SWOXプロダクト毎のGame ID（半角数字 */
	private static final String APPLI_ID = "YOUR_APPLI_ID";

	/** SANDBOX実行環境時指定値 */
	private static final Environment ES_ENV_SANDBOX = Environment.SANDBOX;

	/** RELEASE実行環境時指定値 */
	private static final Environment ES_ENV_RELEASE = Environment.RELEASE;

	/**
	 * 初期化
	 * @param Activity
	 * @return void
	 */
	public static void init( Activity activity )
	{
		int anStopEvent = SystemData.stopApp();

		// Any non-zero value, negative included, skips the SDK call. The flag is read again on
		// every call, so it can differ between init and the later calls.
		if( anStopEvent != 0 )
		{
			Logger.d( "==== Applilink STOP" );
		}
		else
		{
			Logger.d( "==== Applilink RUN" );

			Environment adEnvironment = ES_ENV_RELEASE;

			// SDKの開始
			ApplilinkNetwork.initialize( activity, APPLI_ID, adEnvironment,
			new ApplilinkNetworkHandler()
			{
				// Both callbacks only log, so a failed init is neither retried nor recorded, and
				// resume and setToken still reach the SDK afterwards.
				@Override
				public void onSuccess( Object responseObject )
				{
					Logger.d( "Initialize finished successfully." );
				}
				@Override
				public void onFailure( Throwable error )
				{
					Logger.d( "Initialize failed." );
				}
			}
			);
		}

	}

	/**
	 * リジューム時処理
	 * @return void
	 */
	public static void resume()
	{
		int anStopEvent = SystemData.stopApp();

		if( anStopEvent != 0 )
		{
			Logger.d( "==== Applilink STOP" );
		}
		else
		{
			Logger.d( "==== Applilink RUN" );
			// resume
			ApplilinkNetwork.resume();
		}
	}


	/**
	 * ユーザーID設定
	 * @param String
	 * @return void
	 */
	public static void setToken( String asToken )
	{
		int anStopEvent = SystemData.stopApp();

		if( anStopEvent != 0 )
		{
			Logger.d( "==== Applilink STOP" );
		}
		else
		{
			Logger.d( "==== Applilink RUN " + asToken );

			// ユーザID設定
			ApplilinkNetwork.setUserId( asToken );
		}

	}

}
