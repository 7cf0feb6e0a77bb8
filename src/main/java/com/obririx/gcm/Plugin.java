package com.obririx.gcm;

import android.app.Activity;

import com.google.android.gcm.GCMRegistrar;
import com.unity3d.player.UnityPlayer;

import jp.obririx.swfc.Logger;

import org.json.JSONObject;

/**
 * NOTE:
    Besides calling this to register to GCM
    Server must be configured to use gcm and tell this device what gcm server to connect.
 */
public class Plugin {
    //	インスタンス生成
    private static Plugin m_instance = null;

    //	ゲームオブジェクト名(Unity用)
    private static String m_gameObject = "";
	
    //	利用ActivityのContextを持つ
    private Activity m_activity = null;
    /**
     * Static and held only in memory. It stays at its initial value until register() runs.
     */
    private static String m_senderId = "";
	
	/**
	 * The activity is captured once, when the singleton is first built. Later changes to
	 * UnityPlayer.currentActivity are not picked up, and a null captured here stays null.
	 */
	private Plugin( ) {
        m_activity = UnityPlayer.currentActivity;
    }

    /**
     * Created lazily on first use. Every static wrapper below goes through here.
     */
    public static Plugin getInstance( ) {
        if (m_instance == null) {
            m_instance = new Plugin( );
        }
        return m_instance;
    }

    /**
     * Perform all required checks on the Android Manifest
     * to see if this application is properly configured to
     * receive push notifications.
     *
     * @param activity The current activity.
     */
    public void checkGcmState(Activity activity) {
        // Will check if this device can support GCM.
        GCMRegistrar.checkDevice(activity);
        // Will check if the current application's manifest
        // Has been configured correctly.
        GCMRegistrar.checkManifest(activity);
    }

    /**
     * Set logcat debug mode.
     *
     * @param mode To turn the debug on or off.
     */
    public void setDebugMode(boolean mode) {
        Logger.setDebugMode(mode);
    }
	
    /**
     *	ドロワーに表示させる際のティッカー設定
     *	@param ticker String
     *  @return void
     */
    public void setDefaultTicker(String ticker)
    {
        GCMIntentService.setDefaultTicker(ticker);
    }

    /**
     *	ドロワーに表示させる際のタイトル設定
     *	@param title String
     *  @return void
     */
    public void setDefaultTitle(String title)
    {
        GCMIntentService.setDefaultTitle(title);
    }
    /**
     * Calling this method will register this device to be able
     * to receive push notifications using Google’s GCM service.
     *
     * @param senderId The sender identifier (Application Scope).
     */
    public void register(String senderId) {
        // Stored before registering so that GCMIntentService.getSenderIds can read it when GCM
        // asks for sender ids.
        m_senderId = senderId;
        // checkDevice and checkManifest throw when the device or the manifest is not set up for
        // GCM, so registration stops here in that case.
        checkGcmState(m_activity);
        GCMRegistrar.register(m_activity, m_senderId);
    }

    /**
     * Calling this method will un register this device from
     * Google’s GCM service.  You can still receive notifications for a
     * period of time while the GCM un registers the device from their service.
     */
    public void unregister( ) {
        checkGcmState(m_activity);
        GCMRegistrar.unregister(m_activity);
    }

    /**
     * Get if this device is registered with GCM.
     *
     * @return true if this device is registered with GCM.
     */
    public boolean isRegistered( ) {
        // Every GCMRegistrar query is preceded by the same checks, so these getters throw rather
        // than return on an unsupported setup.
        checkGcmState(m_activity);
        return GCMRegistrar.isRegistered(m_activity);
    }

    /**
     * Get the current "devices" registration id from GCM.
     *
     * @return string containing the registration id.
     */
    public String getRegistrationId( ) {
        checkGcmState(m_activity);
        return GCMRegistrar.getRegistrationId(m_activity);
    }

    /**
     * Define if this device has been registered with the servers
     * Of this application.
     * Setting this true does NOT send or register this device with a server!
     * GCMRegistrar.setRegisteredOnServer does not connect you to gcm server.
     * 'SetRegisteredOnServer' is used to set whether or not this device has been
     * registered or unregistered from your server successfully.
     * After this 'IsRegisteredOnServer' will return true or false.
     *
     * @param isRegistered
     */
    public void setRegisteredOnServer(boolean isRegistered) {
        checkGcmState(m_activity);
        GCMRegistrar.setRegisteredOnServer(m_activity, isRegistered);
    }

    /**
     * Get if this device is registered with this app's server.
     *
     * @return  true if this device is successfully registered with this app's server.
     */
    public boolean isRegisteredOnServer( ) {
        checkGcmState(m_activity);
        return GCMRegistrar.isRegisteredOnServer(m_activity);
    }

    /**
     * Set the lifespan of time between resubmissions of your Ids to the server.
     *
     * @param lifespan time in milliseconds.
     */
    public void setRegisterOnServerLifespan(long lifespan) {
        checkGcmState(m_activity);
        GCMRegistrar.setRegisterOnServerLifespan(m_activity, lifespan);
    }

    /**
     * Get the lifespan amount of time to wait before resubmitting the Ids to the server.
     *
     * @return time in milliseconds.
     */
    public long getRegisterOnServerLifespan( ) {
        checkGcmState(m_activity);
        return GCMRegistrar.getRegisterOnServerLifespan(m_activity);
    }

