/*
 * Checked exception that carries only a message, with no cause.
 */
package com.pellera.android.app;

public final class StorageException extends Exception {
    public StorageException(String message) {
        super(message);
    }
}
