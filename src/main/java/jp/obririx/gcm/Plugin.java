/*
 * Exposes push-notification registration and local notification scheduling to a Unity game through
 * one lazily created instance and static wrappers that forward to it. The constructor captures
 * UnityPlayer.currentActivity into static fields, so the first call must come after the Unity
 * activity exists. register saves the sender ID in shared static state and starts
 * RegistrationIntentService, which later writes the token into m_tokenId for getRegistrationId to
 * read. The callBack helpers pack results as JSON and send them to the Unity game object named
 * through setGameObject.
 */
package jp.obririx.gcm;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import jp.obririx.notifications.LocalNotificationReceiver;
import jp.obririx.swfc.Logger;

import org.json.JSONObject;

public class Plugin
{
	/**
	 * Throws NullPointerException if no Unity activity is current yet, since getPackageName is
	 * called on it.
	 */
	private Plugin()
	{
		m_activity = UnityPlayer.currentActivity;
		m_packageName = m_activity.getPackageName();
	}
	
	public static Plugin getInstance()
	{
		if(m_instance == null)
		{
			m_instance = new Plugin();
		}
		
		return m_instance;
	}
	
	/**
	 * GCMRegistrar throws when the device lacks GCM support or the manifest lacks the required
	 * entries, so each method that calls this stops there instead of delegating.
	 */
	public void checkGcmState(Activity context)
	{
		GCMRegistrar.checkDevice(context);
		GCMRegistrar.checkManifest(context);
	}
	
	// Debugモードの設定.
	public void setDebugMode(boolean debug)
	{
		Logger.setDebugMode(debug);
	}
	
	// デフォルトのティッカー文字列を指定(Notification.Builder.setTicker()相当).
	public void setDefaultTicker(String defaultTicker)
	{
		GCMIntentService.setDefaultTicker(defaultTicker);
	}
	
	// デフォルトのタイトル文字列を指定(Notification.Builder.setContentTitle()相当).
	public void setDefaultTitle(String defaultTitle)
	{
		GCMIntentService.setDefaultTitle(defaultTitle);
	}

	/**
	 * The sender ID must be stored before the service starts, because RegistrationIntentService
	 * reads m_senderId when it requests the token.
	 */
	public void register(String senderId)
	{
		// senderIdをセット.
		m_senderId = senderId;
		// 登録用Serviceを起動し、トークンを取得する.
        checkGcmState(m_activity);
        // startService returns at once; the token request runs later on the service's worker
        // thread.
        Intent intent = new Intent(m_activity, RegistrationIntentService.class);
        m_activity.startService(intent);
	}
	
	public void unregister()
	{
		checkGcmState(m_activity);
		GCMRegistrar.unregister(m_activity);
	}
	
	public boolean isRegistered()
	{
		checkGcmState(m_activity);
		return GCMRegistrar.isRegistered(m_activity);
	}
	
	public String getRegistrationId()
	{
		checkGcmState(m_activity);
		return m_tokenId;
	}
	
	public void setRegisteredOnServer(boolean flag)
	{
		checkGcmState(m_activity);
		GCMRegistrar.setRegisteredOnServer(m_activity, flag);
	}
	
	public boolean isRegisteredOnServer()
	{
		checkGcmState(m_activity);
		return GCMRegistrar.isRegisteredOnServer(m_activity);
	}
	
	/**
	 * GCMRegistrar uses this lifespan, in milliseconds, to decide when the on-server flag read by
	 * isRegisteredOnServer has expired.
	 */
	public void setRegisterOnServerLifespan(long lifespan)
	{
		checkGcmState(m_activity);
		GCMRegistrar.setRegisterOnServerLifespan(m_activity, lifespan);
	}
	
	public long getRegisterOnServerLifespan()
	{
		checkGcmState(m_activity);
		return GCMRegistrar.getRegisterOnServerLifespan(m_activity);
	}
	
	// ローカルPush予約を追加する
	public void localPushRegist(int id, int sec, String ticker, String title, String message )
	{
		LocalNotificationReceiver.wait(m_activity, id, sec, ticker, title, message);
	}
	
	// ローカルPush予約を削除する(指定したIDの削除)
	public void localPushRemove( int messageId )
	{
		LocalNotificationReceiver.remove(m_activity, messageId);
	}
	
	// ローカルPush予約を全削除する
	public void localPushRemoveAll()
	{
		LocalNotificationReceiver.removeAll(m_activity);
	}
	
