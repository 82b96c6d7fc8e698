/*
 * Fronts an SDK whose real logic lives in a base plugin loaded at runtime: init unpacks and loads
 * it through a DexClassLoader, creates its entry class and keeps the class and instance in static
 * fields. Every public entry point then calls a same-named plugin method by reflection, behind a
 * null check that shows a numbered toast or reports failure. authorize adds a recovery path. Error
 * and reload counters kept in SharedPreferences trigger wiping the plugin files, repair downloads
 * and error reports built from device and version details. init must run first, since it sets the
 * client id, key, app context and plugin fields that everything else reads.
 */
package com.welvaren.net;

import android.app.Activity;
import android.app.AlertDialog.Builder;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface.OnDismissListener;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;
import android.widget.Toast;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.lang.reflect.Method;
import java.net.URLEncoder;
import java.util.Observable;
import java.util.Observer;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONObject;

public class Welvaren {
    /**
     * Compared with the stored "sdk" preference in checkSdkVersion, sent as sdkVersion in repair
     * queries and used as the prefix of sdkVersion in error posts, so changing it clears the
     * unpacked base plugin on the next init.
     */
    public static final String VERSION = "3.4.3.0";
    public static final String MIN_VERSION_BASE = "";
	
    private static String configUrl = "https://api.sdk-host.example/plugin/config?";
    private static boolean forceHttps = false;
	
	protected static String logTag = "sdklogin";

	/**
	 * Set by loadBasePlugin and nulled at its start; every entry point treats a null here or in
	 * pluginInstance as meaning the plugin is not loaded.
	 */
	private static Class pluginClass;
	private final String pluginClassName = "com.welvaren.sdk.Plugin";
	private static Welvaren instance = null;
	static String clientId;
	private static String clientKey;
	private static Object pluginInstance;
	static Context appContext;

	/**
	 * When true, setPluginListener calls onSuccess at once, so a listener registered after loading
	 * still hears of it.
	 */
	boolean pluginLoaded = false;
	WelvarenPluginListener pluginListener;

	private Welvaren() {}
	
	/**
	 * Lazily creates the single instance; synchronized so two threads calling at once cannot
	 * create two instances with separate listeners and handlers.
	 */
	public static synchronized Welvaren getInstance() {
		if (instance == null) {
			instance = new Welvaren();
		}
		return instance;
	}

	/**
	 * The listener must be non-null when pluginLoaded is already true, because onSuccess is then
	 * called on it immediately.
	 */
	public void setPluginListener(WelvarenPluginListener pluginListener) {
		this.pluginListener = pluginListener;
		if(pluginLoaded) {
			this.pluginListener.onSuccess();
		}
	}
    
	protected DexClassLoader getPluginLoader() {
		return pluginLoader;
	}
	
    private static DexClassLoader pluginLoader = null;

    Handler handler = new LoadResultHandler(this);
    
    /**
     * Sets logging, the crash handler, appContext and the credentials, then loads the base plugin
     * and registers the update observer, in that order because registerObserver asks the loaded
     * plugin instance for its Observable.
     */
    public static void init(Context context, String clientId, String clientKey) {
        ErrorLog.initLogFileName(context);
        SdkLog.setContext(context);
        SdkLog.startGroup(logTag);
        SdkLog.addRecord(logTag, "=== call init ===");
        initUncaughtExceptionHandler(context);
        Welvaren.appContext = context;
        // checkSdkVersion returns true when the stored SDK version differs from VERSION, including
        // a first run with nothing stored, so unpacked files from another SDK version are deleted
        // before loading.
        if(getInstance().checkSdkVersion(context)) {
            NetUtils.deleteRecursively(new File(NetUtils.getPluginRoot(context, "base")));
            NetUtils.deleteRecursively(new File(NetUtils.getPluginRoot(context, "base.zip")));
            SdkLog.addRecord(logTag, "sdk changed, del");
        }
		Welvaren.clientId = clientId;
		Welvaren.clientKey = clientKey;
		// Checked before loading because the plugin's init receives clientId and clientKey; by the
		// time this throws, appContext is already set and stale files may already be deleted.
		if(Welvaren.clientId == null || "".equals(Welvaren.clientId)) {
			throw new IllegalArgumentException("获取实例前请先初始化 clientId，调用的方法：Welvaren.init(CLIENT_ID, CLIENT_KEY);");
		}

        loadBasePlugin(context);

		registerObserver();
        SdkLog.addRecord(logTag, "init end");
        SdkLog.printTimeLine(logTag);
	}
	
