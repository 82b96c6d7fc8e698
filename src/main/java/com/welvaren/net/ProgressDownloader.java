/*
 * A PluginDownloader that shows the download percentage in a progress dialog and dismisses the
 * dialog when the background work finishes. Both run on the UI thread through AsyncTask.
 */
package com.welvaren.net;

import android.app.ProgressDialog;
import android.content.Context;

class ProgressDownloader extends PluginDownloader {
	final Welvaren sdk;
	final ProgressDialog dialog;
	int lastProgress = 0;

	ProgressDownloader(Welvaren sdk, Context context, PluginDownloadListener listener, ProgressDialog dialog) {
		super(context, listener);
		this.sdk = sdk;
		this.dialog = dialog;
	}

	@Override
	protected void reportProgress(Integer... values) {
		// The percentage comes from publishProgress in the parent's download loop. Overriding this
		// hook skips the parent's default call.
		if (values[0] != lastProgress)
		dialog.setMessage("登录出错啦，正在为您自动修复，请稍等... " + values[0] + "%");
	}

	protected void dismissDialog(Void nullObj) {
		dialog.dismiss();
	}

	@Override
	protected void onPostExecute(Void aVoid) {
		// AsyncTask calls this on the UI thread after doInBackground returns, whether the
		// downloads succeeded or not.
		dismissDialog(aVoid);
	}
}
