/*
 * Drives an assistant plugin that is loaded at runtime through a DexClassLoader, calling every
 * feature on it by reflection so this SDK does not depend on the plugin's classes at compile time.
 * loadAssistant must run first: it resolves the assistant class named in PluginConfig and a fixed
 * EventHandler class, gets an object of each from a static getInstance, and attaches Welvaren's
 * observer to the assistant's Observable. Most forwarding methods do nothing when no assistant
 * instance exists, and they catch and log any Exception through ErrorLog instead of throwing it.
 * One shared instance holds all this state, and onDestroy discards it.
 */
package com.welvaren.net;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.welvaren.sdk.SdkListener;

import dalvik.system.DexClassLoader;

import java.util.Observable;

public class Plugin {
	// 助手对应Class
	private Class assistantClass;
	// 助手实例
	private Object assistantInstance;
	// 分享事件处理对应Class
	private Class eventHandlerClass;
	// 分享事件处理实例
	private Object eventHandlerInstance;

	// 助手是否正在显示
	private boolean showing;

	/**
	 * Holds a server id only when it was set before an assistant existed. initAssistant moves on
	 * to loadAssistantData only when this is non-null. An id set after loading goes straight to
	 * the plugin and leaves this null.
	 */
	private String serverId = null;

	/**
	 * Kept so other code can load further classes from the same plugin through getClassLoader.
	 */
	private DexClassLoader classLoader = null;
	/**
	 * 调用show时传入的context
	 */
	private Context showContext = null;

	protected DexClassLoader getClassLoader() {
		return classLoader;
	}

	/**
	 * 加载助手
	 * 
	 * @param loader
	 */
	protected void loadAssistant(PluginConfig pluginConfig, DexClassLoader loader) {
		try {
			this.classLoader = loader;
			// These are cleared before loading, so a failed load leaves no object from an earlier
			// plugin, and methods guarded on assistantInstance become no-ops.
			assistantClass = null;
			assistantInstance = null;
			// 载入助手
			assistantClass = loader.loadClass(pluginConfig.getPluginClassName());

			// 调用助手的工厂类直接返回助手示例
			assistantInstance = (assistantClass.getMethod("getInstance")).invoke(assistantClass);

			// 载入分享事件处理
			eventHandlerClass = null;
			eventHandlerInstance = null;
			// The event handler class name is fixed; only the assistant class name comes from
			// PluginConfig.
			eventHandlerClass = loader.loadClass("com.welvaren.sdk.share.EventHandler");
			// 调用分享事件处理的单例工厂方法
			eventHandlerInstance = (eventHandlerClass.getMethod("getInstance")).invoke(eventHandlerClass);

			// This runs only if both getInstance calls succeeded, because any earlier exception
			// jumps to the catch block.
			openDevLog(pluginConfig.isDevLogEnabled());

			SdkLog.addRecord(Welvaren.logTag, "load assistant ok");
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
			SdkLog.addRecord(Welvaren.logTag, "load assistant Exception " + e.getMessage());
		}

		// This catches the case where getInstance returned null without throwing, as well as a
		// failure that was already logged.
		if (assistantInstance == null) {
			SdkLog.addRecord(Welvaren.logTag, "load assistant err, null");
		}

		// getObservable returns null when no assistant was loaded, so the observer is only
		// attached after a successful load.
		Observable ob = getObservable();
		if (ob != null) {
			ob.addObserver(Welvaren.getObserver());
		}
	}

