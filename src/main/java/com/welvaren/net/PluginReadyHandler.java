/*
 * Receives download results and starts loading each ready plugin other than "base". Each load is
 * given the shared server parameter bundle with the plugin's tag stored under "name", while "base"
 * only sets the dev-log flag. A null plugin or a failure is only logged.
 */
package com.welvaren.net;

import android.content.Context;
import android.os.Bundle;

class PluginReadyHandler implements PluginDownloadListener {
	final Welvaren sdk;
	final Bundle serverParams;
	final Context context;

	PluginReadyHandler(Welvaren sdk, Bundle bundle, Context context) {
		this.sdk = sdk;
		this.serverParams = bundle;
		this.context = context;
	}

	@Override
	public void onPluginReady(PluginConfig plugin) {
		if (plugin != null) {
			SdkLog.addRecord(Welvaren.logTag, "dl " + plugin.getSdkTag()
					+ " ok");
			// "base" is never loaded; it only carries the dev-log flag. Other entries load as
			// com.welvaren.sdk.Plugin, with their tag under "name".
			if (!"base".equals(plugin.getSdkTag())) {
				plugin.setPluginClassName("com.welvaren.sdk.Plugin");
				// The one bundle is reused for every plugin, so this entry holds the tag of the
				// most recent plugin handed to loadPlugin.
				serverParams.putString("name", plugin.getSdkTag());
				/**
				 * 注意：这个callback回调没有运行在UI线程中
				 */
				sdk.loadPlugin(context, plugin, serverParams);
			} else {
				Welvaren.setDevLogEnabled(plugin.isDevLogEnabled());
			}
		} else {
			SdkLog.addRecord(Welvaren.logTag, "dl null");
		}
	}

	@Override
	public void onPluginFailed() {
		SdkLog.addRecord(Welvaren.logTag, "dl plugin failed");
	}
}
