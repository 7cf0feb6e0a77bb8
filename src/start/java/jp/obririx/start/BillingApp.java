package jp.obririx.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

/**
 * Makes a billing service the device's billing app, as Google Play is on a phone: the package
 * manager resolves the billing bind action to it in package com.android.vending, and binding that
 * intent reaches the service's binder. The starts install the unpaid stand-in; a test may install
 * its own service in its place.
 */
public class BillingApp {
	public static void install(Class<? extends Service> service) {
		Application app = RuntimeEnvironment.getApplication();
		Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
		ComponentName name = new ComponentName("com.android.vending", service.getName());
		ShadowPackageManager pm = shadowOf(app.getPackageManager());
		pm.addServiceIfNotPresent(name);
		pm.addIntentFilterForService(name, new IntentFilter(bind.getAction()));
		shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, name, Robolectric.setupService(service).onBind(bind));
	}
}
