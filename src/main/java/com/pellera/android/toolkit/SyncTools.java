/*
 * Switches the app between two background modes, periodic auto-sync and a client-changes checker,
 * by cancelling one mode's alarm and named wake-up timer and then arming the other's; it also
 * decides whether a scheduled auto-sync may run now. startSync picks a path for each SyncWay:
 * two-way starts at once, slow two-way first clears stored contact (and, when enabled, SMS)
 * preferences, and the two one-way ways first fetch this device's info from the server with a
 * progress message. After that fetch, a callback either starts the sync or opens a delete-warning
 * activity. Syncs that pass these checks are launched through startSyncNoCheck, which sends a SYNC
 * intent to the main activity.
 */
package com.pellera.android.toolkit;

import kotlin.Unit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.pellera.android.AppResources;
import com.pellera.android.api.contacts.ContactsTools;
import com.pellera.android.api.sms.SmsTools;
import com.pellera.android.app.AutoSync;
import com.pellera.android.app.ClientChangesChecker;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.RestDataOnServerInfo;
import com.pellera.android.app.RestDeviceId;
import com.pellera.android.app.RestFullServerDeviceInfo;
import com.pellera.android.app.Sync;
import com.pellera.android.app.SyncWay;
import com.pellera.android.app.TypeOfSync;
import com.pellera.android.app.activity.Activities;

import java.util.concurrent.TimeUnit;

/**
 * Useful functions that may be used by more classes, activities, services
 */
public final class SyncTools {

    /**
     * Shared instance; startSyncNoCheck is an instance method, so the static methods here call it
     * through INSTANCE.
     */
    public static final SyncTools INSTANCE = new SyncTools();

    private SyncTools() {
    }

    /**
     * Disables Auto-Sync and enables the client changes checker
     */
    public static final void disableAutoSync(Context context, Preferences prefs) {

        // clear timer
        AutoSync.INSTANCE.cancelAutoSyncAlarm(context);
        // The timer name must match the one enableAutoSync sets, or the old timer would keep
        // firing.
        NetTools.INSTANCE.deleteWakeUpTimerInBackground(context, "AutoSyncTimer");

        // turn off automating sync
        prefs.setAutoSyncEnabled(false);
        // A stored value of 0 makes shouldStartAutoSync treat the next run as a first run and skip
        // the tolerance test.
        prefs.setLastAutoSyncDateMls(0L);
        Log.i(Tools.INSTANCE.getLOG_TAG(), "disableAutoSync: Auto-Sync disabled!");

        // initialize client changes checker
        prefs.setPeriodicChangesLastCheck(System.currentTimeMillis());
        boolean isPremium = Info.INSTANCE.isPremiumAccount(prefs.getPremiumUntil());
        // Premium accounts get a 6-hour period, others 3 hours, e.g. 3 * 60 * 60 * 1000 =
        // 10,800,000 ms.
        long notificationsPeriodMls = ((isPremium) ? 6L : 3L) * 60L * 60L * 1000L;
        // Converts the period to minutes for the timer: 10,800,000 / 1000 / 60 = 180 (360 for
        // premium).
        int intervalInMinutes = (int) ((notificationsPeriodMls / 1000L) / (long) 60);

        // turn on / reset client changes alarm
        ClientChangesChecker.INSTANCE.resetChangesCheckerAlarm(context, isPremium);

        // turn on / reset client changes timer
        NetTools.INSTANCE.setWakeUpTimerInBackground(context, "ChangesCheckTimer", intervalInMinutes);
        Log.i(Tools.INSTANCE.getLOG_TAG(), "disableAutoSync: Client changes checker enabled!");
    }

