package com.pellera.android.data;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.pellera.android.api.media.MediaSyncAdapter;
import com.pellera.android.api.media.MediaTools;
import com.pellera.android.app.ChangesInfo;
import com.pellera.android.app.MediaPlan;
import com.pellera.android.app.MediaServerInfo;
import com.pellera.android.app.MediaType;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.RestDeviceId;
import com.pellera.android.app.Result;
import com.pellera.android.toolkit.AppTools;
import com.pellera.android.toolkit.BrandingLogo;
import com.pellera.android.toolkit.RestApi;
import com.pellera.android.toolkit.Tools;

import java.util.List;
import java.util.Objects;

/**
 * Data source for receiving data for the UI.
 * <p>
 * Note that the data source does not configure threads (see Background tools).
 */
public final class TileDataSource {

    /**
     * Get server changes information to be displayed on the device tile.
     *
     * @param context   the context, must not be null
     * @param id        server device Id
     * @return          server changes information or an error in case of error
     */
    public Result<ChangesInfo> getServerChangesPreview(Context context, RestDeviceId id) {
        // Created outside the try, so finally can always close it; a failure while creating it
        // reaches the caller instead of becoming Result.Error.
        RestApi api = AppTools.INSTANCE.createRestApi(context);
        try {
            ChangesInfo changesInfo = api.getServerChangesPreview(id);
            // A null preview becomes a NullPointerException and is therefore returned as
            // Result.Error.
            return new Result.Success<>(Objects.requireNonNull(changesInfo));
        } catch (Exception e) {
            Log.e(Tools.INSTANCE.getLOG_TAG(), "getServerChangesPreview: Exception! " + e);
            e.printStackTrace();
            return new Result.Error(e);
        } finally {
            api.close();
        }
    }

    /**
     * Get server device information to be displayed on the device tile.
     *
     * @param context   the context, must not be null
     * @param id        server device Id
     * @return          server device info or an error in case of error
     */
    public Result<String> getServerDeviceInfoJson(Context context, RestDeviceId id) {
        RestApi api = AppTools.INSTANCE.createRestApi(context);
        try {
            String deviceInfoJson = api.getDeviceInfoJson(id);
            // There is no null check here, so a null JSON is returned inside a Success.
            return new Result.Success<>(deviceInfoJson);
        } catch (Exception e) {
            Log.e(Tools.INSTANCE.getLOG_TAG(), "getServerDeviceInfoJson: Exception! " + e);
            e.printStackTrace();
            return new Result.Error(e);
        } finally {
            api.close();
        }
    }

    /**
     * Get the other media group list from the server. In case of error return an error.
     *
     * @param context   the context, must not be null
     * @param id        server device Id
     * @return          other media group list as JSON or an error in case of error
     */
    public Result<String> getOtherMediaGroups(Context context, RestDeviceId id) {
        RestApi api = AppTools.INSTANCE.createRestApi(context);
        try {
            String list = api.getGroupListJson(id);
            return new Result.Success<>(list);
        } catch (Exception e) {
            Log.e(Tools.INSTANCE.getLOG_TAG(), "getOtherMediaGroups: Exception! " + e);
            e.printStackTrace();
            return new Result.Error(e);
        } finally {
            api.close();
        }
    }

    /**
     * Get the current server media plan and list of server media in one object. In case of
     * an error return an error.
     *
     * @param context   the context, must not be null
     * @param prefs     the application preferences, must not be null
     * @return          the server media info or an error in case of an error
     */
    public Result<MediaServerInfo> getMediaServerInfo(Context context, Preferences prefs) {
        // Unlike the other methods, creation happens inside the try, so its failure becomes
        // Result.Error; that is why finally checks for null.
        RestApi api = null;
        try {
            api = AppTools.INSTANCE.createRestApi(context);
            // A missing device id ends in Result.Error before any request is sent.
            RestDeviceId id = Objects.requireNonNull(prefs.getDeviceId());
            List<MediaType> mediaTypes = MediaTools.INSTANCE.getEnabledMediaTypes(prefs);
            // Both the plan and the media list must load; if either fails, the whole result is an
            // Error.
            MediaPlan plan = api.getMediaPlan(id);
            List serverList = MediaTools.INSTANCE.getMediaListFromServer(api,
                new MediaSyncAdapter(context), id, mediaTypes);
            MediaServerInfo mediaServerInfo = new MediaServerInfo(plan, serverList);
            return new Result.Success<>(mediaServerInfo);
        } catch (Exception e) {
            Log.e(Tools.INSTANCE.getLOG_TAG(), "getMediaServerInfo: Exception! " + e);
            e.printStackTrace();
            return new Result.Error(e);
        } finally {
            if (api != null) {
                api.close();
            }
        }
    }

    /**
     * Download the custom logo from the specified logo URL. If the URL is the same as the
     * last downloaded one, the previous logo will be sent in a success result.
     *
     * @param context       the context, must not be null
     * @param prefs         the application preferences, must not be null
     * @param logoURLString the logo URL to download or a null string (then success with a null logo)
     * @return              a success with null, Bitmap, or an error situation
     */
    public Result<Bitmap> getBrandingLogo(Context context, Preferences prefs, String logoURLString) {
        // Check for a configured branding logo URL
        Bitmap result;
        // A null URL gives Success(null) without reading or changing the stored last URL.
        if (logoURLString != null) {
            // The density edit comes before the comparison, so the stored last URL is always the
            // edited form.
            logoURLString = BrandingLogo.INSTANCE.editUrlByDensity(context, logoURLString);
            // Download the image if the logo URL has changed.
            if (!Objects.equals(logoURLString, prefs.getLastUrl())) {
                try {
                    // The URL is stored before the download. If the download throws, a later call
                    // with the same URL takes the previous-logo path.
                    prefs.setLastUrl(logoURLString);
                    result = BrandingLogo.INSTANCE.getBrandingLogo(context, logoURLString);
                } catch (Exception e) {
                    Log.e(Tools.INSTANCE.getLOG_TAG(), "getBrandingLogo: Exception = " + e);
                    e.printStackTrace();
                    return new Result.Error(e);
                }
            }
            else {
                result = BrandingLogo.INSTANCE.getPreviousLogo(context);
            }
        } else {
            result = null;
        }
        return new Result.Success<>(result);
    }
}
