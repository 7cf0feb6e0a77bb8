/*
 * Tracks which downloaded and bundled web assets exist, and turns a WebView request URL into a
 * stream of that asset's data. A URL is reduced by urlToAssetKey to a relative key.
 * getInputStreamBase then opens either the downloaded file under the storage path (keys in
 * assetMap) or the bundled file under "web/" (keys in builtInAssetMap), and getWebResourceResponse
 * wraps it with the stored mime and encoding. Metadata for downloads is also written to the
 * Registory under "/__enc" and "/__mime" suffixes so restore can rebuild assetMap. countRemoveData
 * must run before removeRegistoryData, because the second consumes the deleteFiles list the first
 * fills.
 */
package jp.obririx.swfc;

import android.annotation.SuppressLint;
import android.content.res.AssetManager;
import android.util.SparseIntArray;
import android.webkit.WebResourceResponse;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;

public final class AssetUtility {

	// アセット種別
	public static final int ASSET_TYPE_XML = 100;
	public static final int ASSET_TYPE_DATA = 200;
	
	
	// 通信ステータス
	public static final int HTTP_CONNECT_NONE = 0;			// 無し
	public static final int HTTP_CONNECT_RUN = 1;			// 実行中
	public static final int HTTP_CONNECT_END = 2;			// 完了
	public static final int HTTP_CONNECT_STOP = 3;			// 接続終了
	public static final int HTTP_CONNECT_RETRY = 4;			// リトライ中
	public static final int HTTP_CONNECT_ERR = 9;			// エラー
	
	// アセットマップ
	public static Map<String, Object> assetMap = null;
	public static Map<String, Object> builtInAssetMap = null;
	// アセットマネージャ
	public static AssetManager assetManager = null;
	
	// AssetStatus
	private static SparseIntArray assetStatus = null;
	
	// 通信状態
	private static int assetHttpStatus = HTTP_CONNECT_NONE;
	
	// asset削除リスト
	public static List<String> deleteFiles = null;
	
	/*
	 * AssetStatusの種別存在しないアセットの時は、HTTP_CONNECT_NONE(0)を返却する
	 * 基本type:100のxmlの状態を返却する。
	 */
	public static int getAssetStatus(int type, int no){
		// The key is the sum of type and number, so the XML asset number 1 is stored under 100 + 1
		// = 101; an unknown key reads as 0, HTTP_CONNECT_NONE.
		return (assetStatus == null) ? HTTP_CONNECT_NONE : assetStatus.get(type + no);
	}
	
	/*
	 * AssetStatusの設定
	 */
	public static void setAssetStatus(int type, int no, int status){
		if(assetStatus == null){
			assetStatus = new SparseIntArray();
		}
		
		// assetHttpStatus holds only the most recent status set for any asset, so this warns when
		// a new run starts while the last one recorded is still running.
		if( assetHttpStatus == HTTP_CONNECT_RUN && status == HTTP_CONNECT_RUN){
			Logger.w("通信中に通信しようとしてるよ、大丈夫？");
		}
		
		assetHttpStatus = status;
		// Writing to an existing key replaces the earlier status for that asset.
		assetStatus.append(type + no, status);
	}
	
	/*
	 * AssetStatusの初期化
	 */
	public static void resetAssetStatus(){
		
		// Only warns; the map and the overall status are reset even while a transfer is marked as
		// running.
		if( assetHttpStatus == HTTP_CONNECT_RUN){
			Logger.w("通信中に初期化しようとしてるよ、大丈夫？");
		}
		
		if(assetStatus != null){
			assetStatus.clear();
		}
		assetHttpStatus = HTTP_CONNECT_NONE;
	}

	/*
	 * 通信ステータスの取得
	 */
	public static int getAssetHttpStatus(){
		return assetHttpStatus;
	}

	/*
	 * Local/_/XMLファイルが取得できる状態かどうかチェックする
	 */
	public static boolean isAssetXmlFinish(){
		// Asset XML number 1 reads key 101 and counts as ready only once its status reaches
		// HTTP_CONNECT_END.
		int istatus = getAssetStatus(ASSET_TYPE_XML,1);
		return istatus == HTTP_CONNECT_END;
		
	}
	
