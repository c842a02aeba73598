/*
 * Exception that wraps a FormApiError and uses its message as the exception message.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class FormApiException extends ApiException {
    private final FormApiError formApiError;

    public FormApiException(FormApiError formApiError) {
        // A null formApiError fails here at getMessage, before the named check below runs; a null
        // message is only rejected by the second check, after the superclass has been built.
        super(formApiError.getMessage(), null);
        Intrinsics.checkNotNullParameter(formApiError, "formApiError");
        Intrinsics.checkNotNull(formApiError.getMessage());
        this.formApiError = formApiError;
    }

    public final FormApiError getFormApiError() {
        return this.formApiError;
    }
}
