/*
 * Handles the result of a plugin reload. Success resets the error count and sends message 1 to the
 * SDK's handler. Failure deletes the "base" plugin directory and "base.zip" and then sends message
 * 2, so the next attempt starts from scratch.
 */
package com.welvaren.net;

import android.app.Activity;
import android.os.Message;

import java.io.File;

class ReloadListener implements PluginDownloadListener {
	final Welvaren sdk;
	final Activity activity;

	ReloadListener(Welvaren sdk, Activity activity) {
		this.sdk = sdk;
		this.activity = activity;
	}

	@Override
	public void onPluginReady(PluginConfig plugin) {
		sdk.resetErrorCount(activity);
		Message m = new Message();
		m.what = 1;
		sdk.handler.sendMessage(m);
		SdkLog.addRecord(Welvaren.logTag, "reload ok");
	}

	@Override
	public void onPluginFailed() {
		// 清理问题目录
		NetUtils.deleteRecursively(new File(
				NetUtils.getPluginRoot(activity, "base")));

		// 清理问题文件
		NetUtils.deleteRecursively(new File(
				NetUtils.getPluginRoot(activity, "base.zip")));

		Message m = new Message();
		m.what = 2;
		sdk.handler.sendMessage(m);
		SdkLog.addRecord(Welvaren.logTag, "reload failed");
	}
}
