/*
 * Holds the parsed error body of a failed backend call for the error handlers.
 */
package com.veltadex.moocmate.core.net.model;

/**
 * Error body of a failed call: {status, code, message}. status is the HTTP status; code is the
 * server's error code, kept as text so that a code that is not a number makes getCode throw
 * NumberFormatException (ErrorHelper then shows the status instead).
 */
public class ErrorData
{
    private int status;
    private String code;
    private String message;

    public ErrorData() {}

    /**
     * Leaves status at 0, for errors made on the device such as the one in
     * ImageUtil.parseQRCodeURL.
     */
    public ErrorData(String code, String message)
    {
        this.code = code;
        this.message = message;
    }

    public int getStatus() {
        return status;
    }

    public int getCode() {
        // Parsed on every call: "0" gives 0, while a null code or one like "E42" throws
        // NumberFormatException.
        return Integer.parseInt(code);
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "ErrorData{" +
                "status=" + status +
                ", code='" + code + '\'' +
                ", message='" + message + '\'' +
                '}';
    }
}
