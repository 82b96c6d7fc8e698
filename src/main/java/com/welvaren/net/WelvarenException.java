/*
 * An exception with an optional integer status code, which stays -1 unless a constructor that
 * takes one or setStatusCode supplies it.
 */
package com.welvaren.net;

public class WelvarenException extends Exception {
    private int statusCode = -1;

    public WelvarenException() {
    }

    public WelvarenException(String msg) {
        super(msg);
    }

    public WelvarenException(String msg, int statusCode) {
        super(msg);
        this.statusCode = statusCode;
    }

    public WelvarenException(String msg, Exception cause) {
        super(msg, cause);
    }

    public WelvarenException(String msg, Exception cause, int statusCode) {
        super(msg, cause);
        this.statusCode = statusCode;
    }

    public WelvarenException(int statusCode) {
        super();
        this.statusCode = statusCode;
    }

    /**
     * Calls that pass an Exception bind to the more specific (String, Exception) constructor
     * instead. Both set the message and cause the same way and leave the status code at -1.
     */
    public WelvarenException(String detailMessage, Throwable throwable) {
        super(detailMessage, throwable);
    }

    public WelvarenException(Throwable throwable) {
        super(throwable);
    }

    public WelvarenException(Exception cause) {
        super(cause);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }

}
