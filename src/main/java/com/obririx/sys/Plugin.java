/*
 * Exposes device details, settings and launch data through static methods, each of which delegates
 * to a lazily created singleton. Most instance methods pass through to the SystemData singleton,
 * many with the current Unity activity as context. Others read Build, Locale or PackageManager
 * values. Display metrics are captured once, when the singleton is created. Results go back to
 * Unity as a message to the object named by SetGameObject, either as raw text or as a JSON object
 * with function, return and result keys.
 */
package com.obririx.sys;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.text.ClipboardManager;
import android.util.DisplayMetrics;

import com.unity3d.player.UnityPlayer;

import java.util.Locale;

import org.json.JSONObject;

import jp.obririx.swfc.Logger;
import jp.obririx.sysdata.SystemData;
import jp.obririx.util.GetDeviceHash;

public class Plugin {
	/**
	 * Created by the first getInstance call and then kept in this static field.
	 */
	private static Plugin m_instance = null;
	private static SystemData m_system = null;
	/**
	 * Target object for callBack messages; empty until SetGameObject is called.
	 */
	private static String	m_gameObject = "";
	/**
	 * Filled once in the constructor; later size or rotation changes are not read again.
	 */
	private static DisplayMetrics m_metrics = null;

	/**
	 * UnityPlayer.currentActivity must already be set, because the display metrics are read here.
	 */
	private Plugin(){
		m_system = SystemData.getInstance();
		m_metrics = new DisplayMetrics();
		UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(m_metrics);
	}

