/*
 * Closes the given activity on its first touch, then detaches itself from the view so later events
 * skip it; returning false leaves the event unconsumed.
 */
package com.welvaren.sdk;

import android.app.Activity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * 提供点击关闭当前Activity的监听器
 * 
 */
public class SdkSimpleOnTouchListener implements OnTouchListener {

	private Activity activity;

	public SdkSimpleOnTouchListener(Activity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		activity.finish();
		v.setOnTouchListener(null);
		return false;
	}
}
