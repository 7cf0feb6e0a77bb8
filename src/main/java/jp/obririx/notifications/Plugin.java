/*
 * Bridges Unity calls to push registration and local notification scheduling through one lazily
 * created instance. The instance keeps the activity that is current when it is first created, and
 * that activity is the Context for every alarm and service call. register stores the sender id
 * before starting PushNotificationRegistrationService, which reads it back and later stores the
 * token. GetTokenID returns an empty string until then.
 */
package jp.obririx.notifications;

import android.app.Activity;
import android.content.Intent;

import com.unity3d.player.UnityPlayer;

public class Plugin {
	private static Plugin sInstance = null;
	
	private String mSenderID = "";
	private String mTokenID = "";
	
	private Activity mActivity = null;

	private Plugin()
	{
		mActivity = UnityPlayer.currentActivity;
	}
	
	public static Plugin getInstance()
	{
		if(sInstance == null) sInstance = new Plugin();
		return sInstance;
	}
	
	public void register( String senderID )
	{
		mSenderID = senderID;
		
		// The sender id must be set before this start, since the service reads it through
		// getSenderID.
		Intent i = new Intent( mActivity, PushNotificationRegistrationService.class );
        mActivity.startService( i );
	}
	
	public void setTokenID( String tokenID )
	{
		mTokenID = tokenID;
	}
	
	public String getTokenID()
	{
		return mTokenID;
	}
	
	public void registerLocalNotification( int id, int sec, String ticker, String title, String message )
	{
		LocalNotificationReceiver.wait(mActivity, id, sec, ticker, title, message);
	}
	
	public void removeLocalNotification( int id )
	{
		LocalNotificationReceiver.remove( mActivity, id );
	}
	
	public void removeAllLocalNotification()
	{
		LocalNotificationReceiver.removeAll( mActivity );
	}
	
	public String getSenderID(){ return mSenderID; }
	
	/** Called by Unity */
	public static void Register(String senderId)
	{
		Plugin.getInstance().register( senderId );
	}
	
	/** Called by Unity */
	public static String GetTokenID(){ return Plugin.getInstance().getTokenID(); }
	
	/** Called by Unity */
	public static void RegisterLocalNotification( int id, int sec, String ticker, String title, String message )
	{
		Plugin.getInstance().registerLocalNotification( id, sec, ticker, title, message );
	}
	
	/** Called by Unity */
	public static void RemoveLocalNotification( int id )
	{
		Plugin.getInstance().removeLocalNotification( id );
	}
	
	/** Called by Unity */
	public static void RemoveAllLocalNotification()
	{
		Plugin.getInstance().removeAllLocalNotification();
	}
}