    /**
     * Regist to a local push.
     *
     * @param id      
     * @param sec     
     * @param message The push message.
     */
    public void localPushRegist(int id, int sec, String message) {
        // sec counts from now; for example, 3600 schedules the alert one hour later. Reusing an id
        // replaces the earlier alert.
        LocalNotifier.pushWait(m_activity, id, sec, message);
    }

    /**
     * Dismisses the pushed notification who's id matches @param id.
     *
     * @param id
     */
    public void localPushRemove(int id) {
        // Cancels only the pending alarm for id. A notification already shown stays in the drawer.
        LocalNotifier.pushRemove(m_activity, id);
    }

    /**
     * Dismisses all pushed notification.
     */
    public void localPushRemoveAll( ) {
        LocalNotifier.pushRemoveAll(m_activity);
    }

    /**
     *	ゲームオブジェクト設定(Unity用)
     *	@param gameObject String
     *  @return void
     */
    public void setGameObject(String gameObject)
    {
        m_gameObject = gameObject;
    }
	
	    /**
     * Get the sender id.
     *
     * @return The sender id.
     */
    public String getSenderId( ) {
        // GCMIntentService.getSenderIds calls this, also in a process with no Unity activity,
        // where the checks are left out. A failed check surfaces there as an exception.
        if (m_activity != null) checkGcmState(m_activity);
        return m_senderId;
    }

    /**
     * The static forms forward to the singleton so callers need no instance.
     */
    public static void SetDebugMode(boolean mode) {
        getInstance().setDebugMode(mode);
    }

    /**
     * ドロワーに表示させる際のティッカー設定
	 * @param ticker
	 */
    public static void SetDefaultTicker(String ticker) {
        getInstance().setDefaultTicker(ticker);
    }
	
	    /**
     * ドロワーに表示させる際のタイトル設定
	 * @param title
	 */
    public static void SetDefaultTitle(String title) {
        getInstance().setDefaultTitle(title);
    }
	
    public static void Register(String senderId) {
        getInstance().register(senderId);
    }

    public static void Unregister( ) {
        getInstance().unregister( );
    }

    public static boolean IsRegistered( ) {
        return getInstance().isRegistered( );
    }

    public static String GetRegistrationId( ) {
        return getInstance().getRegistrationId( );
    }

    public static void SetRegisteredOnServer(boolean isRegistered) {
        getInstance().setRegisteredOnServer(isRegistered);
    }

    public static boolean IsRegisteredOnServer( ) {
        return getInstance().isRegisteredOnServer( );
    }

    public static void SetRegisterOnServerLifespan(long lifespan) {
        getInstance().setRegisterOnServerLifespan(lifespan);
    }

    public static long GetRegisterOnServerLifespan( ) {
        return getInstance().getRegisterOnServerLifespan( );
    }
	
    /**
     * Regist to a local push.
     *
     * @param id      
     * @param sec     
     * @param message The push message.
     */
    public static void LocalPushRegist(int id, int sec, String message) {
        getInstance().localPushRegist(id, sec, message);
    }

    /**
     * Dismisses the pushed notification who's id matches @param id.
     *
     * @param id
     */
    public static void LocalPushRemove(int id) {
        getInstance().localPushRemove(id);
    }

    /**
     * Dismisses all pushed notification.
     */
    public static void LocalPushRemoveAll( ) {
        getInstance().localPushRemoveAll( );
    }

    /**
     *	ゲームオブジェクト設定
     *	@param gameObject String
     *  @return void
     */
    public static void SetGameObject(String gameObject)
    {
        getInstance().setGameObject(gameObject);
    }

    /**
     *	ゲーム側にcallBack実行
     *	@param code String
     *  @return void
     */
    public static void callBack(String code)
    {
        // Nothing is sent when no Unity activity is current, and the call returns silently.
        if(UnityPlayer.currentActivity != null){
            if(m_gameObject != null) UnityPlayer.UnitySendMessage(m_gameObject, "CallBack", code);
        }
    }

    /**
     *	ゲーム側にcallBack実行
     *	@param funcName String
     *	@param returnCode int
     *	@param resultCode String
     *  @return void
     */
    public static void callBack(String funcName, int returnCode, String resultCode)
    {
        // Builds, for example, {"function":"Push","return":0,"result":"OK"}. If a put fails, the
        // partly filled object is still sent.
        JSONObject jsonItem = new JSONObject();

        try{
            jsonItem.put("function", funcName);
            jsonItem.put("return", returnCode);
            jsonItem.put("result", resultCode);
        } catch (Exception e) {
            Logger.e("JSON Error.");
        }

        callBack(jsonItem.toString());
    }

    /**
     *	ゲーム側にCallBack実行(Messageタイプ)
     *	@param funcName String
     *	@param returnCode int
     *	@param title String
     *	@param msg String
     *	@return none
     */
    public static void callBackMessage(String funcName, int returnCode, String title, String msg)
    {
        // result holds the inner object as a string, so the receiver parses twice. Title "A" and
        // msg "B" give
        // {"function":"Push","return":0,"result":"{\"title\":\"A\",\"message\":\"B\"}"}.
        JSONObject jsonRoot = new JSONObject();
        JSONObject jsonMessage = new JSONObject();
        
        try {
            jsonMessage.put("title", title);
            // A null msg removes the "message" key rather than storing null.
            jsonMessage.put("message", msg);
            
            jsonRoot.put("function", funcName);
            jsonRoot.put("return", returnCode);
            jsonRoot.put("result", jsonMessage.toString());
        }catch (Exception e) {
            Logger.e("JSON Error.");
        }
        
        //	CallBack用実装
        callBack(jsonRoot.toString());
    }
}