    /**
     * Auto-Sync was manually turned on by user - > start background process for checking changes
     */
    public static final void enableAutoSync(Context context) {

        // turn on / reset scheduling auto-sync process
        AutoSync.INSTANCE.resetAutoSyncAlarm(context);

        // turn on / reset auto-sync timer (every 2 hours)
        long checkInterval = 120L; //minutes
        // 120 minutes; the name "AutoSyncTimer" is the one disableAutoSync deletes.
        NetTools.INSTANCE.setWakeUpTimerInBackground(context, "AutoSyncTimer", (int) checkInterval);

        // set not-performed-sync checker notification
        ClientChangesChecker.INSTANCE.setSyncNotPerformedChecker(context);
        Log.i(Tools.INSTANCE.getLOG_TAG(), "enableAutoSync: Auto-Sync enabled!");

        // turn off client changes checker
        ClientChangesChecker.INSTANCE.cancelChangesCheckAlarm(context);
        // Deletes the timer that disableAutoSync creates under the same name.
        NetTools.INSTANCE.deleteWakeUpTimerInBackground(context, "ChangesCheckTimer");
        Log.i(Tools.INSTANCE.getLOG_TAG(), "enableAutoSync: Client changes checker disabled!");
    }

    /**
     * returns if Auto-Sync can be started (if tolerance conditions are satisfied)
     *
     * @return true / false
     */
    public static final boolean shouldStartAutoSync(Context context) {

        // if initial sync was not performed yet => return false
        if (!Info.INSTANCE.wasAlreadySynced(context)) {
            // Without an initial slow sync there is no baseline, so auto-sync is refused before
            // any timing is checked.
            Logger.INSTANCE.logEvent(context, "Auto-Sync: shouldStartAutoSync = false!, initial slow sync was NOT performed yet!\n");
            return false;
        }

        // if sync is already running in background => return false
        if (Info.INSTANCE.isServiceInForeground(context, Sync.SyncService.class)) {
            // Prevents a second sync from starting while SyncService is still running in the
            // foreground.
            Logger.INSTANCE.logEvent(context, "Auto-Sync: shouldStartAutoSync = false!, SyncService is already running!\n");
            return false;
        }

        // get last time when sync was performed
        long lastDateMls = new Preferences(context).getLastAutoSyncDateMls();

        // get current time
        long currentDateMls = System.currentTimeMillis();

        // get time difference
        long diffInSeconds = TimeUnit.MILLISECONDS.toSeconds(currentDateMls - lastDateMls);

        // logging
        String timeSinceLastStr = "";
        long oneMinute = 60L;
        try {
            // Whole minutes by integer division, e.g. 5400 seconds gives "90 minutes".
            timeSinceLastStr = (diffInSeconds / (oneMinute)) + " minutes";
        } catch (Exception e) {
            timeSinceLastStr = diffInSeconds + " seconds";
        }
        // The interval appears only in the log text; the decision below uses toleranceSec alone.
        long syncIntervalMin = (2L * 60L);// in minutes
        long toleranceSec = 60L * 60L;// in seconds
        // A last date of 0 means auto-sync never ran or was reset by disableAutoSync.
        String intervalStr = (lastDateMls == 0L) ? "first sync run"
                : "since last sync = " + timeSinceLastStr + " | interval = " + syncIntervalMin +
                " minutes [tolerance = " + (toleranceSec / oneMinute) + " minutes]";
        // After logging, the result is true for a first run or once at least 3600 seconds have
        // passed, e.g. 2700 s since the last run gives false and 3660 s gives true.
        Logger.INSTANCE.logEvent(context, "Auto-Sync: " + intervalStr);

        // return result
        return (lastDateMls == 0L) || (diffInSeconds >= toleranceSec);
    }

