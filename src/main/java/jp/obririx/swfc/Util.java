/*
 * Keeps the Activity passed to initialize and uses it to fetch named asset strings through
 * Registory; getInstance returns the single instance created when the class loads.
 */
package jp.obririx.swfc;

import android.app.Activity;

public class Util {

    private static Activity m_activity = null;
    private static Util m_instance;

    private Util() {
    }

    static {
        m_instance = new Util();
    }

    public static void initialize( Activity activity )
    {
        m_activity = activity;
    }

    public static Util getInstance() {
        return m_instance;
    }

    public static String getAssetString(String filename)
    {
        Registory reg = Registory.getInstance(m_activity);
        return reg.get(filename);
    }
}
