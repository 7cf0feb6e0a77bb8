/*
 * Collects app-wide values in nested holder classes: preference keys, flags, timings, colours,
 * command and sound names, URL fragments, and placeholder tokens that other code swaps for runtime
 * values. Most fields are final constants, but setting and url also hold mutable static fields for
 * the session id, user id, open id and current version, so every reader sees the same process-wide
 * state. url.toAbsolute turns a relative or tokenised URL into a full request URL using Settings'
 * base URL and the current session id. utility wraps dialog display and the return to the title
 * page, and each of its methods casts the given context to MainActivity.
 */
package jp.obririx.swfc;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Build;
import android.view.KeyEvent;

public final class SWFCCommon {

	/**
	 * setting 定数
	 */
	public final static class setting
	{
        // DLアセット関係.
		public static final String		KEY_APP_TIMEOUT			= "SWFC_TIMEOUT";
		/**
		 * Name of the SharedPreferences file that Registory opens in MODE_PRIVATE; renaming it
		 * makes every value saved under the old name unreachable.
		 */
		public static final String		KEY_APP_PREF			= "SWFC_APP_PREF";
		public static final String		KEY_APP_REST			= "SWFC_APP_REST";
		public static final String		KEY_APP_VERS			= "app_version";
		public static final String		KEY_ASSET_VERS			= "asset_version";
		public static final String		KEY_ASSET_BACKGROUND_VERS	= "background_asset_version";
		public static final String		DIR_NOIFRAME			= "web";

		// 通常ファイルファイル拡張.
		public static final String		KEY_FILETIME			= "/__time";
		/**
		 * These suffixes all start with a slash and differ only in their last word.
		 */
		public static final String		KEY_FILEEXIST			= "/__exist";
		public static final String		KEY_FILEMIME			= "/__mime";
		public static final String		KEY_FILEENC				= "/__enc";

		public static final String		KEY_SSL_BASE_URL		= "SSL_URL";
		public static final String		KEY_NOTIFICATION_STR	= "Notif_Str";

		// プレイヤー音設定.
		public static final String		KEY_CUR_BGM				= "player_cur_bgm";
		public static final String		KEY_CUR_LOOP			= "player_cur_loop";
		public static final String		KEY_SOUND_ON			= "player_sound_on";

		// オプション音量設定.
		public static final String		KEY_VOL_BGM				= "vol_bgm";
		public static final String		KEY_VOL_SE				= "vol_se";

		// 一時的なフラグ.
		public static final String		KEY_USE_TWEENC			= "flag_use_tweenc";
		// 新メニューフラグ.
		public static final String		KEY_USE_NEWMENU			= "flag_use_newmenu";

		//その他の情報
		public static final String		KEY_SESSION_ID			= "PHPSESSID";
		public static final String		KEY_NOTICE_ERROR_COUNT	= "notice_error_count";
		public static final String		KEY_AD_ENABME			= "ad_enable";

        /**
         * Declared but not read by any code in this document.
         */
        public static final String      BUILD_ENV				= "_dev";

		public static final boolean
                                        IS_MASTER				= true;
		public static final String      C2DM_REG_MAIL			= "dummy";
		public static final String      GCM_SENDER_ID			= "YOUR_GCM_SENDER_ID";

		// その他設定.
		public static final String
											STR_BUTTON				= "__**BUTTON**__";
		public static final String
											ERR_STR					= "__**ERR_MESSAGE**__";
		public static final String      URL_ERROR				= "file:///android_asset/error/error.html";
		public static final String		STR_NULL				= "";
		public static final int         INT_NULL				= -1;
        /**
         * 60000 ms is 60 seconds.
         */
        public static final int         LOADING_LIMIT			= 60000;			// ローディング限界時間(ms).
		public static final int			SESSION_EXPIRE			= 900;				// セッション失効時間(s)
		/**
		 * The long literal makes the product long: 900 * 1000L gives 900000 ms, the same span as
		 * SESSION_EXPIRE in seconds.
		 */
		public static final long		SESSION_EXPIRE_LONG		= SESSION_EXPIRE * 1000L;	// セッション失効時間(ms)
        public static final int			SPLASH_SHOW_TIME        = 1000;				// スプラッシュ表示時間(ms).
		public static final int			SPLASH_ANIM_TIME		= 500;				// スプラッシュアニメーション時間(ms).