    /**
     * Start sync according to sync way. If it is two-way slow sync then data preferences is removed
     */
    public static final void startSync(Activity context, SyncWay syncWay) {
        // Read once here and reused by the background callbacks of the one-way cases.
        Preferences prefs = new Preferences(context);
        switch (syncWay) {
            case twoWay: {
                // Plain two-way sync needs no server check.
                SyncTools.INSTANCE.startSyncNoCheck(context, syncWay);
                break;
            }
            case twoWaySlow: {
                // Contact preferences are always cleared, SMS preferences only when SMS sync is
                // on; startSyncNoCheck then restarts the main activity in a cleared task.
                AppTools.INSTANCE.removeContactsPreferences(context);
                if (prefs.getSmsSyncEnabled())
                    AppTools.INSTANCE.removeSmsPreferences(context);
                SyncTools.INSTANCE.startSyncNoCheck(context, SyncWay.twoWaySlow);
                break;
            }
            case fromClient: {
                // The REST client is closed in onClientSyncResult once a result or an error
                // arrives.
                RestApi api = AppTools.INSTANCE.createRestApi(context);
                // The progress message includes the SMS text only when SMS sync is enabled and the
                // auto-sync preferences show an active premium account; otherwise an empty string
                // fills the format argument.
                BackgroundTools.INSTANCE.backgroundWithProgress(
                        context,
                        context.getString(AppResources.string.syncSelect_check,
                                (prefs.getSmsSyncEnabled() && Info.INSTANCE.isPremiumAccount(prefs.getAutoSyncPreferences().getPremiumUntil()))
                                        ? context.getString(AppResources.string.smsText)
                                        : ""),
                        ctx -> loadDeviceInfo(api, prefs, (Context) ctx),
                        (info, error) -> onClientSyncResult(context, prefs, syncWay, api, (RestFullServerDeviceInfo) info, (Exception) error)
                );
                break;

            }
            case fromServer: {
                // Built before the request and handed to onServerSyncResult, which adds extras
                // only when the warning is shown.
                Intent intent = new Intent(context, Activities.INSTANCE.getDeleteWarningFromServerActivity());
                RestApi api = AppTools.INSTANCE.createRestApi(context);
                // Same progress message as the sync from client; the result goes to
                // onServerSyncResult.
                BackgroundTools.INSTANCE.backgroundWithProgress(
                        context,
                        context.getString(AppResources.string.syncSelect_check,
                                (prefs.getSmsSyncEnabled() && Info.INSTANCE.isPremiumAccount(prefs.getAutoSyncPreferences().getPremiumUntil()))
                                        ? context.getString(AppResources.string.smsText)
                                        : ""),
                        ctx -> loadDeviceInfoForServer(api, prefs, (Context) ctx),
                        (info, error) -> onServerSyncResult(context, syncWay, intent, api, (RestFullServerDeviceInfo) info, (Exception) error)
                );
                break;
            }
        }
    }

    // loads the device info from server before a sync from client
    private static RestFullServerDeviceInfo loadDeviceInfo(RestApi api, Preferences prefs, Context context) {
        // Asks the server for this device's info using the stored device id; passed as the work
        // step of backgroundWithProgress.
        RestDeviceId deviceId = prefs.getDeviceId();
        return api.getDeviceInfo(deviceId);
    }

    // warns before a sync from client when client has missing data and server is not empty
    private static Unit onClientSyncResult(Activity activity, Preferences prefs, SyncWay syncWay, RestApi api,
                                           RestFullServerDeviceInfo info, Exception error) {
        // Only a non-null result leads to a decision; on an error alone the client is closed and
        // the activity stays open.
        if (info != null) {
            RestDataOnServerInfo dataOnServer = info.getDataOnServer();
            boolean hasContacts = ContactsTools.INSTANCE.hasContactsOnClient(activity);
            boolean hasSms = false;
            // Without SMS sync, having contacts counts as having all data; with it, both contacts
            // and SMS must be present.
            boolean hasAllData = hasContacts;
            if (prefs.getSmsSyncEnabled()) {
                hasSms = SmsTools.INSTANCE.hasSmsOnClient(activity);
                hasAllData = hasContacts && hasSms;
            }
            // Counts as empty only when server data is present and both counts are zero; missing
            // server data counts as not empty.
            boolean serverIsEmpty = dataOnServer != null && dataOnServer.getContactCount() == 0
                    && dataOnServer.getSmsCount() == 0;
            // Warns when the client lacks some data and the server holds data, e.g. no contacts on
            // the device and 10 on the server opens the warning with hasContacts false.
            if (!hasAllData && !serverIsEmpty) {
                Intent intent = new Intent(activity, Activities.INSTANCE.getDeleteWarningFromClientActivity());
                Bundle bundle = new Bundle();
                bundle.putBoolean("hasContacts", hasContacts);
                bundle.putBoolean("hasSms", hasSms);
                intent.putExtras(bundle);
                activity.startActivity(intent);
            } else {
                INSTANCE.startSyncNoCheck(activity, syncWay);
            }
            // In both branches the client is closed and the calling activity finishes.
            api.close();
            activity.finish();
        }
        if (error != null) {
            api.close();
        }
        // Unit.INSTANCE is the Kotlin no-value result returned by this callback.
        return Unit.INSTANCE;
    }

