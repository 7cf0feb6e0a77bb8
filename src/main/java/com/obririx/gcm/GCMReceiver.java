/*
 * Points the GCM library's broadcast receiver at the GCMIntentService class in this package, so
 * pushes are handled there.
 */
package com.obririx.gcm;

import android.content.Context;

import com.google.android.gcm.GCMBroadcastReceiver;

/**
 * GCMの受信を本プラグインのGCMIntentServiceへ渡す
 * (標準の受信は<package>.GCMIntentServiceを起動するため).
 */
public class GCMReceiver extends GCMBroadcastReceiver
{
	@Override
	protected String getGCMIntentServiceClassName(Context context)
	{
		return GCMIntentService.class.getName();
	}
}
