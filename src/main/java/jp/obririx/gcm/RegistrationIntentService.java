/*
 * Fetches the GCM token on the IntentService worker thread and stores it in Plugin.m_tokenId,
 * using the sender ID that Plugin.register saved before starting this service. On IOException the
 * token stays unset and only a log line is written.
 */
package jp.obririx.gcm;

import android.app.IntentService;
import android.content.Intent;

import com.google.android.gms.iid.InstanceID;

import java.io.IOException;

import jp.obririx.swfc.Logger;

public class RegistrationIntentService extends IntentService{
    private static final String TAG = "Registration Service";
 
    public RegistrationIntentService() {
        super(TAG);
    }
 
    @Override
    protected void onHandleIntent(Intent intent) {
    	try {
            InstanceID instanceID = InstanceID.getInstance(this);
            Plugin.getInstance();
            Plugin.m_tokenId = instanceID.getToken(Plugin.m_senderId,
                    "GCM", null);
        } catch (IOException e) {
            Logger.i("IOException " + e.getMessage());
        }
    }
}
