/*
 * Static helpers for plugin files under the app's files dir, the plugin class loader, device and
 * network facts, MD5 and HTTP. getPluginList reads the JSON list and fills one PluginConfig per
 * entry, deriving its jar and folder paths from the tag with getJarPath and getPluginDir.
 * loadPlugin then takes such a config and builds a DexClassLoader, copying the zip from assets and
 * unzipping it first when the jar is absent. Most methods catch their exceptions, pass them to
 * ErrorLog.logException and return a fallback ("", null, false or an empty list) instead of
 * throwing, so callers must check results.
 */
package com.welvaren.net;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.telephony.TelephonyManager;

import dalvik.system.DexClassLoader;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Plugin files in the files dir, the plugin class loader, network state, md5, GET and POST.
 */
public class NetUtils {

	/**
	 * Applied to connecting and to reading separately, so one request can wait up to 10 s for
	 * each.
	 */
	private static final int timeoutMs = 10000;

	/**
	 * The path of name in the files dir, for a zip ("base.zip") or a plugin folder ("base").
	 */
	public static String getPluginRoot(Context context, String name) {
		// The name is appended as given, so "base.zip" gives filesDir/base.zip and "pay/x" a path
		// inside filesDir/pay.
		return context.getFilesDir().getAbsolutePath() + "/" + name;
	}

	public static String getPluginDir(Context context, String tag) {
		// The same path as getPluginRoot for the tag. loadPlugin also passes it to the class
		// loader as the folder for optimized dex.
		return getPluginRoot(context, tag);
	}

	/**
	 * tag "pay" gives filesDir/pay/pay.jar.
	 */
	public static String getJarPath(Context context, String tag) {
		return getPluginDir(context, tag) + "/" + tag + ".jar";
	}

	/**
	 * jarPath is the jar, pluginDir the loader's folder and zipName the zip. A missing jar is unzipped
	 * from the zip in the files dir, and a missing zip is first copied from the app's assets.
	 */
	public static DexClassLoader loadPlugin(Context context, PluginConfig config) {
		try {
			File jar = new File(config.getJarPath());
			// The zip is only looked at when the jar is missing, so an existing jar is loaded as
			// it is and a newer zip takes effect only once that jar is gone.
			if (!jar.exists()) {
				File zip = new File(getPluginRoot(context, config.getZipName()));
				if (!zip.exists()) {
					// A missing asset makes open throw IOException, which ends in the catch below
					// and gives null.
					copyAsset(context, config.getZipName(), zip);
				}
				// Unzips into the files dir root, not the plugin folder, so the jar lands at
				// getJarPath only if the zip holds an entry such as "pay/pay.jar". unzip's result
				// is ignored; the second exists check decides.
				unzip(zip, context.getFilesDir().getAbsolutePath());
			}
			// Covers a zip that unpacked but held no jar at the expected path.
			if (!jar.exists()) {
				return null;
			}
			// No native library path is given. The parent is the host's class loader, so by
			// parent-first delegation any class the host already has is taken from the host.
			return new DexClassLoader(jar.getAbsolutePath(), config.getPluginDir(), null, context.getClassLoader());
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
			return null;
		}
	}

