/*
 * Callbacks for a dialog's outcome: completion with result values, a WelvarenException, a
 * DialogError, or cancellation.
 */
package com.welvaren.net;

import android.os.Bundle;

public interface WelvarenDialogListener {
    public void onComplete(Bundle values);
    public void onWelvarenException(WelvarenException error);
    public void onError(DialogError e);
    public void onCancel();
}
