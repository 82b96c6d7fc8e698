/*
 * Shows each message's text as a short toast using the downloader's context. msg.obj must be a
 * String, or the cast throws.
 */
package com.welvaren.net;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

/** Toast显示出来的是开发者需要的信息
 *
 */
class ToastHandler extends Handler {

	final PluginDownloader owner;

	ToastHandler(PluginDownloader pluginDownloader) {
		this.owner = pluginDownloader;
	}

	@Override
	public void handleMessage(final Message msg) {
		super.handleMessage(msg);
		Toast.makeText(owner.context, (String)msg.obj, Toast.LENGTH_SHORT).show();
	}
	
}
