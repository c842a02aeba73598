/*
 * Mutable settings that hold an image width and a text color and background color as ints. All
 * three are 0 until set, and no setter checks the range of its value.
 */
package com.pellera.android.app;

public final class CaptchaFormat {
    private int imageWidth;
    private int textColor;
    private int backgroundColor;

    public final int getBackgroundColor() {
        return backgroundColor;
    }

    public final int getImageWidth() {
        return imageWidth;
    }

    public final int getTextColor() {
        return textColor;
    }

    public final void setBackgroundColor(int i) {
        this.backgroundColor = i;
    }

    public final void setImageWidth(int i) {
        this.imageWidth = i;
    }

    public final void setTextColor(int i) {
        this.textColor = i;
    }
}
