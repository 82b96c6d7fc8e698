/*
 * Checks that Plugin forwards to the assistant once SdkTestSupport.loadAssistant has loaded it,
 * and that without an assistant each call returns a neutral value and reaches nothing. The calls
 * made on Plugin and Welvaren are compared, in order, with the stubCalls record.
 */
package com.welvaren.net;

import static com.welvaren.net.SdkTestSupport.freshActivity;
import static com.welvaren.net.SdkTestSupport.stubCalls;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import com.welvaren.sdk.SdkListener;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Plugin notifications, and the assistant driven through com.welvaren.net.Plugin. */
@RunWith(RobolectricTestRunner.class)
public class AssistantTest {

	@Test
	public void basePluginNotificationReachesBothPlugins() throws Exception {
		Activity activity = freshActivity();
		Welvaren.init(activity, "1001", "key");
		SdkTestSupport.loadAssistant(activity);
		// Authorizing makes the base plugin announce "login", and the test expects both plugins to
		// record onNotifyChanged with it.
		Welvaren.getInstance().authorize(activity, new AuthorizeTest.GameListener());

		List<String> calls = stubCalls();
		assertTrue(calls.toString(), calls.containsAll(Arrays.asList("base onNotifyChanged login",
				"assistant onNotifyChanged login")));
	}

	@Test
	public void assistantIsControlledThroughPlugin() throws Exception {
		Activity activity = freshActivity();
		Welvaren.init(activity, "1001", "key");
		SdkTestSupport.loadAssistant(activity);
		Plugin plugin = Plugin.getInstance();
		// Remembers the record's length so only the calls made from here on are compared.
		int from = stubCalls().size();

		plugin.setSdkListener(new SdkListener() {
		});
		plugin.show(activity);
		Welvaren.getInstance().setServerId("s2");
		Welvaren.getInstance().setServerId("s3");
		plugin.postResult(true, "order-1");
		plugin.onStart();
		plugin.onRestart();
		plugin.onResume();
		plugin.onPause();
		plugin.onStop();
		assertEquals("gift(9)", Welvaren.getInstance().invokePlugin(activity, Welvaren.PLUGIN_ASSISTANT, "gift", 9));
		Welvaren.getInstance().logout(activity);
		plugin.onDestroy();

		// The expected order has each setServerId reach the assistant before base, with loadData
		// following s2 but not s3, and base cleanLocalData running before assistant logout.
		assertEquals(Arrays.asList("assistant setSdkListener true", "assistant show", "assistant setServerId s2",
				"assistant loadData", "base setServerId s2", "assistant setServerId s3", "base setServerId s3",
				"assistant postResult true order-1", "assistant onStart", "assistant onRestart", "assistant onResume",
				"assistant onPause", "assistant onStop", "assistant invokePlugin gift 9", "base cleanLocalData",
				"assistant logout", "assistant onDestroy"), stubCalls().subList(from, stubCalls().size()));
		// After logout and onDestroy, getInstance gives a different object, so a reference held
		// from before must not be reused.
		assertNotSame(plugin, Plugin.getInstance());
	}

	@Test
	public void withoutAssistantCallsFallBackQuietly() throws Exception {
		Activity activity = freshActivity();
		// No init and no loadAssistant, so no plugin is loaded.
		Plugin plugin = Plugin.getInstance();
		plugin.setSdkListener(null);
		plugin.show(activity);
		plugin.postResult(false, "x");
		plugin.onResume();
		plugin.logout(activity);

		assertNull(Welvaren.getInstance().invokePlugin(activity, Welvaren.PLUGIN_ASSISTANT, "gift", 9));
		assertFalse(plugin.doOnCreate(activity, new Intent().putExtra("share_result", "ok"), null));
		assertFalse(plugin.doOnNewIntent(new Intent()));
		assertFalse(plugin.doOnActivityResult(1, 2, null));
		assertNull(plugin.getObservable());
		// An empty record proves that none of the calls above reached any plugin.
		assertTrue(stubCalls().isEmpty());
	}
}
