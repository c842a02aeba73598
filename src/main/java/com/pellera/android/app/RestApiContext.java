/*
 * Holds the Android Context and Preferences that a REST client needs, and derives request settings
 * from them. Device info, locale and version info are fetched from AppTools on every call rather
 * than cached. restUrl uses the version info to pick between two base URLs that are built once in
 * the constructor.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;

import com.pellera.android.toolkit.AppTools;

import java.util.Locale;
import java.util.UUID;

public final class RestApiContext {
    private final Context context;
    private final Preferences preferences;
    private final String SERVER_URL;
    private final String SERVER_URL_RC;

    public RestApiContext(Context context, Preferences preferences) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(preferences, "preferences");
        this.context = context;
        this.preferences = preferences;
        // Both base URLs read the same system property and differ only in their fallback. When the
        // property is set, both equal its value plus "/ws/rest", so restUrl returns the same
        // address for either build.
        this.SERVER_URL = System.getProperty("pellera.server", "https://www.sync-host.example") + "/ws/rest";
        this.SERVER_URL_RC = System.getProperty("pellera.server", "https://rc.sync-host.example") + "/ws/rest";
    }

    /**
     * Builds credentials from two independent random UUIDs, the first prefixed with "android-",
     * for example "android-" followed by a 36-character UUID string.
     */
    public final RestCredentials fromUUID() {
        return new RestCredentials("android-" + UUID.randomUUID(), UUID.randomUUID().toString());
    }

    public final Context getContext() {
        return this.context;
    }

    public final RestDeviceInfo getDeviceInfo() {
        return AppTools.INSTANCE.getDeviceInfo(this.context, this.preferences);
    }

    public final Locale getLocale() {
        return AppTools.INSTANCE.getLocale(this.context);
    }

    public final Preferences getPreferences() {
        return this.preferences;
    }

    public final String getSERVER_URL() {
        return this.SERVER_URL;
    }

    public final String getSERVER_URL_RC() {
        return this.SERVER_URL_RC;
    }

    public final AndroidVersionInfo getVersionInfo() {
        return AppTools.INSTANCE.getVersionInfo(this.context);
    }

    /**
     * Version info is fetched again on every call, so the chosen base URL follows whatever isRC
     * reports at that moment.
     */
    public final String restUrl() {
        return getVersionInfo().isRC() ? this.SERVER_URL_RC : this.SERVER_URL;
    }
}
