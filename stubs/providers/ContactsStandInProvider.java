/*
 * Stands in for the phone's contacts provider (authority com.android.contacts, ContactsContract), which
 * Robolectric does not have. In-memory SQLite with the tables, columns and URIs the app uses: raw_contacts
 * (accounts, version, deleted flag), data (rows by raw_contact_id and mimetype, batched writes with back
 * references), data/phones, phone_lookup/<number> and contacts/as_vcard/<lookup> for the vCard backup.
 * Every raw contact is its own aggregate: contact_id and lookup key are the raw contact's _id.
 * Photos are kept as the data15 blob (photo_uri stays null, so the app reads the blob).
 */
package providers;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.ContactsContract;
import android.telephony.PhoneNumberUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class ContactsStandInProvider extends ContentProvider {
    // name parts, else company, else first phone number, as the phone builds a display name
    private static final String DISPLAY_NAME = "COALESCE("
            + "(SELECT NULLIF(TRIM(IFNULL(n.data4 || ' ', '') || IFNULL(n.data2 || ' ', '') || IFNULL(n.data5 || ' ', '')"
            + " || IFNULL(n.data3 || ' ', '') || IFNULL(n.data6, '')), '') FROM data n"
            + " WHERE n.raw_contact_id = r._id AND n.mimetype = 'vnd.android.cursor.item/name'),"
            + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = 'vnd.android.cursor.item/organization'),"
            + " (SELECT n.data1 FROM data n WHERE n.raw_contact_id = r._id AND n.mimetype = 'vnd.android.cursor.item/phone_v2'))";
    /**
     * Phone types with no entry in this table are written as VOICE in this stub, whereas the
     * phone's vCard export names more of them with their own TEL types.
     */
    private static final String[] TEL_TYPES = {"VOICE", "HOME", "CELL", "WORK", "WORK,FAX", "HOME,FAX", "PAGER", "VOICE"};

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_name TEXT, account_type TEXT, data_set TEXT, version INTEGER NOT NULL DEFAULT 1,"
                + " deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0, sourceid TEXT,"
                + " sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT)");
        db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0,"
                + " data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT,"
                + " data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 BLOB)");
        db.execSQL("CREATE VIEW view_data AS SELECT d.*, r.contact_id AS contact_id, CAST(r.contact_id AS TEXT) AS lookup,"
                + " r.account_name AS account_name, r.account_type AS account_type, r.deleted AS deleted,"
                + " NULL AS photo_uri, " + DISPLAY_NAME + " AS display_name"
                + " FROM data d JOIN raw_contacts r ON r._id = d.raw_contact_id");
        db.execSQL("CREATE VIEW phones AS SELECT * FROM view_data"
                + " WHERE mimetype = 'vnd.android.cursor.item/phone_v2' AND deleted = 0");
        return true;
    }

    // ends the in-memory database (tests register fresh providers for each test)
    @Override
    public void shutdown() {
        db.close();
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        List<String> path = uri.getPathSegments();
        switch (path.get(0)) {
            case "raw_contacts":
                return db.query("raw_contacts", projection, selection, selectionArgs, null, null, sortOrder);
            case "data":
                String view = path.size() > 1 && path.get(1).equals("phones") ? "phones" : "view_data";
                return db.query(view, projection, selection, selectionArgs, null, null, sortOrder);
            case "phone_lookup":
                return phoneLookup(uri.getLastPathSegment(), projection);
            default:
                // Other paths, such as contacts or raw_contacts/<id>/data, throw here, while the
                // phone's contacts provider answers them.
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (uri.getPathSegments().get(0)) {
            case "raw_contacts": {
                long id = db.insertOrThrow("raw_contacts", null, values);
                db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = ?", new Object[]{id});
                return ContentUris.withAppendedId(ContactsContract.RawContacts.CONTENT_URI, id);
            }
            case "data": {
                long id = db.insertOrThrow("data", null, values);
                touch(values.getAsString("raw_contact_id"));
                return ContentUris.withAppendedId(ContactsContract.Data.CONTENT_URI, id);
            }
            default:
                throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        String table = uri.getPathSegments().get(0);
        List<String> rawIds = ids(table, selection, selectionArgs);
        int count = db.update(table, values, selection, selectionArgs);
        for (String rawId : rawIds) touch(rawId);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String table = uri.getPathSegments().get(0);
        List<String> rawIds = ids(table, selection, selectionArgs);
        if (table.equals("data")) {
            int count = db.delete("data", selection, selectionArgs);
            for (String rawId : rawIds) touch(rawId);
            return count;
        }
        // as on the phone: a contact of an account is only flagged deleted until its account's sync
        // adapter removes it; a contact without an account, or a sync adapter's delete, goes at once
        boolean syncAdapter = uri.getBooleanQueryParameter(ContactsContract.CALLER_IS_SYNCADAPTER, false);
        for (String rawId : rawIds) {
            if (syncAdapter || isLocal(rawId)) {
                db.delete("data", "raw_contact_id = ?", new String[]{rawId});
                db.delete("raw_contacts", "_id = ?", new String[]{rawId});
            } else {
                db.execSQL("UPDATE raw_contacts SET deleted = 1, version = version + 1 WHERE _id = ?", new Object[]{rawId});
            }
        }
        return rawIds.size();
    }

    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations) throws OperationApplicationException {
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    @Override
    public String getType(Uri uri) {
        // This stub gives null for every URI; the phone's contacts provider returns a MIME type,
        // such as RawContacts.CONTENT_TYPE, for the URIs it knows.
        return null;
    }

    // Contacts.CONTENT_VCARD_URI/<lookup>: the contact as a vCard file
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        String lookup = uri.getLastPathSegment();
        File file = new File(getContext().getCacheDir(), "contact-" + lookup + ".vcf");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(vCard(lookup).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new FileNotFoundException(e.toString());
        }
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
    }

    // the raw contacts the rows of a table's selection belong to
    private List<String> ids(String table, String selection, String[] selectionArgs) {
        List<String> ids = new ArrayList<>();
        String column = table.equals("data") ? "raw_contact_id" : "_id";
        try (Cursor c = db.query(table, new String[]{column}, selection, selectionArgs, null, null, null)) {
            while (c.moveToNext()) if (!ids.contains(c.getString(0))) ids.add(c.getString(0));
        }
        return ids;
    }

    // any change to a raw contact or its data raises its version
    private void touch(String rawId) {
        db.execSQL("UPDATE raw_contacts SET version = version + 1 WHERE _id = ?", new Object[]{rawId});
    }

    private boolean isLocal(String rawId) {
        try (Cursor c = db.rawQuery("SELECT 1 FROM raw_contacts WHERE _id = ? AND IFNULL(account_name, '') = ''", new String[]{rawId})) {
            return c.moveToFirst();
        }
    }

    private Cursor phoneLookup(String number, String[] projection) {
        MatrixCursor out = new MatrixCursor(projection != null ? projection : new String[]{"_id", "lookup", "display_name", "number"});
        List<String> seen = new ArrayList<>();
        String country = Locale.getDefault().getCountry().toLowerCase(Locale.ROOT);
        try (Cursor c = db.query("phones", new String[]{"contact_id", "lookup", "display_name", "data1"},
                "data1 IS NOT NULL", null, null, null, "_id")) {
            while (c.moveToNext()) {
                if (seen.contains(c.getString(0)) || !PhoneNumberUtils.areSamePhoneNumber(number, c.getString(3), country)) continue;
                seen.add(c.getString(0));
                // Only these four columns are filled; any other requested column, such as type,
                // label or photo_uri, stays null here, while the phone's PhoneLookup fills them.
                out.newRow().add("_id", c.getLong(0)).add("lookup", c.getString(1))
                        .add("display_name", c.getString(2)).add("number", c.getString(3));
            }
        }
        return out;
    }

    private String vCard(String lookup) {
        StringBuilder card = new StringBuilder("BEGIN:VCARD\r\nVERSION:3.0\r\n");
        try (Cursor c = db.query("view_data", null, "lookup = ? AND deleted = 0", new String[]{lookup}, null, null, "_id")) {
            while (c.moveToNext()) {
                if (c.isFirst() && text(c, "display_name") != null) line(card, "FN", text(c, "display_name"));
                switch (text(c, "mimetype")) {
                    case "vnd.android.cursor.item/name":
                        line(card, "N", text(c, "data3"), text(c, "data2"), text(c, "data5"), text(c, "data4"), text(c, "data6"));
                        break;
                    case "vnd.android.cursor.item/nickname": line(card, "NICKNAME", text(c, "data1")); break;
                    case "vnd.android.cursor.item/phone_v2": {
                        int type = c.getInt(c.getColumnIndexOrThrow("data2"));
                        line(card, "TEL;TYPE=" + TEL_TYPES[type > 0 && type < TEL_TYPES.length ? type : 0], text(c, "data1"));
                        break;
                    }
                    case "vnd.android.cursor.item/email_v2": line(card, "EMAIL", text(c, "data1")); break;
                    case "vnd.android.cursor.item/postal-address_v2":
                        line(card, "ADR", text(c, "data5"), text(c, "data6"), text(c, "data4"), text(c, "data7"),
                                text(c, "data8"), text(c, "data9"), text(c, "data10"));
                        break;
                    case "vnd.android.cursor.item/organization":
                        line(card, "ORG", text(c, "data1"), text(c, "data5"));
                        if (text(c, "data4") != null) line(card, "TITLE", text(c, "data4"));
                        break;
                    case "vnd.android.cursor.item/website": line(card, "URL", text(c, "data1")); break;
                    case "vnd.android.cursor.item/note": line(card, "NOTE", text(c, "data1")); break;
                    case "vnd.android.cursor.item/contact_event":
                        if ("3".equals(text(c, "data2"))) line(card, "BDAY", text(c, "data1"));
                        break;
                    // Rows of any other mimetype, photos among them, are left out of the card
                    // here, whereas the phone's vCard export also writes photos and further kinds
                    // of data.
                    default:
                        break;
                }
            }
        }
        return card.append("END:VCARD\r\n").toString();
    }

    private static void line(StringBuilder card, String name, String... values) {
        card.append(name).append(':');
        for (int i = 0; i < values.length; i++) {
            if (i > 0) card.append(';');
            if (values[i] != null) card.append(values[i].replace("\\", "\\\\").replace(";", "\\;")
                    .replace(",", "\\,").replace("\n", "\\n"));
        }
        card.append("\r\n");
    }

    private static String text(Cursor c, String column) {
        return c.getString(c.getColumnIndexOrThrow(column));
    }
}
