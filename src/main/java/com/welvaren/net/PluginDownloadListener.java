package com.welvaren.net;

/**
 * Callbacks are invoked from the downloader's background thread.
 */
public interface PluginDownloadListener {
	
	/**
	 * 插件已经下载好了
	 * @param plugin 已下载好的插件
	 */
	void onPluginReady(PluginConfig plugin);
	
	/**
	 * 插件下载失败
	 */
	void onPluginFailed();
}
