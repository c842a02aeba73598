package com.pellera.android;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Bundle;
import android.os.BatteryManager;
import android.os.AsyncTask;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import androidx.activity.ComponentActivity;
import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pellera.android.app.activity.LoginActivity;
import com.pellera.android.wizard.SelectMediaFoldersActivity;
import com.pellera.android.wizard.ThankYouActivity;
import com.pellera.android.wizard.WizardActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/** What every job test shares: the server stand-in, the phone's data, and waiting for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    /**
     * The system ends the process after ACRA's report of an uncaught error; the process is the tests' JVM, so it is
     * only marked (registered for every test in robolectric.properties).
     */
    @Implements(className = "org.acra.util.ProcessFinisher", isInAndroidSdk = false)
    public static class ProcessEnd {
        @Implementation
        protected void endApplication() {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
    }

    protected static final String PASSWORD = "secret12";
    private static final AtomicInteger USERS = new AtomicInteger();
    protected static StandInServer server;

    @BeforeClass
    public static void startServer() throws java.io.IOException {
        if (server == null) {
            server = StandInServer.start(0);
        }
        // each Robolectric sandbox (another @Config) has its own server: the app is pointed at this one
        System.setProperty("pellera.server", server.baseUrl());
    }

    @Before
    public void installPhoneData() {
        PhoneData.install();
        // the battery state the system keeps as a sticky broadcast: on battery
        app().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_STATUS, BatteryManager.BATTERY_STATUS_DISCHARGING)
                .putExtra(BatteryManager.EXTRA_PLUGGED, 0));
    }

    /** WorkManager from App's configuration, as the app starts it; work without constraints or delay runs at once. */
    @Before
    public void startWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app(), ((Configuration.Provider) app()).getWorkManagerConfiguration());
    }

    private final List<Activity> created = new ArrayList<>();

    @Before
    public void trackActivities() {
        app().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
            @Override public void onActivityCreated(Activity activity, Bundle state) { created.add(activity); }
            @Override public void onActivityStarted(Activity activity) {}
            @Override public void onActivityResumed(Activity activity) {}
            @Override public void onActivityPaused(Activity activity) {}
            @Override public void onActivityStopped(Activity activity) {}
            @Override public void onActivitySaveInstanceState(Activity activity, Bundle state) {}
            @Override public void onActivityDestroyed(Activity activity) {}
        });
    }

    /**
     * The app's AsyncTasks (e.g. the account-list refresh) end before the next test takes the phone's data away, and
     * the screens' view-model work is cancelled, as when they close, so none of it posts into the next test.
     */
    @After
    public void finishAsyncTasks() throws InterruptedException {
        for (Activity activity : created) {
            if (activity instanceof ComponentActivity) ((ComponentActivity) activity).getViewModelStore().clear();
        }
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        done.await(20, TimeUnit.SECONDS);
    }

    /** Runs the main looper (and its delayed posts) until the condition holds, as the app's threads finish. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** Waits for the next activity the given one starts, and starts it as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> expected) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        if (!expected.getName().equals(started[0].getComponent().getClassName())) {
            throw new AssertionError("started " + started[0].getComponent().getClassName());
        }
        return Robolectric.buildActivity(expected, started[0]).setup().get();
    }

    /** A new user on the server, logged in through the app's own log-in screen; returns the user name. */
    protected static String logIn() {
        String user = "user" + USERS.incrementAndGet() + "t" + System.nanoTime() % 1_000_000;
        server.addUser(user, PASSWORD, user + "@example.com", true);
        return logIn(user);
    }

    /** A user the server has, logged in through the app's own log-in screen (say on the user's second phone). */
    protected static String logIn(String user) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username_edit)).setText(user);
        ((EditText) login.findViewById(R.id.password_edit)).setText(PASSWORD);
        login.findViewById(R.id.submit_button).performClick();
        waitFor(() -> Shadows.shadowOf(login).getNextStartedActivity() != null);
        return user;
    }

    /**
     * Logged in, and set up through the wizard's own screens, taking what each one offers (every contact account,
     * SMS and call log, photos and videos from every folder, the permissions asked for granted), to thank-you and
     * its "later" (MainActivity is left for the test to start); returns the user name. The phone needs a contact
     * (PhoneData.addContact): the wizard lets no one on without a contact account.
     */
    protected static String logInAndSetUp() {
        return setUp(logIn());
    }

    /** The logged-in user set up through the wizard's own screens, as logInAndSetUp() does. */
    protected static String setUp(String user) {
        while (Shadows.shadowOf(app()).getNextStartedActivity() != null) {
            // what log-in started is started here
        }
        Activity step = Robolectric.buildActivity(WizardActivity.class).setup().get();
        while (!(step instanceof ThankYouActivity)) {
            if (step instanceof WizardActivity) {
                step.findViewById(R.id.next_button).performClick();
            } else {
                ListView list = step instanceof SelectMediaFoldersActivity ? step.findViewById(R.id.groupList) : null;
                for (int i = 0; list != null && i < list.getChildCount(); i++) {
                    list.getChildAt(i).performClick();
                }
                if (step.findViewById(R.id.button).getVisibility() != View.VISIBLE) {
                    throw new AssertionError(step.getClass().getSimpleName() + " lets no one on: the wizard needs a contact on the phone");
                }
                step.findViewById(R.id.button).performClick();
                grantRequested(step);
            }
            Intent started = nextIntent(step);
            step = Robolectric.buildActivity(activityClass(started), started).setup().get();
        }
        View table = step.findViewById(R.id.info_table);
        waitFor(() -> table.getVisibility() == View.VISIBLE);
        step.findViewById(R.id.later_button).performClick();
        nextIntent(step);
        while (Shadows.shadowOf(app()).getNextStartedActivity() != null) {
            // the permission controller's screens the system showed are gone
        }
        return user;
    }

    /** The permissions the activity asked for, granted by the user and answered as the system would. */
    protected static void grantRequested(Activity activity) {
        ShadowActivity.PermissionsRequest asked = Shadows.shadowOf(activity).getLastRequestedPermission();
        if (asked != null) {
            Shadows.shadowOf(app()).grantPermissions(asked.requestedPermissions);
            activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                    new int[asked.requestedPermissions.length]);
        }
    }

    private static Intent nextIntent(Activity from) {
        Intent[] started = new Intent[1];
        waitFor(() -> (started[0] = Shadows.shadowOf(from).getNextStartedActivity()) != null);
        return started[0];
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Activity> activityClass(Intent intent) {
        try {
            return (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    protected static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