    // loads the device info from server before a sync from server
    private static RestFullServerDeviceInfo loadDeviceInfoForServer(RestApi api, Preferences prefs, Context context) {
        // Same request as loadDeviceInfo, using the stored device id.
        RestDeviceId deviceId = prefs.getDeviceId();
        return api.getDeviceInfo(deviceId);
    }

    // warns before a sync from server when server has no contacts
    private static Unit onServerSyncResult(Activity activity, SyncWay syncWay, Intent intent, RestApi api,
                                           RestFullServerDeviceInfo info, Exception error) {
        if (info != null) {
            RestDataOnServerInfo dataOnServer = info.getDataOnServer();
            // The sync goes ahead without a warning only if the server holds at least one contact;
            // the SMS count plays no part here.
            if (dataOnServer != null && dataOnServer.getContactCount() > 0) {
                INSTANCE.startSyncNoCheck(activity, syncWay);
            } else {
                // Counts are added only when server data exists, so missing data gives an empty
                // bundle; e.g. 0 contacts and 5 SMS opens the warning with contactCount 0 and
                // smsCount 5.
                Bundle bundle = new Bundle();
                if (dataOnServer != null) {
                    bundle.putInt("contactCount", dataOnServer.getContactCount());
                    bundle.putInt("smsCount", dataOnServer.getSmsCount());
                }
                intent.putExtras(bundle);
                activity.startActivity(intent);
            }
            // The client is closed and the activity finishes whichever branch ran.
            api.close();
            activity.finish();
        }
        if (error != null) {
            api.close();
        }
        return Unit.INSTANCE;
    }

    /**
     * Without checking anything just start the sync.
     */
    public final void startSyncNoCheck(Context context, SyncWay syncWay) {
        // Every sync started here is marked as manual and carries its SyncWay to the main activity
        // under the action "SYNC".
        Intent intent = new Intent(context, Activities.INSTANCE.getMainActivity());
        intent.setAction("SYNC");
        intent.putExtra("syncWay", syncWay);
        intent.putExtra("typeOfSync", TypeOfSync.manual);
        // For slow two-way sync, NEW_TASK with CLEAR_TASK removes the existing task so the main
        // activity starts alone; other ways keep the back stack.
        if (syncWay == SyncWay.twoWaySlow) intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        context.startActivity(intent);
    }

    /**
     * Returns the query limit for the given number of entries
     */
    public static final int setQueryLimit(int numberOfEntries) {
        // Ranges exclude their upper bound, so 100 gives 20 and 101 gives 50; the limits do not
        // rise steadily (400 gives 25, 12000 gives 100), and 0, negative counts and anything from
        // 20001 up fall through to 100.
        if (1 <= numberOfEntries && numberOfEntries < 101) return 20;
        if (101 <= numberOfEntries && numberOfEntries < 201) return 50;
        if (201 <= numberOfEntries && numberOfEntries < 301) return 75;
        if (301 <= numberOfEntries && numberOfEntries < 501) return 25;
        if (501 <= numberOfEntries && numberOfEntries < 1001) return 20;
        if (1001 <= numberOfEntries && numberOfEntries < 2501) return 20;
        if (2501 <= numberOfEntries && numberOfEntries < 5001) return 40;
        if (5001 <= numberOfEntries && numberOfEntries < 10001) return 75;
        if (10001 <= numberOfEntries && numberOfEntries < 15001) return 100;
        if (15001 <= numberOfEntries && numberOfEntries < 20001) return 90;
        return 100;
    }
}