	/*
	 * アセットマップの初期化（引数なし）
	 */
	public static void init(){
		init(null);
	}
	
	/*
	 * アセットマップの初期化（引数あり）
	 */
	public static void init( AssetManager am ){
		if(assetMap == null){
			assetMap = new HashMap<String, Object>();
		}
		
		if(builtInAssetMap == null){
			builtInAssetMap = new HashMap<String, Object>();
		}
		
		// Overwrites assetManager on every call, so the no-argument init() sets it to null;
		// setAssetManager has to run afterwards for bundled assets to open.
		assetManager = am;
		
	}
	
	public static void setAssetManager(AssetManager am){
		assetManager = am;
	}
	
	/*
	 * 保存されたAsset情報を復元する
	 */
	public static void restore(Registory reg){
		String mime = null;
		String enc = null;
		
		Map<String,?> keys = reg.getAll();
		
		if(keys.size() > 0){
			// A key such as "img/a.png/__mime" gives the asset key "img/a.png". Its "/__enc" value
			// is looked up, and the stored "/__mime" value becomes the mime, in the argument order
			// setAssetMap(url, enc, mime) expects.
			for(String key : keys.keySet()) {
				if(key.endsWith("/__mime")){
					mime = key.replace("/__mime","");
					enc = reg.get(mime + "/__enc");
					setAssetMap(mime, enc, reg.get(key));					
				}
			}
		}
	}
	
	/*
	 * アセット情報の取得
	 */
	public static Object getAssetMap(String key){
		return (assetMap != null) ? assetMap.get(key) : null;
	}
	
	/*
	 * ネットワークからとってきたアセット情報をmapに保存する
	 */
	public static void setAssetMap(String url, HttpResponse res, Registory reg){
		HttpEntity entity = null;
		Header header = null;
		String mime = null;
        String enc = null;
        
    	entity = res.getEntity();
        // Either header may be absent, in which case enc or mime stays null and is stored as null.
        header = entity.getContentEncoding(); 
        if(header != null){
        	enc = header.getValue();
        }
        header = entity.getContentType();
		if(header != null){
        	mime = header.getValue();
        }
        setAssetMap(url, enc, mime, reg);
	}
	
	/*
	 * 保存情報をmapと簡易保存にも格納する
	 */
	public static void setAssetMap(String url, String enc, String mime, Registory reg){
		setAssetMap(url, enc, mime);
        reg.put(url + "/__enc",enc);
		reg.put(url + "/__mime",mime);
	}

	/*
	 * アセット情報の保存
	 */
	public static void setAssetMap(String url, String enc, String mime){
		Map<String, String> tmpMap = new HashMap<String, String>();
		
		// Calling init() here also clears assetManager.
		if(assetMap == null){
			init();
		}
		
		tmpMap.put("url", url);
		tmpMap.put("enc", enc);
		tmpMap.put("mime", mime);
		// Each entry is keyed by the same relative path that urlToAssetKey produces, which is what
		// getInputStreamBase later looks up.
		assetMap.put(url, tmpMap);
	}
	
	/*
	 * アプリにバンドルされている組み込みアセットの情報
	 */
	private static String BUILTIN_DIR = "web";
	private static String LOG_TAG = "[AssetUtility] ";
	
	/*
	 * buildin.listの一覧から組み込みアセット情報を格納する
	 */
	
	public static void setBuiltInAssetMap(AssetManager am){
	
		Map<String, String> tmpMap = null;
		
		Logger.d("Start setBuiltInAssetMap");
		
		if(assetMap == null){
			init();
		}
		
		// am is used only to read the list; opening a bundled asset later goes through the
		// assetManager field.
		List<String> deflist = readBuiltInList(am);
		for(String key : deflist){
	
			tmpMap = new HashMap<String, String>();
			tmpMap.put("url",  BUILTIN_DIR + "/" + key);
			// Bundled assets get empty strings for mime and encoding, and these reach the
			// WebResourceResponse unchanged.
			tmpMap.put("enc", "");
			tmpMap.put("mime", "");
			builtInAssetMap.put(key, tmpMap);
		}
	}

