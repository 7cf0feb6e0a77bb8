package jp.obririx.ad;

import android.content.Context;

import jp.obririx.swfc.Logger;
import jp.obririx.swfc.SystemData;

/**
 * 広告効果測定（ADX）。計測は AdHasOffers（MobileAppTracker）に渡す
 */
public class AdX extends AdBase
{

	/** MobileAppTracker ID */
	private static final String MAT_ID = "YOUR_MAT_ID";

	/** MobileAppTracker Key */
	private static final String MAT_KEY = "YOUR_MAT_KEY";

	private static AdX instance = null;

	/**
	 * 初期化（停止中でもインスタンスは作る）
	 * @param Context
	 * @param isUpdate true:Updateイベント発行
	 * @return void
	 */
	public static void init( Context context, boolean isUpdate )
	{
		instance = new AdX();
		if( isRun() )
		{
			AdHasOffers.getInstance().init( context, MAT_ID, MAT_KEY );
			AdHasOffers.getInstance().start( isUpdate );
		}
	}

	/**
	 * @return init 後は null にならない
	 */
	public static AdX getInstance()
	{
		return instance;
	}

	/**
	 * 起動（オープンイベント）
	 * @return void
	 */
	public void launch()
	{
		if( isRun() )
		{
			AdHasOffers.getInstance().open( null );
		}
	}

	/**
	 * ユーザー登録後（ユーザーIDの設定）
	 * @return void
	 */
	public void signup()
	{
		if( isRun() )
		{
			AdHasOffers.getInstance().finishTutorial();
		}
	}

	/**
	 * アプリ初回起動時（インストール送信）
	 * @return void
	 */
	public void register()
	{
		if( isRun() )
		{
			AdHasOffers.getInstance().install();
		}
	}

	/**
	 * アイテム購入時
	 * @return void
	 */
	public void purchase( String callingPackage, String itemName, String unitPrice, String quantity, float revenue )
	{
		if( isRun() )
		{
			AdHasOffers.getInstance().purchase( callingPackage, itemName, unitPrice, quantity, revenue );
		}
	}

	/**
	 * Deep Link からの起動（アクセス解析タグ ADXID をリファラとしてオープンイベント）
	 * @param String
	 * @return void
	 */
	public static void deeplink( String adxid )
	{
		if( isRun() )
		{
			AdHasOffers.getInstance().open( adxid );
		}
	}

	/**
	 * @return SystemData.stopAdx() が 0 なら true
	 */
	private static boolean isRun()
	{
		return isRun( SystemData.stopAdx(), "AdX" );
	}
}
