/*
 * Checks that the resource ids pinned in AppResources equal the generated R ids, that the settings
 * XML id resolves to the expected resource name, and that BuildConfig's version name matches the
 * installed package's.
 */
package com.pellera.android;

import static org.junit.Assert.assertEquals;

import android.app.Application;
import android.content.res.Resources;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void pinnedIdsAgreeWithAppResources() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Resources r = app.getResources();
        assertEquals(AppResources.string.app_name, R.string.app_name);
        assertEquals(AppResources.layout.activity_main, R.layout.activity_main);
        assertEquals(AppResources.id.username, R.id.username);
        // The xml id is checked through the name Resources resolves for it, not against an R
        // field.
        assertEquals("com.pellera.android:xml/settings", r.getResourceName(AppResources.xml.settings));
        // Compares against the versionName that the PackageManager reports for the app's own
        // package.
        assertEquals(BuildConfig.VERSION_NAME,
                app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionName);
    }
}
