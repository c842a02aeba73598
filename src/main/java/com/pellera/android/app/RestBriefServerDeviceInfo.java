/*
 * A mutable holder, extending EmailInfo, for a brief description of a device as the server reports
 * it: branding, feature and app lists, limits, media info, a notification count, premium and
 * agreement strings and SMS gate senders. Every field starts unset (null, or 0 for notifications)
 * and changes only through its setter. Arrays are stored and returned exactly as given, so the
 * caller and this object share them.
 */
package com.pellera.android.app;

public class RestBriefServerDeviceInfo extends EmailInfo {
    private String agreementRequired;
    private RestInfoApp[] apps;
    private String branding;
    private String[] features;
    private Limits limits;
    private MediaInfo mediaInfo;
    private int notifications;
    private String premiumUntil;
    private String[] smsGateSender;

    public RestBriefServerDeviceInfo() {
        // Uses EmailInfo's mask-constructor form with mask 3 (bits 1 and 2 set), the same pattern
        // the classes here use to request defaults for the first two arguments.
        super(null, false, 3, null);
    }

    public final String getAgreementRequired() {
        return this.agreementRequired;
    }

    public final RestInfoApp[] getApps() {
        return this.apps;
    }

    public final String getBranding() {
        return this.branding;
    }

    public final String[] getFeatures() {
        return this.features;
    }

    public final Limits getLimits() {
        return this.limits;
    }

    public final MediaInfo getMediaInfo() {
        return this.mediaInfo;
    }

    public final int getNotifications() {
        return this.notifications;
    }

    public final String getPremiumUntil() {
        return this.premiumUntil;
    }

    public final String[] getSmsGateSender() {
        return this.smsGateSender;
    }

    public final void setAgreementRequired(String agreementRequired) {
        this.agreementRequired = agreementRequired;
    }

    public final void setApps(RestInfoApp[] apps) {
        this.apps = apps;
    }

    public final void setBranding(String branding) {
        this.branding = branding;
    }

    public final void setFeatures(String[] features) {
        this.features = features;
    }

    public final void setLimits(Limits limits) {
        this.limits = limits;
    }

    public final void setMediaInfo(MediaInfo mediaInfo) {
        this.mediaInfo = mediaInfo;
    }

    public final void setNotifications(int notifications) {
        this.notifications = notifications;
    }

    public final void setPremiumUntil(String premiumUntil) {
        this.premiumUntil = premiumUntil;
    }

    public final void setSmsGateSender(String[] smsGateSender) {
        this.smsGateSender = smsGateSender;
    }
}
