/*
 * Seeds the phone's system content providers for Robolectric tests. install registers four
 * provider classes under the contacts, call log, "sms" and media store authorities, and grants the
 * app its contacts, call log, SMS and media permissions. Every add method writes through the
 * application's ContentResolver, so it reaches whichever providers the latest install registered,
 * and install has to run first. Rows are written as the phone's own apps would write them: a
 * batched raw contact with name and phone data, an SMS in a folder, a call log entry, or a media
 * row whose file bytes are then streamed to the returned URI.
 */
package com.pellera.android;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.net.Uri;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;
import android.provider.MediaStore;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import providers.CallLogStandInProvider;
import providers.ContactsStandInProvider;
import providers.MediaStoreStandInProvider;
import providers.SmsStandInProvider;

/**
 * The phone's own data for tests: the stand-in providers of stubs/providers registered under the system
 * authorities, the app's data permissions granted, and rows put in as the phone's own apps would.
 */
public final class PhoneData {
    // the previous test's providers, shut down when the next test installs its own
    private static final List<ContentProvider> installed = new ArrayList<>();

    /**
     * Holds static helpers only, so it is never instantiated.
     */
    private PhoneData() {
    }

    /**
     * Called once per test: the provider list is static and outlives each test's application, so
     * it is how one test's providers get shut down by the next.
     */
    public static void install() {
        // Shutting down and clearing first keeps the list at exactly the four providers of the
        // current test, however often install runs.
        installed.forEach(ContentProvider::shutdown);
        installed.clear();
        installed.add(Robolectric.setupContentProvider(ContactsStandInProvider.class, ContactsContract.AUTHORITY));
        installed.add(Robolectric.setupContentProvider(CallLogStandInProvider.class, CallLog.AUTHORITY));
        installed.add(Robolectric.setupContentProvider(SmsStandInProvider.class, "sms"));
        installed.add(Robolectric.setupContentProvider(MediaStoreStandInProvider.class, MediaStore.AUTHORITY));
        // The grant goes to the current test's application, so each test has to call install again
        // to get it.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS, Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.READ_CALL_LOG, Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_SMS, Manifest.permission.RECEIVE_SMS,
                Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /** A contact "Given Family" with a mobile number; null account name and type keep it on the phone only. */
    public static long addContact(String name, String phone, String accountName, String accountType) throws Exception {
        // The name splits on its first space only, so "Mary Ann Lee" gives given name "Mary" and
        // family name "Ann Lee", and a one-word name leaves the family name null.
        String[] names = name.split(" ", 2);
        ArrayList<ContentProviderOperation> ops = new ArrayList<>();
        // Operation 0 creates the raw contact, and its account name and type may both be null.
        ops.add(ContentProviderOperation.newInsert(RawContacts.CONTENT_URI)
                .withValue(RawContacts.ACCOUNT_NAME, accountName).withValue(RawContacts.ACCOUNT_TYPE, accountType).build());
        // The back reference to operation 0 fills RAW_CONTACT_ID with the id the first insert
        // produced, so both data rows attach to the new raw contact in the same batch.
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, StructuredName.CONTENT_ITEM_TYPE).withValue(Data.IS_PRIMARY, 1)
                .withValue(StructuredName.GIVEN_NAME, names[0])
                .withValue(StructuredName.FAMILY_NAME, names.length > 1 ? names[1] : null).build());
        ops.add(ContentProviderOperation.newInsert(Data.CONTENT_URI).withValueBackReference(Data.RAW_CONTACT_ID, 0)
                .withValue(Data.MIMETYPE, Phone.CONTENT_ITEM_TYPE).withValue(Phone.NUMBER, phone)
                .withValue(Phone.TYPE, Phone.TYPE_MOBILE).build());
        // Result 0 is the RawContacts insert, so the returned id is the raw contact's id, taken
        // from the last path segment of its URI.
        return ContentUris.parseId(resolver().applyBatch(ContactsContract.AUTHORITY, ops)[0].uri);
    }

    /** A message in a folder of content://sms/ ("inbox", "sent", ...). */
    public static long addSms(String folder, String address, String body, long date) {
        ContentValues values = new ContentValues();
        values.put("address", address);
        values.put("body", body);
        values.put("date", date);
        return ContentUris.parseId(resolver().insert(Uri.parse("content://sms/" + folder), values));
    }

    /** A call of a CallLog.Calls type (INCOMING_TYPE, OUTGOING_TYPE, MISSED_TYPE, ...). */
    public static long addCall(String number, int type, long date, long durationSeconds) {
        ContentValues values = new ContentValues();
        values.put(CallLog.Calls.NUMBER, number);
        values.put(CallLog.Calls.TYPE, type);
        values.put(CallLog.Calls.DATE, date);
        values.put(CallLog.Calls.DURATION, durationSeconds);
        // The duration is stored as given, in seconds, and the id comes from the new call log
        // row's URI.
        return ContentUris.parseId(resolver().insert(CallLog.Calls.CONTENT_URI, values));
    }

    /** A photo file in a folder of the shared storage, e.g. addImage("DCIM/Camera", "a.jpg", bytes). */
    public static Uri addImage(String folder, String name, byte[] bytes) throws Exception {
        return addMedia(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, folder, name, "image/jpeg", bytes);
    }

    /** A video file in a folder of the shared storage, e.g. addVideo("DCIM/Camera", "v.mp4", bytes). */
    public static Uri addVideo(String folder, String name, byte[] bytes) throws Exception {
        return addMedia(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, folder, name, "video/mp4", bytes);
    }

    /**
     * Inserts the media row first and then writes the file through the URI the insert returned, so
     * the row exists before its content does.
     */
    private static Uri addMedia(Uri collection, String folder, String name, String mimeType, byte[] bytes) throws Exception {
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
        values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        Uri item = resolver().insert(collection, values);
        // try-with-resources closes the stream after the write, including when the write throws.
        try (OutputStream out = resolver().openOutputStream(item)) {
            out.write(bytes);
        }
        return item;
    }

    /**
     * Fetched again on each call, so it always follows the application Robolectric currently
     * holds.
     */
    private static ContentResolver resolver() {
        return RuntimeEnvironment.getApplication().getContentResolver();
    }
}
