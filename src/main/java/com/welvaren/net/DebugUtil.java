/*
 * Gates logcat and toast output behind three static switches. Debug logs appear when either debug
 * or verbose mode is on, info logs only in verbose mode, and toasts only when toastEnabled is set,
 * which this class has no method to turn on.
 */
package com.welvaren.net;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

public class DebugUtil {
	
	protected  static boolean debugEnabled = false;
	protected  static boolean toastEnabled = false; 
	protected  static boolean verboseEnabled = false;
	
	public static void debug(String tag, String msg) {
		if(debugEnabled || verboseEnabled)
			Log.d(tag, msg);
	}

	protected  static void info(String tag, String msg) {
		if(verboseEnabled)
			Log.i(tag, msg);
	}
	
	public static void openDebug() {
		debugEnabled = true;
	}
	
	public static void closeDebug() {
		debugEnabled = false;
	}

	public static void toast(Context context, String msg) {
		if(toastEnabled)
			Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}
}
