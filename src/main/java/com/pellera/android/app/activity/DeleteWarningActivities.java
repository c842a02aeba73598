/*
 * Groups the warning screens shown before a sync that would delete data. All of them use the
 * delete_warning layout, where continue starts a sync in a fixed direction through
 * startSyncNoCheck and cancel opens the main activity, and each screen then fills in its message
 * text. The device and server variants read a pimType extra. For contacts or SMS they replace the
 * continue action with a chain: depending on which sync types Preferences has enabled, it detects
 * deleted SMS or media files on the server, or else starts a normal two-way sync.
 */
package com.pellera.android.app.activity;

import kotlin.jvm.internal.Intrinsics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import com.pellera.android.AppResources;
import com.pellera.android.app.PimType;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.SyncWay;
import com.pellera.android.toolkit.AppTools;
import com.pellera.android.toolkit.NetTools;
import com.pellera.android.toolkit.SyncTools;

/**
 * Holds no state of its own, only the nested activity classes and a singleton instance.
 */
public final class DeleteWarningActivities {
    public static final DeleteWarningActivities INSTANCE = new DeleteWarningActivities();

    private DeleteWarningActivities() {
    }

    /**
     * Warns that media files will be deleted, building a sentence from the mediaFilesToDeleteCount
     * extra whose wording depends on the count and the locale.
     */
    public static final class DeleteMediaWarningActivity extends Activity {
        @Override
        @SuppressLint({"StringFormatMatches", "SourceLockedOrientationActivity"})
        protected void onCreate(Bundle savedInstanceState) {
            String strFour;
            String strThree;
            String strTwo;
            String strOne;
            String nounEnding;
            String upperEnding;
            String lowerEnding;
            String verb;
            super.onCreate(savedInstanceState);
            setContentView(AppResources.layout.delete_warning);
            ((Button) findViewById(AppResources.id.deleteWarning_continue_button)).setOnClickListener(view -> {
                // Continue always starts a two-way sync, whatever the count.
                SyncTools.INSTANCE.startSyncNoCheck(this, SyncWay.twoWay);
            });

            ((Button) findViewById(AppResources.id.deleteWarning_cancel_button)).setOnClickListener(view2 -> {
                startActivity(new Intent(this, Activities.INSTANCE.getMainActivity()));
            });
            // Without extras the message text is never set.
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // getInt returns 0 when the key is missing, so that case is handled the same as an
                // explicit count of zero.
                int mediaFilesCount = extras.getInt("mediaFilesToDeleteCount");
                // Only the exact locale string "cs_CZ" takes the Czech branch. For example, a
                // plain "cs" locale falls through to the English wording.
                String locale = AppTools.INSTANCE.getLocale(this).toString();
                if (Intrinsics.areEqual(locale, "cs_CZ")) {
                    // Czech word endings depend on the count
                    if (mediaFilesCount == 0) {
                        strFour = "o";
                    } else if (mediaFilesCount == 1 || 2 > mediaFilesCount || mediaFilesCount >= 5) {
                        strFour = "o";
                    } else {
                        strFour = "a";
                    }
                    if (mediaFilesCount == 0) {
                        strThree = "O";
                    } else if (mediaFilesCount == 1 || 2 > mediaFilesCount || mediaFilesCount >= 5) {
                        strThree = "O";
                    } else {
                        strThree = "A";
                    }
                    if (mediaFilesCount == 0) {
                        strTwo = "\u00ed";
                    } else if (mediaFilesCount == 1) {
                        strTwo = "um";
                    } else if (2 > mediaFilesCount || mediaFilesCount >= 5) {
                        strTwo = "\u00ed";
                    } else {
                        strTwo = "a";
                    }
                    lowerEnding = strFour;
                    upperEnding = strThree;
                    nounEnding = strTwo;
                    // Passes four format arguments. A zero count is shown as the
                    // deleteWarning_photos_count text instead of the digit "0".
                    strOne = getString(AppResources.string.deleteWarning_media, lowerEnding, upperEnding, mediaFilesCount == 0 ? getString(AppResources.string.deleteWarning_photos_count) : String.valueOf(mediaFilesCount), nounEnding);
                } else {
                    if (mediaFilesCount == 0) {
                        verb = "were";
                    } else {
                        // Only a count of exactly 1 gets "was", so both 0 and 2 get "were".
                        verb = mediaFilesCount == 1 ? "was" : "were";
                    }
                    if (mediaFilesCount == 0) {
                        // For zero, the count slot shows the deleteWarning_photos_count text and a
                        // third argument "s" is passed. Nonzero counts pass the number itself and
                        // no third argument.
                        strOne = getString(AppResources.string.deleteWarning_media, verb, getString(AppResources.string.deleteWarning_photos_count), "s");
                    } else {
                        strOne = getString(AppResources.string.deleteWarning_media, verb, String.valueOf(mediaFilesCount));
                    }
                }
                Intrinsics.checkNotNull(strOne);
                ((TextView) findViewById(AppResources.id.deleteWarning_text)).setText(strOne);
            }
        }
    }

    /**
     * Warns that contacts or SMS will be deleted on the device, choosing the message and the
     * continue action by the pimType extra.
     */
    public static final class DeleteWarningDeviceActivity extends Activity {
        @Override
        @SuppressLint("SourceLockedOrientationActivity")
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(AppResources.layout.delete_warning);
            ((Button) findViewById(AppResources.id.deleteWarning_continue_button)).setOnClickListener(view -> {
                // This default continue action stays only when extras are missing or pimType is
                // neither contact nor sms. The branches below replace it, because a view keeps a
                // single click listener.
                SyncTools.INSTANCE.startSyncNoCheck(this, SyncWay.twoWay);
            });

            ((Button) findViewById(AppResources.id.deleteWarning_cancel_button)).setOnClickListener(view2 -> {
                startActivity(new Intent(this, Activities.INSTANCE.getMainActivity()));
            });
            Preferences prefs = new Preferences(this);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Object pimType = extras.get("pimType");
                if (pimType == PimType.contact) {
                    ((Button) findViewById(AppResources.id.deleteWarning_continue_button)).setOnClickListener(view3 -> {
                        // Preferences are read when continue is pressed, not when the screen
                        // opens. The order is deleted SMS detection first, then deleted media
                        // detection, and a plain two-way sync only when neither SMS nor photo or
                        // video sync is enabled.
                        if (prefs.getSmsSyncEnabled()) {
                            NetTools.INSTANCE.detectDeletedSmsFromServer(this);
                        } else if (prefs.getPhotosSyncEnabled() || prefs.getVideosSyncEnabled()) {
                            NetTools.INSTANCE.detectDeletedMediaFilesFromServer(this);
                        } else {
                            SyncTools.INSTANCE.startSync(this, SyncWay.twoWay);
                        }
                    });
                    ((TextView) findViewById(AppResources.id.deleteWarning_text)).setText(getString(AppResources.string.deleteWarning_device, getString(AppResources.string.deleteWarning_item_contacts)));
                    return;
                }
                if (pimType == PimType.sms) {
                    ((Button) findViewById(AppResources.id.deleteWarning_continue_button)).setOnClickListener(view4 -> {
                        // The SMS step is left out here, so confirming an SMS warning moves on to
                        // media detection or straight to a two-way sync.
                        if (prefs.getPhotosSyncEnabled() || prefs.getVideosSyncEnabled()) {
                            NetTools.INSTANCE.detectDeletedMediaFilesFromServer(this);
                        } else {
                            SyncTools.INSTANCE.startSync(this, SyncWay.twoWay);
                        }
                    });
                    ((TextView) findViewById(AppResources.id.deleteWarning_text)).setText(getString(AppResources.string.deleteWarning_device, getString(AppResources.string.deleteWarning_item_sms)));
                }
            }
        }
    }

    /**
     * Warns before a client-to-server sync. The message names item types chosen from the
     * hasContacts and hasSms extras and from whether SMS sync is enabled.
     */
    public static final class DeleteWarningFromClientActivity extends Activity {
        @Override
        @SuppressLint("SourceLockedOrientationActivity")
        protected void onCreate(Bundle savedInstanceState) {
            String strText;
            String strAppend;
            super.onCreate(savedInstanceState);
            setContentView(AppResources.layout.delete_warning);
            ((Button) findViewById(AppResources.id.deleteWarning_continue_button)).setOnClickListener(view -> {
                // Continue starts a fromClient sync, unlike the two-way syncs of the other
                // warnings.
                SyncTools.INSTANCE.startSyncNoCheck(this, SyncWay.fromClient);
            });

            ((Button) findViewById(AppResources.id.deleteWarning_cancel_button)).setOnClickListener(view2 -> {
                startActivity(new Intent(this, Activities.INSTANCE.getMainActivity()));
            });
            Preferences prefs = new Preferences(this);

            // Used as is only when the intent has no extras; otherwise it is overwritten below.
            String itemsText = getString(AppResources.string.deleteWarning_contacts) + getString(AppResources.string.or) + getString(AppResources.string.deleteWarning_item_sms);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                // getBoolean returns false for a missing key, so absent flags count as having no
                // contacts or no SMS.
                boolean hasContacts = extras.getBoolean("hasContacts");
                boolean hasSms = extras.getBoolean("hasSms");

                // With SMS sync on, the flags select the text. Neither flag gives contacts plus
                // smsText, only hasSms gives contacts, only hasContacts gives the item_sms text,
                // and both flags give an empty string. With SMS sync off the text is always
                // contacts, whatever the flags.
                if (prefs.getSmsSyncEnabled()) {
                    if (!hasContacts && !hasSms) {
                        strText = getString(AppResources.string.deleteWarning_contacts) + " " + getString(AppResources.string.smsText);
                    } else if (!hasContacts && hasSms) {
                        strText = getString(AppResources.string.deleteWarning_contacts);
                        Intrinsics.checkNotNull(strText);
                    } else if (!hasContacts || hasSms) {
                        strText = "";
                        Intrinsics.checkNotNull(strText);
                    } else {
                        strText = getString(AppResources.string.deleteWarning_item_sms);
                        Intrinsics.checkNotNull(strText);
                    }
                    strAppend = strText;
                } else {
                    strAppend = getString(AppResources.string.deleteWarning_contacts);
                }
                itemsText = strAppend.toString();
            }
            ((TextView) findViewById(AppResources.id.deleteWarning_text)).setText(getString(AppResources.string.deleteWarning_fromClient, itemsText));
        }
    }

    /**
     * Warns before a server-to-client sync. The message always names contacts, and no extras are
     * read.
     */
    public static final class DeleteWarningFromServerActivity extends Activity {
        @Override
        @SuppressLint("SourceLockedOrientationActivity")
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(AppResources.layout.delete_warning);
            ((Button) findViewById(AppResources.id.deleteWarning_continue_button)).setOnClickListener(view -> {
                // Continue starts a fromServer sync directly.
                SyncTools.INSTANCE.startSyncNoCheck(this, SyncWay.fromServer);
            });

            ((Button) findViewById(AppResources.id.deleteWarning_cancel_button)).setOnClickListener(view2 -> {
                startActivity(new Intent(this, Activities.INSTANCE.getMainActivity()));
            });
            ((TextView) findViewById(AppResources.id.deleteWarning_text)).setText(getString(AppResources.string.deleteWarning_fromServer, getString(AppResources.string.deleteWarning_contacts)));
        }
    }

    /**
     * Works like DeleteWarningDeviceActivity, including the same continue chains. It differs only
     * in using the deleteWarning_server format string for the message.
     */
    public static final class DeleteWarningServerActivity extends Activity {
        @Override
        @SuppressLint("SourceLockedOrientationActivity")
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(AppResources.layout.delete_warning);
            ((Button) findViewById(AppResources.id.deleteWarning_continue_button)).setOnClickListener(view -> {
                SyncTools.INSTANCE.startSyncNoCheck(this, SyncWay.twoWay);
            });

            ((Button) findViewById(AppResources.id.deleteWarning_cancel_button)).setOnClickListener(view2 -> {
                startActivity(new Intent(this, Activities.INSTANCE.getMainActivity()));
            });
            Preferences prefs = new Preferences(this);
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                Object pimType = extras.get("pimType");
                if (pimType == PimType.contact) {
                    ((Button) findViewById(AppResources.id.deleteWarning_continue_button)).setOnClickListener(view3 -> {
                        // Same order as the device variant: deleted SMS detection, then deleted
                        // media detection, then a plain two-way sync, each checked against
                        // Preferences at click time.
                        if (prefs.getSmsSyncEnabled()) {
                            NetTools.INSTANCE.detectDeletedSmsFromServer(this);
                        } else if (prefs.getPhotosSyncEnabled() || prefs.getVideosSyncEnabled()) {
                            NetTools.INSTANCE.detectDeletedMediaFilesFromServer(this);
                        } else {
                            SyncTools.INSTANCE.startSync(this, SyncWay.twoWay);
                        }
                    });
                    ((TextView) findViewById(AppResources.id.deleteWarning_text)).setText(getString(AppResources.string.deleteWarning_server, getString(AppResources.string.deleteWarning_item_contacts)));
                    return;
                }
                if (pimType == PimType.sms) {
                    ((Button) findViewById(AppResources.id.deleteWarning_continue_button)).setOnClickListener(view4 -> {
                        // SMS detection is not repeated here, so a confirmed SMS warning goes on
                        // to media detection when photo or video sync is enabled.
                        if (prefs.getPhotosSyncEnabled() || prefs.getVideosSyncEnabled()) {
                            NetTools.INSTANCE.detectDeletedMediaFilesFromServer(this);
                        } else {
                            SyncTools.INSTANCE.startSync(this, SyncWay.twoWay);
                        }
                    });
                    ((TextView) findViewById(AppResources.id.deleteWarning_text)).setText(getString(AppResources.string.deleteWarning_server, getString(AppResources.string.deleteWarning_item_sms)));
                }
            }
        }
    }
}
