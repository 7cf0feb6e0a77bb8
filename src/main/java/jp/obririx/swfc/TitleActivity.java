/*
 * Runs the title screen: it picks the title image and music, shows either a start button or new
 * and continue buttons depending on whether a saved user ID and token exist, and sends the chosen
 * login mode to MainActivity. Before most buttons respond, it checks whether a version-up is
 * pending and whether the XML asset download has finished, restarting that download through
 * startAssetTask when it has stopped. A progress dialog and its show flag in GeneralUtility are
 * shared across instances, and onStart, onResume, the touch handlers and the asset listener
 * callbacks keep the two in step. The alert, quit, info and multi-login dialogs are rebuilt on
 * every resume, and their buttons call public methods of this class by name through reflection.
 */
package jp.obririx.swfc;

import android.app.Activity;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.UserHandle;
import android.os.UserManager;
import android.text.Html;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;
import java.util.Random;

import jp.obririx.ad.AdFox;
import jp.obririx.ad.AdX;
import jp.obririx.api.svn_get_web_ver;

/**
 * Title activity that also listens for asset task progress; onResume registers it with the
 * application and onPause unregisters it, so callbacks arrive only while it is in the foreground.
 */
public class TitleActivity extends Activity implements AssetAsyncTaskListener {
	/**
	 * リソースデータ
	 */
	private static volatile Registory reg;	// 文言データ
	/**
	 * Static, so a new instance replaces it in onCreate; GeneralUtility's dialog-show flag is
	 * meant to mirror whether it is visible.
	 */
	private static Dialog progressDialog = null;
	
	/**
	 * Rebuilt by each show_alert_callback call, so its message and OK callback are those of the
	 * last builder call, not of the dialog first shown.
	 */
	private AlertDialogEx alertDialog;
	private InfoDialogEx infoDialog;
	private InfoDialogEx multiDialog;
	private SimpleDialogEx quitDialog;
	/**
	 * True between showQuitDialog and closeQuitDialog; the quit dialog's BACK handler only closes
	 * the dialog when this is set.
	 */
	private boolean quitDialogState = false;
	
	/**
	 * Refreshed by setButton from checkSaveFile.
	 */
	private boolean saveFile = false;
	/**
	 * Set by login just before moving to MainActivity and cleared in onStart; onPause skips
	 * pausing sound while it is set.
	 */
	private boolean toMainActivity = false;

	/**
	 * Title images; index 0 is the only one used when no save exists, and setImage picks any of
	 * the eight otherwise.
	 */
	private final int[] m_imageList = new int[]{
			R.drawable.title_android_001,
			R.drawable.title_android_002,
			R.drawable.title_android_003,
			R.drawable.title_android_004,
			R.drawable.title_android_005,
			R.drawable.title_android_006,
			R.drawable.title_android_007,
			R.drawable.title_android_008,
	};	
	
	//-------------------------------------------------------------------------------------------------
	// Activity
	//-------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// requestWindowFeature must come before setContentView, because a window feature cannot be
		// requested after content has been added.
		super.onCreate(savedInstanceState);

		// タイトルを削除
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// プッシュ通知
		GCMIntentService.pushRegist(this);
	    // アプリ起動の度に自分のIDを見る
		checkMyID();
	    // メモリ情報の取得
		GeneralUtility.getMemory(this);
		// エラーURLの初期化
		Settings.resetErrorUrl();
		
		// The layout must be set before the dialogs and views below look up their resources and
		// IDs.
		setContentView(R.layout.title);

		// 文言データ読み込み
		reg = Registory.getInstance(getApplicationContext());
		// システムデータの初期化
		SystemData.initialize(this);
		// 通信中ダイアログの生成
		progressDialog = new Dialog(this);
		// Undecorated, transparent, non-cancelable progress dialog; it is closed only by code
		// paths that also clear GeneralUtility's dialog flag.
		progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		progressDialog.setContentView(R.layout.custom_progress);
		progressDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
		progressDialog.setCancelable(false);
		
		Intent intent = getIntent();
		// A caller may start this activity with an "ERROR" extra; a non-empty value is shown at
		// once as an alert titled with the app title text.
		String error = intent.getStringExtra("ERROR");
		if (error != null && !error.isEmpty()) {
			String title = reg.get("IDS_APP_TITLE");
			SWFCCommon.utility.alertMessage(this, title, error);
		}
		
