/*
 * A start screen that prepares preferences and then opens the first real screen. onCreate creates
 * the preferences, requests the push token, refreshes the account list for a logged-in user and
 * calls getConfig. getConfig fetches the server config only while Google OAuth is off in the
 * preferences; once it is stored as on, later starts skip the request. Both the fetch path and the
 * skip path end in launchApp, which records the version, restores saved media folders and then,
 * after half a second, starts the initial activity and finishes. Offline, a connection error
 * dialog is shown instead, and returning from Wi-Fi settings retries getConfig.
 */
package com.pellera.android.app.activity;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;

import com.pellera.android.AppResources;
import com.pellera.android.api.media.MediaTools;
import com.pellera.android.app.Config;
import com.pellera.android.app.Fcm;
import com.pellera.android.app.Preferences;
import com.pellera.android.toolkit.AccountsTools;
import com.pellera.android.toolkit.AppTools;
import com.pellera.android.toolkit.Dialogs;
import com.pellera.android.toolkit.Info;
import com.pellera.android.toolkit.NetTools;
import com.pellera.android.toolkit.Tools;

public final class StartActivity extends Activity {

    /**
     * Created first in onCreate; every other method reads it, so they depend on that order.
     */
    private Preferences prefs;

    private void getConfig() {
        if (!prefs.getGoogleOAuthEnabled()) {
            if (Info.INSTANCE.isOnline(this)) {
                new AsyncTask<Void, Void, Config>() {

                    @Override
                    protected Config doInBackground(Void ... params) {
                        Intrinsics.checkNotNullParameter(params, "p0");
                        try {
                            return NetTools.INSTANCE.getConfig(StartActivity.this);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // A failed fetch returns null, which skips the preference update but
                            // still launches the app.
                            return null;
                        }
                    }

                    protected void onPreExecute() {}

                    protected void onPostExecute(Config o) {
                        if (o != null) {
                            Preferences p = StartActivity.this.getPrefs();
                            Intrinsics.checkNotNull(p);
                            // Stores the server's Google flag; once it is true, later starts take
                            // the skip path.
                            p.setGoogleOAuthEnabled(o.getOauth().getGoogle());
                        }
                        StartActivity.this.launchApp();
                    }
                }.execute();
            } else {
                // launchApp is not called on this path; onActivityResult calls getConfig again
                // when the Wi-Fi settings request returns.
                Dialogs.INSTANCE.showConnectionErrorDialog(this);
            }
        } else {
            launchApp();
        }
    }

    private void launchApp() {
        String versionName = String.valueOf(AppTools.INSTANCE.getVersionInfo(this).getCode());
        Intrinsics.checkNotNull(prefs);
        String lastAppVersion = prefs.getLastAppVersion();
        // The stored value is rewritten whenever it differs from the current version code; for
        // example, a stored "41" with code 42 becomes "42".
        if (Intrinsics.areEqual(lastAppVersion, "0") || !Intrinsics.areEqual(lastAppVersion, versionName)) {
            Intrinsics.checkNotNull(prefs);
            prefs.setLastAppVersion(versionName);
        }

        Intrinsics.checkNotNull(prefs);
        MediaTools.INSTANCE.restorePreviousSavedFolders(prefs);

        new Handler().postDelayed(() -> {
            Intrinsics.checkNotNull(prefs);
            Activities.INSTANCE.startInitialActivity(this, prefs);
            // Finishing removes the start screen, so back does not return to it.
            finish();
        }, 500);
    }

    public final Preferences getPrefs() {
        return this.prefs;
    }

    public final void setPrefs(Preferences prefs) {
        this.prefs = prefs;
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == Tools.INSTANCE.getGO_TO_WIFI_SETTINGS()) {
            getConfig();
        }
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.start);
        this.prefs = new Preferences(this);

        Intrinsics.checkNotNull(prefs);
        Fcm.INSTANCE.obtainFirebaseTokenAndId(prefs);

        Intrinsics.checkNotNull(prefs);
        if (Info.INSTANCE.isLoggedIn(prefs)) {
            AccountsTools.INSTANCE.actualizeAccountList(this);
        }
        getConfig();
    }
}
