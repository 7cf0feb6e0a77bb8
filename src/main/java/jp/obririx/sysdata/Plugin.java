package jp.obririx.sysdata;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;
import android.text.ClipboardManager;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.security.MessageDigest;
import java.util.Locale;

public class Plugin {
	/** インスタンス */
	private static Plugin sInstance = null;

	/* 画面解像度表示情報 */
	private DisplayMetrics mDisplayMetrics = null;
	
	/**
	 * デバイスHashGenerator
	 */
	private DeviceHash			mDeviceHash = new DeviceHash(UnityPlayer.currentActivity);
	
	/** コンストラクタ */
	private Plugin() {
		// DisplayMetrics
		mDisplayMetrics = new DisplayMetrics();
		UnityPlayer.currentActivity.getWindowManager().getDefaultDisplay().getMetrics(mDisplayMetrics);
	}

	/** インスタンス取得 */
	public static Plugin getInstance() {
		if (sInstance == null) {
			sInstance = new Plugin();
		}
		return sInstance;
	}

	/**
	 * スキーム取得
	 * @return String
	 */
	public String getScheme() {
		return SystemData.getInstance().getScheme();
	}
	
	/**
	 * スキーム設定
	 */
	public void setScheme(String param) {
		SystemData.getInstance().setScheme(param);
	}
	
	/**
	 * ADX_ID取得
	 * @return String
	 */
	public String getAdxId() {
		return SystemData.getInstance().getAdxId();
	}

	/**
	 * ADX_ID設定
	 */
	public void setAdxId(String param) {
		SystemData.getInstance().setAdxId(param);
	}
	
	/**
	 * InitializeUrl取得(DeepLink用)
	 * @return String
	 */
	public String getInitializeUrl() {
		return SystemData.getInstance().getInitializeUrl();
	}

	/**
	 * InitializeUrl設定(DeepLink用)
	 */
	public void setInitializeUrl(String param) {
		SystemData.getInstance().setInitializeUrl(param);
	}

