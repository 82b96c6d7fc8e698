/*
 * Shows a full-screen blank view that closes the activity when touched. It hands creation, new
 * intents and activity results to the Plugin singleton. When doOnCreate or doOnNewIntent returns
 * true, the activity finishes itself at once.
 */
package com.welvaren.sdk.wxapi;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvaren.net.Plugin;

public class WXEventHandlerActivity extends Activity {

	private static final String TAG = WXEventHandlerActivity.class .getSimpleName();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 创建全屏的空白视图，用于捕获任意点击取消当前activity
		View view = new View(this);
		view.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		view.setOnTouchListener(new FinishOnTouchListener(this));
		setContentView(view);		

		// The intent and saved state go to Plugin after the touch view is set, so the activity can
		// also be dismissed by touch.
		if (Plugin.getInstance().doOnCreate(this, getIntent(),
				savedInstanceState))
			finish();
		
	}
	
	protected void onNewIntent (Intent intent){
		// A true result from the plugin ends this activity; on false it stays open.
		if (Plugin.getInstance().doOnNewIntent(intent))
			finish();
	}
	
	@Override
	public void onActivityResult(int reqCode, int resCode, Intent data) {
		Plugin.getInstance().doOnActivityResult(reqCode, resCode, data);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
}
