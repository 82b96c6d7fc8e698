// Stand-in for the assistant plugin's share event handler, the maker's own code, which can't be
// had. An intent is handled when it carries the extra "share_result"; every call is recorded with
// android.util.Log under the tag "PluginStub".
package com.welvaren.sdk.share;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

public class EventHandler {
	private static final EventHandler instance = new EventHandler();

	public static EventHandler getInstance() {
		return instance;
	}

	private static Boolean handle(String call, Intent intent) {
		boolean handled = intent != null && intent.hasExtra("share_result");
		Log.i("PluginStub", "share " + call + " " + (handled ? intent.getStringExtra("share_result") : "none"));
		return handled;
	}

	public Boolean doOnCreate(Context context, Intent intent, Bundle savedInstanceState) {
		return handle("doOnCreate", intent);
	}

	public Boolean doOnNewIntent(Intent intent) {
		return handle("doOnNewIntent", intent);
	}

	public Boolean doOnActivityResult(int requestCode, int resultCode, Intent data) {
		return handle("doOnActivityResult " + requestCode + " " + resultCode, data);
	}
}