		/**
		 * Used as the volume default when a stored value is invalid, per its comment; 75 on
		 * whatever scale the volume keys use.
		 */
		public static final int         VOL_DEFAULT				= 75;           // 音量デフォルト値(インバリッド時)
		public final static boolean		SOUND_MENU				= true;
        public final static boolean		TITLE_DEBUG_MENU        = false;
		
		public static final float       VAL_DUCKING				= 0.2f;

        public static final boolean		FLG_SPLASH_FULLSCREEN				= true;	// Splash 全画面表示.
		public static final boolean
        										FLG_STARTING_FULLSCREEN				= true; // Loading 全画面表示.
		public static final boolean		FLG_REQUEST_HANDLER		= true;
		public static final boolean		FLG_APPCACHE			= false;
		public static final boolean		FLG_APP_FULLSCREEN		= false;
		public static final boolean
                                        FLG_USE_INTERNAL_STORAGE_ONLY
                                                                = true;
		public static final boolean		FLG_ERR_DEBUG_LOG					= true;
		public static final boolean		FLG_BROWSER				= false;
		public static final boolean		FLG_VERSION_CHECK		= true;
		
		public static final boolean		FLG_CACHE				= false;
        public static final boolean		FLG_USE_ORIGINAL_ANDROID4_GREEFRAME
                                                                = true;
        public static final boolean		FLG_EVALJS			= true;
		
		/**
		 * Format string with four %s slots filled in order (v, ln, d, uid); it differs from
		 * URL_ASSET_UPDATE2 only in the fixed m value, 99 here and 2 there.
		 */
		public static final String      URL_ASSET_UPDATE		= "api/init/check?v=%s&ln=%s&d=%s&m=99&uid=%s";
		public static final String      URL_ASSET_UPDATE2		= "api/init/check?v=%s&ln=%s&d=%s&m=2&uid=%s";
		public static final String      VAL_TRUE				= "true";
		public static final String      VAL_FALSE				= "false";

        /**
         * Relative paths with no leading slash; the sound table path is the assets directory plus
         * one file name.
         */
        public static final String      PATH_DL_SOUND_TABLE		= "app_assets/android/a_sound_update.sdt";
		public static final String      PATH_DL_APP_ASSETS		= "app_assets/android/";
		public static final String      BASE_URL_RPL			= "__**GOTOPAGE**__";
		public static final int			CONNECT_TIMEOUT_SHORT	= 5000;
        public static final int			CONNECT_TIMEOUT_LONG	= 15000;

		//変数置換
		public static final String		ACC_TIME				= "__**TIME**__";
		public static final String		VAR_NUM					= "__**var**__";
		public static final String		VAR_AUGMENT				= "__**aug**__";
		public static final String		VAR_WV_H				= "__*H_WV*__";
		public static final String		VAR_WV_W				= "__*W_WV*__";

		/**
		 * Evaluated once, when the class is initialised, from Build as manufacturer, a comma, then
		 * model.
		 */
		public static final String		VAR_MODEL				= Build.MANUFACTURER + "," + Build.MODEL;	
		public static final int			USER_SDK				= android.os.Build.VERSION.SDK_INT;

		/**
		 * Mutable and starts at INT_NULL (-1) until some code stores a real version.
		 */
		public static int 	cur_version					= INT_NULL;
		
		/**
		 * Shared mutable session state; toAbsolute reads PHP_SESSION_ID on every call, and an
		 * empty value means no session parameter is appended.
		 */
		public static String	PHP_SESSION_ID			= "";
		public static String	PHP_USER_ID				= "";
		public static String	OPEN_ID					= "";
		
