/*
 * On the first touch, finishes the WXEventHandlerActivity it holds and removes itself from the
 * view; returns false, so the event stays unconsumed.
 */
package com.welvaren.sdk.wxapi;

import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;

/**
 * 在主窗体任意点击取消当前activity
 * 
 */
class FinishOnTouchListener implements OnTouchListener {
	final WXEventHandlerActivity activity;

	FinishOnTouchListener(WXEventHandlerActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {

		activity.finish();
		v.setOnTouchListener(null);
		return false;
	}

}
