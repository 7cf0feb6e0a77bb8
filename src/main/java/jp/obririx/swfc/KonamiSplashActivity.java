/*
 * Runs the launch splash: onCreate loads saved settings from the registry, sets up ad and billing
 * helpers, flags a rooted device, loads a language string file from assets and records any
 * deep-link path. It then either opens the title screen at once when the web state is above zero,
 * or plays two timed logo sequences. The sequences are chained through the shared Handler hdl: the
 * first logo's end posts lucasWaitHandler, which after 500 ms posts lucasHandler, which shows the
 * second layout and finally posts splashHandler to open TitleActivity and finish. onPause drops
 * the pending steps and onResume restarts the chain from lucasWaitHandler.
 */
package jp.obririx.swfc;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.Locale;

import jp.obririx.ad.AdFox;
import jp.obririx.ad.AdRewardProvider;
import jp.obririx.ad.AdX;

/**
 * コナミスプラッシュ
 */

public class KonamiSplashActivity extends Activity implements AssetAsyncTaskListener {

	/**
	 * The three asset-task callbacks do nothing; the activity is the application's listener only
	 * between onResume and onPause, so progress, retry and completion of the task started in
	 * onStart have no effect on this screen.
	 */
	@Override
	public void onAsyncTaskUpdate(int result, int prog) {}
	@Override
	public void onAsyncTaskRetry(int result, String jsonStr) {}
	@Override
	public void onAsyncTaskComplete(int result, String jsonStr) {}

	/**
	 * Registry handle set in onCreate from the application context; read there for the saved error
	 * count and ad setting, then given to GeneralUtility.parseJson along with the loaded strings.
	 */
	private static volatile Registory reg;

	/**
	 * Fade-in and fade-out each last 500 ms and the logo holds for 1000 ms, so one logo sequence
	 * takes 500*2+1000 = 2000 ms, the delay used before each next step.
	 */
	public static final int SPLASH_ANIM_TIME = 500;
    public static final int SPLASH_SHOW_TIME = 1000;

    private ImageView konamiView;
    private ImageView lucasView;
    private ImageView boardView;

	/**
	 * Static flag set in onPause and cleared in onResume; every splash runnable checks it first,
	 * so one that still fires while paused does nothing. Being static, it is shared by all
	 * instances of this activity.
	 */
	private static boolean b_pause = false;
	
	/**
	 * Time of the last MENU press that was not consumed, compared against LONG_PRESS_TIME in
	 * onKeyDown.
	 */
	private long timer = 0L;
	public static final long LONG_PRESS_TIME = 200L;

	/**
	 * BACK returns false without calling super.onKeyDown, so this override skips the activity's
	 * own handling of it. MENU is consumed when more than LONG_PRESS_TIME ms have passed since
	 * timer; otherwise timer is set to now and false is returned. Since timer starts at 0, a first
	 * MENU press at any real clock time is consumed.
	 */
	@Override	
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean hook = false;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			break;