		/**
		 * This token appears in url.SESSION_TOKEN, RETRY_SESSION_TOKEN and AJAXLOAD_POST;
		 * toAbsolute replaces it with the current PHP_SESSION_ID.
		 */
		public static final String      PHP_SESSION_REPLACED_STR
                                                                = "___*SESSION_ID*___";
		
		public static final String      PACKAGE_NAME			= "jp.obririx.swfc";
		
		public static final long		LONG_PRESS_TIME			= 200L;
		/**
		 * Activity request codes; the two values must stay different so a result can be routed to
		 * the right handler.
		 */
		public static final int			ACTIVITY_REQUEST_PURCHASE = 573004;        // マーケットアクティビティリクエストコード
		public static final int			ACTIVITY_REQUEST_VERUP  = 573010;			// Verup用
	}

	public final static class color
	{
		/**
		 * Alpha 80 of 255 gives a translucent yellow.
		 */
		public static final int TRANS_COLOR_YELLOW = Color.argb(80, 255, 255, 50);	//半透明の黄色
		/**
		 * Black overlays that differ only in alpha, 120, 180 and 255 (opaque); MODAL uses the same
		 * value as LOADING_VIEW.
		 */
		public static final int LOADING_VIEW = Color.argb(120, 0, 0, 0);
		public static final int LOADING_VIEW_DARK = Color.argb(180, 0, 0, 0);
		public static final int LOADING_VIEW_BLACK = Color.argb(255, 0, 0, 0);
		public static final int MODAL =  Color.argb(120, 0, 0, 0);//モーダル
	}

	/**
	 * command 定数
	 */
	public final static class command
	{
		public static final String		CMD_SCHEME				= "dciapp";
		public static final String		CMD_SCHEME_DELIM		= "://";
		/**
		 * javascript: URLs that call page functions; the placeholders in the later two are swapped
		 * for numbers before use.
		 */
		public static final String		CMD_BACK				= "javascript:jump_prev_page();";
		public static final String		CMD_UPDATE_SCROLL		= "javascript:update_scroll_value(__**var**____**aug**__)";
		public static final String		CMD_UPDATE_WINDOWSIZE	= "javascript:update_window_size(__*H_WV*__,__*W_WV*__)";

		public static final String		CMDOP_LOAD_URL			= "url";
		public static final String		CMDOP_SOUND_FILE		= "file";
		public static final String		CMDOP_SOUND_LOOP		= "loop";
		public static final String		CMDOP_SOUND_IMMD		= "immediate";

		public static final String		LOGIN_CALLBACK			= "_LOGINCALLBACK_";
	}

	/**
	 * se 定数
	 */
	public final static class se
	{
		public static final String      DUCKING_PREFIX			= "se_dk_";
		public static final String      SE_TAP					= "se_tap";
		public static final String      SE_DECIDE				= "se_decide";
		public static final String      SE_DECIDE2				= "se_decide2";
		/**
		 * SE_SETTINGMENU_ON holds the same string as SE_DECIDE, so both names refer to one sound
		 * key.
		 */
		public static final String      SE_SETTINGMENU_ON		= "se_decide";
		public static final String      SE_SETTINGMENU_OFF		= "se_cancel";
	}
	
	/**
	 * bgm 定数
	 */
	public final static class bgm
	{
        public static final String      BGM_MAIN_THEME			= "bg_theme";
        public static final String      BGM_PROLOGUE			= "bg_prologue";
	}
	
