package jp.obririx.ad;

import android.util.Log;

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
}
