/*
 * A TimerTask that, when run, collects device, app and network details into a JSON error event
 * with the given error text, URL-encodes it, signs it and posts it. Fields that cannot be read get
 * fixed placeholders. If building the JSON throws, the fields added so far are still posted.
 */
package com.welvaren.net;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.util.DisplayMetrics;

import java.net.URLEncoder;
import java.util.TimerTask;

import org.json.JSONObject;

final class ErrorReportJob extends TimerTask {
	final Context context;
	final String errorInfo;

	ErrorReportJob(Context context, String errorInfo) {
		this.context = context;
		this.errorInfo = errorInfo;
	}

	@Override
	public void run() {
		JSONObject reportJson = new JSONObject();
		// Seconds since the epoch, cut to int. The same string goes into the event and into the
		// signature so both sides agree.
		String errorTime = String.valueOf((int) (System.currentTimeMillis() / 1000));//秒
		try {
			String imeid = NetUtils.getDeviceId(context);
			if (imeid == null) {
				// A fixed placeholder keeps "did" non-null when no device id can be read.
				imeid = "0000000000000";// 读不到imei串时，使用这个字符串填充
			}

			String versionName = "";
			try {
				versionName = context.getPackageManager()
						.getPackageInfo(context.getPackageName(), 0).versionName;
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
				ErrorLog.logException(e);
			}

			DisplayMetrics dm = context.getResources().getDisplayMetrics();
			String screen = dm.widthPixels +"*"+ dm.heightPixels;

			reportJson.put("eventId", "0");
			reportJson.put("ip", "0");
			reportJson.put("did", imeid);
			reportJson.put("appVersion", versionName);
			reportJson.put("sdkVersion", Welvaren.VERSION);

			reportJson.put("uid", "");
			reportJson.put("nickname", "");
			// Strips the "channel_" text, so "channel_12" is sent as "12".
			reportJson.put("channelId", NetUtils.getChannelId(context).replace("channel_", ""));
			reportJson.put("gameId", Welvaren.clientId);
			reportJson.put("areaId", "1");
			reportJson.put("serverId", "");
			reportJson.put("os", "android");
			reportJson.put("osVersion", android.os.Build.VERSION.RELEASE == null ? "" : android.os.Build.VERSION.RELEASE);
			reportJson.put("device", android.os.Build.MODEL == null ? "" : android.os.Build.MODEL);
			reportJson.put("deviceType", "android");
			reportJson.put("screen", screen);
			reportJson.put("mno", NetUtils.getOperatorName(context));
			reportJson.put("nm", NetUtils.getNetworkType2(context));
			reportJson.put("eventTime", errorTime);
			reportJson.put("roleLevel", "0");
			reportJson.put("errorInfo", errorInfo);
			
		} catch (Exception e) {
			e.printStackTrace();
			ErrorLog.logException(e);
		}
		// The single-argument encode uses the platform's default charset.
		String jsonStr = URLEncoder.encode(reportJson.toString());

		// The flag is the lowercase md5 of the encoded data, then the time, then a fixed key. For
		// data "%7B%7D" and time "100", the md5 is taken over "%7B%7D100" followed by the key,
		// which the receiver can recompute.
		StringBuffer sb = new StringBuffer(jsonStr).append(errorTime).append(
				"REPORT_SIGN_KEY");
		String flag = NetUtils.md5(sb.toString()).toLowerCase();

		Bundle b = new Bundle();
		b.putString("time", errorTime);// 提交的时间
		b.putString("flag", flag);// md5(data+time+key)
		b.putString("data", jsonStr);// json数据
		NetUtils.postData(context, "http://report.example/front_error.php", b);
	}
}
