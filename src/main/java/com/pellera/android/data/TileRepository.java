package com.pellera.android.data;

import android.content.Context;
import android.graphics.Bitmap;

import com.pellera.android.app.ChangesInfo;
import com.pellera.android.app.MediaServerInfo;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.RestDeviceId;
import com.pellera.android.app.RestFullServerDeviceInfo;
import com.pellera.android.app.Result;

/**
 * Data repository that provides the data to show for the main application UI
 * by delegating to a tile data source.
 *
 * @property dataSource         data source used for receiving tile data
 * @property serverChanges      current info about changes calculated for the tile UI
 * @property deviceInfo         current device info from back-end downloaded for the tile UI
 */
public final class TileRepository {

    /**
     * Every call is delegated unchanged; no result from the data source is cached here.
     */
    private final TileDataSource dataSource;

    /**
     * These two fields change only through the setters below; the delegating methods never fill
     * them.
     */
    private ChangesInfo serverChanges;
    private RestFullServerDeviceInfo deviceInfo;

    public ChangesInfo getServerChanges() {
        return serverChanges;
    }

    public void setServerChanges(ChangesInfo changesInfo) {
        this.serverChanges = changesInfo;
    }

    public RestFullServerDeviceInfo getDeviceInfo() {
        return deviceInfo;
    }

    public void setDeviceInfo(RestFullServerDeviceInfo deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    /**
     * The data source is not checked; a null one fails on the first delegated call.
     */
    public TileRepository(TileDataSource dataSource) {
        this.dataSource = dataSource;
    }

    /**
     * As in the data source, threading is up to the caller.
     */
    public Result<ChangesInfo> getServerChangesPreview(Context context, RestDeviceId id) {
        return dataSource.getServerChangesPreview(context, id);
    }

    public Result<String> getServerDeviceInfoJson(Context context, RestDeviceId id) {
        return dataSource.getServerDeviceInfoJson(context, id);
    }

    public Result<String> getOtherMediaGroups(Context context, RestDeviceId id) {
        return dataSource.getOtherMediaGroups(context, id);
    }

    public Result<MediaServerInfo> getMediaServerInfo(Context context, Preferences prefs) {
        return dataSource.getMediaServerInfo(context, prefs);
    }

    public Result<Bitmap> getBrandingLogo(Context context, Preferences prefs, String logoURLString) {
        return dataSource.getBrandingLogo(context, prefs, logoURLString);
    }
}
