/*
 * Downloads an XML asset manifest over HTTP on a background thread and parses it into a
 * ParsedXmlData listing files to download, writing server-side settings into the registry and
 * Settings as it reads them. The constructor marks the XML asset as running and resolves the URL;
 * doInBackground fetches and parses; onPostExecute turns the result status into a retry, a finish,
 * or a started Asset_Update_Task, and reports to the listener if one is set. Status 9 means
 * failure, 2 and 3 end early on a first read, and 1 means entries were parsed. requestUrl and reg
 * are static, so building another task replaces them for every instance.
 */
package jp.obririx.swfc;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Xml;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.xmlpull.v1.XmlPullParser;

class Asset_Read_Xml_Task extends AsyncTask<Void, Integer, ParsedXmlData> implements AssetAsyncTaskNotifier {

	/**
	 * Static, so each new instance overwrites the URL that any unstarted task will request.
	 */
	private static String requestUrl;
	/**
	 * Counts entries where must is effectively 1; on a non-first read every entry counts because
	 * must is forced to 1.
	 */
	int count = 0;
	private boolean flg_error_state = false;
	public boolean flgNeedVerUp = false;

	// 設定
	private static volatile Registory reg;
	Context context = null;
	
	/**
	 * True only for assetNo 1; it alone enables reading must values and the status 2 and 3 early
	 * returns.
	 */
	private boolean isFirstRead = false;
	private int assetNo = 0;

	public Asset_Read_Xml_Task(Context context,String api,int assetNo) {
		super();

		this.assetNo = assetNo;
		AssetUtility.setAssetStatus(AssetUtility.ASSET_TYPE_XML, assetNo, AssetUtility.HTTP_CONNECT_RUN);

		if (assetNo == 1) {
			isFirstRead = true;
		}

		// Cleared here so the update task's onEndBackground reloads the localized string JSON.
		Settings.setIsReadJson(false);
		Asset_Read_Xml_Task.reg = Registory.getInstance(context);
		requestUrl = GeneralUtility.getAssetUpdateUrl(context,api);
		this.context = context;
	}

