/*
 * Maps feature names sent by the server to feature flags in Preferences. saveEnabledFeatures first
 * turns on the flag for each recognised name in the list, then saves user limits when that feature
 * is on, then turns off the flags whose names are missing from the list. Unknown names are ignored
 * and duplicates are harmless. The five names are private constants exposed only through getters.
 */
package com.pellera.android.app;

import kotlin.collections.ArraysKt;

import kotlin.jvm.internal.Intrinsics;

import com.pellera.android.toolkit.AppTools;

public final class Features {
    public static final Features INSTANCE;
    private static final String SECURITY_PACK;
    private static final String CHECK_USER_LIMITS_BEFORE_UPLOAD;
    private static final String DEVICE_DEBUGGING;
    private static final String O2_GURU;
    private static final String CALL_LOGS_BACKUP;

    static {
        Features features = new Features();
        INSTANCE = features;
        SECURITY_PACK = "SecurityPack";
        CHECK_USER_LIMITS_BEFORE_UPLOAD = "check-user-limits-before-upload";
        DEVICE_DEBUGGING = "device-debugging";
        O2_GURU = "o2-guru";
        CALL_LOGS_BACKUP = "phonecall-sync";
    }

    private Features() {
    }

    public final String getCALL_LOGS_BACKUP() {
        return CALL_LOGS_BACKUP;
    }

    public final String getCHECK_USER_LIMITS_BEFORE_UPLOAD() {
        return CHECK_USER_LIMITS_BEFORE_UPLOAD;
    }

    public final String getDEVICE_DEBUGGING() {
        return DEVICE_DEBUGGING;
    }

    public final String getO2_GURU() {
        return O2_GURU;
    }

    public final String getSECURITY_PACK() {
        return SECURITY_PACK;
    }

    public static final void saveEnabledFeatures(RestFullServerDeviceInfo restFullServerDeviceInfo, Preferences preferences) {
        Intrinsics.checkNotNullParameter(preferences, "prefs");
        // A null device info or a null feature array returns without changing any flag, so the
        // values saved earlier stay as they were.
        if (restFullServerDeviceInfo != null) {
            String[] features = restFullServerDeviceInfo.getFeatures();
            if (features != null) {
                // This first pass only ever sets flags to true; turning a flag off is left to the
                // checks after the loop.
                for (String feature : features) {
                    if (Intrinsics.areEqual(feature, SECURITY_PACK)) {
                        preferences.setFeatureSecurityPackEnabled(true);
                    } else if (Intrinsics.areEqual(feature, CHECK_USER_LIMITS_BEFORE_UPLOAD)) {
                        preferences.setFeatureUserLimitsEnabled(true);
                    } else if (Intrinsics.areEqual(feature, DEVICE_DEBUGGING)) {
                        preferences.setFeatureDeviceDebuggingEnabled(true);
                    } else if (Intrinsics.areEqual(feature, O2_GURU)) {
                        preferences.setFeatureO2GuruEnabled(true);
                    } else if (Intrinsics.areEqual(feature, CALL_LOGS_BACKUP)) {
                        preferences.setFeatureCallLogBackupEnabled(true);
                    }
                }
                // This runs before the clearing step below, so a user-limits flag left on by an
                // earlier call still lets limits be saved this time even if the current list omits
                // the name.
                if (preferences.getFeatureUserLimitsEnabled() && restFullServerDeviceInfo.getLimits() != null) {
                    AppTools.INSTANCE.saveUserLimits(restFullServerDeviceInfo.getLimits(), preferences);
                }
                // Example: list ["device-debugging"] with call-log backup stored as on turns
                // device debugging on in the loop, and the check below then turns call-log backup
                // off.
                if (preferences.getFeatureUserLimitsEnabled() && !ArraysKt.contains(features, CHECK_USER_LIMITS_BEFORE_UPLOAD)) {
                    preferences.setFeatureUserLimitsEnabled(false);
                }
                // No clearing step exists for SECURITY_PACK, so once the loop has set that flag
                // this method never turns it off.
                if (preferences.getFeatureDeviceDebuggingEnabled() && !ArraysKt.contains(features, DEVICE_DEBUGGING)) {
                    preferences.setFeatureDeviceDebuggingEnabled(false);
                }
                if (preferences.getFeatureO2GuruEnabled() && !ArraysKt.contains(features, O2_GURU)) {
                    preferences.setFeatureO2GuruEnabled(false);
                }
                if (preferences.getFeatureCallLogBackupEnabled() && !ArraysKt.contains(features, CALL_LOGS_BACKUP)) {
                    preferences.setFeatureCallLogBackupEnabled(false);
                    // Losing the call-log backup feature also turns off call-log sync, so sync
                    // cannot stay on without the feature.
                    if (preferences.getCallLogSyncEnabled()) {
                        preferences.setCallLogSyncEnabled(false);
                    }
                }
            }
        }
    }
}
