/*
 * Java side of a native sound engine: it loads the library, creates the engine with the bundled
 * sound folder and a downloaded-data folder, and forwards play, stop and volume calls. Sound is on
 * only while five flags hold together: activity resumed, screen on, user present, ringer not
 * silent or vibrate, and not muted. ChangeStates pauses or resumes the engine when that combined
 * value flips, replaying the remembered music file on resume. A broadcast receiver feeds ringer
 * and screen events into those flags, and volumes go to zero whenever the saved sound-off setting
 * is on.
 */
package jp.obririx.swfc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.media.AudioManager;

public class DNSound {
	static{
		System.loadLibrary("dnsound");
	}

	/**
	 * Built on the first RegistActivity and kept across activities until Release clears it; the
	 * filter is reused with it.
	 */
	private static BroadcastReceiver m_receiver = null;
	private static IntentFilter m_filter = null;

	static private Boolean m_isSoundOn = false;
	static private Boolean m_isResume	 = true;
	static private Boolean m_isScreenOn = true;
	static private Boolean m_isPresent = true;
	static private Boolean m_isNoSilent = true;
	static private Boolean m_isNoMute = true;
	static private String m_musicFname = null;

	// オーディオ制御初期化
	protected static void RegistActivity(Activity act) {
		
		// The engine is created only together with the receiver, so later activities just
		// re-register the same receiver; after Release nulls it, the next call creates the engine
		// again.
		if(m_receiver == null){
			act.setVolumeControlStream(AudioManager.STREAM_MUSIC);
	
	   	 	//load sound resource
			String dldatapath = GeneralUtility.getStoragePath() + "/app_assets/android//";
			SoundManagerCreate(act.getResources().getAssets(), "sound", dldatapath);
	
			//隠れるなど
			m_receiver = new BroadcastReceiver()
			{
			    @Override
			    public void onReceive(Context context, Intent intent)
			    {
			        String action = intent.getAction();
			        if( action.equals("android.media.RINGER_MODE_CHANGED" )){
			            // マナーモード・サイレント時は無音に
						if((intent.getIntExtra("android.media.EXTRA_RINGER_MODE", -1) == AudioManager.RINGER_MODE_VIBRATE) || (intent.getIntExtra("android.media.EXTRA_RINGER_MODE", -1) == AudioManager.RINGER_MODE_SILENT)){
			        		DNSound.ChangeNoSilent(false);
			        		DNSound.SetMusicVolume(0.0f);
			        		DNSound.SetSEVolume(0.0f);
			        	}else{
			        		DNSound.ChangeNoSilent(true);
			        		DNSound.SetMusicVolume(SystemData.getBgmVolume());
			        		DNSound.SetSEVolume(SystemData.getSeVolume());
			        	}
					}else if(action.equals("android.intent.action.SCREEN_ON")){
			        	DNSound.ChangeScreenOn(true);
			        }else if(action.equals("android.intent.action.SCREEN_OFF")){
			        	// Screen off also clears presence, so sound stays off after screen on
			        	// until the USER_PRESENT broadcast arrives on unlock.
			        	DNSound.ChangeScreenOn(false);
			        	DNSound.ChangePresent(false);
					}else if(action.equals("android.intent.action.USER_PRESENT")){
			        	DNSound.ChangePresent(true);
			        }
			    }
			};
		    m_filter = new IntentFilter("android.media.RINGER_MODE_CHANGED");
			m_filter.addAction("android.intent.action.SCREEN_ON");
			m_filter.addAction("android.intent.action.SCREEN_OFF");
			m_filter.addAction("android.intent.action.USER_PRESENT");
	    }
		// Registered on every call, even when the receiver already existed.
		act.registerReceiver(m_receiver, m_filter);

		// initialize fixed data.
		SystemData.initialize(act);

		//sound volume
		SetMusicVolume(SystemData.getBgmVolume());
		SetSEVolume(SystemData.getSeVolume());
	}

