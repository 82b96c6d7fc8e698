/*
 * Posts one error message to a fixed report URL on a background thread through Welvaren.postError.
 * The server's reply string is then handed to onReportResult on the main thread, which does
 * nothing unless a subclass overrides it.
 */
package com.welvaren.net;

import android.os.AsyncTask;

class ErrorReportTask extends AsyncTask {

	protected String postErrorReport(String... errorMsg) {
		return Welvaren.postError(Welvaren.appContext, "http://report.example/sdk_error.php", errorMsg[0]);
	}

	/**
	 * 回调方法
	 * 
	 * @param result
	 */
	protected void onReportResult(String result) {
		// 可对结果进行解析,or do nothing
	}

	@Override
	protected void onPostExecute(Object o) {
		onReportResult((String) o);
	}

	@Override
	protected Object doInBackground(Object[] params) {
		// Only the first element of params is sent.
		return postErrorReport((String[]) params);
	}

}
