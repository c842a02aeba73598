/*
 * Describes the local device: model, name, uuid and manufacturer are fixed at construction, while
 * version, appVersion and token can change later. Every field except token is checked non-null in
 * the constructor, and the appVersion and version setters keep that rule, so only token can ever
 * be null. RestApiContext.getDeviceInfo obtains its instances from AppTools.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class RestDeviceInfo {
    private String appVersion;
    private final String manufacturer;
    private final String model;
    private final String name;
    /**
     * The only nullable field: neither the constructor nor setToken checks it, so readers must
     * allow for a missing token.
     */
    private String token;
    private String version;
    private final String uuid;

    public RestDeviceInfo(String model, String name, String uuid, String manufacturer, String version, String appVersion, String token) {
        Intrinsics.checkNotNullParameter(model, "model");
        Intrinsics.checkNotNullParameter(name, "name");
        Intrinsics.checkNotNullParameter(uuid, "uuid");
        Intrinsics.checkNotNullParameter(manufacturer, "manufacturer");
        Intrinsics.checkNotNullParameter(version, "version");
        Intrinsics.checkNotNullParameter(appVersion, "appVersion");
        this.model = model;
        this.name = name;
        this.uuid = uuid;
        this.manufacturer = manufacturer;
        this.version = version;
        this.appVersion = appVersion;
        this.token = token;
    }

    public final String getAppVersion() {
        return this.appVersion;
    }

    public final String getManufacturer() {
        return this.manufacturer;
    }

    public final String getModel() {
        return this.model;
    }

    public final String getName() {
        return this.name;
    }

    public final String getToken() {
        return this.token;
    }

    public final String getUuid() {
        return this.uuid;
    }

    public final String getVersion() {
        return this.version;
    }

    public final void setAppVersion(String appVersion) {
        // "<set-?>" is the parameter name Kotlin reports for a setter argument when this null
        // check fails.
        Intrinsics.checkNotNullParameter(appVersion, "<set-?>");
        this.appVersion = appVersion;
    }

    public final void setToken(String token) {
        this.token = token;
    }

    public final void setVersion(String version) {
        Intrinsics.checkNotNullParameter(version, "<set-?>");
        this.version = version;
    }
}
