/*
 * Handles the reply to an error-info report: a reply of "1", in any case, clears the saved error
 * info by storing an empty string.
 */
package com.welvaren.net;

class ErrorInfoReportTask extends ErrorReportTask {

	final Welvaren sdk;

	ErrorInfoReportTask(Welvaren sdk) {
		this.sdk = sdk;
	}

	@Override
	protected void onReportResult(String result) {
		if ("1".equalsIgnoreCase(result)) {
			Welvaren.saveErrorInfo(Welvaren.appContext, "");
		}
	}
}