		case KeyEvent.KEYCODE_MENU:
			// 短時間の長押しは無視する
			if( (System.currentTimeMillis() - timer) > LONG_PRESS_TIME ){
				hook = true;
			} else {
				timer = System.currentTimeMillis();
			}
			break;
		default:
			hook = super.onKeyDown(keyCode, event);
		}
		
		return hook;
	}

	/**
	 * Acts only on API levels 11 to 15 (above GINGERBREAD_MR1, below JELLY_BEAN). For each logo
	 * view still held, it detaches the drawable callback, recycles the bitmap, clears the image
	 * and drops the field, so a second call skips that view. The casts require each drawable to be
	 * a BitmapDrawable.
	 */
	private void clear_resource() {
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
			if (this.konamiView != null) {
				((BitmapDrawable) konamiView.getDrawable()).setCallback(null);
				((BitmapDrawable) konamiView.getDrawable()).getBitmap().recycle();
				konamiView.setImageBitmap(null);
				konamiView.setImageDrawable(null);
				konamiView = null;
			}
			if (this.lucasView != null) {
				((BitmapDrawable) lucasView.getDrawable()).setCallback(null);
				((BitmapDrawable) lucasView.getDrawable()).getBitmap().recycle();
				lucasView.setImageBitmap(null);
				lucasView.setImageDrawable(null);
				lucasView = null;
			}
			if (this.boardView != null) {
				((BitmapDrawable) boardView.getDrawable()).setCallback(null);
				((BitmapDrawable) boardView.getDrawable()).getBitmap().recycle();
				boardView.setImageBitmap(null);
				boardView.setImageDrawable(null);
				boardView = null;
			}
		}
	}

	/**
	 * Clears the dialog-shown flag. It starts a new asset check task unless AssetUtility reports a
	 * connection in progress, so returning to this screen while a request runs does not start a
	 * second one.
	 */
	@Override
	public void onStart() {	super.onStart();	
		GeneralUtility.setIsDialogShow(false);	

		if( AssetUtility.getAssetHttpStatus() != AssetUtility.HTTP_CONNECT_RUN )
		{
			Logger.d("startAssetTask");
			startAssetTask();
		}
   	}

	/**
	 * Requests garbage collection, runs pending finalizers, then requests collection again, so
	 * objects released by finalization can go in the second pass.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		System.gc();
		System.runFinalization();
		System.gc();
	}

	/**
	 * Also registers this activity as the application's asset-task listener. On the first resume
	 * after onCreate on the splash path, hdl is already set, so nothing extra is posted.
	 */
	@Override
	public void onResume() {
		super.onResume();
		b_pause = false;
		// A pause removed the pending splash steps: they go on from the second logo.
		if (hdl == null) {
			hdl = new Handler();
			hdl.post(lucasWaitHandler);
		}
		AdFox.onResume(this, this.getIntent());
		((SWFCApplication) this.getApplication()).setAssetAsyncTaskListener(this);
	}

	@Override
	protected void onPause()
	{
		super.onPause();
		// Nulling hdl stops the animator listeners and the null-guarded posts from queuing more
		// steps until onResume recreates it.
		b_pause = true;
		if(hdl != null){
			// All four splash runnables are removed before hdl is dropped, so none queued with a
			// delay fires after the pause.
			hdl.removeCallbacks(lucasHandler);
			hdl.removeCallbacks(splashHandler);
			hdl.removeCallbacks(lucasWaitHandler);
			hdl.removeCallbacks(bgHandler);
			hdl = null;
		}
		((SWFCApplication) this.getApplication()).setAssetAsyncTaskListener(null);
	}

	/**
	 * Setup runs in a fixed order: settings and the registry are loaded before the ad helpers
	 * start, and requestFeature comes before any setContentView, as the platform requires. The
	 * deep-link path is stored in Settings before the branch that may leave at once for
	 * TitleActivity.
	 */
	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		SystemData.initialize(this);
		// プロファイルに表示言語が保存されていたら、ロケールを変えてみる
		String str_sys_lang = SystemData.getLanguage();
		String now_sys_lang = Locale.getDefault().getLanguage();
		// The saved language is applied only when one is stored and it differs from the language
		// of the current default locale.
		if( !str_sys_lang.isEmpty()  &&  !str_sys_lang.equals(now_sys_lang) ){	
			SystemData.setLanguage();
		}

		reg = Registory.getInstance(getApplicationContext());
		int errorCount = reg.getInt("notice_error_count");
		// Only a non-zero stored count is copied into Settings, so Settings keeps its own value
		// otherwise.
		if (errorCount != 0) {
			Settings.setNoticeErrorCount(errorCount);
		}

		String adEnable = reg.get("ad_enable");
		// Likewise, the ad setting is copied only when the stored string is non-empty.
		if (!"".equals(adEnable)) {
			Settings.setAdEnable(adEnable);
		}

		AdRewardProvider.init(this);
		
		AdFox.init(this, false);
		AdFox.onCreate();
		
		AdX.init(this, false);
		
		getWindow().requestFeature(Window.FEATURE_NO_TITLE);	

		// Billing is set up only while the web state is 0, the same case in which the splash
		// animation plays.
		if (Settings.getWebState() == 0){
			//IabCurrencyクラスのコンストラクタを呼ぶ
			new IabCurrency(this, SWFCCommon.setting.ACTIVITY_REQUEST_PURCHASE);
			
			//インアプリ決済のセットアップ
			IabCurrency.setupBilling();
		}

		//suのインストール確認
		boolean bExploit = false;
		// Each lookup that succeeds marks the device as rooted. A missing package throws
		// NameNotFoundException, which is ignored, so either package alone is enough.
		try {  
			getPackageManager().getApplicationInfo("com.noshufou.android.su", 0);
			bExploit = true;
		} catch (PackageManager.NameNotFoundException e) {} 
		try {  
			getPackageManager().getApplicationInfo("eu.chainfire.supersu", 0);
			bExploit = true;
		} catch (PackageManager.NameNotFoundException e) {}  
		if(bExploit == true){
			Settings.setRootDevice(true);
		}

		BufferedReader br = null;
		// The whole string file is read line by line into sbJson with a newline after each line.
		// On an IOException, the text read so far, possibly none, is still logged and parsed
		// below.
		StringBuilder sbJson = new StringBuilder();
		try {
			// 端末の言語設定を取得
			// 対象言語のファイルは必ず存在している前提
            String lang = Locale.getDefault().getLanguage();
            InputStream isr;
            // Only Japanese selects the Japanese file; every other language falls back to the
            // English one.
            if ( lang.equals("ja")) {
            	isr = getResources().getAssets().open("string/app_string_ja.json");
            } else {
            	isr = getResources().getAssets().open("string/app_string_en.json");
            }
			br = new BufferedReader(new InputStreamReader(isr));
			String line;
			while ((line = br.readLine()) != null) {
				sbJson.append(line+"\n");
			}

		} catch (IOException e) {
			Logger.e("asset ファイル読み込み失敗");
		} finally {
			// close sits in finally so the reader is released whether or not reading failed.
			try {
				if( br != null ) {
					br.close();
				}
			} catch (IOException e) {
				Logger.e("asset ファイル読み込み失敗");
			}

		}

		Logger.d("[KonamiSplashActivity] asset ファイル\n"+sbJson.toString());
		GeneralUtility.parseJson(sbJson.toString(), reg);

        AssetReadBuiltInTask builtInTask = new AssetReadBuiltInTask(getResources().getAssets());
        // Built-in assets are read on the thread-pool executor, so this runs alongside the rest of
        // onCreate.
        builtInTask.executeOnExecutor(AssetReadBuiltInTask.THREAD_POOL_EXECUTOR);

		//スキームの取得
		Intent intent = getIntent();
		String action = intent.getAction();
		// SubUri is reset first, so a launch without a matching link leaves it empty rather than
		// keeping an earlier value.
		Settings.setSubUri("");
		// インテントフィルタを通ってきたとき
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			String sch = "";

			if(uri != null)
			{
				sch = uri.getScheme();
			}

			// スキームに応じて処理を分ける
			if (uri != null && sch.equals("jp.obririx.swfc")) {
				// Only URIs with this app's scheme are handled, and only when their full text is
				// at most 512 characters; longer ones leave SubUri empty.
				String srt = uri.toString();
				
				if(srt.length() <= 512)
				{
					//デコード失敗時はそのまま文字列取得
					try
					{
						// If decoding fails, srt keeps the undecoded text.
						srt = URLDecoder.decode(srt, "UTF-8");
					}
					catch(Exception e)
					{
						Logger.e("ERROR");
					}

					//URIから必要な部分だけ切り出す。
					int id = srt.indexOf("start/");
					srt = id < 0 ? "" : srt.substring(id + "start/".length());
					srt = srt.replace("/", "&");
					Logger.i("URI " + srt);
					Settings.setSubUri(srt);
					
					// Deep Linkのアクセス解析タグ（ADXID）
					String adxid = uri.getQueryParameter("ADXID");
					if (adxid != null && adxid.length() > 0) {
						Logger.e("ADXID : " + adxid);
						AdX.deeplink(adxid);
					}
				}
			}
		}
		// With web state above zero the splash is skipped and the title screen opens immediately;
		// CLEAR_TOP closes any activities above an existing TitleActivity in the task.
		if(Settings.getWebState() > 0)
		{
	        Intent i = new Intent(getApplication(), TitleActivity.class);
	        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
	        startActivity(i);
	        clear_resource();
	        finish();
		}else
		{
			// hdl is created before the animations are set up, because their end listeners and
			// delayed posts skip work while it is null.
			this.hdl = new Handler();

	        setContentView(R.layout.konami_splash);
	        // API 11 to 15 animate the view's alpha property: fade in 500 ms, hold 1000 ms, fade
	        // out 500 ms. The fade-out's end listener posts the next step, so timing follows the
	        // animation itself.
	        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
	            this.konamiView = (ImageView) this.findViewById(R.id.konami_splash_view);
	            ObjectAnimator fade_in_anim = ObjectAnimator.ofFloat(konamiView ,"alpha",0.0f,1.0f).setDuration(KonamiSplashActivity.SPLASH_ANIM_TIME);
	            ObjectAnimator splash_anim = ObjectAnimator.ofFloat(konamiView ,"alpha",1.0f,1.0f).setDuration(KonamiSplashActivity.SPLASH_SHOW_TIME);
	            ObjectAnimator fade_out_anim = ObjectAnimator.ofFloat(konamiView ,"alpha",1.0f,0.0f).setDuration(KonamiSplashActivity.SPLASH_ANIM_TIME);
	            fade_out_anim.addListener(new Animator.AnimatorListener() {
					@Override
					public void onAnimationCancel(Animator animation) {
					}
					@Override
					public void onAnimationEnd(Animator animation) {
	            		//移動
						if (hdl != null) {
							hdl.post(lucasWaitHandler);
						}
					}
					@Override
					public void onAnimationRepeat(Animator animation) {
					}
					@Override
					public void onAnimationStart(Animator animation) {
					}
	            });

	            AnimatorSet splash_set_anim = new AnimatorSet();
	            // play(splash).before(fade_out).after(fade_in) orders the three steps as fade in,
	            // hold, fade out.
	            splash_set_anim.play(splash_anim).before(fade_out_anim).after(fade_in_anim);
	            splash_set_anim.start();
	        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
	        	this.konamiView = (ImageView) this.findViewById(R.id.konami_splash_view);
	        	AlphaAnimation fade_in_an = new AlphaAnimation(0.0f,1.0f);
	        	fade_in_an.setInterpolator(new AccelerateInterpolator());
	        	fade_in_an.setDuration(KonamiSplashActivity.SPLASH_ANIM_TIME);

	        	AlphaAnimation splash_an = new AlphaAnimation(1.0f,1.0f);
	        	splash_an.setInterpolator(new AccelerateInterpolator());
	        	splash_an.setDuration(KonamiSplashActivity.SPLASH_SHOW_TIME);
	        	splash_an.setStartOffset(KonamiSplashActivity.SPLASH_ANIM_TIME);

	        	AlphaAnimation fade_out_an = new AlphaAnimation(1.0f,0.0f);
	        	fade_out_an.setInterpolator(new AccelerateInterpolator());
	        	fade_out_an.setDuration(KonamiSplashActivity.SPLASH_ANIM_TIME);
	        	fade_out_an.setStartOffset(KonamiSplashActivity.SPLASH_ANIM_TIME+KonamiSplashActivity.SPLASH_SHOW_TIME);

	        	// AnimationSet(false) lets each child keep its own interpolator, and fill-after
	        	// keeps the faded-out state once the set ends.
	        	AnimationSet an_set = new AnimationSet(false);
	        	an_set.setFillEnabled(true);
	        	an_set.setFillAfter(true);
	        	an_set.addAnimation(fade_in_an);
	        	an_set.addAnimation(splash_an);
	        	an_set.addAnimation(fade_out_an);
	        	konamiView.startAnimation(an_set);

	    		//移動
	        	if (hdl != null) {
	        		hdl.postDelayed(lucasWaitHandler, KonamiSplashActivity.SPLASH_ANIM_TIME*2+KonamiSplashActivity.SPLASH_SHOW_TIME);
	        	}
	        } else {
	    		//移動
	        	if (hdl != null) {
	        		// Below API 11 nothing is animated, and the chain goes on after a fixed 2000
	        		// ms.
	        		hdl.postDelayed(lucasWaitHandler, 2000);
	        	}
	        }
		}
    }

    /**
     * Resets the asset status, builds the check task, stores it on the application object and only
     * then runs it on the thread-pool executor.
     */
    public void startAssetTask()
    {
		String versionName = GeneralUtility.getVersionName(this);
		Logger.d("app version name="+versionName);
		AssetUtility.resetAssetStatus();

        Asset_Read_Xml_Task task = new Asset_Read_Xml_Task(this, "api/init/check?v=%s&ln=%s&d=%s&m=99&uid=%s", 1);
        ((SWFCApplication) this.getApplication()).setTask(task);
		
		task.executeOnExecutor(Asset_Read_Xml_Task.THREAD_POOL_EXECUTOR);
    }

    /**
     * Adds a further 500 ms of blank screen after the first logo before lucasHandler swaps in the
     * second layout. It is also the restart point used by onResume.
     */
    private Runnable lucasWaitHandler = new Runnable() {
		@Override
		public void run() {
    		if (b_pause == false) {
    			if (hdl != null) {
    				hdl.postDelayed(lucasHandler, KonamiSplashActivity.SPLASH_ANIM_TIME);
    			}
    		}
		}
    };

    /**
     * Paints the second layout's base black. It is posted only on API 16 and above, with the same
     * 2000 ms delay as splashHandler.
     */
    private Runnable bgHandler = new Runnable() {
        @Override
        public void run() {
    		if (b_pause == false) {
    			((FrameLayout)findViewById(R.id.lucas_splash_view_base)).setBackgroundColor(Color.BLACK);
    		}
        }
    };

    /**
     * Replaces the content with the second layout, then runs the same fade-in, hold and fade-out
     * sequence on the second logo.
     */
    private Runnable lucasHandler = new Runnable() {
		@Override
		public void run() {
    		if (b_pause == false) {
    			setContentView(R.layout.lucas_splash);
    	        if (Build.VERSION.SDK_INT> Build.VERSION_CODES.GINGERBREAD_MR1 && Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
    	        	lucasView = (ImageView) findViewById(R.id.lucas_splash_view);
    	        	boardView = (ImageView) findViewById(R.id.black_board_view);
    	        	// On API 11 to 15 the board is made fully transparent and is not animated; on
    	        	// API 16 and above it fades in instead.
    	        	boardView.setAlpha(0);
    	        	ObjectAnimator fade_in_anim = ObjectAnimator.ofFloat(lucasView ,"alpha",0.0f,1.0f).setDuration(KonamiSplashActivity.SPLASH_ANIM_TIME);
    	        	ObjectAnimator splash_anim = ObjectAnimator.ofFloat(lucasView ,"alpha",1.0f,1.0f).setDuration(KonamiSplashActivity.SPLASH_SHOW_TIME);
    	        	ObjectAnimator fade_out_anim = ObjectAnimator.ofFloat(lucasView ,"alpha",1.0f,0.0f).setDuration(KonamiSplashActivity.SPLASH_ANIM_TIME);
    	        	fade_out_anim.addListener(new Animator.AnimatorListener() {
    					@Override
    					public void onAnimationCancel(Animator animation) {
    					}
    					@Override
    					public void onAnimationEnd(Animator animation) {
    	                	if (hdl != null) {
    	                		hdl.post(splashHandler);
    	                	}
    					}
    					@Override
    					public void onAnimationRepeat(Animator animation) {
    					}
    					@Override
    					public void onAnimationStart(Animator animation) {
    					}
    	        	});

    	        	AnimatorSet splash_set_anim = new AnimatorSet();
    	        	splash_set_anim.play(splash_anim).before(fade_out_anim).after(fade_in_anim);
    	        	splash_set_anim.start();
    	        } else if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN) {
    	        	lucasView = (ImageView) findViewById(R.id.lucas_splash_view);
    	        	boardView = (ImageView) findViewById(R.id.black_board_view);
    	        	// 時間指定・・・・0,500,1000,500
    	        	AlphaAnimation fade_in_an = new AlphaAnimation(0.0f,1.0f);
    	        	fade_in_an.setInterpolator(new AccelerateInterpolator());
    	        	fade_in_an.setDuration(KonamiSplashActivity.SPLASH_ANIM_TIME);

    	        	AlphaAnimation splash_an = new AlphaAnimation(1.0f,1.0f);
    	        	splash_an.setInterpolator(new AccelerateInterpolator());
    	        	splash_an.setDuration(KonamiSplashActivity.SPLASH_SHOW_TIME);
    	        	splash_an.setStartOffset(KonamiSplashActivity.SPLASH_ANIM_TIME);

    	        	AlphaAnimation fade_out_an = new AlphaAnimation(1.0f,0.0f);
    	        	fade_out_an.setInterpolator(new AccelerateInterpolator());
    	        	fade_out_an.setDuration(KonamiSplashActivity.SPLASH_ANIM_TIME);
    	        	fade_out_an.setStartOffset(KonamiSplashActivity.SPLASH_ANIM_TIME+KonamiSplashActivity.SPLASH_SHOW_TIME);

    	        	AnimationSet an_set = new AnimationSet(false);
    	        	an_set.setFillEnabled(true);
    	        	an_set.setFillAfter(true);
    	        	an_set.addAnimation(fade_in_an);
    	        	an_set.addAnimation(splash_an);
    	        	an_set.addAnimation(fade_out_an);
    	        	lucasView.startAnimation(an_set);

    	        	// The board fades in from 1500 ms to 2000 ms, the same window in which the
    	        	// logo fades out.
    	        	AlphaAnimation board_out_an = new AlphaAnimation(0.0f,1.0f);
    	        	board_out_an.setInterpolator(new AccelerateInterpolator());
    	        	board_out_an.setDuration(KonamiSplashActivity.SPLASH_ANIM_TIME);
    	        	board_out_an.setStartOffset(KonamiSplashActivity.SPLASH_ANIM_TIME+KonamiSplashActivity.SPLASH_SHOW_TIME);

    	        	AnimationSet board_set = new AnimationSet(false);
    	        	board_set.setFillEnabled(true);
    	        	board_set.setFillAfter(true);
    	        	board_set.addAnimation(board_out_an);
    	        	boardView.startAnimation(board_set);
    	    		//移動
    	        	if (hdl != null) {
    	        		// Both runnables wait 2000 ms, when the logo and board animations end;
    	        		// bgHandler is posted first.
    	        		hdl.postDelayed(bgHandler, KonamiSplashActivity.SPLASH_ANIM_TIME*2+KonamiSplashActivity.SPLASH_SHOW_TIME);
    	        		hdl.postDelayed(splashHandler, KonamiSplashActivity.SPLASH_ANIM_TIME*2+KonamiSplashActivity.SPLASH_SHOW_TIME);
    	        	}
    	        } else {
    	    		//移動
    	        	if (hdl != null) {
    	        		// Below API 11 the second layout is only shown, and the title screen
    	        		// follows after 2000 ms.
    	        		hdl.postDelayed(splashHandler, KonamiSplashActivity.SPLASH_ANIM_TIME*2+KonamiSplashActivity.SPLASH_SHOW_TIME);
    	        	}
        	    }
        	}
		}
    };

    /**
     * Last step: opens TitleActivity, releases the API 11 to 15 bitmaps and finishes. If it is
     * skipped while paused, onResume re-runs the chain from lucasWaitHandler, which shows the
     * second logo again.
     */
    private Runnable splashHandler = new Runnable() {
        @Override
        public void run() {
    		if (b_pause == false) {
    	        Intent i = new Intent(getApplication(), TitleActivity.class);
    	        i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    	        startActivity(i);
    	        clear_resource();
    	        finish();
    		}
        }
    };

    /**
     * Handler created on the main thread and shared by every splash step. Null means paused or not
     * yet started, and each post checks for it first.
     */
    Handler hdl = null;

}
