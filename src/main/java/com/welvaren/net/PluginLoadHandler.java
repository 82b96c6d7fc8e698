/*
 * Finishes loading a plugin once its dex class loader is ready: it loads and then initializes the
 * plugin's assistant with the stored context and bundle, marks the SDK as plugin-loaded and
 * notifies the SDK's plugin listener. A null loader or a thrown exception is only logged, so
 * pluginLoaded keeps its earlier value. onFailed does nothing.
 */
package com.welvaren.net;

import android.content.Context;
import android.os.Bundle;

import dalvik.system.DexClassLoader;

class PluginLoadHandler implements LoadCallback {

	final Welvaren sdk;
	final PluginConfig plugin;
	final Context context;
	final Bundle bundle;

	PluginLoadHandler(Welvaren sdk, PluginConfig plugin, Context context, Bundle bundle) {
		this.sdk = sdk;
		this.plugin = plugin;
		this.context = context;
		this.bundle = bundle;
	}

	@Override
	public void onLoaded(DexClassLoader loader) {
		if (loader != null) {
			try {
				Plugin.getInstance().loadAssistant(plugin, loader);
				// Initialization runs after loading, because it uses what loadAssistant set up
				// from this loader.
				Plugin.getInstance().initAssistant(context, bundle);
				SdkLog.addRecord(Welvaren.logTag, "load " + plugin.getSdkTag() + " end");
				sdk.pluginLoaded = true;
				if (sdk.pluginListener != null) sdk.pluginListener.onSuccess();
			} catch (Exception e) {
				SdkLog.addRecord(Welvaren.logTag, "load " + (plugin==null ? "" : plugin.getSdkTag()) + " Exception "
						+ e.getMessage());
				e.printStackTrace();
				ErrorLog.logException(e);
			}
		} else {
			SdkLog.addRecord(Welvaren.logTag, "load " + (plugin==null ? "" : plugin.getSdkTag()) + " loader null");
		}
	}

	@Override
	public void onFailed() {

	}
}
