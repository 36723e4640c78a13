/*
 * Keeps only an error code and message, fewer fields than Samsung's ErrorVo.
 */
package com.samsung.android.sdk.iap.lib.vo;

/** Stand-in for Samsung IAP's error result: code 0 means success. */
public class ErrorVo {
    private final int errorCode;
    private final String errorString;

    public ErrorVo(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String dump() {
        return "ErrorCode: " + errorCode + "\nErrorString: " + errorString;
    }
}
