/*
 * Sends each uncaught exception's stack trace as plain text to Welvaren.scheduleErrorPost, then
 * passes the exception on to whichever default handler was registered when the reporter was built.
 * install stores the context in a static field shared by all instances and returns a new reporter;
 * registering it with a thread is left to the caller.
 */
package com.welvaren.net;

import android.content.Context;

public class CrashReporter extends Exception implements Thread.UncaughtExceptionHandler {
	/**
	 * Captured at construction, so it is the handler that was active before this reporter was
	 * installed, or null if there was none.
	 */
	private Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
	private static Context appContext = null;

	private CrashReporter() {
	}

	public static CrashReporter install(Context ctx) {
		appContext = ctx;
		return new CrashReporter();
	}

	public void uncaughtException(Thread thread, Throwable ex) {
		boolean handled = reportError(ex);
		if (!handled && defaultHandler != null) {
			defaultHandler.uncaughtException(thread, ex);
		}
	}

	/**
	 * handled is never set to true, so this always returns false and uncaughtException then runs
	 * the earlier handler whenever one exists.
	 */
	private boolean reportError(Throwable ex) {
		if (ex == null)
			return false;
		boolean handled = false;
		String msg = stackTraceToString(ex);
		// 在此处将错误日志发送至服务器
		Welvaren.scheduleErrorPost(appContext, msg);
		return handled;
	}

	/**
	 * Writes one line per stack frame; the exception's class, message and causes are not included.
	 */
	private String stackTraceToString(Throwable ex) {
		StringBuffer sb = new StringBuffer();

		StackTraceElement[] elements = ex.getStackTrace();
		for (int i = 0; i < elements.length; i++) {
			sb.append(elements[i].toString() + "\n");
		}

		return sb.toString();
	}
}