	/**
	 * url 定数
	 */
	public final static class url
	{
		/**
		 * These non-final fields are built from setting.OPEN_ID and PHP_SESSION_ID when the url
		 * class is initialised; later changes to those fields do not reach these strings unless
		 * they are assigned again.
		 */
		public static String	SESSION_TOKEN			= "PHPSESSID%3D___*SESSION_ID*___%26opensocial_viewer_id%3D" + setting.OPEN_ID + "%26u%3D";
		public static String	RETRY_OPEN_ID_TOKEN		= "%26opensocial_viewer_id%3D" + setting.OPEN_ID;
		public static String	RETRY_SESSION_TOKEN		= "PHPSESSID=___*SESSION_ID*___&u=";
		public static String	SESSION_URL				= "?PHPSESSID=" + setting.PHP_SESSION_ID + "&opensocial_viewer_id=" + setting.OPEN_ID;
		public static String	TIME_URL				= "&u=";
		/**
		 * Constant fragments; the ENC names hold percent-encoded text ready to be nested inside
		 * another URL's query.
		 */
		public static final String	REPLAY_FLG				= "&replay=yes";
		public static final String	URL_BASE				= "%2Falk%2Fweb%2F";
		public static final String	URL_CONTENT_VIEWER_ENC	= "%2Falk%2Fweb%2Fcontent_viewer%2Fcontent_viewer.php";
		public static final String	URL_LOADPAGE_ENC		= "%3Fload_page%3D";
		public static final String	URL_WEB_GLOBAL_MENU		= "home/global_menu?open_id=0&dev_type=android";
		public static final String	URL_WEB_HOME_PAGE		= "home/home";
		public static final String	URL_PLAIN_FILENAME		= "plain.html";
		public static final String	URL_SESSION_FILENAME	= "session_timeout.html";
		public static final String	URL_CACHE_PARAM			= "?p=";
		
		/**
		 * Backslash-escaped quotes make this fit inside a quoted script string; it still carries
		 * the session placeholder token.
		 */
		public static final String    AJAXLOAD_POST			= "\\',{\\'PHPSESSID\\':\\'___*SESSION_ID*___\\'},function(){})\"}'";
		
		public static final String    URL_REG_TOKEN_POSTPARAM	= "device_token";
		public static final String    URL_REG_TOKEN_IS_ANDROID= "is_android";
		public static final String    URL_REG_TOKEN_OPEN_ID	= "open_id";

        /**
         * Prefixes Settings.getBaseUrl() to any URL that StringUtility.isAbsoluteUrl rejects,
         * fills in the session placeholder, then appends PHPSESSID when it is missing. Example
         * with session id "abc": "home/home" becomes base + "home/home?PHPSESSID=abc", while base
         * + "x?a=1" gains "&PHPSESSID=abc".
         */
        public static String toAbsolute(String url)
        {
            if(!StringUtility.isAbsoluteUrl(url)) {
                url = Settings.getBaseUrl() + url; // 絶対URL以外は相対URLなので結合する.
            }
            // Replacement runs before the PHPSESSID check, so a URL built from RETRY_SESSION_TOKEN
            // already contains "PHPSESSID=" plus the id and gets no second copy; with an empty id
            // the token turns into nothing.
            url = url.replace(setting.PHP_SESSION_REPLACED_STR, setting.PHP_SESSION_ID);

            // The test looks for the literal text "PHPSESSID" anywhere in the URL, not only as a
            // parameter name; no parameter is added while the id is empty.
            if(url.indexOf(SWFCCommon.setting.KEY_SESSION_ID) < 0
                    && !setting.PHP_SESSION_ID.isEmpty()) {
                //セッションidが付与されていないURLにはセッションidを付与.
                int idx = url.indexOf('?');
                // A '?' already present means a query exists, so the new pair is joined with '&';
                // otherwise '?' opens the query.
                if(idx >= 0) {
                    url += '&';
                } else {
                    url += '?';
                }

                url += SWFCCommon.setting.KEY_SESSION_ID + "=" + setting.PHP_SESSION_ID;
            }
            return url;
        }
    }

	/**
	 * error 定数
	 */
	public final static class error
    {
    	public static final int		VERSION_STAT_ERROR		= 0;
    }

