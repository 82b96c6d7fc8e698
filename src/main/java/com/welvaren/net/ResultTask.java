package com.welvaren.net;

class ResultTask extends ErrorReportTask {

	final Welvaren sdk;

	ResultTask(Welvaren sdk) {
		this.sdk = sdk;
	}

	@Override
	protected void onReportResult(String result) {
		// Saved error info is cleared only on a "1" reply.
		if ("1".equalsIgnoreCase(result)) {
			Welvaren.saveErrorInfo(Welvaren.appContext, "");
		}
	}
}
