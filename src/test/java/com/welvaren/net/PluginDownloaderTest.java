/*
 * Calls PluginDownloader's private helpers through reflection to check file-name containment and
 * resumable downloads with an md5 check, without running a whole signed update. The resume test
 * relies on the back end answering Range requests with 206 slices.
 */
package com.welvaren.net;

import static com.welvaren.net.SdkTestSupport.freshActivity;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Context;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PluginDownloader's own rules behind the signature check: file names, resume and md5. */
@RunWith(RobolectricTestRunner.class)
public class PluginDownloaderTest {

	@BeforeClass
	public static void backend() throws Exception {
		SdkTestSupport.startBackend();
	}

	/**
	 * Looks the method up by its exact parameter types, so a change to a helper's signature fails
	 * here with NoSuchMethodException.
	 */
	static Object call(PluginDownloader downloader, String name, Class[] types, Object... args) throws Exception {
		Method method = PluginDownloader.class.getDeclaredMethod(name, types);
		method.setAccessible(true);
		return method.invoke(downloader, args);
	}

	@Test
	public void namesMustStayInsideFilesDir() throws Exception {
		// A null listener is enough, since only private helpers run.
		PluginDownloader downloader = new PluginDownloader(freshActivity(), null);
		Class[] types = { String.class };
		assertEquals(true, call(downloader, "isInsideFilesDir", types, "assistant.zip"));
		// The test expects all of these to be refused: null, empty, the dir itself, names that
		// climb out of it, and a sibling directory whose name only starts like the files dir's.
		for (String name : new String[] { null, "", ".", "../x.zip", "a/../../x.zip", "../files2/x.zip" }) {
			assertEquals(name, false, call(downloader, "isInsideFilesDir", types, name));
		}
	}

	@Test
	public void downloadResumesPartialFileAndChecksMd5() throws Exception {
		Activity activity = freshActivity();
		PluginDownloader downloader = new PluginDownloader(activity, null);
		Class[] types = { String.class, String.class, String.class };
		String url = "http://api.sdk-host.example/plugins/assistant.zip";
		byte[] zip = Files.readAllBytes(new File("stubs/plugins/assistant.zip").toPath());
		String md5 = NetUtils.md5File("stubs/plugins/assistant.zip");
		// Stores the expected md5 under the zip name plus _sign, and writes the first 100 bytes as
		// assistant.zip_temp, so the download has a partial file to resume from.
		activity.getSharedPreferences("plugin_down_file", Context.MODE_PRIVATE).edit().putString("assistant.zip_sign", md5).commit();
		Files.write(new File(activity.getFilesDir(), "assistant.zip_temp").toPath(), Arrays.copyOf(zip, 100));

		// Expected to finish the partial file, match the md5, and leave the full zip as
		// assistant.zip with the temp file gone.
		assertEquals(true, call(downloader, "downloadWithResume", types, url, "assistant.zip", md5));
		assertArrayEquals(zip, Files.readAllBytes(new File(activity.getFilesDir(), "assistant.zip").toPath()));
		assertFalse(new File(activity.getFilesDir(), "assistant.zip_temp").exists());

		// other.zip does not exist on the back end, so the result is false; length() is 0 for a
		// missing file, so the next check passes whether or not a file was created.
		assertEquals(false, call(downloader, "downloadWithResume", types, url, "other.zip", "0123"));
		assertFalse(new File(activity.getFilesDir(), "other.zip").length() > 0);
		assertFalse(new File(activity.getFilesDir(), "other.zip_temp").exists());
	}
}
