/*
 * Gives typed getters and setters over the app's default SharedPreferences for account and login
 * credentials, sync switches and counters, media backup options, push tokens, dialog flags and app
 * rating state. Getters pass a fixed default for each entry to SharedPreferences. Setters open an
 * editor, write, and call apply(), so the in-memory value changes at once and the disk write
 * happens in the background. The stored names are private final strings, and getters expose them
 * so other code can address the same entries. A few readers also accept values stored as ints, and
 * removeAll clears a fixed set of per-user entries in one batch.
 */
package com.pellera.android.app;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.preference.PreferenceManager;

import com.pellera.android.toolkit.GsonTools;

import java.util.ArrayList;
import java.util.List;

import kotlin.text.Regex;

/**
 * Holds no cached values of its own, only the SharedPreferences handle. Instances created from
 * contexts of the same app therefore read and write the same default preference file and see each
 * other's changes.
 */
public final class Preferences {
    /**
     * Backing store for every accessor below. The constructor sets it and nothing reassigns it.
     */
    private final SharedPreferences prefs;

    /**
     * Each string below is the exact name an entry has on disk. Renaming a field is harmless, but
     * changing its string makes values already saved under the old name unreachable. Several
     * strings differ from their field names, for example "GcmDeviceId" for the push token and
     * "RestoringMedia" for the restoring flag, so trace stored data by the string, not the field.
     */
    private final String isCurrentlyRegisteredKey = "IsCurrentlyRegistered";

    private final String googleOAuthEnabledKey = "GoogleOAuthEnabled";

    /**
     * These three entries describe one default contacts account. putDefaultAccount writes them
     * together, and removeDefaultAccount and removeAll remove them together. The first holds a
     * "type:name" string and the other two hold the item count and the upload flag.
     */
    private final String defaultContactsAccountKey = "ContactsAccount";
    private final String defaultContactsAccountItemsCountKey = "ContactsAccountItemsCount";
    private final String defaultContactsAccountSupportsUploadingKey = "ContactsAccountSupportsUploading";
    private final String accountListKey = "AccountList";
    private final String deviceUsernameKey = "DeviceUsername";
    /**
     * Written together with the username and id by putDeviceId and read back as one credential
     * pair by getDeviceId.
     */
    private final String devicePasswordKey = "DevicePassword";
    /**
     * May hold a String or an int. getDeviceId accepts either type.
     */
    private final String deviceIdKey = "DeviceId";
    private final String userUsernameKey = "UserUsername";
    private final String userPasswordKey = "UserPassword";
    private final String userIdKey = "UserId";
    private final String emailKey = "Email";
    private final String emailConfirmedKey = "EmailConfirmed";
    private final String notificationsKey = "Notifications";
    private final String firstSyncRequiredKey = "FirstSyncRequired";
    private final String detectedRawAccountListKey = "DetectedRawAccountList";
    /**
     * Of the "last" entries, removeAll clears lastUrlKey and lastDeviceIdKey. The last user, app
     * version, account list and default account all survive it.
     */
    private final String lastUserKey = "LastUser";
    private final String lastUrlKey = "LastUrl";
    private final String lastAppVersionKey = "LastAppVersion";
    private final String lastAccountListKey = "LastAccountList";
    private final String lastDefaultContactsAccountKey = "LastContactsDefaultAccount";
    private final String lastDeviceIdKey = "LastDeviceId";

    /**
     * These names start with a lowercase letter, unlike most others. The saveLast*Count methods
     * write them in device/server pairs, and the getLast*Count methods read them with -1 as the
     * "never saved" value.
     */
    private final String previousContactsCountDeviceKey = "previousContactsCountDevice";
    private final String previousContactsCountServerKey = "previousContactsCountServer";
    private final String previousSmsCountDeviceKey = "previousSmsCountDevice";
    private final String previousSmsCountServerKey = "previousSmsCountServer";
    private final String previousCallsCountDeviceKey = "previousCallsCountDevice";
    private final String previousCallsCountServerKey = "previousCallsCountServer";
    private final String previousServerMediaBytesKey = "previousServerMediaBytes";
    private final String previousServerMediaStorageTextKey = "previousServerMediaStorageText";

    /**
     * Read as 0 when unset. removeAll does not clear either count.
     */
    private final String expectedServerContactsChangesCountKey = "ExpectedServerContactsChangesCount";
    private final String expectedServerSmsChangesCountKey = "ExpectedServerSmsChangesCount";

    /**
     * All five feature flags read false when unset. removeAll clears the security-pack,
     * user-limits and call-log-backup flags and keeps the other two.
     */
    private final String featureSecurityPackEnabledKey = "FeatureSecurityPackEnabled";
    private final String featureO2GuruEnabledKey = "FeatureO2GuruEnabled";
    private final String featureDeviceDebuggingEnabledKey = "FeatureDeviceDebuggingEnabled";
    private final String featureUserLimitsEnabledKey = "FeatureUserLimitsEnabled";
    private final String featureCallLogsBackupEnabledKey = "FeatureCallLogsBackupEnabled";

    private final String userLimitsKey = "UserLimits";

    /**
     * removeAutoSyncPreferences clears the auto-sync switch, the Wi-Fi-only flag, the waiting
     * flags, the sync type and both dates. removeAll clears none of them.
     */
    private final String autoSyncEnabledKey = "AutoSyncEnabled";
    private final String onlyOnWifiKey = "OnlyOnWifi";

    private final String lastAutoSyncDateMlsKey = "LastAutoSyncMls";

    private final String shutDownDateMlsKey = "ShutDownDateMls";

    private final String smsSyncEnabledKey = "SmsSyncEnabled";
    private final String photosSyncEnabledKey = "PhotosSyncEnabled";
    private final String videosSyncEnabledKey = "VideosSyncEnabled";
    private final String callLogsSyncEnabledKey = "CallLogsSyncEnabled";

    private final String mediaSettingsChangedKey = "MediaSettingsChanged";
    private final String smsSyncCheckedKey = "SmsSyncChecked";
    private final String callsSyncCheckedKey = "CallsSyncChecked";
    private final String mediaToSyncKey = "MediaToSync";
    private final String previousMediaToSyncKey = "PreviousMediaToSync";
    /**
     * The two "OldInt" names hold int limits, and the next two hold string limits under different
     * names. The pairs are read and written independently, and removeAll clears all four.
     */
    private final String mediaSyncWifiLimitOldIntKey = "MediaSyncWifiLimit";
    private final String mediaSyncDataLimitOldIntKey = "MediaSyncDataLimit";
    private final String mediaSyncWifiLimitKey = "MediaSyncWifiLimitString";
    private final String mediaSyncDataLimitKey = "MediaSyncDataLimitString";
    private final String mediaSyncOnRoamingKey = "MediaSyncOnRoaming";

    private final String mediaSyncWhenChargingKey = "MediaSyncWhenCharging";
    private final String mediaSyncRestoringKey = "RestoringMedia";
    private final String mediaSyncRemovingKey = "RemovingMedia";
    private final String permissionsIgnoredOnStartKey = "PermissionsIgnoredOnStart";
    private final String permissionsIgnoredBeforeSettingsKey = "PermissionsIgnoredBeforeSettings";
    private final String mediaSyncCanceledKey = "MediaSyncCanceled";

    /**
     * The media group and folder lists are stored as strings under these names. They are reached
     * through getFolderList/putFolderList and getGroupList/putGroupList, which take the key as an
     * argument. removeAll clears every one of them.
     */
    private final String mediaGroupsListKey = "MediaGroupsList";
    private final String savedMediaGroupsListKey = "SavedMediaGroupsList";
    private final String addNewMediaFoldersToBackupKey = "AddNewMediaFoldersToBackup";
    private final String allMediaFoldersKey = "AllMediaFolders";
    private final String selectedMediaFoldersKey = "SelectedMediaFolders";
    private final String newOccurredMediaFoldersKey = "NewOccurredMediaFolders";
    private final String alreadyOccurredMediaFoldersKey = "AlreadyOccurredMediaFolders";
    private final String changedMediaFoldersKey = "ChangedMediaFolders";

    private final String premiumUntilKey = "PremiumUntil";

    /**
     * No typed accessor in this class touches this entry. removeAutoSyncPreferences clears it
     * along with the three waiting flags.
     */
    private final String actualTypeOfSyncKey = "ActualTypeOfSync";
    private final String waitingForWifiKey = "WaitingForWifi";
    private final String waitingForNetKey = "WaitingForNet";
    private final String waitingForPositionKey = "WaitingForPosition";

