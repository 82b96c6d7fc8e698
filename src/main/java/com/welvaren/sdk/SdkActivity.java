/*
 * Hosts a full-screen blank view, and a touch on that view closes the activity. It also relays its
 * lifecycle callbacks to an SdkActivityBridge, which is built in onCreate. Each callback first
 * runs the framework's own handling and then forwards its own name to the bridge, with argument
 * types and values where the callback has arguments.
 */
package com.welvaren.sdk;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.welvaren.net.SdkActivityBridge;

public class SdkActivity extends Activity {

	/**
	 * Set only in onCreate, after the content view exists and only when an intent is present;
	 * every later callback forwards through this reference.
	 */
	private SdkActivityBridge proxy = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// 创建全屏的空白视图，用于捕获任意点击取消当前activity
		View view = new View(this);
		view.setLayoutParams(new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
		view.setOnTouchListener(new SdkSimpleOnTouchListener(this));
		setContentView(view);

		// 如果获取不到Intent，直接返回
		if (this.getIntent() == null) {
			finish();
			return;
		}

		proxy = SdkActivityBridge.create(this);
		// The parameter types are passed along with the arguments so the bridge can pick a method
		// by both name and signature.
		proxy.invokeMethodWithArgs("onCreate", new Class[] { Bundle.class },
				new Object[] { savedInstanceState });
	}

	protected void onNewIntent(Intent intent) {
		proxy.invokeMethodWithArgs("onNewIntent",
				new Class[] { Intent.class }, new Object[] { intent });
	};

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Integer.TYPE stands for the primitive int parameter type, not Integer; the two request
		// and result codes are autoboxed into the Object array.
		proxy.invokeMethodWithArgs("onActivityResult", new Class[] {
				Integer.TYPE, Integer.TYPE, Intent.class }, new Object[] {
				requestCode, resultCode, data });
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		proxy.invokeMethodWithArgs("onConfigurationChanged", new Class[] { Configuration.class }, new Object[] { newConfig});
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Callbacks with no arguments go through invokeMethod, which takes only the method name.
		proxy.invokeMethod("onStart");
	}
	
	@Override
	protected void onRestart() {
		super.onRestart();
		proxy.invokeMethod("onRestart");
	}

	@Override
	public void onResume() {
		super.onResume();
		proxy.invokeMethod("onResume");
	}

	@Override
	protected void onPause() {
		super.onPause();
		proxy.invokeMethod("onPause");
	}

	@Override
	protected void onStop() {
		super.onStop();
		proxy.invokeMethod("onStop");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		proxy.invokeMethod("onDestroy");
	}

}
