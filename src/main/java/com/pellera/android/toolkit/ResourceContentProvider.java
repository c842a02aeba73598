/*
 * Read-only provider that rewrites incoming URIs into android.resource URIs and opens them through
 * the ContentResolver; insert, query, update, delete and getType do nothing and return null or 0.
 */
package com.pellera.android.toolkit;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.FileNotFoundException;
import java.util.List;

public final class ResourceContentProvider extends ContentProvider {
    @Nullable
    public Uri insert(@NotNull Uri uri, @Nullable ContentValues values) {
      return null;
   }

    @Nullable
    public Cursor query(@NotNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    // Serves the file of the android.resource URI whose authority is the first path segment
    @Nullable
    public AssetFileDescriptor openAssetFile(@NotNull Uri uri, @NotNull String mode) throws FileNotFoundException {
        Context context = this.getContext();

        ContentResolver cr = context.getContentResolver();
        List<String> path = uri.getPathSegments();
        Uri.Builder builder = uri.buildUpon();
        builder = builder.scheme("android.resource");
        builder = builder.authority(path.get(0));
        // The path is cleared before the remaining segments are appended one by one, preserving
        // their order.
        builder = builder.path("");
        Uri.Builder builder2 = builder;

        for (String it : path.subList(1, path.size())) {
            builder2.appendPath(it);
        }

        try {
            return cr.openAssetFileDescriptor(builder2.build(), mode);
        } catch (Exception e) {
            Log.e(Tools.INSTANCE.getLOG_TAG(), "ResourceContentProvider: " + uri, e);
            // The failure is logged with the original URI and rethrown to the caller.
            throw e;
        }
    }

    public int update(@NotNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    /**
     * Returns true to report successful loading; there is no setup to do.
     */
    public boolean onCreate() {
        return true;
    }

    public int delete(@NotNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    public String getType(@NotNull Uri uri) {
        return null;
    }
}
