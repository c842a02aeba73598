/*
 * Stands in for the phone's SMS provider (authority sms: content://sms/ and its folders content://sms/inbox,
 * sent, draft, outbox, failed, queued), which Robolectric does not have. In-memory SQLite table "sms" with the
 * Telephony.Sms columns the app reads; each folder is a view on its message type. An insert gets the
 * folder's type, the current time when no date is given, and the thread of its address (a new thread
 * for a new address). The app's selections and sort orders pass through.
 */
package providers;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

import java.util.Arrays;
import java.util.List;

public class SmsStandInProvider extends ContentProvider {
    // index = the type column's value of the folder's messages
    private static final List<String> FOLDERS = Arrays.asList("", "inbox", "sent", "draft", "outbox", "failed", "queued");

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person INTEGER, date INTEGER, date_sent INTEGER NOT NULL DEFAULT 0, protocol INTEGER,"
                + " read INTEGER NOT NULL DEFAULT 0, seen INTEGER NOT NULL DEFAULT 0, status INTEGER NOT NULL DEFAULT -1,"
                + " type INTEGER, reply_path_present INTEGER, subject TEXT, body TEXT, service_center TEXT,"
                + " locked INTEGER NOT NULL DEFAULT 0)");
        for (int type = 1; type < FOLDERS.size(); type++) {
            db.execSQL("CREATE VIEW sms_" + FOLDERS.get(type) + " AS SELECT * FROM sms WHERE type = " + type);
        }
        return true;
    }

    // ends the in-memory database (tests register fresh providers for each test)
    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        int type = folder(uri);
        return db.query(type == 0 ? "sms" : "sms_" + FOLDERS.get(type), projection, selection, selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        int type = folder(uri);
        if (type != 0) row.put("type", type);
        if (!row.containsKey("date")) row.put("date", System.currentTimeMillis());
        if (!row.containsKey("thread_id")) {
            row.put("thread_id", DatabaseUtils.longForQuery(db, "SELECT IFNULL((SELECT thread_id FROM sms WHERE address = ?),"
                    + " (SELECT IFNULL(MAX(thread_id), 0) + 1 FROM sms))", new String[]{row.getAsString("address")}));
        }
        return ContentUris.withAppendedId(Uri.parse("content://sms"), db.insertOrThrow("sms", null, row));
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        allMessages(uri);
        return db.update("sms", values, selection, selectionArgs);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        allMessages(uri);
        return db.delete("sms", selection, selectionArgs);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    // the app never changes messages; tests change them through content://sms/
    private static void allMessages(Uri uri) {
        if (folder(uri) != 0) throw new UnsupportedOperationException("Only content://sms/ is updated here: " + uri);
    }

    private static int folder(Uri uri) {
        List<String> path = uri.getPathSegments();
        int type = path.isEmpty() ? 0 : path.size() == 1 ? FOLDERS.indexOf(path.get(0)) : -1;
        if (type < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        return type;
    }
}
