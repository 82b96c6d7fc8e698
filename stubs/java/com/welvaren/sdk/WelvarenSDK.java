// Stand-in for the base plugin (login, payment, version check, splash), the maker's own code,
// which can't be had. Compiled with the tests only; the shell's DexClassLoader finds it through its
// parent class loader. Every call is recorded with android.util.Log under the tag "PluginStub".
// Billing answers unpaid: nothing is paid.
package com.welvaren.sdk;

import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
import android.os.Bundle;
import android.util.Log;

import com.welvaren.net.WelvarenDialogListener;
import com.welvaren.net.WelvarenVersionUpdateListener;

import java.util.Observable;

public class WelvarenSDK {
	static final String TAG = "PluginStub";

	/** An Observable whose notify can be called from here. */
	static class Notifier extends Observable {
		void send(Object data) {
			setChanged();
			notifyObservers(data);
		}
	}

	private final Notifier observable = new Notifier();
	private String clientId;
	private boolean login;

	private static void record(String call) {
		Log.i(TAG, "base " + call);
	}

	public void init(String clientId, String clientKey) {
		this.clientId = clientId;
		record("init " + clientId);
	}

	public void openDevLog(boolean enabled) {
		record("openDevLog " + enabled);
	}

	public void authorize(Context context, WelvarenDialogListener listener) {
		record("authorize");
		login = true;
		Bundle values = new Bundle();
		values.putString("common", "client_id=" + clientId + "&uid=1");
		listener.onComplete(values);
		observable.send("login");
	}

	public void versionUpdate(Context context, WelvarenVersionUpdateListener listener) {
		record("versionUpdate");
		listener.onNotNewVersion();
	}

	public void cleanLocalData(Context context) {
		record("cleanLocalData");
		login = false;
	}

	public void loginServerLog(Context context) {
		record("loginServerLog");
	}

	public void activityOpenLog(Context context) {
		record("activityOpenLog");
	}

	public void activityBeforeLoginLog(Context context) {
		record("activityBeforeLoginLog");
	}

	public void excharge(Context context, int money, String serverNo) {
		record("excharge " + money + " " + serverNo + " unpaid");
	}

	public void excharge(Context context, int money, String serverNo, OnDismissListener listener) {
		excharge(context, money, serverNo);
		listener.onDismiss(null);
	}

	public void pay(Context context, int amount, String giftName) {
		record("pay " + amount + " " + giftName + " unpaid");
	}

	public void pay(Context context, int amount, String giftName, OnDismissListener listener) {
		pay(context, amount, giftName);
		listener.onDismiss(null);
	}

	public void loginGameCenter(Context context) {
		record("loginGameCenter");
	}

	public void loginForum(Context context) {
		record("loginForum");
	}

	public void setServerId(String serverId) {
		record("setServerId " + serverId);
	}

	public boolean isLogin() {
		return login;
	}

	public boolean showSplash(Context context, int duration, OnDismissListener listener) {
		record("showSplash " + duration);
		listener.onDismiss(null);
		return true;
	}

	public Observable getObservable() {
		return observable;
	}

	public void onNotifyChanged(Object data) {
		record("onNotifyChanged " + data);
	}

	public Object invokePlugin(Context context, String method, Object arg) {
		record("invokePlugin " + method + " " + arg);
		return method + "(" + arg + ")";
	}
}
