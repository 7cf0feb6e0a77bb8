/*
 * Static helpers for the app: they pick the data directory based on whether a user ID is set, read
 * package version info, read and delete files under that directory, copy JSON values into a
 * Registory, build an update URL and report device memory. readTextFile resolves its path through
 * getStoragePath, and getAssetUpdateUrl puts getVersionName's result into the URL. The one piece
 * of shared state is a process-wide dialog-shown flag read and written through a getter and
 * setter.
 */
package jp.obririx.swfc;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.Iterator;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 汎用共通機能
 *
 */
public final class GeneralUtility {

	/**
	 * Written only by setIsDialogShow and read only by getIsDialogShow.
	 */
	private static boolean isDialogShow = false;

	/**
	 * 
	 * @return ファイルパス
	 */
	@SuppressLint("SdCardPath")
	public static final String getStoragePath() {
		// A nonzero Settings.getMyID() selects Settings.getFilePath(); zero falls back to the
		// fixed app data directory, so the same file name can resolve to different places before
		// and after the ID is set.
		String filepath;
		// ログインか否かでファイルのパスを変更(ユーザーデータってログイン済かつID取得済のみ)
		if (Settings.getMyID() != 0)
			filepath = Settings.getFilePath();
		else
			filepath = "/data/data/jp.obririx.swfc";
		return filepath;
	}

	/**
	 * Applicationのversion Codeを取得する
	 * 
	 * @return versioncode
	 */
	public static final int getVersionCode(final Context context) {
		// Stays -1 when the package lookup throws NameNotFoundException.
		int versionCode = -1;
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionCode = packageInfo.versionCode;
		} catch (PackageManager.NameNotFoundException e) {
			versionCode = -1;
		}
		return versionCode;
	}
	
	/**
	 * Applicationのversion Nameを取得する
	 * 
	 * @return version name
	 */
	public static final String getVersionName(final Context context) {
		// "0.0.0" is returned when the lookup fails, and getAssetUpdateUrl puts this value into
		// its URL.
		String versionName = "0.0.0";
		try {
			PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
			versionName = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			versionName = "0.0.0";
		}
		return versionName;
	}
	
	/**
	 * テキストファイルを読み込む
	 *
	 * @param filename ファイル名
	 * @return テキストファイル文字列
	 */
	public static final String readTextFile(String filename) {
		String resultStr = "";
		// The directory is chosen at call time, so it follows the current ID state described in
		// getStoragePath.
		String filePath = GeneralUtility.getStoragePath()+"/"+filename;
		FileReader fr;
		String line;
		try {
			fr = new FileReader(filePath);
			BufferedReader br = new BufferedReader(fr);
			while((line = br.readLine()) != null) {
				// readLine strips line terminators and nothing puts them back, so a file holding
				// "a\nb" comes back as "ab".
				resultStr+=line;
			}
			br.close();
			fr.close();
		} catch (IOException e) {
			Logger.e(e.getMessage());
			Logger.d("IOException filepath:" + filePath);
		}
		return resultStr;
	}
	
	/**
	 * フォルダをクリーニング
	 * 
	 */
	public static final void cleanDir(File filePath)
	{
		// A null or missing path does nothing.
		if(filePath==null || !filePath.exists())
			return;
		if (filePath.isFile()) {
			// A file that cannot be deleted now is scheduled for deletion when the JVM exits.
			if (filePath.exists() && !filePath.delete()) {
				filePath.deleteOnExit();
            }
			return;
		}
		// Children are removed depth-first, because a directory can only be deleted once it is
		// empty.
		File[] list = filePath.listFiles();
		for (int i=0; i < list.length; i++)
		{
			cleanDir(list[i]);
		}
		if (filePath.exists() && !filePath.delete()) {
			filePath.deleteOnExit();
        }
	}
	
	/**
	 * JSONをパースする
	 * 
	 */
	public static final void parseJson(String data, Registory reg) {
		try {
			// Only top-level keys are copied, each as its getString value. On a JSONException the
			// error is logged, and any keys already put stay in reg.
			final JSONObject obj = new JSONObject(data);
			final Iterator<String> it = obj.keys();
			while (it.hasNext()) {
				final String keyName = it.next();
				reg.put(keyName, obj.getString(keyName));
			}
		} catch (JSONException e) {
			Logger.e(e.getMessage());
		}	
	}
	
	/**
	 * アセットアップデート用URLを取得する
	 * @return updateurl
	 */
	public static final String getAssetUpdateUrl(final Context context, final String api)
	{
		// Settings.getBaseUrl()+api is the format pattern. Its arguments are, in order, the
		// version name, the default locale (for example "ja_JP"), "android" and the user ID, and
		// the placeholders in api decide which are used.
		final String url = String.format(Settings.getBaseUrl()+api,
                getVersionName(context), Locale.getDefault().toString(), "android", SystemData.getUserId());
        Logger.d(url);
        return url;
	}
	
	public static void setIsDialogShow(boolean isShow){
		// The value is still assigned after the warning.
		if(isDialogShow && isShow)
			Logger.w("double show Dialog!!");
		isDialogShow = isShow;
	}

	public static boolean getIsDialogShow(){
		return isDialogShow;
	}
	
	/**
	 * Returns "avail_total" in MiB, so availMem 512 MiB with totalMem 2048 MiB gives "512_2048".
	 * Below JELLY_BEAN the result is "?_?".
	 */
	public static String getMemory(Context context) {
		String memory = "";
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
			ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
			
			am.getMemoryInfo(memoryInfo);

			// Dividing by 1024*1024 turns bytes into MiB, truncating any remainder.
			Logger.i("total[MB] = " + memoryInfo.totalMem / (1024 * 1024));
			Logger.i("avail[MB] = " + memoryInfo.availMem / (1024 * 1024));
			
			Settings.setAvailMem((int)(memoryInfo.availMem / (1024 * 1024)));
			
			// The first part of the string is the value read back from Settings after the store on
			// the line above.
			int old_memory = Settings.getAvailMem();
			memory = new StringBuffer()
				.append(old_memory).append("_")
				.append(memoryInfo.totalMem / (1024 * 1024))
				.toString();
		} else {
			memory = "?_?";
		}
		return memory;
	}

}
