/*
 * Reacts to status codes posted to it on the handler's thread. Code 1 shows a toast and reruns
 * reloadAndAuthorize with the Welvaren instance's stored activity and listener. Code 2 reports a
 * WelvarenException to that listener. Any other code is ignored.
 */
package com.welvaren.net;

import android.os.Handler;
import android.os.Message;
import android.widget.Toast;

class LoadResultHandler extends Handler {
	final Welvaren welvaren;

	LoadResultHandler(Welvaren welvaren) {
		super();
		this.welvaren = welvaren;
	}

	@Override
	public void handleMessage(Message msg) {
		super.handleMessage(msg);

		switch (msg.what) {
		// Both the activity and the listener must be present, because the retry needs both of
		// them; if either is null, nothing happens.
		case 1:
			// 需要重新启动
			if (welvaren.activity != null && welvaren.dialogListener != null) {
				Toast.makeText(Welvaren.appContext, "正在尝试重新启动...", Toast.LENGTH_SHORT).show();
				welvaren.reloadAndAuthorize(welvaren.activity, welvaren.dialogListener);
			}
			break;
		case 2:
			// 报错提示异常
			if (welvaren.dialogListener != null) {
				welvaren.dialogListener.onWelvarenException(new WelvarenException("加载异常 102"));
			}
			break;
		default:
			break;
		}
	}
}