		// 画像設定
		setImage();
	}
	
	// ユーザーのシリアル番号を取得
	public long checkMyID() {
		// Stays 0 below API 17, where user serial numbers are unavailable; login treats 0 as the
		// case that may proceed to MainActivity.
		long myID = 0;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
		    UserManager uManager = (UserManager) getSystemService(Context.USER_SERVICE);
		    UserHandle myUserHandle = android.os.Process.myUserHandle();
		    myID = uManager.getSerialNumberForUser(myUserHandle); 
		}
		Settings.setMyID(myID);
		
		// ファイルのパスも取得
		Settings.setFilePath(getFilesDir().toString());
		
		return myID;
	}
	
	/**
	 * Builds "Version x" plus a dashed user ID; for example user ID "123456789" is shown as
	 * "ID:123-456-789", while IDs of any other length are left out.
	 */
	private void showVersion() {
		String versionName = "";
		PackageInfo packageInfo;
		try {
			packageInfo = getPackageManager().getPackageInfo(getPackageName(),
					PackageManager.GET_META_DATA);
			
			versionName = "Version "+packageInfo.versionName+"\n";
			String login_id = SystemData.getUserId();
			
			if (!login_id.equals("") && login_id.length() == 9) {
				versionName = versionName + "ID:" + login_id.substring(0, 3) + "-" + login_id.substring(3, 6)+ "-" +login_id.substring(6, 9);
			}
			
			
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		
		TextView ver = (TextView) this.findViewById(R.id.textVersion);
        ver.setText(versionName);
	}
	
	/**
	 * Shows the terms button variant used for the Japanese locale and hides the other one;
	 * setCopyright does the reverse.
	 */
	private void setJpCopyright() {
		ImageButton termsButton = (ImageButton)findViewById(R.id.imageButton3);
		ImageButton termsJpButton = (ImageButton)findViewById(R.id.imageButton4);
		termsButton.setVisibility(View.INVISIBLE);
		termsJpButton.setVisibility(View.VISIBLE);
	}
	
	private void setCopyright() {
		ImageButton termsButton = (ImageButton)findViewById(R.id.imageButton3);
		ImageButton termsJpButton = (ImageButton)findViewById(R.id.imageButton4);
		termsButton.setVisibility(View.VISIBLE);
		termsJpButton.setVisibility(View.INVISIBLE);
	}
	
	/**
	 * rand.nextInt(8) gives an index from 0 to 7; when checkSaveFile is false the index is forced
	 * to 0, so first-time users always see the first image.
	 */
	private void setImage() {
		// 画像も変える
		ImageView image = (ImageView) findViewById(R.id.imageView2);
		Random rand = new Random();
		int randId = rand.nextInt(m_imageList.length);
		if (!checkSaveFile())
			randId = 0;
		int imageId = m_imageList[randId];
		image.setImageResource(imageId);
	}
	
	/**
	 * Called on every onResume: it picks the title music, rebuilds all four dialogs and replaces
	 * the touch listeners on the five title buttons.
	 */
	private void initialize() {
		if (checkSaveFile())
			DNSound.PlayMusic("bg_main_title_rebel_bolockade_runner");
		else
			DNSound.PlayMusic("se_vader_breath");
		
		ImageButton newButton = (ImageButton) findViewById(R.id.imageButton0);
		ImageButton continueButton = (ImageButton) findViewById(R.id.imageButton1);
		ImageButton startButton = (ImageButton) findViewById(R.id.imageButton2);
		ImageButton termsButton = (ImageButton) findViewById(R.id.imageButton3);
		ImageButton termsJpButton = (ImageButton) findViewById(R.id.imageButton4);
		
		// ダイアログ更新
		show_alert_callback("", getString(R.string.app_name), "open_store");
		// Each show_*_callback call replaces the matching dialog field, so showInfoDialog and
		// showMultiDialog later in onResume depend on this having run first.
		show_simple_callback(String.format(reg.get("IDS_APP_CONFIRM_QUIT")), "quitAppli", "closeQuitDialog");
		show_info_callback(getString(R.string.first_message), "closeInfoDialog");
		show_multi_callback(getString(R.string.multi_message), "closeMultiDialog");
		
		
		// New and continue respond even when the XML assets are not finished; only a pending
		// version-up blocks them, and then the listener returns false so the rest of the gesture
		// is not delivered.
		newButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean touched = true;
				// A version-up only counts once the XML asset step has finished, since that step
				// is what fills in the version flag.
				if (AssetUtility.isAssetXmlFinish() && Settings.getIsVerup()) {
					showUpdateDialog();
					touched = false;
				} else {
					// Restarts the asset download on any touch event while XML is unfinished and
					// its status has reached HTTP_CONNECT_STOP or beyond.
					if (!AssetUtility.isAssetXmlFinish() && AssetUtility.getAssetStatus(AssetUtility.ASSET_TYPE_XML, 1) >= AssetUtility.HTTP_CONNECT_STOP) {
						startAssetTask();
					}
					
					// ACTION_DOWN only plays the sound and swaps in the hover image; the login
					// itself happens on ACTION_UP.
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						DNSound.PlaySE("se_sys_ok");
						newButton.setBackgroundResource(R.drawable.btn_text_new_s_02_hover);
						break;
					case MotionEvent.ACTION_UP:
						newButton.setBackgroundResource(R.drawable.btn_text_new_s_02_normal);
						login("NEW");
						break;
					}
				}
				return touched;
			}
		});
		
		continueButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean touched = true;
				if (AssetUtility.isAssetXmlFinish() && Settings.getIsVerup()) {
					showUpdateDialog();
					touched = false;
				} else {
					if (!AssetUtility.isAssetXmlFinish() && AssetUtility.getAssetStatus(AssetUtility.ASSET_TYPE_XML, 1) >= AssetUtility.HTTP_CONNECT_STOP) {
						startAssetTask();
					}
					
					switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						DNSound.PlaySE("se_sys_ok");
						continueButton.setBackgroundResource(R.drawable.btn_text_contiune_s_02_hover);
						break;
					case MotionEvent.ACTION_UP:
						continueButton.setBackgroundResource(R.drawable.btn_text_contiune_s_02_normal);
						login("CONTINUE");
						break;
					}
				}
				return touched;
			}
		});
		
		// Unlike new and continue, start also waits for the XML assets: until they finish it
		// returns false, so no ACTION_UP follows and login cannot happen.
		startButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean touched = false;
				// With a version-up pending, touched stays false and the gesture ends after the
				// update dialog is shown.
				if (AssetUtility.isAssetXmlFinish() && Settings.getIsVerup()) {
					showUpdateDialog();
				} else {
					// While XML is unfinished, this branch shows the progress dialog and sets the
					// shared flag, unless the flag says the dialog is already up.
					if (!AssetUtility.isAssetXmlFinish()) {
						if (AssetUtility.getAssetStatus(AssetUtility.ASSET_TYPE_XML, 1) >= AssetUtility.HTTP_CONNECT_STOP) {
							startAssetTask();
						}
						
						if (!GeneralUtility.getIsDialogShow()) {
							if(progressDialog != null) progressDialog.show();
							GeneralUtility.setIsDialogShow(true);
						}
					} else {
						touched = true;
						
						// Reached only after the XML has finished; returning true on ACTION_DOWN
						// lets the matching ACTION_UP arrive and trigger login("START").
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							DNSound.PlaySE("se_sys_ok");
							startButton.setBackgroundResource(R.drawable.btn_text_start_s_02_hover);
							break;
						case MotionEvent.ACTION_UP:
							startButton.setBackgroundResource(R.drawable.btn_text_start_s_02_normal);
							login("START");
							break;
						}
						
					}
				}
				return touched;
			}
		});
		
		// Same gating as the start button, but ACTION_UP opens the terms through showTerms instead
		// of a login mode.
		termsButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean touched = false;
				if (AssetUtility.isAssetXmlFinish() && Settings.getIsVerup()) {
					showUpdateDialog();
				} else {
					if (!AssetUtility.isAssetXmlFinish()) {
						if (AssetUtility.getAssetStatus(AssetUtility.ASSET_TYPE_XML, 1) >= AssetUtility.HTTP_CONNECT_STOP) {
							startAssetTask();
						}
						
						if (!GeneralUtility.getIsDialogShow()) {
							if(progressDialog != null) progressDialog.show();
							GeneralUtility.setIsDialogShow(true);
						}
					} else {
						touched = true;
						
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							DNSound.PlaySE("se_sys_ok");
							break;
						case MotionEvent.ACTION_UP:
							showTerms();
							break;
						}
					}
				}
				return touched;
			}
		});
		
		// Same handler as termsButton; setJpCopyright and setCopyright decide which of the two
		// buttons is visible.
		termsJpButton.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean touched = false;
				if (AssetUtility.isAssetXmlFinish() && Settings.getIsVerup()) {
					showUpdateDialog();
				} else {
					if (!AssetUtility.isAssetXmlFinish()) {
						if (AssetUtility.getAssetStatus(AssetUtility.ASSET_TYPE_XML, 1) >= AssetUtility.HTTP_CONNECT_STOP) {
							startAssetTask();
						}
						
						if (!GeneralUtility.getIsDialogShow()) {
							if(progressDialog != null) progressDialog.show();
							GeneralUtility.setIsDialogShow(true);
						}
					} else {
						touched = true;
						
						switch (event.getAction()) {
						case MotionEvent.ACTION_DOWN:
							DNSound.PlaySE("se_sys_ok");
							break;
						case MotionEvent.ACTION_UP:
							showTerms();
							break;
						}
					}
				}
				return touched;
			}
		});
	}
	
	/**
	 * Terms need the store currency: with a currency it goes to MainActivity in TERMS mode;
	 * without one it shows an error whose OK retries the asset download.
	 */
	private void showTerms() {
		String cur = SystemData.getCurrency();
		
		// An empty currency string means the currency lookup started in onResume has not yet
		// succeeded.
		if (cur.length() > 0)
			login("TERMS");
		else {
			// Google通信エラー文言セット
			String message = String.format(reg.get("IDS_APP_ERROR_MESSAGE"));		
			show_alert_callback(message, getString(R.string.app_name), "startAssetTask");
			runOnUiThread(new Runnable() {
				@Override
				public void run() { if(alertDialog != null) alertDialog.show(); }
			});	
			
		}
	}
	
	/**
	 * Sets button visibility and Settings' user-data flag from the saved user state; it always
	 * shows the non-Japanese terms button, which debugShow may switch later in onResume.
	 */
	private void setButton() {
		ImageButton newButton = (ImageButton) findViewById(R.id.imageButton0);
		ImageButton continueButton = (ImageButton) findViewById(R.id.imageButton1);
		ImageButton startButton = (ImageButton) findViewById(R.id.imageButton2);
		ImageButton termsButton = (ImageButton) findViewById(R.id.imageButton3);
		ImageButton termsJpButton = (ImageButton) findViewById(R.id.imageButton4);
		
		// Resets the terms pair to the default; debugShow, which runs after this in onResume,
		// picks the locale-specific one.
		termsButton.setVisibility(View.VISIBLE);
		termsJpButton.setVisibility(View.INVISIBLE);
		
		// A save exists only when both the user ID and the token are non-empty: then only start is
		// shown and the user-data flag is 1; otherwise new and continue are shown and it is 0.
		saveFile = checkSaveFile();
		
		// セーブファイルが存在する場合は「スタート」、無い場合は「新規」「コンテニュー」を表示
		if (saveFile) {
			Settings.setUserData(1);
			newButton.setVisibility(View.INVISIBLE);
			continueButton.setVisibility(View.INVISIBLE);
			startButton.setVisibility(View.VISIBLE);
		} else {
			Settings.setUserData(0);
			newButton.setVisibility(View.VISIBLE);
			continueButton.setVisibility(View.VISIBLE);
			startButton.setVisibility(View.INVISIBLE);
		}
	}
	
	//-------------------------------------------------------------------------------------------------
	// デバッグ表示
	//-------------------------------------------------------------------------------------------------
	private void debugShow(boolean show) {
		// Always refreshes the version text, the terms button for the locale and the font sizes;
		// the memo text and the three extra buttons are filled and shown only when show is true.
		TextView text = (TextView) findViewById(R.id.textViewMemo);
		TextView ver = (TextView) this.findViewById(R.id.textVersion);
		Button button1 = (Button) findViewById(R.id.button1);
		Button button2 = (Button) findViewById(R.id.button2);
		Button button3 = (Button) findViewById(R.id.button3);
		
		// Locale "ja" selects the Japanese terms button, and any other language selects the
		// default one.
		showVersion();
		String lang = Locale.getDefault().getLanguage();
		if (lang.equals("ja"))
			setJpCopyright();
		else
			setCopyright();
		
		
		Context context = getApplicationContext();
		Resources resources = context.getResources();
		Configuration configuration = resources.getConfiguration();
		
		int fontsize;
        // Screens narrower than 600dp get 14 for the buttons and 12 for the texts; larger ones get
        // 24 and 22.
        if (configuration.smallestScreenWidthDp < 600) {
    		fontsize = 14;
        } else {
    		fontsize = 24;
        }
        
		text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize-2);
		ver.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize-2);
		button1.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
		button2.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);
		button3.setTextSize(TypedValue.COMPLEX_UNIT_DIP, fontsize);

		// onResume and hideProgressDialog pass false, so the memo text and the three extra buttons
		// stay hidden.
		if (!show) {
			text.setVisibility(View.INVISIBLE);
			button1.setVisibility(View.INVISIBLE);
			button2.setVisibility(View.INVISIBLE);
			button3.setVisibility(View.INVISIBLE);
		} else {

			text.setVisibility(View.VISIBLE);
			button1.setVisibility(View.VISIBLE);
			button2.setVisibility(View.VISIBLE);
			button3.setVisibility(View.VISIBLE);
			
			
			// Only the first 60 characters of the error URL are shown; shorter values are used
			// whole.
			String err = Settings.getErrorUrl();
			if (err.length() > 60) err = err.substring(0, 60);
			
			// The memo is HTML built for Html.fromHtml: font tags colour the values and br tags
			// break the lines.
			String memo = "";
			memo = memo + "App rev." + onGetSvnVer() + " (App ver." + getVersionName(this) + ")";
			memo = memo + ", "+ onGetModel()+ "("+onGetOS()+")  <font color=#ffff00>"+ onGetName() +"</font><br />";
			memo = memo + "Build by " + onGetAppTime() +
					" 言語 (<font color=#ffff00>" + lang + "</font>)" +
					" 通貨単位(<font color=#ffff00>" + SystemData.getCurrency() + "</font>)" +
					" 登録単位(<font color=#ffff00>" + SystemData.getInitialCurrency() + "</font>)<br />";
			memo = memo + "Web ver."  + onGetWebVer() + " / " + onGetBaseUrl() +  "<br />";
			memo = memo + "Error." + Settings.getErrorCount() + " / " + Settings.getNoticeErrorCount() + "<br />";
			memo = memo + "      " + err;
			text.setText(Html.fromHtml(memo));
			
			// Clears the stored user data, then refreshes the buttons and image so the title shows
			// the no-save state again.
			button1.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						resetSaveFile();
						setButton();
						setImage();
						break;
					}
					return true;
				}
			});
			
			button2.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						// XMLデータの初期化
						AssetUtility.setAssetStatus(AssetUtility.ASSET_TYPE_XML, 1, AssetUtility.HTTP_CONNECT_STOP);
						// Clears the loaded text data and the stored assets after marking the XML
						// step stopped, then starts the splash activity so the app loads
						// everything again.
						reg.clear();
						AssetUtility.deleteAssetData();		// 登録済みのアセットデータ削除
						
						// アプリの再起動
						Intent i = new Intent(getApplication(), KonamiSplashActivity.class);
						// CLEAR_TOP removes activities above the splash activity if it is already
						// in the task.
						i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						startActivity(i);
						break;
					}
					return true;
				}
			});
			
			button3.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View v, MotionEvent event) {
					switch (event.getAction()) {
					case MotionEvent.ACTION_UP:
						// Opens a page under the current base URL in an external viewer.
						String url = Settings.getBaseUrl() + "sample_html/dl/index.php";
						onWebView(url);
						
						break;
					}
					return true;
				}
			});
		}
	}
	
	public void onWebView(String url) {
		// Any failure, such as no app that handles the URI, is only logged.
		try {
            Uri uri = Uri.parse(url);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
		catch (Exception e) {
			Logger.e(e.toString());
		}
	}
	
	/**
	 * Moves to MainActivity in the given mode ("NEW", "CONTINUE", "START" or "TERMS") or shows the
	 * multi-login warning instead.
	 */
	public void login(String mode) {
		long myid = Settings.getMyID();
		// TERMS always proceeds; other modes proceed only when the stored serial number is 0, and
		// otherwise the multi-login dialog is shown.
		if (mode.equals("TERMS")||(myid==0)) {
			// START keeps the title music playing into MainActivity; every other mode stops it
			// here.
			if (!mode.equals("START"))
				DNSound.StopMusic();
			
			// Set before startActivity so the onPause triggered by finish() leaves sound in its
			// resumed state.
			toMainActivity = true;
			Settings.setTransMode(mode);
			Settings.setLoginState(false);
			
			Intent i = new Intent(getApplication(), MainActivity.class);
			i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			i.putExtra("LOGINMODE", mode);
			
			startActivity(i);
			finish();
		} else {
			showMultiDialog();
		}
	}
	
	private boolean checkSaveFile() {
		// セーブファイルの存在する場合に
		String token = SystemData.getUserToken();

		// Returns false when either the user ID or the token is an empty string, and true only
		// when both are set.
		if (SystemData.getUserId().equals("") || token.equals(""))
			return false;
		else 
			return true;
	}
	
	private void resetSaveFile() {
		// Re-initialises SystemData, then clears identity and resets sound and flags; because the
		// info flag goes back to 0, showInfoDialog below shows the first-run message again.
		SystemData.initialize(this);
		SystemData.setUserId("");
		SystemData.setUserToken("");
		SystemData.setSoundOff(0);
		SystemData.setBgmVolume(1.0f);
		SystemData.setSeVolume(1.0f);
		SystemData.setInfoDialog(0);
		SystemData.setInitialCurrency("");
		SystemData.setPrologue(0);
		
		// 初回インフォメーションダイアログの表示
		showInfoDialog();
	}
	
	
	@Override
	public void onStart() {
		super.onStart();
		
		// Cleared on each start so a return to this screen after a login pauses sound normally
		// again.
		this.toMainActivity = false;		
		showHideProgressDialog();
		
		// Cleared each time the activity becomes visible again.
		Settings.setIsAssetWait(false);
		
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
		// Web state 2 makes this resume go straight to login("START"), with music and effects
		// stopped first; the state is then set to 1 so the next resume does not repeat it.
		Settings.getWebState();
		if (Settings.getWebState() == 2) {
			DNSound.StopMusic();
			DNSound.StopSE();
			// ログイン処理へ
			login("START");
		}
		Settings.setWebState(1);
				
		// 広告起動
		adOnInit();
		
		// 通貨単位を取得
		if("".equals(SystemData.getCurrency())){
			// The progress dialog covers the currency lookup; IabCurrency receives this activity,
			// which is the path by which the currency is later stored.
			if(progressDialog != null) progressDialog.show();
			IabCurrency currency =new IabCurrency(this, SWFCCommon.setting.ACTIVITY_REQUEST_PURCHASE);
			currency.onGetCurrency(this);
		}else{
			// 取得済みなら何もしない
			Logger.i("Currency : "+SystemData.getCurrency());
		}		
		
		// The sound system is told the activity has resumed; onPause reverses this unless the
		// activity is moving on to MainActivity.
		DNSound.ChangeResume(this, true);
		
		// アクティビティキーガードが掛かっていれば発動
		KeyguardManager km = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// With the keyguard restricting input, the sound system is told the activity is not
		// present to the user.
		boolean isKeyguardLocked = km.inKeyguardRestrictedInputMode();
		DNSound.ChangePresent(!isKeyguardLocked);

		// 通信中処理
		showHideProgressDialog();
		
		// The order matters: initialize builds the dialogs used by showInfoDialog, setButton sets
		// the terms buttons that debugShow then adjusts, and the listener is registered only after
		// the screen is built.
		DNSound.RegistActivity(this);		
		initialize();
		setButton();
		
		// 新しいアセットの到着通知をうけとる
		((SWFCApplication) this.getApplication()).setAssetAsyncTaskListener(this);
		
    	// Shows the first-run info at most once per reset of the info flag, since showInfoDialog
    	// sets the flag to 1.
    	showInfoDialog();
    	
    	debugShow(false);

		adOnLaunch();

		SystemData.setLanguage();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		// Going to MainActivity skips this, so sound is not switched to the paused state during
		// that move.
		if (!this.toMainActivity) {
			DNSound.ChangeResume(this, false);
		}
		
		// アセットの到着通知を解除
		((SWFCApplication) this.getApplication()).setAssetAsyncTaskListener(null);
		
	}
	
	@Override
	public void onDestroy() {
		
		// Each dialog is dismissed before the activity is destroyed, because Android reports a
		// leaked window for dialogs still showing when their activity goes away.
		if (alertDialog != null) {
			alertDialog.dismiss();
			alertDialog = null;
		}
		
		if (quitDialog != null) {
			quitDialog.dismiss();
			quitDialog = null;
		}
		
		if (infoDialog != null) {
			infoDialog.dismiss();
			infoDialog = null;
		}
		
		if (multiDialog != null) {
			multiDialog.dismiss();
			multiDialog = null;
		}

		// A later title may already own the static progress dialog and its flag.
		if (progressDialog != null && progressDialog.getOwnerActivity() == this) {
			progressDialog.dismiss();
			GeneralUtility.setIsDialogShow(false);
		}
		// Unregistered before super.onDestroy, matching the RegistActivity call in onResume.
		DNSound.unregistActivity(this);
		
		super.onDestroy();
		
		// メモリ解放を促す
		System.gc();
		// Asks the runtime to collect garbage and run finalizers after the activity has released
		// its dialogs.
		System.runFinalization();
		System.gc();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// No request code is handled, including the one open_store starts the store with; results
		// are ignored.
		switch (requestCode) {
			default:
				return;
		}

	}
	
	/**
	 * Builds a new alert and stores it in alertDialog without showing it; the OK button and a
	 * cancel both call the public no-argument method named by callback.
	 */
	private void show_alert_callback(String mess, String title, final String callback) {
		// アラートダイアログ
		AlertDialogEx alertDialogBuilder = new AlertDialogEx(this);
		alertDialogBuilder.setTitle(title);
		alertDialogBuilder.setMessage(mess);
		alertDialogBuilder.setNeutralButton(this.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 同期処理
				if (!callback.equalsIgnoreCase("")) {
					try {
						// getMethod only finds public methods with no parameters; a misspelled or
						// private callback name throws, and the catch then finishes the activity.
						TitleActivity.class.getMethod(callback).invoke(TitleActivity.this);
					}
					catch (Exception e) {
						finish();
					}
				}
			}
		});
		// Cancelling runs the same callback as OK, so dismissing a retry alert still retries.
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				// 同期処理
				if (!callback.equalsIgnoreCase("")) {
					try {
						TitleActivity.class.getMethod(callback).invoke(TitleActivity.this);
					}
					catch (Exception e) {
						finish();
					}
				}
			}
		});
		// Any previous alert is dismissed before it is replaced, so at most one alert built by
		// this method stays attached to the window.
		if (alertDialog != null) {
			Logger.i("@ alertDialog");
			alertDialog.dismiss();
			alertDialog = null;
		}
		// create_2 returns the dialog that the show calls elsewhere use, always the most recently
		// built one.
		alertDialog = alertDialogBuilder.create_2();
	}

	/**
	 * Builds the quit confirmation: yes calls okCallback, no calls ngCallback, and both are looked
	 * up by name through reflection.
	 */
	private void show_simple_callback(String mess, final String okCallback, final String ngCallback) {
		// 確認ダイアログ
		SimpleDialogEx simpleDialogBuilder = new SimpleDialogEx(this);
		simpleDialogBuilder.setMessage(mess);
		// Not cancelable, so only the two buttons or the key listener below can close it.
		simpleDialogBuilder.setCancelable(false);
		Resources res = this.getResources();
		simpleDialogBuilder.setPositiveButton(res.getString(R.string.dialog_yes), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 同期処理
				if (!okCallback.equalsIgnoreCase("")) {
					try {
						TitleActivity.class.getMethod(okCallback).invoke(TitleActivity.this);
					}
					catch (Exception e) {
						finish();
					}
				}
			}
		});
		simpleDialogBuilder.setNegativeButton(res.getString(R.string.dialog_no), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 同期処理
				if (!ngCallback.equalsIgnoreCase("")) {
					try {
						TitleActivity.class.getMethod(ngCallback).invoke(TitleActivity.this);
					}
					catch (Exception e) {
						finish();
					}
				}
			}
		});
		// BACK key-down is always consumed, so it never reaches the activity's onKeyDown and
		// cannot reopen the dialog.
		simpleDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					// BACKキー
					case KeyEvent.KEYCODE_BACK:
						// Closes the dialog only while quitDialogState says it is showing.
						if (quitDialogState) closeQuitDialog();
						ret = true;
						break;
					}
				}
				return ret;
			}
		});
		// Replaces any previous quit dialog, dismissing it first.
		if (quitDialog != null) {
			Logger.i("@ quitDialog");
			quitDialog.dismiss();
			quitDialog = null;
		}
		quitDialog = simpleDialogBuilder.create_2();
	}

	/**
	 * Builds the first-run info dialog: OK calls okCallback by name and BACK calls closeInfoDialog
	 * directly.
	 */
	private void show_info_callback(String mess, final String okCallback) {
		// アラートダイアログ
		InfoDialogEx infoDialogBuilder = new InfoDialogEx(this);
		infoDialogBuilder.setMessage(mess);
		infoDialogBuilder.setCancelable(false);
		infoDialogBuilder.setPositiveButton(this.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 同期処理
				if (!okCallback.equalsIgnoreCase("")) {
					try {
						TitleActivity.class.getMethod(okCallback).invoke(TitleActivity.this);
					}
					catch (Exception e) {
						finish();
					}
				}
			}
		});
		// BACK key-down is consumed and closes the dialog even though it is not cancelable.
		infoDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					// BACKキー
					case KeyEvent.KEYCODE_BACK:
						closeInfoDialog();
						ret = true;
						break;
					}
				}
				return ret;
			}
		});
		if (infoDialog != null) {
			Logger.i("@ infoDialog");
			infoDialog.dismiss();
			infoDialog = null;
		}
		infoDialog = infoDialogBuilder.create_2();
	}

	/**
	 * Same structure as show_info_callback, but stores the multi-login warning in multiDialog and
	 * BACK calls closeMultiDialog.
	 */
	private void show_multi_callback(String mess, final String okCallback) {
		// アラートダイアログ
		InfoDialogEx multiDialogBuilder = new InfoDialogEx(this);
		multiDialogBuilder.setMessage(mess);
		multiDialogBuilder.setCancelable(false);
		multiDialogBuilder.setPositiveButton(this.getResources().getString(R.string.dialog_ok), new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// 同期処理
				if (!okCallback.equalsIgnoreCase("")) {
					try {
						TitleActivity.class.getMethod(okCallback).invoke(TitleActivity.this);
					}
					catch (Exception e) {
						finish();
					}
				}
			}
		});
		multiDialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				boolean ret = false;
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					switch (keyCode) {
					// BACKキー
					case KeyEvent.KEYCODE_BACK:
						closeMultiDialog();
						ret = true;
						break;
					}
				}
				return ret;
			}
		});
		if (multiDialog != null) {
			Logger.i("@ multiDialog");
			multiDialog.dismiss();
			multiDialog = null;
		}
		multiDialog = multiDialogBuilder.create_2();
	}
	
	
	
    /********************************************************************************************
     * 共通ストアへリンクする
     ********************************************************************************************/
	public void open_store() {
		// Opens the store URL from Settings with the version-up request code, which
		// onActivityResult does not act on.
		Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(Settings.getUrlGooglePlay()));
		startActivityForResult(intent,SWFCCommon.setting.ACTIVITY_REQUEST_VERUP);
		// Hidden, not dismissed; showUpdateDialog builds the alert anew.
		if (alertDialog != null)
			alertDialog.hide();
	}
	
	/**
	 * Reached from the title buttons when a version-up is pending; it shows an alert whose OK
	 * opens the store.
	 */
	private void showUpdateDialog() {
		// An asset or currency alert may have replaced the version-up alert since onResume.
		show_alert_callback("", getString(R.string.app_name), "open_store");
		if (alertDialog != null) {
			// The message is the version-up text formatted with the app version from the text
			// data.
			alertDialog.setMessage(String.format(reg.get("IDS_APP_TITLE_VERUP"), reg.get("app_version")));
			alertDialog.show();
		}
	}
	
	/**
	 * Uses and sets SystemData's info flag: 0 shows the first-run message, and 1 is stored even
	 * when the dialog is null, so it is skipped afterwards.
	 */
	private void showInfoDialog() {
		// 初めて立ち上げたらお知らせ
		if (SystemData.getInfoDialog()==0) {
			String text = getString(R.string.first_message);
			CharSequence styledText = Html.fromHtml(text);
			if(infoDialog != null){
				infoDialog.setMessage(styledText);
				infoDialog.show();
			}
			// Written after the show, and also when infoDialog is null.
			SystemData.setInfoDialog(1);
		}
	}
	
	/**
	 * Public because the info dialog's OK button calls it by name through reflection.
	 */
	public void closeInfoDialog() {
		if (infoDialog != null)
			infoDialog.cancel();
	}
	
	/**
	 * Shown by login when the stored serial number is not 0 and the mode is not TERMS.
	 */
	private void showMultiDialog() {
		// マルチログイン警告ダイアログ
		String text = getString(R.string.multi_message);
		CharSequence styledText = Html.fromHtml(text);
		if(multiDialog != null){
			multiDialog.setMessage(styledText);
			multiDialog.show();
		}
	}

	public void closeMultiDialog() {
		if (multiDialog != null)
			multiDialog.cancel();
	}
	
	/**
	 * Public target of the quit dialog's yes button; it moves the task to the back instead of
	 * finishing the activity.
	 */
	public void quitAppli() {
		moveTaskToBack(true);
	}
	
	/**
	 * Public target of the quit dialog's no button; it also clears quitDialogState so BACK in that
	 * dialog no longer closes it.
	 */
	public void closeQuitDialog() {
		if (quitDialog != null)
			quitDialog.cancel();
		quitDialogState = false;
	}
	
	/**
	 * Called on BACK; the state flag is set even when the dialog is null.
	 */
	private void showQuitDialog() {
		// アプリ終了ダイアログ
		if(quitDialog != null)
			quitDialog.show();
		// Read by the quit dialog's BACK handler.
		quitDialogState = true;
	}
	
	/**
	 * Brings the shared progress dialog in line with asset state: it shows when XML is unfinished
	 * and no task is registered, and hides when XML is done or when no task is running; in every
	 * other case it changes nothing.
	 */
	private void showHideProgressDialog() {
		// アセット作成が終わっていない　かつ　通信ダイアログフラグが立っていなくて　かつ　アセットタスクが動いていなかったら
		// ダイアログを起動して、フラグをつける
		if (!AssetUtility.isAssetXmlFinish() && !GeneralUtility.getIsDialogShow() && 
				((SWFCApplication) this.getApplication()).getTask() == null) {
			if (progressDialog != null) 
				progressDialog.show();
			GeneralUtility.setIsDialogShow(true);
		}
		// アセット作成が終わっている　かつ　通信ダイアログフラグが立っていたら
		// ダイアログを非表示にして、フラグをはずす
		else if (AssetUtility.isAssetXmlFinish() && GeneralUtility.getIsDialogShow()) { 
			if(progressDialog != null) 
				progressDialog.dismiss();
			GeneralUtility.setIsDialogShow(false);
		}
		// ダイアログフラグが立っていて　かつ　アセットタスクが動いていなかったら
		// ダイアログを非表示にして、フラグをはずす
		else if (GeneralUtility.getIsDialogShow() && 
				((SWFCApplication) this.getApplication()).getTask() == null) { 
			if(progressDialog != null) 
				progressDialog.dismiss();
			GeneralUtility.setIsDialogShow(false);
		}
		
	}
	
	/**
	 * Dismisses the progress dialog and clears its flag, then shows the no-response alert when the
	 * currency is still empty; OK on that alert restarts the asset download.
	 */
	public void hideProgressDialog() {
		if(progressDialog != null)
			progressDialog.dismiss();
		// The flag is cleared even if progressDialog is null, so later callers do not think it is
		// showing.
		GeneralUtility.setIsDialogShow(false);
		
		// デバッグ表示
		debugShow(false);
		
		// ここで通貨単位のチェック
		if("".equals(SystemData.getCurrency())){
			// Google通信エラー文言セット
			String message = getResources().getString(R.string.IABNoResponse);		
			show_alert_callback(message, getString(R.string.app_name), "startAssetTask");
			runOnUiThread(new Runnable() {
				@Override
				public void run() { if(alertDialog != null) alertDialog.show(); }
			});	
		
		}
	}
	
    /**
     * APKからバージョン情報を取得する
     * @return バージョン表示用文字列
     */
    public String getVersionName(Context context) {
    	return GeneralUtility.getVersionName(context);
    }
    
    public String onGetModel() {
    	return android.os.Build.MODEL;
    }
    
    public String onGetOS() {
    	return Build.VERSION.RELEASE;
    }    

    /**
     * Returns the build-date string resource, or "---" when it is empty or cannot be read.
     */
    public String onGetAppTime() {
        String strInfo = "";
        try {
            strInfo = getResources().getString(R.string.build_date);
        }
        catch(Exception e) {
        	Logger.e( e.toString());
        }
        
        // Also covers the failure case above, where strInfo is still the empty string it started
        // as.
        if(strInfo.isEmpty()) {
        	strInfo = "---";
        }
        return strInfo;
    }
    
    /**
     * Same fallback as onGetAppTime, but for the version_name string resource.
     */
    public String onGetSvnVer() {
        String strInfo = "";
        try {
            strInfo = getResources().getString(R.string.version_name);
        }
        catch(Exception e) {
        	Logger.e( e.toString());
        }
        
        if(strInfo.isEmpty()) {
        	strInfo = "---";
        }
        return strInfo;
    }
    
    /**
     * Starts the web version request; onGetWebVer only reads the value already stored in Settings.
     */
    public void onCheckWebVer() {
    	svn_get_web_ver api = new svn_get_web_ver(this);
    	api.execute();
    }
    
    /**
     * Returns the stored web version, or "---" when none has been stored.
     */
    public String onGetWebVer() {
        String strInfo = Settings.getSvnWebVersion();
        if(strInfo.isEmpty()) {
        	strInfo = "---";
        }
        return strInfo;
    }
    
    public String onGetBaseUrl() {
    	String url = Settings.getBaseUrl();
    	url = url.replace("http://", "");
    	url = url.replace("https://", "");
    	return url;
    }

    /**
     * Builds a debug label for the server environment by testing fixed substrings of the base URL
     * in order; the first match wins and anything unmatched gets the last label.
     */
    public String onGetName() {
    	String name = "";
		String url = Settings.getBaseUrl();
		// In the first two branches a URL that also holds "amw_user" adds its last path segment to
		// the label.
		if (url.contains("p59")) {
			// 旧開発
			name = "旧開発環境";
			if (url.contains("amw_user")) {
				// split drops trailing empty strings, so a URL ending in "/" still yields its last
				// non-empty segment; for example "a/b/c/" gives "c".
				String[] user = url.split("/");
				name = "旧開発" + "(" + user[user.length-1] +")環境";
			}

		} else if (url.contains("7c296210")) {
			// 新開発
			name = "新開発環境";
			if (url.contains("amw_user")) {
				String[] user = url.split("/");
				name = "新開発" + "(" + user[user.length-1] +")環境";
			}

		} else if (url.contains("chk")) {
			// マージ環境
			name = "MG環境";
			
		} else if (url.contains("stg")) {
			// ステージング環境
			String[] user = url.split("/");
			name = "STG" + "(" +user[user.length-1] +")環境";
			
		} else {
			// 本番環境
			name = "本番環境";
		}

    	return name;
    }

    /********************************************************************************************
    *	アセット処理の進捗通知を受け取るインターフェイス
    *	type : 種別
    *	progress : 進捗
    *********************************************************************************************/
	@Override
	public void onAsyncTaskUpdate(int type, int progress) {
		
	}
    /********************************************************************************************
    *	エラーが発生し再試行する際に呼び出される
    *	type : 種別
    *	message : エラー内容
    *********************************************************************************************/
	@Override
	public void onAsyncTaskRetry(int type, String message) {
		// Only XML asset failures produce an alert; other types are ignored, and OK or cancel on
		// the alert restarts the download.
		if (type == AssetUtility.ASSET_TYPE_XML) { // XMLの作成でエラー発生
			// サーバーエラー文言セット
			String message2 = reg.get("IDS_APP_ERROR_SERVER");		
			show_alert_callback(message2, getString(R.string.app_name), "startAssetTask");
			// Shown through runOnUiThread, so the callback works whichever thread delivers it.
			runOnUiThread(new Runnable() {
				@Override
				public void run() { if(alertDialog != null) alertDialog.show(); }
			});	
		}
	}
	
    /********************************************************************************************
    *	アセット処理の完了通知を受け取るインターフェイス
    *	type : 種別
    *	message : 結果
    *********************************************************************************************/
	@Override
	public void onAsyncTaskComplete( int type, String message)
	{
		// 通信中ダイアログを閉じる
		if (progressDialog != null && GeneralUtility.getIsDialogShow()) {
			// The progress dialog is closed only when the shared flag says it is showing; the flag
			// is cleared along with it.
			progressDialog.dismiss();
			GeneralUtility.setIsDialogShow(false);
		}
	}

	/**
	 * Public because alerts call it by name; it does nothing but log while the asset HTTP status
	 * is HTTP_CONNECT_RUN.
	 */
	public void startAssetTask() {
		// asset_read_xml_taskの実行
		if (AssetUtility.getAssetHttpStatus() != AssetUtility.HTTP_CONNECT_RUN) {
			// The status is reset before a new task starts, so the title buttons see a running
			// download, not the stopped one.
			AssetUtility.resetAssetStatus();
			// The task is registered with the application, which showHideProgressDialog checks,
			// and this activity is set as its listener before it runs.
			Asset_Read_Xml_Task arxt = new Asset_Read_Xml_Task(this, "api/init/check?v=%s&ln=%s&d=%s&m=99&uid=%s", 1);
			((SWFCApplication) this.getApplication()).setTask(arxt);
			((SWFCApplication) this.getApplication()).setAssetAsyncTaskListener(this);
			// Runs on the thread pool executor, not on the default serial one.
			arxt.executeOnExecutor(Asset_Read_Xml_Task.THREAD_POOL_EXECUTOR);
		} else {
			Logger.d("Asset TitleActivity Already running!!");
		}
	}
	
	/**
	 * Sends the task to the back, like quitAppli.
	 */
	public void startQuitTask() {
		moveTaskToBack(true);
	}
	
	/**
	 * BACK opens the quit confirmation and MENU is ignored; super is not called for either, so
	 * neither reaches the default handling.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			showQuitDialog();
			// Returns false right after showing the quit dialog.
			return false;
		case KeyEvent.KEYCODE_MENU:
			return false;
		}
		
		return super.onKeyDown(keyCode, event);
	}
	
	//---------------------------------------------------------
	// KONAMI AD
	//---------------------------------------------------------
	private void adOnInit() {
		// Both ad SDKs are initialised with false on every resume; adOnLaunch later in onResume
		// then launches them.
		AdX.init(this, false);
		AdFox.init(this, false);
		AdFox.onCreate();
	}
	
	/**
	 * Runs at the end of onResume, after the screen and dialogs are set up, and passes the
	 * launching intent to AdFox.
	 */
	private void adOnLaunch() {
		AdX.getInstance().launch();
		AdFox.onResume(this, getIntent());
	}
}
