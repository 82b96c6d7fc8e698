/*
 * A Throwable that holds a dialog failure's message plus the error code and failing URL it was
 * built with.
 */
package com.welvaren.net;

public class DialogError extends Throwable {
    private int mErrorCode;
    private String mFailingUrl;

    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
        mErrorCode = errorCode;
        mFailingUrl = failingUrl;
    }
}
