package com.welvaren.net;

public class DialogError extends Throwable {
    private int mErrorCode;
    private String mDescription;

    /**
     * The failing URL is kept in mDescription.
     */
    public DialogError(String message, int errorCode, String failingUrl) {
        super(message);
        mErrorCode = errorCode;
        mDescription = failingUrl;
    }
}
