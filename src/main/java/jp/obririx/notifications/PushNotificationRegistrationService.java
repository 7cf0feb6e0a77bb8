/*
 * Fetches a GCM token for the stored sender id on a background worker and hands it to the Plugin
 * instance.
 */
package jp.obririx.notifications;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

/**
 * Push通知初回登録
 */
public class PushNotificationRegistrationService extends IntentService{
	
    private static String TAG = PushNotificationListenerService.class.getSimpleName();

	public PushNotificationRegistrationService()
	{
        // TAG, taken from PushNotificationListenerService, names the worker thread.
        super(TAG);
    }
	
    @Override
    protected void onHandleIntent( Intent intent )
    {
        try
        {
            InstanceID instanceID = InstanceID.getInstance(this);
            // If getToken throws IOException, setTokenID is skipped and the previous token stays.
            String token = instanceID.getToken( Plugin.getInstance().getSenderID(), "GCM", null);
            Plugin.getInstance().setTokenID( token );
        } catch (IOException e) {}
    }
}
