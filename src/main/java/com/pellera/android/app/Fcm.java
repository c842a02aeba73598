/*
 * Fetches the Firebase messaging token and the Firebase installation ID and saves each into
 * Preferences. obtainFirebaseTokenAndId starts each request only when that value is not stored
 * yet. The two requests run on their own and finish in any order; each completion handler saves
 * its result or logs the failure. The two string constants are only declared here.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import com.google.android.gms.tasks.Task;
import com.google.firebase.installations.FirebaseInstallations;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pellera.android.toolkit.Tools;

public final class Fcm {
    public static final Fcm INSTANCE = new Fcm();
    public static final String FCM_NOTIFICATION_ACTION = "FCM_NOTIFICATION_ACTION";
    public static final String FCM_WAKE_UP = "wake_up";

    /**
     * Runs when the token task completes: a failed task is logged and nothing is saved, so the
     * token stays null and a later call will request it again.
     */
    private static final void onTokenComplete(Preferences preferences, Task task) {
        Intrinsics.checkNotNullParameter(task, "task");
        if (!task.isSuccessful()) {
            Log.e(Tools.INSTANCE.getLOG_TAG(), "FCM obtainFCMToken: getInstanceId failed", task.getException());
            return;
        }
        String token = (String) task.getResult();
        // A successful task with a null result also saves nothing and logs nothing.
        if (token != null) {
            preferences.saveFirebaseToken(token);
            Log.i(Tools.INSTANCE.getLOG_TAG(), "FCM obtainFCMToken: InstanceId obtained");
        }
    }

    private static final void onInstallationIdComplete(Preferences preferences, Task task) {
        Intrinsics.checkNotNullParameter(task, "task");
        if (!task.isSuccessful()) {
            Log.e(Tools.INSTANCE.getLOG_TAG(), "FirebaseInstallations: getID failed", task.getException());
            return;
        }
        // Unlike the token handler, the success log writes the ID value itself.
        String id = (String) task.getResult();
        if (id != null) {
            preferences.saveFirebaseInstallationId(id);
            Log.i(Tools.INSTANCE.getLOG_TAG(), "FirebaseInstallations: ID = " + id);
        }
    }

    private Fcm() {
    }

    public static final void obtainFirebaseTokenAndId(final Preferences preferences) {
        Intrinsics.checkNotNullParameter(preferences, "prefs");
        // The check looks only at what is already stored, so a second call made before a callback
        // has saved anything starts another request.
        if (preferences.getFirebaseToken() == null) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(task -> onTokenComplete(preferences, task));
        }
        if (preferences.getFirebaseInstallationId() == null) {
            FirebaseInstallations.getInstance().getId().addOnCompleteListener(task -> onInstallationIdComplete(preferences, task));
        }
    }
}
