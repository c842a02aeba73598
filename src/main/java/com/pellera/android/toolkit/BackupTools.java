package com.pellera.android.toolkit;

import kotlin.Unit;
import kotlin.collections.ArraysKt;
import kotlin.io.ByteStreamsKt;
import kotlin.io.CloseableKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.Charsets;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;

import com.pellera.android.api.contacts.ContactsTools;
import com.pellera.android.app.AccountInfoWithMeta;
import com.pellera.android.app.Preferences;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public final class BackupTools {
    public static final BackupTools INSTANCE = new BackupTools();

    private BackupTools() {

    }

    /**
     * This array is static, so it lives for the whole process. It is cleared at the start of each
     * backup, so a later backup in the same process does not contain vCards collected earlier.
     */
    private static String[] vCards = new String[]{};

    /**
     * Method which return single vCard String from Cursor when query is applied by vCard Uri
     *
     * @param context Context
     * @param cursor  Cursor
     * @return String
     */
    private static String getVCardString(final Context context, final Cursor cursor) throws IOException {
        final String lookupKey = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY));
        final Uri contactUri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
        // A null descriptor makes this method return "", and that empty string is then stored once
        // like any other vCard.
        final AssetFileDescriptor fd = context.getContentResolver().openAssetFileDescriptor(contactUri, "r");
        if (fd != null) {
            String vCardString;
            try {
                FileInputStream input = fd.createInputStream();
                // The whole vCard is read into memory and decoded as UTF-8.
                byte[] buf = ByteStreamsKt.readBytes(input);
                vCardString = new String(buf, Charsets.UTF_8);
            } catch (Throwable e) {
                try {
                    throw e;
                } finally {
                    // close the descriptor, keeping the original failure as the cause
                    CloseableKt.closeFinally(fd, e);
                }
            }
            CloseableKt.closeFinally(fd, null);
            return vCardString;
        }
        return "";
    }

    /**
     * Method which append all vCard Strings not yet present into Array Strings
     *
     * @param context Context
     * @param cursor  Cursor
     */
    private static void getVCards(Context context, Cursor cursor) throws IOException {
        // A null or empty cursor adds nothing. moveToFirst is needed because a fresh cursor sits
        // before the first row.
        if (cursor != null && cursor.getCount() > 0) {
            cursor.moveToFirst();
            for (int i = 0; i < cursor.getCount(); i++) {

                String vcardString = getVCardString(context, cursor);

                // Deduplication compares the full vCard text. Each check scans the array, and each
                // addition copies it, so cost grows with the square of the contact count.
                Boolean isContains = ArraysKt.contains(vCards, vcardString);

                if (!isContains) {
                    vCards = ArraysKt.plus(vCards, vcardString);
                }

                cursor.moveToNext();
            }
        }
    }


    /**
     * Method which save vCards into one file
     *
     * @param context Context
     * @param vCards  Array Strings
     */
    private static void saveContactsToVCard(final Context context, final String[] vCards) {
        final String vCardFileName = "Contacts_Backup_" + Tools.INSTANCE.formatDateForBackupName(System.currentTimeMillis()) + ".vcf";
        final File vCardDirectory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString());
        final File vCardFile = new File(vCardDirectory, vCardFileName);
        final FileOutputStream mFileOutputStream;

        try {
            // The file name carries a formatted timestamp, so each backup gets a new file unless
            // two runs format to the same name.
            mFileOutputStream = new FileOutputStream(vCardFile);

            Throwable cause = null;
            try {
                // vCards are written back to back with no separator added.
                for (String vcardString : vCards) {
                    byte[] bytes = vcardString.getBytes(Charsets.UTF_8);
                    mFileOutputStream.write(bytes);
                }
            } catch (Throwable e) {
                cause = e;
                throw e;
            } finally {
                CloseableKt.closeFinally(mFileOutputStream, cause);
            }
        } catch (Exception mException) {
            // A failed write is printed and thrown on, and the scan and the success log below are
            // skipped.
            mException.printStackTrace();
            throw new RuntimeException(mException);
        }
        // The scan registers the new file with the media store so it can be listed outside the
        // app.
        MediaScannerConnection.scanFile(context, new String[]{vCardFile.getPath()}, null, null);
        Log.i("PelleRa", "Local backup: " + vCardFile.getName() + " created!");
    }

    /**
     * Method which collects the vCards of the selected contacts of all non-empty accounts, page by page,
     * reports the progress and saves them into one backup file.
     *
     * @param context   Context
     * @param notifyRow progress callback receiving the processed and the total contacts count
     */

    public static final void createAndSaveContactBackup(final Context context, final Function2<? super Long, ? super Long, Unit> notifyRow) {
        vCards = new String[]{};
        Preferences prefs = new Preferences(context);
        AccountInfoWithMeta[] mAccountInfoWithMetas;

        try {
            mAccountInfoWithMetas = AccountsTools.INSTANCE.filterAccounts(AccountsTools.INSTANCE.getAccountList(prefs.getAccountListString()));
        } catch (Exception mException) {
            mException.printStackTrace();
            mAccountInfoWithMetas = null;
        }
        if (mAccountInfoWithMetas != null) {
            final int mAllContactsCount = ContactsTools.INSTANCE.getSelectedContactsCount(context);
            int mContactsCount = 0;
            try {
                for (AccountInfoWithMeta accountInfoWithMeta : mAccountInfoWithMetas) {
                    int mAccountItemsCount = accountInfoWithMeta.getItemsCount();
                    if (mAccountItemsCount != 0) {
                        Cursor mCursor;
                        final int mQueryLimit = 200;
                        // contacts are queried in pages of mQueryLimit
                        int mQuerysCount = (int) Math.ceil((double) mAllContactsCount / mQueryLimit);
                        if (mQuerysCount != 0) {
                            for (int mActualPage = 1, mOffsetPage = 0; mActualPage <= mQuerysCount; mActualPage++, mOffsetPage += mQueryLimit) {
                                mCursor = ContactsTools.INSTANCE.queryContactsWithLimitsAndOffsetToBackUp(context, accountInfoWithMeta, mOffsetPage, mQueryLimit);
                                try {
                                    getVCards(context, mCursor);
                                    mContactsCount += mCursor.getCount();
                                } finally {
                                    mCursor.close();
                                }
                                // Counts summed over several accounts can exceed the total, so
                                // reported progress is clamped to the total.
                                notifyRow.invoke(mContactsCount > mAllContactsCount ? (long) mAllContactsCount : (long) mContactsCount, (long) mAllContactsCount);
                            }
                        }
                    }
                }
                // Any exception before this point skips writing the file entirely.
                saveContactsToVCard(context, vCards);
            } catch (Exception mException) {
                Log.i(Tools.INSTANCE.getLOG_TAG(), "Local backup: Error occurred during contacts backup!");
                throw new RuntimeException(mException);
            }
        }
    }
}
