package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class Config {
    private ConfigValue registration;
    private OAuthValue oauth;

    /**
     * Both values go to Intrinsics.checkNotNullParameter here and in each setter, so every way of assigning them is handled
     * the same way.
     */
    public Config(ConfigValue registration, OAuthValue oauth) {
        Intrinsics.checkNotNullParameter(registration, "registration");
        Intrinsics.checkNotNullParameter(oauth, "oauth");

        this.registration = registration;
        this.oauth = oauth;
    }

    public final OAuthValue getOauth() {
        return oauth;
    }

    public final ConfigValue getRegistration() {
        return registration;
    }

    public final void setOauth(OAuthValue oAuthValue) {
        Intrinsics.checkNotNullParameter(oAuthValue, "<set-?>");
        oauth = oAuthValue;
    }

    public final void setRegistration(ConfigValue configValue) {
        Intrinsics.checkNotNullParameter(configValue, "<set-?>");
        registration = configValue;
    }
}