	// バックグラウンド
	@Override
	@SuppressLint("SimpleDateFormat")
	protected synchronized ParsedXmlData doInBackground(Void... p) {
		// Stays 0 when the manifest has no version tag, so a stored version of 0 or more then
		// gives status 3 on a first read.
		int tmp_version = 0;

		HttpURLConnection urlConnection = null;
		InputStream is = null;
		BufferedInputStream bis = null;
		XmlPullParser xpp = null;

		ParsedXmlData parseData = new ParsedXmlData();
		parseData.isFirstRead = isFirstRead;

		try {
			xpp = Xml.newPullParser();
			// ネットワーク接続
			urlConnection = (HttpURLConnection) new URL(requestUrl).openConnection();
			urlConnection.setReadTimeout(5000);
			urlConnection.setConnectTimeout(SWFCCommon.setting.CONNECT_TIMEOUT_SHORT);

			is = urlConnection.getInputStream();
			bis = new BufferedInputStream(is);

			xpp.setInput(bis, "UTF-8");

			// The flg_ flags mark being inside a tag and route the next TEXT event; the tmpflg_
			// flags remember which tags the current entry has had until its size tag closes.
			boolean flg_key = false, flg_date = false, flg_size = false, flg_must = false;

			boolean tmpflg_key = false, tmpflg_date = false, tmpflg_size = false, tmpflg_must = false;

			boolean flg_err = false;
			String tmp_keyfile = "";
			int tmp_keysize = 0, tmp_keytime = 0, tmp_keymust = 0;
			// A stored version of -1 disables the skip to status 3.
			int cur_version = reg.getInt("asset_version");
			boolean flg_version = false;
			boolean flg_tweenc = false;
			boolean flg_newmenu = false;
			boolean break_loop = false;

			boolean flgNeedVersionup = false;
			boolean flgApkversion = false;
			boolean flgApkUrl = false;
			boolean flgSslUrl = false;
			boolean flgMaintenanceUrl = false;
			boolean flgErrorCount = false;
			boolean flgAdEnable = false;

			for (int eventType = xpp.next(); (eventType != XmlPullParser.END_DOCUMENT && !break_loop); eventType = xpp
					.next()) {
				// getName is only used in the tag branches, since TEXT events have no name.
				String t = xpp.getName();
				switch (eventType) {
				case XmlPullParser.START_TAG:
					if (t.equalsIgnoreCase("key")) {
						flg_key = true;
						tmpflg_key = true;
					} else if (t.equalsIgnoreCase("date")) {
						flg_date = true;
						tmpflg_date = true;
					} else if (t.equalsIgnoreCase("size")) {
						flg_size = true;
						tmpflg_size = true;
					} else if (t.equalsIgnoreCase("must")) {
						flg_must = true;
						tmpflg_must = true;
					} else if (t.equalsIgnoreCase("version")) {
						flg_version = true;
					} else if (t.equalsIgnoreCase("useTweenC")) {
						flg_tweenc = true;
					} else if (t.equalsIgnoreCase("useNewMenu")) {
						flg_newmenu = true;
					} else if (t.equalsIgnoreCase("need_versionup")) {
						flgNeedVersionup = true;
					} else if (t.equalsIgnoreCase("apkversion")) {
						flgApkversion = true;
					} else if (t.equalsIgnoreCase("apkurl")) {
						flgApkUrl = true;
					} else if (t.equalsIgnoreCase("ssl_base_url")) {
						flgSslUrl = true;
					} else if (t.equalsIgnoreCase("maintenance")) {
						flgMaintenanceUrl = true;
					} else if (t.equalsIgnoreCase("error_count")) {
						flgErrorCount = true;
					} else if (t.equalsIgnoreCase("ad_enable")) {
						flgAdEnable = true;
					}
					break;
				case XmlPullParser.END_TAG:
					if (t.equalsIgnoreCase("key")) {
						flg_key = false;
					} else if (t.equalsIgnoreCase("date")) {
						flg_date = false;
					} else if (t.equalsIgnoreCase("must")) {
						flg_must = false;
					} else if (t.equalsIgnoreCase("size")) {
						// A closing size tag completes an entry, so key and date (and must, if
						// given) have to come before size; an entry missing key or date fails the
						// whole parse with status 9.
						flg_size = false;

						if (tmpflg_key && tmpflg_date && tmpflg_size) {
							parseData.download_list.add(tmp_keyfile);
							parseData.key_size.add(tmp_keysize);
							parseData.key_time.add(tmp_keytime);
							// On a first read the server's must value is kept; otherwise 1 is
							// stored, e.g. must 0 on a first read adds 0 and is not counted, but
							// on a later read adds 1 and is counted.
							if (tmpflg_must && isFirstRead)
								parseData.key_must.add(tmp_keymust);
							else {
								parseData.key_must.add(1);
								tmp_keymust = 1;
							}

							if (tmp_keymust == 1 || !tmpflg_must) {
								count++;
							}
							tmp_keyfile = "";
							tmp_keysize = tmp_keytime = tmp_keymust = 0;
							// Reset so the next entry cannot inherit fields from this one.
							tmpflg_key = tmpflg_date = tmpflg_size = tmpflg_must = false;
						} else {
							flg_err = true;
							tmp_keyfile = "";
							tmp_keysize = tmp_keytime = tmp_keymust = 0;
						}
					} else if (t.equalsIgnoreCase("version")) {
						flg_version = false;
					} else if (t.equalsIgnoreCase("useTweenC")) {
						flg_tweenc = false;
					} else if (t.equalsIgnoreCase("useNewMenu")) {
						flg_newmenu = false;
					} else if (t.equalsIgnoreCase("need_versionup")) {
						flgNeedVersionup = false;
					} else if (t.equalsIgnoreCase("apkversion")) {
						flgApkversion = false;
					} else if (t.equalsIgnoreCase("apkurl")) {
						flgApkUrl = false;
					} else if (t.equalsIgnoreCase("ssl_base_url")) {
						flgSslUrl = false;
					} else if (t.equalsIgnoreCase("maintenance")) {
						flgMaintenanceUrl = false;
					} else if (t.equalsIgnoreCase("error_count")) {
						flgErrorCount = false;
					} else if (t.equalsIgnoreCase("ad_enable")) {
						flgAdEnable = false;
					}
					break;
				// Whitespace between tags also arrives as TEXT but is ignored because no flag is
				// set; a bad number or date throws into the catch and yields status 9.
				case XmlPullParser.TEXT:
					String s = xpp.getText();

					if (flg_key) {
						tmp_keyfile = s;
					}
					if (flg_date) {
						// The server's dates are UTC, on a 24-hour clock.
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						// Seconds since the epoch truncated to int, e.g. 2000-01-01T00:00:00Z
						// gives 946684800.
						tmp_keytime = (int) (sdf.parse(s).getTime() / 1000);
					}
					if (flg_size) {
						tmp_keysize = Integer.parseInt(s);
					}

					if (flg_must) {
						if (isFirstRead) {
							tmp_keymust = Integer.parseInt(s);
						} else {
							tmp_keymust = 1;
						}
					}
					if (flg_version) {
						tmp_version = Integer.parseInt(xpp.getText());
						parseData.assetVersion = tmp_version;
					}
					if (flg_tweenc) {
						int tmp_tweenc = Integer.parseInt(xpp.getText());
						// Settings are written as soon as they are read, so they persist even if a
						// later entry makes the parse fail.
						reg.putInt("flag_use_tweenc", tmp_tweenc);
					}
					if (flg_newmenu) {
						int tmp_newmenu = Integer.parseInt(xpp.getText());
						reg.putInt("flag_use_newmenu", tmp_newmenu);
					}
					if (flgNeedVersionup) {
						if (s.equalsIgnoreCase("true")) {
							flgNeedVerUp = true;
						}
					}
					if (flgApkversion) {
						reg.put("app_version",s);
					}
					if (flgApkUrl) {
						Settings.setUrlGooglePlay(s);
					}
					if(flgSslUrl) {
						reg.put("SSL_URL",s);
						Settings.setSslBaseUrl(s);
					}
					if(flgMaintenanceUrl) {
						Settings.setMaintenanceUrl(s);
					}
					if(flgErrorCount) {
						reg.putInt("notice_error_count",Integer.parseInt(s));
						Settings.setNoticeErrorCount(Integer.parseInt(s));
					}
					if(flgAdEnable) {
						reg.put("ad_enable",s);
						Logger.i("[AD] " + s);
						Settings.setAdEnable(s);
					}
					break;
				}
				// This break sits outside the switch, so it leaves the event loop.
				if (flg_err) {
					flg_error_state = true;
					break;
				}
			}

			if (flg_error_state) {
				parseData.download_list = null;
				parseData.key_time = null;
				parseData.key_size = null;
				parseData.key_must = null;
				parseData.result = false;
				parseData.status = 9;
				return parseData;
			} else {
				// Recorded on every successful parse, not only on a first read.
				Settings.setIsVerup(flgNeedVerUp);
				if (isFirstRead && flgNeedVerUp) {
					parseData.download_list = null;
					parseData.key_time = null;
					parseData.key_size = null;
					parseData.key_must = null;
					parseData.result = false;
					parseData.status = 2;
					return parseData;
				} else if (isFirstRead && tmp_version <= cur_version && cur_version != -1) {
					onVersionUpdated();

					parseData.download_list = null;
					parseData.key_time = null;
					parseData.key_size = null;
					parseData.key_must = null;
					parseData.result = true;
					parseData.status = 3;
					return parseData;
				}

				parseData.count = count;
			}
		} catch (Exception e) {
			Logger.v(e.toString());
			e.printStackTrace();
			flg_error_state = true;
			parseData.result = false;
			parseData.status = 9;
			return parseData;
		} finally {
			// The finally runs on every return path above, so the stream and connection are closed
			// after early exits too.
			if (bis != null) {
				try {
					bis.close();
				} catch (Exception e) {
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (Exception e) {
				}
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}

		// Reached only on the status 1 path; subclasses hook in here.
		onEndBackground();

		parseData.result = true;
		parseData.status = 1;

		return parseData;
	}

	protected void onRetry() {
	}

	protected void onVersionUpdated() {
		Logger.d("!SWFCCommon.setting.FLG_CACHE");
		Logger.d("end");
	}

	protected void onNothingToDownload() {
		Logger.d("end");
	}

	protected void onEndBackground() {
	}

	protected void onNeedDownload() {
		Logger.d("end");
	}

	@Override
	protected synchronized void onPostExecute(ParsedXmlData parseData) {
		Logger.d("start");
		// Status 9 requests a retry; any other false result, such as 2, ends with a finish message
		// carrying the status.
		if (parseData == null || !parseData.result) {
			Logger.w("status :" + parseData.status);
			if (parseData == null || parseData.status == 9 ) {
				AssetUtility.setAssetStatus(AssetUtility.ASSET_TYPE_XML, assetNo, AssetUtility.HTTP_CONNECT_RETRY);
				if (listener != null) {
					listener.onAsyncTaskRetry(AssetUtility.ASSET_TYPE_XML, "retry");
				}
			} else {
				AssetUtility.setAssetStatus(AssetUtility.ASSET_TYPE_XML, assetNo, AssetUtility.HTTP_CONNECT_END);
				if (listener != null) {
					listener.onAsyncTaskComplete(AssetUtility.ASSET_TYPE_XML, "finish " + parseData.status);
				}
			}
		} else {
			AssetUtility.setAssetStatus(AssetUtility.ASSET_TYPE_XML, assetNo, AssetUtility.HTTP_CONNECT_END);
			// The anonymous subclass loads the localized string table once after the update's
			// background work.
			Asset_Update_Task aut = new Asset_Update_Task(Registory.getInstance(context
					.getApplicationContext()), parseData, assetNo) {
				@Override
				protected void onEndBackground() {
					if (!Settings.getIsReadJson()) {
						// A default locale of ja_JP splits to ja, giving app_string_ja.json; if
						// that file is absent it falls back to en.
						String[] locale = Locale.getDefault().toString().split("_");
						File jsonFile = new File(GeneralUtility.getStoragePath() + "/app_assets/android/app_string_" + locale[0]
								+ ".json");
						if (!jsonFile.exists()) {
							Logger.d("file not exists:" + jsonFile.toString());
							locale[0] = "en";
						}
						String d = null;
						d = GeneralUtility.readTextFile("app_assets/android/app_string_" + locale[0]
								+ ".json");
						Logger.d("json parse");
						GeneralUtility.parseJson(d,Asset_Read_Xml_Task.reg);
						Settings.setIsReadJson(true);
					}
				}
			};
			((SWFCApplication) context.getApplicationContext()).setTask(aut);

			// Runs on the shared thread pool rather than the default serial executor.
			aut.executeOnExecutor(Asset_Update_Task.THREAD_POOL_EXECUTOR);
			if (null != listener) {
				// The listener hears finish as soon as the update task starts, not when it ends.
				listener.onAsyncTaskComplete(AssetUtility.ASSET_TYPE_XML, "finish");
			}
		}
		if (listener == null) {
			Logger.w("listner null");
		}
	}

	/**
	 * May stay null; every callback is then skipped and a warning is logged.
	 */
	private AssetAsyncTaskListener listener = null;

	@Override
	public AssetAsyncTaskListener getListener() {
		return listener;
	}

	@Override
	public void setListener(AssetAsyncTaskListener listener) {
		this.listener = listener;
	}
}
