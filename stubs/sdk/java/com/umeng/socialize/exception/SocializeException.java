/*
 * Stand-in for the Umeng social SDK: a failed sign-in, with its error code.
 */
package com.umeng.socialize.exception;

public class SocializeException extends Exception {
    private final int mErrorCode;

    public SocializeException(int errorCode, String message) {
        super(message);
        mErrorCode = errorCode;
    }

    public int getErrorCode() {
        return mErrorCode;
    }
}