    private final String savedDefaultSmsAppKey = "SavedDefaultSmsApp";
    private final String currentDefaultSmsAppKey = "CurrentDefaultSmsApp";
    private final String lastSmsCountOnServerKey = "LastSmsCountOnServer";
    private final String smsChangedOnTheServerKey = "SmsChangedOnTheServer";
    private final String smsSyncRequiredKey = "SmsSyncRequired";
    private final String smsSyncRequiredChangesCountKey = "SmsSyncRequiredChangesCount";
    private final String smsSyncFirstTimeEnabledKey = "SmsSyncFirstTimeEnabled";
    private final String fromServerSyncWithoutSMSKey = "FromServerSyncWithoutSMS";

    private final String lastSyncDateMlsKey = "LastSyncDateMls";

    private final String dontShowIntroductionAgainKey = "DontShowIntroductionAgain";
    private final String dontShowRecommendedMediaSyncKey = "DontShowRecommendedMediaSync";
    private final String dontShowRecommendedMediaSyncFullStorageKey = "DontShowRecommendedMediaSyncFullStorage";
    private final String recommendedMediaSyncLastCheckKey = "RecommendedMediaSyncLastCheck";
    private final String periodicChangesLastCheckKey = "PeriodicChangesLastCheck";
    private final String dialogShowedAt10PercentOr500MBKey = "DialogShowedAt10PercentOr500MB";
    private final String dialogShowedAt5PercentOr250MBKey = "DialogShowedAt5PercentOr250MB";

    private final String mediaInfoKey = "MediaInfo";

    private final String firebaseInstallationIdKey = "FirebaseInstallationId";
    /**
     * Both the token and the message entry are stored under names that differ from their fields.
     * Keep the strings as they are, or tokens and messages already saved will read back as null.
     */
    private final String firebaseTokenKey = "GcmDeviceId";

    private final String fcmNotificationJSONKey = "GcmNotificationJSON";

    private final String syncResultJSONKey = "SyncResultJSON";

    /**
     * Getters expose these names for use with setAskedPermission and getAskedPermission, which
     * take the key as a parameter. removeAll clears none of these entries.
     */
    private final String askedContactsKey = "AskedContacts";
    private final String askedSMSKey = "AskedSms";
    private final String askedCallsKey = "AskedCalls";
    private final String askedMediaKey = "AskedMedia";
    private final String askedNotificationsKey = "AskedNotifications";
    private final String askedCameraKey = "AskedCamera";

    private final String canSyncKey = "CanSync";

    private final String gdprAgreementRequiredKey = "GDPRAgreementRequired";

    /**
     * removeAll clears the occurrence count but keeps the disabled date and the disable-for-year
     * flag. After a wipe, rating prompts can therefore still be held back while the counter starts
     * over.
     */
    private final String appRatingOccurrenceCountKey = "AppRatingOccurrenceCount";
    private final String appRatingDisabledDateKey = "AppRatingDisabled";
    private final String appRatingDisableForYearKey = "AppRatingDisableForYear";

    /**
     * A key getter exposes this entry and removeAll clears it, but no typed reader or writer in
     * this class uses it.
     */
    private final String syncExpectedKey = "SyncExpected";
    /**
     * Reads and writes go to the app's default preference file, the same one that preference
     * screens bound to the defaults use. The Context is used only to fetch that store and is not
     * kept.
     */
    public Preferences(Context context) {
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Key getters like this one return the on-disk name, so other code can read, watch or remove
     * the same entry without repeating the literal. This one lacks the "get" prefix the others
     * use.
     */
    public final String isCurrentlyRegisteredKey() {
        return isCurrentlyRegisteredKey;
    }

    /**
     * False until setCurrentlyRegistered(true) has been applied. removeAll removes the entry, so
     * it reads false again afterwards.
     */
    public final boolean isCurrentlyRegistered() {
        return prefs.getBoolean(isCurrentlyRegisteredKey, false);
    }

    public final String getGoogleOAuthEnabledKey() {
        return googleOAuthEnabledKey;
    }

    /**
     * False when never set. removeAll leaves this flag in place.
     */
    public final boolean getGoogleOAuthEnabled() {
        return prefs.getBoolean(googleOAuthEnabledKey, false);
    }

    /**
     * apply() changes the in-memory map before it returns and writes to disk asynchronously. A
     * getter called right after sees the new value, but a failed disk write is not reported to the
     * caller. Every setter in this class follows the same pattern.
     */
    public final void setGoogleOAuthEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(googleOAuthEnabledKey, isEnabled);
        editor.apply();
    }

    /**
     * The three default-account key getters address the entries that putDefaultAccount writes as a
     * group. Editing one of them alone through its key can leave the count or flag out of step
     * with the account string.
     */
    public final String getDefaultContactsAccountKey() {
        return defaultContactsAccountKey;
    }

    public final String getDefaultContactsAccountItemsCountKey() {
        return defaultContactsAccountItemsCountKey;
    }

    public final String getDefaultContactsAccountSupportsUploadingKey() {
        return defaultContactsAccountSupportsUploadingKey;
    }

    public final String getAccountListKey() {
        return accountListKey;
    }

    public final String getDeviceUsernameKey() {
        return deviceUsernameKey;
    }

    public final String getDevicePasswordKey() {
        return devicePasswordKey;
    }

    public final String getDeviceIdKey() {
        return deviceIdKey;
    }

    public final String getUserUsernameKey() {
        return userUsernameKey;
    }

    public final String getUserPasswordKey() {
        return userPasswordKey;
    }

    public final String getUserIdKey() {
        return userIdKey;
    }

    public final String getEmailKey() {
        return emailKey;
    }

    public final String getEmailConfirmedKey() {
        return emailConfirmedKey;
    }

    public final String getNotificationsKey() {
        return notificationsKey;
    }

    public final String getFirstSyncRequiredKey() {
        return firstSyncRequiredKey;
    }

    public final String getDetectedRawAccountListKey() {
        return detectedRawAccountListKey;
    }

    public final String getLastUserKey() {
        return lastUserKey;
    }

    public final String getLastUrlKey() {
        return lastUrlKey;
    }

    public final String getLastAppVersionKey() {
        return lastAppVersionKey;
    }

    public final String getLastAccountListKey() {
        return lastAccountListKey;
    }

    public final String getLastDefaultContactsAccountKey() {
        return lastDefaultContactsAccountKey;
    }

    public final String getLastDeviceIdKey() {
        return lastDeviceIdKey;
    }

    public final String getPreviousContactsCountDeviceKey() {
        return previousContactsCountDeviceKey;
    }

    public final String getPreviousContactsCountServerKey() {
        return previousContactsCountServerKey;
    }

    public final String getPreviousSmsCountDeviceKey() {
        return previousSmsCountDeviceKey;
    }

    public final String getPreviousSmsCountServerKey() {
        return previousSmsCountServerKey;
    }

    public final String getPreviousCallsCountDeviceKey() {
        return previousCallsCountDeviceKey;
    }

    public final String getPreviousCallsCountServerKey() {
        return previousCallsCountServerKey;
    }

    public final String getPreviousServerMediaBytesKey() {
        return previousServerMediaBytesKey;
    }

    public final String getPreviousServerMediaStorageTextKey() {
        return previousServerMediaStorageTextKey;
    }

    /**
     * The entry stores a JSON string written by putUserLimitsJson. The class does not parse it.
     */
    public final String getUserLimitsKey() {
        return userLimitsKey;
    }

    public final String getExpectedServerContactsChangesCountKey() {
        return expectedServerContactsChangesCountKey;
    }

    public final String getExpectedServerSmsChangesCountKey() {
        return expectedServerSmsChangesCountKey;
    }

    public final String getFeatureSecurityPackEnabledKey() {
        return featureSecurityPackEnabledKey;
    }

    public final String getFeatureO2GuruEnabledKey() {
        return featureO2GuruEnabledKey;
    }

    public final String getFeatureDeviceDebuggingEnabledKey() {
        return featureDeviceDebuggingEnabledKey;
    }

    public final String getFeatureUserLimitsEnabledKey() {
        return featureUserLimitsEnabledKey;
    }

    public final String getFeatureCallLogsBackupEnabledKey() {
        return featureCallLogsBackupEnabledKey;
    }

    public final String getAutoSyncEnabledKey() {
        return autoSyncEnabledKey;
    }

    public final String getOnlyOnWifiKey() {
        return onlyOnWifiKey;
    }