	/**
	 * Nested finally blocks close the input even when opening the output fails.
	 */
	private static void copyAsset(Context context, String name, File target) throws IOException {
		InputStream in = context.getAssets().open(name);
		try {
			OutputStream out = new FileOutputStream(target);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		// 8 KiB buffer. Neither stream is closed here; the caller owns both.
		byte[] b = new byte[8 * 1024];
		int len;
		while ((len = in.read(b)) > 0) {
			out.write(b, 0, len);
		}
	}

	public static boolean unzip(File zip, String destDir) {
		try {
			ZipInputStream in = new ZipInputStream(new FileInputStream(zip));
			try {
				ZipEntry entry;
				// Each entry name is resolved against destDir. A failure part way through returns
				// false and leaves the files written so far.
				while ((entry = in.getNextEntry()) != null) {
					File file = new File(destDir, entry.getName());
					if (entry.isDirectory()) {
						file.mkdirs();
						continue;
					}
					// Parent folders are made for each file, since a zip need not list a folder
					// entry before its files.
					file.getParentFile().mkdirs();
					OutputStream out = new FileOutputStream(file);
					try {
						// ZipInputStream reports -1 at the end of the current entry, so copy stops
						// there and the loop moves on to the next entry.
						copy(in, out);
					} finally {
						out.close();
					}
				}
			} finally {
				in.close();
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
			return false;
		}
	}

	public static File getOrCreateFile(Context context, String name) {
		// Creates missing parent folders and an empty file. On IOException the File is still
		// returned, so it may not exist.
		File file = new File(getPluginRoot(context, name));
		try {
			if (!file.exists()) {
				file.getParentFile().mkdirs();
				file.createNewFile();
			}
		} catch (IOException e) {
			e.printStackTrace();
			ErrorLog.logException(e);
		}
		return file;
	}

	public static File recreateFile(Context context, String name) {
		File file = new File(getPluginRoot(context, name));
		// Removes any file or folder tree at the path first, so the caller always starts from an
		// empty file.
		deleteRecursively(file);
		return getOrCreateFile(context, name);
	}

	public static void deleteRecursively(File file) {
		if (file == null || !file.exists()) {
			return;
		}
		// Children go before their parent, because File.delete fails on a non-empty folder. The
		// results of delete are ignored.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	public static String md5(String text) {
		try {
			// A null text throws NullPointerException here, which is caught and gives "".
			return md5(text.getBytes("utf-8"));
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
			return "";
		}
	}

	/**
	 * null when the file can't be read.
	 */
	public static String md5File(String path) {
		try {
			// Reads the whole file into memory before hashing. Any failure, including a missing
			// path, gives null and, unlike the other methods, is not logged.
			InputStream in = new FileInputStream(path);
			try {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(in, out);
				return md5(out.toByteArray());
			} finally {
				in.close();
			}
		} catch (Exception e) {
			return null;
		}
	}

	private static String md5(byte[] bytes) throws Exception {
		byte[] digest = MessageDigest.getInstance("MD5").digest(bytes);
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// Two lower-case hex digits per byte, so an MD5 always gives 32 characters. The mask
			// turns a byte of -1 into 255, giving "ff" rather than a sign-extended value.
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * Reads {"plugins":[{"name","file","url","md5","sign","devLog"}]}; an unreachable url or a
	 * bad body gives an empty list.
	 */
	public static List<PluginConfig> getPluginList(Context context, String url) {
		List<PluginConfig> list = new ArrayList<PluginConfig>();
		try {
			// A plain GET, the default request method of HttpURLConnection.
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			JSONArray plugins = new JSONObject(readBody(conn)).getJSONArray("plugins");
			for (int i = 0; i < plugins.length(); i++) {
				JSONObject p = plugins.getJSONObject(i);
				// A missing name, file, url, md5 or sign throws JSONException, and the catch then
				// empties the whole list. devLog is optional: optBoolean gives false when it is
				// absent.
				String tag = p.getString("name");
				PluginConfig config = new PluginConfig();
				config.setSdkTag(tag);
				config.setZipName(p.getString("file"));
				config.setDownloadUrl(p.getString("url"));
				config.setMd5(p.getString("md5"));
				config.setSignature(p.getString("sign"));
				config.setDevLogEnabled(p.optBoolean("devLog"));
				// Local paths come from the tag, not the zip name: tag "pay" gives
				// filesDir/pay/pay.jar whatever the "file" value is.
				config.setJarPath(getJarPath(context, tag));
				config.setPluginDir(getPluginDir(context, tag));
				list.add(config);
			}
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
			// Clears any entries added before the failure, so callers get all of the list or none
			// of it.
			list.clear();
		}
		return list;
	}

	/**
	 * Posts the bundle's string values as a form; the reply body trimmed, "" on failure.
	 */
	public static String postData(Context context, String url, Bundle params) {
		try {
			StringBuilder form = new StringBuilder();
			// Only values are URL-encoded, not keys: "1 2" is sent as "1+2". Bundle.getString
			// gives null for a value that is not a String, and that value is then sent as empty.
			for (String key : params.keySet()) {
				if (form.length() > 0) {
					form.append('&');
				}
				String value = params.getString(key);
				form.append(key).append('=').append(URLEncoder.encode(value == null ? "" : value, "UTF-8"));
			}
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(timeoutMs);
			conn.setReadTimeout(timeoutMs);
			conn.setDoOutput(true);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			out.write(form.toString().getBytes("UTF-8"));
			// The form must be written and the stream closed before readBody asks for the reply.
			out.close();
			// trim lets a reply of "1\n" compare equal to "1".
			return readBody(conn).trim();
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
			return "";
		}
	}

	private static String readBody(HttpURLConnection conn) throws IOException {
		// A non-2xx status makes getInputStream throw IOException, which reaches the caller's
		// catch.
		InputStream in = conn.getInputStream();
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString("UTF-8");
		} finally {
			in.close();
			// disconnect sits in finally, so the connection is released even when reading fails.
			conn.disconnect();
		}
	}

	private static NetworkInfo getActiveNetwork(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo gives null when no network is active, and both callers treat that
		// as no connection.
		return cm == null ? null : cm.getActiveNetworkInfo();
	}

	public static boolean checkNetworkConnected(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		return info != null && info.isConnected();
	}

	/**
	 * "wifi" for Wi-Fi, else the active network's type name in lower case, "" when none.
	 */
	public static String getNetworkType2(Context context) {
		NetworkInfo info = getActiveNetwork(context);
		if (info == null) {
			return "";
		}
		// Wi-Fi is checked first. Any other type gives its type name in lower case, for example
		// "MOBILE" becomes "mobile".
		if (info.getType() == ConnectivityManager.TYPE_WIFI) {
			return "wifi";
		}
		return info.getTypeName() == null ? "" : info.getTypeName().toLowerCase();
	}

	/**
	 * null where the device id can't be read, as without the phone-state permission or on Android 10
	 * and later.
	 */
	public static String getDeviceId(Context context) {
		try {
			// There is no null check on the service: a null manager throws NullPointerException,
			// and a missing permission throws SecurityException. Both are caught and give null.
			return ((TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
			return null;
		}
	}

	public static String getOperatorName(Context context) {
		TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		String name = tm == null ? null : tm.getNetworkOperatorName();
		return name == null ? "" : name;
	}

	public static String getMacAddress2(Context context) {
		try {
			// The WifiManager is taken from the application context rather than the caller's
			// context.
			WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
			WifiInfo info = wm.getConnectionInfo();
			String mac = info == null ? null : info.getMacAddress();
			return mac == null ? "" : mac;
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
			return "";
		}
	}

	/**
	 * The host app's manifest meta-data "channel_id", such as "channel_12"; "" when absent.
	 */
	public static String getChannelId(Context context) {
		try {
			ApplicationInfo info = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA);
			// get rather than getString, because a numeric manifest value such as 12 is stored as
			// an Integer; toString then gives "12".
			Object channel = info.metaData == null ? null : info.metaData.get("channel_id");
			return channel == null ? "" : channel.toString();
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
			return "";
		}
	}
}
