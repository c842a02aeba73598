/*
 * Singleton that keeps alarm times in Preferences and re-creates the app's scheduled alarms.
 * restoreAlarms reads Preferences to decide whether the auto-sync alarm is reset and whether the
 * account counts as premium. It then schedules the checker alarms through ClientChangesChecker.
 * startRestoring runs restoreAlarms on a background AsyncTask whose failures are only logged.
 */
package com.pellera.android.app;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.pellera.android.toolkit.Info;
import com.pellera.android.toolkit.Tools;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

/**
 * Used for restoring the alarms of the app.
 */
public final class AlarmRestorer {
    /**
     * The only instance, since the constructor is private.
     */
    public static final AlarmRestorer INSTANCE = new AlarmRestorer();

    /**
     * Both arguments are null-checked before Preferences is touched, so a null fails without
     * changing stored alarms.
     */
    public final void removeAlarm(Preferences prefs, String alarmKey) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        Intrinsics.checkNotNullParameter(alarmKey, "key");
        prefs.removeAlarm(alarmKey);
    }

    /**
     * Restore alarms that do notifications (especially low storage space, MediaSyncCheckerAlarm...)
     */
    public final void restoreAlarms(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        Preferences prefs = new Preferences(context);
        // In case autoSync is enabled, reset the autoSync alarm
        if (prefs.getAutoSyncPreferences().getAutoSyncEnabled())  {
            AutoSync.INSTANCE.resetAutoSyncAlarm(context);
        }
        // Premium status is derived from the stored premium-until value and passed to the media
        // sync checker alarm setup.
        boolean isAccPremium_v1 = Info.INSTANCE.isPremiumAccount(prefs.getPremiumUntil());
        ClientChangesChecker.INSTANCE.setMediaSyncCheckerAlarm(context, isAccPremium_v1);
        // The storage and sync-not-performed checkers are set on every restore, whatever the
        // auto-sync or premium state.
        ClientChangesChecker.INSTANCE.setStorageCheckerAlarm(context);
        ClientChangesChecker.INSTANCE.setSyncNotPerformedChecker(context);
    }

    public final void saveAlarm(Preferences prefs, String alarmKey, long alarmTime) {
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        Intrinsics.checkNotNullParameter(alarmKey, "key");
        prefs.setAlarmTime(alarmKey, alarmTime);
    }

    /**
     * A static nested task holds no reference to an outer instance; it runs restoreAlarms off the
     * main thread.
     */
    public static final class AlarmRestoringTask extends AsyncTask<Context, Void, Unit> {

        @Override
        protected Unit doInBackground(Context... contextArray) {
            Intrinsics.checkNotNullParameter(contextArray, "p0");
            try {
                // Only the first context is used. An empty array throws here and, like a failing
                // restore, is only logged.
                Context context = contextArray[0];
                Intrinsics.checkNotNull(context);
                INSTANCE.restoreAlarms(context);
            } catch (Exception e) {
                Log.i(Tools.INSTANCE.getLOG_TAG(), "AlarmRestorer: AlarmRestoringTask failed due to exception " + e.getCause());
            }
            return Unit.INSTANCE;
        }

        /**
         * Nothing runs after the background work beyond the null check on the result.
         */
        @Override
        protected void onPostExecute(Unit resultId) {
            Intrinsics.checkNotNullParameter(resultId, "resultId");
        }

    }

    public final void startRestoring(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
        // A new task is created on each call because an AsyncTask instance can be executed only
        // once; execute is meant to be called from the main thread.
        AsyncTask<Context, Void, Unit> task = new AlarmRestoringTask();
        task.execute(context);
    }

    private AlarmRestorer() {
    }
}
