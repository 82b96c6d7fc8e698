package com.welvaren.net;

import android.content.Context;
import android.os.AsyncTask;

import dalvik.system.DexClassLoader;

/**
 * Makes the plugin's class loader in the background and hands it, or null, to the callback.
 */
class PluginLoadTask extends AsyncTask<PluginConfig, Void, DexClassLoader> {
	final Context context;
	final LoadCallback callback;

	PluginLoadTask(Context context, LoadCallback callback) {
		this.context = context;
		this.callback = callback;
	}

	@Override
	protected DexClassLoader doInBackground(PluginConfig... params) {
		return NetUtils.loadPlugin(context, params[0]);
	}

	@Override
	protected void onPostExecute(DexClassLoader loader) {
		callback.onLoaded(loader);
	}
}
