package jp.obririx.ad;

import android.app.Activity;

import com.chartboost.sdk.Chartboost;

/**
 * Chartboost アドネットワーク用クラス
 */
public class AdChartboost extends AdBase {

    /**
     * Chartboost インスタンス
     */
    private static Chartboost cb = null;

    /**
     * 初期化
     * @param activity  Activity インスタンス
     * @param app_id    Chartboost app id
     * @param app_key   Chartboost app signature
     */
    public static void init( Activity activity, String app_id, String app_key ) {
        debugLog( "Chartboost:init:Start [ID:" + app_id + "]" );

        // cb stays null until this line runs, so start, stop, destroy and backPressed must only be
        // called after init, or they throw NullPointerException.
        cb = Chartboost.sharedChartboost();

        // onCreate must run before startSession and showInterstitial, which use the same shared
        // instance.
        cb.onCreate( activity, app_id, app_key, null);
        cb.startSession();
        cb.showInterstitial();

        debugLog( "Chartboost:init:End" );
    }

    /**
     * 開始処理
     * @param activity  Activity インスタンス
     */
    public static void start( Activity activity ) {
        debugLog( "Chartboost:start:Start" );
        cb.onStart( activity );
        debugLog( "Chartboost:start:End" );
    }

    /**
     * 停止処理
     * @param activity  Activity インスタンス
     */
    public static void stop( Activity activity ) {
        debugLog( "Chartboost:stop:Start" );
        cb.onStop( activity );
        debugLog( "Chartboost:stop:End" );
    }

    /**
     * 破棄処理
     * @param activity  Activity インスタンス
     */
    public static void destroy( Activity activity ) {
        debugLog( "Chartboost:destroy:Start" );
        cb.onDestroy( activity );
        debugLog( "Chartboost:destroy End" );
    }

    /**
     * バックキー押下時処理
     * @param activity  Activity インスタンス
     */
    public static void backPressed( Activity activity ) {
        debugLog( "Chartboost:backPressed Start" );
        // Calls onBackPressed on the shared instance; the activity argument is not passed on.
        cb.onBackPressed();
        debugLog( "Chartboost:backPressed End" );
    }


}
