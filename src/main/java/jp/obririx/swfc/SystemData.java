/*
 * Stores per-install settings (user id and token, sound switch, BGM and SE volumes, dialog and
 * prologue flags, currency and language codes) in the app's default SharedPreferences, under the
 * SYSDATA_ key strings. initialize must run first with an Activity, which becomes the Context for
 * every read and write. Until then the getters return their defaults (0, 1.0f or an empty string),
 * and the float and string setters do nothing. The three stop methods do not touch preferences:
 * they turn Settings ad flags into 1 (stop) or 0 (run) and log the choice.
 */
package jp.obririx.swfc;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Locale;

public final class SystemData
{
    /**
     * Context for all preference access; null until initialize, and the float and string helpers
     * and getIntValue check it before touching SharedPreferences.
     */
    static Activity m_activity = null;

    public static void initialize( Activity activity )
    {
        m_activity = activity;
    }

    /**
     * Empty, so m_activity stays set and stored values can still be read after this is called.
     */
    public static void terminate()
    {
    }

    /**
     * These strings are the names saved in the preference file, so renaming one leaves values
     * saved under the old name unread.
     */
    private static final String SYSDATA_UNIQUE_ID = "SYSDATA_UNIQUE_ID";    // ユニークID
    private static final String SYSDATA_TOKEN = "SYSDATA_TOKEN";             // ユーザートークン

    private static final String SYSDATA_SOUND_OFF = "SYSDATA_SOUND_OFF";     // サウンドON・OFF
    private static final String SYSDATA_BGM_VOLUME = "SYSDATA_BGM_VOLUME";   // ＢＧＭ音量
    private static final String SYSDATA_SE_VOLUME = "SYSDATA_SE_VOLUME";     // ＳＥ音量

    private static final String SYSDATA_INFO_DIALOG = "SYSDATA_INFO_DIALOG"; // インフォメーションダイアログ
    private static final String SYSDATA_CURRENCY = "SYSDATA_CURRENCY";             // 仮想通貨種別
    private static final String SYSDATA_INITIAL_CURRENCY = "SYSDATA_INITIAL_CURRENCY";   // 初期配布通貨種別
    private static final String SYSDATA_LANGUAGE = "SYSDATA_LANGUAGE";       // 言語種別
    private static final String SYSDATA_PROLOGUE = "SYSDATA_PROLOGUE";       // プロローグ

    private static final String SYSDATA_ERROR_URL = "SYSDATA_ERROR_URL";   // Error Url

    public static void setUserId(String data)
    {
        setStringValue(SYSDATA_UNIQUE_ID, data);
    }

    public static final String getUserId() {
        return getStringValue(SYSDATA_UNIQUE_ID);
    }

    public static void setUserToken(String data)
    {
        setStringValue(SYSDATA_TOKEN, data);
    }

    public static final String getUserToken() {
        return getStringValue(SYSDATA_TOKEN);
    }

    /**
     * Clamps to 0 or 1 before storing, e.g. 5 is stored as 1 and -3 as 0.
     */
    public static void setSoundOff(int soundOff)
    {
        int value = soundOff;
        if( value < 0 ) value = 0;
        else if( value > 1 ) value = 1;
        setIntValue(SYSDATA_SOUND_OFF, value);
    }

    /**
     * True when the stored value is nonzero; an unset key or a missing Activity reads as 0, so
     * sound counts as on by default.
     */
    public static final boolean getSoundOff()
    {
        return getIntValue(SYSDATA_SOUND_OFF) != 0; 
    }

    /**
     * Clamps to the range 0.0 to 1.0, e.g. 1.5 is stored as 1.0 and -0.2 as 0.0; setSeVolume
     * applies the same range.
     */
    public static void setBgmVolume(float volume)
    {
        float value = volume;
        if( value < 0.0f ) value = 0.0f;
        else if( value > 1.0f ) value = 1.0f;
        setFloatValue(SYSDATA_BGM_VOLUME, value);
    }

    /**
     * Reads 1.0f, full volume, when nothing is stored yet or initialize has not run.
     */
    public static final float getBgmVolume()
    {
        return getFloatValue(SYSDATA_BGM_VOLUME);
    }

    public static void setSeVolume(float volume)
    {
        float value = volume;
        if( value < 0.0f ) value = 0.0f;
        else if( value > 1.0f ) value = 1.0f;
        setFloatValue(SYSDATA_SE_VOLUME, value);
    }

    public static final float getSeVolume()
    {
        return getFloatValue(SYSDATA_SE_VOLUME);
    }

    /**
     * Stored as given, with no clamping, unlike the sound switch.
     */
    public static void setInfoDialog(int value)
    {
        setIntValue(SYSDATA_INFO_DIALOG, value);
    }

    public final static int getInfoDialog()
    {
        return getIntValue(SYSDATA_INFO_DIALOG);
    }

    public static void setCurrency(String value)
    {
        setStringValue(SYSDATA_CURRENCY, value);
    }

    public final static String getCurrency()
    {
        return getStringValue(SYSDATA_CURRENCY);
    }

    public static void setInitialCurrency(String value)
    {
        setStringValue(SYSDATA_INITIAL_CURRENCY, value);
    }

