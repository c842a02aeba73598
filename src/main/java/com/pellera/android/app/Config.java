package com.pellera.android.app;

import N2.l_2;

public final class Config {
    private ConfigValue registration;
    private OAuthValue oauth;

    /**
     * Both values go to l_2.e here and in each setter, so every way of assigning them is handled
     * the same way.
     */
    public Config(ConfigValue registration, OAuthValue oauth) {
        l_2.e(registration, "registration");
        l_2.e(oauth, "oauth");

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
        l_2.e(oAuthValue, "<set-?>");
        oauth = oAuthValue;
    }

    public final void setRegistration(ConfigValue configValue) {
        l_2.e(configValue, "<set-?>");
        registration = configValue;
    }
}
