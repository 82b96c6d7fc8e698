/*
 * Drives the SDK's two host activities under Robolectric from a game activity made by
 * freshActivity. One test checks that SdkActivity passes its lifecycle and a result to the plugin
 * screen in order. Another checks that a screen which can't be loaded still lets a tap close the
 * activity. The third checks that WXEventHandlerActivity finishes only when the assistant claims
 * an intent carrying share_result. What the plugin code did is read back from the ordered
 * stubCalls record.
 */
package com.welvaren.net;

import static com.welvaren.net.SdkTestSupport.freshActivity;
import static com.welvaren.net.SdkTestSupport.stubCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import com.welvaren.sdk.SdkActivity;
import com.welvaren.sdk.wxapi.WXEventHandlerActivity;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** SdkActivity hosts a plugin screen; WXEventHandlerActivity hands share results on. */
@RunWith(RobolectricTestRunner.class)
public class ActivitiesTest {

	static void tap(Activity activity) {
		ViewGroup content = activity.findViewById(android.R.id.content);
		long now = SystemClock.uptimeMillis();
		// Sends only an ACTION_DOWN at (1,1) to the first child of the content view, which is all
		// these tests need to see a tap finish the activity.
		content.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
	}

	@Test
	public void sdkActivityForwardsLifecycleToPluginScreen() throws Exception {
		Activity game = freshActivity();
		Welvaren.init(game, "1001", "key");
		Intent intent = new Intent(game, SdkActivity.class).putExtra("plugin_class", "com.welvaren.sdk.PluginScreen");
		ActivityController<SdkActivity> controller = Robolectric.buildActivity(SdkActivity.class, intent).setup();
		Intent pick = new Intent("pick");
		// Starting the activity for a result first lets receiveResult match the pick intent to
		// request code 7.
		controller.get().startActivityForResult(pick, 7);
		shadowOf(controller.get()).receiveResult(pick, Activity.RESULT_OK, new Intent("picked"));
		controller.pause().stop().destroy();

		// The record is sliced from the screen's construction on, because init adds earlier
		// entries. The -1 is RESULT_OK.
		assertEquals(Arrays.asList("screen new SdkActivity", "screen onCreate", "screen onStart", "screen onResume",
				"screen onActivityResult 7 -1 picked", "screen onPause", "screen onStop", "screen onDestroy"),
				stubCalls().subList(stubCalls().indexOf("screen new SdkActivity"), stubCalls().size()));
	}

	@Test
	public void sdkActivityWithUnknownScreenStillClosesOnTap() throws Exception {
		Activity game = freshActivity();
		Welvaren.init(game, "1001", "key");
		Intent intent = new Intent(game, SdkActivity.class).putExtra("plugin_class", "com.welvaren.sdk.NoSuchScreen")
				.putExtra("plugin_type", Welvaren.PLUGIN_ASSISTANT);
		SdkActivity activity = Robolectric.buildActivity(SdkActivity.class, intent).setup().get();
		assertFalse(activity.isFinishing());
		tap(activity);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void wxActivityClosesWhenPluginHandledShareResult() throws Exception {
		Activity game = freshActivity();
		Welvaren.init(game, "1001", "key");
		SdkTestSupport.loadAssistant(game);

		Intent shared = new Intent(game, WXEventHandlerActivity.class).putExtra("share_result", "ok");
		// The assistant claims the share_result intent in doOnCreate, so the activity is already
		// finishing after setup.
		assertTrue(Robolectric.buildActivity(WXEventHandlerActivity.class, shared).setup().get().isFinishing());

		ActivityController<WXEventHandlerActivity> other = Robolectric.buildActivity(WXEventHandlerActivity.class,
				new Intent(game, WXEventHandlerActivity.class)).setup();
		// Without share_result the call is recorded as "share doOnCreate none" and the activity
		// stays open.
		assertFalse(other.get().isFinishing());
		other.get().onActivityResult(3, Activity.RESULT_OK, new Intent().putExtra("share_result", "done"));
		// onActivityResult is passed on but does not finish the activity, even though its data
		// carries a share result.
		assertFalse("results do not close it", other.get().isFinishing());
		other.newIntent(shared);
		// A later intent with share_result is claimed through doOnNewIntent and finishes the
		// activity.
		assertTrue(other.get().isFinishing());
		assertTrue(stubCalls().containsAll(Arrays.asList("share doOnCreate ok", "share doOnCreate none",
				"share doOnActivityResult 3 -1 done", "share doOnNewIntent ok")));

		WXEventHandlerActivity unhandled = Robolectric.buildActivity(WXEventHandlerActivity.class,
				new Intent(game, WXEventHandlerActivity.class)).setup().get();
		tap(unhandled);
		// An unclaimed activity closes on a tap, as in the no-screen case.
		assertTrue(unhandled.isFinishing());
	}
}
