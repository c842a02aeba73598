package com.pellera.android.app;

import N2.l_2;

import android.util.Log;

import com.google.firebase.installations.c_2;
import com.google.firebase.messaging.FirebaseMessaging;
import com.pellera.android.toolkit.Tools;

import l1.i_2;

public final class Fcm {
    public static final Fcm INSTANCE = new Fcm();
    public static final String FCM_NOTIFICATION_ACTION = "FCM_NOTIFICATION_ACTION";
    public static final String FCM_WAKE_UP = "wake_up";

    private static final void onTokenComplete(Preferences preferences, i_2 task) {
        l_2.e(task, "task");
        // On failure only a log line is written and nothing is saved, so the next call requests
        // again.
        if (!task.m()) {
            Log.e(Tools.INSTANCE.getLOG_TAG(), "FCM obtainFCMToken: getInstanceId failed", task.h());
            return;
        }
        String token = (String) task.i();
        // A null result is dropped without any log line.
        if (token != null) {
            preferences.saveFirebaseToken(token);
            Log.i(Tools.INSTANCE.getLOG_TAG(), "FCM obtainFCMToken: InstanceId obtained");
        }
    }

    private static final void onInstallationIdComplete(Preferences preferences, i_2 task) {
        l_2.e(task, "task");
        if (!task.m()) {
            Log.e(Tools.INSTANCE.getLOG_TAG(), "FirebaseInstallations: getID failed", task.h());
            return;
        }
        String id = (String) task.i();
        if (id != null) {
            preferences.saveFirebaseInstallationId(id);
            Log.i(Tools.INSTANCE.getLOG_TAG(), "FirebaseInstallations: ID = " + id);
        }
    }

    private Fcm() {
    }

    public final void obtainFirebaseTokenAndId(final Preferences preferences) {
        l_2.e(preferences, "prefs");
        if (preferences.getFirebaseToken() == null) {
            // Requested only while no token is stored, so this method never replaces a saved
            // token.
            FirebaseMessaging.n().q().c(task -> onTokenComplete(preferences, task));
        }
        if (preferences.getFirebaseInstallationId() == null) {
            // Same rule applies to the installation ID.
            c_2.p().getId().c(task -> onInstallationIdComplete(preferences, task));
        }
    }
}
