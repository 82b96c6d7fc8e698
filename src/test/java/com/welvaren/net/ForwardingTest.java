/*
 * Checks that each public call on the Welvaren singleton is passed on to the loaded base plugin
 * after init and authorize, and that without init each call fails with its own toast code and no
 * plugin call. The plugin's side is read back through stubCalls, the log lines written under the
 * PluginStub tag. Callbacks the game would see are collected in the heard list, so both orders can
 * be asserted at the end of each test.
 */
package com.welvaren.net;

import static com.welvaren.net.SdkTestSupport.freshActivity;
import static com.welvaren.net.SdkTestSupport.stubCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface.OnDismissListener;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The game's calls reach the base plugin; without it each says it is not initialised. */
@RunWith(RobolectricTestRunner.class)
public class ForwardingTest {
	/**
	 * Filled by both the dismiss listener and the version listener; JUnit builds a new test
	 * instance per test method, so it starts empty in each test.
	 */
	final List<String> heard = new ArrayList<String>();
	final OnDismissListener dismissed = dialog -> heard.add("dismissed");

	/** A version listener that records the callback's name. */
	WelvarenVersionUpdateListener versionListener() {
		// A dynamic proxy implements every method of the interface by recording its name and
		// returning null, so whichever callback the SDK picks (onNotNewVersion,
		// onCheckVersionFailure) shows up by name in heard.
		return (WelvarenVersionUpdateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { WelvarenVersionUpdateListener.class }, (proxy, method, args) -> {
					heard.add(method.getName());
					return null;
				});
	}

	@Test
	public void gameCallsReachBasePlugin() throws Exception {
		Activity activity = freshActivity();
		Welvaren.init(activity, "1001", "key");
		Welvaren sdk = Welvaren.getInstance();
		sdk.authorize(activity, new AuthorizeTest.GameListener());
		assertTrue(sdk.isLogin());

		sdk.versionUpdate(activity, versionListener());
		sdk.loginServerLog(activity);
		sdk.activityOpenLog(activity);
		sdk.activityBeforeLoginLog(activity);
		sdk.excharge(activity, 10, "s1");
		sdk.excharge(activity, 20, "s1", dismissed);
		sdk.pay(activity, 6, "gem");
		sdk.pay(activity, 12, "gem", dismissed);
		sdk.loginGameCenter(activity);
		sdk.loginForum(activity);
		sdk.setServerId("s1");
		assertTrue(sdk.showSplash(activity, 2000, dismissed));
		// invokePlugin returns what the base plugin returns; the expected rank(3) is the method
		// name with its argument.
		assertEquals("rank(3)", sdk.invokePlugin(activity, Welvaren.PLUGIN_BASE, "rank", 3));
		sdk.logout(activity);

		assertFalse(sdk.isLogin());
		// Three dismissals come from the four-argument excharge and pay calls and from showSplash;
		// the overloads without a listener add nothing.
		assertEquals("[onNotNewVersion, dismissed, dismissed, dismissed]", heard.toString());
		List<String> calls = stubCalls();
		// The sublist starts at base versionUpdate, so the init and login lines logged before it
		// are ignored; logout appears as base cleanLocalData, and every excharge and pay reports
		// unpaid.
		assertEquals(Arrays.asList("base versionUpdate", "base loginServerLog", "base activityOpenLog",
				"base activityBeforeLoginLog", "base excharge 10 s1 unpaid", "base excharge 20 s1 unpaid",
				"base pay 6 gem unpaid", "base pay 12 gem unpaid", "base loginGameCenter", "base loginForum",
				"base setServerId s1", "base showSplash 2000", "base invokePlugin rank 3", "base cleanLocalData"),
				calls.subList(calls.indexOf("base versionUpdate"), calls.size()));
	}

	@Test
	public void eachCallSaysNotInitialisedWithoutBasePlugin() throws Exception {
		Activity activity = freshActivity();
		Welvaren sdk = Welvaren.getInstance();
		List<String> toasts = new ArrayList<String>();
		// Nothing is initialised here, so no base plugin exists. Each call is expected to show a
		// toast ending in an error code: 103 to 109, then 130 to 133, in this order.
		Runnable[] calls = { () -> sdk.versionUpdate(activity, versionListener()), () -> sdk.logout(activity),
				() -> sdk.loginServerLog(activity), () -> sdk.activityOpenLog(activity),
				() -> sdk.activityBeforeLoginLog(activity), () -> sdk.excharge(activity, 1, "s"),
				() -> sdk.excharge(activity, 1, "s", dismissed), () -> sdk.pay(activity, 1, "g"),
				() -> sdk.pay(activity, 1, "g", dismissed), () -> sdk.loginGameCenter(activity),
				() -> sdk.loginForum(activity) };
		for (Runnable call : calls) {
			call.run();
			String text = ShadowToast.getTextOfLatestToast();
			// Only the last three characters are kept, so the test depends on the code and not on
			// the wording before it.
			toasts.add(text.substring(text.length() - 3));
		}
		assertEquals("[103, 104, 105, 106, 107, 108, 109, 130, 131, 132, 133]", toasts.toString());

		sdk.setServerId("s1");
		assertFalse(sdk.isLogin());
		// These calls are checked by result instead of by toast: isLogin and showSplash give
		// false, and invokePlugin gives null.
		assertFalse(sdk.showSplash(activity, 1000, dismissed));
		assertNull(sdk.invokePlugin(activity, Welvaren.PLUGIN_BASE, "rank", 3));
		// A single dismissed is expected in total, although three calls in this test were handed
		// the listener.
		assertEquals("[onCheckVersionFailure, dismissed]", heard.toString());
		assertTrue(stubCalls().isEmpty());
	}
}
