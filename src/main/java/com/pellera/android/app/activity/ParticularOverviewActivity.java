/*
 * Shows a detail screen for one synced data type, chosen by the action of the launching intent.
 * onCreate parses two JSON extras into device info and change totals, then fills the tile header
 * and overview through OverviewTools. It then fills the usage area by type: limits for non-premium
 * contacts and SMS, a usage graph for photos and videos, and nothing for calls. A missing action
 * or a missing JSON extra closes the screen before anything is shown. The home button behaves like
 * back.
 */
package com.pellera.android.app.activity;

import android.os.BaseBundle;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.pellera.android.AppResources;
import com.pellera.android.app.MediaInfo;
import com.pellera.android.app.MediaInfoItem;
import com.pellera.android.app.PimType;
import com.pellera.android.app.RestBriefServerDeviceInfo;
import com.pellera.android.app.SyncRawSummary;
import com.pellera.android.app.TotalChangesInfo;
import com.pellera.android.app.UsageGraphInput;
import com.pellera.android.toolkit.GsonTools;
import com.pellera.android.toolkit.Info;
import com.pellera.android.toolkit.OverviewTools;

import kotlin.NoWhenBranchMatchedException;
import kotlin.jvm.internal.Intrinsics;

public final class ParticularOverviewActivity extends AppCompatActivity {