	// コールバック名のGameObject.
	public void setGameObject(String goName)
	{
		// callBack reads this static name on each call, so a change takes effect from the next
		// message.
		m_gameObject = goName;		
	}
	
	// SenderId.
	public String getSenderId()
	{
		checkGcmState(m_activity);
		return m_senderId;
	}
	
	//== 全てstatic化 ==//
	// Debugモードの設定.
	public static void SetDebugMode(boolean debug)
	{
		// Each static wrapper goes through getInstance, so whichever one Unity calls first creates
		// the instance and captures the current activity.
		getInstance().setDebugMode(debug);
	}
	
	// デフォルトのティッカー文字列を指定(Notification.Builder.setTicker()相当).
	public static void SetDefaultTicker(String defaultTicker)
	{
		getInstance().setDefaultTicker(defaultTicker);
	}
	
	// デフォルトのタイトル文字列を指定(Notification.Builder.setContentTitle()相当).
	public static void SetDefaultTitle(String defaultTitle)
	{
		getInstance().setDefaultTitle(defaultTitle);
	}
	
	public static void Register(String senderId)
	{
		getInstance().register(senderId);
	}
	
	public static void Unregister()
	{
		getInstance().unregister();
	}
	
	public static boolean IsRegistered()
	{
		return getInstance().isRegistered();
	}

	public static String GetRegistrationId()
	{
		return getInstance().getRegistrationId();
	}
	
	public static void SetRegisteredOnServer(boolean flag)
	{
		getInstance().setRegisteredOnServer(flag);
	}
	
	public static boolean IsRegisteredOnServer()
	{
		return getInstance().isRegisteredOnServer();
	}
	
	public static void SetRegisterOnServerLifespan(long lifespan)
	{
		getInstance().setRegisterOnServerLifespan(lifespan);
	}
	
	public static long GetRegisterOnServerLifespan()
	{
		return getInstance().getRegisterOnServerLifespan();
	}
	
	public static void LocalPushRegist(int id, int sec, String ticker, String title, String message)
	{
		getInstance().localPushRegist(id, sec, ticker, title, message);
	}
		
	public static void LocalPushRemove(int messageId)
	{
		getInstance().localPushRemove(messageId);
	}
			
	public static void LocalPushRemoveAll()
	{
		getInstance().localPushRemoveAll();
	}
	
	public static void SetGameObject(String goName)
	{
		getInstance().setGameObject(goName);
	}
	
	// コールバック用関数.
	public static void callBack(String str)
	{
		// Unity側にコールバック.
		if(UnityPlayer.currentActivity != null){
			// Messages are dropped silently while there is no Unity activity or target name;
			// otherwise Unity invokes CallBack on that game object with str.
			if(m_gameObject != null){
				UnityPlayer.UnitySendMessage(m_gameObject, "CallBack", str);
			}
		}
	}
		
	/**
	 * Packs the values into one JSON object under the keys function, return and result, e.g.
	 * ("Register", 0, "abc") sends return 0 and result "abc"; if put throws, the error is logged
	 * and the partial object is still sent.
	 */
	public static void callBack ( String function, int returnCode, String result )
	{
		JSONObject jsonItem = new JSONObject();
		
		// JSON生成.
		try {
			jsonItem.put("function", function);
			jsonItem.put("return", returnCode);
			jsonItem.put("result", result);
		} catch (Exception e) {
			Logger.e("JSON Error.");
		}

		callBack(jsonItem.toString());
	}
	
	public static void callBackMessage( String function, int returnCode, String title, String message )
	{
		// result is serialized to a string before being stored, so the Unity side must parse the
		// result field again to get title and message.
		JSONObject jsonItem = new JSONObject();
		JSONObject result   = new JSONObject();
		
		try {
			result.put("title", title);
			result.put("message", message);
			jsonItem.put("function", function);
			jsonItem.put("return", returnCode);
			jsonItem.put("result", result.toString());
		} catch( Exception e ) {
			Logger.e("JSON Error.");
		}
		
		callBack( jsonItem.toString() );
	}

	private static Plugin m_instance = null;
	private static String m_gameObject = ""; // コールバック名.
	/**
	 * Written by RegistrationIntentService on its worker thread (volatile, so the Unity thread
	 * sees it once written); a read here may come before the token exists.
	 */
	public static volatile String m_tokenId;   // Registration ID. 最も肝なデータ. 
	public static String m_senderId = ""; // Sender ID. 
	
	/**
	 * Set by the constructor and used as the context for every GCMRegistrar and local notification
	 * call.
	 */
	public static Activity m_activity = null;	
	public static String m_packageName = "";
}
