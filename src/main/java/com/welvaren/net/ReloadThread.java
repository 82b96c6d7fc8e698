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
		// Runs resetErrorCount off the calling thread.
		sdk.resetErrorCount(activity);
	}
}
