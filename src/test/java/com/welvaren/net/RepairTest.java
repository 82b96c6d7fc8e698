/*
 * Covers repair of a base plugin that keeps failing. The SDK counts logins that never returned a
 * result in plugin_data preferences. On the third such login it deletes the base files, shows a
 * progress dialog and asks the back end for a fresh plugin. With reloads already recorded, it
 * first asks the player in a dialog and records which button was pressed in key_plugin_error_info.
 * The signature check sits between download and reload, so the tests call ReloadListener directly
 * to see what follows a passed check.
 */
package com.welvaren.net;

import static com.welvaren.net.SdkTestSupport.await;
import static com.welvaren.net.SdkTestSupport.awaitBackend;
import static com.welvaren.net.SdkTestSupport.backendMark;
import static com.welvaren.net.SdkTestSupport.freshActivity;
import static com.welvaren.net.SdkTestSupport.idle;
import static com.welvaren.net.SdkTestSupport.stubCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Message;

import java.io.File;
import java.util.Collections;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Repeated failed logins wipe and repair the base plugin, then ask before more reloads. */
@RunWith(RobolectricTestRunner.class)
public class RepairTest {

	@BeforeClass
	public static void backend() throws Exception {
		SdkTestSupport.startBackend();
	}

	/** Two earlier logins that never returned a result, and as many reloads; init from the application. */
	private static Activity afterFailedLogins(int reloads) throws Exception {
		// init gets the application rather than an activity, so any activity the SDK shows dialogs
		// on has to come from authorize.
		Activity activity = freshActivity();
		Welvaren.init(activity.getApplication(), "1001", "key");
		// With key_plugin_error at 2, the next authorize is the third login without a result;
		// key_plugin_reload_count sets how many reloads came before.
		activity.getSharedPreferences("plugin_data", Context.MODE_PRIVATE).edit().putInt("key_plugin_error", 2)
				.putInt("key_plugin_reload_count", reloads).commit();
		return activity;
	}

	@Test
	public void thirdLoginWithoutResultRepairsAndReloads() throws Exception {
		Activity activity = afterFailedLogins(0);
		int mark = backendMark();
		AuthorizeTest.GameListener listener = new AuthorizeTest.GameListener();
		ErrorReportTest.noPhoneState(activity);
		Welvaren.getInstance().authorize(activity, listener);

		// Checked straight after authorize returns, so the wipe has to happen before authorize
		// returns, not in background work.
		assertFalse(new File(activity.getFilesDir(), "base").exists());
		assertFalse(new File(activity.getFilesDir(), "base.zip").exists());
		Dialog progress = ShadowDialog.getLatestDialog();
		assertTrue(progress instanceof ProgressDialog && progress.isShowing());
		// The fresh plugin is requested by game id and client id, both 1001 here.
		awaitBackend(mark, "GET /service/version/plugin?game_id=1001&client_id=1001");
		await(() -> !progress.isShowing());
		// The game listener hears nothing while the repair runs.
		assertTrue(listener.got.toString(), listener.got.isEmpty());

		// Behind the signature check: a verified base plugin reloads and logs in again.
		new ReloadListener(Welvaren.getInstance(), activity).onPluginReady(new PluginConfig());
		// Idling the main looper delivers the login that follows the reload, so its complete
		// result reaches the listener given to authorize.
		idle(0);
		assertEquals("[complete client_id=1001&uid=1]", listener.got.toString());
		assertTrue(new File(activity.getFilesDir(), "base/base.jar").isFile());
	}

	@Test
	public void afterTwoReloadsDialogAsksAndEachButtonActs() throws Exception {
		// With one reload recorded, the dialog is expected instead of the silent repair of the
		// previous test.
		Activity activity = afterFailedLogins(1);
		SharedPreferences prefs = activity.getSharedPreferences("plugin_data", Context.MODE_PRIVATE);
		AuthorizeTest.GameListener listener = new AuthorizeTest.GameListener();

		Welvaren.getInstance().authorize(activity, listener);
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("温馨提示", shadowOf(ask).getTitle());
		// A non-null token shows the dialog is attached to the activity passed to authorize,
		// although init had only the application.
		assertNotNull("the login activity's window token", ask.getWindow().getAttributes().token);
		assertEquals("明天再来", ask.getButton(AlertDialog.BUTTON_NEGATIVE).getText());
		// The negative button cancels the game's login and records nextTime.
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		idle(0);
		assertFalse(ask.isShowing());
		assertEquals("[cancel]", listener.got.toString());
		assertTrue(prefs.getString("key_plugin_error_info", "").endsWith("action: nextTime"));

		// The same state asks again; this time the positive button records update and starts the
		// repair with a progress dialog.
		Welvaren.getInstance().authorize(activity, listener);
		ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("更新", ask.getButton(AlertDialog.BUTTON_POSITIVE).getText());
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle(0);
		assertTrue(prefs.getString("key_plugin_error_info", "").endsWith("action: update"));
		assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
	}

	@Test
	public void loadResultHandlerActsOnlyOnItsTwoMessages() throws Exception {
		Activity activity = freshActivity();
		Welvaren.init(activity, "1001", "key");
		Welvaren sdk = Welvaren.getInstance();
		AuthorizeTest.GameListener listener = new AuthorizeTest.GameListener();
		// A handler bound to the SDK, which has received no activity through authorize.
		LoadResultHandler handler = new LoadResultHandler(sdk);

		Message reload = Message.obtain();
		// Message 1 is the reload request. Without an activity from authorize it is expected to do
		// nothing, so base init stays at one, from Welvaren.init.
		reload.what = 1;
		handler.handleMessage(reload);
		assertEquals("no activity yet, no reload", 1, Collections.frequency(stubCalls(), "base init 1001"));

		sdk.dialogListener = listener;
		Message other = Message.obtain();
		// A code other than the two the handler acts on is ignored, so the listener gets nothing
		// from it.
		other.what = 3;
		handler.handleMessage(other);
		// A failed reload is expected to report an exception with code 102 to dialogListener, set
		// two lines earlier, and to delete the base folder and zip.
		new ReloadListener(sdk, activity).onPluginFailed();
		idle(0);
		assertEquals("[exception 加载异常 102]", listener.got.toString());
		assertFalse(new File(activity.getFilesDir(), "base").exists());
		assertFalse(new File(activity.getFilesDir(), "base.zip").exists());
	}
}