    public final String getLastAutoSyncDateMlsKey() {
        return lastAutoSyncDateMlsKey;
    }

    public final String getShutDownDateMlsKey() {
        return shutDownDateMlsKey;
    }

    public final String getSmsSyncEnabledKey() {
        return smsSyncEnabledKey;
    }

    public final String getPhotosSyncEnabledKey() {
        return photosSyncEnabledKey;
    }

    public final String getVideosSyncEnabledKey() {
        return videosSyncEnabledKey;
    }

    public final String getCallLogsSyncEnabledKey() {
        return callLogsSyncEnabledKey;
    }

    public final String getMediaSettingsChangedKey() {
        return mediaSettingsChangedKey;
    }

    public final String getSmsSyncCheckedKey() {
        return smsSyncCheckedKey;
    }

    public final String getCallsSyncCheckedKey() {
        return callsSyncCheckedKey;
    }

    public final String getMediaToSyncKey() {
        return mediaToSyncKey;
    }

    public final String getPreviousMediaToSyncKey() {
        return previousMediaToSyncKey;
    }

    /**
     * Names for the int-typed limits. The string-typed limits use the separate names returned by
     * the next two getters.
     */
    public final String getMediaSyncWifiLimitOldIntKey() {
        return mediaSyncWifiLimitOldIntKey;
    }

    public final String getMediaSyncDataLimitOldIntKey() {
        return mediaSyncDataLimitOldIntKey;
    }

    public final String getMediaSyncWifiLimitKey() {
        return mediaSyncWifiLimitKey;
    }

    public final String getMediaSyncDataLimitKey() {
        return mediaSyncDataLimitKey;
    }

    public final String getMediaSyncOnRoamingKey() {
        return mediaSyncOnRoamingKey;
    }

    public final String getMediaSyncWhenChargingKey() {
        return mediaSyncWhenChargingKey;
    }

    public final String getMediaSyncRestoringKey() {
        return mediaSyncRestoringKey;
    }

    public final String getMediaSyncRemovingKey() {
        return mediaSyncRemovingKey;
    }

    public final String getPermissionsIgnoredOnStartKey() {
        return permissionsIgnoredOnStartKey;
    }

    public final String getPermissionsIgnoredBeforeSettingsKey() {
        return permissionsIgnoredBeforeSettingsKey;
    }

    public final String getMediaSyncCanceledKey() {
        return mediaSyncCanceledKey;
    }

    public final String getMediaGroupsListKey() {
        return mediaGroupsListKey;
    }

    public final String getSavedMediaGroupsListKey() {
        return savedMediaGroupsListKey;
    }

    public final String getAddNewMediaFoldersToBackupKey() {
        return addNewMediaFoldersToBackupKey;
    }

    public final String getAllMediaFoldersKey() {
        return allMediaFoldersKey;
    }

    public final String getSelectedMediaFoldersKey() {
        return selectedMediaFoldersKey;
    }

    public final String getNewOccurredMediaFoldersKey() {
        return newOccurredMediaFoldersKey;
    }

    public final String getAlreadyOccurredMediaFoldersKey() {
        return alreadyOccurredMediaFoldersKey;
    }

    public final String getChangedMediaFoldersKey() {
        return changedMediaFoldersKey;
    }

    public final String getPremiumUntilKey() {
        return premiumUntilKey;
    }

    public final String getActualTypeOfSyncKey() {
        return actualTypeOfSyncKey;
    }

    public final String getWaitingForWifiKey() {
        return waitingForWifiKey;
    }

    public final String getWaitingForNetKey() {
        return waitingForNetKey;
    }

    public final String getWaitingForPositionKey() {
        return waitingForPositionKey;
    }

    public final String getSavedDefaultSmsAppKey() {
        return savedDefaultSmsAppKey;
    }

    public final String getCurrentDefaultSmsAppKey() {
        return currentDefaultSmsAppKey;
    }

    public final String getLastSmsCountOnServerKey() {
        return lastSmsCountOnServerKey;
    }

    public final String getSmsChangedOnTheServerKey() {
        return smsChangedOnTheServerKey;
    }

    public final String getSmsSyncRequiredKey() {
        return smsSyncRequiredKey;
    }

    public final String getSmsSyncRequiredChangesCountKey() {
        return smsSyncRequiredChangesCountKey;
    }

    public final String getSmsSyncFirstTimeEnabledKey() {
        return smsSyncFirstTimeEnabledKey;
    }

    public final String getFromServerSyncWithoutSMSKey() {
        return fromServerSyncWithoutSMSKey;
    }

    public final String getLastSyncDateMlsKey() {
        return lastSyncDateMlsKey;
    }

    public final String getDontShowIntroductionAgainKey() {
        return dontShowIntroductionAgainKey;
    }

    public final String getDontShowRecommendedMediaSyncKey() {
        return dontShowRecommendedMediaSyncKey;
    }

    public final String getDontShowRecommendedMediaSyncFullStorageKey() {
        return dontShowRecommendedMediaSyncFullStorageKey;
    }

    public final String getRecommendedMediaSyncLastCheckKey() {
        return recommendedMediaSyncLastCheckKey;
    }

    public final String getPeriodicChangesLastCheckKey() {
        return periodicChangesLastCheckKey;
    }

    public final String getDialogShowedAt10PercentOr500MBKey() {
        return dialogShowedAt10PercentOr500MBKey;
    }

    public final String getDialogShowedAt5PercentOr250MBKey() {
        return dialogShowedAt5PercentOr250MBKey;
    }

    public final String getMediaInfoKey() {
        return mediaInfoKey;
    }

    public final String getFirebaseInstallationIdKey() {
        return firebaseInstallationIdKey;
    }

    /**
     * Returns "GcmDeviceId", the stored name of the push token, not a token value.
     */
    public final String getFirebaseTokenKey() {
        return firebaseTokenKey;
    }

    public final String getFcmNotificationJSONKey() {
        return fcmNotificationJSONKey;
    }

    public final String getSyncResultJSONKey() {
        return syncResultJSONKey;
    }

    public final String getAskedContactsKey() {
        return askedContactsKey;
    }

    public final String getAskedSMSKey() {
        return askedSMSKey;
    }

    public final String getAskedCallsKey() {
        return askedCallsKey;
    }

    public final String getAskedMediaKey() {
        return askedMediaKey;
    }

    public final String getAskedNotificationsKey() {
        return askedNotificationsKey;
    }

    public final String getAskedCameraKey() {
        return askedCameraKey;
    }

    public final String getCanSyncKey() {
        return canSyncKey;
    }

    public final String getGdprAgreementRequiredKey() {
        return gdprAgreementRequiredKey;
    }

    public final String getAppRatingOccurrenceCountKey() {
        return appRatingOccurrenceCountKey;
    }

    public final String getAppRatingDisabledDateKey() {
        return appRatingDisabledDateKey;
    }

    public final String getAppRatingDisableForYearKey() {
        return appRatingDisableForYearKey;
    }

    /**
     * Other code can only reach this entry by name, since no typed accessor in this class uses it.
     */
    public final String getSyncExpectedKey() {
        return syncExpectedKey;
    }

    /**
     * Builds the "type:name" string that putDefaultAccount stores. A null type or name is replaced
     * by the literal text "null". Example: type "local" with name "Phone" gives "local:Phone", and
     * a null type with name "Phone" gives "null:Phone". Reading that back through
     * getDefaultAccountInfoWithMeta yields the four-letter string "null", not a null reference.
     */
    public final String getAccountKey(AccountInfo accountInfo) {
        String type = accountInfo.getType();
        if (type == null) {
            type = "null";
        }
        String name = accountInfo.getName();
        if (name == null) {
            name = "null";
        }
        // The type comes first, and the reader splits at the first colon. A colon inside the name
        // survives the round trip, but a colon inside the type moves text into the name: type
        // "a:b" with name "c" is read back as type "a" and name "b:c".
        return String.format("%s:%s", type, name);
    }

    /**
     * Returns the serialized list, or null when nothing is stored. getLabelledAccountList parses
     * this same entry.
     */
    public final String getAccountListString() {
        return prefs.getString(accountListKey, null);
    }

    /**
     * Null when nothing has been detected or after removeDetectedRawAccountList. removeAll keeps
     * this entry.
     */
    public final String getDetectedRawAccountListString() {
        return prefs.getString(detectedRawAccountListKey, null);
    }

    /**
     * Null when unset. removeAll keeps this entry, unlike the current account list.
     */
    public final String getLastAccountListString() {
        return prefs.getString(lastAccountListKey, null);
    }

