/*
 * Reports app installs, updates, opens and purchases to MobileAppTracker through one shared
 * instance. init must run before any other method; until it has, each of them only logs an error
 * and returns. Every tracking call first copies the stored user id onto the tracker, and purchase
 * also derives a currency code from the device's country through two parallel lists. The result of
 * each track call is only logged, and the success callback only writes a log line.
 */
package jp.obririx.ad;

import android.content.Context;

import com.mobileapptracker.MATResponse;
import com.mobileapptracker.MobileAppTracker;

import java.util.ArrayList;
import java.util.Locale;

import jp.obririx.swfc.Logger;
import jp.obririx.swfc.SystemData;

import org.json.JSONObject;

/**
 * HasOffers アドネットワーク
 */
public class AdHasOffers extends AdBase implements MATResponse {

    /**
     * Instance
     */
    private static AdHasOffers  instance = null;

    /**
     * MobileAppTrackerオブジェクト
     */
    private MobileAppTracker mobileAppTracker = null;

    /**
     * Event名
     */
    private static String EVENT_NAME_OPEN = "Open";
    private static String EVENT_NAME_REVENUE = "Revenue";

    /**
     * Error Message
     */
    private static String ERROR_MESSAGE_NOT_INIT = "Ad not init.";

    /**
     * 国を指定(JP/CN除外)
     */
    private static ArrayList<String> m_array_country = new ArrayList<String>() {
        {
            // Order matters: a country's index here picks the currency at the same index in
            // m_array_currency, so any entry added, removed or moved here needs the matching
            // change there.
            add("US");
            add("GB");
            add("IT");
            add("EE");
            add("AU");
            add("AT");
            add("NL");
            add("CA");
            add("CY");
            add("GR");
            add("SG");
            add("CH");
            add("SE");
            add("ES");
            add("SK");
            add("SI");
            add("CZ");
            add("DK");
            add("DE");
            add("NZ");
            add("NO");
            add("HU");
            add("PH");
            add("FI");
            add("BR");
            add("FR");
            add("BG");
            add("BE");
            add("PL");
            add("PT");
            add("MT");
            add("MX");
            add("LV");
            add("LT");
            add("RO");
            add("LU");
            add("RU");
            add("TW");
        }
    };

    /**
     * 通貨(m_array_country と同じ並び)
     */
    private static ArrayList<String> m_array_currency = new ArrayList<String>() {
        {
            // Index 0 doubles as the fallback for countries not in m_array_country, so changing
            // the first entry changes the currency sent for every unlisted country.
            add("USD");
            add("GBP");
            add("EUR");
            add("EUR");
            add("AUD");
            add("EUR");
            add("EUR");
            add("CAD");
            add("EUR");
            add("EUR");
            add("SGD");
            add("CHF");
            add("SEK");
            add("EUR");
            add("EUR");
            add("EUR");
            add("EUR");
            add("DKK");
            add("EUR");
            add("NZD");
            add("NOK");
            add("EUR");
            add("EUR");
            add("EUR");
            add("EUR");
            add("EUR");
            add("EUR");
            add("EUR");
            add("EUR");
            add("EUR");
            add("EUR");
            add("MXN");
            add("EUR");
            add("EUR");
            add("EUR");
            add("EUR");
            add("RUB");
            add("TWD");
        }
    };

    /**
     * MACアドレス(収集する場合はtrue,しない場合はfalse)
     * デバイスID(収集する場合はtrue,しない場合はfalse)
     */
    private static final boolean COLLECT_MAC_ID = true;
    /**
     * Both flags are handed to the MobileAppTracker constructor in init.
     */
    private static final boolean COLLECT_DEVICE_ID = true;

    /**
     * インスタンス作成
     * @return  インスタンス
     */
    final public static AdHasOffers getInstance() {
        // Created lazily on the first call; later calls return the same object, so the tracker
        // built by init is the one every caller of getInstance uses.
        if( instance == null ) {
            instance = new AdHasOffers();
        }
        return instance;
    }

    /**
     * Private Constructor
     */
    private AdHasOffers() {
    }

    /**
     * 初期化処理
     * @param context   Contextオブジェクト
     * @param id        MobileAppTracker ID
     * @param key       MobileAppTracker Key
     */
    public void init( Context context, String id, String key ) {
        Logger.i( "HasOffers:init:Start [ID:" + id  + "]" );

        // Calling init again replaces the tracker, so the callback and debug settings below are
        // applied afresh to the new object.
        mobileAppTracker = new MobileAppTracker( context, id, key, COLLECT_MAC_ID, COLLECT_DEVICE_ID );

        // コールバック設定
        mobileAppTracker.setMATResponse( this );

        // Only when isDebug() reports true; otherwise the tracker keeps its own defaults for
        // duplicates and debug mode.
        if( isDebug() ) {
            // デバッグの場合は重複データの許可とデバッグモードを有効にする
            mobileAppTracker.setAllowDuplicates( true );
            mobileAppTracker.setDebugMode( true );
        }

        Logger.i( "HasOffers:init:End" );
    }

