package jp.obririx.notifications;

import android.content.Intent;

import com.google.android.gms.iid.InstanceIDListenerService;

public  class PushNotificationInstanceIDListenerService extends InstanceIDListenerService
{
    /**
     * Called if InstanceID token is updated; fetches the token again.
     */
    @Override
    public void onTokenRefresh()
    {
        // Runs registration again so the new token replaces the stored one, using the sender ID
        // Plugin currently holds.
        Intent intent = new Intent(this, PushNotificationRegistrationService.class);
        startService( intent );
    }
}
