package jp.obririx.swfc;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Map;

/**
 * Registory class.
 * Singleton wrapper around the app's SharedPreferences.
 */
final class Registory {

    // Preferences storage.
    private static volatile SharedPreferences pref;

    // Singleton.
    private static volatile Registory instance;
    private static final Object syncObject = new Object();

    /**
     * Constructor.
     */
    private Registory(Context context) {
        // Initialize.
        pref = context.getSharedPreferences(SWFCCommon.setting.KEY_APP_PREF, Context.MODE_PRIVATE);
    }

    /**
     * Get instance.
     */
    public final static Registory getInstance(Context context)
    {
        // Double-checked locking: the volatile field lets the unlocked read see a fully built
        // instance. Once the instance exists, the context passed in later calls is ignored.
        if (instance == null)
        {
            synchronized (syncObject)
            {
                if (instance == null)
                {
                    instance = new Registory(context);
                }
            }
        }

        return instance;
    }

    /**
     * get Registory value.
     *
     * @param key
     * Registory key.
     * @return
     * Obtained value.
     */
    public final String get(String key) {
        // A missing key returns "", so callers cannot tell an absent key from a stored empty
        // string.
        return pref.getString(key, "");
    }

    /**
     * get Registory Map.
     *
     * @return
     * Obtained map value.
     */
    public final Map<String, ?> getAll() {
        return pref.getAll();
    }

    /**
     * put Registory value.
     *
     * @param key
     * Registory key.
     * @param val
     * Saved value.
     */
    public final boolean put(String key, String val) {
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(key, val);
        // commit() writes synchronously and returns false if the write to storage failed.
        return editor.commit();
    }

    /**
     * pull Registory value.
     *
     * @param key
     * Registory key.
     */
    public final boolean pull(String key) {
        SharedPreferences.Editor editor = pref.edit();

        editor.remove(key);
        return editor.commit();
    }

    /**
     * get Registory value.
     *
     * @param key
     * Registory key.
     * @return
     * Obtained value.
     */
    public final int getInt(String key) {
        // A missing key returns -1, the same value as SWFCCommon.setting.INT_NULL.
        return pref.getInt(key, -1);
    }


    /**
     * put Registory value.
     *
     * @param key
     * Registory key.
     * @param val
     * Saved value.
     */
    public final boolean putInt(String key, int val) {
        SharedPreferences.Editor editor = pref.edit();

        editor.putInt(key, val);
        return editor.commit();
    }

    /**
     * get Registory value.
     *
     * @param key
     * Registory key.
     * @return
     * Obtained value.
     */
    public final long getLong(String key) {
        // Longs are stored as decimal strings (see putLong), and a missing key parses "0". Any
        // stored text that is not a decimal long makes parseLong throw NumberFormatException.
        return Long.parseLong(pref.getString(key, "0"));
    }


    /**
     * put Registory value.
     *
     * @param key
     * Registory key.
     * @param val
     * Saved value.
     */
    public final boolean putLong(String key, long val) {
        SharedPreferences.Editor editor = pref.edit();

        editor.putString(key,String.valueOf(val));
        return editor.commit();
    }

    /**
     * remove Registory value.
     *
     * @param key
     */
    public final void remove(String key) {
        SharedPreferences.Editor editor = pref.edit();
        // Unlike pull, this discards the commit result.
        editor.remove(key).commit();
    }

    /**
     * clear all Registory values.
     */
    public final void clear() {
        SharedPreferences.Editor editor = pref.edit();
        editor.clear().commit();
    }
}
