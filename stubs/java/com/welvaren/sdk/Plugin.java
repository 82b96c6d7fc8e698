// Stand-in for the assistant plugin, the maker's own code, which can't be had. Compiled with the
// tests only; the shell's DexClassLoader finds it through its parent class loader. Every call is
// recorded with android.util.Log under the tag "PluginStub".
package com.welvaren.sdk;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.Observable;

public class Plugin {
	private static final Plugin instance = new Plugin();
	private final Observable observable = new Observable();

	public static Plugin getInstance() {
		return instance;
	}

	private static void record(String call) {
		Log.i(WelvarenSDK.TAG, "assistant " + call);
	}

	public void openDevLog(boolean enabled) {
		record("openDevLog " + enabled);
	}

	public void init(Bundle bundle) {
		record("init " + bundle.getString("name"));
	}

	public void loadData(Context context) {
		record("loadData");
	}

	public void setSdkListener(SdkListener listener) {
		record("setSdkListener " + (listener != null));
	}

	public void show(Context context) {
		record("show");
	}

	public void setServerId(String serverId) {
		record("setServerId " + serverId);
	}

	public void postResult(boolean isPayFinish, Object params) {
		record("postResult " + isPayFinish + " " + params);
	}

	public Object invokePlugin(Context context, String key, Object arg) {
		record("invokePlugin " + key + " " + arg);
		return key + "(" + arg + ")";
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

	public void logout(Context context) {
		record("logout");
	}

	public Observable getObservable() {
		return observable;
	}

	public void onNotifyChanged(Object data) {
		record("onNotifyChanged " + data);
	}
}
