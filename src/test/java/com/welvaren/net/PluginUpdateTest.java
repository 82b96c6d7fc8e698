/*
 * Follows what happens after a login. The SDK asks the back end for the plugin list, checks each
 * entry's signature against its built-in key and loads only the plugins that pass. The back end
 * here signs with its own key, so the first test expects every entry to fail. The later tests hand
 * a config straight to PluginReadyHandler to see the load path that follows a passed check.
 */
package com.welvaren.net;

import static com.welvaren.net.SdkTestSupport.await;
import static com.welvaren.net.SdkTestSupport.awaitBackend;
import static com.welvaren.net.SdkTestSupport.backendMark;
import static com.welvaren.net.SdkTestSupport.freshActivity;
import static com.welvaren.net.SdkTestSupport.stubCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Bundle;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** After a login the plugin list is fetched and checked; what verifies is loaded. */
@RunWith(RobolectricTestRunner.class)
public class PluginUpdateTest {

	@BeforeClass
	public static void backend() throws Exception {
		SdkTestSupport.startBackend();
	}

	@Test
	public void loginFetchesListAndSkipsEntriesNotSignedWithBuiltInKey() throws Exception {
		Activity activity = freshActivity();
		Welvaren.init(activity, "1001", "key");
		int mark = backendMark();
		Welvaren.getInstance().authorize(activity, new AuthorizeTest.GameListener());

		// The request carries the client id, the logged-in user's uid and the sdk version.
		awaitBackend(mark, "GET /plugin/config?client_id=1001&uid=1&sdk_version=3.4.3.0");
		// Waits until the base entry's failure line is logged, then checks assistant's line.
		await(() -> SdkLog.readLogFile("sdklogin").contains("dl check base failed"));
		String log = SdkLog.readLogFile("sdklogin");
		assertTrue(log.contains("dl check assistant failed"));
		assertFalse(log.contains("dl assistant ok"));
		// A failed check must not lead to a download: no request for /plugins/ appears after the
		// mark.
		assertFalse(SdkTestSupport.backendLog().substring(mark).contains("GET /plugins/"));
		// No plugin was loaded, so Plugin has no class loader.
		assertNull(Plugin.getInstance().getClassLoader());
	}

	@Test
	public void verifiedAssistantIsLoadedInitialisedAndGetsHeldServerId() throws Exception {
		Activity activity = freshActivity();
		Welvaren.init(activity, "1001", "key");
		// The server id is set before the assistant exists; the plugin is expected to receive it
		// right after its init.
		Welvaren.getInstance().setServerId("s7");
		AtomicInteger successes = new AtomicInteger();
		Welvaren.getInstance().setPluginListener(successes::incrementAndGet);

		SdkTestSupport.loadAssistant(activity);

		assertEquals(1, successes.get());
		String calls = stubCalls().toString();
		// Order matters here: init, then the held server id, then loadData.
		assertTrue(calls, calls.contains("assistant init assistant, assistant setServerId s7, assistant loadData"));
		assertTrue(SdkLog.readLogFile("sdklogin").contains("load assistant end"));
	}

	@Test
	public void baseEntryOnlyCarriesDevLogFlag() throws Exception {
		Activity activity = freshActivity();
		Welvaren.init(activity, "1001", "key");
		PluginConfig base = new PluginConfig();
		base.setSdkTag("base");
		base.setDevLogEnabled(true);
		// A base entry is not loaded again: only its devLog flag is applied, which turns on
		// verbose logging and is passed to the base plugin.
		new PluginReadyHandler(Welvaren.getInstance(), new Bundle(), activity).onPluginReady(base);

		assertTrue(DebugUtil.verboseEnabled);
		assertTrue(stubCalls().contains("base openDevLog true"));
		assertFalse(SdkLog.readLogFile("sdklogin").contains("load base start"));
	}
}
