/*
 * Forwards calls from Unity to the Applilink SDK's core, recommend and reward networks, and
 * returns each outcome to Unity as a string sent to a named GameObject method. Each request method
 * either calls the SDK directly with an inline handler or posts work to the activity's UI thread
 * with a UnityApplilinkPluginListener built from the same GameObject and function names. The
 * inline handlers send "success", "on"/"off", "yes"/"no", "success=<n>" or "failed" on success,
 * and the SDK error code as decimal text on failure. Plain strings from Unity are mapped to SDK
 * enums, with a logged default for unknown names. The verbose field controls logging and is passed
 * to every listener.
 */
package jp.obririx.unity.applilink.plugin;

import android.app.Activity;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewGroup;

import com.unity3d.player.UnityPlayer;

import jp.applilink.sdk.applilink.ApplilinkNetwork;
import jp.applilink.sdk.common.ApplilinkConsts;
import jp.applilink.sdk.common.ApplilinkErrors;
import jp.applilink.sdk.common.ApplilinkException;
import jp.applilink.sdk.common.network.ApplilinkNetworkHandler;
import jp.applilink.sdk.recommend.RecommendNetwork;
import jp.applilink.sdk.reward.RewardNetwork;

public class UnityApplilinkPlugin {

	/**
	 * Shared instance created on the first getInstance call; every later call gets this same
	 * object.
	 */
	private static UnityApplilinkPlugin instance = null;
	/**
	 * Activity used to reach the UI thread, as the SDK context, and through toString as the log
	 * tag.
	 */
	private Activity mainActivity = null;
	/**
	 * Log level: 1 or more logs errors, 2 or more also logs debug lines, so the default of 1 logs
	 * errors only.
	 */
	private int verbose = 1;
	/**
	 * Container passed to the ad area calls; this class never assigns it.
	 */
	private ViewGroup parentView = null;

	/* コンストラクタ */
	public UnityApplilinkPlugin(Activity activity) {
		this.mainActivity = activity;
	}

	/**
	 * The activity argument is used only when no instance exists yet, so a later call with another
	 * activity still returns the object bound to the first one.
	 */
	public static UnityApplilinkPlugin getInstance(Activity activity) {
		if (instance == null) {
			instance = new UnityApplilinkPlugin(activity);
		}
		return instance;
	}

	/**
	 * @brief SDK へのタイトルの設定及び初期化
	 * 
	 * SDK の設定及び初期化を行います。
	 * 
	 * @param appliId アプリID（AppliID）
	 * @param environment 接続環境。
	 *            ApplilinkConsts.Environment の値コードを文字列で指定
	 * @param gameObjectName メッセージを受け取るUnityのGameObjectの名前
	 * @param functionName メッセージを受け取るUnityの関数の名前
	 */
	public void initialize(
			String appliId,
			String environment,
			final String gameObjectName,
			final String functionName) {

		// Unrecognised environment text falls back to SANDBOX rather than failing, so
		// initialization still proceeds.
		ApplilinkConsts.Environment env = ToEnvironment(environment);

		ApplilinkNetwork.initialize(this.mainActivity, appliId, env, new ApplilinkNetworkHandler() {
			@Override
		    public void onSuccess(Object o) {
				unitySendMessage(gameObjectName, functionName, "success");
			}

			@Override
		    public void onFailure(Throwable e) {
		        logE("Applilink Initialize failed.");
		        logE("### Exception = " + e.toString());
		        int code = ApplilinkErrors.ErrorCode.APPLILINK_UNEXPECTED_ERROR.getValue();
		        if (e instanceof ApplilinkException) {
		            ApplilinkException applilinkException = (ApplilinkException) e;
		            code = applilinkException.getErrorCodeValue();
		        }
		        String mesg = Integer.toString(code);
		        unitySendMessage(gameObjectName, functionName, mesg);
		    }
		});
	}

	/**
	 * @brief resume
	 * Activity の resume のタイミングで
	 * ApplilinkNetwork.resume() を呼び出す
	 */
	public void resume() {
		logD("resume");
		ApplilinkNetwork.resume();
	}

	/**
	 * @brief userId
	 * ユニークIDを設定
	 * @param userId
	 */
	public void setUserId(String userId) {
		logD("setUserId: " + userId);
		ApplilinkNetwork.setUserId(userId);
	}

