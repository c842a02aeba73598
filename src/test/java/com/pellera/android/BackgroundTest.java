package com.pellera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.app.job.JobService;
import android.content.Intent;
import android.os.Process;

import com.pellera.android.app.FcmMessagingService;
import com.pellera.android.app.Preferences;
import com.pellera.android.toolkit.AppTools;
import com.pellera.android.toolkit.Receivers;

import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowProcess;

/** Work without the user: auto-sync, the changes check, reminders, offers' jobs, push, notification buttons, crash reports. */
@Config(shadows = BackgroundTest.ProcessEnd.class)
public class BackgroundTest extends AppTest {

    /** The system ends the process after ACRA's report of an uncaught error; the process is the test's, so it is only marked. */
    @Implements(className = "org.acra.util.ProcessFinisher", isInAndroidSdk = false)
    public static class ProcessEnd {
        @Implementation
        protected void endApplication() {
            Process.killProcess(Process.myPid());
        }
    }

    /** Runs the pending job as JobScheduler would: its service created and started with the job's parameters. */
    static JobService runJob(int id) {
        JobInfo job = app().getSystemService(JobScheduler.class).getPendingJob(id);
        assertNotNull("job " + id + " pending", job);
        try {
            JobService service = Robolectric.buildService(Class.forName(job.getService().getClassName()).asSubclass(JobService.class)).create().get();
            service.onStartJob(new JobParameters(null, null, id, job.getExtras(), null, null, 0, false, false, false, null, null, null));
            return service;
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** A data message delivered to the app's messaging service as Firebase delivers it. */
    static void push(Map<String, String> data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        data.forEach(intent::putExtra);
        Robolectric.buildService(FcmMessagingService.class).create().get().handleIntent(intent);
    }

    static Notification notification(String title) {
        Notification[] found = new Notification[1];
        waitFor(() -> (found[0] = shadowOf(app().getSystemService(NotificationManager.class)).getAllNotifications().stream()
                .filter(n -> title.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TITLE))))
                .findFirst().orElse(null)) != null);
        return found[0];
    }

    // J02
    @Test
    public void caughtAndUncaughtErrorsReachTheServer() throws Exception {
        int before = server.reports().size();
        AppTools.INSTANCE.reportException(new IllegalStateException("caught on purpose"), "someone", null);
        runJob(0);
        waitFor(() -> server.reports().size() == before + 1);
        Thread crashing = new Thread(() -> {
            throw new IllegalArgumentException("uncaught on purpose");
        });
        crashing.start();
        crashing.join();
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
        runJob(0);
        waitFor(() -> server.reports().size() == before + 2);
        String caught = URLDecoder.decode(server.reports().get(before), StandardCharsets.UTF_8);
        String uncaught = URLDecoder.decode(server.reports().get(before + 1), StandardCharsets.UTF_8);
        assertTrue(caught.contains("caught on purpose") && caught.contains("PelleRaAccount=someone") && caught.contains("IS_SILENT=true"));
        assertTrue(uncaught.contains("uncaught on purpose") && uncaught.contains("IS_SILENT=false"));
    }

    // J37
    @Test
    public void pushTokenIsStoredAndAMessageIsNotified() {
        Intent token = new Intent("com.google.firebase.messaging.NEW_TOKEN").putExtra("token", "new-token-1");
        Robolectric.buildService(FcmMessagingService.class).create().get().handleIntent(token);
        assertEquals("new-token-1", new Preferences(app()).getFirebaseToken());
        push(Map.of("title", "Hello", "body", "A message from the server"));
        assertEquals("A message from the server", notification("Hello").extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    // J38 below Android 12: the buttons' broadcasts reach the receiver
    @Test
    public void notificationButtonBroadcastsReachTheReceiver() {
        app().sendBroadcast(new Intent(app(), Receivers.NotificationActionReceiver.class).setAction(Receivers.INSTANCE.getNOTIFICATION_DO_NOT_SHOW_AGAIN()));
        waitFor(() -> new Preferences(app()).getDontShowRecommendedMediaSync());
    }
}