    /**
     * Builds the config for the base plugin, loads it through NetUtils, retries once after
     * deleting its files, then creates the entry class and calls its init(String, String) with the
     * stored credentials.
     */
    private static void loadBasePlugin(Context context) {
        PluginConfig config = new PluginConfig();
        config.setJarPath(NetUtils.getJarPath(context, "base"));
        config.setPluginDir(NetUtils.getPluginDir(context, "base"));
        config.setZipName("base.zip");
        config.setPluginClassName("com.welvaren.sdk.WelvarenSDK");
        config.setGameName("1");
        config.setSdkTag("base");

        // Cleared first so that any failure below leaves all three null, which is exactly what
        // every entry point's guard checks.
        pluginLoader = null;
        pluginClass = null;
        pluginInstance = null;
        DexClassLoader loader = NetUtils.loadPlugin(context, config);
        SdkLog.addRecord(logTag, "loaded 1st");
        // A null loader is treated as damaged files: both the unpacked directory and the zip are
        // deleted and a second load is tried from scratch.
        if(loader == null) {
            Log.i("sdk", "loader 1st null");
            NetUtils.deleteRecursively(new File(NetUtils.getPluginRoot(context, "base")));
            NetUtils.deleteRecursively(new File(NetUtils.getPluginRoot(context, "base.zip")));
            SdkLog.addRecord(logTag, "loader 1st null, del");
            loader = NetUtils.loadPlugin(context, config);
            SdkLog.addRecord(logTag, "loaded 2nd");
        }

        // If the second load also returned null, loader.loadClass throws NullPointerException,
        // caught below, so pluginLoader, pluginClass and pluginInstance all stay null.
        try {
            pluginLoader = loader;
            pluginClass = loader.loadClass(config.getPluginClassName());
            pluginInstance = pluginClass.newInstance();
            if(pluginInstance != null) {
                Method method = pluginClass.getMethod("init", new Class[] { String.class, String.class });
                method.invoke(pluginInstance, new Object[]{ clientId, clientKey });
            }
            // Pushes the config's dev-log flag to DebugUtil and to the plugin's openDevLog.
            setDevLogEnabled(config.isDevLogEnabled());
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLog.logException(e);
            Log.i("sdk", "load Exception " + e.getMessage());
            SdkLog.addRecord(logTag, "load Exception " + e.getMessage());
        }

        // These checks only log; callers find out about a failed load through the null guards in
        // each entry point.
        if(pluginLoader == null) {
            Log.i("sdk", "init error 3");
            SdkLog.addRecord(logTag, "load err null 1");
        }
        if(pluginClass == null) {
            Log.i("sdk", "init error 5");
            SdkLog.addRecord(logTag, "load err null 2");
        }
        if(pluginInstance == null) {
            Log.i("sdk", "init error 7");
            SdkLog.addRecord(logTag, "load err null 3");
        }
    }

    /**
     * Reruns the whole init with the stored credentials, which reloads the base plugin into fresh
     * static fields, then retries authorize against the new instance.
     */
    void reloadAndAuthorize(Activity context, WelvarenDialogListener listener) {
        SdkLog.addRecord(logTag, "reload base");
	    init(context, Welvaren.clientId, Welvaren.clientKey);
	    authorize(context, listener);
	}

    /**
     * DebugUtil.verboseEnabled is set even when no plugin is loaded; the plugin receives the flag
     * only if its instance exists.
     */
    static void setDevLogEnabled(boolean enabled) {
        DebugUtil.verboseEnabled = enabled;
        try {
            if(pluginInstance != null) {
                Method method = pluginClass.getMethod("openDevLog", new Class[]{ boolean.class });
                method.invoke(pluginInstance, new Object[]{ enabled });
            }
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLog.logException(e);
        }
    }

    /**
     * Starting the warm splash only triggers the plugin config download with the given server
     * parameters.
     */
    void startWarmSplash(Activity activity, Bundle serverParams) {
        downloadPlugin(activity, serverParams);
    }

    private void downloadPlugin(Context context, Bundle serverParams) {
        // PluginReadyHandler keeps serverParams and the context, so the download result is handled
        // with the same values that started it.
        PluginDownloader downloader = new PluginDownloader(context,
                new PluginReadyHandler(this, serverParams, context));
        // Because the replace writes back to the static field, later calls see the already
        // rewritten value and the replace changes nothing.
        configUrl = configUrl.replace("http://", "https://");
        // A missing "common" key yields null, which string concatenation appends as the text
        // "null".
        String url = configUrl + serverParams.getString("common");
        downloader.execute(url);
        SdkLog.addRecord(logTag, "dl plugin start");
    }

    /**
     * PluginLoadHandler keeps the same config, context and serverParams that were passed to the
     * task, so the load result is handled with the values that started it.
     */
    final void loadPlugin(Context context, PluginConfig pluginConfig, Bundle serverParams) {
        PluginLoadTask loadTask = new PluginLoadTask(context,
                new PluginLoadHandler(this, pluginConfig, context, serverParams));
        loadTask.execute(pluginConfig);
        SdkLog.addRecord(logTag, "load " + pluginConfig.getSdkTag() + " start");
    }

    /**
     * One preferences file holds the consecutive login error count, the repair reload count and
     * the last saved error report text.
     */
    private static String pluginPrefsName = "plugin_data";
    private static String keyPluginError = "key_plugin_error";
    private static String keyPluginReloadCount = "key_plugin_reload_count";
    private static String keyPluginErrorInfo = "key_plugin_error_info";