    /**
     * The raw "type:name" string, or null when no default account is stored.
     */
    public final String getDefaultAccountInfoRaw() {
        return prefs.getString(defaultContactsAccountKey, null);
    }

    /**
     * Reads the string under the caller's key and returns null when it is absent. getGroupList
     * returns an empty JSON array instead.
     */
    public final String getFolderList(String key) {
        return prefs.getString(key, null);
    }

    /**
     * Defaults to "[]", so a caller parsing the result as a JSON array gets an empty list and does
     * not have to handle null.
     */
    public final String getGroupList(String key) {
        return prefs.getString(key, "[]");
    }

    /**
     * Stored and returned as a string. "-1" comes back when nothing has been saved, including
     * after removeAll. The value is not parsed here.
     */
    public final String getMediaToSync() {
        return prefs.getString(mediaToSyncKey, "-1");
    }

    /**
     * Defaults to "2", which differs from getMediaToSync's default. After removeAll the two read
     * differently until they are set again.
     */
    public final String getPreviousMediaToSync() {
        return prefs.getString(previousMediaToSyncKey, "2");
    }

    /**
     * Replaces the whole serialized list. As with any putString in SharedPreferences, passing null
     * removes the entry instead of storing a value.
     */
    public final void putAccountList(String accountList) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(accountListKey, accountList);
        editor.apply();
    }

    /**
     * Overwrites the detected list. removeDetectedRawAccountList removes it again.
     */
    public final void putDetectedRawAccountList(String accountList) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(detectedRawAccountListKey, accountList);
        editor.apply();
    }

    /**
     * Keeps a separate copy under the "last" name, which removeAll does not clear.
     */
    public final void putLastAccountList(String accountList) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(lastAccountListKey, accountList);
        editor.apply();
    }

    /**
     * The value comes first and the key second, the reverse of setAlarmTime, setAutoSyncPeriod and
     * setShutDownDateMls. Swapping the arguments stores the folder text under a key made of that
     * text, with no error.
     */
    public final void putFolderList(String folders, String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, folders);
        editor.apply();
    }

    /**
     * Same value-then-key order as putFolderList. A null groupList removes the entry, and
     * getGroupList then returns "[]".
     */
    public final void putGroupList(String groupList, String key) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(key, groupList);
        editor.apply();
    }

    /**
     * The string is stored as given, with no format check. removeAll keeps this entry, so it
     * outlives removal of the current default account.
     */
    public final void putLastDefaultAccount(String accountKey) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(lastDefaultContactsAccountKey, accountKey);
        editor.apply();
    }

    /**
     * Rebuilds the default account from the "type:name" string plus the stored item count (0 when
     * unset) and upload flag (true when unset). Returns null only when the account string is
     * absent. A leftover count or flag without the string never produces an object.
     */
    public final AccountInfoWithMeta getDefaultAccountInfoWithMeta() {
        String defaultAccountInfoRaw = getDefaultAccountInfoRaw();
        if (defaultAccountInfoRaw == null) return null;
        // stored as "type:name"
        List<String> parts = new Regex(":").split(defaultAccountInfoRaw, 2);
        // A split limit of 2 returns at most two parts, so "local:My:Phone" gives "local" and
        // "My:Phone". The name part, index 1, is passed as the first constructor argument and the
        // type part, index 0, as the second: the reverse of the order they are stored in.
        return new AccountInfoWithMeta(parts.get(1), parts.get(0), prefs.getInt(defaultContactsAccountItemsCountKey, 0), prefs.getBoolean(defaultContactsAccountSupportsUploadingKey, true));
    }

    /**
     * Returns null, not an empty list, when no list is stored. Otherwise the whole JSON string is
     * parsed on each call, and no result is cached.
     */
    public final ArrayList<LabelledAccountInfoWithMeta> getLabelledAccountList() {
        String accountListString = getAccountListString();
        if (accountListString == null) return null;
        return GsonTools.INSTANCE.parseJsonAccountList(accountListString);
    }

    /**
     * The key string, count and upload flag go into one editor. A single apply() therefore changes
     * all three together, and a reader never sees a new account paired with the old count.
     */
    public final void putDefaultAccount(AccountInfoWithMeta accountInfo) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(defaultContactsAccountKey, getAccountKey(accountInfo));
        editor.putInt(defaultContactsAccountItemsCountKey, accountInfo.getItemsCount());
        editor.putBoolean(defaultContactsAccountSupportsUploadingKey, accountInfo.getSupportsUploading());
        editor.apply();
    }

    /**
     * Removes the three default-account entries in one batch. getDefaultAccountInfoWithMeta
     * returns null afterwards, while getLastDefaultAccount keeps its value.
     */
    public final void removeDefaultAccount() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(defaultContactsAccountKey);
        editor.remove(defaultContactsAccountItemsCountKey);
        editor.remove(defaultContactsAccountSupportsUploadingKey);
        editor.apply();
    }

    /**
     * Returns the value from putLastDefaultAccount, or null when unset. It is not derived from the
     * current default account.
     */
    public final String getLastDefaultAccount() {
        return prefs.getString(lastDefaultContactsAccountKey, null);
    }

    /**
     * Leaves the "last" account list and the current account list untouched.
     */
    public final void removeDetectedRawAccountList() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(detectedRawAccountListKey);
        editor.apply();
    }

    /**
     * Null when unset. removeAll clears this entry even though it keeps most other "last" values.
     */
    public final String getLastDeviceId() {
        return prefs.getString(lastDeviceIdKey, null);
    }

    public final void setLastDeviceId(String lastDeviceId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(lastDeviceIdKey, lastDeviceId);
        editor.apply();
    }

    /**
     * Returns an object even when nothing is stored. The credentials then hold a null username and
     * password, and the id keeps its constructed value. The credentials are read before the id, so
     * they are set whichever path the id takes.
     */
    public final RestDeviceId getDeviceId() {
        RestDeviceId id = new RestDeviceId(null, null, 3, null);
        id.setCredentials(new RestCredentials(prefs.getString(deviceUsernameKey, null), prefs.getString(devicePasswordKey, null)));
        try {
            // getString throws ClassCastException when the entry holds a value that is not a
            // String. The catch block then reads the same entry as an int.
            id.setId(prefs.getString(deviceIdKey, null));
        } catch (ClassCastException e) {
            // migration of a deviceId from Int to String
            int legacyId = prefs.getInt(deviceIdKey, -1);
            // -1 is the "absent" default passed to getInt, so a stored int of -1 also leaves the
            // id unset. Example: a stored int 1234 becomes the id "1234". The converted value is
            // not written back, and the entry stays an int until putDeviceId stores a String.
            if (legacyId != -1) id.setId(Integer.toString(legacyId));
        }
        return id;
    }

    /**
     * If getCredentials() returns null, the call throws NullPointerException before apply(), so
     * nothing is written. Otherwise username, password and id are stored in one batch, which
     * replaces any int id with a String.
     */
    public final void putDeviceId(RestDeviceId deviceId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(deviceUsernameKey, deviceId.getCredentials().getUsername());
        editor.putString(devicePasswordKey, deviceId.getCredentials().getPassword());
        editor.putString(deviceIdKey, deviceId.getId());
        editor.apply();
    }

    /**
     * Removes only the id. The device username and password stay, so getDeviceId afterwards
     * returns those credentials with no id set.
     */
    public final void removeDeviceId() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(deviceIdKey);
        editor.apply();
    }

    /**
     * Same read-then-convert steps as getDeviceId, applied to the user entries. An object is
     * returned even when no user is stored.
     */
    public final RestUserId getUserId() {
        RestUserId id = new RestUserId(null, null, null, 7, null);
        id.setCredentials(new RestCredentials(prefs.getString(userUsernameKey, null), prefs.getString(userPasswordKey, null)));
        try {
            id.setId(prefs.getString(userIdKey, null));
        } catch (ClassCastException e) {
            // migration of a userId from Int to String
            int legacyId = prefs.getInt(userIdKey, -1);
            // Example: a stored int 42 becomes "42". A missing entry or a stored -1 leaves the id
            // unset.
            if (legacyId != -1) id.setId(Integer.toString(legacyId));
        }
        return id;
    }

    /**
     * Writes all three user values in one batch. A null credentials object throws before anything
     * is stored.
     */
    public final void putUserId(RestUserId userId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(userUsernameKey, userId.getCredentials().getUsername());
        editor.putString(userPasswordKey, userId.getCredentials().getPassword());
        editor.putString(userIdKey, userId.getId());
        editor.apply();
    }

    /**
     * Returns a non-null default when unset. getAutoSyncPreferences passes this value on
     * unchanged.
     */
    public final String getPremiumUntil() {
        return prefs.getString(premiumUntilKey, "");
    }

    public final void putPremiumUntil(String premiumUntil) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(premiumUntilKey, premiumUntil);
        editor.apply();
    }

    /**
     * Reads the same entry that getUserId uses for its credentials. Returns null when no user is
     * stored or after removeAll.
     */
    public final String getUsername() {
        return prefs.getString(userUsernameKey, null);
    }

    /**
     * The confirmed flag reads true when never stored. An absent email, which reads as null, is
     * therefore reported as confirmed.
     */
    public final EmailInfo getEmailInfo() {
        return new EmailInfo(prefs.getString(emailKey, null), prefs.getBoolean(emailConfirmedKey, true));
    }

    /**
     * Email and confirmed flag are written in one batch, so they change together.
     */
    public final void putEmailInfo(EmailInfo emailInfo) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(emailKey, emailInfo.getEmail());
        editor.putBoolean(emailConfirmedKey, emailInfo.getEmailConfirmed());
        editor.apply();
    }

    /**
     * Returns 0 when unset. The int is stored as given, and its meaning is left to callers.
     */
    public final int getNotifications() {
        return prefs.getInt(notificationsKey, 0);
    }

    public final void putNotifications(int notifications) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(notificationsKey, notifications);
        editor.apply();
    }

    /**
     * Holds one JSON string, which each call replaces. removeAll clears it.
     */
    public final void saveSyncResultJson(String json) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(syncResultJSONKey, json);
        editor.apply();
    }

    public final String getSyncResultJson() {
        return prefs.getString(syncResultJSONKey, null);
    }

    /**
     * Both expected-change counts read 0 when unset and survive removeAll.
     */
    public final void saveExpectedServerContactsChangesCount(int expectedServerContactsChangesCount) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(expectedServerContactsChangesCountKey, expectedServerContactsChangesCount);
        editor.apply();
    }

    public final int getExpectedServerContactsChangesCount() {
        return prefs.getInt(expectedServerContactsChangesCountKey, 0);
    }

    public final void saveExpectedServerSmsChangesCount(int expectedServerSmsChangesCount) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(expectedServerSmsChangesCountKey, expectedServerSmsChangesCount);
        editor.apply();
    }

    public final int getExpectedServerSmsChangesCount() {
        return prefs.getInt(expectedServerSmsChangesCountKey, 0);
    }

    /**
     * Each feature flag reads false when never set.
     */
    public final boolean getFeatureSecurityPackEnabled() {
        return prefs.getBoolean(featureSecurityPackEnabledKey, false);
    }

    public final void setFeatureSecurityPackEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(featureSecurityPackEnabledKey, isEnabled);
        editor.apply();
    }

    public final boolean getFeatureO2GuruEnabled() {
        return prefs.getBoolean(featureO2GuruEnabledKey, false);
    }

    public final void setFeatureO2GuruEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(featureO2GuruEnabledKey, isEnabled);
        editor.apply();
    }

    public final boolean getFeatureDeviceDebuggingEnabled() {
        return prefs.getBoolean(featureDeviceDebuggingEnabledKey, false);
    }

    public final void setFeatureDeviceDebuggingEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(featureDeviceDebuggingEnabledKey, isEnabled);
        editor.apply();
    }

    public final boolean getFeatureUserLimitsEnabled() {
        return prefs.getBoolean(featureUserLimitsEnabledKey, false);
    }

    public final void setFeatureUserLimitsEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(featureUserLimitsEnabledKey, isEnabled);
        editor.apply();
    }

    /**
     * The method name says CallLog and the key says CallLogs, but both refer to
     * featureCallLogsBackupEnabledKey.
     */
    public final boolean getFeatureCallLogBackupEnabled() {
        return prefs.getBoolean(featureCallLogsBackupEnabledKey, false);
    }

    public final void setFeatureCallLogBackupEnabled(boolean isEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(featureCallLogsBackupEnabledKey, isEnabled);
        editor.apply();
    }

    /**
     * Stores the JSON string as given. getUserLimitsJson returns null when it is unset or has been
     * cleared by removeAll.
     */
    public final void putUserLimitsJson(String json) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(userLimitsKey, json);
        editor.apply();
    }

    public final String getUserLimitsJson() {
        return prefs.getString(userLimitsKey, null);
    }

    /**
     * No typed reader pairs with this setter. getAutoSyncPreferences reads the value and treats an
     * unset entry as true.
     */
    public final void setAutoSyncEnabled(boolean autoSyncEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(autoSyncEnabledKey, autoSyncEnabled);
        editor.apply();
    }

    /**
     * Returns 0 when never set. removeAutoSyncPreferences clears this entry and removeAll does
     * not.
     */
    public final long getLastAutoSyncDateMls() {
        return prefs.getLong(lastAutoSyncDateMlsKey, 0L);
    }

    public final void setLastAutoSyncDateMls(long autoSyncDateMls) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(lastAutoSyncDateMlsKey, autoSyncDateMls);
        editor.apply();
    }

    /**
     * Builds a snapshot from five stored values plus getPremiumUntil. Auto-sync reads true when
     * unset, while the two waiting flags and the Wi-Fi-only flag read false. The net flag is
     * passed before the Wi-Fi flag, so keep that order if the constructor changes. The other
     * arguments are fixed constants, and waitingForPositionKey and actualTypeOfSyncKey are not
     * read.
     */
    public final AutoSyncPreferences getAutoSyncPreferences() {
        return new AutoSyncPreferences(prefs.getBoolean(autoSyncEnabledKey, true), prefs.getBoolean(waitingForNetKey, false), prefs.getBoolean(waitingForWifiKey, false), prefs.getBoolean(onlyOnWifiKey, false), 0, 0, 0, prefs.getLong(shutDownDateMlsKey, 0), false, getPremiumUntil(), null, 1392, null);
    }

    /**
     * The type string is used directly as the storage key, so alarm entries share the file with
     * every name above and must not reuse one of them. Returns 0 when absent.
     */
    public final long getAlarmTime(String type) {
        return prefs.getLong(type, 0L);
    }

    /**
     * Stores the long under the caller's key with no validation. A later call with the same type
     * overwrites it.
     */
    public final void setAlarmTime(String type, long autoSyncDateMls) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(type, autoSyncDateMls);
        editor.apply();
    }

    /**
     * removeAll does not list these caller-chosen keys, so it leaves alarm entries in place.
     */
    public final void removeAlarm(String type) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(type);
        editor.apply();
    }

    /**
     * Stores the period as a string under the caller's key. Keys that also hold a long through
     * setAlarmTime would have their type replaced.
     */
    public final void setAutoSyncPeriod(String type, String autoSyncPeriod) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(type, autoSyncPeriod);
        editor.apply();
    }

    /**
     * Afterwards getAutoSyncPreferences sees auto-sync enabled again, because its unset default is
     * true, along with false waiting flags and a zero shutdown date. SMS, media and account
     * entries are untouched.
     */
    public final void removeAutoSyncPreferences() {
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(autoSyncEnabledKey);
        editor.remove(onlyOnWifiKey);
        editor.remove(waitingForWifiKey);
        editor.remove(waitingForNetKey);
        editor.remove(waitingForPositionKey);
        editor.remove(shutDownDateMlsKey);
        editor.remove(actualTypeOfSyncKey);
        editor.remove(lastAutoSyncDateMlsKey);
        editor.apply();
    }

    /**
     * Writes under the caller's key, not under shutDownDateMlsKey. getAutoSyncPreferences reads
     * the shutdown date from shutDownDateMlsKey, so it sees this value only when type equals that
     * name.
     */
    public final void setShutDownDateMls(String type, long shutDownDateMls) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(type, shutDownDateMls);
        editor.apply();
    }

    /**
     * The SMS, photo, video and call-log switches all read false when unset, and removeAll clears
     * each of them.
     */
    public final boolean getSmsSyncEnabled() {
        return prefs.getBoolean(smsSyncEnabledKey, false);
    }

    public final void setSmsSyncEnabled(boolean smsSyncEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(smsSyncEnabledKey, smsSyncEnabled);
        editor.apply();
    }

    public final boolean getPhotosSyncEnabled() {
        return prefs.getBoolean(photosSyncEnabledKey, false);
    }

    public final void setPhotosSyncEnabled(boolean photosSyncEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(photosSyncEnabledKey, photosSyncEnabled);
        editor.apply();
    }

    public final boolean getVideosSyncEnabled() {
        return prefs.getBoolean(videosSyncEnabledKey, false);
    }

    public final void setVideosSyncEnabled(boolean videosSyncEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(videosSyncEnabledKey, videosSyncEnabled);
        editor.apply();
    }

    /**
     * The method name says CallLog and the key field says callLogs. Both refer to the same
     * "CallLogsSyncEnabled" entry.
     */
    public final boolean getCallLogSyncEnabled() {
        return prefs.getBoolean(callLogsSyncEnabledKey, false);
    }

    public final void setCallLogSyncEnabled(boolean callLogSyncEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(callLogsSyncEnabledKey, callLogSyncEnabled);
        editor.apply();
    }

    /**
     * removeAll keeps this flag, so it can stay true after the other media settings have been
     * cleared.
     */
    public final void setMediaSettingsChanged(boolean mediaSettingsChanged) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(mediaSettingsChangedKey, mediaSettingsChanged);
        editor.apply();
    }

    public final boolean getMediaSettingsChanged() {
        return prefs.getBoolean(mediaSettingsChangedKey, false);
    }

    /**
     * False when unset. removeAll clears it, along with the call-log checked flag.
     */
    public final void setSmsSyncChecked(boolean smsSyncChecked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(smsSyncCheckedKey, smsSyncChecked);
        editor.apply();
    }

    public final boolean getSmsSyncChecked() {
        return prefs.getBoolean(smsSyncCheckedKey, false);
    }

    /**
     * The method name says CallLog, while the stored name is "CallsSyncChecked".
     */
    public final void setCallLogSyncChecked(boolean callLogSyncChecked) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(callsSyncCheckedKey, callLogSyncChecked);
        editor.apply();
    }

    public final boolean getCallLogSyncChecked() {
        return prefs.getBoolean(callsSyncCheckedKey, false);
    }

    /**
     * Takes the value as a string. getMediaToSync returns it unchanged.
     */
    public final void setMediaToSync(String mediaToSync) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mediaToSyncKey, mediaToSync);
        editor.apply();
    }

    public final void setPreviousMediaToSync(String previousMediaToSync) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(previousMediaToSyncKey, previousMediaToSync);
        editor.apply();
    }

    /**
     * The int limit has its own name. Setting it does not change the string limit read by
     * getMediaSyncWifiLimit.
     */
    public final void setMediaOldIntSyncWifiLimit(int wifiLimit) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(mediaSyncWifiLimitOldIntKey, wifiLimit);
        editor.apply();
    }

    /**
     * Returns -1 when nothing has been stored under the int name.
     */
    public final int getMediaOldIntSyncWifiLimit() {
        return prefs.getInt(mediaSyncWifiLimitOldIntKey, -1);
    }

    public final void setMediaOldIntSyncDataLimit(int dataLimit) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(mediaSyncDataLimitOldIntKey, dataLimit);
        editor.apply();
    }

    /**
     * Returns -1 when unset, the same sentinel as the Wi-Fi int limit.
     */
    public final int getMediaOldIntSyncDataLimit() {
        return prefs.getInt(mediaSyncDataLimitOldIntKey, -1);
    }

    public final void setMediaSyncWifiLimit(String wifiLimit) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mediaSyncWifiLimitKey, wifiLimit);
        editor.apply();
    }

    /**
     * Returns "1010" when unset. The string is not parsed or range-checked here.
     */
    public final String getMediaSyncWifiLimit() {
        return prefs.getString(mediaSyncWifiLimitKey, "1010");
    }

    public final void setMediaSyncDataLimit(String dataLimit) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mediaSyncDataLimitKey, dataLimit);
        editor.apply();
    }

    /**
     * Returns "25" when unset. As with the Wi-Fi limit, callers do any parsing.
     */
    public final String getMediaSyncDataLimit() {
        return prefs.getString(mediaSyncDataLimitKey, "25");
    }

    public final void setMediaSyncOnRoaming(boolean mediaSyncOnRoaming) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(mediaSyncOnRoamingKey, mediaSyncOnRoaming);
        editor.apply();
    }

    /**
     * False when unset. removeAll clears it.
     */
    public final boolean getMediaSyncOnRoaming() {
        return prefs.getBoolean(mediaSyncOnRoamingKey, false);
    }

    /**
     * False when unset. No method in this class writes this entry, and removeAll clears it.
     */
    public final boolean getMediaSyncWhenCharging() {
        return prefs.getBoolean(mediaSyncWhenChargingKey, false);
    }

    /**
     * False when unset. setMediaSyncRestoring writes it and removeAll clears it.
     */
    public final boolean getMediaSyncRestoring() {
        return prefs.getBoolean(mediaSyncRestoringKey, false);
    }

    public final void setMediaSyncRestoring(boolean restoringMedia) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(mediaSyncRestoringKey, restoringMedia);
        editor.apply();
    }

    /**
     * Reads false unless some other code has written "RemovingMedia" through the key.
     */
    public final boolean getMediaSyncRemoving() {
        return prefs.getBoolean(mediaSyncRemovingKey, false);
    }

    /**
     * False when unset. removeAll clears this flag and the before-settings variant, so both read
     * false again.
     */
    public final boolean getPermissionsIgnoredOnStart() {
        return prefs.getBoolean(permissionsIgnoredOnStartKey, false);
    }

    public final void setPermissionsIgnoredOnStart(boolean permissionsIgnoredOnStart) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(permissionsIgnoredOnStartKey, permissionsIgnoredOnStart);
        editor.apply();
    }

    /**
     * False when unset. removeAll clears it.
     */
    public final void setMediaSyncCanceled(boolean mediaSyncCanceled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(mediaSyncCanceledKey, mediaSyncCanceled);
        editor.apply();
    }

    public final boolean getMediaSyncCanceled() {
        return prefs.getBoolean(mediaSyncCanceledKey, false);
    }

    public final void setAddNewFoldersToBackup(boolean addNewMediaFoldersToBackup) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(addNewMediaFoldersToBackupKey, addNewMediaFoldersToBackup);
        editor.apply();
    }

    /**
     * Reads true when unset, unlike most flags here. After removeAll it is back in the "on" state
     * until it is explicitly set to false.
     */
    public final boolean getAddNewFoldersToBackup() {
        return prefs.getBoolean(addNewMediaFoldersToBackupKey, true);
    }

    public final void setChangedFolders(boolean changedFolders) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(changedMediaFoldersKey, changedFolders);
        editor.apply();
    }

    /**
     * False when unset. removeAll clears it.
     */
    public final boolean getChangedFolders() {
        return prefs.getBoolean(changedMediaFoldersKey, false);
    }

    public final void setLastSmsCountOnServer(int smsCount) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(lastSmsCountOnServerKey, smsCount);
        editor.apply();
    }

    /**
     * Returns 0 when unset, unlike the paired server count from getLastSmsCount, which returns -1.
     */
    public final int getLastSmsCountOnServer() {
        return prefs.getInt(lastSmsCountOnServerKey, 0);
    }

    public final void setSmsChangedOnTheServer(boolean smsChangedOnTheServer) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(smsChangedOnTheServerKey, smsChangedOnTheServer);
        editor.apply();
    }

    /**
     * False when unset. removeAll clears it.
     */
    public final boolean getSmsChangedOnTheServer() {
        return prefs.getBoolean(smsChangedOnTheServerKey, false);
    }

    public final void setSmsSyncRequired(boolean smsSyncRequired) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(smsSyncRequiredKey, smsSyncRequired);
        editor.apply();
    }

    /**
     * False when unset. Its companion count comes from getRequiredSMSChangesCount.
     */
    public final boolean getSmsSyncRequired() {
        return prefs.getBoolean(smsSyncRequiredKey, false);
    }

    /**
     * Stored under "GcmDeviceId". removeAll clears the token but keeps the installation id.
     */
    public final void saveFirebaseToken(String firebaseToken) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(firebaseTokenKey, firebaseToken);
        editor.apply();
    }

    public final String getFirebaseToken() {
        return prefs.getString(firebaseTokenKey, null);
    }

    public final void saveFirebaseInstallationId(String installationId) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(firebaseInstallationIdKey, installationId);
        editor.apply();
    }

    /**
     * Null when unset. removeAll keeps this value.
     */
    public final String getFirebaseInstallationId() {
        return prefs.getString(firebaseInstallationIdKey, null);
    }

    /**
     * Holds one message, which each call replaces. removeAll keeps it.
     */
    public final void putFcmMessageJSON(String jsonMessage) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(fcmNotificationJSONKey, jsonMessage);
        editor.apply();
    }

    public final String getFcmMessageJSON() {
        return prefs.getString(fcmNotificationJSONKey, null);
    }

    public final void saveRequiredSMSChangesCount(int smsChangesCount) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(smsSyncRequiredChangesCountKey, smsChangesCount);
        editor.apply();
    }

    /**
     * Returns 0 when unset or after removeAll.
     */
    public final int getRequiredSMSChangesCount() {
        return prefs.getInt(smsSyncRequiredChangesCountKey, 0);
    }

    public final void setSmsSyncFirstTimeEnabled(boolean smsSyncFirstTimeEnabled) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(smsSyncFirstTimeEnabledKey, smsSyncFirstTimeEnabled);
        editor.apply();
    }

    /**
     * Reads true when unset, and removeAll removes the entry, so it is true again after a wipe.
     */
    public final boolean getSmsSyncFirstTimeEnabled() {
        return prefs.getBoolean(smsSyncFirstTimeEnabledKey, true);
    }

    public final void setFromServerSyncWithoutSMS(boolean fromServerSyncWithoutSMS) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(fromServerSyncWithoutSMSKey, fromServerSyncWithoutSMS);
        editor.apply();
    }

    /**
     * False when unset. removeAll clears it.
     */
    public final boolean getFromServerSyncWithoutSMS() {
        return prefs.getBoolean(fromServerSyncWithoutSMSKey, false);
    }

    /**
     * Returns 0 when never set. removeAll clears it, unlike the auto-sync date.
     */
    public final long getLastSyncDateMls() {
        return prefs.getLong(lastSyncDateMlsKey, 0L);
    }

    public final void setLastSyncDateMls(long lastSyncDateMls) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(lastSyncDateMlsKey, lastSyncDateMls);
        editor.apply();
    }

    public final void setDontShowRecommendedMediaSync(boolean dontShowRecommendedMediaSync) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(dontShowRecommendedMediaSyncKey, dontShowRecommendedMediaSync);
        editor.apply();
    }

    /**
     * Both "don't show" flags read false when unset, and removeAll clears both.
     */
    public final boolean getDontShowRecommendedMediaSync() {
        return prefs.getBoolean(dontShowRecommendedMediaSyncKey, false);
    }

    public final void setDontShowRecommendedMediaSyncFullStorage(boolean dontShowRecommendedMediaSyncFullStorage) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(dontShowRecommendedMediaSyncFullStorageKey, dontShowRecommendedMediaSyncFullStorage);
        editor.apply();
    }

    public final boolean getDontShowRecommendedMediaSyncFullStorage() {
        return prefs.getBoolean(dontShowRecommendedMediaSyncFullStorageKey, false);
    }

    /**
     * Both last-check times return 0 when unset, and removeAll clears both.
     */
    public final long getRecommendedMediaSyncLastCheck() {
        return prefs.getLong(recommendedMediaSyncLastCheckKey, 0L);
    }

    public final void setRecommendedMediaSyncLastCheck(long recommendedMediaSyncLastCheck) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(recommendedMediaSyncLastCheckKey, recommendedMediaSyncLastCheck);
        editor.apply();
    }

    public final long getPeriodicChangesLastCheck() {
        return prefs.getLong(periodicChangesLastCheckKey, 0L);
    }

    public final void setPeriodicChangesLastCheck(long periodicChangesLastCheck) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(periodicChangesLastCheckKey, periodicChangesLastCheck);
        editor.apply();
    }

    public final void setDialogShowedAt10PercentOr500MB(boolean dialogShowed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(dialogShowedAt10PercentOr500MBKey, dialogShowed);
        editor.apply();
    }

    /**
     * The two dialog flags are stored independently. Setting one does not affect the other, and
     * removeAll clears both.
     */
    public final boolean getDialogShowedAt10PercentOr500MB() {
        return prefs.getBoolean(dialogShowedAt10PercentOr500MBKey, false);
    }

    public final void setDialogShowedAt5PercentOr250MB(boolean dialogShowed) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(dialogShowedAt5PercentOr250MBKey, dialogShowed);
        editor.apply();
    }

    public final boolean getDialogShowedAt5PercentOr250MB() {
        return prefs.getBoolean(dialogShowedAt5PercentOr250MBKey, false);
    }

    public final void putMediaInfoJson(String json) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(mediaInfoKey, json);
        editor.apply();
    }

    /**
     * Returns null when unset. The JSON is stored and returned without parsing.
     */
    public final String getMediaInfoJson() {
        return prefs.getString(mediaInfoKey, null);
    }

    public final void savePreviousMediaStorageText(String mediaStorageText) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(previousServerMediaStorageTextKey, mediaStorageText);
        editor.apply();
    }

    /**
     * Null when unset. removeAll clears this entry together with the stored byte count.
     */
    public final String getPreviousMediaStorageText() {
        return prefs.getString(previousServerMediaStorageTextKey, null);
    }


    /**
     * The byte count is stored as a string, not a long, so callers convert it themselves. Null
     * when unset.
     */
    public final void savePreviousServerBytes(String bytes) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(previousServerMediaBytesKey, bytes);
        editor.apply();
    }

    public final String getPreviousServerBytes() {
        return prefs.getString(previousServerMediaBytesKey, null);
    }

    /**
     * Device and server counts are written in one batch, so a reader sees both old values or both
     * new ones.
     */
    public final void saveLastSmsCount(ItemsCount itemsCount) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(previousSmsCountDeviceKey, itemsCount.getCountOnDevice());
        editor.putInt(previousSmsCountServerKey, itemsCount.getCountOnServer());
        editor.apply();
    }

    /**
     * The constructor values are overwritten at once. Each count reads -1 when never saved, which
     * separates "unknown" from a saved 0. Example: a device count saved as 120 with no server
     * count saved gives 120 and -1.
     */
    public final ItemsCount getLastSmsCount() {
        ItemsCount smsCount = new ItemsCount(0, 0, 3, null);
        smsCount.setCountOnDevice(prefs.getInt(previousSmsCountDeviceKey, -1));
        smsCount.setCountOnServer(prefs.getInt(previousSmsCountServerKey, -1));
        return smsCount;
    }

    public final void saveLastCallsCount(ItemsCount itemsCount) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(previousCallsCountDeviceKey, itemsCount.getCountOnDevice());
        editor.putInt(previousCallsCountServerKey, itemsCount.getCountOnServer());
        editor.apply();
    }

    /**
     * Same -1-when-unsaved reading as getLastSmsCount, applied to the call-log pair.
     */
    public final ItemsCount getLastCallsCount() {
        ItemsCount callsCount = new ItemsCount(0, 0, 3, null);
        callsCount.setCountOnDevice(prefs.getInt(previousCallsCountDeviceKey, -1));
        callsCount.setCountOnServer(prefs.getInt(previousCallsCountServerKey, -1));
        return callsCount;
    }

    public final void saveLastContactCount(ItemsCount itemsCount) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(previousContactsCountDeviceKey, itemsCount.getCountOnDevice());
        editor.putInt(previousContactsCountServerKey, itemsCount.getCountOnServer());
        editor.apply();
    }

    /**
     * Same pattern for contacts. Both values read -1 again after removeAll.
     */
    public final ItemsCount getLastContactCount() {
        ItemsCount contactCount = new ItemsCount(0, 0, 3, null);
        contactCount.setCountOnDevice(prefs.getInt(previousContactsCountDeviceKey, -1));
        contactCount.setCountOnServer(prefs.getInt(previousContactsCountServerKey, -1));
        return contactCount;
    }

    /**
     * removeAll keeps this value, so it outlives the removal of the user's credentials.
     */
    public final void setLastUser(String lastUser) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(lastUserKey, lastUser);
        editor.apply();
    }

    public final String getLastUser() {
        return prefs.getString(lastUserKey, null);
    }

    /**
     * Unlike the last user, this entry is cleared by removeAll.
     */
    public final void setLastUrl(String lastUrl) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(lastUrlKey, lastUrl);
        editor.apply();
    }

    public final String getLastUrl() {
        return prefs.getString(lastUrlKey, null);
    }

    public final void setLastAppVersion(String appVersion) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(lastAppVersionKey, appVersion);
        editor.apply();
    }

    /**
     * Returns "0" when unset. getString throws ClassCastException if the entry holds an int, and
     * the fallback converts it, so a stored 57 becomes "57". The int stays stored until
     * setLastAppVersion writes a String. removeAll keeps this entry.
     */
    public final String getLastAppVersion() {
        try {
            return prefs.getString(lastAppVersionKey, "0");
        } catch (ClassCastException e) {
            // migration of lastAppVersionKey from Int to String
            return String.valueOf(prefs.getInt(lastAppVersionKey, 0));
        }
    }

    public final void setFirstSyncRequired(boolean firstSyncRequired) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(firstSyncRequiredKey, firstSyncRequired);
        editor.apply();
    }

    /**
     * False when unset or after removeAll.
     */
    public final boolean getFirstSyncRequired() {
        return prefs.getBoolean(firstSyncRequiredKey, false);
    }

    /**
     * Stores the agreement state as a string. getAgreementRequired returns null when it is unset
     * or has been cleared by removeAll.
     */
    public final void putAgreementRequired(String gdprAgreement) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(gdprAgreementRequiredKey, gdprAgreement);
        editor.apply();
    }

    public final String getAgreementRequired() {
        return prefs.getString(gdprAgreementRequiredKey, null);
    }

    /**
     * Stores the boolean under the caller's key with no check that the key is one of the asked*
     * names. removeAll does not clear these entries.
     */
    public final void setAskedPermission(String type, boolean granted) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(type, granted);
        editor.apply();
    }

    /**
     * Returns false for any key never written, including misspelled ones.
     */
    public final boolean getAskedPermission(String type) {
        return prefs.getBoolean(type, false);
    }

    public final void setCurrentlyRegistered(boolean isCurrentlyRegistered) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(isCurrentlyRegisteredKey, isCurrentlyRegistered);
        editor.apply();
    }

    /**
     * False when unset or after removeAll.
     */
    public final void setCanSyncFlag(boolean isReadyForSync) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(canSyncKey, isReadyForSync);
        editor.apply();
    }

    public final boolean getCanSyncFlag() {
        return prefs.getBoolean(canSyncKey, false);
    }

    public final void setAppRatingOccurrencesCount(int occurrencesCount) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt(appRatingOccurrenceCountKey, occurrencesCount);
        editor.apply();
    }

    /**
     * Returns -1 when never set, so callers can tell an untouched counter from one set to 0.
     * removeAll returns it to -1.
     */
    public final int getAppRatingOccurrencesCount() {
        return prefs.getInt(appRatingOccurrenceCountKey, -1);
    }

    public final void setAppRatingDisabledDate(long appRatingDisabledDate) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putLong(appRatingDisabledDateKey, appRatingDisabledDate);
        editor.apply();
    }

    /**
     * Returns 0 when never set. removeAll keeps this date.
     */
    public final long getAppRatingDisabledDate() {
        return prefs.getLong(appRatingDisabledDateKey, 0);
    }

    public final void setAppRatingDisableForYear(boolean appRatingDisableForYear) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean(appRatingDisableForYearKey, appRatingDisableForYear);
        editor.apply();
    }

    /**
     * False when unset. removeAll keeps this flag.
     */
    public final boolean getAppRatingDisableForYear() {
        return prefs.getBoolean(appRatingDisableForYearKey, false);
    }

    /**
     * Generic reader with a caller-chosen key and default. SharedPreferences throws
     * ClassCastException if the entry holds a non-boolean value.
     */
    public final boolean getBoolean(String key, boolean value) {
        return prefs.getBoolean(key, value);
    }

    /**
     * Removes the user, device, account, sync, media, dialog and token entries in one batch. These
     * survive it: the OAuth switch, the detected raw list, the last user, app version, account
     * list and default account, both expected-change counts, two feature flags, the auto-sync
     * entries, the media-settings-changed flag, the installation id, the stored push message, the
     * asked-permission flags, both rating-disable entries, and any caller-keyed alarm, period or
     * shutdown entries.
     */
    public final void removeAll() {
        SharedPreferences.Editor editor = prefs.edit();
        // All removals are queued in one editor and applied together. No reader sees part of this
        // data gone while the rest is still present.
        editor.remove(userUsernameKey);
        editor.remove(userPasswordKey);
        editor.remove(userIdKey);

        editor.remove(deviceUsernameKey);
        editor.remove(devicePasswordKey);
        editor.remove(deviceIdKey);

        editor.remove(accountListKey);
        editor.remove(emailKey);
        editor.remove(emailConfirmedKey);
        editor.remove(premiumUntilKey);
        editor.remove(notificationsKey);

        editor.remove(defaultContactsAccountKey);
        editor.remove(defaultContactsAccountItemsCountKey);
        editor.remove(defaultContactsAccountSupportsUploadingKey);

        editor.remove(smsSyncEnabledKey);
        editor.remove(smsSyncFirstTimeEnabledKey);
        editor.remove(photosSyncEnabledKey);
        editor.remove(videosSyncEnabledKey);
        editor.remove(callLogsSyncEnabledKey);
        editor.remove(smsSyncRequiredKey);
        editor.remove(smsSyncRequiredChangesCountKey);
        editor.remove(fromServerSyncWithoutSMSKey);
        editor.remove(mediaSyncCanceledKey);
        editor.remove(mediaSyncOnRoamingKey);
        editor.remove(mediaSyncWhenChargingKey);
        editor.remove(mediaSyncRestoringKey);
        editor.remove(mediaSyncRemovingKey);

        editor.remove(mediaGroupsListKey);
        editor.remove(savedMediaGroupsListKey);
        editor.remove(mediaSyncWifiLimitOldIntKey);
        editor.remove(mediaSyncDataLimitOldIntKey);
        editor.remove(mediaSyncWifiLimitKey);
        editor.remove(mediaSyncDataLimitKey);
        editor.remove(addNewMediaFoldersToBackupKey);
        editor.remove(allMediaFoldersKey);
        editor.remove(selectedMediaFoldersKey);
        editor.remove(newOccurredMediaFoldersKey);
        editor.remove(alreadyOccurredMediaFoldersKey);
        editor.remove(changedMediaFoldersKey);

        editor.remove(savedDefaultSmsAppKey);
        editor.remove(currentDefaultSmsAppKey);
        editor.remove(previousContactsCountDeviceKey);
        editor.remove(previousContactsCountServerKey);
        editor.remove(previousSmsCountDeviceKey);
        editor.remove(previousSmsCountServerKey);
        editor.remove(previousCallsCountDeviceKey);
        editor.remove(previousCallsCountServerKey);
        editor.remove(lastSyncDateMlsKey);
        editor.remove(lastDeviceIdKey);

        // lastUrlKey is removed even though lastUserKey, written by the neighbouring setter, is
        // kept.
        editor.remove(lastUrlKey);

        editor.remove(dontShowIntroductionAgainKey);
        editor.remove(dontShowRecommendedMediaSyncKey);
        editor.remove(dontShowRecommendedMediaSyncFullStorageKey);
        editor.remove(dialogShowedAt10PercentOr500MBKey);
        editor.remove(dialogShowedAt5PercentOr250MBKey);
        editor.remove(periodicChangesLastCheckKey);
        editor.remove(recommendedMediaSyncLastCheckKey);

        editor.remove(mediaInfoKey);
        editor.remove(previousServerMediaStorageTextKey);
        editor.remove(previousServerMediaBytesKey);

        // Only the token is removed. The installation id and the stored push message stay.
        editor.remove(firebaseTokenKey);

        editor.remove(permissionsIgnoredOnStartKey);
        editor.remove(permissionsIgnoredBeforeSettingsKey);
        editor.remove(userLimitsKey);
        editor.remove(featureUserLimitsEnabledKey);
        editor.remove(featureSecurityPackEnabledKey);
        editor.remove(featureCallLogsBackupEnabledKey);
        editor.remove(smsSyncCheckedKey);
        editor.remove(callsSyncCheckedKey);
        editor.remove(mediaToSyncKey);
        editor.remove(previousMediaToSyncKey);
        editor.remove(canSyncKey);
        editor.remove(gdprAgreementRequiredKey);
        editor.remove(smsChangedOnTheServerKey);
        editor.remove(lastSmsCountOnServerKey);
        editor.remove(firstSyncRequiredKey);
        editor.remove(appRatingOccurrenceCountKey);
        editor.remove(syncResultJSONKey);
        // After this removal, isCurrentlyRegistered reads false.
        editor.remove(isCurrentlyRegisteredKey);
        editor.remove(syncExpectedKey);
        // The single apply() commits the whole batch. Without it, none of the removals above would
        // take effect.
        editor.apply();
    }
}
