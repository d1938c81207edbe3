// Stand-in for Fast-Android-Networking's error (library not served): HTTP status (0 when the connection
// failed) and a detail word ("responseFromServerError" / "connectionError").
package com.androidnetworking.error;

public class ANError extends Exception {
    private final int errorCode;
    private final String errorDetail;

    public ANError(int errorCode, String errorDetail) {
        super(errorDetail + ": " + errorCode);
        this.errorCode = errorCode;
        this.errorDetail = errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorDetail() {
        return errorDetail;
    }
}
