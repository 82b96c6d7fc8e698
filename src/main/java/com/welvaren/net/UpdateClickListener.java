/*
 * Handles the dialog's "update" button: it records the choice in the error report and then starts
 * a plugin repair for the activity, passing the caller's listener along. It does not dismiss the
 * dialog itself.
 */
package com.welvaren.net;

import android.app.Activity;
import android.content.DialogInterface;

class UpdateClickListener implements DialogInterface.OnClickListener {
	final Welvaren sdk;
	final WelvarenDialogListener listener;
	final Activity activity;

	UpdateClickListener(Welvaren sdk, Activity activity, WelvarenDialogListener listener) {
		this.sdk = sdk;
		this.activity = activity;
		this.listener = listener;
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		sdk.saveErrorReport(Welvaren.appContext, "action: update");
		sdk.repairPlugin(activity, listener);
	}
}
