package jp.obririx.sysdata;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.UserHandle;
import android.os.UserManager;
import android.preference.PreferenceManager;

import java.util.Locale;

/**
 * システムデータクラス.
 */
public class SystemData {

	/** シングルトンインスタンス */
	private static SystemData sInstance = null;

	/**
	 * These values live only in memory and are never written to preferences, so they are lost when
	 * the process ends. Each starts as an empty string, not null.
	 */
	private String mAFReEngagementParam = "";		///< AppsFlyer再起動時のURLパラメータ
	private String mSchemeParam = "";				///< ディーピーリンク用スキームパラメータ
	private String mDeepParam = "";					///< ディーピーリンク用パラメータ
	private String mAdxID = "";						///< ADX 連携用ID
	private String mInitializeUrl = "";				///< 初期化用 URL
	
	// SharedPreferenceのキー値
	/** ユーザID */
	private static final String SYSDATA_UNIQUE_ID = "SYSDATA_UNIQUE_ID";
	/** トークン */
	private static final String SYSDATA_TOKEN = "SYSDATA_TOKEN";
	/** ゲーム内サウンド設定 */
	private static final String SYSDATA_SOUND_OFF = "SYSDATA_SOUND_OFF";
	/** BGMボリューム */
	private static final String SYSDATA_BGM_VOLUME = "SYSDATA_BGM_VOLUME";
	/** SEボリューム */
	private static final String SYSDATA_SE_VOLUME = "SYSDATA_SE_VOLUME";
	/** インフォ */
	private static final String SYSDATA_INFO_DIALOG = "SYSDATA_INFO_DIALOG";
	/** 通貨(現在) */
	private static final String SYSDATA_CURRENCY = "SYSDATA_CURRENCY";
	/** 通貨(初回) */
	private static final String SYSDATA_INITIAL_CURRENCY = "SYSDATA_INITIAL_CURRENCY";
	/** 言語 */
	private static final String SYSDATA_LANGUAGE = "SYSDATA_LANGUAGE";
	/** プロローグ再生済みかどうか. */
	private static final String SYSDATA_PROLOGUE = "SYSDATA_PROLOGUE";
	/** エラーURL. */
	private static final String SYSDATA_ERROR_URL = "SYSDATA_ERROR_URL";

	/**
	 * The constructor is private so that getInstance is the only way to get an instance.
	 */
	private SystemData() {
	}
	
	/**
	 * インスタンスの取得
	 * @return SystemDataインスタンス.
	 */
	public static SystemData getInstance() {
		// The instance is created on the first call, and every later call returns that same
		// object.
		if (sInstance == null) {
			sInstance = new SystemData();
		}
		return sInstance;
	}

	
	/**
	 * ディーピーリンク用スキームパラメータ取得
	 * @return スキーム文字列
	 */
	public String getScheme() {
		return mSchemeParam;
	}

	/**
	 * ディーピーリンク用スキームパラメータ設定
	 * @param param スキーム文字列
	 */
	public void setScheme(String param) {
		mSchemeParam = param;
	}

	/**
	 * ADX 連携用ID取得
	 * @return 連携ID
	 */
	public String getAdxId() {
		return mAdxID;
	}

	/**
	 * ADX 連携用ID設定
	 * @param id 連携ID
	 */
	public void setAdxId(String id) {
		mAdxID = id;
	}

	/**
	 * 初期化用URL取得
	 * @return 初期化用URL
	 */
	public String getInitializeUrl() {
		return mInitializeUrl;
	}

	/**
	 * 初期化用URL 設定
	 * @param path 初期化用URL
	 */
	public void setInitializeUrl(String path) {
		mInitializeUrl = path;
	}

	/**
	 * ディーピーリンク用パラメータ取得
	 * @return ディーピーリンクパラメータ
	 */
	public String getDeepParam() {
		return mDeepParam;
	}

	/**
	 * ディーピーリンク用パラメータ設定
	 * @param param ディーピーリンクパラメータ
	 */
	public void setDeepParam(String param) {
		mDeepParam = param;
	}

	/**
	 * AppsFlyerURLパラメータ取得
	 * @return URLパラメータ
	 */
	public String getAFReEngagementParam() {
		return mAFReEngagementParam;
	}

	/**
	 * AppsFlyerURLパラメータ設定
	 * @param param URLパラメータ
	 */
	public void setAFReEngagementParam(String param) {
		mAFReEngagementParam = param;
	}

	
	/**
	 * ユーザID設定
	 * @param unique_id ユーザID
	 * @param act アクティビティ
	 */
	public void setUserId(String unique_id, Activity act) {
		setStringValue(SYSDATA_UNIQUE_ID, unique_id, act);
	}

	/**
	 * ユーザID取得
	 * @param act アクティビティ
	 */
	public final String getUserId(Activity act) {
		return getStringValue(SYSDATA_UNIQUE_ID, act);
	}

	/**
	 * トークン設定
	 * @param token トークン
	 * @param act アクティビティ
	 */
	public void setUserToken(String token, Activity act) {
		setStringValue(SYSDATA_TOKEN, token, act);
	}