    public final static String getInitialCurrency()
    {
        return getStringValue(SYSDATA_INITIAL_CURRENCY);
    }

    /**
     * Takes no argument and stores the default locale's language code, such as "ja" for a Japanese
     * locale, so it must be called again to pick up a locale change.
     */
    public static void setLanguage()
    {
        String language = Locale.getDefault().getLanguage();
        setStringValue(SYSDATA_LANGUAGE, language);
    }

    public final static String getLanguage()
    {
        return getStringValue(SYSDATA_LANGUAGE);
    }

    public static void setPrologue(int value)
    {
        setIntValue(SYSDATA_PROLOGUE, value);
    }

    public final static int getPrologue()
    {
        return getIntValue(SYSDATA_PROLOGUE);
    }

    public static void resetErrorUrl()
    {
        setStringValue(SYSDATA_ERROR_URL, "");
    }

    /**
     * Writes without checking m_activity, so initialize must have run first; commit() saves
     * synchronously before returning.
     */
    private static void setIntValue(String key, int value)
    {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_activity);
        SharedPreferences.Editor editor = pref.edit();
        editor.putInt(key, value);
        editor.commit();
    }

    /**
     * Returns 0 when there is no Activity or the key was never written.
     */
    private static int getIntValue(String key)
    {
        int defaultData = 0;
        int value = defaultData;
        if( m_activity != null ) {
            SharedPreferences pref =
                    PreferenceManager.getDefaultSharedPreferences(m_activity);
            value = pref.getInt(key, defaultData);
        }
        return value;
    }

    private static void setFloatValue(String key, float value)
    {
        if( m_activity != null ) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_activity);
            SharedPreferences.Editor editor = pref.edit();
            editor.putFloat(key, value);
            editor.commit();
        }
    }

    private static float getFloatValue(String key)
    {
        float defaultData = 1.0f;
        float value = defaultData;
        if( m_activity != null ) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_activity);
            value = pref.getFloat(key,defaultData);
        }
        return value;
    }

    private static void setStringValue(String key, String value)
    {
        if( m_activity != null ) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_activity);
            SharedPreferences.Editor editor = pref.edit();
            editor.putString(key, value);
            editor.commit();
        }
    }

    /**
     * Falls back to an empty string when there is no Activity or the key was never written.
     */
    private final static String getStringValue(String key)
    {
        String defaultData = "";
        String value = defaultData;
        if( m_activity != null ) {
            SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(m_activity);
            value = pref.getString(key, defaultData);
        }
        return value;
    }

    /**
     * Returns 1 to stop ADX and 0 to keep it. A non-empty sub-URI from Settings gives 0, and so
     * does a getUserData() of 0. Otherwise the "adx" enable code decides: 1 gives 0, 2 gives 0
     * only when getUserData() reads 0 and 1 in every other case, and any other code gives 1.
     */
    public static final int stopAdx()
    {
        int     result  = 0;
        
        if(!Settings.getSubUri().equals(""))
        {
            Logger.i( "ADX FORCE ON---" );
        }
        else if( Settings.getUserData() == 0 )
        {
            Logger.i( "ADX ON--- NO_ID" );
        }
        else
        {
            int     stat    = Settings.getAdEnable("adx");
            if(stat == 1)
            {
                // result stays 0
            }
            else if(stat == 2)
            {
                // ２：USER ON/OFF
                if( Settings.getUserData() == 0 )
                {
                    // ON
                    Logger.i( "ADX ON---" );
                }
                else
                {
                    // OFF
                    Logger.i( "ADX OFF---" );
                    result      = 1;                    
                }
            }
            else
            {
                result      = 1;
            }
        }
        return  result;
    }
    
    /**
     * Returns 1 to stop FOX and 0 to keep it, based on the "fox" enable code: 1 keeps it, 2 keeps
     * it only when getUserData() is 0, and any other value, e.g. 0 or 3, stops it.
     */
    public static final int stopFox()
    {
        int     result  = 0;
        int     stat    = Settings.getAdEnable("fox");
        if(stat == 1)
        {
            // result stays 0
        }
        else if(stat == 2)
        {
            // ２：USER ON/OFF
            if( Settings.getUserData() == 0 )
            {
                // ON
                Logger.i( "FOX ON---" );
            }
            else
            {
                // OFF
                Logger.i( "FOX OFF---" );
                result      = 1;                    
            }
        }
        else
        {
            result      = 1;
        }

        return  result;
    }
    
    /**
     * Same decision as stopFox, but it reads the "app" enable code and logs APP.
     */
    public static final int stopApp()
    {
        int     result  = 0;
        int     stat    = Settings.getAdEnable("app");
        if(stat == 1)
        {
            // result stays 0
        }
        else if(stat == 2)
        {
            // ２：USER ON/OFF
            if( Settings.getUserData() == 0 )
            {
                // ON
                Logger.i( "APP ON---" );
            }
            else
            {
                // OFF
                Logger.i( "APP OFF---" );
                result      = 1;                    
            }
        }
        else
        {
            result      = 1;
        }
        
        return  result;
    }
}
