/*
 * Covers Welvaren.authorize against the back end, which is started once for the class. The cases
 * are a login through the base plugin, an immediate failure without a network, a failure after
 * init was given an empty game id, and AuthorizeListener's handling of cancel and error.
 * GameListener turns each callback into a string, so a test can compare the whole sequence at once
 * and catch a duplicate or a missing call.
 */
package com.welvaren.net;

import static com.welvaren.net.SdkTestSupport.awaitBackend;
import static com.welvaren.net.SdkTestSupport.backendMark;
import static com.welvaren.net.SdkTestSupport.freshActivity;
import static com.welvaren.net.SdkTestSupport.stubCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Authorize, its no-network and not-initialised branches, and AuthorizeListener's rules. */
@RunWith(RobolectricTestRunner.class)
public class AuthorizeTest {

	/** Records what the game's listener is told. */
	static class GameListener implements WelvarenDialogListener {
		/**
		 * Entries follow the order of the calls. "complete" carries the bundle's "common" value.
		 */
		final List<String> got = new ArrayList<String>();

		public void onComplete(Bundle values) {
			got.add("complete " + values.getString("common"));
		}

		public void onWelvarenException(WelvarenException error) {
			got.add("exception " + error.getMessage());
		}

		public void onError(DialogError e) {
			got.add("error " + e.getMessage());
		}

		public void onCancel() {
			got.add("cancel");
		}
	}

	@BeforeClass
	public static void backend() throws Exception {
		// @BeforeClass starts the server once for every test here. backendMark and awaitBackend
		// read its log.
		SdkTestSupport.startBackend();
	}

	@Test
	public void authorizeRunsBasePluginAndPassesResultOn() throws Exception {
		Activity activity = freshActivity();
		Welvaren.init(activity, "1001", "key");
		GameListener listener = new GameListener();
		Welvaren.getInstance().authorize(activity, listener);

		// Exactly one callback, complete with common "client_id=1001&uid=1".
		assertEquals("[complete client_id=1001&uid=1]", listener.got.toString());
		assertTrue(stubCalls().contains("base authorize"));
		assertTrue(Welvaren.getInstance().isLogin());
		// The default of -1 tells a stored 0 apart from an absent key, so this checks that the
		// count was actually written as 0.
		assertEquals(0, activity.getSharedPreferences("plugin_data", Context.MODE_PRIVATE).getInt("key_plugin_error", -1));
	}

	@Test
	public void noNetworkFailsAtOnce() throws Exception {
		Activity activity = freshActivity();
		Welvaren.init(activity, "1001", "key");
		ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network, checkNetworkConnected gives false.
		shadowOf(cm).setActiveNetworkInfo(null);
		GameListener listener = new GameListener();
		Welvaren.getInstance().authorize(activity, listener);

		assertEquals("[exception 网络异常]", listener.got.toString());
		// The network check fails before the base plugin is ever run.
		assertFalse(stubCalls().contains("base authorize"));
		// Here the default is 0, so the assertion holds whether the key is 0 or absent; it only
		// checks that no failure was counted.
		assertEquals(0, activity.getSharedPreferences("plugin_data", Context.MODE_PRIVATE).getInt("key_plugin_error", 0));
	}

	@Test
	public void notInitialisedFailsAndUploadsErrorLog() throws Exception {
		Activity activity = freshActivity();
		try {
			// An empty game id makes init throw IllegalArgumentException. The test ignores that
			// and authorizes anyway.
			Welvaren.init(activity, "", "key");
		} catch (IllegalArgumentException expected) {
		}
		// Marks the log position so only reports sent after this point are searched.
		int mark = backendMark();
		GameListener listener = new GameListener();
		Welvaren.getInstance().authorize(activity, listener);

		assertEquals("[exception 加载异常，请检查是否正常初始化  101]", listener.got.toString());
		String report = awaitBackend(mark, "report /sdk_error.php");
		// "flag ok" means the back end found that flag matched md5(data + time + key).
		assertTrue(report, report.contains("flag ok") && report.contains("\"sdkVersion\":\"3.4.3.0.log\""));
	}

	@Test
	public void authorizeListenerResetsCountsAndUploadsOnFailureOnly() throws Exception {
		Activity activity = freshActivity();
		Welvaren.init(activity, "1001", "key");
		Welvaren sdk = Welvaren.getInstance();
		GameListener listener = new GameListener();
		AuthorizeListener wrapper = new AuthorizeListener(sdk, activity, listener);
		int mark = backendMark();

		// The count is set to 2 before each callback so that a reset to 0 shows.
		activity.getSharedPreferences("plugin_data", Context.MODE_PRIVATE).edit().putInt("key_plugin_error", 2).commit();
		wrapper.onCancel();
		assertEquals(0, sdk.resetErrorCount(activity));
		activity.getSharedPreferences("plugin_data", Context.MODE_PRIVATE).edit().putInt("key_plugin_error", 2).commit();
		wrapper.onError(new DialogError("closed", 404, ""));
		assertEquals(0, sdk.resetErrorCount(activity));
		assertEquals("[cancel, error closed]", listener.got.toString());
		awaitBackend(mark, "report /sdk_error.php flag ok");
		// Splitting the log after the mark on "POST /sdk_error.php" gives one more piece than
		// there are uploads, so 1 means the error uploaded and the cancel did not.
		assertEquals("only the failure uploads", 1,
				SdkTestSupport.backendLog().substring(mark).split("POST /sdk_error.php").length - 1);
	}
}
