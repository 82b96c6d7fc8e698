/*
 * Checks three paths by which error data reaches the back end, which is started once for the
 * class. A saved error info string goes up with the next authorize. ErrorLog's contents go up
 * after an AuthorizeListener failure. An uncaught crash goes to front_error.php while the handler
 * set before it still receives it. A reply of "1" clears the stored data and "0" keeps it.
 */
package com.welvaren.net;

import static com.welvaren.net.SdkTestSupport.await;
import static com.welvaren.net.SdkTestSupport.awaitBackend;
import static com.welvaren.net.SdkTestSupport.backendMark;
import static com.welvaren.net.SdkTestSupport.freshActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Saved error info, the error log and crashes reach the back end; "1" clears them. */
@RunWith(RobolectricTestRunner.class)
public class ErrorReportTest {

	@BeforeClass
	public static void backend() throws Exception {
		SdkTestSupport.startBackend();
	}

	/** As on Android 10 and later, reading the device id throws; the reports keep their details. */
	static void noPhoneState(Activity activity) {
		// Denying the permission makes reading the device id fail; the report must still arrive.
		shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE)).setReadPhoneStatePermission(false);
	}

	@Test
	public void savedErrorInfoIsUploadedAtNextLoginAndClearedOnOne() throws Exception {
		Activity activity = freshActivity();
		Welvaren.init(activity, "1001", "key");
		// Saved before the mark, so only the upload made during authorize is searched for.
		Welvaren.getInstance().saveErrorReport(activity, "action: nextTime");
		noPhoneState(activity);
		SharedPreferences prefs = activity.getSharedPreferences("plugin_data", Context.MODE_PRIVATE);
		int mark = backendMark();

		Welvaren.getInstance().authorize(activity, new AuthorizeTest.GameListener());
		String report = awaitBackend(mark, "report /sdk_error.php");
		assertTrue(report, report.contains("flag ok") && report.contains("action: nextTime"));
		// Polls with await because the upload and the clearing happen off the test thread.
		await(() -> prefs.getString("key_plugin_error_info", "x").isEmpty());

		Welvaren.saveErrorInfo(activity, "kept");
		// Calls the result handler directly with "0", with no request, so the newly saved "kept"
		// must remain.
		new ErrorInfoReportTask(Welvaren.getInstance()).onReportResult("0");
		assertEquals("kept", prefs.getString("key_plugin_error_info", ""));
	}

	@Test
	public void errorLogUploadClearsErrorLogOnOne() throws Exception {
		Activity activity = freshActivity();
		Welvaren.init(activity, "1001", "key");
		// Logged before the mark, so the search finds the upload caused by the failure below.
		ErrorLog.logException(new IllegalStateException("disk full"));
		int mark = backendMark();

		new AuthorizeListener(Welvaren.getInstance(), activity, new AuthorizeTest.GameListener())
				.onWelvarenException(new WelvarenException("denied"));
		String report = awaitBackend(mark, "report /sdk_error.php");
		assertTrue(report, report.contains("3.4.3.0.log") && report.contains("disk full"));
		// The log empties only after the back end has answered "1".
		await(() -> ErrorLog.readLog().isEmpty());
	}

	@Test
	public void uncaughtExceptionIsPostedAndPassedOn() throws Exception {
		Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
		AtomicReference<Throwable> passedOn = new AtomicReference<Throwable>();
		// The recording handler is set before init, so a handler installed later has one to pass
		// the crash on to.
		Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> passedOn.set(ex));
		try {
			Activity activity = freshActivity();
			Welvaren.init(activity, "1001", "key");
			noPhoneState(activity);
			int mark = backendMark();
			Thread crashing = new Thread(() -> {
				throw new IllegalStateException("boom");
			}, "game-thread");
			crashing.start();
			// join waits until the crashing thread, and the handlers running on it, have finished
			// before the assertions.
			crashing.join();

			assertTrue(passedOn.get() instanceof IllegalStateException);
			String report = awaitBackend(mark, "report /front_error.php");
			// The report carries the stack trace, whose frames name this test class because the
			// throwing lambda is defined here.
			assertTrue(report, report.contains("flag ok") && report.contains("ErrorReportTest"));
			assertTrue(report, report.contains("\"gameId\":\"1001\""));
		} finally {
			// Restores the previous handler so later tests in the same JVM are not affected.
			Thread.setDefaultUncaughtExceptionHandler(original);
		}
	}
}