	/**
	 * utility クラス
	 */
	public final static class utility {

		/**
		 * アラートメッセージ.
		 *
		 *
		 * @param context
		 * アクティビティコンテキスト.
		 * @param title
		 * タイトル.
		 * @param message
		 * メッセージ.
		 */
		static void alertMessage(final Context context, String title, String message) {
			// Builds an AlertDialogEx with the given title and message and one OK button, labelled
			// from R.string.dialog_ok, whose listener is empty; create_2 is called before show.
			String positive;

			final AlertDialogEx alertDialog = new AlertDialogEx(context);
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);

			positive = context.getResources().getString(R.string.dialog_ok);
			alertDialog.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{;}
			});

			// Show dialog.
			alertDialog.create_2();
			alertDialog.show();
		}

		/**
		 * エラーメッセージ.
		 *
		 *
		 * @param context
		 * アクティビティコンテキスト.
		 * @param title
		 * タイトル.
		 * @param message
		 * メッセージ.
		 */
		static void errorMessage(final Context context, String title, String message) {
			// Unlike alertMessage this dialog cannot be cancelled, and OK, Back and Search each
			// call jumpToTitlePage(""); the context must be a MainActivity, otherwise the cast
			// fails only when the user acts.
			String positive;

			// 設定エラー表示.
			final AlertDialogEx alertDialog = new AlertDialogEx(context);
			alertDialog.setTitle(title);
			alertDialog.setMessage(message);
			alertDialog.setCancelable(false);

			// Positive button.
			positive = context.getResources().getString(R.string.dialog_ok);
			alertDialog.setPositiveButton(positive, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton)
					{
						((MainActivity)context).jumpToTitlePage("");
					}
			});

			alertDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {

				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					boolean ret = false;
					// Back and Search fall through to one branch and return true to mark the key
					// handled; any other key returns false so normal handling continues.
					switch(keyCode) {
						case KeyEvent.KEYCODE_BACK:
						case KeyEvent.KEYCODE_SEARCH:
							((MainActivity)context).jumpToTitlePage("");
							ret = true;
							break;
						default:
							break;
					}
					return ret;
				}
			});
			// Show dialog.
			alertDialog.create_2();
			alertDialog.show();
		}


		/**
		 * エラーメッセージ を表示.
		 * ID STRING にて指定された通知を行う.
		 *
		 * @param context
		 * アクティビティコンテキスト.
		 * @param id_string
		 * ID STRING.
		 * @param in_text
		 * 内部情報メッセージ.
		 */
		public static void showError(final Context context, String id_string, String in_text) {
			// Resolves id_string through MainActivity.getAssetString, logs it with in_text, and
			// shows only the resolved message, titled by the IDS_APP_TITLE asset string; in_text
			// appears in the log alone.
			String message;

			// アセットメッセージの取得.
			message = ((MainActivity)context).getAssetString(id_string);

			Logger.e("[ERROR] " + message + " : " + in_text);

			// タイトル.
			String title = ((MainActivity)context).getAssetString("IDS_APP_TITLE");

			// エラー表示.
			alertMessage(context, title, message);
		}
		
		/**
		 * タイトルへ戻る.
		 * ID STRING にて指定されたメッセージを渡す.
		 *
		 * @param context
		 * アクティビティコンテキスト.
		 * @param id_string
		 * ID STRING.
		 * @param in_text
		 * 内部情報メッセージ.
		 */
		public static void gotoTitle(final Context context, String id_string, String in_text) {
			// Logs like showError but shows no dialog here; it passes the resolved message to
			// jumpToTitlePage after the DNSound.ChangeNoMute(true) call.
			String message;

			// アセットメッセージの取得.
			message = ((MainActivity)context).getAssetString(id_string);

			Logger.e("[ERROR] " + message + " : " + in_text);
			
			//ミュート解除
			DNSound.ChangeNoMute(true);

			((MainActivity)context).jumpToTitlePage(message);
		}
	}
}
