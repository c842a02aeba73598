package com.pellera.android.app;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Environment;
import android.provider.ContactsContract;
import android.util.Log;

import com.pellera.android.api.contacts.ContactsTools;
import com.pellera.android.toolkit.AccountsTools;
import com.pellera.android.toolkit.Tools;

import kotlin.Unit;

import kotlin.collections.ArraysKt;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;

import kotlin.io.ByteStreamsKt;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.Charsets;

/**
 * Local backup of the contacts on the device into one *.vcf file in the public Documents directory.
 */
public final class BackupTools {
    /**
     * Holds distinct vCards collected during one backup. It is reset at the start of each
     * backup.
     */
    private static String[] vCards = new String[0];

    public static final BackupTools INSTANCE = new BackupTools();

    /**
     * Create vCard (String) of the contact the passed Cursor currently points to.
     *
     * @param context        the context of the app
     * @param contactsCursor to convert from to the vCard
     * @return vCard (String) for the contact from Cursor, or an empty String if it cannot be opened
     */
    private String getVCardString(Context context, Cursor contactsCursor) throws IOException {
        // The lookup key of the current row selects that contact's vCard export URI.
        int lookupIndex = contactsCursor.getColumnIndex(ContactsContract.Contacts.LOOKUP_KEY);
        String lookupKey = contactsCursor.getString(lookupIndex);
        Uri uri = Uri.withAppendedPath(ContactsContract.Contacts.CONTENT_VCARD_URI, lookupKey);
        String vCard = "";
        // A null descriptor leaves the empty string, which the caller adds at most once like any
        // other vCard.
        AssetFileDescriptor assetFD = context.getContentResolver().openAssetFileDescriptor(uri, "r");
        if (assetFD != null) {
            try (AssetFileDescriptor descriptor = assetFD) {
                FileInputStream in = descriptor.createInputStream();
                Intrinsics.checkNotNull(in);
                byte[] buf = ByteStreamsKt.readBytes(in);
                vCard = new String(buf, Charsets.UTF_8);
                in.close();
            }
        }
        return vCard;
    }

    /**
     * Read vCards of all contacts in the Cursor containing contacts from system phone book.
     * Each vCard not yet present is added to the String array, where all vCards are placed.
     *
     * @param context        the context of the app
     * @param contactsCursor Cursor with the contacts
     */
    private void getVCards(Context context, Cursor contactsCursor) throws IOException {
        String vCardStr;
        if (contactsCursor != null && contactsCursor.getCount() > 0) {
            contactsCursor.moveToFirst();
            for (int i = 0, j = contactsCursor.getCount(); i < j; i++) {
                vCardStr = getVCardString(context, contactsCursor);
                // Linear search over all collected vCards per contact, so n contacts cost about n²
                // comparisons. Identical vCards from different accounts are written once.
                if (!ArraysKt.contains(vCards, vCardStr))
                    vCards = (String[]) ArraysKt.plus(vCards, vCardStr);
                contactsCursor.moveToNext();
            }
        }
    }

    /**
     * Save String array containing all contacts from backup to vCard into one .vcf file. Each contact is listed
     * in one String array item (saved as ByteArray)
     *
     * @param context       The context of the app
     * @param allVCardsDump the vCards to write
     */
    private void saveContactsToVCard(Context context, String[] allVCardsDump) {
        // The timestamp in the name keeps backups made at different times in separate files.
        String backupFileNameSuffix = Tools.INSTANCE.formatDateForBackupName(System.currentTimeMillis());
        String fileName = "Contacts_Backup_" + backupFileNameSuffix + ".vcf";
        File documentsDir = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOCUMENTS).toString());
        File backupFile = new File(documentsDir, fileName);
        try {
            try (FileOutputStream fout = new FileOutputStream(backupFile)) {
                for (String vCard : allVCardsDump) {
                    byte[] byteArray = vCard.getBytes(Charsets.UTF_8);
                    Intrinsics.checkNotNullExpressionValue(byteArray, "getBytes(...)");
                    fout.write(byteArray);
                }
            }
        } catch (Exception e) {
            // A write failure removes the partial file and is passed on, so no scan runs.
            e.printStackTrace();
            backupFile.delete();
            throw new RuntimeException(e);
        }
        // Scanning registers the file with the media store so other apps can see it.
        MediaScannerConnection.scanFile(context, new String[]{backupFile.getPath()}, null, null);
    }

    /**
     * Reads the contacts of the selected accounts from the device, converts them to vCards
     * and saves them into one vcf file.
     *
     * @param context   Android Context of the application required for access to application data.
     * @param notifyRow receives the progress as (processed contacts, selected contacts)
     */
    public final void createAndSaveContactBackup(Context context, Function2<? super Long, ? super Long, Unit> notifyRow) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(notifyRow, "notifyRow");
        final Preferences prefs = new Preferences(context);
        // Get AccountInfoWithMeta from the accountListString
        AccountInfoWithMeta[] accListArray;
        try {
            AccountsTools accountTools = AccountsTools.INSTANCE;
            String accountListString = prefs.getAccountListString();
            ArrayList<AccountInfoWithMeta> accList = accountTools.getAccountList(accountListString);
            accListArray = accountTools.filterAccounts(accList);
        } catch (Exception ex) {
            ex.printStackTrace();
            // An unreadable account list means no backup file and no progress callback.
            accListArray = null;
        }
        if (accListArray != null) {
            vCards = new String[0];
            ContactsTools contactsTools = ContactsTools.INSTANCE;
            // this is needed for updating progress bar
            int contactsSelected = contactsTools.getSelectedContactsCount(context);
            int totalCount = 0;
            Cursor contactsCursor;
            try {
                for (AccountInfoWithMeta accountInfo : accListArray) {
                    if (accountInfo.getItemsCount() == 0) {
                        continue;
                    }
                    // get the contacts by small chunks
                    int stepsNumber = (int) Math.ceil((double) contactsSelected / 200);
                    // With zero selected contacts every account is skipped, but
                    // saveContactsToVCard still writes whatever vCards is already holding.
                    if ((stepsNumber == 0) || (stepsNumber < 1)) continue;
                    for (int step = 1, offset = 0; ; step++) {
                        // parse the Cursor contactsCursor to String array
                        contactsCursor = contactsTools.queryContactsWithLimitsAndOffsetToBackUp(context, accountInfo, offset, 200);
                        try {
                            getVCards(context, contactsCursor);
                            // A null cursor passes getVCards but throws here, aborting the backup
                            // before any file is written.
                            totalCount += contactsCursor.getCount();
                        } finally {
                            if (contactsCursor != null) contactsCursor.close();
                        }
                        offset += 200;
                        // Clamped so the reported progress never exceeds the selected total when
                        // the queries return more rows.
                        long showedProgress = ((totalCount > contactsSelected) ? (long) contactsSelected : (long) totalCount);
                        notifyRow.invoke(showedProgress, (long) contactsSelected);
                        if (step == stepsNumber) {
                            break;
                        }
                    }
                }
                // The file is written once, after all accounts. Any exception before this point
                // means no file.
                saveContactsToVCard(context, vCards);
            } catch (Exception ex) {
                Log.i(Tools.INSTANCE.getLOG_TAG(), "Local backup: Error occurred during contacts backup!");
            }
        }
    }

    private BackupTools() {
    }
}