	/**
	 * 初始化助手信息
	 * 
	 * @param context
	 */
	protected void initAssistant(Context context, Bundle bundle) {
		try {
			if (assistantInstance != null) {
				(assistantClass.getMethod("init", Bundle.class)).invoke(assistantInstance, bundle);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
			SdkLog.addRecord(Welvaren.logTag, "assistant init Exception " + e.getMessage());
		}

		// setServerId forwards the buffered id now that the assistant may exist, and stores it
		// again if it still does not.
		if (serverId != null) {
			setServerId(serverId);
			loadAssistantData(context);
		} else {
			Log.i("sdk", "load assistant failed. serverId is null!");
			SdkLog.addRecord(Welvaren.logTag, "assistant start err, serverId is null");
		}
	}

	protected void loadAssistantData(Context context) {
		// showing is read and set on the shared instance and is never cleared in this class. Once
		// a loadData call succeeds, later calls only log until onDestroy replaces the instance.
		if (Plugin.instance.showing) {
			SdkLog.addRecord(Welvaren.logTag, "assistant is showing");
			return;
		}

		try {

			if (assistantInstance != null) {
				(assistantClass.getMethod("loadData", Context.class)).invoke(assistantInstance, context);
				Plugin.instance.showing = true;
				SdkLog.addRecord(Welvaren.logTag, "assistant call loadData");
			}

		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
			SdkLog.addRecord(Welvaren.logTag, "assistant loadData Exception " + e.getMessage());
		}
	}

	private static Plugin instance;

	private Plugin() {
	}

	/**
	 * Lazily creates the shared instance. Because it is synchronized, two threads cannot each
	 * build one.
	 */
	public static synchronized Plugin getInstance() {
		if (instance == null) {
			instance = new Plugin();
		}
		return instance;
	}

	/**
	 * 设置sdk的监听回调
	 * 
	 * @param listener
	 */
	public void setSdkListener(SdkListener listener) {
		try {
			if (assistantInstance != null) {
				(assistantClass.getMethod("setSdkListener", SdkListener.class)).invoke(assistantInstance, listener);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
		}
	}

	/**
	 * Passes the flag from PluginConfig.isDevLogEnabled to the assistant's openDevLog method.
	 */
	private void openDevLog(boolean enabled) {
		try {
			if (assistantInstance != null) {
				(assistantClass.getMethod("openDevLog", boolean.class)).invoke(assistantInstance, enabled);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
		}
	}

	/**
	 * 激活助手
	 */
	public void show(Context context) {
		// The context is stored even when no assistant is loaded, so getShowContext reflects the
		// last show call either way.
		this.showContext = context;
		try {
			if (assistantInstance != null) {
				(assistantClass.getMethod("show", Context.class)).invoke(assistantInstance, context);
				SdkLog.addRecord(Welvaren.logTag, "assistant called show");
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
			SdkLog.addRecord(Welvaren.logTag, "assistant call show Exception" + e.getMessage());
		}
	}

	/**
	 * 获取调用show时传入的context
	 * 
	 * @return
	 */
	public Context getShowContext() {
		return showContext;
	}

	/**
	 * @param serverId
	 *            : server id which u select in game
	 */
	public void setServerId(String serverId) {
		// The id is forwarded only when both the class and the instance are present; otherwise it
		// is buffered for initAssistant.
		if (assistantClass != null && assistantInstance != null) {
			try {
				(assistantClass.getMethod("setServerId", String.class)).invoke(assistantInstance, serverId);
			} catch (Exception e) {
				e.printStackTrace();
				ErrorLog.logException(e);
			}
		} else
			this.serverId = serverId;
	}

	/**
	 * 反馈结果给助手
	 * 
	 * @param isPayFinish
	 * @param params
	 */
	public void postResult(boolean isPayFinish, String params) {
		// getMethod matches parameter types exactly, so the plugin must declare
		// postResult(boolean, Object); the String argument is passed as that Object.
		try {
			if (assistantInstance != null) {

				(assistantClass.getMethod("postResult", boolean.class, Object.class)).invoke(assistantInstance, isPayFinish,
						params);

			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
		}

	}

	/**
	 * 统一的插件调用接口
	 * 
	 * @param key
	 * @param object
	 * @return
	 */
	protected Object callPlugin(Context context, int pluginType, String key, Object object) {
		// With no assistant loaded, the reflective call throws, is caught, and null is returned.
		// pluginType is not passed on.
		Object result = null;
		try {
			result = (assistantClass.getMethod("invokePlugin", Context.class, String.class, Object.class)).invoke(
					assistantInstance, context, key, object);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
		}
		return result;
	}

	public void onStart() {
		try {
			if (assistantInstance != null) {
				(assistantClass.getMethod("onStart")).invoke(assistantInstance);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
		}
	}

	public void onRestart() {
		try {
			if (assistantInstance != null) {
				(assistantClass.getMethod("onRestart")).invoke(assistantInstance);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
		}
	}

	public void onResume() {
		try {
			if (assistantInstance != null) {
				(assistantClass.getMethod("onResume")).invoke(assistantInstance);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
		}
	}

	public void onPause() {
		try {
			if (assistantInstance != null) {
				(assistantClass.getMethod("onPause")).invoke(assistantInstance);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
		}
	}

	public void onStop() {
		try {
			if (assistantInstance != null) {
				(assistantClass.getMethod("onStop")).invoke(assistantInstance);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
		}
	}

	public void onDestroy() {
		try {
			if (assistantInstance != null) {
				(assistantClass.getMethod("onDestroy")).invoke(assistantInstance);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
		}

		// The instance is dropped even if the plugin's onDestroy failed. The next getInstance then
		// returns a Plugin with no assistant, so loadAssistant must run again.
		instance = null;
	}

	/**
	 * Returns the event handler's answer. The result is false when no handler is loaded or the
	 * call fails, and a null result from the plugin fails unboxing and also gives false.
	 */
	public boolean doOnCreate(Context context, Intent intent, Bundle savedInstanceState) {
		boolean finished = false;
		if (this.eventHandlerInstance == null)
			return finished;
		try {
			finished = (Boolean) (this.eventHandlerClass.getMethod("doOnCreate", new Class[] { Context.class, Intent.class,
					Bundle.class })).invoke(this.eventHandlerInstance, context, intent, savedInstanceState);
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
			return false;
		}
		return finished;
	}

	/**
	 * This follows the same pattern as doOnCreate: false when no handler is loaded, on any
	 * failure, or when the result cannot be unboxed.
	 */
	public boolean doOnNewIntent(Intent intent) {
		boolean finished = false;
		if (this.eventHandlerInstance == null)
			return finished;
		try {
			finished = (Boolean) (this.eventHandlerClass.getMethod("doOnNewIntent", new Class[] { Intent.class })).invoke(
					this.eventHandlerInstance, new Object[] { intent });
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
			return false;
		}
		return finished;
	}

	public boolean doOnActivityResult(int requestCode, int resultCode, Intent returnIntent) {
		boolean finished = false;
		if (this.eventHandlerInstance == null)
			return finished;
		try {
			// requestCode and resultCode are autoboxed into the Object array, while the lookup
			// uses int.class to match primitive parameters.
			finished = (Boolean) (this.eventHandlerClass.getMethod("doOnActivityResult",
					new Class[] { int.class, int.class, Intent.class })).invoke(this.eventHandlerInstance, new Object[] {
					requestCode, resultCode, returnIntent });
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
			return false;
		}
		return finished;
	}

	protected void logout(Context context) {
		try {
			if (assistantInstance != null) {
				(assistantClass.getMethod("logout", Context.class)).invoke(assistantInstance, context);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
		}
	}

	/**
	 * 获取observable
	 * 
	 * @return
	 */
	protected Observable getObservable() {
		Observable ob = null;
		try {
			if (assistantInstance != null) {
				// If the plugin returns something other than an Observable, the cast throws, the
				// exception is caught, and null is returned.
				ob = (Observable) (assistantClass.getMethod("getObservable")).invoke(assistantInstance);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
		}

		return ob;
	}

	/**
	 * 通知助手数据变化
	 * 
	 * @param params
	 */
	protected void notifyChanged(Object params) {
		try {
			// The plugin's method is named onNotifyChanged and takes one Object parameter.
			if (assistantInstance != null) {
				(assistantClass.getMethod("onNotifyChanged", Object.class)).invoke(assistantInstance, params);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
		}
	}
}