	/*
	 * @brief 広告一覧ページモデルを表示
	 *
	 * 広告一覧のモデルを表示します。
	 *
	 * @param adModel 広告タイプ
	 *        ( RECTANGLE、SQUARE、LIST、PERMANENT、REWARDVIEW、INTERSTITIAL )
	 * @param location 任意の場所名
	 */
	public void openRecommendList(final String adModel, final String location,
			final String gameObjectName, final String functionName) {

		// The SDK screen is opened on the UI thread. The listener is built inside run, so it picks
		// up the verbose level in force when the runnable executes rather than when the call was
		// made.
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				final UnityApplilinkPluginListener listener = 
						new UnityApplilinkPluginListener(gameObjectName, functionName, true, verbose);
				final ApplilinkConsts.AdModel a_adModel = ToAdModel(adModel);
				RecommendNetwork.openAdScreen(mainActivity, null, a_adModel, location, listener);
			}
		});
	}

	/*
	 * @brief Recommend Banner の表示可否が取れる
	 *
	 * 広告の表示可否を取得します。
	 *
	 * @param adModel 広告タイプ
	 */
	public void isEnableRecommendBanner(final String adModel, final String gameObjectName, final String functionName) {
		// Unlike the open methods, the status request is made on the caller's thread with no
		// UI-thread hop.
		final ApplilinkConsts.AdModel a_adModel = ToAdModel(adModel);
		RecommendNetwork.getAdStatus(a_adModel, new ApplilinkNetworkHandler() {
			@Override
		    public void onSuccess(Object resultObject) {
				String response = "failed";
				if( resultObject instanceof Integer ) {
					Integer adStatus = (Integer) resultObject;
					// Integer status 0 maps to "off" and 1 to "on"; any other value, such as 2, is
					// logged and leaves "failed". A non-Integer result also sends "failed".
					switch(adStatus) {
					case 0:
						response = "off";
						break;
						
					case 1:
						response = "on";
						break;
					default:
						logE("isEnableBannerAction result=default");
					}
				}
				unitySendMessage(gameObjectName, functionName, response);
			}

			@Override
		    public void onFailure(Throwable e) {
		        logE("Is Enable Recommend Banner failed.");
		        logE("### Exception = " + e.toString());
		        int code = ApplilinkErrors.ErrorCode.APPLILINK_UNEXPECTED_ERROR.getValue();
		        if (e instanceof ApplilinkException) {
		            ApplilinkException applilinkException = (ApplilinkException) e;
		            code = applilinkException.getErrorCodeValue();
		        }
		        String mesg = Integer.toString(code);
		        unitySendMessage(gameObjectName, functionName, mesg);
		    }
		});
	}

	/*
	 * @brief レコメンド広告の未読件数(NEW表示)を取得
	 *
	 * 未読件数を取得します。
	 *
	 * @param adModel 広告タイプ
	 * @param location 任意の場所名
	 * @param gameObjectName メッセージを受け取るUnityのGameObjectの名前
	 * @param functionName メッセージを受け取るUnityの関数の名前
	 */
	public void getRecommendUnreadCount(final String adModel, final String location,
			final String gameObjectName, final String functionName) {

		final ApplilinkConsts.AdModel a_adModel = ToAdModel(adModel);

		RecommendNetwork.getUnreadCount(a_adModel, location, new ApplilinkNetworkHandler() {
			@Override
		    public void onSuccess(Object resultObject) {
				logD("onSuccess");
				// The reply embeds the count, so a count of 3 sends "success=3"; a non-Integer
				// result is logged and sent as "success=0".
				if( resultObject instanceof Integer ) {
					int count = (Integer) resultObject;
					unitySendMessage(gameObjectName, functionName, "success=" + Integer.toString(count));
				}
				else {
					logE("Unread Count is not Integer!");
					unitySendMessage(gameObjectName, functionName, "success=0");
				}
			}

			@Override
		    public void onFailure(Throwable e) {
		        logE("Unread Count get failed.");
		        logE("### Exception = " + e.toString());
		        int code = ApplilinkErrors.ErrorCode.APPLILINK_UNEXPECTED_ERROR.getValue();
		        if (e instanceof ApplilinkException) {
		            ApplilinkException applilinkException = (ApplilinkException) e;
		            code = applilinkException.getErrorCodeValue();
		        }
		        String mesg = Integer.toString(code);
		        unitySendMessage(gameObjectName, functionName, mesg);
		    }
		});
	}

	/**
	 * @brief 広告の作成及び表示
	 *
	 * @param adModel 広告タイプ
	 * @param location 任意の場所名
	 * @param ml, mt, mr, mb コンテナのマージン（左、上、右、下）
	 * @param valign 広告の縦位置（ TOP、MIDDLE、BOTTOM ）
	 * @param gameObjectName メッセージを返すためのUnityのGameObject名
	 * @param functionName メッセージを返すためのUnityの関数の名前
	 */
	public void openRecommendAdArea(
			final String adModel, final String location,
			final int ml, final int mt, final int mr, final int mb,
			final String valign,
			final String gameObjectName, final String functionName) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				final UnityApplilinkPluginListener listener = 
						new UnityApplilinkPluginListener(gameObjectName, functionName, true, verbose);
				// Rect holds left, top, right, bottom in that order, so the margins go in as ml,
				// mt, mr, mb.
				final Rect margin = new Rect(ml, mt, mr, mb);
				final ApplilinkConsts.AdModel a_adModel = ToAdModel(adModel);
				final ApplilinkConsts.AdVerticalAlign adVerticalAlign = ToAdVerticalAlign(valign);
				// The ad area is placed in parentView with the mapped model and vertical
				// alignment; unknown alignment text becomes MIDDLE.
				RecommendNetwork.openAdArea(mainActivity, parentView, null, margin, a_adModel, location, adVerticalAlign, listener);
			}
		});
	}

	/**
	 * @brief 広告の消去
	 *
	 */
	public void closeRecommendAdArea() {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Removes the area opened by openRecommendAdArea from the same parentView.
				RecommendNetwork.closeAdArea(mainActivity, parentView);
			}
		});
	}

	/**
	 * @brief 広告の表示非表示切替
	 *
	 * @param status 1以上:表示　0以下:非表示
	 */
	public void setRecommendAdAreaVisible(final int status) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				// Only positive values show the area, so 0 and -1 both hide it.
				boolean visible = status > 0;
				RecommendNetwork.setAdAreaVisible(mainActivity, parentView, visible);
			}
		});
	}

	/**
	 * @brief インタースティシャル広告の表示を開始
	 * @param location 任意の場所名
	 * @param gameObjectName メッセージを受け取るUnityのGameObjectの名前
	 * @param functionName メッセージを受け取るUnityの関数の名前
	 */
	public void openRecommendInterstitial(final String location, final String gameObjectName, final String functionName) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				final UnityApplilinkPluginListener listener = 
						new UnityApplilinkPluginListener(gameObjectName, functionName, true, verbose);
				RecommendNetwork.openInterstitial(mainActivity, location, listener);
			}
		});
  	}

	/**
	 * @brief インタースティシャル広告の動画の表示を開始
	 * @param location 任意の場所名
	 * @param gameObjectName メッセージを受け取るUnityのGameObjectの名前
	 * @param functionName メッセージを受け取るUnityの関数の名前
	 */
	public void openRecommendInterstitialMovie(final String location, final String gameObjectName, final String functionName) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				final UnityApplilinkPluginListener listener =
						new UnityApplilinkPluginListener(gameObjectName, functionName, true, verbose);
				RecommendNetwork.openInterstitialMovie(mainActivity, location, listener);
			}
		});
  	}

	/*
	 * @brief リワード広告一覧ページを表示
	 *
	 * 広告一覧を表示します。
	 *
	 * @param location 任意の場所名
   *
   */
	public void openRewardList(final String location,
			                       final String gameObjectName, final String functionName) {
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				final UnityApplilinkPluginListener listener =
						new UnityApplilinkPluginListener(gameObjectName, functionName, true, verbose);
				// Reward list has no ad model argument, unlike the recommend list, and passes only
				// the location.
				RewardNetwork.openAdScreen(mainActivity, null, location, listener);
			}
		});
	}

	/*
	 * @brief Reward Banner の表示可否が取れる
	 *
	 * 広告の表示可否を取得します。
	 *
	 * @param gameObjectName メッセージを受け取るUnityのGameObjectの名前
	 * @param functionName メッセージを受け取るUnityの関数の名前
	 */
	public void isEnableRewardBanner(final String gameObjectName, final String functionName) {
		RewardNetwork.getAdStatus(new ApplilinkNetworkHandler() {
			@Override
		    public void onSuccess(Object resultObject) {
				String response = "failed";
				if( resultObject instanceof Integer ) {
					Integer adStatus = (Integer) resultObject;
					// Same status mapping as the recommend banner check: 0 gives "off", 1 gives
					// "on", anything else "failed".
					switch(adStatus) {
					case 0:
						response = "off";
						break;
					case 1:
						response = "on";
						break;
					default:
						logE("isEnableBannerAction result=default");
					}
				}
				unitySendMessage(gameObjectName, functionName, response);
			}

			@Override
		    public void onFailure(Throwable e) {
		        logE("Is Enable Reward Banner failed.");
		        logE("### Exception = " + e.toString());
		        int code = ApplilinkErrors.ErrorCode.APPLILINK_UNEXPECTED_ERROR.getValue();
		        if (e instanceof ApplilinkException) {
		            ApplilinkException applilinkException = (ApplilinkException) e;
		            code = applilinkException.getErrorCodeValue();
		        }
		        String mesg = Integer.toString(code);
		        unitySendMessage(gameObjectName, functionName, mesg);
		    }
		});
	}

	// リワード広告のインストール可否フラグを取得
    public void getRewardInstallableFlag(final String gameObjectName, final String functionName){
    	RewardNetwork.getAllInstallFlg(new ApplilinkNetworkHandler(){

			@Override
			public void onFailure(Throwable ex) {
				logE("Get Reward Installbale Flag failed.");
		        logE("### Exception = " + ex.toString());
		        int code = ApplilinkErrors.ErrorCode.APPLILINK_UNEXPECTED_ERROR.getValue();
		        if (ex instanceof ApplilinkException) {
		            ApplilinkException applilinkException = (ApplilinkException) ex;
		            code = applilinkException.getErrorCodeValue();
		        }
		        String mesg = Integer.toString(code);
		        unitySendMessage(gameObjectName, functionName, mesg);
			}

			@Override
			public void onSuccess(Object resultObject) {

				// The install flag arrives as a String and is parsed to an Integer; text that is
				// not a number makes Integer.valueOf throw NumberFormatException before any reply
				// is sent.
				String response = "failed";
				if( resultObject instanceof String ) {
					Integer flg = Integer.valueOf((String)resultObject);
					// The mapping runs opposite to the banner checks: flag 0 answers "yes" and
					// flag 1 answers "no"; any other number logs and leaves "failed".
					switch(flg) {
					case 0:
						response ="yes";
						break;
					case 1:
						response ="no";
						break;
					default:
						logE("getRewardInstallableFlag result=failed");
					}
				}
				unitySendMessage(gameObjectName, functionName, response);
			}

    	});

    }

    // 自作広告の表示をSDKに通知
    public void showOwnAd(final String adLocation, final String appli_id_to, final String creativeId) {
		logD("showOwnAd");
    	// Called on the caller's thread with no listener, so Unity gets no reply for this
    	// notification.
    	RecommendNetwork.showOwnAd(adLocation, appli_id_to, creativeId);
    }

    // 自作広告のタッチをSDKに通知
    public void touchOwnAd(final String adLocation, final String appli_id_to, final String creativeId,
    		final String gameObjectName, final String functionName) {
		// The touch call takes the activity and a listener, so it is posted to the UI thread like
		// the screen openers.
		mainActivity.runOnUiThread(new Runnable() {
			public void run() {
				logD("touchOwnAd");
				final UnityApplilinkPluginListener listener = 
	            		new UnityApplilinkPluginListener(gameObjectName, functionName, true, verbose);
	    	    RecommendNetwork.touchOwnAd(mainActivity, adLocation, appli_id_to, creativeId, listener);
			}
		});
    }

	/*
	 * @brief ロギングレベルの指定
	 * 
	 * プラグインが出力するロギングレベルを指定します
	 *
	 * @param verbose_level ロギングレベル
	 *        1以上（エラーを出力）
	 *        2以上（デバッグも出力）
	 */
	public void setVerbose(int verbose_level) {
		// The debug line is logged under the previous level, so it appears only if verbose was
		// already 2 or more before this call.
		logD("setVerbose: " + verbose_level);
		verbose = verbose_level;
	}


	/**
	 * Matches the text against each environment's value code rendered in decimal, comparing in the
	 * order RELEASE then SANDBOX. A null or unmatched name logs two errors and returns SANDBOX.
	 */
	private ApplilinkConsts.Environment ToEnvironment(String environmentName) {
		ApplilinkConsts.Environment env = ApplilinkConsts.Environment.SANDBOX;
		if (Integer.toString(ApplilinkConsts.Environment.RELEASE.getValueCode()).equals(environmentName)) {
			env = ApplilinkConsts.Environment.RELEASE;
		}
		else if (Integer.toString(ApplilinkConsts.Environment.SANDBOX.getValueCode()).equals(environmentName)) {
			env = ApplilinkConsts.Environment.SANDBOX;
		}
		else {
		       logE("Environment '" + environmentName + "' not found.");
		       logE("Please check function parameter.");
		}
		return env;
	}

	/**
	 * Matching is exact and case-sensitive, so "list" or null falls to the default AREA_RECTANGLE
	 * with an error log. "RECTANGLE" and the default give the same model.
	 */
	private ApplilinkConsts.AdModel ToAdModel(String adModelName) {
		ApplilinkConsts.AdModel adModel = ApplilinkConsts.AdModel.AREA_RECTANGLE;
		if ("RECTANGLE".equals(adModelName)) {
			adModel = ApplilinkConsts.AdModel.AREA_RECTANGLE;
		}
		else if ("SQUARE".equals(adModelName)) {
			adModel = ApplilinkConsts.AdModel.AREA_SQUARE;
		}
		else if ("LIST".equals(adModelName)) {
			adModel = ApplilinkConsts.AdModel.LIST;
		}
		else if ("PERMANENT".equals(adModelName)) {
			adModel = ApplilinkConsts.AdModel.PERMANENT;
		}
		else if ("REWARDVIEW".equals(adModelName)) {
			adModel = ApplilinkConsts.AdModel.REWARDVIEW;
		}
		else if ("INTERSTITIAL".equals(adModelName)) {
			adModel = ApplilinkConsts.AdModel.INTERSTITIAL;
		}
		else {
		       logE("AdModel '" + adModelName + "' not found.");
		       logE("Please check function parameter.");
		}
		return adModel;
	}

	/**
	 * Exact-match mapping of "TOP", "MIDDLE" and "BOTTOM"; any other text, including null, logs an
	 * error and yields MIDDLE.
	 */
	private ApplilinkConsts.AdVerticalAlign ToAdVerticalAlign(String adVerticalAlignName) {
		ApplilinkConsts.AdVerticalAlign adVerticalAlign = ApplilinkConsts.AdVerticalAlign.MIDDLE;
		if ("TOP".equals(adVerticalAlignName)) {
			adVerticalAlign = ApplilinkConsts.AdVerticalAlign.TOP;
		}
		else if ("MIDDLE".equals(adVerticalAlignName)) {
			adVerticalAlign = ApplilinkConsts.AdVerticalAlign.MIDDLE;
		}
		else if ("BOTTOM".equals(adVerticalAlignName)) {
			adVerticalAlign = ApplilinkConsts.AdVerticalAlign.BOTTOM;
		}
		else {
		       logE("AdVerticalAlign '" + adVerticalAlignName + "' not found.");
		       logE("Please check function parameter.");
		}
		return adVerticalAlign;
	}

	/**
	 * Single exit point for replies to Unity. It logs the target and payload at debug level, then
	 * hands the three strings to UnityPlayer.UnitySendMessage.
	 */
	private void unitySendMessage(String gameObjectName, String functionName, String mesg) {
		logD("UnityCampaignNetwork.unitySendMessage to " + gameObjectName + "::" + functionName + "('" + mesg + "')");
		UnityPlayer.UnitySendMessage(gameObjectName, functionName, mesg);
	}

	/**
	 * Debug output needs verbose of 2 or more and is tagged with the activity's toString text.
	 */
	private void logD(String mesg) {
		if(verbose >= 2) {
			Log.d(mainActivity.toString(), mesg);
		}
	}

	/**
	 * Error output needs verbose of 1 or more, so setting verbose to 0 or below silences all
	 * plugin logging.
	 */
	private void logE(String mesg) {
		if(verbose >= 1) {
			Log.e(mainActivity.toString(), mesg);
		}
	}
}
