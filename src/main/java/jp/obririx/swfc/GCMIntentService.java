/*
 * Receives push messages through the GCM client library and shows them as status-bar notifications
 * that open MainActivity. pushRegist checks the device and manifest and returns any stored
 * registration id, or starts registration if there is none; onRegistered forwards the id by
 * broadcast. onMessage reads the message text, ticker, title and sound and vibrate switches from
 * the intent extras, filling in defaults. showNotification builds the notification with
 * Notification.Builder when that class exists and with the older constructor otherwise. The
 * manager last used is kept so hideNotification can cancel every notification.
 */
package jp.obririx.swfc;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

/**
 * IntentService responsible for handling GCM messages.
 */
public class GCMIntentService extends GCMBaseIntentService {

	private static final String SENDER_ID = "YOUR_GCM_SENDER_ID";		// ここのIDを変更する必要がある。

	private static GCMIntentService instance = null;

    public GCMIntentService() {
        super(SENDER_ID);
    }

    /**
     * Returns "" when no id is stored yet or any step throws; register works asynchronously, so
     * the id read straight after it may still be empty and arrives later through onRegistered.
     */
    public static String pushRegist(Activity activity) {
    	String regId = "";
		try {
			Logger.w("GCM(PUSH) start " + SENDER_ID);
	    	GCMRegistrar.checkDevice(activity);
	    	GCMRegistrar.checkManifest(activity);
	    	regId = GCMRegistrar.getRegistrationId(activity);

	    	if (regId.equals("")) {
	    		GCMRegistrar.register(activity, SENDER_ID);
				regId = GCMRegistrar.getRegistrationId(activity);
	    		Logger.w("GCM(PUSH) regId : " + regId);
	    	} else {
	    		Logger.w("GCM(PUSH) regId : already registered. " + regId);
	    	}
	    } catch (Exception e) {
	    	Logger.e("GCM(PUSH) Exception : " + e.getMessage());
	    }
	    return regId;
    }

    @Override
    public void onRegistered(Context context, String registrationId) {
		Logger.w(registrationId);

		displayMessage(context, registrationId);
    }

    @Override
    protected void onUnregistered(Context context, String registrationId) {
		Logger.w(registrationId);
    }

	/**
	 * Created on first call and reused after that.
	 */
	public static final GCMIntentService getInstance() {
		if(instance == null) {
			instance = new GCMIntentService();
		}
		return instance;
	}

    @Override
    public void onError(Context context, String errorId) {
		Logger.w(errorId);
    }

	@Override
	protected boolean onRecoverableError(Context context, String errorId) {
		Logger.w(errorId);

		return super.onRecoverableError(context, errorId);
	}

    @Override
    protected void onMessage(Context context, Intent intent) {
    	String message = intent.getStringExtra("message");
		Logger.w(message);

	    String ticker = intent.getStringExtra("ticker");
		// A missing or empty ticker or title falls back to fixed text.
		if (ticker==null || ticker.equals("")) ticker = "Force Collection";
		String title = intent.getStringExtra("title");
		if (title==null || title.equals("")) title = "Force Collection Notice";
		String se = intent.getStringExtra("se");
		boolean b_se = true;
		// Sound and vibration stay on unless the extra is exactly "0"; an absent extra or any
		// other value keeps them on.
		if (se!=null && se.equals("0")) b_se = false;
		String vibrate = intent.getStringExtra("vibrate");
		boolean b_vibrate = true;
		if (vibrate!=null && vibrate.equals("0")) b_vibrate = false;

		showNotification(context, ticker, title, message, b_se, b_vibrate);
    }

    /**
     * 通知表示<BR>
     * Notification.Builderに対応してれば新しい方式で表示
     * 対応してない場合は、古い方式で表示
     */
    public static void showNotification(Context context, String ticker, String title, String message, boolean se, boolean vibrate){

        int smallIcon;
        Bitmap largeIconBitmap;
        Notification notification;
        smallIcon = R.drawable.ic_launcher24;

        Intent intent = new Intent(context, MainActivity.class);
        // Request code 0 and no flags; tapping the notification opens MainActivity.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);

        // Notification.Builderに対応しているかチェック
    	try {
    		// Looks the Builder class up by name, so platforms without it take the catch branch.
    		Class.forName("android.app.Notification$Builder");

    		// notification情報
    		largeIconBitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_launcher);

    		// vibration, soundフラグ設定
    		int effect_flag = Notification.DEFAULT_LIGHTS;
    		// Lights are always set; sound and vibration are added by bit-or only when asked for.
    		if (se) effect_flag |= Notification.DEFAULT_SOUND;
    		if (vibrate) effect_flag |= Notification.DEFAULT_VIBRATE;

    	    // notification生成
    	    Notification.Builder notiBuilder = new Notification.Builder(context);
    	    // Auto-cancel removes the notification once tapped; build() needs Jelly Bean, so below
    	    // it the NoSuchMethodError falls back to getNotification.
    	    notiBuilder.setContentIntent(contentIntent)
    			.setSmallIcon(smallIcon)
    	        .setLargeIcon(largeIconBitmap)
    			.setTicker(ticker)
    			.setWhen(System.currentTimeMillis())
    			.setAutoCancel(true)
    			.setContentTitle(title)
    			.setContentText(message)
    			.setDefaults(effect_flag); // vibration, ring

    	    // notifiaction生成
    	    try {
    	    	// JellyBean
    	    	notification = notiBuilder.build();
    	    } catch (NoSuchMethodError e) {
    	    	// JellyBean未満
    	    	notification = notiBuilder.getNotification();
    	    }
    		
    	} catch (ClassNotFoundException e) {
    		// 今まで通り表示
    		notification = new Notification(R.drawable.ic_launcher24, ticker, System.currentTimeMillis());
    		notification.contentIntent = contentIntent;
    		notification.extras.putCharSequence(Notification.EXTRA_TITLE, title);
    		notification.extras.putCharSequence(Notification.EXTRA_TEXT, message);
    	}

    	NotificationManager notificationManager =
    			(NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    	// The app_name resource id serves as the notification id, so each new message replaces the
    	// previous one rather than stacking.
    	notificationManager.notify(R.string.app_name, notification);
    	// Kept so hideNotification can cancel later.
    	m_notificationManager = notificationManager;
    }

	private static NotificationManager m_notificationManager = null;
	/**
	 * cancelAll clears every notification this app posted, not only the latest; nothing happens if
	 * none was shown in this process.
	 */
	public void hideNotification(){
        Logger.w("start");

		if(m_notificationManager != null){
            Logger.w("cancelAll");
			m_notificationManager.cancelAll();
		}
	}

    private void displayMessage(Context context, String message) {
    	Intent intent = new Intent("jp.obririx.swfc.DISPLAY_MESSAGE");
    	// The id travels under the extra key "hoge" in a broadcast to the DISPLAY_MESSAGE action.
    	intent.putExtra("hoge", message);
    	context.sendBroadcast(intent);
    }
}
