/*
 * Keeps process-wide runtime settings in static fields behind static getters and setters, so every
 * caller shares one copy that lasts as long as the process. Most accessors simply read or write a
 * field. A few apply rules: the base URL is the server URL joined with a path, the SSL base URL
 * prefers a stored preference, error URLs pile up with a counter, available memory keeps the
 * smallest value, and ad flags are parsed from a "key=value" list.
 */
package jp.obririx.swfc;

import android.content.Context;

import java.util.Locale;

public final class Settings {

	// サーバURL.
	private static final String MASTER_SERVER_URL = "http://amw.app.example";

	private static final String MASTER_BASE_URL = "/amw/naboo/";

	// 初期値(後で上書きされる).
	private static String SERVER_URL = MASTER_SERVER_URL;
	private static String BASE_URL = MASTER_BASE_URL;
	private static String SSL_BASE_URL = "";
	
	private static String URL_GOOGLE_PLAY = "";
	private static String MAINTENANCE_URL = "not set url";
	private static boolean IS_VERUP = false;
	private static String INITIALIZE_PARAM = "2";
	private static boolean IS_READ_JSON = false;

	private static boolean IS_ASSETWAIT = false;

	
	private static String SVN_WEB_VERSION = "";
	private static String GAME_TRANS_MODE = "";
	private static int	PROGRESS_NOW = 0;
	private static int	PROGRESS_MAX = 0;
	private static String ACCOUNT_KEY = "";
	private static boolean LOGIN_STATE = false;

	// Root権限か否か.
	private static boolean IS_ROOT_DEVICE = false;

	// ユーザID
	private static long MY_ID = 0;

	// バックアップファイルのパス
	private static String FILE_PATH = "";

	//次ページ再描画制御
	private static int SHOW_WEB = 0;

	//Android専用AD紐付け
	private static String AD_ID = "";
	
	private static String SUB_URI = "";

	//エラースタック
	private static String ERROR_URL = "";
	private static int ERROR_COUNT = 0;
	private static int NOTICE_ERROR_COUNT = 30;

	//実メモリ
	private static int AVAIL_MEM = 0;

	//userデータ格納
	private static int USER_DATA = 0;

	//広告有効フラグ
	private static String AD_ENABLE = "";

	/**
	 * サーバURL設定取得
	 */
	public static String getServerUrl() {
		return SERVER_URL;
	}

	public static void setServerUrl(String val) {
		SERVER_URL = val;
	}

	/**
	 * ベースURL取得
	 */
	public static String getBaseUrl() {
		// Joined with no separator check, so the server URL should not end with a slash and the
		// path should begin with one; the defaults give server URL + "/amw/naboo/".
		return SERVER_URL + BASE_URL;
	}

	/**
	 * ベースURLパス部取得
	 */
	public static String getBaseUrlPath() {
		return BASE_URL;
	}

	public static void setBaseUrl(String val) {
		BASE_URL = val;
	}

	/**
	 * SSLベースURL取得.
	 */
	public static String getSslBaseUrl(Context context) {
		// A value stored under KEY_SSL_BASE_URL wins; Registory.get returns "" for a missing key,
		// and then the in-memory value from setSslBaseUrl is used.
		String ret = Registory.getInstance(context).get(SWFCCommon.setting.KEY_SSL_BASE_URL);
		if(ret.equals("")) {
			ret = SSL_BASE_URL;
		}
		return ret;
	}

	public static void setSslBaseUrl(String val) {
		SSL_BASE_URL = val;
	}

	/**
	 * GooglePlayURL取得.
	 */
	public static String getUrlGooglePlay() {
		return URL_GOOGLE_PLAY;
	}

	public static void setUrlGooglePlay(String val) {
		URL_GOOGLE_PLAY = val;
	}

	/**
	 * MaintenanceURL取得.
	 */
	public static String getMaintenanceUrl() {
		// Appends the default locale, e.g. "?ln=ja_JP", so the stored URL is expected to have no
		// query of its own.
		return MAINTENANCE_URL + "?ln=" + Locale.getDefault().toString();
	}

	public static void setMaintenanceUrl(String val) {
		MAINTENANCE_URL = val;
	}

	/**
	 * IsVerup取得.
	 */
	public static boolean getIsVerup() {
		return IS_VERUP;
	}

	public static void setIsVerup(boolean val) {
		IS_VERUP = val;
	}

	/**
	 * InitializeParam取得.
	 */
	public static String getInitializeParam() {
		return INITIALIZE_PARAM;
	}

	public static void setInitializeParam(String val) {
		INITIALIZE_PARAM = val;
	}


	/**
	 * IsReadJson取得.
	 */
	public static boolean getIsReadJson() {
		return IS_READ_JSON;
	}

	public static void setIsReadJson(boolean val) {
		IS_READ_JSON = val;
	}

	/**
	 * IsAssetWait取得.
	 */
	public static boolean getIsAssetWait() {
		return IS_ASSETWAIT;
	}

	public static void setIsAssetWait(boolean val) {
		IS_ASSETWAIT = val;
	}

	/**
	 * SvnWebVersion取得.
	 */
	public static String getSvnWebVersion() {
		return SVN_WEB_VERSION;
	}

	public static void setSvnWebVersion(String val) {
		SVN_WEB_VERSION = val;
	}

	/**
	 * GameTransMode取得.
	 */
	public static String getTransMode() {
		return GAME_TRANS_MODE;
	}

