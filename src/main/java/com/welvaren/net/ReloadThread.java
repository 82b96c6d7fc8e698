package com.welvaren.net;

import android.app.Activity;

class ReloadThread extends Thread {

	final Welvaren sdk;
	final Activity activity;

	ReloadThread(Welvaren sdk, Activity activity) {
		this.sdk = sdk;
		this.activity = activity;
	}

	@Override
	public void run() {
		// handlePluginError posts this to the window, so it runs later on the UI thread.
		sdk.resetErrorCount(activity);
	}
}