    /**
     * Maps each of the five PimType values to its title string resource, and any other value
     * throws NoWhenBranchMatchedException. Because stringId is always assigned or the method
     * throws, the initial 0 is never passed to getString.
     */
    private final void setTitle(PimType pimType) {
        int stringId = 0;

        switch(pimType) {
            case contact:
                stringId = AppResources.string.tile_contacts;
                break;
            case sms:
                stringId = AppResources.string.tile_sms;
                break;
            case phonecall:
                stringId = AppResources.string.tile_calls;
                break;
            case photo:
                stringId = AppResources.string.mediaSync_photos_label;
                break;
            case video:
                stringId = AppResources.string.mediaSync_videos_label;
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }

        String title = getString(stringId);
        Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
        // The argument is a String, so this resolves to the inherited
        // Activity.setTitle(CharSequence) rather than recursing into this private overload.
        setTitle(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without an action there is no data type to show, so the screen finishes without
        // inflating a layout.
        if (getIntent().getAction() != null) {

            setContentView(AppResources.layout.tile_particular);

            // The intent action names the data type shown on this tile
            PimType pimType = PimType.Companion.fromString(getIntent().getAction());
            // If fromString yields null, this check throws instead of finishing the screen.
            Intrinsics.checkNotNull(pimType);
            setTitle(pimType);

            BaseBundle extras = getIntent().getExtras();
            // An intent that has an action but no extras throws here rather than reaching the
            // finish branch below.
            Intrinsics.checkNotNull(extras);
            String deviceInfoJson = extras.getString("DeviceInfoJson");
            extras = getIntent().getExtras();
            Intrinsics.checkNotNull(extras);
            String changesInfoJson = extras.getString("ChangesInfoJson");

            // Both JSON payloads are needed, because the header uses the device info as well as
            // the change totals; if either is absent the screen finishes.
            if (deviceInfoJson != null && changesInfoJson != null) {

                RestBriefServerDeviceInfo deviceInfo = GsonTools.INSTANCE.parseRestServeDeviceInfo(deviceInfoJson);
                TotalChangesInfo changesInfo = GsonTools.INSTANCE.parseTotalChangesInfo(changesInfoJson);

                ViewGroup tileItem = (ViewGroup) findViewById(AppResources.id.tile_item);
                ViewGroup tileItemOverview = (ViewGroup) findViewById(AppResources.id.tile_item_overview);
                ViewGroup tileParticularUsageOverview = (ViewGroup) findViewById(AppResources.id.tile_particular_usage_overview);


                // For calls, the server's deleted count is set to zero before the totals and the
                // overview below read changesInfo, so server-side call deletions are not shown on
                // this screen.
                if (pimType == PimType.phonecall) {
                    SyncRawSummary server = changesInfo.getServer();
                    if (server != null) {
                        server.setDeleted(0);
                    }
                }

                // The server summary may be absent and then counts as zero. For example, 7 client
                // changes with no server summary give totalChanges 7 and serverCount 0. The client
                // summary is read without a null check.
                int totalChanges = changesInfo.getClient().getTotalChanges() + (changesInfo.getServer() != null ? changesInfo.getServer().getTotalChanges() : 0);
                int clientCount = changesInfo.getClient().getTotalCount();
                int serverCount = 0 + (changesInfo.getServer() != null ? changesInfo.getServer().getTotalCount() : 0);
                // Premium status is derived from premiumUntil and only changes the contact and SMS
                // branches.
                boolean isPremium = Info.INSTANCE.isPremiumAccount(deviceInfo.getPremiumUntil());
                OverviewTools overviewTools = OverviewTools.INSTANCE;
                Intrinsics.checkNotNull(tileItem);
                overviewTools.setTileHeader(pimType, tileItem, totalChanges, serverCount);
                Intrinsics.checkNotNull(tileItemOverview);
                overviewTools.showTileOverview(tileItemOverview, changesInfo);

                MediaInfoItem chunks = null;
                // The graph input is filled only in the photo and video branches, and any slice it
                // is not given stays unset.
                UsageGraphInput usageGraphInput = new UsageGraphInput();

                switch(pimType) {
                // Non-premium accounts see their client and server counts shown against limits,
                // while premium accounts have the usage section hidden.
                case contact:
                    if (!isPremium) {
                        Intrinsics.checkNotNull(tileParticularUsageOverview);
                        overviewTools.showLimits(tileParticularUsageOverview, clientCount, serverCount);
                    } else {
                        tileParticularUsageOverview.setVisibility(View.GONE);
                    }
                    break;
                case sms:
                    if (!isPremium) {
                        Intrinsics.checkNotNull(tileParticularUsageOverview);
                        overviewTools.showLimits(tileParticularUsageOverview, clientCount, serverCount);
                    } else {
                        tileParticularUsageOverview.setVisibility(View.GONE);
                    }
                    break;
                case phonecall:
                    tileParticularUsageOverview.setVisibility(View.GONE);
                    break;
                case photo:
                    // Four slices (normal, deleted, history and chunks) are read from the image
                    // part of the media info. Missing media info or a missing image part leaves
                    // that slice null, and it is passed to the graph as null. History fills the
                    // graph's version slot.
                    MediaInfo mi = deviceInfo.getMediaInfo();
                    MediaInfoItem active = mi != null && mi.getMediaImage() != null ? mi.getMediaImage().getNormal() : null;
                    usageGraphInput.setActive(active);

                    mi = deviceInfo.getMediaInfo();
                    MediaInfoItem deleted = mi != null && mi.getMediaImage() != null ? mi.getMediaImage().getDeleted() : null;
                    usageGraphInput.setDeleted(deleted);

                    mi = deviceInfo.getMediaInfo();
                    MediaInfoItem version = mi != null && mi.getMediaImage() != null ? mi.getMediaImage().getHistory() : null;
                    usageGraphInput.setVersion(version);

                    mi = deviceInfo.getMediaInfo();
                    chunks = mi != null && mi.getMediaImage() != null ? mi.getMediaImage().getChunks() : null;
                    usageGraphInput.setChunks(chunks);

                    Intrinsics.checkNotNull(tileParticularUsageOverview);
                    overviewTools.showTileUsageGraph(tileParticularUsageOverview, usageGraphInput);
                    break;
                case video:
                    // Same four slices as for photos, read from the video part of the media info
                    // instead.
                    mi = deviceInfo.getMediaInfo();
                    active = mi != null && mi.getMediaVideo() != null ? mi.getMediaVideo().getNormal() : null;
                    usageGraphInput.setActive(active);

                    mi = deviceInfo.getMediaInfo();
                    deleted = mi != null && mi.getMediaVideo() != null ? mi.getMediaVideo().getDeleted() : null;
                    usageGraphInput.setDeleted(deleted);

                    mi = deviceInfo.getMediaInfo();
                    version = mi != null && mi.getMediaVideo() != null ? mi.getMediaVideo().getHistory() : null;
                    usageGraphInput.setVersion(version);

                    mi = deviceInfo.getMediaInfo();
                    chunks = mi != null && mi.getMediaVideo() != null ? mi.getMediaVideo().getChunks() : null;
                    usageGraphInput.setChunks(chunks);

                    Intrinsics.checkNotNull(tileParticularUsageOverview);
                    overviewTools.showTileUsageGraph(tileParticularUsageOverview, usageGraphInput);
                    break;
                default:
                    throw new NoWhenBranchMatchedException();
                }

            } else {
                // Reached when either JSON extra is absent.
                this.finish();
            }
        } else {
            this.finish();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // The toolbar up button is routed through onBackPressed, so it behaves exactly like the
        // system back action.
        if (item.getItemId() == android.R.id.home) {
            this.onBackPressed();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }
}
