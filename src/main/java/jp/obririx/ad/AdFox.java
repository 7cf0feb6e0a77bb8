package jp.obririx.ad;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import jp.appAdForce.android.AdManager;
import jp.appAdForce.android.LtvManager;
import jp.obririx.swfc.Logger;
import jp.obririx.swfc.SystemData;

/**
 * 広告効果測定（F.O.X）
 */
public class AdFox extends AdBase
{

	/** インストール計測の URL（"default":ストアへ） */
	private static final String CONVERSION_URL = "default";

	/** 会員登録の成果地点ID */
	private static final int LTV_ID_SIGNUP = 1;

	private static Context m_context = null;

	private static boolean m_isUpdate = false;

	/**
	 * 初期化
	 * @param Context
	 * @param isUpdate true:アップデート（インストール計測済み）
	 * @return void
	 */
	public static void init( Context context, boolean isUpdate )
	{
		m_context = context;
		m_isUpdate = isUpdate;
	}

	/**
	 * 起動時（インストール計測）
	 * @return void
	 */
	public static void onCreate()
	{
		if( isRun() && !m_isUpdate )
		{
			new AdManager( m_context ).sendConversion( CONVERSION_URL );
		}
	}

	/**
	 * リジューム時（Deep Link からの起動の計測）
	 * @param Activity
	 * @param Intent
	 * @return void
	 */
	public static void onResume( Activity activity, Intent intent )
	{
		if( isRun() )
		{
			new AdManager( activity ).sendReengagementConversion( intent );
		}
	}

	/**
	 * アプリ初回起動時（会員登録）
	 * @return void
	 */
	public static void signup()
	{
		if( isRun() )
		{
			new LtvManager( new AdManager( m_context ) ).sendLtvConversion( LTV_ID_SIGNUP );
		}
	}

	/**
	 * @return SystemData.stopFox() が 0 なら true
	 */
	private static boolean isRun()
	{
		return isRun( SystemData.stopFox(), "Fox" );
	}
}
