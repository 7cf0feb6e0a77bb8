/*
 * Acts as a launch step that records how the app was opened and then starts the launch activity of
 * another package. For a VIEW intent with the custom scheme, it stores a decoded, trimmed form of
 * the URI and any ADXID value in SystemData. In every other case the stored initial URL is left
 * empty. A static handler then makes the jump on a later message.
 */
package com.obririx.sys;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import java.net.URLDecoder;

import jp.obririx.swfc.Logger;
import jp.obririx.sysdata.SystemData;

public class InitializeActivity extends Activity {
	private static SystemData m_system = null;
	/**
	 * Static so the static handler can reach it; cleared only after the next activity starts.
	 */
	private static Activity m_initializeActivity = null;

	/**
	 * Activity 移動
	 */
	private static Handler m_moveActivityHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// If the launch intent is null or starting it throws, the error is logged and this
			// activity stays open.
			if(m_initializeActivity != null){
				Intent intent = m_initializeActivity.getPackageManager().getLaunchIntentForPackage("jp.obririx.swfc");
				try{
					m_initializeActivity.startActivity(intent);
					m_initializeActivity.finish();
					m_initializeActivity = null;
				}catch(Exception e){
					Logger.d("App not found.");
				}
			}
		}
	};

	/**
	 * 戻るキー無効化
	 */
    @Override
    public void onBackPressed() {
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_system = SystemData.getInstance();
		
		Intent intent = getIntent();
		String action = intent.getAction();
		// Reset first, so a launch without a matching URI never keeps an older value.
		m_system.setInitializeUrl("");
		//URLスキーム起動
		if(Intent.ACTION_VIEW.equals(action)){
			Uri uri = intent.getData();
			String scheme = uri != null ? uri.getScheme() : "";
			if( uri != null && scheme.equals("jp.obririx.swfc") ){
				String urlscheme = uri.toString();
				// URIs longer than 512 characters are skipped entirely, ADXID included.
				if (urlscheme.length() <= 512) {
					try {
						urlscheme = URLDecoder.decode(urlscheme, "UTF-8");
					} catch (Exception e) {
					}
					int idx = urlscheme.indexOf("start/");
					// Keeps what follows the first "start/" and turns slashes into &, e.g.
					// "...start/a=1/b=2" gives "a=1&b=2"; with no "start/", the result is empty.
					urlscheme = idx < 0 ? "" : urlscheme.substring(idx+6).replace("/", "&");
					m_system.setInitializeUrl(urlscheme);
					
					// Read from the original URI, not from the decoded string.
					String adxid = uri.getQueryParameter("ADXID");
					if( adxid != null && adxid.length() > 0){
						m_system.setAdxId(adxid);
					}
				}
			}
		}
		

		m_initializeActivity = this;
		// The switch runs from a message posted 10 ms later, after onCreate has returned.
		m_moveActivityHandler.sendEmptyMessageDelayed(0, 10);
	}
}
