package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Bitmap;

/**
 * Captcha test.
 */
public final class Captcha {
    private final String ticket;
    private final Bitmap bitmap;

    /**
     * Both arguments go to Intrinsics.checkNotNullParameter before assignment, and the bitmap is kept by reference.
     */
    public Captcha(String ticket, Bitmap bitmap) {
        Intrinsics.checkNotNullParameter(ticket, "ticket");
        Intrinsics.checkNotNullParameter(bitmap, "bitmap");

        this.ticket = ticket;
        this.bitmap = bitmap;
    }

    public final Bitmap getBitmap() {
        return bitmap;
    }

    public final String getTicket() {
        return ticket;
    }
}
