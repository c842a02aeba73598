package com.pellera.android.app;

import N2.l_2;

import android.graphics.Bitmap;

/**
 * Captcha test.
 */
public final class Captcha {
    private final String ticket;
    private final Bitmap bitmap;

    /**
     * Both arguments go to l_2.e before assignment, and the bitmap is kept by reference.
     */
    public Captcha(String ticket, Bitmap bitmap) {
        l_2.e(ticket, "ticket");
        l_2.e(bitmap, "bitmap");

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
