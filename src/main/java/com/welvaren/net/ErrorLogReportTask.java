/*
 * Sends a collected log text to the SDK error endpoint as a ".log" upload. A reply of "1", in any
 * case, deletes the local crash log.
 */
package com.welvaren.net;

class ErrorLogReportTask extends ErrorReportTask {
	final Welvaren sdk;

	ErrorLogReportTask(Welvaren sdk) {
		this.sdk = sdk;
	}

	@Override
	protected String postErrorReport(String... params) {
		// params[0] is the log text passed to execute, so at least one argument is required.
		return Welvaren.postError(Welvaren.appContext, "http://report.example/sdk_error.php", params[0], ".log");
	}

	@Override
	protected void onReportResult(String result) {
		if("1".equalsIgnoreCase(result)) {
			ErrorLog.clearLog();	//上报成功，则清理错误日志
		}
	}
}
