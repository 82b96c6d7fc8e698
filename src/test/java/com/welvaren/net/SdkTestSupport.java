/*
 * Shared helpers that give each test a blank SDK state, as in a new process, and let it wait on
 * work that finishes off the test thread. Back-end tests start a separate Java process and read
 * what it prints from target/backend.log; backendMark records the log's current length, so later
 * searches see only new lines. Waiting works by idling Robolectric's main looper between sleeps,
 * because AsyncTask results and handler messages run only when it is idled. freshActivity must be
 * the first call in a test.
 */
package com.welvaren.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Looper;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;

/**
 * The host's part for the tests and the example: the back end stand-in, a fresh SDK state, waiting
 * for background work, and what the plugin stand-ins recorded.
 */
public class SdkTestSupport {
	/**
	 * Every started process appends to this file and nothing here truncates it, so marks stay
	 * valid across tests and runs.
	 */
	static final File BACKEND_LOG = new File("target/backend.log");
	private static Process backend;

	/** Starts stubs/backend/BackendStub.java in its own process when 127.0.0.1:443 doesn't answer. */
	public static synchronized void startBackend() throws Exception {
		// A server already listening on 443, started by an earlier test class or by hand, is
		// reused.
		if (answers()) {
			return;
		}
		String java = System.getProperty("java.home") + "/bin/java";
		// Launches the single-file source with the JVM that runs the tests, merging stderr into
		// the log.
		backend = new ProcessBuilder(java, "stubs/backend/BackendStub.java").redirectErrorStream(true)
				.redirectOutput(ProcessBuilder.Redirect.appendTo(BACKEND_LOG)).start();
		final Process started = backend;
		// Ends the process when the test JVM exits; a reused server is left running.
		Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
		// Polls every 200 ms for up to 60 s, and fails early if the process exits, for example
		// because it cannot bind its ports.
		long end = System.currentTimeMillis() + 60000;
		while (!answers()) {
			if (System.currentTimeMillis() > end || !started.isAlive()) {
				throw new IllegalStateException("back end stand-in did not start, see " + BACKEND_LOG);
			}
			Thread.sleep(200);
		}
	}

	private static boolean answers() {
		try (Socket socket = new Socket()) {
			// A plain TCP connect with a 500 ms timeout and no TLS handshake, so any listener on
			// the port counts.
			socket.connect(new InetSocketAddress("127.0.0.1", 443), 500);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public static int backendMark() throws Exception {
		// A character count of the decoded log, the same unit as the substring offsets in
		// awaitBackend.
		return backendLog().length();
	}

	public static String backendLog() throws Exception {
		return BACKEND_LOG.exists() ? new String(Files.readAllBytes(BACKEND_LOG.toPath()), "UTF-8") : "";
	}

	/** The first line the stand-in printed after mark that contains text. */
	public static String awaitBackend(int mark, String text) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		while (System.currentTimeMillis() < end) {
			// Rereads the whole log each round, scans only what follows mark, and idles the looper
			// between rounds so app callbacks keep running during the wait of up to 20 s.
			for (String line : backendLog().substring(mark).split("\n")) {
				if (line.contains(text)) {
					return line;
				}
			}
			idle(100);
		}
		throw new AssertionError("back end never printed " + text);
	}

	/** Runs the main looper until the condition holds: AsyncTask results arrive there. */
	public static void await(BooleanSupplier condition) throws Exception {
		long end = System.currentTimeMillis() + 20000;
		// The condition is checked before the first idle, so one that already holds returns at
		// once without running the looper.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out");
			}
			idle(50);
		}
	}

	public static void idle(long millis) throws Exception {
		// Idle, sleep, idle: the first idle runs queued messages, the sleep gives background
		// threads time, and the second idle delivers what they posted meanwhile.
		shadowOf(Looper.getMainLooper()).idle();
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** A process that has not called init yet: the SDK's singletons and loaded plugins are dropped. */
	public static Activity freshActivity() throws Exception {
		// Background work of an earlier test finishes first, against the state it started with.
		CountDownLatch drained = new CountDownLatch(1);
		// A task on SERIAL_EXECUTOR runs only after every earlier one, so the latch opens once
		// earlier tests' AsyncTasks are done; the wait gives up after 30 s either way.
		AsyncTask.SERIAL_EXECUTOR.execute(drained::countDown);
		drained.await(30, TimeUnit.SECONDS);
		idle(0);
		for (String name : new String[] { "instance", "pluginClass", "pluginInstance", "pluginLoader", "clientId",
				"appContext" }) {
			// These names must match Welvaren's static fields; a rename makes getDeclaredField
			// throw.
			setStatic(Welvaren.class, name, null);
		}
		setStatic(Plugin.class, "instance", null);
		// The switches and the error log live in static fields and a file shared across tests, so
		// they are reset here.
		DebugUtil.debugEnabled = DebugUtil.toastEnabled = DebugUtil.verboseEnabled = false;
		ErrorLog.clearLog();
		// setup() takes the activity through create, start and resume, so it is visible and can
		// own dialogs.
		return Robolectric.buildActivity(Activity.class).setup().get();
	}

	private static void setStatic(Class type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** What the plugin stand-ins recorded, in order. */
	public static List<String> stubCalls() {
		List<String> calls = new ArrayList<String>();
		// Reads Robolectric's captured Logcat entries for the PluginStub tag only.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("PluginStub")) {
			calls.add(item.msg);
		}
		return calls;
	}

	/** Downloaded-and-unzipped assistant.zip handed on as PluginDownloader does; waits for its load. */
	public static void loadAssistant(Activity activity) throws Exception {
		File zip = new File(activity.getFilesDir(), "assistant.zip");
		Files.copy(new File("stubs/plugins/assistant.zip").toPath(), zip.toPath());
		// Unzips into the files dir, where getJarPath later looks for assistant/assistant.jar.
		NetUtils.unzip(zip, activity.getFilesDir().getAbsolutePath());
		PluginConfig config = new PluginConfig();
		config.setSdkTag("assistant");
		config.setZipName("assistant.zip");
		config.setJarPath(NetUtils.getJarPath(activity, "assistant"));
		config.setPluginDir(NetUtils.getPluginDir(activity, "assistant"));
		// Calling the handler directly skips the list fetch and the signature check; loading
		// continues off the test thread, hence the wait on pluginLoaded.
		new PluginReadyHandler(Welvaren.getInstance(), new Bundle(), activity).onPluginReady(config);
		await(() -> Welvaren.getInstance().pluginLoaded);
	}
}
