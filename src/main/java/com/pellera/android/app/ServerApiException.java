/*
 * Carries a numeric status code and an untyped server error object with the message, and passes no
 * cause to the parent.
 */
package com.pellera.android.app;

public final class ServerApiException extends ApiException {
    private final int statusCode;
    private final Object serverError;

    public ServerApiException(
            int statusCode,
            Object serverError,
            String message) {
        super(message, null);
        this.statusCode = statusCode;
        this.serverError = serverError;
    }

    public Object getServerError() {
        return this.serverError;
    }

    public int getStatusCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        // Appends the status code in brackets, so a code of 404 gives the parent's text followed
        // by " [404]".
        return String.format("%s [%s]", super.toString(), statusCode);
    }
}