	/**
	 * Every static wrapper goes through this method, so whichever wrapper runs first also builds
	 * the instance and takes the metrics snapshot.
	 */
	public static Plugin getInstance(){
		if( m_instance == null ){
			m_instance = new Plugin();
		}
		return m_instance;
	}
	/**
	 * URLスキーム取得
	 */
	public String getScheme() {
		// Scheme, AdxId, initial URL and deep param go to SystemData without a context, unlike the
		// id, token, sound, volume and currency values below.
		return m_system.getScheme();
	}
	/**
	 * URLスキーム保存
	 * @param scheme URLスキーム
	 */
	public void setScheme( String scheme ) {
		m_system.setScheme( scheme );
	}
	/**
	 * AdxID取得
	 */
	public String getAdxId() {
		return m_system.getAdxId();
	}
	/**
	 * AdxID保存
	 * @param adxId AdxID
	 */
	public void setAdxId( String adxId ) {
		m_system.setAdxId( adxId );
	}
	/**
	 * URLスキーム起動時取得
	 */
	public String getInitializeUrl() {
		return m_system.getInitializeUrl();
	}
	/**
	 * URLスキーム起動時保存
	 * @param url URLスキーム起動時保存
	 */
	public void setInitializeUrl( String url ) {
		m_system.setInitializeUrl( url );
	}
	/**
	 * デバッグモードの設定
	 */
	public void setDebugMode( boolean mode ) {
		Logger.setDebugMode( mode );
	}
	/**
	 * クリップボードにコピー
	 */
	public void clipboardCopy( final String text ) {
		// Posted to the UI thread, so the clipboard changes after this method returns.
		UnityPlayer.currentActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Uses the older android.text.ClipboardManager, whose setText takes plain text.
				ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				// テキストを設定
				clipboard.setText(text);
			}
		});
	}
	/**
	 * 各種汎用ID保存
	 * @param id
	 */
	public void setId( String id ) {
		// Id and token are handed to SystemData together with the current activity as context.
		m_system.setUserId(id, UnityPlayer.currentActivity);
	}
	public String getId() {
		return m_system.getUserId(UnityPlayer.currentActivity);
	}
	/**
	 * ユーザートークン保存
	 * @param token
	 */
	public void setToken( String token ) {
		m_system.setUserToken(token, UnityPlayer.currentActivity);
	}
	public String getToken() {
		return m_system.getUserToken(UnityPlayer.currentActivity);
	}
	/**
	 * デバイスのハッシュ値取得
	 * @return String
	 */
	public String getDeviceHash() {
		GetDeviceHash devhash = new GetDeviceHash();
		// A new GetDeviceHash object is made on each call; the value comes from its get with the
		// activity and a fixed label.
		String deviceHash = devhash.get(UnityPlayer.currentActivity, "SWFC");
		return deviceHash;
	}
	/**
	 * Sound Off取得
	 */
	public boolean getSoundOff() {
		return m_system.getSoundOff(UnityPlayer.currentActivity);
	}
	/**
	 * Sound Offの保存
	 * @param state
	 */
	public void setSoundOff( boolean state ) {
		// Stored as an int: true gives 1 and false gives 0.
		int val = 0;
		if(state)val=1;
		m_system.setSoundOff( val, UnityPlayer.currentActivity );
	}
	/**
	 * BGMボリューム取得
	 * @return float
	 */
	public float getBgmVolume() {
		return m_system.getBgmVolume(UnityPlayer.currentActivity);
	}
	/**
	 * BGMボリューム保存
	 * @param vol
	 */
	public void setBgmVolume( float vol ) {
		m_system.setBgmVolume( vol, UnityPlayer.currentActivity );
	}
	/**
	 * SEボリューム取得
	 * @return float
	 */
	public float getSeVolume() {
		return m_system.getSeVolume(UnityPlayer.currentActivity);
	}
	/**
	 * SEボリューム保存
	 * @param vol
	 */
	public void setSeVolume( float vol ) {
		m_system.setSeVolume( vol, UnityPlayer.currentActivity );
	}
	/**
	 * インフォメーションダイアログ取得
	 * @return boolean
	 */
	public boolean getInfoDialog() {
		// Only a stored 1 maps to true; 0 or any other value gives false.
		int value = 0;
		value = m_system.getInfoDialog(UnityPlayer.currentActivity);
		boolean ret = false;
		if( value == 1 )
			ret = true;
		return ret;
	}
	/**
	 * インフォメーションダイアログ保存
	 * @param state
	 */
	public void setInfoDialog( boolean state ) {
		int val = 0;
		if(state)val=1;
		// Same 1/0 encoding as the sound flag, which getInfoDialog reads back.
		m_system.setInfoDialog( val, UnityPlayer.currentActivity );
	}
	/**
	 * 通貨単位の取得
	 * 新しい通貨記号の設定
	 */
	public String getCurrency() {
		return m_system.getCurrency(UnityPlayer.currentActivity);
	}
	public void setCurrency( String currency ) {
		m_system.setCurrency(currency, UnityPlayer.currentActivity);
	}
	/**
	 * 通貨単位の初回利用記号
	 */
	public String getInitialCurrency() {
		return m_system.getInitialCurrency(UnityPlayer.currentActivity);
	}
	public void setInitialCurrency( String currency ) {
		m_system.setInitialCurrency(currency, UnityPlayer.currentActivity);
	}
	/**
	 * ロケール取得
	 * @return locale
	 */
	public String getLocale() {
		// Full locale form, e.g. "en_US"; getLanguage returns only "en".
		return Locale.getDefault().toString();
	}
	/**
	 * 言語取得
	 */
	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
	/**
	 * 言語設定
	 */
	public void setLanguage( String lang ) {
		m_system.setLanguage(UnityPlayer.currentActivity);
	}
	/*****************************************************************************************
	 * 環境情報
	 *****************************************************************************************/
	/**
	 * OSバージョン取得
	 * @return version
	 */
	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	/**
	 * OSバージョン数値取得
	 * @return version
	 */
	public int getOsVersionNum() {
		return Build.VERSION.SDK_INT;
	}
	/**
	 * バージョン名取得
	 * @return version
	 */
	public String getVersionName() {
		// "1.0" is returned only when the package lookup throws; otherwise versionName is returned
		// as it is.
		String ret = "1.0";
		PackageManager pkgMgr = UnityPlayer.currentActivity.getPackageManager();
		try {
			PackageInfo pkg = pkgMgr.getPackageInfo( UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_ACTIVITIES );
			ret = pkg.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			Logger.e(e.toString());
		}
		return ret;
	}
	/**
	 * デバイス名取得
	 * @return Build.MODEL
	 */
	public String getDeviceName() {
		return Build.MODEL;
	}
	/**
	 * URLスキーム取得
	 */
	public String getDeepParam() {
		return m_system.getDeepParam();
	}
	/**
	 * URLスキーム保存
	 * @param param URLスキーム
	 */
	public void setDeepParam( String param ) {
		m_system.setDeepParam( param );		
	}
	/**
	 * デバイスのシリアルを取得
	 * @return
	 * @retval シリアル
	 */
	public long getSerial() {
		// Read through SystemData with the activity as context and returned as a long.
		return m_system.getSerial(UnityPlayer.currentActivity);
	}
	/**
	 * Android端末の画面解像度取得
	 * @return resolution
	 */
	public float  getDensity() {
		// This and the other metric getters return the snapshot taken in the constructor.
		return m_metrics.density;
	}
	public int getDensityDpi() {
		return m_metrics.densityDpi;
	}
	public int getHeightPixels() {
		return m_metrics.heightPixels;
	}
	public int getWidthPixels() {
		return m_metrics.widthPixels;
	}
	public float getScaledDensity() {
		return m_metrics.scaledDensity;
	}
	public float getXdpi() {
		return m_metrics.xdpi;
	}
	public float getYdpi() {
		return m_metrics.ydpi;
	}
	/*****************************************************************************************
	 * 端末情報
	 *****************************************************************************************/
	/**
	 * ビルドバージョン?
	 * @return version
	 */
	public int getBuildVersion() {
		// Returns the same value as getOsVersionNum.
		return Build.VERSION.SDK_INT;
	}
	/**
	 * ルート化された端末判定
	 *
	 * @return true=ルート化された端末
	 */
	public boolean getRootDevice(){
		// Looks up two fixed package names; finding either sets the flag, and a missing package
		// leaves it as it was.
		boolean isrooted = false;	// ルート化された端末 or なっていない端末
		try {
			UnityPlayer.currentActivity.getPackageManager().getApplicationInfo("com.noshufou.android.su",0);
			isrooted = true;
		} catch (PackageManager.NameNotFoundException e) {
			// 見つからなかったとき
		}

		// Runs even when the first lookup succeeded, so the result is true if either package
		// exists.
		try {
			UnityPlayer.currentActivity.getPackageManager().getApplicationInfo("eu.chainfire.supersu",0);
			isrooted = true;
		} catch (PackageManager.NameNotFoundException e) {
			// 見つからなかったとき
		}

		return isrooted;
	}

	/*****************************************************************************************
	 * static
	 *****************************************************************************************/
	/**
	 * URLスキーム取得
	 */
	public static String GetScheme() {
		// Static entry points, usable without an instance; each one builds the singleton if needed
		// and delegates to it.
		return getInstance().getScheme();
	}
	/**
	 * URLスキーム保存
	 * @param scheme URLスキーム
	 */
	public static void SetScheme( String scheme ) {
		getInstance().setScheme( scheme );
	}
	/**
	 * AdxID取得
	 */
	public static String GetAdxId() {
		return getInstance().getAdxId();
	}
	/**
	 * AdxID保存
	 * @param adxId AdxID
	 */
	public static void SetAdxId( String adxId ) {
		getInstance().setAdxId( adxId );
	}
	/**
	 * URLスキーム起動時取得
	 */
	public static String GetInitializeUrl() {
		return getInstance().getInitializeUrl();
	}
	/**
	 * URLスキーム起動時保存
	 * @param url URLスキーム起動時保存
	 */
	public static void SetInitializeUrl( String url ) {
		getInstance().setInitializeUrl( url );
	}
	
	/**
	 * デバッグモードの設定
	 */
	public static void SetDebugMode( boolean mode ) {
		getInstance().setDebugMode( mode );
	}
	/**
	 * GameObject設定
	 */
	public static void SetGameObject( String gameObject ) {
		// Sets only the callback target and does not create the singleton.
		m_gameObject = gameObject;
	}
	/**
	 * クリップボードにコピー
	 */
	public static void ClipboardCopy( String text ) {
		getInstance().clipboardCopy( text );
	}
	/**
	 * 汎用ID保存
	 * @param id
	 */
	public static void SetId( String id ) {
		getInstance().setId( id );
	}
	public static String GetId() {
		return getInstance().getId();
	}
	/**
	 * 汎用ユーザートークン保存
	 * @param token
	 */
	public static void SetToken( String token ) {
		getInstance().setToken( token );
	}
	public static String GetToken() {
		return getInstance().getToken();
	}
	/**
	 * デバイスのハッシュ値取得
	 * @return String
	 */	
	public static String GetDeviceHash() {
		return getInstance().getDeviceHash();
	}
	/**
	 * Sound Off取得
	 */
	public static boolean GetSoundOff() {
		return getInstance().getSoundOff();
	}
	/**
	 * Sound Offの保存
	 * @param state
	 */
	public static void SetSoundOff( boolean state ) {
		getInstance().setSoundOff( state );
	}
	/**
	 * BGMボリューム取得
	 * @return float
	 */
	public static float GetBgmVolume() {
		return getInstance().getBgmVolume();
	}
	/**
	 * BGMボリューム保存
	 * @param vol
	 */
	public static void SetBgmVolume( float vol ) {
		getInstance().setBgmVolume( vol );
	}
	/**
	 * SEボリューム取得
	 * @return float
	 */
	public static float GetSeVolume() {
		return getInstance().getSeVolume();
	}
	/**
	 * SEボリューム保存
	 * @param vol
	 */
	public static void SetSeVolume( float vol ) {
		getInstance().setSeVolume( vol );
	}
	/**
	 * インフォメーションダイアログ取得
	 * @return boolean
	 */
	public static boolean GetInfoDialog() {
		return getInstance().getInfoDialog();
	}
	/**
	 * インフォメーションダイアログ保存
	 * @param state
	 */
	public static void SetInfoDialog( boolean state ) {
		getInstance().setInfoDialog( state );
	}
	/**
	 * 通貨単位の取得
	 * 新しい通貨記号の設定
	 */
	public static String GetCurrency() {
		return getInstance().getCurrency();
	}
	public static void SetCurrency( String currency ) {
		getInstance().setCurrency(currency);
	}
	/**
	 * 通貨単位の初回利用記号
	 */
	public static String GetInitialCurrency() {
		return getInstance().getInitialCurrency();
	}
	public static void SetInitialCurrency( String currency ) {
		getInstance().setInitialCurrency(currency);
	}
	/**
	 * ロケール取得
	 * @return locale
	 */	
	public static String GetLocale() {
		return getInstance().getLocale();
	}
	/**
	 * 言語取得
	 */
	public static String GetLanguage() {
		return getInstance().getLanguage();
	}
	/**
	 * 言語設定
	 */
	public static void SetLanguage( String lang ) {
		getInstance().setLanguage( lang );
	}
	/*****************************************************************************************
	 * 環境情報
	 *****************************************************************************************/
	/**
	 * OSバージョン取得
	 * @return version
	 */
	public static String GetOsVersion() {
		return getInstance().getOsVersion();
	}
	/**
	 * OSバージョン数値取得
	 * @return version
	 */
	public static int GetOsVersionNum() {
		return getInstance().getOsVersionNum();
	}
	/**
	 * バージョン名取得
	 * @return version
	 */
	public static String GetVersionName() {
		return getInstance().getVersionName();
	}
	/**
	 * デバイス名取得
	 * @return Build.MODEL
	 */
	public static String GetDeviceName() {
		return getInstance().getDeviceName();
	}
	/**
	 * URLスキーム取得
	 */
	public static String GetDeepParam() {
		return getInstance().getDeepParam();
	}
	/**
	 * URLスキーム保存
	 * @param param URLスキーム
	 */
	public static void SetDeepParam( String param ) {
		getInstance().setDeepParam( param );		
	}
	/**
	 * デバイスのシリアルを取得
	 * @return
	 * @retval シリアル
	 */
	public static long GetSerial() {
		return getInstance().getSerial();
	}
	/**
	 * Android端末の画面解像度取得
	 * @return resolution
	 */
	public static float  GetDensity() {
		return getInstance().getDensity();
	}
	public static int GetDensityDpi() {
		return getInstance().getDensityDpi();
	}
	public static int GetHeightPixels() {
		return getInstance().getHeightPixels();
	}
	public static int GetWidthPixels() {
		return getInstance().getWidthPixels();
	}
	public static float GetScaledDensity() {
		return getInstance().getScaledDensity();
	}
	public static float GetXdpi() {
		return getInstance().getXdpi();
	}
	public static float GetYdpi() {
		return getInstance().getYdpi();
	}
	/*****************************************************************************************
	 * 端末情報
	 *****************************************************************************************/
	/**
	 * ビルドバージョン?
	 * @return version
	 */
	public static int GetBuildVersion() {
		return getInstance().getBuildVersion();
	}
	/**
	 * ルート化された端末判定
	 *
	 * @return true=ルート化された端末
	 */
	public static boolean GetRootDevice(){
		return getInstance().getRootDevice();
	}
	/*****************************************************************************************
	 * WebViewPlugin
	 *****************************************************************************************/
	/**
	 * WebView 呼び出し
	 */
	public static void ShowWebView( String url ) {
		// Opens the URL with ACTION_VIEW in whichever app handles it; any failure, such as no
		// handler, is logged and ignored.
		Uri uri = null;
		try {
		    uri = Uri.parse(url);
		    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		    // If the target activity is already in the task, the activities above it are closed.
		    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    UnityPlayer.currentActivity.startActivity(intent);
		} catch (Exception e) {
			Logger.e(e.toString());
		}
	}
	/*****************************************************************************************
	 * CallBack
	 *****************************************************************************************/
	/**
	 * コールバック処理
	 */
	public static void callBack(String jsonCode) {
		// Goes to the object set by SetGameObject, so that call must come first for the message to
		// reach a named object.
		UnityPlayer.UnitySendMessage(m_gameObject, "CallBack", jsonCode);
	}
	/*****************************************************************************************
	 * CallBack
	 *****************************************************************************************/
	/**
	 * コールバック処理
	 */
	public static void callBack(String funcName, int returnCode, String resultCode) {
		// Gives e.g. {"function":"F","return":0,"result":"ok"}; if a put fails, the error is
		// logged and the partly filled object is still sent.
		JSONObject jsonItem = new JSONObject();
		try{
			jsonItem.put("function", funcName);
			jsonItem.put("return", returnCode);
			jsonItem.put("result", resultCode);
		}catch(Exception e){
			Logger.e("JSON Error.");
		}
		callBack(jsonItem.toString());
	}
}