	/**
	 * クリップボードにコピー
	 * @param text 設定する文字列
	 */
	public void clipboardCopy(final String text) {
		Activity activity = UnityPlayer.currentActivity;
		activity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ClipboardManager clipboard = (ClipboardManager) UnityPlayer.currentActivity.getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(text);
			}
		});
	}

	/**
	 * ユーザーIDセット
	 * @param param 入力値
	 */
	public void setId(String param) {
		SystemData.getInstance().setUserId(param, UnityPlayer.currentActivity);
	}
	
	/**
	 * ユーザーID取得
	 * @return String
	 */
	public String getId() {
		return SystemData.getInstance().getUserId(UnityPlayer.currentActivity);
	}
	
	/**
	 * ユーザートークンセット
	 * @param param 入力値
	 */
	public void setToken(String param) {
		SystemData.getInstance().setUserToken(param, UnityPlayer.currentActivity);
	}
	
	/**
	 * ユーザートークン取得
	 * @return String
	 */
	public String getToken() {
		return SystemData.getInstance().getUserToken(UnityPlayer.currentActivity);
	}
	
	/**
	 * デバイスHash取得
	 * @return String
	 */
	public String getDeviceHash() {
		return mDeviceHash.get(getId());
	}

	public String getLegacyDeviceHash() {
		return mDeviceHash.getLegacy("SWFC");
	}
	
	/**
	 * サウンドOFF取得
	 * @return boolean
	 */
	public boolean getSoundOff() {
		return SystemData.getInstance().getSoundOff(UnityPlayer.currentActivity);
	}
	
	/**
	 * サウンドOFF設定
	 * @param state 設定値
	 */
	public void setSoundOff(boolean state) {
		int param = state?1:0;
		SystemData.getInstance().setSoundOff(param, UnityPlayer.currentActivity);
	}
	/**
	 * bgm音量を取得
	 * @return bgm音量を返します。
	 */
	public float getBgmVolume() {
		return SystemData.getInstance().getBgmVolume(UnityPlayer.currentActivity);
	}
	/**
	 * bgm音量を設定
	 * @param _volume 設定する音量
	 */
	public void setBgmVolume(float _volume) {
		SystemData.getInstance().setBgmVolume(_volume, UnityPlayer.currentActivity);
	}
	/**
	 * SE音量を取得
	 * @return SE音量を返します。
	 */
	public float getSeVolume() {
		return SystemData.getInstance().getSeVolume(UnityPlayer.currentActivity);
	}
	/**
	 * SE音量を設定
	 * @param _volume 設定する音量
	 */
	public void setSeVolume(float _volume) {
		SystemData.getInstance().setSeVolume(_volume, UnityPlayer.currentActivity);
	}

	/**
	 * 情報ダイアログ表示取得
	 * @return boolean
	 */
	public boolean getInfoDialog() {
		return SystemData.getInstance().getInfoDialog(UnityPlayer.currentActivity) == 1;
	}
	
	/**
	 * 情報ダイアログ表示設定
	 * @param state 設定値
	 */
	public void setInfoDialog(boolean state) {
		int param = state?1:0;
		SystemData.getInstance().setInfoDialog(param, UnityPlayer.currentActivity);
	}
	
	/**
	 * ゲーム通貨の単位取得
	 * @return String
	 */
	public String getCurrency() {
		return SystemData.getInstance().getCurrency(UnityPlayer.currentActivity);
	}
	
	/**
	 * ゲーム通貨の単位設定
	 * @param param 入力値 
	 */
	public void setCurrency(String param) {
		SystemData.getInstance().setCurrency(param, UnityPlayer.currentActivity);
	}

	/**
	 * 初期ゲーム通貨の単位取得
	 * @return String
	 */
	public String getInitialCurrency() {
		return SystemData.getInstance().getInitialCurrency(UnityPlayer.currentActivity);
	}
	
	/**
	 * 初期ゲーム通貨の単位設定
	 * @param param 入力値 
	 */
	public void setInitialCurrency(String param) {
		SystemData.getInstance().setInitialCurrency(param, UnityPlayer.currentActivity);
	}
	
	/**
	 * ロケール取得
	 * @return String
	 */
	public String getLocale() {
		return Locale.getDefault().toString();
	}
	
	/**
	 * 言語取得
	 * @return String
	 */
	public String getLanguage() {
		return Locale.getDefault().getLanguage();
	}
	
	/**
	 * 言語設定
	 * @param param 未使用
	 */
	public void setLanguage(String param) {
		SystemData.getInstance().setLanguage(UnityPlayer.currentActivity);
	}
	
	/**
	 * OSバージョン取得
	 * @return String
	 */
	public String getOsVersion() {
		return Build.VERSION.RELEASE;
	}
	
	/**
	 * OSバージョン(API Level)取得
	 * @return int
	 */
	public int getOsVersionNum() {
		return Build.VERSION.SDK_INT;
	}
	
	/**
	 * パッケージバージョン名取得
	 * @return String
	 */
	public String getVersionName() {
		String versionName = "1.0";
		// Package名から、PackageManagerの取得と、PackageInfoの取得をおこなう
		PackageManager packageManager = UnityPlayer.currentActivity.getPackageManager();
		try {
			PackageInfo packageInfo = packageManager.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_ACTIVITIES );
			versionName = packageInfo.versionName;
		} catch( PackageManager.NameNotFoundException e ) {
			// nop
		}
		return versionName;
	}
	
	/**
	 * デバイス名取得
	 * @return String
	 */
	public String getDeviceName() {
		return Build.MODEL;
	}
	
	/**
	 * ディープパラメータ取得
	 * @return String
	 */
	public String getDeepParam() {
		return SystemData.getInstance().getDeepParam();
	}

	/**
	 * ディープパラメータ設定
	 * @param param 設定値
	 */
	public void setDeepParam(String param) {
		SystemData.getInstance().setDeepParam(param);
	}

	/**
	 * AFリエンゲージメントによるDeepParam取得
	 * @return String
	 */
	public String getAFReEngagementParam() {
		return SystemData.getInstance().getAFReEngagementParam();
	}
	
	/**
	 * シリアル取得
	 * @return long
	 */
	public long getSerial() {
		return SystemData.getInstance().getSerial(UnityPlayer.currentActivity);
	}
	
	/**
	 * 密度取得
	 * @return Float 密度
	 */
	public float getDensity() {
		return mDisplayMetrics.density;
	}
	
	/**
	 * 密度DPI取得
	 * @return int
	 */
	public int getDensityDpi() {
		return mDisplayMetrics.densityDpi;
	}
	
	/**
	 * HeightPixels取得
	 * @return int
	 */
	public int getHeightPixels() {
		return mDisplayMetrics.heightPixels;
	}
	
	/**
	 * WidthPixels取得
	 * @return int
	 */
	public int getWidthPixels() {
		return mDisplayMetrics.widthPixels;
	}
	
	/**
	 * 密度のスケール取得
	 * @return Float
	 */
	public float getScaledDensity() {
		return mDisplayMetrics.scaledDensity;
	}

	/**
	 * 横方向のDPI取得
	 * @return Float 横方向のDPI
	 */
	public float getXdpi() {
		return mDisplayMetrics.xdpi;
	}
	
	/**
	 * 縦方向のDPI取得
	 * @return Float 縦方向のDPI
	 */
	public float getYdpi() {
		return mDisplayMetrics.ydpi;
	}
	
	/**
	 * ビルドバージョン取得
	 * @return int API Level
	 */
	public int getBuildVersion() {
		return Build.VERSION.SDK_INT;
	}

	/**
	 * root化端末チェック
	 * @return boolean true:root化済み, false:root化なし
	 */
	public boolean getRootDevice() {
		boolean isrooted = false;

		try {
			UnityPlayer.currentActivity.getPackageManager().getApplicationInfo("com.noshufou.android.su", 0);
			isrooted = true;
		}
		catch (PackageManager.NameNotFoundException e) {}

		try {
			UnityPlayer.currentActivity.getPackageManager().getApplicationInfo("eu.chainfire.supersu", 0);
			isrooted = true;
		}
		catch (PackageManager.NameNotFoundException e) {}

		return isrooted;
	}
	
	/**
	 * パッケージ改ざんチェック用
	 * 外部指定の署名ハッシュ値との一致チェック
	 * @param sign - 正しい署名のMD5ハッシュ(Base64)
	 * @return - 一致:true, 不一致:false
	 */
	public boolean verifySignature(final String sign) {
		boolean validSig = false;
		try {
			PackageInfo info = UnityPlayer.currentActivity.getPackageManager()
					.getPackageInfo(UnityPlayer.currentActivity.getPackageName(), PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md;
				md = MessageDigest.getInstance("MD5");
				md.update(signature.toByteArray());
				String currentSignature = Base64.encodeToString(md.digest(), Base64.NO_PADDING | Base64.NO_WRAP);
				// 署名のbase64が正しい署名（sign）のbase64と一致すれば
				if (sign.equals(currentSignature)) {
					validSig = true;
					break;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return validSig;
	}

	/**
	 * パッケージ改ざんチェック用
	 * Applicationのuidから取得したパッケージ名と一致するかチェックする
	 * @return - 一致:true, 不一致:false
	 */
	public boolean verifyPackageName1() {
		boolean validPkgName = false;
		try {
			String val1 = UnityPlayer.currentActivity.getPackageName();
			String val2 = UnityPlayer.currentActivity.getPackageManager().getNameForUid(UnityPlayer.currentActivity.getApplicationInfo().uid);
			if (val1.equals(val2)) {
				validPkgName = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return validPkgName;
	}
	
	/**
	 * パッケージ改ざんチェック用
	 * 外部指定のパッケージ名とチェックを行う
	 * @param pkgName - 正しいパッケージ名の文字列
	 * @return - 一致:true, 不一致:false
	 */
	public boolean verifyPackageName2(String pkgName) {
		boolean validPkgName = false;
		try {
			if (UnityPlayer.currentActivity.getPackageName().equals(pkgName)) {
				Log.d("Test", UnityPlayer.currentActivity.getPackageName());
				Log.d("Test", pkgName);
				validPkgName = true;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return validPkgName;
	}

	//=========================================
	// Unity呼び出し用 staticメソッド
	//=========================================
	
	/**
	 * スキーム取得(static化)
	 * @return String
	 */
	public static String GetScheme() { return getInstance().getScheme(); }
	/**
	 * スキーム設定(static化)
	 */
	public static void SetScheme(String param) { getInstance().setScheme(param); }

	/**
	 * ADX_ID取得(static化)
	 * @return String
	 */
	public static String GetAdxId() { return getInstance().getAdxId(); }
	/**
	 * ADX_ID設定(static化)
	 */
	public static void SetAdxId(String param) { getInstance().setAdxId(param); }

	/**
	 * InitializeUrl取得(DeepLink用)(static化)
	 * @return String
	 */
	public static String GetInitializeUrl() { return getInstance().getInitializeUrl(); }
	/**
	 * InitializeUrl設定(DeepLink用)(static化)
	 */
	public static void SetInitializeUrl(String param) { getInstance().setInitializeUrl(param); }
	
	/**
	 * クリップボードにコピー(static化)
	 * @param text 設定する文字列
	 */
	public static void ClipboardCopy(final String text) { getInstance().clipboardCopy(text); }

	/**
	 * ユーザーIDセット(static化)
	 * @param param 入力値
	 */
	public static void SetId(String param) { getInstance().setId(param); }
	
	/**
	 * ユーザーID取得(static化)
	 * @return String
	 */
	public static String GetId() { return getInstance().getId(); }

	/**
	 * ユーザートークンセット(static化)
	 * @param param 入力値
	 */
	public static void SetToken(String param) { getInstance().setToken(param); }
	
	/**
	 * ユーザートークン取得(static化)
	 * @return String
	 */
	public static String GetToken() { return getInstance().getToken(); }
	
	/**
	 * デバイスHash取得(static化)
	 * @return String
	 */
	public static String GetDeviceHash() { return getInstance().getDeviceHash(); }

	public static String GetLegacyDeviceHash() { return getInstance().getLegacyDeviceHash(); }
	
	/**
	 * サウンドOFF取得(static化)
	 * @return boolean
	 */
	public static boolean GetSoundOff() { return getInstance().getSoundOff(); }
	/**
	 * サウンドOFF設定(static化)
	 * @param state 設定値
	 */
	public static void SetSoundOff(boolean state) { getInstance().setSoundOff(state); }
	/**
	 * bgm音量を取得(static化)
	 * @return bgm音量を返します。
	 */
	public static float GetBgmVolume() { return getInstance().getBgmVolume(); }
	/**
	 * bgm音量を設定(static化)
	 * @param _volume 設定する音量
	 */
	public static void SetBgmVolume(float _volume) { getInstance().setBgmVolume(_volume); }
	/**
	 * SE音量を取得(static化)
	 * @return SE音量を返します。
	 */
	public static float GetSeVolume() { return getInstance().getSeVolume(); }
	/**
	 * SE音量を設定(static化)
	 * @param _volume 設定する音量
	 */
	public static void SetSeVolume(float _volume) { getInstance().setSeVolume(_volume); }
	
	/**
	 * 情報ダイアログ表示取得(static化)
	 * @return boolean
	 */
	public static boolean GetInfoDialog() { return getInstance().getInfoDialog(); }
	
	/**
	 * 情報ダイアログ表示設定(static化)
	 * @param state 設定値
	 */
	public static void SetInfoDialog(boolean state) { getInstance().setInfoDialog(state); }

	/**
	 * ゲーム通貨の単位取得(static化)
	 * @return String
	 */
	public static String GetCurrency() { return getInstance().getCurrency(); }
	
	/**
	 * ゲーム通貨の単位設定(static化)
	 * @param param 入力値 
	 */
	public static void SetCurrency(String param) { getInstance().setCurrency(param); }

	/**
	 * 初期ゲーム通貨の単位取得(static化)
	 * @return String
	 */
	public static String GetInitialCurrency() { return getInstance().getInitialCurrency(); }
	
	/**
	 * 初期ゲーム通貨の単位設定(static化)
	 * @param param 入力値 
	 */
	public static void SetInitialCurrency(String param) { getInstance().setInitialCurrency(param); }
	
	/**
	 * ロケール取得(static化)
	 * @return String
	 */
	public static String GetLocale() { return getInstance().getLocale(); }
	
	/**
	 * 言語取得(static化)
	 * @return String
	 */
	public static String GetLanguage() { return getInstance().getLanguage(); }
	
	/**
	 * 言語設定(static化)
	 * @param param 未使用
	 */
	public static void SetLanguage(String param) { getInstance().setLanguage(param); }
	
	/**
	 * OSバージョン取得(static化)
	 * @return String
	 */
	public static String GetOsVersion() { return getInstance().getOsVersion(); }

	/**
	 * OSバージョン(API Level)取得(static化)
	 * @return int
	 */
	public static int GetOsVersionNum() { return getInstance().getOsVersionNum(); }
	
	/**
	 * パッケージバージョン名取得(static化)
	 * @return String
	 */
	public static String GetVersionName() { return getInstance().getVersionName(); }
	
	/**
	 * デバイス名取得(static化)
	 * @return String
	 */
	public static String GetDeviceName() { return getInstance().getDeviceName(); }

	/**
	 * ディープパラメータ取得(static化)
	 * @return String
	 */
	public static String GetDeepParam() { return getInstance().getDeepParam(); }

	/**
	 * AFリエンゲージメントによるパラメータ取得(static化)
	 * @return String
	 */
	public static String GetAFReEngagementParam() { return getInstance().getAFReEngagementParam(); }
	
	/**
	 * ディープパラメータ設定(static化)
	 * @param param 設定値
	 */
	public static void SetDeepParam(String param) { getInstance().setDeepParam(param); }
	
	/**
	 * シリアル取得(static化)
	 * @return long
	 */
	public static long GetSerial() { return getInstance().getSerial(); }
	
	/**
	 * 密度取得(static化)
	 * @return Float 密度
	 */
	public static float GetDensity() { return getInstance().getDensity(); }
	
	/**
	 * 密度DPI取得(static化)
	 * @return int
	 */
	public static int GetDensityDpi() { return getInstance().getDensityDpi(); }
	
	/**
	 * HeightPixels取得(static化)
	 * @return int
	 */
	public static int GetHeightPixels() { return getInstance().getHeightPixels(); }
	
	/**
	 * WidthPixels取得(static化)
	 * @return int
	 */
	public static int GetWidthPixels() { return getInstance().getWidthPixels(); }
	
	/**
	 * 密度のスケール取得(static化)
	 * @return Float 密度のスケール
	 */
	public static float GetScaledDensity() { return getInstance().getScaledDensity(); }

	/**
	 * 横方向のDPI取得(static化)
	 * @return Float 横方向のDPI
	 */
	public static float GetXdpi() { return getInstance().getXdpi(); }
	
	/**
	 * 縦方向のDPI取得(static化)
	 * @return Float 縦方向のDPI
	 */
	public static float GetYdpi() { return getInstance().getYdpi(); }
	
	/**
	 * ビルドバージョン取得(static化)
	 * @return int API Level
	 */
	public static int GetBuildVersion() { return getInstance().getBuildVersion(); }

	/**
	 * root化端末チェック(static化)
	 * @return boolean true:root化済み, false:root化なし
	 */
	public static boolean GetRootDevice() { return getInstance().getRootDevice(); }
	
	/**
	 * パッケージ改ざんチェック用
	 * 外部指定の署名ハッシュ値との一致チェック
	 * static化
	 * @param sign - 正しい署名のMD5ハッシュ(Base64)
	 * @return - 一致:true, 不一致:false
	 */
	public static boolean VerifySignature(final String sign) { return getInstance().verifySignature(sign); }

	/**
	 * パッケージ改ざんチェック用
	 * Applicationのuidから取得したパッケージ名と一致するかチェックする
	 * static化
	 * @return - 一致:true, 不一致:false
	 */
	public static boolean VerifyPackagename1() { return getInstance().verifyPackageName1(); }
	
	/**
	 * パッケージ改ざんチェック用
	 * 外部指定のパッケージ名とチェックを行う
	 * static化
	 * @param pkgName - 正しいパッケージ名の文字列
	 * @return - 一致:true, 不一致:false
	 */
	public static boolean VerifyPackagename2(String pkgName) { return getInstance().verifyPackageName2(pkgName); }
}
