/*
 * Makes the GCM library start jp.obririx.gcm.GCMIntentService, the subclass in this package,
 * instead of its default service.
 */
package jp.obririx.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * GCMの受信を本プラグインのGCMIntentServiceへ渡す.
 */
public class GCMReceiver extends GCMBroadcastReceiver
{
	@Override
	protected String getGCMIntentServiceClassName(Context context)
	{
		return GCMIntentService.class.getName();
	}
}
