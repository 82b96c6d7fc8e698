package com.welvaren.net;

import dalvik.system.DexClassLoader;

/**
 * Told by PluginLoadTask, on the UI thread, once a plugin's class loader is made.
 */
interface LoadCallback {
	void onLoaded(DexClassLoader loader);

	void onFailed();
}