	/**
	 * トークン取得
	 * @param act アクティビティ
	 */
	public final String getUserToken(Activity act) {
		return getStringValue(SYSDATA_TOKEN, act);
	}

	/**
	 * サウンドデフォルト設定
	 * @param flag 0:On 1:Off
	 * @param act アクティビティ
	 */
	public void setSoundOff(int flag, Activity act) {
		// Out-of-range flags are clamped before saving, so the stored value is always 0 or 1. For
		// example, 5 is stored as 1 and -3 as 0.
		if (flag < 0) {
			flag = 0;
		}
		else
		if (flag > 1) {
			flag = 1;
		}
		setIntValue(SYSDATA_SOUND_OFF, flag, act);
	}

	/**
	 * サウンドデフォルト取得
	 * @param act アクティビティ
	 * @return false:On true:Off
	 */
	public boolean getSoundOff(Activity act) {
		// A key that was never stored reads as 0, so sound is on by default.
		return (getIntValue(SYSDATA_SOUND_OFF, act) != 0);
	}

	/**
	 * BGMボリューム設定
	 * @param val ボリューム(0.0f～1.0f)
	 * @param act アクティビティ
	 */
	public void setBgmVolume (float val, Activity act) {
		// The volume is clamped to 0.0..1.0 before saving. For example, 1.5 is stored as 1.0 and
		// -0.2 as 0.0.
		if (val < 0.f) {
			val = 0.f;
		}
		else
		if (val > 1.f) {
			val = 1.f;
		}
		setFloatValue(SYSDATA_BGM_VOLUME, val, act);

		return;
	}

	/**
	 * BGMボリューム取得
	 * @param act アクティビティ
	 * @return ボリューム(0.0f～1.0f)
	 */
	public float getBgmVolume (Activity act) {
		// An unset key or a null activity yields 0.8, not the 1.0 default of the shorter
		// getFloatValue overload.
		float val = getFloatValue(SYSDATA_BGM_VOLUME, 0.8f, act);
		return val;
	}

	/**
	 * SEボリューム設定
	 * @param val ボリューム(0.0f～1.0f)
	 * @param act アクティビティ
	 */
	public void setSeVolume (float val, Activity act) {
		// The same clamping as the BGM volume applies: 0.0..1.0.
		if (val < 0.f) {
			val = 0.f;
		}
		else
			if (val > 1.f) {
				val = 1.f;
			}
		setFloatValue(SYSDATA_SE_VOLUME, val, act);

		return;
	}

	/**
	 * SEボリューム取得
	 * @param act アクティビティ
	 * @return ボリューム(0.0f～1.0f)
	 */
	public float getSeVolume (Activity act) {
		// This defaults to 0.8, like the BGM volume.
		float val = getFloatValue(SYSDATA_SE_VOLUME, 0.8f, act);
		return val;
	}

	/**
	 * インフォ設定
	 * @param info_num インフォ番号
	 * @param act アクティビティ
	 */
	public void setInfoDialog(int info_num, Activity act) {
		// The value is stored unchanged, with no range check.
		setIntValue(SYSDATA_INFO_DIALOG, info_num, act);
	}

	/**
	 * インフォ取得
	 * @param act アクティビティ
	 * @return インフォ番号
	 */
	public int getInfoDialog(Activity act) {
		// This returns 0 when the value was never stored or act is null.
		return getIntValue(SYSDATA_INFO_DIALOG, act);
	}

	/**
	 * 通貨設定
	 * @param value 通貨
	 * @param act アクティビティ
	 */
	public void setCurrency(String value, Activity act){
		setStringValue(SYSDATA_CURRENCY, value, act);
	}

	/**
	 * 通貨取得
	 * @param act アクティビティ
	 */
	public final String getCurrency(Activity act) {
		return getStringValue(SYSDATA_CURRENCY, act);
	}

	/**
	 * 初回通貨の登録
	 * @param value 通貨
	 * @param act アクティビティ
	 */
	public void setInitialCurrency(String value, Activity act){
		setStringValue(SYSDATA_INITIAL_CURRENCY, value, act);
	}

	/**
	 * 初回通貨取得
	 * @param act アクティビティ
	 */
	public final String getInitialCurrency(Activity act){

		return getStringValue(SYSDATA_INITIAL_CURRENCY, act);
	}

	/**
	 * デバイス言語設定
	 * @param act アクティビティ
	 */
	public void setLanguage(Activity act){
		// This records the default locale's language at call time, for example "ja". A later
		// locale change is only seen after this is called again.
		Locale locale = Locale.getDefault();
		String language = locale.getLanguage();

		setStringValue(SYSDATA_LANGUAGE, language, act);
	}
	
	/**
	 * デバイス言語取得
	 * @param act アクティビティ
	 */
	public final String getLanguage(Activity act) {
		return getStringValue(SYSDATA_LANGUAGE, act);
	}

	/**
	 * プロローグ再生済みかどうかを設定
	 * @param value プロローグ再生が済んでいるかどうか.
	 * @param act アクティビティ
	 */
	public void setPrologue(int value, Activity act) {
		setIntValue(SYSDATA_PROLOGUE, value,act);
	}