	protected static void unregistActivity(Activity act){
		if(m_receiver != null){
			try {
				act.unregisterReceiver(m_receiver);
			} catch (IllegalArgumentException exception) {
				Logger.e("unregistActivity : IllegalArgumentException");
			}
			// Integer.MIN_VALUE lets the volume keys follow the default stream again.
			act.setVolumeControlStream(Integer.MIN_VALUE);
		}
	}
	protected static void ChangeStates(){
		// Only a change in the combined value acts, so repeated calls with the same flags do not
		// pause or resume twice.
		if(m_isSoundOn != (m_isResume && m_isScreenOn && m_isPresent && m_isNoSilent && m_isNoMute)){
			m_isSoundOn = (m_isResume && m_isScreenOn && m_isPresent && m_isNoSilent && m_isNoMute);
			if(m_isSoundOn){
				SoundManagerResume();
				if(m_musicFname != null){
					// On resume the remembered music starts again, which is why PlayMusic stores
					// the name even while sound is off.
					SoundManagerPlayMusic(m_musicFname);
				}
			}else{
				SoundManagerPause();
			}
		}
	}
	public static void ChangeScreenOn(Boolean v){
		m_isScreenOn = v;
		ChangeStates();
	}
	public static void ChangePresent(Boolean v){
		m_isPresent = v;
		ChangeStates();
	}
	public static void ChangeResume(Activity act,Boolean v){
		if(v)
			act.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		else
			act.setVolumeControlStream(Integer.MIN_VALUE);
		m_isResume = v;
		ChangeStates();
	}
	public static void ChangeNoSilent(Boolean v){
		m_isNoSilent = v;
		ChangeStates();
	}
	public static void ChangeNoMute(Boolean v){
		m_isNoMute = v;
		ChangeStates();
	}
	public static void PlayMusic(String filename){
		if(m_isSoundOn) SoundManagerPlayMusic(filename);
		// Stored either way, so music asked for while sound is off starts when ChangeStates turns
		// sound on.
		m_musicFname = filename;
	}
	public static void StopMusic(){
		m_musicFname = null;
		SoundManagerStopMusic();
	}
	public static void PlaySE(String filename){
		// Effects asked for while sound is off are dropped, not queued.
		if(m_isSoundOn) SoundManagerPlaySE(filename);
	}
	public static void StopSE(){
		SoundManagerStopSE();
	}
	public static void Release(){
		SoundManagerDelete();
		m_receiver = null;
	}
	public static void SetMusicVolume(float volume) {
		Logger.d(((SystemData.getSoundOff() ? 0.0f : volume)) + " : " + volume);
		// The sound-off setting overrides the given volume with 0; the value passed in is not
		// stored here.
		SoundManagerSetMusicVolume(SystemData.getSoundOff() ? 0.0f : volume);
	}
	public static void SetSEVolume(float volume) {
		Logger.d(((SystemData.getSoundOff() ? 0.0f : volume)) + " : " + volume);
		SoundManagerSetSEVolume(SystemData.getSoundOff() ? 0.0f : volume);
	}

	private static native void SoundManagerCreate(AssetManager mananger, String assetSoundSub, String dldatapath);
	public static native int  SoundManagerIsInitialized();
	public static native void SoundManagerLoadAll();
	public static native int  SoundManagerLoadWaitNum();
	public static native void SoundManagerAddTable(String file);
	private static native void SoundManagerPlaySE(String name);
	private static native void SoundManagerStopSE();
	public  static native void SoundManagerPlayJingle(String name);
	private static native void SoundManagerPlayMusic(String name);
	private static native void SoundManagerStopMusic();
	private static native void SoundManagerDelete();
	public  static native void SoundManagerResume();
	public  static native void SoundManagerPause();
	public  static native void SoundManagerSetMusicVolume(float f);
	public  static native void SoundManagerSetSEVolume(float f);
}