	public static List<String> readBuiltInList(AssetManager am){
		
		List<String> pathList = new ArrayList<String>();
		
		try {
			 InputStream is = am.open(BUILTIN_DIR + "/" + "buildin.list");
			 InputStreamReader isr = new InputStreamReader(is, "UTF-8");
			 BufferedReader br = new BufferedReader(isr);
			 
			 String line;
		        // Each line is taken as one asset key relative to the "web" directory, with no
		        // trimming or skipping of blank lines.
		        while ((line = br.readLine()) != null) {
		            pathList.add(line);
		        }
			
			br.close();
			isr.close();
		} catch (IOException ie) {
			// On a read failure the lines gathered so far are returned, so the list may be partial
			// or empty.
			Logger.d("Exception read build-in list " + ie.toString());
		}
		
		return pathList;
	}
	
	/*
	 * アセット情報を返す
	 */
	public static InputStream getInputStream(String aUrl){
		// URLを抜き出す。
		String url = urlToAssetKey(aUrl);
		
		if(url == null){
			return null;
		}

		return getInputStreamBase(url);
	}

	private static InputStream getInputStreamBase(String url) {
		InputStream is = null;
		
		try{
			// Downloaded copies take precedence over bundled ones when both maps hold the same
			// key.
			if(url != null && assetMap.containsKey(url)){
		    	is = new FileInputStream( GeneralUtility.getStoragePath() + "/" + url);
			} else
			if(assetManager != null && builtInAssetMap.containsKey(url)){
				@SuppressWarnings("unchecked")
				Map<String, String> assetData = (Map<String, String>)builtInAssetMap.get(url);
				is = assetManager.open(assetData.get("url"));
			} else {
				// 対象無し
				is = null;
			}
			
		} catch(Exception e) {
			// Any failure, such as a missing file or an unset map, leaves is as null, so callers
			// see null for both "not found" and "could not open".
			;
		}
		return is;
	}
	
	/*
	 *  WebResourceResponseオブジェクトの取得
	 */
	@SuppressLint("NewApi")
	public static WebResourceResponse getWebResourceResponse(String inURL){
		WebResourceResponse wrResponse = null;
		InputStream rawData = null;

		try {
			String url = urlToAssetKey(inURL);
			
			if(url == null){
				return null;
			}
			
			// アセットのストリームを取得
			rawData = getInputStreamBase(url);
			if(rawData == null ) return null;

			@SuppressWarnings("unchecked")
			Map<String, String> assetData = (Map<String, String>)assetMap.get(url);
			if(assetData == null){
				assetData = (Map<String, String>)builtInAssetMap.get(url);
				Logger.d("IS builtInAssetMap=" + rawData.toString());
			}
			// 取得したアセット情報をラップする
			String mime = assetData.get("mime");
			String enc = assetData.get("enc");
			wrResponse = new WebResourceResponse(mime, enc, rawData);

		} catch (Exception e) {
			Logger.d(e.getMessage());
			wrResponse = null;
		} 

		return wrResponse;
	}
	
	public static String urlToAssetKey(String urlStr) {
		String path = null;
		
		try {
			URL url = new URL(urlStr);
			// Strips the base URL path from the request path. If the base path were "/game/", a
			// path "/game/img/a.png" becomes "img/a.png" and is returned, while "/game/css/x.css"
			// matches no prefix and gives null.
			path = url.getPath().replace(Settings.getBaseUrlPath(),"");
	
			if(path != null){
				if(path.startsWith("img/") ||
					path.startsWith("swf/") ){
					return path;
				} else if(path.startsWith("local/")){
					return path;
				}
			}
			path = null;
		} catch (Exception e) {
			// A malformed URL also ends here and yields null.
			Logger.e(e.getMessage());
			path = null;
		}
		
		return path;
	}
	
