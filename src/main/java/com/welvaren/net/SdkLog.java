/*
 * Records labelled timestamps in named groups. Each group's records are kept in a static map and
 * also written to a per-group file under a fixed folder on external storage, and to logcat as well
 * when that is enabled. beginGroup replaces any existing group of the same name and truncates its
 * file, while addRecord appends an entry holding the milliseconds since the group's previous
 * record and creates the group on first use. Once setContext has been called, file names are
 * prefixed with the app's package name, so records written before and after that call go to
 * different files.
 */
package com.welvaren.net;

import android.content.Context;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * 
 *         This is a utils class to statistics method`s time cost. Usage:
 * 
 *         SdkLog.startGroup("pay_flow");
 *         SdkLog.addRecord("pay_flow", "one");
 *         SdkLog.addRecord("pay_flow", "two");
 *         SdkLog.addRecord("pay_flow", "three");
 */

public class SdkLog {
	/**
	 * When this is false, beginGroup and addRecord return null and record nothing.
	 */
	private static boolean enabled = true;
	private static boolean fileLogEnabled = true;
	/**
	 * This starts false, so printTimeLine returns at once and no logcat lines are written unless
	 * it is changed.
	 */
	private static boolean logcatEnabled = false;

	private static Context appContext = null;

	/** 日志路径文件夹 **/
	private final static String logDirectory = Environment.getExternalStorageDirectory().getAbsolutePath() + "/.welvaren/sdklog/";

	static {
		// The result of mkdirs is ignored. If the folder cannot be created, later writes fail
		// inside writeLogFile and are silently dropped.
		try {
			File file = new File(logDirectory);
			if (!file.exists()) {
				file.mkdirs();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static HashMap groups = new HashMap(); // key: group name, value: list of records

	/**
	 * Set to false when a group begins and to true once buildGroupReport has formatted that group.
	 */
	private static HashMap closedGroups = new HashMap(); // key: group name, value: whether a report was built

	public static void setContext(Context context) {
		appContext = context;
	}

	public static ArrayList startGroup(String groupName) {

		return beginGroup(groupName, "start");
	}

	/**
	 * The first record has an elapsed time of 0 and anchors the elapsed time of the next record.
	 */
	public static synchronized ArrayList beginGroup(String groupName, String firstRecordLabel) {
		if (!enabled)
			return null;

		ArrayList group = new ArrayList();
		try {
			groups.put(groupName, group);
			closedGroups.put(groupName, false);
			group.add(new TimeRecord(System.currentTimeMillis(), firstRecordLabel));

			String msg = "[" + groupName + "]";
			resetLogFile(groupName, msg);

			if (logcatEnabled) {
				Log.i(groupName, msg);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return group;
	}

	public static synchronized ArrayList addRecord(String groupName, String label) {
		if (!enabled)
			return null;

		ArrayList group = null;
		try {

			if (groups.containsKey(groupName)) {
				group = (ArrayList) groups.get(groupName);
			} else {
				// startGroup adds a start record, so the first label added to a new group is timed
				// against that record.
				group = startGroup(groupName);
			}

			// If the list is empty, a seed record is added so the new record has a previous
			// timestamp to measure from.
			if (group.size() == 0) {
				group.add(new TimeRecord(System.currentTimeMillis(), label));
			}

			TimeRecord newRecord = new TimeRecord();
			newRecord.timestamp = System.currentTimeMillis();

			if (group.size() > 0) {
				// Elapsed time is measured from the previous record, not from the group's start.
				// For example, records at 1000, 1250 and 1600 ms get 0, 250 and 350.
				long startMillis = ((TimeRecord) group.get(group.size() - 1)).timestamp;
				newRecord.elapsedMillis = newRecord.timestamp - startMillis;
			}

			newRecord.label = label;
			group.add(newRecord);

			// %-7d left-justifies the elapsed time in seven columns, so 250 becomes "250    "
			// followed by the label. The leading newline is needed because the file starts with
			// "[group]" and no line break.
			String msg = String.format("\n%-7d%s", newRecord.elapsedMillis, newRecord.label);

			appendToLogFile(groupName, msg);

			if (SdkLog.logcatEnabled) {
				Log.i(groupName, msg);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}

		return group;
	}

	/**
	 * Building the report also marks the group closed, but that only happens when logcat output is
	 * enabled.
	 */
	public static void printTimeLine(String groupName) {
		if (!logcatEnabled)
			return;

		String msg = buildGroupReport(groupName);
		Log.i("time_line", "----------");
		Log.i("", msg);
	}

	/**
	 * The file is deleted first because writing with RandomAccessFile from position 0 would leave
	 * the tail of a longer old file in place.
	 */
	private static void resetLogFile(String groupName, String content) {
		if (!fileLogEnabled)
			return;

		File logFile = new File(getLogFilePath(groupName));

		if (logFile.exists()) {
			logFile.delete();
		}
		writeLogFile(groupName, content, false);
	}

	private static void appendToLogFile(String groupName, String content) {
		if (!fileLogEnabled)
			return;

		writeLogFile(groupName, content, true);
	}

	/**
	 * Gives prefix-less paths until setContext supplies a context, for example logDirectory +
	 * "pay_flow" as opposed to logDirectory + package name + ".pay_flow".
	 */
	private static String getLogFilePath(String groupName) {
		String path = "";

		if (appContext != null) {
			path = logDirectory + appContext.getPackageName() + "." + groupName;
		} else {
			path = logDirectory + groupName;
		}
		return path;
	}

	/**
	 * Opens the file on each call and closes it through try-with-resources. An IOException
	 * discards the entry without any notice.
	 */
	private static void writeLogFile(String groupName, String content, boolean append) {

		String path = getLogFilePath(groupName);
		try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
			// Without append, writing starts at offset 0.
			if (append) {
				long pointer = file.length();
				file.seek(pointer);
			}

			byte[] bytes = content.getBytes("utf-8");
			file.write(bytes);
		} catch (IOException e) {
		}
	}

	public static String readLogFile(String groupName) {
		String path = getLogFilePath(groupName);
		String result = "";
		// Opening in "rw" mode creates the file if it is missing, so an unknown group gives an
		// empty string.
		try (RandomAccessFile file = new RandomAccessFile(path, "rw")) {
			byte[] bytes = new byte[(int) file.length()];
			file.read(bytes);
			result = new String(bytes, "utf-8");
		} catch (IOException e) {
		}
		return result;
	}

	/**
	 * For records at 1000, 1250 and 1600 ms, this produces lines with 0, 250 and 350, then "[600]"
	 * followed by total. An unknown group yields its name and "no this group", and any exception
	 * yields "error".
	 */
	public static String buildGroupReport(String groupName) {
		try {
			ArrayList group = null;
			if (groups.containsKey(groupName)) {
				group = (ArrayList) groups.get(groupName);
			}

			StringBuilder sb = new StringBuilder(1024);
			sb.append("[" + groupName + "]");

			if (group == null) {
				sb.append("\nno this group");
			} else {
				for (TimeRecord r : (ArrayList<TimeRecord>) group) {
					sb.append(String.format("\n%-7d%s", r.elapsedMillis, r.label));
				}

				TimeRecord first = (TimeRecord) group.get(0);
				TimeRecord last = (TimeRecord) group.get(group.size() - 1);
				long elapsedTotal = last.timestamp - first.timestamp;
				sb.append("\n[" + elapsedTotal + "] \t " + "total");
				closedGroups.put(groupName, true);
			}

			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "error";
	}
}
