package com.pellera.android.app;

import N2.l_2;

public final class FormApiException extends ApiException {
    private final FormApiError formApiError;

    public FormApiException(FormApiError formApiError) {
        l_2.e(formApiError, "formApiError");
        String message = formApiError.getMessage();
        l_2.b(message);
        // No cause is passed. The whole error, including fieldErrors, stays reachable through
        // getFormApiError.
        super(message, null);
        this.formApiError = formApiError;
    }

    public final FormApiError getFormApiError() {
        return this.formApiError;
    }
}
