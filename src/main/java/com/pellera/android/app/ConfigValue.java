/*
 * Mutable holder of a single captcha flag, set at construction and changeable through setCaptcha.
 */
package com.pellera.android.app;

public final class ConfigValue {
    private boolean captcha;

    public ConfigValue(boolean captcha) {
        this.captcha = captcha;
    }

    public final boolean getCaptcha() {
        return captcha;
    }

    public final void setCaptcha(boolean z) {
        this.captcha = z;
    }
}
