package com.welvaren.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.welvaren.net.DialogError;
import com.welvaren.net.SdkLog;
import com.welvaren.net.SdkTestSupport;
import com.welvaren.net.Welvaren;
import com.welvaren.net.WelvarenDialogListener;
import com.welvaren.net.WelvarenException;
import com.welvaren.net.WelvarenVersionUpdateListener;
import com.welvaren.sdk.SdkActivity;
import com.welvaren.sdk.wxapi.WXEventHandlerActivity;

import java.lang.reflect.Proxy;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * A game's short run of the SDK, with Robolectric as the Android host and the stand-ins of stubs/
 * behind it. Run: mvn -q test -Dtest=ExampleGame
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleGame {

	static void print(String line) {
		System.out.println("[game] " + line);
	}

	@Test
	public void play() throws Exception {
		// The host's part: an activity, a connected network (Robolectric's default) and the back end.
		SdkTestSupport.startBackend();
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

		Welvaren.init(activity, "1001", "key-1001");
		Welvaren sdk = Welvaren.getInstance();
		sdk.setPluginListener(() -> print("plugin listener: onSuccess"));
		sdk.authorize(activity, new WelvarenDialogListener() {
			public void onComplete(Bundle values) {
				print("authorize: onComplete " + values.getString("common"));
			}

			public void onWelvarenException(WelvarenException error) {
				print("authorize: onWelvarenException " + error.getMessage());
			}

			public void onError(DialogError e) {
				print("authorize: onError " + e.getMessage());
			}

			public void onCancel() {
				print("authorize: onCancel");
			}
		});
		sdk.setServerId("s1");
		print("isLogin: " + sdk.isLogin());
		sdk.pay(activity, 6, "60 gems", dialog -> print("pay: dismissed"));
		sdk.excharge(activity, 10, "s1", dialog -> print("excharge: dismissed"));
		sdk.versionUpdate(activity, (WelvarenVersionUpdateListener) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { WelvarenVersionUpdateListener.class }, (proxy, method, args) -> {
					print("versionUpdate: " + method.getName());
					return null;
				}));
		print("showSplash: " + sdk.showSplash(activity, 1500, dialog -> print("splash: dismissed")));
		print("invokePlugin: " + sdk.invokePlugin(activity, Welvaren.PLUGIN_BASE, "rank", 3));
		sdk.loginServerLog(activity);
		sdk.activityOpenLog(activity);
		sdk.activityBeforeLoginLog(activity);

		Intent screen = new Intent(activity, SdkActivity.class).putExtra("plugin_class", "com.welvaren.sdk.PluginScreen");
		Robolectric.buildActivity(SdkActivity.class, screen).setup().pause().stop().destroy();
		// Without an assistant plugin (the back end stand-in can't sign one with the maker's key) no
		// handler takes the share result, and the activity waits for a tap.
		Intent share = new Intent(activity, WXEventHandlerActivity.class).putExtra("share_result", "ok");
		print("share activity closed itself: "
				+ Robolectric.buildActivity(WXEventHandlerActivity.class, share).setup().get().isFinishing());
		sdk.logout(activity);
		print("isLogin after logout: " + sdk.isLogin());

		// Let the plugin list request that followed the login finish.
		SdkTestSupport.await(() -> SdkLog.readLogFile("sdklogin").contains("dl check base"));
		print("the plugin stand-ins recorded: " + SdkTestSupport.stubCalls());
		print("sdklogin timeline:" + SdkLog.readLogFile("sdklogin"));
	}
}