	/**
	 * プロローグ再生が済んでいるかどうかを取得.
	 * @param act アクティビティ
	 * @return プロローグ再生が済んでいるかどうか.
	 */
	public int getPrologue(Activity act) {
		// This reads 0 when nothing was ever stored or act is null.
		return getIntValue(SYSDATA_PROLOGUE, act);
	}

	/**
	 * エラーURLクリア
	 * @param act アクティビティ
	 */
	public void resetErrorUrl(Activity act) {
		// An empty string is stored rather than removing the key. A missing key also reads back as
		// an empty string, so both cases look the same to callers.
		setStringValue(SYSDATA_ERROR_URL, "", act);
	}

	/**
	 * ユーザーのシリアル番号取得
	 * @param act アクティビティ
	 */
	public long getSerial(Activity act) {
		// The result stays 0 when act is null or the API level is below 17.
		long serialNumber = 0;
		if(act == null)
			return serialNumber;
		// UserManager.getSerialNumberForUser requires API level 17.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			UserManager userManager = (UserManager) act.getSystemService(Context.USER_SERVICE);
			UserHandle userHandle = android.os.Process.myUserHandle();
			serialNumber = userManager.getSerialNumberForUser(userHandle);
		}
		return serialNumber;
	}

	/**
	 * 何もしない
	 * @return 常に0
	 */
	public int stopAdx() {
		return 0;
	}

	/**
	 * 何もしない
	 * @return 常に0
	 */
	public int stopFox() {
		return 0;
	}

	/**
	 * 何もしない
	 * @return 常に0
	 */
	public int stopApp() {
		return 0;
	}

	/**
	 * int型のシステムデータを保存
	 * @param key SharedPreferenceに設定するKEY文字列
	 * @param value 保存データ
	 * @param act アクティビティ
	 */
	private void setIntValue(String key, int value, Activity act) {
		// All setters do nothing when act is null. commit writes synchronously, and its boolean
		// result is ignored.
		if (act != null) {
			// Every key shares the app's default preference file, so the SYSDATA_ key names must
			// not collide with other entries there.
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
			SharedPreferences.Editor e = pref.edit();
			e.putInt(key, value);
			e.commit();
		}
	}

	/**
	 * int型のシステムデータを取得(int デフォルト値:0)
	 * @param key SharedPreferenceに設定するKEY文字列
	 * @param act アクティビティ
	 * @return 取得データ
	 */
	private int getIntValue(String key, Activity act) {
		// A missing key or a null activity yields 0.
		return getIntValue(key, 0, act);
	}

	/**
	 * int型のシステムデータを取得
	 * @param key SharedPreferenceに設定するKEY文字列
	 * @param def デフォルト値
	 * @param act アクティビティ
	 * @return 取得データ
	 */
	private int getIntValue(String key, int def, Activity act) {
		if (act != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
			return pref.getInt(key, def);
		}
		return def;
	}

	/**
	 * float型のシステムデータを保存
	 * @param key SharedPreferenceに設定するKEY文字列
	 * @param value 保存データ
	 * @param act アクティビティ
	 */
	private void setFloatValue(String key, float value, Activity act) {
		if (act != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
			SharedPreferences.Editor e = pref.edit();
			e.putFloat(key, value);
			e.commit();
		}
	}

	/**
	 * float型のシステムデータを取得(float デフォルト値:1.0)
	 * @param key SharedPreferenceに設定するKEY文字列
	 * @param act アクティビティ
	 * @return 取得データ
	 */
	private float getFloatValue(String key, Activity act) {
		return getFloatValue(key, 1.f, act);
	}

	/**
	 * float型のシステムデータを取得
	 * @param key SharedPreferenceに設定するKEY文字列
	 * @param def デフォルト値
	 * @param act アクティビティ
	 * @return 取得データ
	 */
	private float getFloatValue(String key, float def, Activity act) {
		if (act != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
			return pref.getFloat(key, def);
		}
		return def;
	}

	/**
	 * String型のシステムデータを保存
	 * @param key SharedPreferenceに設定するKEY文字列
	 * @param value 保存データ
	 * @param act アクティビティ
	 */
	private void setStringValue(String key, String value, Activity act) {
		if (act != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
			SharedPreferences.Editor e = pref.edit();
			e.putString(key, value);
			e.commit();
		}
	}

	/**
	 * String型のシステムデータを取得
	 * @param key SharedPreferenceに設定するKEY文字列
	 * @param act アクティビティ
	 * @return 取得データ
	 */
	private final String getStringValue(String key, Activity act) {
		// A missing key or a null activity both read as an empty string.
		return getStringValue(key, "", act);
	}

	/**
	 * String型のシステムデータを取得
	 * @param key SharedPreferenceに設定するKEY文字列
	 * @param def デフォルト値
	 * @param act アクティビティ
	 */
	private final String getStringValue(String key, String def, Activity act) {
		if (act != null) {
			SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(act);
			return pref.getString(key, def);
		}
		return def;
	}
}
