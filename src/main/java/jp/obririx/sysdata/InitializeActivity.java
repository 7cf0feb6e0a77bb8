/*
 * Captures deep-link data into SystemData, then hands off to the app's launcher activity. onCreate
 * clears the initialize URL and parses an ACTION_VIEW URI whose scheme equals the package name. It
 * then posts a short delayed message, and the handler starts the launch intent and finishes this
 * activity.
 */
package jp.obririx.sysdata;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.URLDecoder;

public class InitializeActivity extends Activity {
	/** 起動後に終了させるActivityの参照 */
	private static Activity sInitializeActivity = null;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		String action = intent.getAction();
		
		SystemData.getInstance().setInitializeUrl("");
		
		// DeepLink カスタムURL
		if (Intent.ACTION_VIEW.equals(action)) {
			Uri uri = intent.getData();
			String scheme = (uri!=null)?uri.getScheme():"";
			if (uri != null) {
				// SCHEMEチェック
				if( scheme.equals( getPackageName() ) ) {
					String data = uri.toString();
					// URIs longer than 512 characters skip the start/ parsing but are still passed
					// to setAFReEngagementParam.
					if( data.length()<=512 ) {
						try{data = URLDecoder.decode( data, "UTF-8" );}catch(Exception e){}
						int p = data.indexOf("start/");
						// Everything after start/ becomes the URL, with slashes turned into
						// ampersands. For example, ...start/a=1/b=2 gives a=1&b=2, and a URI
						// without start/ gives "".
						data = p < 0 ? "" : data.substring( p+6 ).replace("/", "&");
						SystemData.getInstance().setInitializeUrl( data );
					}
					SystemData.getInstance().setAFReEngagementParam(uri.toString());
				}
			}
		}
		
		sInitializeActivity = this;
		mMoveActivityHandler.sendEmptyMessageDelayed(0, 1 * 10);
	}

	@Override
	public void onBackPressed() {
		// backボタンを無効にする
	}

	private Handler mMoveActivityHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// The static reference is cleared after a successful start, so a repeated message does
			// nothing.
			if (sInitializeActivity != null) {
				PackageManager pm = sInitializeActivity.getPackageManager();
				Intent intent = pm.getLaunchIntentForPackage(sInitializeActivity.getPackageName());
				try {
					sInitializeActivity.startActivity(intent);
					sInitializeActivity.finish();
					sInitializeActivity = null;
				} catch (Exception e) {
				}
			}
		}
	};

}
