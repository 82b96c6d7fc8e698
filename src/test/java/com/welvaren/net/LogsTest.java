/*
 * Exercises the logging helpers. SdkLog keeps timestamped records per group name in a file and
 * builds a report from them. ErrorLog appends exceptions to a file that restarts once it has
 * passed 60 KB. DebugUtil's three static switches decide what reaches Logcat and toasts.
 * freshActivity resets the switches and the error log, so each test starts quiet.
 */
package com.welvaren.net;

import static com.welvaren.net.SdkTestSupport.freshActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.util.Log;

import java.util.List;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** The SdkLog timeline, ErrorLog with its 60 KB cap, and DebugUtil's switches. */
@RunWith(RobolectricTestRunner.class)
public class LogsTest {

	@Test
	public void sdkLogWritesTimelineFileAndReport() throws Exception {
		SdkLog.setContext(freshActivity());
		// A record added before startGroup is expected to be dropped, since the file pattern
		// starts with the group header followed directly by one.
		SdkLog.addRecord("pay_flow", "stale");
		SdkLog.startGroup("pay_flow");
		SdkLog.addRecord("pay_flow", "one");
		SdkLog.addRecord("pay_flow", "two");

		String file = SdkLog.readLogFile("pay_flow");
		// Each file line is a number, at least six spaces, then the text.
		assertTrue(file, Pattern.matches("\\[pay_flow\\]\n\\d+ {6,}one\n\\d+ {6,}two", file));
		String report = SdkLog.buildGroupReport("pay_flow");
		// The report adds a start line at 0 and closes with a bracketed number, a space, a tab and
		// total.
		assertTrue(report, Pattern.matches("\\[pay_flow\\]\n0 {6}start\n\\d+ +one\n\\d+ +two\n\\[\\d+\\] \t total", report));
		// An unknown group gives a fixed two-line report, not null or an empty string.
		assertEquals("[none]\nno this group", SdkLog.buildGroupReport("none"));
	}

	@Test
	public void errorLogWritesReadsClearsAndRestartsPastCap() throws Exception {
		freshActivity();
		ErrorLog.logException(new IllegalStateException("first"));
		assertTrue(ErrorLog.readLog().contains("IllegalStateException: first"));
		ErrorLog.clearLog();
		assertEquals("", ErrorLog.readLog());

		StringBuilder big = new StringBuilder();
		// Builds 61,450 characters in ten-character steps, just past 60 KB (61,440), so the first
		// write alone crosses the cap.
		while (big.length() <= 1024 * 60) {
			big.append("0123456789");
		}
		ErrorLog.logException(new Exception(big.toString()));
		assertTrue(ErrorLog.readLog().length() > 1024 * 60);
		// This write lands on a log that is already over the cap, so a new file starts: the old
		// text is gone and the log stays under 10 KB.
		ErrorLog.logException(new Exception("after cap"));
		String log = ErrorLog.readLog();
		assertTrue(log.contains("after cap") && log.length() < 1024 * 10);
	}

	@Test
	public void debugUtilSwitches() throws Exception {
		Activity activity = freshActivity();
		DebugUtil.debug("t", "quiet");
		DebugUtil.info("t", "quiet");
		DebugUtil.toast(activity, "quiet");
		DebugUtil.openDebug();
		DebugUtil.debug("t", "debug on");
		DebugUtil.info("t", "info needs verbose");
		DebugUtil.closeDebug();
		// Setting verboseEnabled directly is expected to let both debug and info through even with
		// debug closed; earlier, info with only openDebug was dropped.
		DebugUtil.verboseEnabled = true;
		DebugUtil.debug("t", "verbose debug");
		DebugUtil.info("t", "verbose info");
		DebugUtil.toastEnabled = true;
		DebugUtil.toast(activity, "shown");

		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("t");
		// The three entries are debug on, verbose debug and verbose info; the second is checked
		// only for its level.
		assertEquals(3, logs.size());
		assertEquals("debug on", logs.get(0).msg);
		assertEquals(Log.DEBUG, logs.get(1).type);
		assertEquals("verbose info", logs.get(2).msg);
		// The first toast call ran while toastEnabled was false, so only shown counts.
		assertEquals(1, ShadowToast.shownToastCount());
		assertEquals("shown", ShadowToast.getTextOfLatestToast());
	}
}
