/*
 * Wraps android.util.Log under one tag and drops v, d, i, w and e output unless setDebugMode(true)
 * was called; exception writes the exception and each stack frame regardless. Every enabled
 * message is prefixed with the calling file, method and line, taken from the current thread's
 * stack.
 */
package jp.obririx.swfc;

import android.util.Log;

import java.util.regex.Pattern;

/**
 * ログクラス. DEBUG_MODE = falseのときはexception以外のログを出力しない
 */
public class Logger {

	private static String LOG_TAG_KEY = "SWFC";
	
	private static boolean DEBUG_MODE = false;  // デフォルトログオフ

	public static void setDebugMode(boolean mode) {
		DEBUG_MODE = mode;
	}

	public static int v(String message) {
		// Returns Log's result when logging is on, and 0 when it is off.
		return DEBUG_MODE ? Log.v(LOG_TAG_KEY, Logger.getInfo()+ message) : 0;
	}
	public static int d(String message){
		return DEBUG_MODE ? Log.d(LOG_TAG_KEY, Logger.getInfo() + message): 0;
	}	
	public static int i(String message){
		return DEBUG_MODE ? Log.i(LOG_TAG_KEY, Logger.getInfo() + message): 0;
	}	
	public static int w(String message){
		return DEBUG_MODE ? Log.w(LOG_TAG_KEY, Logger.getInfo() + message): 0;
	}
	public static int e(String message){
		return DEBUG_MODE ? Log.e(LOG_TAG_KEY, Logger.getInfo() + message): 0;
	}

	public static void exception(Exception e) {
		Log.e(LOG_TAG_KEY, e.toString());
		StackTraceElement[] ste = e.getStackTrace();
		for (StackTraceElement s : ste) {
			Log.e(LOG_TAG_KEY, s.toString());
		}
	}

	private static String getInfo() {
		// Index 4 picks the caller of the public logging method only when getInfo is called
		// directly from one of v, d, i, w or e; any other call depth reports a different frame.
		StackTraceElement st = Thread.currentThread().getStackTrace()[4];
		String filename = st.getFileName();
		// ".java"を取り除く
		Pattern p = Pattern.compile("[\\.]+");
		// Splitting on runs of dots keeps the text before the first dot, so Foo.java gives Foo.
		String[] filename_words = p.split(filename);
		String filename_no_java = filename_words[0];
		String methodname = st.getMethodName();
		int linenumber = st.getLineNumber();
		String info = "[" + filename_no_java + "]" + methodname + "("
				+ linenumber + ") ";
		return info;
	}
}
