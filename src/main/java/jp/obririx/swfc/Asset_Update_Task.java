/*
 * Runs on a worker thread to bring locally stored asset files in line with a parsed list. It
 * clears cached registry data, checks each must-have entry's stored timestamp and file against the
 * list, queues the stale ones, downloads them over HTTP into app storage and records their
 * timestamps in the shared registry. A static counter turns away a second task while one is
 * running. onPostExecute turns the error flag into asset status codes plus a retry or completion
 * callback on the listener. Progress goes out both as a file count, through Settings and the
 * listener, and as a percentage through publishProgress.
 */
package jp.obririx.swfc;

import android.annotation.SuppressLint;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class Asset_Update_Task extends AsyncTask<Void, Integer, Boolean> implements AssetAsyncTaskNotifier {
	/**
	 * Static, so each new task's constructor replaces the registry that every instance reads and
	 * writes.
	 */
	private static volatile Registory			reg = null;
	/**
	 * Shared by all tasks: raised by each task that starts, including one turned away as a
	 * duplicate, and lowered in onPostExecute, so a nonzero value means some task has not yet
	 * reported its outcome.
	 */
	private static volatile int update_task_count = 0;
	int count					= 0;
	/**
	 * Set by any failed step; onPostExecute reads it to choose the retry and error path over
	 * completion.
	 */
	private boolean flg_error_state 			= false;
	public boolean flgNeedVerUp 				= false;
	private AssetAsyncTaskListener 	listener 	= null;

	private int							assetNo		= 0;
	private ParsedXmlData				parseData	= null;

	/**
	 * Marks this asset slot as running as soon as the task is built, before execute is called.
	 */
	public Asset_Update_Task(Registory r, ParsedXmlData x, int no) {
		assetNo = no;
		AssetUtility.setAssetStatus(AssetUtility.ASSET_TYPE_DATA, assetNo, AssetUtility.HTTP_CONNECT_RUN);
		reg = r;
		parseData = x;
	}

	/**
	 * Returns null on every path; the outcome travels through flg_error_state and the registry,
	 * not through the result.
	 */
	@SuppressLint("SimpleDateFormat")
	@Override
	protected synchronized Boolean doInBackground(Void... params) {
		// 二重起動阻止
		if(update_task_count > 0){
			// A task started while another is running takes a count too and ends as an error, so
			// onPostExecute releases its own count and asks for a retry.
			update_task_count++;
			flg_error_state = true;
			return null;
		}
		if(listener == null){
			Logger.w("Asset listener is null!!");
		}

		//登録済みデータの削除
		Logger.d("Asset cache delete start");
		if (assetNo == 1){
			int delCnt = AssetUtility.countRemoveData(reg , parseData);
			Logger.i("DELETE PROGRESS COUNT: " + delCnt);
			AssetUtility.restore(reg);
		}else {
			AssetUtility.removeRegistoryData(reg);
		}
		Logger.d("Asset cache delete finish");

		update_task_count++;

		InputStream is = null;
		HttpURLConnection conn = null;
		BufferedInputStream bis = null;
		BufferedOutputStream bos = null;
		HttpClient httpclient = null;
		int tmp_version = 0;
		boolean downloaded = false;
		try{
			int count_to_change = 0;
			Logger.d("ver="+reg.get("app_version"));
			// total_size sums the sizes of queued files and is the denominator for percentage
			// progress; done_progress is bytes written so far across all files; readed counts
			// must-have files already present.
			int total_size = 0;
			int done_progress = 0;
			int readed = 0;
			
			Logger.i("PROGRESS COUNT: " + parseData.count);
			Settings.setProgressNow(0);
			Settings.setProgressMax(parseData.count); 
			

			// アセットの有無チェック
			for (int i = 0; parseData.download_list != null && i < parseData.download_list.size(); i++) {

				// key_time, key_size and key_must are read at the same index as download_list, so
				// all four lists must stay the same length. For example, if getBaseUrlPath()
				// returned "/dl/", substring(1) gives "dl/" and "dl/img/a.png" becomes the local
				// name "img/a.png"; every occurrence is removed, not only a prefix.
				String file = parseData.download_list.get(i);
				int timestamp = parseData.key_time.get(i);
				int filesize =  parseData.key_size.get(i);
				int isMust = parseData.key_must.get(i);
				//ローカルに保存するファイル名をURLから作成
				String saveFileName = file.replace(Settings.getBaseUrlPath().substring(1), "");

				//すでに保存済か判定。ローカルデータの__timeを見て同じ時間だったらdl処理を飛ばす。
				if(!checkExistsLocalFile(saveFileName,timestamp)){
					// Only entries with a nonzero must flag are queued. Optional entries are neither
					// downloaded nor counted in readed, which counts toward parseData.count.
					if(isMust != 0){
						// Writing 0 marks the file as pending; if its download never completes,
						// checkExistsLocalFile sees no 1 and queues it again on the next run.
						reg.putInt(saveFileName, 0);
						count_to_change++;

						total_size += filesize;
						
						// ダウンロード用のリスト追加
						parseData.do_dl_list.add(file);
						parseData.do_dl_size.add(filesize);
						parseData.do_dl_time.add(timestamp);
					}
				}else if(isMust != 0){
					// Must-have files that are already current advance the count progress, so the
					// bar resumes past them.
					readed++;
				}
			}
			
			// When nothing is stale no HTTP client is built, and the else branch still writes
			// asset_version.
			if(0 < count_to_change){
				onNeedDownload();

				// HTTP接続設定
				String lastMkDir = "";
				HttpParams httpParameters = new BasicHttpParams();
				HttpConnectionParams.setConnectionTimeout(httpParameters, SWFCCommon.setting.CONNECT_TIMEOUT_LONG);
				// Connect timeout comes from settings; socket reads time out after 5000 ms.
				HttpConnectionParams.setSoTimeout(httpParameters, 5000);
				// HttpClient
				httpclient = new DefaultHttpClient(httpParameters);

				// ダウンロード実行
				for(int i=0; i < count_to_change; i++) {
					// HTTP Statusを見て状態判定する場合の処理
					if(AssetUtility.getAssetHttpStatus()==AssetUtility.HTTP_CONNECT_STOP){
						// A stop status set elsewhere ends the loop and flags an error, so
						// onPostExecute reports a retry.
						flg_error_state = true;
						break;
					}

					// Count progress is 1-based: with readed at 3, the first queued file (i 0)
					// shows 4 of parseData.count.
					Settings.setProgressNow(readed + i + 1); 
					if (listener != null) {
						// Called from the worker thread, not the UI thread.
						listener.onAsyncTaskUpdate(AssetUtility.ASSET_TYPE_DATA, Settings.getProgressNow());
					}
					String fileurl = parseData.do_dl_list.get(i);
					int filesize = parseData.do_dl_size.get(i);
					int timestamp = parseData.do_dl_time.get(i);

					String full_url = fileurl;
					//ローカルに保存するファイル名をURLから作成
					fileurl = fileurl.replace(Settings.getBaseUrlPath().substring(1), "");
					// A skipped file raises no error and is not marked done, so its registry key
					// stays 0.
					if (!isInsideStorage(new File(GeneralUtility.getStoragePath()+"/"+fileurl))) {
						Logger.w("Asset_Update_Task skip invalid path=" + fileurl);
						continue;
					}
					// The request uses the list entry with its base path kept, while the local
					// path uses the stripped name.
					URI uri = new URI(Settings.getServerUrl() + "/" + full_url);
					HttpGet httpget = new HttpGet(uri);

					Logger.d("Asset_Update_Task url="+uri);
					HttpResponse res = httpclient.execute(httpget);
					int responseCode = res.getStatusLine().getStatusCode();
					if (responseCode == HttpURLConnection.HTTP_OK) {
						//storage全パスへ変換
						String filepath = GeneralUtility.getStoragePath()+"/"+fileurl;
						File file = new File(filepath);
						File tmpMkDir =  new File(file.getParent());
						// mkdirs runs only when the folder differs from the previous file's, which
						// spares repeat calls for files in one folder.
						if ( !lastMkDir.equals(tmpMkDir.toString()) ){
							boolean isMkDir = tmpMkDir.mkdirs();
							lastMkDir = tmpMkDir.toString();
							if ( !isMkDir ){
								//既にフォルダが存在する場合、ここに入るが問題なし
								Logger.w("make dir fail " + tmpMkDir.toString());
							}
						}


						//InputStream
						InputStream inputStream = is = res.getEntity().getContent();
						// The fields is, bis and bos keep the latest streams so the finally block
						// can close them if an exception cuts the copy short.
						BufferedInputStream bufferedInputStream = bis = new BufferedInputStream(inputStream,10240);//10KB
						
						//FileOutPutStream(別のfos)
						FileOutputStream fos        = new FileOutputStream(file, false);
						BufferedOutputStream os  = bos = new BufferedOutputStream(fos, 10240);//10KB

						//読み込みとファイル出力
						byte[] b = new byte[10240];//10KB
						int i_len = 0;
						int sum_size = 0;
						while(-1 != (i_len = bufferedInputStream.read(b))){
							sum_size += i_len;
							os.write(b, 0, i_len);
							// Gives the percent before and after this chunk, and every whole
							// percent between them is published, both ends included. With
							// total_size 1000, a first 250-byte chunk publishes 0 to 25 and a
							// second publishes 25 to 50, so boundary values repeat.
							int done_rate = (100 * done_progress) / total_size;
							done_progress += i_len;
							int cur_rate = (100 * done_progress) / total_size;
							for(int j = done_rate; j <= cur_rate; j++){
								publishProgress(j);
							}
						}

						Logger.d("Asset_Update_Task sum_size="+sum_size+":filesize="+filesize);
						// A short read leaves the file on disk with its key still 0, so it counts
						// as missing next run; only a full-size file gets its timestamp and a key
						// of 1.
						if(sum_size >= filesize){
							os.flush();
							fos.flush();

							Logger.d("set key:"+fileurl);
							//最終の確認と更新日時の保存
							reg.putInt(fileurl+"/__time", timestamp);
							reg.putInt(fileurl, 1);
							AssetUtility.setAssetMap(fileurl, res, reg);
						}

						if (os != null) {
							os.close();
						}
						if (bufferedInputStream != null) {
							bufferedInputStream.close();
						}
						if (inputStream != null) {
							inputStream.close();
						}
						if (fos != null) {
							fos.close();
						}

						Logger.v("finished downloading : "+full_url);

					} else {
						// 必須ファイルが取れない: エラーとして再試行へ
						flg_error_state = true;
					}
				}
				httpclient.getConnectionManager().shutdown();
				// Set even when the loop broke on a stop status or a file failed, so asset_version
				// is still written and onEndBackground still runs in those cases.
				downloaded = true;
			} else {
				onNothingToDownload();
				//ダウンロードするファイルがない場合もバージョンを保存
				reg.putInt("asset_version", tmp_version);
			}
		}catch(Exception e){
			Logger.v(e.toString());
			e.printStackTrace();
			// Any exception, including a bad URI or a failed canonical-path lookup, leaves
			// downloaded false, so neither asset_version nor onEndBackground follows.
			flg_error_state = true;
		}finally{
			//開放 (接続を先に閉じ、読みかけの応答を待たない)
			if(null != httpclient) httpclient.getConnectionManager().shutdown();
			if(null != bos) try{ bos.close(); }catch(Exception e){}
			if(null != bis) try{ bis.close(); }catch(Exception e){}
			if(null != is) try{ is.close(); }catch(Exception e){}
			if(null != conn) conn.disconnect();
		}

		if(downloaded){
			//ダウンロード処理後にアセットバージョンをセーブ
			reg.putInt("asset_version", tmp_version);
			onEndBackground();
		}
		return null;
	}

	protected void onVersionUpdated() {
	}

	protected void onNothingToDownload() {
		Logger.d("start");
	}

	/**
	 * Worker-thread hook, called once stale files are queued and before the HTTP client is built.
	 */
	protected void onNeedDownload() {
	}

	/**
	 * Runs on the UI thread from onPostExecute and tells the listener this data slot should be
	 * retried.
	 */
	protected void onRetry(){
		Logger.d("start");
		if(listener != null){
			listener.onAsyncTaskRetry(AssetUtility.ASSET_TYPE_DATA, "retry");
		}
	}

	/**
	 * Worker-thread hook, called after asset_version is saved when the download phase ran.
	 */
	protected void onEndBackground() {
		// ダウンロード処理終了時にコール
	}

	@Override
	protected synchronized void onPostExecute(Boolean aBoolean) {
		// On error this task's count is released; status 4 and the retry callback then come
		// before the final status 9.
		if (flg_error_state==true){
			// Keeps the shared count from dropping below zero; if it is already zero, the retry
			// callback is skipped and only the error status is set.
			if(update_task_count > 0){
				update_task_count--;
				AssetUtility.setAssetStatus(AssetUtility.ASSET_TYPE_DATA, assetNo, AssetUtility.HTTP_CONNECT_RETRY);
				onRetry();
			}
			AssetUtility.setAssetStatus(AssetUtility.ASSET_TYPE_DATA, assetNo, AssetUtility.HTTP_CONNECT_ERR);
		}else{
			AssetUtility.setAssetStatus(AssetUtility.ASSET_TYPE_DATA, assetNo, AssetUtility.HTTP_CONNECT_END);
			update_task_count--;
			if(listener != null){
				listener.onAsyncTaskComplete(AssetUtility.ASSET_TYPE_DATA, "finish");
			}
			// A positive version from the parsed data replaces any asset_version written in the
			// background.
			if(parseData.assetVersion > 0){
				reg.putInt("asset_version", parseData.assetVersion);
			}
		}
		Logger.d("Asset download finish");
		// Releases the parsed data once the outcome is reported.
		parseData = null;
	}

	@Override
	public AssetAsyncTaskListener getListener() {
		return listener;
	}

	@Override
	public void setListener(AssetAsyncTaskListener listener) {
		// Set before execute so progress, retry and completion reach the listener; a null listener
		// only draws a warning.
		this.listener = listener;
	}

	private static boolean isInsideStorage(File file) throws IOException {
		// Canonical paths resolve ".." and links, so a name is judged by where it really lands.
		// Adding a trailing separator makes the prefix test match whole folders: with a base of
		// /data/app, /data/app2/x fails because it does not start with /data/app/.
		String base = new File(GeneralUtility.getStoragePath() + "/").getCanonicalPath();
		if (!base.endsWith(File.separator)) {
			base += File.separator;
		}
		return file.getCanonicalPath().startsWith(base);
	}

	private boolean checkExistsLocalFile(String saveFileName,int timestamp) {
		//Map済みの要素に対してのみ timestamp とファイルの存在を確認し、一致すればtrueを返す。一致しなければキーを削除してfalseを返す
		if(reg.getInt(saveFileName) == 1){
			String filepath = GeneralUtility.getStoragePath()+"/"+saveFileName;
			File file = new File(filepath);
			if(timestamp == reg.getInt(saveFileName+"/__time") && file.exists()){
				return true;
			}else{
				reg.remove(saveFileName);
				reg.remove(saveFileName+"/__exist");
				return false;
			}
		}else{
			return false;
		}
	}
}