    /**
     * 開始処理
     * @param isUpdate
     *   true :Updateイベント発行
     *   false:Updateイベント発行しない
     */
    public void start( boolean isUpdate ) {
        if( mobileAppTracker == null ) {
            Logger.e( ERROR_MESSAGE_NOT_INIT );
        }
        else {
            // The user id is re-read on each call, so an id stored after init is still attached to
            // this event.
            setUserId();

            // With false, only the user id is refreshed and no event is sent.
            if( isUpdate ) {
                int ret = mobileAppTracker.trackUpdate();
                Logger.i( "HasOffers:Update:[Ret:" + ret + "]" );
            }
        }
    }

    /**
     * インストール送信
     */
    public void install() {
        if( mobileAppTracker == null ) {
            Logger.e( ERROR_MESSAGE_NOT_INIT );
        }
        else {
            setUserId();

            int ret = mobileAppTracker.trackInstall();
            Logger.i( "HasOffers:Install:[Ret:" + ret + "]" );
        }
    }

    /**
     * オープンイベント送信
     */
    public void open( String callingPackage ) {
        if( mobileAppTracker == null ) {
            Logger.e( ERROR_MESSAGE_NOT_INIT );
        }
        else {
            setUserId();

            Logger.i( "HasOffers:Open:Start" );
            // The referrer is set just before trackAction so the open event carries the package
            // that launched the app.
            mobileAppTracker.setEventReferrer( callingPackage );
            int ret = mobileAppTracker.trackAction( EVENT_NAME_OPEN );
            Logger.i( "HasOffers:Open:[Ret:" + ret + "]" );
        }
    }

    /**
     * チュートリアル終了時
     */
    public void finishTutorial() {
        // Apart from the init check, this only refreshes the user id; no event is sent.
        if( mobileAppTracker == null ) {
            Logger.e( ERROR_MESSAGE_NOT_INIT );
        }
        else {
            setUserId();
        }
    }

    /**
     * アイテム購入時
     * @param callingPackage    購入パッケージ
     * @param itemName          アイテム名
     * @param unitPrice         単価
     * @param quantity          個数
     * @param revenue           合計金額
     */
    public void purchase( String callingPackage, String itemName, String unitPrice, String quantity, float revenue ) {
        if( mobileAppTracker == null ) {
            Logger.e( ERROR_MESSAGE_NOT_INIT );
        }
        else {
            Logger.i( "HasOffers:Purchase:Start" );

            // 端末の国から通貨を決定(一覧に無い国は先頭の通貨)
            String currentCountry = Locale.getDefault().getCountry().toString();
            String currentCurrency = m_array_currency.get( 0 );
            // Example: a device country of "FR" is found at index 25, giving
            // m_array_currency.get(25) = "EUR"; "JP" is not listed, so indexOf returns -1 and the
            // "USD" default stays.
            int index = m_array_country.indexOf( currentCountry );
            if( index >= 0 ) {
                currentCurrency = m_array_currency.get( index );
            }
            Logger.i( "PACKAGE  : "  + callingPackage );
            Logger.i( "COUNTRY  : " + currentCountry );
            Logger.i( "CURRENCY : " + currentCurrency );

            setUserId();
            // Set before trackAction, as in open, so the revenue event carries the purchasing
            // package.
            mobileAppTracker.setEventReferrer( callingPackage );

            // The revenue total is sent as given, paired with the currency code derived above.
            int ret = mobileAppTracker.trackAction( EVENT_NAME_REVENUE, revenue, currentCurrency );
            Logger.i( "HasOffers:Purchase:[Currency:" + currentCurrency + "],[Ret:" + ret + "]" );
        }
    }

    /**
     * MobileAppTrackerコールバック
     * @param data  受信データ
     */
    @Override
    public void didSucceedWithData( JSONObject data ) {
        // Called by the tracker after a successful request; the received data is not read, only a
        // log line is written.
        Logger.i( "HasOffers:API Callback:is success" );
    }

    /**
     * ユーザーIDの設定
     */
    public void setUserId() {
        if( mobileAppTracker == null ) {
            Logger.e( ERROR_MESSAGE_NOT_INIT );
        }
        else {
            String user_id = SystemData.getUserId();
            // An empty id skips setUserId on the tracker, so this call attaches no new id.
            if( !user_id.isEmpty() ) {
                mobileAppTracker.setUserId( user_id );
                Logger.i( "USER_ID  : "  + user_id );
            }
        }
    }
}
