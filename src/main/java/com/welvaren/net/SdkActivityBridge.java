/*
 * Loads the plugin screen object by reflection once per activity, then forwards calls to it by
 * method name. If loading fails, screen stays null and every later call returns without doing
 * anything, so the hosting activity keeps working without a screen.
 */
package com.welvaren.net;

import android.app.Activity;
import android.content.Intent;

import java.lang.reflect.Method;

/**
 * Hosts a plugin screen in SdkActivity: the class named by the intent's "plugin_class", loaded from
 * the plugin named by "plugin_type", gets the activity's calls by name.
 */
public class SdkActivityBridge {
	private Object screen;

	private SdkActivityBridge(Object screen) {
		this.screen = screen;
	}

	public static SdkActivityBridge create(Activity activity) {
		Object screen = null;
		try {
			Intent intent = activity.getIntent();
			// A missing extra means the base plugin. Only PLUGIN_ASSISTANT switches to the loader
			// held by the Plugin singleton.
			int type = intent.getIntExtra("plugin_type", Welvaren.PLUGIN_BASE);
			ClassLoader loader = type == Welvaren.PLUGIN_ASSISTANT ? Plugin.getInstance().getClassLoader()
					: Welvaren.getInstance().getPluginLoader();
			Class screenClass = loader.loadClass(intent.getStringExtra("plugin_class"));
			// The screen class needs a public constructor that takes an Activity.
			screen = screenClass.getConstructor(Activity.class).newInstance(activity);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
		}
		return new SdkActivityBridge(screen);
	}

	public void invokeMethodWithArgs(String name, Class[] types, Object[] args) {
		if (screen == null) {
			return;
		}
		try {
			// getMethod finds only public methods whose parameter types match exactly. An
			// exception thrown by the screen arrives wrapped in InvocationTargetException and is
			// logged, not rethrown.
			Method method = screen.getClass().getMethod(name, types);
			method.invoke(screen, args);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
		}
	}

	public void invokeMethod(String name) {
		invokeMethodWithArgs(name, new Class[] {}, new Object[] {});
	}
}
