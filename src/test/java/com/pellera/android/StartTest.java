package com.pellera.android;

import com.pellera.android.app.activity.StartActivity;
import com.pellera.android.app.activity.WelcomeActivity;
import org.junit.Test;
import org.robolectric.Robolectric;

/** J01: the app starts from its launcher and routes to its first screen. */
public class StartTest extends AppTest {
    @Test
    public void loggedOutStartLandsOnWelcome() {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        next(start, WelcomeActivity.class);
    }
}
