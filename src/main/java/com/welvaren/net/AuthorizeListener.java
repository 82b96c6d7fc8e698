/*
 * Wraps a caller's authorization callback so that every outcome first resets the SDK's error count
 * and records a log line, then is passed on to the wrapped listener. The exception and error paths
 * also print the log timeline and send the error log report. Success also restores the reload
 * retries and starts the warm splash before the result is forwarded.
 */
package com.welvaren.net;

import android.app.Activity;
import android.os.Bundle;

class AuthorizeListener implements WelvarenDialogListener {
	final Welvaren sdk;
	final Activity activity;
	final WelvarenDialogListener listener;


	AuthorizeListener(Welvaren sdk, Activity activity, WelvarenDialogListener listener) {
		this.sdk = sdk;
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	public void onWelvarenException(WelvarenException e) {
		sdk.resetErrorCount(activity);
		SdkLog.addRecord(Welvaren.logTag, "authorize onWelvarenException ," + e.getMessage()
				+ ", case by "+e.getCause());
		SdkLog.printTimeLine(Welvaren.logTag);
		sdk.reportErrorLog(Welvaren.appContext);
		listener.onWelvarenException(e);
	}

	@Override
	public void onError(DialogError e) {
		sdk.resetErrorCount(activity);
		SdkLog.addRecord(Welvaren.logTag, "authorize onError, " + e.getMessage()
				+ ", case by "+e.getCause());
		SdkLog.printTimeLine(Welvaren.logTag);
		sdk.reportErrorLog(Welvaren.appContext);
		listener.onError(e);
	}

	@Override
	public void onComplete(Bundle values) {
		sdk.resetErrorCount(activity);
		sdk.resetReloadCount(activity);   //成功后，自动恢复重试机会
		SdkLog.addRecord(Welvaren.logTag, "authorize onComplete");
		Bundle b = new Bundle();
		// Appends the SDK version to the server's "common" query string, so "a=1" becomes
		// "a=1&sdk_version=" plus VERSION. If "common" is absent, getString yields null and the
		// text starts with "null".
		b.putString("common", values.getString("common")+"&sdk_version=" + Welvaren.VERSION);
		// The splash starts before the caller's onComplete runs, so it already has the parameters
		// when control returns.
		sdk.startWarmSplash(activity, b);
		SdkLog.printTimeLine(Welvaren.logTag);
		listener.onComplete(values);
	}

	@Override
	public void onCancel() {
		sdk.resetErrorCount(activity);
		SdkLog.addRecord(Welvaren.logTag, "authorize onCancel");
		SdkLog.printTimeLine(Welvaren.logTag);
		listener.onCancel();
	}
}
