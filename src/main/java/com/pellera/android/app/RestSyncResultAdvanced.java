/*
 * The mutable result of a sync across several data kinds. It holds SyncSummary slots for contacts,
 * SMS and call logs, and MediaFileSyncSummary slots for photos, videos, audio and files. It also
 * holds an SMS-sync-required flag, an error, the sync direction, the sync type and a RestSyncInfo.
 * Every slot except syncWay may be null; syncWay is checked non-null by the constructor and by
 * setSyncWay. The no-argument constructor yields an empty result: summaries, error, type and info
 * are null, the flag is false and the direction is SyncWay.twoWay.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

public final class RestSyncResultAdvanced {
    private Throwable error;
    /**
     * Kept apart from summarySms, so a result can flag that SMS sync is needed while summarySms is
     * still null.
     */
    private boolean smsSyncRequired;
    private MediaFileSyncSummary summaryAudios;
    private SyncSummary summaryCallLogs;
    private SyncSummary summaryContacts;
    private MediaFileSyncSummary summaryFiles;
    private MediaFileSyncSummary summaryPhotos;
    private SyncSummary summarySms;
    private MediaFileSyncSummary summaryVideos;
    /**
     * Carries the sync's ticket and fast-sync flag; it is null when no such info was attached.
     */
    private RestSyncInfo syncInfo;
    private SyncWay syncWay;
    private TypeOfSync typeOfSync;

    public RestSyncResultAdvanced(SyncSummary summaryContacts, SyncSummary summarySms, SyncSummary summaryCallLogs, MediaFileSyncSummary summaryPhotos, MediaFileSyncSummary summaryVideos, MediaFileSyncSummary summaryAudios, MediaFileSyncSummary summaryFiles, boolean smsSyncRequired, Throwable error, SyncWay syncWay, TypeOfSync typeOfSync, RestSyncInfo syncInfo) {
        // Only syncWay is validated and any mix of null summaries is accepted, so readers must
        // null-check each summary.
        Intrinsics.checkNotNullParameter(syncWay, "syncWay");
        this.summaryContacts = summaryContacts;
        this.summarySms = summarySms;
        this.summaryCallLogs = summaryCallLogs;
        this.summaryPhotos = summaryPhotos;
        this.summaryVideos = summaryVideos;
        this.summaryAudios = summaryAudios;
        this.summaryFiles = summaryFiles;
        this.smsSyncRequired = smsSyncRequired;
        this.error = error;
        this.syncWay = syncWay;
        this.typeOfSync = typeOfSync;
        this.syncInfo = syncInfo;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public RestSyncResultAdvanced(SyncSummary summaryContacts, SyncSummary summarySms, SyncSummary summaryCallLogs, MediaFileSyncSummary summaryPhotos, MediaFileSyncSummary summaryVideos, MediaFileSyncSummary summaryAudios, MediaFileSyncSummary summaryFiles, boolean smsSyncRequired, Throwable error, SyncWay syncWay, TypeOfSync typeOfSync, RestSyncInfo syncInfo, int mask, DefaultConstructorMarker marker) {
        // Twelve bits, one per parameter in order: 1 contacts, 2 SMS, 4 call logs, 8 photos, 16
        // videos, 32 audios, 64 files, 128 smsSyncRequired (false), 256 error, 512 syncWay
        // (SyncWay.twoWay), 1024 typeOfSync, 2048 syncInfo. For example, mask 512 keeps every
        // argument except syncWay, which becomes SyncWay.twoWay even if a non-null value was
        // given.
        this((mask & 1) != 0 ? null : summaryContacts, (mask & 2) != 0 ? null : summarySms, (mask & 4) != 0 ? null : summaryCallLogs, (mask & 8) != 0 ? null : summaryPhotos, (mask & 16) != 0 ? null : summaryVideos, (mask & 32) != 0 ? null : summaryAudios, (mask & 64) != 0 ? null : summaryFiles, (mask & 128) != 0 ? false : smsSyncRequired, (mask & 256) != 0 ? null : error, (mask & 512) != 0 ? SyncWay.twoWay : syncWay, (mask & 1024) != 0 ? null : typeOfSync, (mask & 2048) != 0 ? null : syncInfo);
    }

    public final Throwable getError() {
        return this.error;
    }

    public final boolean getSmsSyncRequired() {
        return this.smsSyncRequired;
    }

    public final MediaFileSyncSummary getSummaryAudios() {
        return this.summaryAudios;
    }

    public final SyncSummary getSummaryCallLogs() {
        return this.summaryCallLogs;
    }

    public final SyncSummary getSummaryContacts() {
        return this.summaryContacts;
    }

    public final MediaFileSyncSummary getSummaryFiles() {
        return this.summaryFiles;
    }

    public final MediaFileSyncSummary getSummaryPhotos() {
        return this.summaryPhotos;
    }

    public final SyncSummary getSummarySms() {
        return this.summarySms;
    }

    public final MediaFileSyncSummary getSummaryVideos() {
        return this.summaryVideos;
    }

    public final RestSyncInfo getSyncInfo() {
        return this.syncInfo;
    }

    public final SyncWay getSyncWay() {
        return this.syncWay;
    }

    public final TypeOfSync getTypeOfSync() {
        return this.typeOfSync;
    }

    public final void setError(Throwable error) {
        this.error = error;
    }

    public final void setSmsSyncRequired(boolean smsSyncRequired) {
        this.smsSyncRequired = smsSyncRequired;
    }

    public final void setSummaryAudios(MediaFileSyncSummary summaryAudios) {
        this.summaryAudios = summaryAudios;
    }

    public final void setSummaryCallLogs(SyncSummary summaryCallLogs) {
        this.summaryCallLogs = summaryCallLogs;
    }

    public final void setSummaryContacts(SyncSummary summaryContacts) {
        this.summaryContacts = summaryContacts;
    }

    public final void setSummaryFiles(MediaFileSyncSummary summaryFiles) {
        this.summaryFiles = summaryFiles;
    }

    public final void setSummaryPhotos(MediaFileSyncSummary summaryPhotos) {
        this.summaryPhotos = summaryPhotos;
    }

    public final void setSummarySms(SyncSummary summarySms) {
        this.summarySms = summarySms;
    }

    public final void setSummaryVideos(MediaFileSyncSummary summaryVideos) {
        this.summaryVideos = summaryVideos;
    }

    public final void setSyncInfo(RestSyncInfo syncInfo) {
        this.syncInfo = syncInfo;
    }

    public final void setSyncWay(SyncWay syncWay) {
        // Same non-null rule as the constructor, so a result cannot lose its direction after
        // creation.
        Intrinsics.checkNotNullParameter(syncWay, "<set-?>");
        this.syncWay = syncWay;
    }

    public final void setTypeOfSync(TypeOfSync typeOfSync) {
        this.typeOfSync = typeOfSync;
    }

    public RestSyncResultAdvanced() {
        // 4095 is 2^12 - 1, with every bit set, so all twelve arguments are replaced by defaults
        // and the null syncWay passed here never reaches the non-null check.
        this(null, null, null, null, null, null, null, false, null, null, null, null, 4095, null);
    }
}