	/*
	 * アセット情報の削除数をカウントする
	 */
	public static int countRemoveData(Registory reg, ParsedXmlData xml){
		String file = null;
		int delCnt = 0;
		
		Map<String,?> keys = reg.getAll();
		
		if(keys.size() > 0){
			deleteFiles = new ArrayList<String>();
			for(String key : keys.keySet()) {
				try{
					if(key.endsWith("/__time")){
						boolean flgDelete = true; 
						// Registry keys ending in "/__time" mark downloaded files; removing the
						// suffix gives the file's asset key.
						file = key.replaceFirst("/__time","");
						for(int i = 0; i < xml.download_list.size(); i++){
							// The registry key lacks the base path and the list entry lacks the
							// leading slash. With base "/game/", file "img/a.png" matches list
							// entry "game/img/a.png".
							if((Settings.getBaseUrlPath() + file).equals( "/" + xml.download_list.get(i))){
								// 存在する場合は、削除不要
								flgDelete = false;
								break;
							}
						}
						
						if(flgDelete){
							// Only files whose own registry value is not -1 are counted for
							// deletion.
							if(reg.getInt(file) != -1){
								delCnt = delCnt + 1;
								deleteFiles.add(file);
							}
						}
					}
				}catch(Exception e){
					
				}
			}
		}
		return delCnt;
	}
	
	/*
	 * アセット情報を削除する
	 */
	public static void removeRegistoryData(Registory reg){
		// Reads deleteFiles as filled by countRemoveData, which therefore has to run first.
		if(deleteFiles.size() >= 1){
			File tmpFile = null;
			for(String file : deleteFiles){
				try{
					// These are the same key suffixes that setAssetMap and the download
					// bookkeeping write. All of them go, with the file's map entry, so restore
					// cannot recreate an entry for the file.
					if(assetMap != null) assetMap.remove(file);
					reg.remove(file);
					reg.remove(file + "/__exist");
					reg.remove(file + "/__time");
					reg.remove(file + "/__mime");
					reg.remove(file + "/__enc");
					
					String filePath = GeneralUtility.getStoragePath() + "/" + file;
					Logger.d("urlToAssetKey Asset delete file[" + filePath + "]");
					tmpFile = new File(filePath);
					
					// cleanDir is applied to the single path, which may be a file rather than a
					// directory.
					GeneralUtility.cleanDir(tmpFile);
					
				} catch(Exception e){
					Logger.e("urlToAssetKey Asset Exception:" + e.getMessage());
				}
			}
			deleteFiles.clear();
			
			// アセットマッピング情報の再作成
			restore(reg);
		}
	}
	
	/*
	 * アセットデータを削除する
	 */
	public static void deleteAssetData(){
		File cachePath = new File(GeneralUtility.getStoragePath());
		
		try {
			Logger.d(cachePath.toString());
			// Clears the whole storage directory, including every downloaded asset, without
			// touching the Registory or assetMap.
			GeneralUtility.cleanDir(cachePath);
			
			// For Debug
			
			File dir = new File(GeneralUtility.getStoragePath());
			File[] filelist = dir.listFiles();
			for (int i = 0; i < filelist.length; i++) {
                Logger.d("Asset_Update_Task - File list:" + filelist[i].getName());
            }
			
        }catch (Exception e) {
				e.printStackTrace();
				Logger.d(e.getMessage());
        }
	}
	
	/*
	 * アセット情報をログ出力する
	 */
	public static void showAssetData(File target){
        File[] files = target.listFiles();
        if (files != null) {
            for (File file : files) {
                if (file.exists()) {
                    if (file.isDirectory()) {
                        // サブディレクトリの内容を出力
                        showAssetData(file);
                    } else if (file.isFile()) {
                    	Logger.d("Asset showAssetData :" + file.getPath());
                    }
                }
            }
        }
	}
	
	public static void showRegistory(Registory reg){
		Map<String,?> keys = reg.getAll();
		
		if(keys.size() > 0){
			for(String key : keys.keySet()) {
				try{
					Logger.d("Asset showRegistory key[" + key  + "] val[" + reg.get(key) + "]");
				}catch(Exception e){
					// When reading a value as a string throws, it is read again as an int.
					Logger.d("Asset showRegistory key[" + key  + "] val[" + reg.getInt(key) + "]");
				}
			}
		}
	}
}
