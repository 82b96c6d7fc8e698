// Stand-in for a plugin screen that SdkActivity hosts through SdkActivityBridge; the real screens
// are the maker's own code, which can't be had. Every call is recorded with android.util.Log under
// the tag "PluginStub".
package com.welvaren.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.Log;

public class PluginScreen {
	public PluginScreen(Activity activity) {
		record("new " + activity.getClass().getSimpleName());
	}

	private static void record(String call) {
		Log.i(WelvarenSDK.TAG, "screen " + call);
	}

	public void onCreate(Bundle savedInstanceState) {
		record("onCreate");
	}

	public void onNewIntent(Intent intent) {
		record("onNewIntent");
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		record("onActivityResult " + requestCode + " " + resultCode + " " + data.getAction());
	}

	public void onConfigurationChanged(Configuration newConfig) {
		record("onConfigurationChanged");
	}

	public void onStart() {
		record("onStart");
	}

	public void onRestart() {
		record("onRestart");
	}

	public void onResume() {
		record("onResume");
	}

	public void onPause() {
		record("onPause");
	}

	public void onStop() {
		record("onStop");
	}

	public void onDestroy() {
		record("onDestroy");
	}
}