    /**
     * Reads, increments and writes back the error count with commit, which writes synchronously,
     * so the count survives a process restart; e.g. stored 2 returns 3, and authorize compares
     * that new value.
     */
    private int incrementErrorCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(pluginPrefsName, Context.MODE_PRIVATE);
        int count = prefs.getInt(keyPluginError, 0);
        count++;
        Editor edit = prefs.edit();
        edit.putInt(keyPluginError, count);
        edit.commit();
        return count;
    }

    /**
     * Zeroes the error count and returns the value it had before, e.g. stored 4 returns 4 and
     * leaves 0.
     */
    final int resetErrorCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(pluginPrefsName, Context.MODE_PRIVATE);
        int count = prefs.getInt(keyPluginError, 0);
        Editor edit = prefs.edit();
        edit.putInt(keyPluginError, 0);
        edit.commit();
        return count;
    }

    /**
     * Same pattern as incrementErrorCount for the reload count; authorize repairs automatically
     * only while the returned value is below 2.
     */
    private int incrementReloadCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(pluginPrefsName, Context.MODE_PRIVATE);
        int count = prefs.getInt(keyPluginReloadCount, 0);
        count++;
        Editor edit = prefs.edit();
        edit.putInt(keyPluginReloadCount, count);
        edit.commit();
        return count;
    }

    /**
     * Returns the count before zeroing it, like resetErrorCount.
     */
    final int resetReloadCount(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(pluginPrefsName, Context.MODE_PRIVATE);
        int count = prefs.getInt(keyPluginReloadCount, 0);
        Editor edit = prefs.edit();
        edit.putInt(keyPluginReloadCount, 0);
        edit.commit();
        return count;
    }

    /**
     * Empty when nothing was saved, which reportSavedError treats as nothing to report.
     */
    private static String getPluginErrorInfo(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(pluginPrefsName, Context.MODE_PRIVATE);
        return prefs.getString(keyPluginErrorInfo, "");
    }

    /**
     * Overwrites any earlier report, so only the latest one is kept.
     */
    static void saveErrorInfo(Context context, String errorInfo) {
        SharedPreferences prefs = context.getSharedPreferences(pluginPrefsName, Context.MODE_PRIVATE);
        Editor edit = prefs.edit();
        edit.putString(keyPluginErrorInfo, errorInfo);
        edit.commit();
    }

    /**
     * Keeps the activity and listener in fields, shows a non-cancelable progress dialog so the
     * user cannot leave mid-repair, and starts a ProgressDownloader on the version service;
     * ReloadListener receives the outcome with this instance and the activity.
     */
    final void repairPlugin(Activity context,
            WelvarenDialogListener listener) {
        this.activity = context;
        this.dialogListener = listener;
        ProgressDialog progress = new ProgressDialog(context);
        progress.requestWindowFeature(Window.FEATURE_NO_TITLE);
        String message = "登录出错啦，正在为您自动修复，请稍等... ";
        progress.setMessage(message);
        progress.setCancelable(false);
        progress.show();
        PluginDownloader downloader = new ProgressDownloader(this, context,
                new ReloadListener(this, context), progress);
        String url = "https://api.sdk-host.example/service/version/plugin?";
        // buildVersionQuery supplies the query that follows the trailing question mark.
        url += buildVersionQuery(context);
        DebugUtil.debug("", url);
        downloader.execute(url);
    }

    /**
     * Builds the repair query from fixed values, the channel and device ids, app and SDK versions,
     * model, OS version, network, operator and screen size; e.g. channel "channel_12" becomes
     * channel_id=12 and a 1080 by 1920 display gives screen=1080*1920.
     */
    private String buildVersionQuery(Context context) {
        String comeFrom = "0";
        String packageType = "1";
        String areaId = "1";
        String channelId = NetUtils.getChannelId(context);
        // Only that literal prefix is removed; a channel id without it passes through unchanged.
        channelId = channelId.replace("channel_", "");

        String did = NetUtils.getDeviceId(context);
        // A null device id is replaced with a fixed fallback so the parameter is never the text
        // "null".
        if (did == null) {
            did = "0000000000000";
        }
        String deviceId = "1";
        String appVersion = "";
        // If the package cannot be found, appVersion stays empty and the query is still built.
        try {
            appVersion = context.getPackageManager().getPackageInfo(
                    context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            e.printStackTrace();
            ErrorLog.logException(e);
        }
        DisplayMetrics dm = context.getResources().getDisplayMetrics();
        String screen = dm.widthPixels + "*" + dm.heightPixels;
        StringBuffer buffer = new StringBuffer();
        // clientId is sent under both game_id and client_id.
        buffer.append("game_id=" + clientId);
        buffer.append("&client_id=" + clientId);
        buffer.append("&channel_id=" + channelId);
        buffer.append("&device_id=" + deviceId);
        buffer.append("&did=" + did);
        buffer.append("&appVersion=" + appVersion);
        buffer.append("&sdkVersion=" + VERSION);
        // Only device and osVersion are URL-encoded, with null values sent as empty; the other
        // values are appended as they are.
        buffer.append("&device=" + URLEncoder.encode(null == Build.MODEL ? "" : Build.MODEL));
        buffer.append("&osVersion=" + URLEncoder.encode(null == Build.VERSION.RELEASE ? "" : Build.VERSION.RELEASE));
        buffer.append("&nm="+ NetUtils.getNetworkType2(context));
        buffer.append("&mno="+ NetUtils.getOperatorName(context));
        buffer.append("&areaId=" + areaId);
        buffer.append("&screen=" + screen);
        buffer.append("&os=android");
        buffer.append("&deviceType=android");
        buffer.append("&comeFrom=" + comeFrom);
        buffer.append("&packageType=" + packageType);
        return buffer.toString();
    }

    /**
     * Deletes the base plugin directory and zip so the next load starts clean, then after 1500 ms
     * runs a ReloadThread posted on the activity's decor view, so the activity must have a window.
     */
    private void handlePluginError(Activity context) {
        // The report is recorded before the deletes, so the zip MD5 it contains is of the package
        // that failed.
        recordPluginError(context);
        NetUtils.deleteRecursively(new File(NetUtils
                .getPluginRoot(context, "base")));
        NetUtils.deleteRecursively(new File(NetUtils
                .getPluginRoot(context, "base.zip")));
        DebugUtil.debug("SDK Welvaren", "doPluginError() = " + "登录错误啦！请退出重试！");
        context.getWindow().getDecorView().postDelayed(new ReloadThread(this, context), 1500L);
    }

    /**
     * Records a report with no extra detail; buildErrorReport appends errorInfo only when it is
     * non-blank.
     */
    private void recordPluginError(Context context) {
        saveErrorReport(context, "");
    }

    final void saveErrorReport(Context context, String errorInfo) {
        saveErrorInfo(context, buildErrorReport(context, errorInfo));
    }

    private String buildErrorReport(Context context, String errorInfo) {
        String msg = "";
        String baseVersion = context.getSharedPreferences(sdkVersionPrefsName, Context.MODE_PRIVATE).getString("base", "0.0.0.0");
        String assistantVersion = context.getSharedPreferences(sdkVersionPrefsName, Context.MODE_PRIVATE).getString("assistant", "0.0.0.0");
        msg += "baseVersion: " + baseVersion;
        msg += " \npackage: " + context.getPackageName();
        String md5 = NetUtils.md5File(NetUtils.getPluginRoot(context, "base.zip"));
        msg += " \nbaseSign: " + md5;
        msg += " \nmac: " + NetUtils.getMacAddress2(context);
        msg += " \nassistantVersion: " + assistantVersion;
        if (errorInfo != null && errorInfo.trim().length() > 0) {
            msg += " \n" + errorInfo;
        }
        return msg;
    }

    /**
     * Sends the saved report with the SDK timeline log and the code error log through an
     * ErrorInfoReportTask; returns true only when a non-blank report existed, and authorize only
     * logs that result.
     */
    private boolean reportSavedError(Context context) {
        if (context == null) {
            return false;
        }
        final String errorInfo = getPluginErrorInfo(context);
        if (errorInfo != null && errorInfo.trim().length() > 0) {
            String sdkLog = SdkLog.readLogFile(logTag);
            String codeLog = ErrorLog.readLog();
            String msg = errorInfo + "\n\n==========  ==========\n"
                    + sdkLog + "\n\n" + codeLog;
            ErrorInfoReportTask postTask = new ErrorInfoReportTask(this);
            postTask.execute(new String[] { msg });
            return true;
        }
        return false;
    }

    /**
     * Builds a fresh report from current state instead of the saved one; because that report
     * always starts with "baseVersion: ", the emptiness check always passes and this returns true.
     */
    final boolean reportErrorLog(Context context) {
        String sdkLog = SdkLog.readLogFile(logTag);
        String codeLog = ErrorLog.readLog();
        String base = buildErrorReport(context, "");
        String msg = base + "\n\n==========  ==========\n" + sdkLog
                + "\n\n" + codeLog;
        if (msg != null && msg.trim().length() > 0) {
            ErrorLogReportTask postTask = new ErrorLogReportTask(this);
            postTask.execute(new String[] { msg });
            return true;
        }
        return false;
    }

    /**
     * Replaces the process-wide default handler for every thread with the one
     * CrashReporter.install returns; init calls this on every run.
     */
    public static void initUncaughtExceptionHandler(Context context) {
        Thread.setDefaultUncaughtExceptionHandler(CrashReporter.install(context));
    }

    /**
     * Runs an ErrorReportJob 10 ms later on a daemon Timer thread, so the post happens off the
     * caller's thread and the timer does not keep the process alive.
     */
    protected static void scheduleErrorPost(final Context context,
            final String message) {
        Timer timer = new Timer(true);
        TimerTask task = new ErrorReportJob(context, message);
        timer.schedule(task, 10L);
    }

    /**
     * Shorthand with an empty auxVersion, so sdkVersion is sent as VERSION alone.
     */
    public static String postError(Context context, String url,
            String errorInfo) {
        return postError(context, url, errorInfo, "");
    }

    /**
     * Fills a JSON event with device, app, user and channel fields plus errorInfo, URL-encodes it,
     * signs it and posts it, returning whatever NetUtils.postData returns.
     */
    public static String postError(Context context, String url,
            String errorInfo, String auxVersion) {
        JSONObject object = new JSONObject();
        // Whole seconds, truncated rather than rounded, e.g. 5000999 ms gives "5000"; the same
        // string is sent as time and mixed into the signature.
        String eventTime = String.valueOf((int)(System.currentTimeMillis() / 1000L));

        try {
            String did = NetUtils.getDeviceId(context);
            if (did == null) {
                did = "0000000000000";
            }
            String appVersion = "";
            try {
                appVersion = context.getPackageManager().getPackageInfo(
                        context.getPackageName(), 0).versionName;
            } catch (NameNotFoundException e) {
                e.printStackTrace();
                ErrorLog.logException(e);
            }
            DisplayMetrics dm = context.getResources().getDisplayMetrics();
            String screen = dm.widthPixels + "*" + dm.heightPixels;

            // Prefers the user name stored under index 1 and falls back to index 0; both default
            // to an empty string.
            String playerName = getUserName(context, 1);
            if (playerName == null || playerName.length() == 0) {
                playerName = getUserName(context, 0);
            }
            object.put("eventId", "0");
            object.put("ip", "0");
            object.put("did", did);
            object.put("appVersion", appVersion);
            object.put("sdkVersion", Welvaren.VERSION + auxVersion);
            object.put("uid", "");
            object.put("nickname", playerName);
            object.put("channelId", NetUtils.getChannelId(context).replace("channel_", ""));
            object.put("gameId", Welvaren.clientId);
            object.put("areaId", "1");
            object.put("serverId", "");
            object.put("os", "android");
            object.put("osVersion", null == Build.VERSION.RELEASE ? "" : Build.VERSION.RELEASE);
            object.put("device", null == Build.MODEL ? "" : Build.MODEL);
            object.put("deviceType", "android");
            object.put("screen", screen);
            object.put("mno", NetUtils.getOperatorName(context));
            object.put("nm", NetUtils.getNetworkType2(context));
            object.put("eventTime", eventTime);
            object.put("roleLevel", "0");
            object.put("pluginType", "1");
            object.put("errorInfo", errorInfo);
        } catch (Exception e) {
            e.printStackTrace();
            ErrorLog.logException(e);
        }
        // The flag is computed over this encoded text, not the raw JSON, so it matches the data
        // parameter exactly as sent.
        String data = URLEncoder.encode(object.toString());
        Bundle postParams = new Bundle();
        postParams.putString("time", eventTime);
        // request signature: md5 of data + time + shared key
        StringBuffer buffer = new StringBuffer(data);
        buffer.append(eventTime).append("SIGN_KEY_PLACEHOLDER");
        // Lowercased so the hex digest always has one letter case.
        postParams.putString("flag",  NetUtils.md5(buffer.toString()).toLowerCase());
        postParams.putString("data", data);

        return NetUtils.postData(context, url, postParams);
    }

    private static String welvarenInfoPrefsName = "welvaren_infos";
    /**
     * Reads "welvaren_user_name" followed by the index from the welvaren_infos preferences, empty
     * when missing.
     */
    private static String getUserName(Context context, int userIndex) {
        SharedPreferences prefs = context.getSharedPreferences(welvarenInfoPrefsName, Context.MODE_PRIVATE);
        return prefs.getString("welvaren_user_name" + userIndex, "");
    }

    
    /**
     * Set by repairPlugin for use during the repair flow.
     */
    Activity activity;
    WelvarenDialogListener dialogListener;
	/**
	 * 显示接入平台登陆框框
     */
	public void authorize(final Activity context, WelvarenDialogListener listener) {
        // Checks the network, reports any saved error, then counts this attempt: below three
        // errors it calls the plugin's authorize by reflection, otherwise it wipes the plugin and
        // then repairs it or asks the user.
        String msg = "s: " + VERSION;
        Log.i("", msg);

        ErrorLog.initLogFileName(context);
        SdkLog.setContext(context);
        SdkLog.addRecord(logTag, "=== call authorize ===");

        // Offline attempts return here before the error counter is touched, so they never push it
        // toward a repair.
        if(!NetUtils.checkNetworkConnected(context)) {
            if(listener != null) {
                listener.onWelvarenException(new WelvarenException("网络异常"));
            }
            SdkLog.addRecord(logTag, "authorize failed, no net");
            Log.i("sdk", "authorize() fail. 网络异常");
            return;
        }
        boolean err = reportSavedError(context);
        SdkLog.addRecord(logTag, err ? "has report" : "no report");
		// after repeated login failures the base plugin is wiped and repaired
		if (incrementErrorCount(context) >= 3) {
			handlePluginError(context);
			// Example with no resets in between: calls one and two see counts 1 and 2 and
			// authorize normally; call three sees 3, wipes the plugin and with reload count 1
			// repairs automatically; call four sees 4 and reload count 2 and shows this dialog
			// instead.
			if(incrementReloadCount(context) < 2) {
                SdkLog.addRecord(logTag, "err, reload");
				repairPlugin(context, listener);
			} else {
                SdkLog.addRecord(logTag, "err, reload ask");
				Builder builder = new Builder(context);
				msg = "您登录多次失败，是否进行修复?\n(若多次出现此提示，请稍后再来。)";
				builder.setMessage(msg);
				msg = "温馨提示";
				builder.setTitle(msg);
				msg = "更新";
				builder.setPositiveButton(msg, new UpdateClickListener(this, context, listener));
				msg = "明天再来";
				builder.setNegativeButton(msg, new NextTimeClickListener(this, listener));
				builder.show();
			}
		} else {
			// Guard for a failed init; the error log is built with appContext from init, not with
			// this activity.
			if (pluginClass == null || pluginInstance == null) {
				msg = "加载异常，请检查是否正常初始化  101";
				Log.i("authorize()", msg);
                SdkLog.addRecord(logTag, "load ret null");
				reportErrorLog(appContext);
				
				if(listener != null) {
					listener.onWelvarenException(new WelvarenException(msg));
				}
				return;
			}
			
			try {
	            Method method = pluginClass.getMethod("authorize", 
	            			new Class[] { Context.class, WelvarenDialogListener.class });
				// AuthorizeListener is given this instance, the activity and the caller's
				// listener, so plugin results pass through it before reaching the caller.
				method.invoke(pluginInstance, new Object[] { context, new AuthorizeListener(this, context, listener) });
                SdkLog.addRecord(logTag, "authorize exec end");
			} catch (Exception e) {
				e.printStackTrace();
				ErrorLog.logException(e);
                SdkLog.addRecord(logTag, "authorize Exception " + e.getMessage());
                SdkLog.printTimeLine(logTag);
				reportErrorLog(appContext);
				if(listener != null) {
					listener.onError(new DialogError("程序登录异常！", 404, ""));
				}
            }
		}
	}

	/**
	 * 版本更新检查
	 */
	public void versionUpdate(Context context, WelvarenVersionUpdateListener versionListener) {
		// In both the unloaded case and a reflection failure versionListener gets
		// onCheckVersionFailure, so it always hears back when the plugin cannot answer.
		if(pluginClass == null || pluginInstance == null) {
			Toast.makeText(context, "加载异常，请检查是否正常初始化  103", Toast.LENGTH_SHORT).show();
			
			if(versionListener != null) {
				versionListener.onCheckVersionFailure();
			}			
		} else {
			 try {
		            Method method = pluginClass.getMethod("versionUpdate", new Class[] { Context.class,
		            		WelvarenVersionUpdateListener.class});
		            method.invoke(pluginInstance, new Object[] { context, versionListener });
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	ErrorLog.logException(e);
		        	if(versionListener != null) {
						versionListener.onCheckVersionFailure();
					}
		        }
		}
	}

	/**
	 * 清除本地数据并注销
	 */
	public void cleanLocalData(Context context) {
		if(pluginClass == null || pluginInstance == null) {
			Toast.makeText(context, "加载异常，请检查是否正常初始化  104", Toast.LENGTH_SHORT).show();
		} else {
			 try {
		            Method method = pluginClass.getMethod("cleanLocalData", new Class[] { Context.class });
		            method.invoke(pluginInstance, new Object[] { context });
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	ErrorLog.logException(e);
		        }
            // The assistant logout runs whenever the base plugin is loaded, even if the reflective
            // call failed; with no plugin only the toast is shown.
            Plugin.getInstance().logout(context);
		}
	}

    /**
     * Logging out is the same operation as clearing local data.
     */
    public void logout(Context context) {
        cleanLocalData(context);
    }

	/**
	 * 登陆日志
	 */
	public void loginServerLog(Context context) {
		if(pluginClass == null || pluginInstance == null) {
			// Each entry point's toast carries its own number, 101 and 103 to 109 and 130 to 133
			// across this class, which tells which call found the plugin unloaded.
			Toast.makeText(context, "加载异常，请检查是否正常初始化  105", Toast.LENGTH_SHORT).show();
		} else {
			 try {
		            Method method = pluginClass.getMethod("loginServerLog", new Class[] { Context.class });
		            method.invoke(pluginInstance, new Object[] { context });
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	ErrorLog.logException(e);
		        }
		}
	}
	
	/**
	 * 用户行为日志
	 */
	public void activityOpenLog(Context context) {
		if(pluginClass == null || pluginInstance == null) {
			Toast.makeText(context, "加载异常，请检查是否正常初始化  106", Toast.LENGTH_SHORT).show();
		} else {
			 try {
		            Method method = pluginClass.getMethod("activityOpenLog", new Class[] { Context.class });
		            method.invoke(pluginInstance, new Object[] { context });
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	ErrorLog.logException(e);
		        }
		}
	}

	/**
	 * 用户点击登陆时日志
	 */
	public void activityBeforeLoginLog(Context context) {
		if(pluginClass == null || pluginInstance == null) {
			Toast.makeText(context, "加载异常，请检查是否正常初始化  107", Toast.LENGTH_SHORT).show();
		} else {
			 try {
		            Method method = pluginClass.getMethod("activityBeforeLoginLog", new Class[] { Context.class });
		            method.invoke(pluginInstance, new Object[] { context });
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	ErrorLog.logException(e);
		        }
		}
	}

	/**
	 * 显示平台充值框框
     */
	public void excharge(Context activity, int money, String serverNo) {
		if(pluginClass == null || pluginInstance == null) {
			Toast.makeText(activity, "加载异常，请检查是否正常初始化  108", Toast.LENGTH_SHORT).show();
		} else {
			 try {
		            Method method = pluginClass.getMethod("excharge", new Class[] { Context.class, 
		            	int.class, String.class});
		            // money is boxed to Integer here and Method.invoke unboxes it for the plugin's
		            // int parameter.
		            method.invoke(pluginInstance, new Object[] { activity, money, serverNo });
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	ErrorLog.logException(e);
		        }
		}
	}
	
	/**
	 * 显示平台充值框框 ,加监听
     */
	public void excharge(Context activity, int money, String serverNo, OnDismissListener dismissListener) {
		if(pluginClass == null || pluginInstance == null) {
			Toast.makeText(activity, "加载异常，请检查是否正常初始化  109", Toast.LENGTH_SHORT).show();
		} else {
			 try {
		            // The overload taking OnDismissListener is a separate plugin method; if the
		            // plugin lacks it, NoSuchMethodException is caught below and only logged.
		            Method method = pluginClass.getMethod("excharge", new Class[] { Context.class, 
		            	int.class, String.class, OnDismissListener.class});
		            method.invoke(pluginInstance, new Object[] { activity, money, serverNo, dismissListener });
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	ErrorLog.logException(e);
		        }
		}
	}

    public void pay(Context activity, int amount, String giftName) {
        if(pluginClass == null || pluginInstance == null) {
            Toast.makeText(activity, "加载异常，请检查是否正常初始化  130", Toast.LENGTH_SHORT).show();
        } else {
             try {
                    // getMethod needs the exact declared types Context, int and String; a plugin
                    // method declared with Activity or Integer would not be found.
                    Method method = pluginClass.getMethod("pay", new Class[] { Context.class,
                    	int.class, String.class});
                    method.invoke(pluginInstance, new Object[] { activity, amount, giftName });
                } catch (Exception e) {
                	e.printStackTrace();
                	ErrorLog.logException(e);
                }
        }
    }

    public void pay(Context activity, int amount, String giftName, OnDismissListener listener) {
        // Failures are only logged; the dismiss listener is not called when the plugin is unloaded
        // or the call fails.
        if(pluginClass == null || pluginInstance == null) {
            Toast.makeText(activity, "加载异常，请检查是否正常初始化  131", Toast.LENGTH_SHORT).show();
        } else {
             try {
                    Method method = pluginClass.getMethod("pay", new Class[] { Context.class, int.class,
                    		String.class, OnDismissListener.class});
                    method.invoke(pluginInstance, new Object[] { activity, amount, giftName, listener });
                } catch (Exception e) {
                	e.printStackTrace();
                	ErrorLog.logException(e);
                }
        }
    }

    /**
	 * 进入游戏中心
     */
	public void loginGameCenter(Context context) {
		if(pluginClass == null || pluginInstance == null) {
			Toast.makeText(context, "加载异常，请检查是否正常初始化  132", Toast.LENGTH_SHORT).show();
		} else {
			 try {
		            Method method = pluginClass.getMethod("loginGameCenter", new Class[] { Context.class });
					method.invoke(pluginInstance, new Object[] { context });
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	ErrorLog.logException(e);
		        }
		}
	}

	/**
	 * 进入游戏论坛
     */
	public void loginForum(Context context) {
		if(pluginClass == null || pluginInstance == null) {
			Toast.makeText(context, "加载异常，请检查是否正常初始化  133", Toast.LENGTH_SHORT).show();
		} else {
			 try {
		            Method method = pluginClass.getMethod("loginForum", new Class[] { Context.class });
					method.invoke(pluginInstance, new Object[] { context });
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	ErrorLog.logException(e);
		        }
		}
	}

    /**
     * Same preferences file that buildErrorReport reads the "base" and "assistant" versions from;
     * this method uses only the "sdk" key.
     */
    private final String sdkVersionPrefsName = "sdk_version";
    /**
     * Returns true and stores VERSION when the stored value differs, ignoring case; when nothing
     * is stored yet it also returns true, and a second call then returns false.
     */
    protected boolean checkSdkVersion(Context context) {
        SharedPreferences sp = context.getSharedPreferences(sdkVersionPrefsName, Context.MODE_PRIVATE);
        String oldSdkVersion = sp.getString("sdk", "");
        if (!VERSION.equalsIgnoreCase(oldSdkVersion)) {
            Editor edit = sp.edit();
            edit.putString("sdk", VERSION);
            edit.commit();
            return true;
        }
        return false;
    }

	/**
	 * The assistant Plugin is updated and pluginListener.onSuccess fires whether or not the base
	 * plugin is loaded; only the base plugin's setServerId depends on the guard below.
	 */
	public void setServerId(String serverId) {
		Plugin.getInstance().setServerId(serverId);
        // Uses appContext, so init must have run first.
        Plugin.getInstance().loadAssistantData(appContext);
        if(pluginListener != null) {
        	pluginListener.onSuccess();
        }
		if(pluginClass == null || pluginInstance == null) {
			//do nothing
		} else {
			 try {
		            Method method = pluginClass.getMethod("setServerId", new Class[] { String.class });
		            method.invoke(pluginInstance, new Object[] { serverId });
		     } catch (Exception e) {
		     	e.printStackTrace();
		     	ErrorLog.logException(e);
		     }
		}
	}
	
	public boolean isLogin() {
		// Unboxing happens inside the try, so a null result from the plugin throws
		// NullPointerException there and the method returns false.
		if(pluginClass == null || pluginInstance == null) {
			return false;
		} else {
			boolean login = false;
			try {
				Method method = pluginClass.getMethod("isLogin", new Class[] {});
				login = (Boolean)method.invoke(pluginInstance);
			} catch (Exception e) {
				e.printStackTrace();
				ErrorLog.logException(e);
				return false;
			}
			return login;
		}
	}
	
    /**
	 * 显示闪屏页面
     */
	public boolean showSplash(Context activity, int duration, final OnDismissListener listener) {
		// When the plugin is not loaded, onDismiss is called at once with a null dialog so the
		// caller's flow continues past the splash; the return is false either way.
		if(pluginClass == null || pluginInstance == null) {
			if(listener != null) {
				listener.onDismiss(null);
				return false;
			}
			return false;
		} else {
			 try {
		            Method method = pluginClass.getMethod(
							"showSplash", new Class[] { Context.class, 
		            	int.class, OnDismissListener.class});
					// The plugin's boolean is returned as is; an exception yields false without
					// calling the listener.
					return (Boolean) method.invoke(pluginInstance, new Object[] { activity, duration, listener });
		        } catch (Exception e) {
		        	e.printStackTrace();
		        	ErrorLog.logException(e);
		        	return false;
		        }
		}
	}

    /**
     * One shared UpdateObserver created on first use, so every loaded plugin's Observable gets the
     * same object.
     */
    private static Observer observer = null;

    protected static Observer getObserver() {
        if (observer == null) {
            observer = new UpdateObserver();
        }
        return observer;
    }

    /**
     * Does nothing when the plugin is unloaded or returns no Observable, which is why init calls
     * it only after loadBasePlugin.
     */
    private static void registerObserver() {
        Observable observable = getObservable();
        if (observable != null) {
            observable.addObserver(getObserver());
        }
    }

    /**
     * Fans one notification out in fixed order: the empty base hook, the base plugin's
     * onNotifyChanged, then the assistant Plugin.
     */
    protected static void dispatchNotify(Object data) {
        DebugUtil.info("sdk", "notify, " + data);
        onBaseNotify(data);
        notifyPluginChanged(data);
        Plugin.getInstance().notifyChanged(data);
    }
    private static void onBaseNotify(Object data) {}

    /**
     * Returns null on any failure, including a plugin without getObservable, so registerObserver
     * skips registration.
     */
    private static Observable getObservable() {
        if (pluginClass == null || pluginInstance == null) {
            return null;
        } else {
            try {
                Method method = pluginClass .getMethod("getObservable", new Class[] {});
                return (Observable) method.invoke(pluginInstance);
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLog.logException(e);
                return null;
            }
        }
    }

	/**
	 * Skipped silently when the base plugin is not loaded.
	 */
	private static void notifyPluginChanged(Object data) {
        if (pluginClass != null && pluginInstance != null) {
            try {
                Method method = pluginClass .getMethod("onNotifyChanged", new Class[] { Object.class });
                method.invoke(pluginInstance, new Object[] { data });
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLog.logException(e);
            }
        }
	}

    /**
     * Keys accepted by invokePlugin; any other key returns null without calling anything.
     */
    public static final int PLUGIN_BASE = 0;
    public static final int PLUGIN_ASSISTANT = 1;
    /**
     * Key 0 calls the base plugin's generic invokePlugin(Context, String, Object) by reflection,
     * key 1 goes to the assistant through Plugin.callPlugin; with the base plugin unloaded, the
     * NullPointerException from pluginClass is caught and null is returned.
     */
    public Object invokePlugin(Context context, int key, String method,
            Object arg) {
        DebugUtil.debug("sdk", "invokePlugin, action = " + method + ", params = " + arg);
        Object ret = null;
        if(key == PLUGIN_BASE) {
            try {
                Method m = pluginClass .getMethod("invokePlugin",
                        new Class[] { Context.class, String.class, Object.class});
                ret = m.invoke(pluginInstance, new Object[] { context, method, arg });
            } catch (Exception e) {
                e.printStackTrace();
                ErrorLog.logException(e);
            }
        } else if(key == PLUGIN_ASSISTANT){
            ret = Plugin.getInstance().callPlugin(context, key, method, arg);
        }
        return ret;
    }

}