	public static void setTransMode(String val) {
		GAME_TRANS_MODE = val;
	}

	/**
	 * ProgressNow取得.
	 */
	public static int getProgressNow() {
		return PROGRESS_NOW;
	}

	public static void setProgressNow(int val) {
		PROGRESS_NOW = val;
	}

	/**
	 * ProgressMax取得.
	 */
	public static int getProgressMax() {
		return PROGRESS_MAX;
	}

	public static void setProgressMax(int val) {
		PROGRESS_MAX = val;
	}

	/**
	 * AccountKey取得.
	 */
	public static String getAccountKey() {
		return ACCOUNT_KEY;
	}

	public static void setAccountKey(String val) {
		ACCOUNT_KEY = val;
	}

	/**
	 * LoginState取得.
	 */
	public static boolean getLoginState() {
		return LOGIN_STATE;
	}

	public static void setLoginState(boolean val) {
		LOGIN_STATE = val;
	}

	/**
	 * 起動URL取得.
	 */
	public static String getStartUrl() {
		// Same as getBaseUrl.
		return getBaseUrl();
	}

	/**
	 * Root権取得.
	 */
	public static boolean isRootDevice()
	{
		return IS_ROOT_DEVICE;
	}
	public static void setRootDevice(boolean val)
	{
		IS_ROOT_DEVICE = val;
	}

	/**
	 * ID取得.
	 */
	public static long getMyID()
	{
		return MY_ID;
	}
	public static void setMyID(long val)
	{
		MY_ID = val;
	}

	/**
	 * filePath取得.
	 */
	public static String getFilePath()
	{
		return FILE_PATH;
	}
	public static void setFilePath(String val)
	{
		FILE_PATH = val;
	}

	/**
	 * Android用Web制御変数.
	 */
	public static int getWebState()
	{
		return SHOW_WEB;
	}
	public static void setWebState(int val) {
		SHOW_WEB = val;
	}
	/**
	 * AdIDの取得.
	 */
	public static String getAdID()
	{
		return AD_ID;
	}
	public static void setAdID(String val)
	{
		AD_ID = val;
	}

	/**
	 * SubUriの取得.
	 */
	public static String getSubUri()
	{
		return SUB_URI;
	}
	public static void setSubUri(String val)
	{
		SUB_URI = val;
	}
	
	/**
	 * ErrorUrlの取得.
	 */
	public static String getErrorUrl()
	{
		return ERROR_URL;
	}
	public static void setErrorUrl(String val)
	{
		// Works only while the notice limit is above zero and val is non-empty; a null val throws
		// on equals. The counter rises even after the list stops growing.
		if(getNoticeErrorCount() > 0 && !val.equals("")) {
			setErrorCount();
			// Checked before appending, so the list can pass 1000 by one entry: at 990 chars a
			// 50-char URL makes 1041 (with the comma), after which later calls only bump the
			// count.
			if(ERROR_URL.length() <= (1000)) {	//簡易制限処理.
				if(ERROR_URL.length() > 0) {
					ERROR_URL += ",";
				}
				ERROR_URL += val;
			}
		}
	}

	/**
	 * Clears the list and the counter together so they stay in step.
	 */
	public static void resetErrorUrl() {
		ERROR_URL = "";
		resetErrorCount();
	}

	/**
	 * 失敗回数の取得.
	 */
	public static int getErrorCount()
	{
		return ERROR_COUNT;
	}
	/**
	 * Takes no argument and adds one on each call.
	 */
	public static void setErrorCount()
	{
		ERROR_COUNT++;
	}
	public static void resetErrorCount()
	{
		ERROR_COUNT = 0;
	}

	/**
	 * 通知対象の失敗回数の取得.
	 */
	public static int getNoticeErrorCount()
	{
		return NOTICE_ERROR_COUNT;
	}
	public static void setNoticeErrorCount(int val) {
		NOTICE_ERROR_COUNT = val;
	}

	/**
	 * AvailMemの取得.
	 */
	public static int getAvailMem()
	{
		return AVAIL_MEM;
	}

	public static void setAvailMem(int val)
	{
		// Keeps the smallest value seen, with 0 meaning unset: 0 then 500 stores 500, 800 is then
		// ignored, 300 replaces it. Passing 0 while a value is stored also wins, since the stored
		// value is larger, which resets it.
		if(AVAIL_MEM > val || AVAIL_MEM == 0) {
			AVAIL_MEM = val;
		}
	}

	/**
	 * UserDataの取得.
	 */
	public static int getUserData()
	{
		return USER_DATA;
	}

	public static void setUserData(int val)
	{
		USER_DATA = val;
	}

	/**
	 * AdEnableの取得.
	 */
	public static int getAdEnable(String key)
	{
		// Parses AD_ENABLE as "key=value" pairs split on commas and returns the first match, so
		// with "a=0,b=1" getAdEnable("a") gives 0. A missing key or an empty list gives 1; a
		// matching entry with no '=' or a non-numeric value throws.
		if(AD_ENABLE != "" ) {
            String entries[] = AD_ENABLE.split(",",0);
            for (String entry : entries) {
                String keyValue[] = entry.split("=",0);
                if (keyValue[0].equals(key)) {
                    return Integer.parseInt(keyValue[1]);
                }
            }

            return 1;
        } else {
            return 1;
        }
	}

	public static void setAdEnable(String val)
	{
		AD_ENABLE = val;
	}
}
