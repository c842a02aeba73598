/*
 * Binder that hands a service object to code in the same process, holding it only through a weak
 * reference.
 */
package com.pellera.android.app;

import android.os.Binder;

import java.lang.ref.WeakReference;

public final class LocalBinder<S> extends Binder {
    private final WeakReference<S> reference;

    public LocalBinder(S service) {
        this.reference = new WeakReference<>(service);
    }

    public final WeakReference<S> getReference() {
        return this.reference;
    }

    /**
     * Returns null once the service has been garbage collected, because the weak reference does
     * not keep it alive; callers must check the result.
     */
    public final S getService() {
        return this.reference.get();
    }
}
