/*
 * Works out which runtime permissions a sync still needs and gates the sync on them:
 * getSyncPermissionsToGrant lists every missing permission for the device's API level,
 * getPermissionsToAllow drops those tied to sync types disabled in Preferences, and
 * checkPermissionsBeforeSync then either shows a rationale dialog whose callback continues to
 * email confirmation or calls Checks.checkConfirmEmail directly. The remaining static helpers test
 * single permissions with checkSelfPermission, issue requests, and reduce the grant-result arrays
 * returned after a request.
 */
package com.pellera.android.toolkit;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.pellera.android.app.ChangesInfo;
import com.pellera.android.app.MediaFile;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.SyncWay;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public final class Permissions {

    private static final int REQUEST_CODE_ASK_WRITING_PERMISSIONS = 2018;
    // MainActivity takes the result of this request under Tools' code
    private static final int REQUEST_CODE_ASK_PERMISSIONS = Tools.INSTANCE.getREQUEST_CODE_ASK_PERMISSIONS();

    /**
     * Request codes for individual permission prompts; each value is distinct so a result callback
     * can tell which prompt answered.
     */
    public static final int PERMISSION_NOTIFICATIONS_REQUEST_CODE     = 10001;
    public static final int PERMISSION_CONTACTS_REQUEST_CODE          = 10002;
    public static final int PERMISSION_SMS_REQUEST_CODE               = 10003;
    public static final int PERMISSION_MEDIA_REQUEST_CODE             = 10004;
    public static final int PERMISSION_CALL_LOG_REQUEST_CODE          = 10005;
    public static final int PERMISSION_CAMERA_REQUEST_CODE            = 10006;

    public static final String POST_NOTIFICATIONS = Manifest.permission.POST_NOTIFICATIONS;
    public static final String CONTACTS_PERMISSION_READ = Manifest.permission.READ_CONTACTS;
    public static final String CONTACTS_PERMISSION_WRITE = Manifest.permission.WRITE_CONTACTS;
    public static final String SMS_PERMISSION_READ = Manifest.permission.READ_SMS;
    public static final String CALL_LOG_PERMISSION_READ = Manifest.permission.READ_CALL_LOG;
    public static final String CAMERA_PERMISSION = Manifest.permission.CAMERA;
    public static final String READ_MEDIA_IMAGES_PERMISSION = Manifest.permission.READ_MEDIA_IMAGES;
    public static final String READ_MEDIA_VIDEO_PERMISSION = Manifest.permission.READ_MEDIA_VIDEO;
    public static final String WRITE_EXTERNAL_STORAGE_PERMISSION = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    public static final Permissions INSTANCE = new Permissions();

    private Permissions() {}

    /**
     * Builds a fresh mutable list of missing permissions in a fixed order: contacts, SMS, call
     * log, then storage and notifications. Callers rely on the list being mutable, since
     * getPermissionsToAllow removes entries from it.
     */
    private List<String> getSyncPermissionsToGrant(@NonNull final Activity context) {
        ArrayList<String> result = new ArrayList<>();
        //1. contacts
        if (!(selfPermissionGranted(context, CONTACTS_PERMISSION_READ) && selfPermissionGranted(context,
            CONTACTS_PERMISSION_WRITE))) {
            result.add(CONTACTS_PERMISSION_READ);
            result.add(CONTACTS_PERMISSION_WRITE);
        }
        //2. sms
        boolean hasTelephony = context.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TELEPHONY);
        boolean smsReadGranted = selfPermissionGranted(context, SMS_PERMISSION_READ);
        // Devices without telephony are never asked for READ_SMS, even when it is not granted.
        if (hasTelephony && !smsReadGranted) {
            result.add(Manifest.permission.READ_SMS);
        }
        //3. call log
        boolean callLogReadGranted = selfPermissionGranted(context, CALL_LOG_PERMISSION_READ);
        if (!callLogReadGranted) {
            result.add(CALL_LOG_PERMISSION_READ);
        }
        //4. storage
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            //images
            boolean readMediaImagesGranted = selfPermissionGranted(context, READ_MEDIA_IMAGES_PERMISSION);
            if (!readMediaImagesGranted) {
                result.add(READ_MEDIA_IMAGES_PERMISSION);
            }
            //video
            boolean readMediaVideosGranted = selfPermissionGranted(context, READ_MEDIA_VIDEO_PERMISSION);
            if (!readMediaVideosGranted) {
                result.add(READ_MEDIA_VIDEO_PERMISSION);
            }
            //notifications
            boolean postNotificationsGranted = selfPermissionGranted(context, POST_NOTIFICATIONS);
            if (!postNotificationsGranted) {
                result.add(POST_NOTIFICATIONS);
            }
        } else {
            boolean writeGranted = selfPermissionGranted(context, WRITE_EXTERNAL_STORAGE_PERMISSION);
            if (!writeGranted) {
                result.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
        }

        return result;
    }

    /**
     * Starts email confirmation and sync either immediately when nothing is missing, or through
     * the rationale dialog, which receives the missing list, the request code and a callback to
     * continue later.
     */
    private static void requestSyncPermissionsOrSync(@NonNull final Activity context,
                                              final int requestCode,
                                              final  ChangesInfo clientChangesInfo,
                                              final List<MediaFile> targetDirMediaFiles,
                                              @NonNull final SyncWay syncWay) {
        final List<String> appPermissionsForSync = getPermissionsToAllow(context);
        if (!appPermissionsForSync.isEmpty()) {
            Dialogs.INSTANCE.showPermissionsRationaleDialog(context, appPermissionsForSync, requestCode,
                () -> {
                    Checks.INSTANCE.checkConfirmEmail(context, clientChangesInfo, targetDirMediaFiles, syncWay);
                    // The callback must return a value, so it returns null after starting the
                    // confirmation.
                    return null;
                }
            );
        } else {
            Checks.INSTANCE.checkConfirmEmail(context, clientChangesInfo, targetDirMediaFiles, syncWay);
        }
    }

    public static void checkPermissionsBeforeSync(@NonNull final Activity context,
                                           final ChangesInfo clientChangesInfo,
                                           final List<MediaFile> targetDirMediaFiles,
                                           @NonNull final SyncWay syncWay) {
        int sdkInt = android.os.Build.VERSION.SDK_INT;
        // Runtime permissions exist only from API 23 (M); older devices granted everything at
        // install time and go straight to email confirmation.
        if (sdkInt >= Build.VERSION_CODES.M) {
            //check if we have required sync permissions
            requestSyncPermissionsOrSync(context, REQUEST_CODE_ASK_PERMISSIONS, clientChangesInfo,
                targetDirMediaFiles, syncWay);
        }//if M
        else {
            Checks.INSTANCE.checkConfirmEmail(context, clientChangesInfo, targetDirMediaFiles, syncWay);
        }
    }

    /**
     * Filters the missing-permission list by enabled sync types. Example on API 33 with telephony
     * and nothing granted, SMS and call log sync off and photo sync on: the list starts as
     * contacts read/write, READ_SMS, READ_CALL_LOG, images, video, notifications, and ends as
     * contacts read/write, images, video and notifications. Contacts and notifications are never
     * removed.
     */
    public static List<String> getPermissionsToAllow(@NonNull final Activity context) {
        List<String> syncPermissions = Permissions.INSTANCE.getSyncPermissionsToGrant(context);
        Preferences prefs = new Preferences(context);
        boolean smsSyncEnabled = prefs.getSmsSyncEnabled();
        // Media counts as enabled when either photos or videos sync is on, in which case all
        // storage permissions stay in the list.
        boolean mediaSyncEnabled = prefs.getPhotosSyncEnabled() || prefs.getVideosSyncEnabled();
        boolean callLogSyncEnabled = prefs.getCallLogSyncEnabled();
        //sms permission will be asked only in case sms sync is enabled
        //same with call log and media sync
        if (!smsSyncEnabled) {
            if (syncPermissions.contains(Permissions.SMS_PERMISSION_READ)) {
                syncPermissions.remove(Permissions.SMS_PERMISSION_READ);
            }
        }
        if (!callLogSyncEnabled) {
            if (syncPermissions.contains(Permissions.CALL_LOG_PERMISSION_READ)) {
                syncPermissions.remove(Permissions.CALL_LOG_PERMISSION_READ);
            }
        }
        if (!mediaSyncEnabled) {
            if (syncPermissions.contains(Permissions.WRITE_EXTERNAL_STORAGE_PERMISSION)) {
                syncPermissions.remove(Permissions.WRITE_EXTERNAL_STORAGE_PERMISSION);
            }
            if (syncPermissions.contains(Permissions.READ_MEDIA_IMAGES_PERMISSION)) {
                syncPermissions.remove(Permissions.READ_MEDIA_IMAGES_PERMISSION);
            }
            if (syncPermissions.contains(Permissions.READ_MEDIA_VIDEO_PERMISSION)) {
                syncPermissions.remove(Permissions.READ_MEDIA_VIDEO_PERMISSION);
            }
        }
        return syncPermissions;
    }

    public static boolean isCallLogPermissionGranted(Context context) {
        return selfPermissionGranted(context, CALL_LOG_PERMISSION_READ);
    }

    /**
     * Unlike its neighbours this check is an instance method, reached through INSTANCE.
     */
    public boolean isCameraPermissionGranted(Context context) {
        return selfPermissionGranted(context, CAMERA_PERMISSION);
    }

    public static boolean isContactsPermissionGranted(Context context) {
        // Only read access is checked, although sync requests read and write contacts together.
        return selfPermissionGranted(context, CONTACTS_PERMISSION_READ);
    }

    public static boolean isMediaPermissionGranted(Context context) {
        // From API 33 either images or video being granted counts as media access; earlier
        // versions depend on write storage.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean isAnyGranted = isPhotosPermissionGranted(context);
            return isAnyGranted || isVideosPermissionGranted(context);
        } else {
            return isWriteStoragePermissionGranted(context);
        }
    }

    public static boolean isNotificationPermissionGranted(Context context) {
        return selfPermissionGranted(context, POST_NOTIFICATIONS);
    }

    /**
     * Linear search using Objects.equals, so null entries or a null permission compare without
     * throwing; an empty array yields false.
     */
    public boolean isPermissionContained(@NonNull String[] source, String permission) {
        for (String s : source) {
            if (Objects.equals(s, permission)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPhotosPermissionGranted(Context context) {
        return selfPermissionGranted(context, READ_MEDIA_IMAGES_PERMISSION);
    }

    public static boolean isSmsPermissionGranted(Context context) {
        return selfPermissionGranted(context, SMS_PERMISSION_READ);
    }

    public static boolean isVideosPermissionGranted(Context context) {
        return selfPermissionGranted(context, READ_MEDIA_VIDEO_PERMISSION);
    }

    public static boolean isWriteStoragePermissionGranted(Context context) {
        return selfPermissionGranted(context, WRITE_EXTERNAL_STORAGE_PERMISSION);
    }

    public static void requestPermissions(@NonNull Activity context, @NonNull String[] resultPerms, int permReqCode) {
        // Does nothing below API 23, where there are no runtime requests.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            context.requestPermissions(resultPerms, permReqCode);
        }
    }

    public static boolean selfPermissionGranted(@NonNull Context context, @NonNull String permission) {
        // Both branches compare against PERMISSION_GRANTED; below API 23 the check goes through
        // ContextCompat.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } else {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }
    }

    // Returns the permissions whose matching result in sortInput is a denial
    public static String[] sortPermissionArray(String[] source, @NonNull int[] sortInput) {
        // Walks source and sortInput in step, so sortInput must be at least as long as source.
        // Each denial grows the result by one copy, keeping source order: source [A, B, C] with
        // results [GRANTED, DENIED, DENIED] gives [B, C]; an empty source gives an empty array.
        int i = 0;
        String[] peek = new String[]{};
        boolean areInequal = !(source.length == 0);
        if (areInequal) {
            for (String element : source) {
                if (sortInput[i] == PackageManager.PERMISSION_DENIED) {
                    peek = Arrays.copyOf(peek, peek.length + 1);
                    peek[peek.length - 1] = element;
                }
                i++;
            }
        }
        return peek;
    }

    /**
     * Returns at the first PERMISSION_DENIED; an empty result array counts as no denial.
     */
    public static boolean wasAnyPermissionDenied(@NonNull int[] source) {
        for (int allPermissionsCheck : source) {
            if (allPermissionsCheck == PackageManager.PERMISSION_DENIED) {
                return true;
            }
        }
        return false;
    }

}
