/*
 * Stands in for the phone's MediaStore (authority media: content://media/<volume>/images/media,
 * video/media, audio/media and file, each optionally followed by /<id>), which Robolectric does not have.
 * In-memory SQLite table "files" with the MediaColumns the app reads, one view per media type. Every row is
 * a real file under Environment.getExternalStorageDirectory(): an insert creates it at
 * <relative_path>/<display name> (" (n)" added when the name is taken) and sets bucket, title and dates;
 * openFile gives the file for reading or writing; a delete removes row and file. As the phone's media
 * scanner does, a row's _size and date_modified follow its file (refreshed before each query).
 * MediaStore.createDeleteRequest gets a PendingIntent carrying the URIs; the deleting is left to whoever
 * answers that request (the test, in the user's place).
 */
package providers;

import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.List;
import java.util.Locale;

public class MediaStoreStandInProvider extends ContentProvider {
    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT NOT NULL, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, media_type INTEGER NOT NULL DEFAULT 0, _size INTEGER NOT NULL DEFAULT 0,"
                + " date_added INTEGER, date_modified INTEGER, datetaken INTEGER, bucket_id INTEGER,"
                + " bucket_display_name TEXT, relative_path TEXT)");
        db.execSQL("CREATE VIEW images AS SELECT * FROM files WHERE media_type = 1");
        db.execSQL("CREATE VIEW audio AS SELECT * FROM files WHERE media_type = 2");
        db.execSQL("CREATE VIEW video AS SELECT * FROM files WHERE media_type = 3");
        return true;
    }

    // ends the in-memory database (tests register fresh providers for each test)
    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        scan();
        String id = id(uri);
        if (id != null) {
            selection = selection == null ? "_id = ?" : "_id = ? AND (" + selection + ")";
            selectionArgs = withFirst(id, selectionArgs);
        }
        return db.query(view(uri), projection, selection, selectionArgs, null, null, sortOrder);
    }

    // the Bundle form the app uses on Android 11+ for paging: limit and offset are honoured as on the phone
    @Override
    public Cursor query(Uri uri, String[] projection, Bundle queryArgs, CancellationSignal signal) {
        Bundle args = queryArgs != null ? queryArgs : Bundle.EMPTY;
        String sortOrder = args.containsKey(ContentResolver.QUERY_ARG_SORT_COLUMNS)
                ? ContentResolver.createSqlSortClause(args) : args.getString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER);
        String[] selectionArgs = args.getStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS);
        if (args.containsKey(ContentResolver.QUERY_ARG_LIMIT)) {
            sortOrder = (sortOrder != null ? sortOrder : "_id") + " LIMIT ? OFFSET ?";
            String[] paging = {String.valueOf(args.getInt(ContentResolver.QUERY_ARG_LIMIT)),
                    String.valueOf(args.getInt(ContentResolver.QUERY_ARG_OFFSET, 0))};
            selectionArgs = selectionArgs == null ? paging : withLast(selectionArgs, paging);
        }
        return query(uri, projection, args.getString(ContentResolver.QUERY_ARG_SQL_SELECTION), selectionArgs, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        String view = view(uri);
        String mimeType = values.getAsString(MediaStore.MediaColumns.MIME_TYPE);
        int mediaType = mediaType(view.equals("files") ? String.valueOf(mimeType).split("/")[0] : view);
        File root = Environment.getExternalStorageDirectory();
        File file;
        if (values.containsKey(MediaStore.MediaColumns.DATA)) {
            file = new File(values.getAsString(MediaStore.MediaColumns.DATA));
        } else {
            String relativePath = values.getAsString(MediaStore.MediaColumns.RELATIVE_PATH);
            if (relativePath == null) relativePath = new String[]{"Download", "Pictures", "Music", "Movies"}[mediaType];
            String name = values.getAsString(MediaStore.MediaColumns.DISPLAY_NAME);
            int dot = name.lastIndexOf('.') < 0 ? name.length() : name.lastIndexOf('.');
            file = new File(new File(root, relativePath), name);
            for (int n = 1; file.exists(); n++) {
                file = new File(file.getParentFile(), name.substring(0, dot) + " (" + n + ")" + name.substring(dot));
            }
        }
        File dir = file.getParentFile();
        try {
            dir.mkdirs();
            file.createNewFile();
        } catch (IOException e) {
            throw new IllegalStateException("Cannot create " + file, e);
        }
        String name = file.getName();
        long now = System.currentTimeMillis();
        ContentValues row = new ContentValues();
        row.put(MediaStore.MediaColumns.DATA, file.getPath());
        row.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        row.put(MediaStore.MediaColumns.TITLE, name.lastIndexOf('.') < 0 ? name : name.substring(0, name.lastIndexOf('.')));
        row.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        row.put(MediaStore.Files.FileColumns.MEDIA_TYPE, mediaType);
        row.put(MediaStore.MediaColumns.SIZE, file.length());
        row.put(MediaStore.MediaColumns.DATE_ADDED, now / 1000);
        row.put(MediaStore.MediaColumns.DATE_MODIFIED, file.lastModified() / 1000);
        Long dateTaken = values.getAsLong(MediaStore.MediaColumns.DATE_TAKEN);
        row.put(MediaStore.MediaColumns.DATE_TAKEN, dateTaken != null ? dateTaken : now);
        row.put(MediaStore.MediaColumns.BUCKET_ID, dir.getAbsolutePath().toLowerCase(Locale.ROOT).hashCode());
        row.put(MediaStore.MediaColumns.BUCKET_DISPLAY_NAME, dir.getName());
        row.put(MediaStore.MediaColumns.RELATIVE_PATH, root.toPath().relativize(dir.toPath()) + "/");
        return ContentUris.withAppendedId(uri, db.insertOrThrow("files", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Every update throws in this stub, while the phone's MediaStore updates rows, for example
        // a display name or IS_PENDING.
        throw new UnsupportedOperationException("The app does not update media rows: " + uri);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = 0;
        // Any matching row is deleted here, whereas on Android 10 and later the phone's MediaStore
        // refuses to delete an item the calling app does not own and throws a
        // RecoverableSecurityException instead.
        try (Cursor c = query(uri, new String[]{"_id", "_data"}, selection, selectionArgs, null)) {
            while (c.moveToNext()) {
                new File(c.getString(1)).delete();
                count += db.delete("files", "_id = ?", new String[]{c.getString(0)});
            }
        }
        return count;
    }

    @Override
    public String getType(Uri uri) {
        String id = id(uri);
        // A collection URI gives null here, while the phone's MediaStore returns a directory type
        // such as vnd.android.cursor.dir/image.
        return id == null ? null
                : DatabaseUtils.stringForQuery(db, "SELECT mime_type FROM files WHERE _id = ?", new String[]{id});
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (id(uri) == null) throw new FileNotFoundException("Not a media item: " + uri);
        try (Cursor c = query(uri, new String[]{"_data"}, null, null, null)) {
            if (!c.moveToFirst()) throw new FileNotFoundException("No media item " + uri);
            return ParcelFileDescriptor.open(new File(c.getString(0)), ParcelFileDescriptor.parseMode(mode));
        }
    }

    // MediaStore.createDeleteRequest: the request the phone would show the user, with the items to delete
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        // Any other method goes to ContentProvider.call, which returns null, whereas the phone's
        // MediaStore also handles further methods, such as the write, trash and favorite requests.
        if (!"create_delete_request".equals(method)) return super.call(method, arg, extras);
        Intent request = new Intent(method);
        request.setClipData(extras.getParcelable("clip_data", ClipData.class));
        Bundle result = new Bundle();
        result.putParcelable("result", PendingIntent.getActivity(getContext(), 0, request, PendingIntent.FLAG_IMMUTABLE));
        return result;
    }

    private synchronized void scan() {
        try (Cursor c = db.rawQuery("SELECT _id, _data, _size, date_modified FROM files", null)) {
            while (c.moveToNext()) {
                File file = new File(c.getString(1));
                if (file.length() != c.getLong(2) || file.lastModified() / 1000 != c.getLong(3)) {
                    db.execSQL("UPDATE files SET _size = ?, date_modified = ? WHERE _id = ?",
                            new Object[]{file.length(), file.lastModified() / 1000, c.getLong(0)});
                }
            }
        }
    }

    // content://media/<volume>/images/media, video/media, audio/media or file
    private static String view(Uri uri) {
        List<String> path = uri.getPathSegments();
        String kind = path.size() > 1 ? path.get(1) : "";
        if (kind.equals("file")) return "files";
        if (!kind.equals("images") && !kind.equals("video") && !kind.equals("audio")
                || path.size() < 3 || !path.get(2).equals("media")) {
            // Other MediaStore URIs, such as images/thumbnails, audio/albums or downloads, throw
            // here, while the phone's MediaStore serves them.
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
        return kind;
    }

    private static String id(Uri uri) {
        List<String> path = uri.getPathSegments();
        int collection = view(uri).equals("files") ? 2 : 3;
        return path.size() > collection ? path.get(collection) : null;
    }

    // MediaStore's MEDIA_TYPE of a view or of a MIME type's first part
    private static int mediaType(String kind) {
        switch (kind) {
            case "images": case "image": return 1;
            case "audio": return 2;
            case "video": return 3;
            default: return 0;
        }
    }

    private static String[] withFirst(String first, String[] args) {
        return withLast(new String[]{first}, args);
    }

    private static String[] withLast(String[] args, String[] more) {
        if (more == null) return args;
        String[] all = new String[args.length + more.length];
        System.arraycopy(args, 0, all, 0, args.length);
        System.arraycopy(more, 0, all, args.length, more.length);
        return all;
    }
}
