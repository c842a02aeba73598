/*
 * Error returned by a form request: an overall message plus a map from field name to error text,
 * both optional and replaceable through setters.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

import java.util.Map;

public final class FormApiError {
    private Map<String, String> fieldErrors;
    private String message;

    public FormApiError() {
        // Mask 3 sets both bits, so message and fieldErrors both start as null.
        this(null, null, 3, null);
    }

    public final Map<String, String> getFieldErrors() {
        return this.fieldErrors;
    }

    public final String getMessage() {
        return this.message;
    }

    public final void setFieldErrors(Map<String, String> fieldErrors) {
        this.fieldErrors = fieldErrors;
    }

    public final void setMessage(String message) {
        this.message = message;
    }

    public FormApiError(String message, Map<String, String> fieldErrors) {
        this.message = message;
        this.fieldErrors = fieldErrors;
    }

    // Each set bit in mask replaces the matching argument with its default (null).
    public FormApiError(String message, Map fieldErrors, int mask, DefaultConstructorMarker marker) {
        // For example, mask 1 drops the message but keeps the given field error map.
        this((mask & 1) != 0 ? null : message, (mask & 2) != 0 ? null : fieldErrors);
    }
}
