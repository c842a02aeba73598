package com.pellera.android;

import android.app.Activity;
import android.content.Intent;

import android.widget.EditText;

import androidx.work.Configuration;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.pellera.android.app.activity.LoginActivity;
import com.pellera.android.wizard.SelectAccountsActivity;
import com.pellera.android.wizard.ThankYouActivity;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import server.StandInServer;

/** What every job test shares: the server stand-in, the phone's data, and waiting for the app's background work. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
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
    }

    /** WorkManager from App's configuration, as the app starts it; work without constraints or delay runs at once. */
    @Before
    public void startWorkManager() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app(), ((Configuration.Provider) app()).getWorkManagerConfiguration());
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
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username_edit)).setText(user);
        ((EditText) login.findViewById(R.id.password_edit)).setText(PASSWORD);
        login.findViewById(R.id.submit_button).performClick();
        waitFor(() -> Shadows.shadowOf(login).getNextStartedActivity() != null);
        return user;
    }

    /** Logged in, and set up through the wizard's own screens: every contact account of the phone, then thank-you. */
    protected static String logInAndSetUp() {
        String user = logIn();
        SelectAccountsActivity accounts = Robolectric.buildActivity(SelectAccountsActivity.class).setup().get();
        accounts.findViewById(R.id.button).performClick();
        Robolectric.buildActivity(ThankYouActivity.class).setup();
        return user;
    }

    protected static android.app.Application app() {
        return RuntimeEnvironment.getApplication();
    }
}
