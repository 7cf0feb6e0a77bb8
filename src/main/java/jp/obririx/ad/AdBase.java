package jp.obririx.ad;

import android.util.Log;

import jp.obririx.swfc.Logger;

public class AdBase
{
	// リリース時は false
	private static final boolean IS_DEBUG = false;

	/**
	 * @return IS_DEBUG 許可
	 */
	protected static boolean isDebug()
	{
		// Always false, because IS_DEBUG is a compile-time constant set to false.
		if( IS_DEBUG == true )
			return true;
		else
			return false;
	}

	// リリース時は false
	private static final boolean SHOW_DETAIL_LOG = false;

	/**
	 * 詳細ログ出力（SHOW_DETAIL_LOG 許可時のみ）
	 */
	protected static void debugLog( String p_sMsg )
	{
		// Nothing is logged while SHOW_DETAIL_LOG stays false.
		if( SHOW_DETAIL_LOG == true )
			Log.d( "KONAMI_ENG_LOG", "KONAMI_ENG_LOG : " + p_sMsg );
	}

	/**
	 * 広告の停止判定
	 * @param p_nStop SystemData.stopXxx() の結果
	 * @return 0（停止しない）なら true
	 */
	protected static boolean isRun( int p_nStop, String p_sName )
	{
		Logger.d( "==== " + p_sName + ( p_nStop != 0 ? " STOP" : " RUN" ) );
		return p_nStop == 0;
	}
}
