// Stand-in for Fast Android Networking's com.androidnetworking.error.ANError.
package com.androidnetworking.error;

/**
 * A failed request. Error code 0 and a null body when no HTTP response came back (connection failure or
 * cancellation); otherwise the HTTP status and the response body.
 */
public class ANError extends Exception {
    private final int errorCode;
    private final String errorBody;
    private final String errorDetail;

    public ANError(int errorCode, String errorBody, String errorDetail) {
        super(errorDetail);
        this.errorCode = errorCode;
        this.errorBody = errorBody;
        this.errorDetail = errorDetail;
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorBody() {
        return errorBody;
    }

    /** "connectionError", "responseFromServerError" or "requestCancelledError". */
    public String getErrorDetail() {
        return errorDetail;
    }
}
