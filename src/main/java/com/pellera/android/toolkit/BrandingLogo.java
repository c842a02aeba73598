/*
 * Downloads a branding logo, caches it as a PNG under LOGO_FILE_NAME in the app's private files
 * directory, and reads that cached copy back. getBrandingLogo downloads through downloadLogoImage,
 * which overwrites the cache and records the url in Preferences. getPreviousLogo decodes whatever
 * was cached last, and deleteCachedLogo removes it. editUrlByDensity builds the download url for
 * the screen density. The download, read and delete paths log their exceptions instead of
 * throwing.
 */
package com.pellera.android.toolkit;

import kotlin.jvm.internal.Intrinsics;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.pellera.android.app.Preferences;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public final class BrandingLogo {
    public static final BrandingLogo INSTANCE = new BrandingLogo();

    private BrandingLogo() {}

    public static final String LOGO_FILE_NAME = "caption.png";

    /**
     * Downloads the logo, caches it as PNG into the given file and remembers the url.
     */
    private Bitmap downloadLogoImage(final Context context, final String url, final File file) throws IOException {
        Preferences preferences = new Preferences(context);
        InputStream input = new URL(url).openStream();
        // decodeStream returns null for data it cannot decode, so compress then throws and
        // getBrandingLogo returns null.
        Bitmap bitmap = BitmapFactory.decodeStream(input);
        input.close();
        ByteArrayOutputStream byteOutput = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, byteOutput);
        FileOutputStream fileOutput = new FileOutputStream(file);
        try {
            fileOutput.write(byteOutput.toByteArray());
        } finally {
            fileOutput.close();
        }
        byteOutput.close();
        // The url is stored only after the file write has succeeded.
        preferences.setLastUrl(url);
        return bitmap;
    }

    public static final void deleteCachedLogo(final Context context) {
        try {
            File logo_file = new File(context.getFilesDir(), LOGO_FILE_NAME);
            if (logo_file.exists()) {
                boolean deleted = logo_file.delete();
                Log.i(Tools.INSTANCE.getLOG_TAG(),
                        "BrandingLogo [deleteCachedLogo] previous cashed logo was deleted. " + deleted);
            }
        } catch (Exception e) {
            Log.e(Tools.INSTANCE.getLOG_TAG(), "BrandingLogo [deleteCachedLogo]: Exception = " + e);
            e.printStackTrace();
        }
    }

    public final Bitmap getBrandingLogo(final Context context, final String url) {
        // An empty url returns null without touching the cache, while a null url reaches new URL
        // and fails there, also giving null.
        if (!Intrinsics.areEqual(url, "")) {
            try {
                File logo_file = new File(context.getFilesDir(), LOGO_FILE_NAME);
                return this.downloadLogoImage(context, url, logo_file);
            } catch (Exception e) {
                Log.e(Tools.INSTANCE.getLOG_TAG(), "BrandingLogo [getBrandingLogo]: Exception = " + e);
                e.printStackTrace();
                return null;
            }
        } else {
            return null;
        }
    }

    public final Bitmap getPreviousLogo(final Context context) {
        Bitmap branding_logo = null;
        try {
            // openFileInput reads from the same files directory that downloadLogoImage writes to,
            // and throws when no logo is cached, so null is returned.
            FileInputStream fi = context.openFileInput(LOGO_FILE_NAME);
            branding_logo = BitmapFactory.decodeStream(fi);
            fi.close();
        } catch (Exception e) {
            Log.e(Tools.INSTANCE.getLOG_TAG(), "BrandingLogo [getPreviousLogo]: Exception = " + e);
            e.printStackTrace();
        }
        return branding_logo;
    }

    public final String editUrlByDensity(final Context context, final String url) {
        final int densityDpi = context.getResources().getDisplayMetrics().densityDpi;
        // hdpi is the default for densities outside the ranges below
        String logoName = "android_3_logo_hdpi.png";
        // Densities from 160 to 240 skip the inner checks and stay hdpi. Any density outside the
        // listed ranges also stays hdpi: 320 gives xhdpi, 480 gives xxhdpi, and 300 gives hdpi.
        if (160 > densityDpi || densityDpi >= 241) {
            if (320 <= densityDpi && densityDpi < 361) {
                logoName = "android_3_logo_xhdpi.png";
            } else if (400 <= densityDpi && densityDpi < 481) {
                logoName = "android_3_logo_xxhdpi.png";
            } else if (560 <= densityDpi && densityDpi < 641) {
                logoName = "android_3_logo_xxxhdpi.png";
            }
        }
        // The name is appended with no separator, so the url must already end with one.
        String logoPath = url + logoName;
        Log.i(Tools.INSTANCE.getLOG_TAG(), "BrandingLogo: logo url = " + logoPath);
        return logoPath;
    }
}
