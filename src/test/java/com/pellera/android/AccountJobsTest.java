package com.pellera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.pellera.android.app.Preferences;

import org.junit.Test;

/** Account jobs (issue 10): welcome, log in, register, QR log-in, recovery, e-mail, agreement, Google, licence, sign out. */
public class AccountJobsTest extends AppTest {
    /** J04 + J11: the log-in form creates this device on the server and saves what the server tells about the account. */
    @Test
    public void logInCreatesDeviceAndSavesServerInfo() {
        String user = logIn();
        Preferences prefs = new Preferences(app());
        assertEquals(user, prefs.getUsername());
        assertNotNull(prefs.getDeviceId().getId());
        assertTrue(prefs.getFirstSyncRequired());
        assertTrue(app().getSharedPreferences(app().getPackageName() + "_preferences", 0).getBoolean(prefs.getFeatureCallLogsBackupEnabledKey(), false));
    }
}
