/*
 * Covers NetUtils: loading a plugin from its config, copying the zip from assets when it is
 * absent, and parsing the back end's plugin list into PluginConfig entries with local paths filled
 * in. The back end is started once per class because getPluginList makes real HTTPS requests.
 */
package com.welvaren.net;

import static com.welvaren.net.SdkTestSupport.freshActivity;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The plugin files, the class loader and the plugin list that init and the update rest on. */
@RunWith(RobolectricTestRunner.class)
public class NetUtilsTest {

	@BeforeClass
	public static void backend() throws Exception {
		SdkTestSupport.startBackend();
	}

	/**
	 * Builds the minimum config loadPlugin needs: the jar path and plugin dir from NetUtils, and
	 * the zip name as the tag plus .zip.
	 */
	static PluginConfig config(Activity activity, String tag) {
		PluginConfig config = new PluginConfig();
		config.setJarPath(NetUtils.getJarPath(activity, tag));
		config.setPluginDir(NetUtils.getPluginDir(activity, tag));
		config.setZipName(tag + ".zip");
		return config;
	}

	@Test
	public void loadPluginFallsBackToAssetsAndIsNullWithoutJar() throws Exception {
		Activity activity = freshActivity();
		assertNotNull(NetUtils.loadPlugin(activity, config(activity, "base")));
		assertTrue(new File(activity.getFilesDir(), "base.zip").isFile());
		// The copied zip must have the same md5 as the one kept in stubs/plugins.
		assertEquals(NetUtils.md5File("stubs/plugins/base.zip"), NetUtils.md5File(activity.getFilesDir() + "/base.zip"));

		assertNull("no such asset", NetUtils.loadPlugin(activity, config(activity, "pay")));
		// With an existing but unreadable assistant.zip, loadPlugin is expected to keep it, not
		// fall back to assets, and return null.
		Files.write(new File(activity.getFilesDir(), "assistant.zip").toPath(), "not a zip".getBytes());
		assertNull("a broken zip is not replaced", NetUtils.loadPlugin(activity, config(activity, "assistant")));
	}

	@Test
	public void pluginListMapsEntriesAndIsEmptyOnBadBody() throws Exception {
		Activity activity = freshActivity();
		// The back end lists its zips in sorted name order, so assistant is the first of the two
		// entries.
		List<PluginConfig> list = NetUtils.getPluginList(activity, "https://api.sdk-host.example/plugin/config?x=1");
		assertEquals(2, list.size());
		PluginConfig assistant = list.get(0);
		assertEquals("assistant", assistant.getSdkTag());
		assertEquals("assistant.zip", assistant.getZipName());
		assertEquals("http://api.sdk-host.example/plugins/assistant.zip", assistant.getDownloadUrl());
		assertEquals(NetUtils.md5File("stubs/plugins/assistant.zip"), assistant.getMd5());
		assertFalse(assistant.getSignature().isEmpty());
		assertFalse(assistant.isDevLogEnabled());
		// Local paths are built from the files dir and the tag, because the reply carries only
		// name, file, url, md5, sign and devLog.
		assertEquals(activity.getFilesDir() + "/assistant/assistant.jar", assistant.getJarPath());
		assertEquals(activity.getFilesDir() + "/assistant", assistant.getPluginDir());

		// Three failures each give an empty list rather than null or an exception: a body that is
		// not a plugin list, a 404 with no body, and a port where nothing listens.
		assertTrue(NetUtils.getPluginList(activity, "http://report.example/sdk_error.php").isEmpty());
		assertTrue(NetUtils.getPluginList(activity, "https://api.sdk-host.example/missing").isEmpty());
		assertTrue(NetUtils.getPluginList(activity, "https://127.0.0.1:1/plugin/config").isEmpty());
	}
}
