package com.pellera.android.app;

import N2.l_2;

public final class FormApiException extends ApiException {
    private final FormApiError formApiError;

    public FormApiException(FormApiError formApiError) {
        // No cause is passed. The whole error, including fieldErrors, stays reachable through
        // getFormApiError.
        super(formApiError.getMessage(), null);
        l_2.e(formApiError, "formApiError");
        l_2.b(formApiError.getMessage());
        this.formApiError = formApiError;
    }

    public final FormApiError getFormApiError() {
        return this.formApiError;
    }
}
