/*
 * Checks init. With a client id, init copies base.zip from the app's assets into the files dir,
 * unpacks base/base.jar, initialises the plugin with that id and logs to the sdklogin group. An
 * empty or null id is refused before any file is written. A stored sdk version that differs from
 * the running one wipes the base folder before it is unpacked again.
 */
package com.welvaren.net;

import static com.welvaren.net.SdkTestSupport.freshActivity;
import static com.welvaren.net.SdkTestSupport.stubCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.app.Activity;
import android.content.Context;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Init loads the base plugin from the app's assets and hands it the client's ids. */
@RunWith(RobolectricTestRunner.class)
public class InitTest {

	@Test
	public void initLoadsBasePluginFromAssets() throws Exception {
		Activity activity = freshActivity();
		Welvaren.init(activity, "1001", "key-1001");

		assertTrue(new File(activity.getFilesDir(), "base.zip").isFile());
		assertTrue(new File(activity.getFilesDir(), "base/base.jar").isFile());
		// get(0): init is the first call the base plugin receives, and it is expected to carry
		// only the client id, not the key.
		assertEquals("base init 1001", stubCalls().get(0));
		assertTrue(SdkLog.readLogFile("sdklogin").contains("init end"));
	}

	@Test
	public void initRejectsEmptyClientId() throws Exception {
		Activity activity = freshActivity();
		for (String clientId : new String[] { "", null }) {
			try {
				Welvaren.init(activity, clientId, "key");
				fail("no exception for " + clientId);
			} catch (IllegalArgumentException expected) {
			}
		}
		// This is checked after both rejections, so neither attempt got as far as unpacking.
		assertFalse(new File(activity.getFilesDir(), "base/base.jar").exists());
	}

	@Test
	public void onlyChangedSdkVersionWipesOldBaseFiles() throws Exception {
		Activity activity = freshActivity();
		Welvaren.init(activity, "1001", "key");
		File old = new File(activity.getFilesDir(), "base/old.dex");
		assertTrue(old.createNewFile());

		Welvaren.init(activity, "1001", "key");
		assertTrue("same version keeps the files", old.exists());

		activity.getSharedPreferences("sdk_version", Context.MODE_PRIVATE).edit().putString("sdk", "3.4.2.0").commit();
		Welvaren.init(activity, "1001", "key");
		assertFalse(old.exists());
		// base.jar is unpacked again after the wipe, so only stray files such as old.dex are lost.
		assertTrue(new File(activity.getFilesDir(), "base/base.jar").isFile());
		assertTrue(SdkLog.readLogFile("sdklogin").contains("sdk changed, del"));
	}
}
