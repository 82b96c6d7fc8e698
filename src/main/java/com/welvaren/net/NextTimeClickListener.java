/*
 * Handles the dialog's "next time" button: it records the choice in the error report, dismisses
 * the dialog and reports a cancel to the listener, if there is one.
 */
package com.welvaren.net;

import android.content.DialogInterface;

class NextTimeClickListener implements DialogInterface.OnClickListener {
	final Welvaren sdk;
	final WelvarenDialogListener listener;

	NextTimeClickListener(Welvaren sdk, WelvarenDialogListener listener) {
		this.sdk = sdk;
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		sdk.saveErrorReport(Welvaren.appContext, "action: nextTime");
		SdkLog.addRecord(Welvaren.logTag, "err, reload ask, next time");
		dialog.dismiss();
		if (listener != null)
			listener.onCancel();
	}
}
