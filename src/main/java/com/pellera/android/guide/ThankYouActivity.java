/*
 * Final guide screen. It shows item counts and offers sync actions. onCreate sets the can-sync
 * flag in Preferences, obtains a TileViewModel, registers a callback for its info table data and
 * then requests that data. Each result is drawn by showInfoTable and marks the activity result as
 * OK. The screen then fills sync containers through setSyncButtonContainer. A registered user gets
 * only the backup container (SyncWay.fromClient). Anyone else also gets the sync container
 * (twoWaySlow) and the restore container (fromServer). Every formatted text takes one argument,
 * which holds the SMS label when SMS sync is on. The prefs field is shared by onCreate,
 * showInfoTable and the Up/home handler, which clears the can-sync flag again and returns to the
 * calls or media step.
 */
package com.pellera.android.guide;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TableLayout;
import android.widget.TextView;

import androidx.appcompat.app.d_2;
import androidx.lifecycle.q_2;
import androidx.lifecycle.r_2;

import com.pellera.android.R_2;
import com.pellera.android.app.CountInfo;
import com.pellera.android.app.InfoTableData;
import com.pellera.android.app.InfoTableDataResult;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.SyncWay;
import com.pellera.android.app.activity.Activities;
import com.pellera.android.toolkit.AccountsTools;
import com.pellera.android.toolkit.SyncTools;
import com.pellera.android.toolkit.Tools;
import com.pellera.android.ui.TileViewModel;
import com.pellera.android.ui.TileViewModelFactory;

import java.util.Arrays;

import s2.k_2;

public final class ThankYouActivity extends d_2 {
    /**
     * Created in onCreate and read by showInfoTable and onOptionsItemSelected; setPrefs can swap
     * it from outside.
     */
    private Preferences prefs;

    /**
     * Fills one sync container: its label, text and tip views, the button caption, and the message
     * view inside message_box. The button then starts a sync with the given SyncWay. The container
     * is made visible only at the end, so in this code only containers passed here are shown.
     */
    private final void setSyncButtonContainer(
        View container,
        String buttonText,
        String labelText,
        String text,
        String message,
        String tip,
        SyncWay syncWay) {
        TextView label = (TextView) container.findViewById(R_2.id.label);
        TextView textView = (TextView) container.findViewById(R_2.id.text);
        TextView tipText = (TextView) container.findViewById(R_2.id.tip);
        label.setText(labelText);
        textView.setText(text);
        tipText.setText(tip);
        Button button = (Button) container.findViewById(R_2.id.button);
        button.setText(buttonText);
        // syncWay is captured per container, so each container's button starts its own kind of
        // sync even though they all share this method.
        button.setOnClickListener(v -> SyncTools.INSTANCE.startSync(this, syncWay));
        LinearLayout messageBox = (LinearLayout) container.findViewById(R_2.id.message_box);
        TextView messageView = (TextView) messageBox.findViewById(R_2.id.message);
        messageView.setText(message);
        container.setVisibility(View.VISIBLE);
    }

    /**
     * Draws client and server counts into the info table. A null data object hides the whole
     * table. Otherwise the contacts row is always filled, and the other rows depend on the sync
     * settings in prefs.
     */
    private final void showInfoTable(InfoTableData infoTableData) {
        TableLayout infoTable = (TableLayout) findViewById(R_2.id.info_table);
        if (infoTableData != null) {
            TextView contactsClient = (TextView) infoTable.findViewById(R_2.id.client_contacts);
            TextView smsClient = (TextView) infoTable.findViewById(R_2.id.client_sms);
            TextView callsClient = (TextView) infoTable.findViewById(R_2.id.client_calls);
            TextView mediaClient = (TextView) infoTable.findViewById(R_2.id.client_media);
            TextView contactsServer = (TextView) infoTable.findViewById(R_2.id.server_contacts);
            TextView smsServer = (TextView) infoTable.findViewById(R_2.id.server_sms);
            TextView callsServer = (TextView) infoTable.findViewById(R_2.id.server_calls);
            TextView mediaServer = (TextView) infoTable.findViewById(R_2.id.server_media);
            CountInfo contacts = infoTableData.getContacts();
            // When the data has no contacts count, null is passed to setText instead of a value.
            contactsClient.setText(contacts != null ? contacts.getClient() : null);
            contacts = infoTableData.getContacts();
            contactsServer.setText(contacts != null ? contacts.getServer() : null);
            Preferences prefs = this.prefs;
            k_2.b(prefs);
            // A disabled SMS sync hides the SMS icon and both SMS cells instead of leaving them
            // empty.
            if (prefs.getSmsSyncEnabled()) {
                CountInfo sms = infoTableData.getSms();
                smsClient.setText(sms != null ? sms.getClient() : null);
                sms = infoTableData.getSms();
                smsServer.setText(sms != null ? sms.getServer() : null);
            } else {
                ImageView smsIcon = (ImageView) infoTable.findViewById(R_2.id.icon_sms);
                smsIcon.setVisibility(View.GONE);
                smsClient.setVisibility(View.GONE);
                smsServer.setVisibility(View.GONE);
            }
            Preferences p2 = this.prefs;
            k_2.b(p2);
            // The calls row follows the same rule as SMS, but it is keyed on the call log sync
            // setting.
            if (p2.getCallLogSyncEnabled()) {
                CountInfo calls = infoTableData.getPhonecalls();
                callsClient.setText(calls != null ? calls.getClient() : null);
                calls = infoTableData.getPhonecalls();
                callsServer.setText(calls != null ? calls.getServer() : null);
            } else {
                ImageView callIcon = (ImageView) infoTable.findViewById(R_2.id.icon_calls);
                callIcon.setVisibility(View.GONE);
                callsClient.setVisibility(View.GONE);
                callsServer.setVisibility(View.GONE);
            }
            Preferences p3 = this.prefs;
            k_2.b(p3);
            // The media row is hidden only when both photos and videos sync are off. For example,
            // photos off and videos on still reaches the media branch below and shows the media
            // counts.
            if (!p3.getPhotosSyncEnabled()) {
                Preferences prefs4 = this.prefs;
                k_2.b(prefs4);
                if (!prefs4.getVideosSyncEnabled()) {
                    ImageView mediaIcon = (ImageView) infoTable.findViewById(R_2.id.icon_media);
                    mediaIcon.setVisibility(View.GONE);
                    mediaClient.setVisibility(View.GONE);
                    mediaServer.setVisibility(View.GONE);
                    // The table is made visible before the early return, so both the hidden-media
                    // path and the normal path end with the table shown.
                    infoTable.setVisibility(View.VISIBLE);
                    return;
                }
            }
            CountInfo media = infoTableData.getMedia();
            mediaClient.setText(media != null ? media.getClient() : null);
            media = infoTableData.getMedia();
            mediaServer.setText(media != null ? media.getServer() : null);
            infoTable.setVisibility(View.VISIBLE);
        } else {
            infoTable.setVisibility(View.GONE);
        }
    }

    public final Preferences getPrefs() {
        return this.prefs;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R_2.layout.guide_thanks);
        this.prefs = new Preferences(this);
        k_2.b(this.prefs);
        // Entering this screen turns the can-sync flag on; the Up/home handler turns it off again
        // when the user leaves backwards.
        this.prefs.setCanSyncFlag(true);
        q_2 viewModelHolder = new r_2(this, new TileViewModelFactory()).a(TileViewModel.class);
        k_2.d(viewModelHolder, "get(...)");
        // This single view model both receives the info table results through the callback below
        // and gets the data request further down.
        TileViewModel tileViewModel= (TileViewModel) viewModelHolder;
        // The callback is registered with this activity before the getInfoTableData(this, prefs)
        // request is made.
        tileViewModel.getInfoTableData().h(
            this,
            result -> {
                InfoTableDataResult infoTableDataResult = (InfoTableDataResult) result;
                // A null result is ignored entirely and leaves the activity result unset.
                if (infoTableDataResult == null) {
                    return;
                }
                // A result without success data skips the table but still sets the activity
                // result.
                if (infoTableDataResult.getSuccess() != null) {
                    this.showInfoTable(infoTableDataResult.getSuccess());
                }

                // -1 is the value of Activity.RESULT_OK.
                this.setResult(-1);
            });
        Preferences prefs = this.prefs;
        k_2.b(prefs);
        tileViewModel.getInfoTableData(this, prefs);
        // With SMS sync on, this becomes a space followed by the SMS label; otherwise it stays
        // empty. Every template below receives it as its only format argument, so SMS is mentioned
        // only when it will be synced.
        String smsFlag = "";
        Preferences preferences = this.prefs;
        k_2.b(preferences);
        if (preferences.getSmsSyncEnabled()) {
            smsFlag = " " + this.getString(R_2.string.smsText);
        }

        View container;
        String tip;
        Preferences preferences3 = this.prefs;
        k_2.b(preferences3);
        // A registered user gets only the backup container. Everyone else gets the sync, backup
        // and restore containers in the else branch.
        if (preferences3.isCurrentlyRegistered()) {
            container = this.findViewById(R_2.id.backup_container);
            k_2.d(container, "findViewById(...)");
            String template = this.getString(R_2.string.navBar_oneWaySyncFromClient);
            k_2.d(template, "getString(...)");
            Object[] objArray1 = new Object[]{smsFlag};
            // Arrays.copyOf hands String.format a copy of the one-element argument array, so
            // smsFlag is its only argument.
            String format = String.format(template, Arrays.copyOf(objArray1, objArray1.length));
            k_2.d(format, "format(...)");
            String label = this.getString(R_2.string.guide_thankYou_backup_label);
            k_2.d(label, "getString(...)");
            template = this.getString(R_2.string.guide_thankYou_backup_contacts_text);
            k_2.d(template, "getString(...)");
            Object[] objArray2 = new Object[]{smsFlag};
            String backupInfoText = String.format(template, Arrays.copyOf(objArray2, objArray2.length));
            k_2.d(backupInfoText, "format(...)");
            template = this.getString(R_2.string.guide_thankYou_backup_message);
            k_2.d(template, "getString(...)");
            Object[] objArray3 = new Object[]{smsFlag};
            String backupMessage = String.format(template, Arrays.copyOf(objArray3, objArray3.length));
            k_2.d(backupMessage, "format(...)");
            tip = this.getString(R_2.string.guide_thankYou_tip);
            k_2.d(tip, "getString(...)");
            // The registered branch offers a one-way backup from this device (SyncWay.fromClient)
            // and no other action.
            this.setSyncButtonContainer(container, format, label, backupInfoText, backupMessage, tip, SyncWay.fromClient);
        } else {
            String button2;
            View syncButtonContainer = this.findViewById(R_2.id.sync_container);
            k_2.d(syncButtonContainer, "findViewById(...)");
            // The sync button caption is used as is, without formatting, unlike the backup and
            // restore captions, which take smsFlag.
            button2 = this.getString(R_2.string.sync_sms_notPremium_sync);
            k_2.d(button2, "getString(...)");
            String label = this.getString(R_2.string.guide_thankYou_sync_label);
            k_2.d(label, "getString(...)");
            String template = this.getString(R_2.string.guide_thankYou_sync_contacts_text);
            k_2.d(template, "getString(...)");
            Object[] syncInfoTextArgs = new Object[]{smsFlag};
            String syncInfoText = String.format(template, Arrays.copyOf(syncInfoTextArgs, syncInfoTextArgs.length));
            k_2.d(syncInfoText, "format(...)");
            template = this.getString(R_2.string.guide_thankYou_sync_message);
            k_2.d(template, "getString(...)");
            Object[] syncContentMessageArgs = new Object[]{smsFlag};
            String syncContentMessage = String.format(template, Arrays.copyOf(syncContentMessageArgs,
                syncContentMessageArgs.length));
            k_2.d(syncContentMessage, "format(...)");
            tip = this.getString(R_2.string.guide_thankYou_sync_tip);
            k_2.d(tip, "getString(...)");
            // The sync container starts a two-way sync of type SyncWay.twoWaySlow.
            this.setSyncButtonContainer(syncButtonContainer, button2, label, syncInfoText, syncContentMessage, tip, SyncWay.twoWaySlow);
            // The backup container is filled from the same strings and SyncWay as in the
            // registered branch.
            View backupButtonContainer = this.findViewById(R_2.id.backup_container);
            k_2.d(backupButtonContainer, "findViewById(...)");
            String backupTemplate = this.getString(R_2.string.navBar_oneWaySyncFromClient);
            k_2.d(backupTemplate, "getString(...)");
            Object[] backupTemplateArgs = new Object[]{smsFlag};
            String backupButtonText = String.format(backupTemplate, Arrays.copyOf(backupTemplateArgs,
                backupTemplateArgs.length));
            k_2.d(backupButtonText, "format(...)");
            String backupHeaderText = this.getString(R_2.string.guide_thankYou_backup_label);
            k_2.d(backupHeaderText, "getString(...)");
            backupTemplate = this.getString(R_2.string.guide_thankYou_backup_contacts_text);
            k_2.d(backupTemplate, "getString(...)");
            Object[] backupInfoArgs = new Object[]{smsFlag};
            String backupInfoText = String.format(backupTemplate, Arrays.copyOf(backupInfoArgs, backupInfoArgs.length));
            k_2.d(backupInfoText, "format(...)");
            backupTemplate = this.getString(R_2.string.guide_thankYou_backup_message);
            k_2.d(backupTemplate, "getString(...)");
            Object[] backupMessageArgs = new Object[]{smsFlag};
            String backupMessage = String.format(backupTemplate, Arrays.copyOf(backupMessageArgs, backupMessageArgs.length));
            k_2.d(backupMessage, "format(...)");
            String backupTipText = this.getString(R_2.string.guide_thankYou_tip);
            k_2.d(backupTipText, "getString(...)");
            this.setSyncButtonContainer(backupButtonContainer, backupButtonText, backupHeaderText, backupInfoText, backupMessage, backupTipText, SyncWay.fromClient);
            // The restore container uses the fromServer strings and starts SyncWay.fromServer.
            View button3 = this.findViewById(R_2.id.restore_container);
            k_2.d(button3, "findViewById(...)");
            String button4 = this.getString(R_2.string.navBar_oneWaySyncFromServer);
            k_2.d(button4, "getString(...)");
            Object[] argsList4 = new Object[]{smsFlag};
            String button5 = String.format(button4, Arrays.copyOf(argsList4, argsList4.length));
            k_2.d(button5, "format(...)");
            String button6 = this.getString(R_2.string.guide_thankYou_restore_label);
            k_2.d(button6, "getString(...)");
            button4 = this.getString(R_2.string.guide_thankYou_restore_text);
            k_2.d(button4, "getString(...)");
            Object[] argsList6 = new Object[]{smsFlag};
            String button7 = String.format(button4, Arrays.copyOf(argsList6, argsList6.length));
            k_2.d(button7, "format(...)");
            button4 = this.getString(R_2.string.guide_thankYou_restore_message);
            k_2.d(button4, "getString(...)");
            Object[] argsList8 = new Object[]{smsFlag};
            String button8 = String.format(button4, Arrays.copyOf(argsList8, argsList8.length));
            k_2.d(button8, "format(...)");
            button4 = this.getString(R_2.string.guide_thankYou_tip);
            k_2.d(button4, "getString(...)");
            this.setSyncButtonContainer(button3, button5, button6, button7, button8, button4, SyncWay.fromServer);
        }

        // The later button skips all sync actions and moves straight on to the next guide step.
        View button = this.findViewById(R_2.id.later_button);
        button.setOnClickListener(v -> Activities.INSTANCE.startNextGuideActivity(this, null));
        ProgressBar progressbar = this.findViewById(R_2.id.guide_progressbar);
        progressbar.setProgress(Tools.INSTANCE.setGuideProgress(this, null));

        // The account list is refreshed only after all containers and the progress bar are set up.
        AccountsTools.INSTANCE.actualizeAccountList(this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Going back clears the can-sync flag set in onCreate. The return target depends on the
        // call log backup feature: the calls selection step when it is enabled, otherwise
        // whichever media step goToRightMediaActivity picks from prefs.
        if (item.getItemId() == android.R.id.home) {
            Preferences prefs = this.prefs;
            k_2.b(prefs);
            prefs.setCanSyncFlag(false);
            Preferences prefs2 = this.prefs;
            k_2.b(prefs2);
            if (prefs2.getFeatureCallLogBackupEnabled()) {
                startActivity(new Intent(this, Activities.INSTANCE.getSelectCallsActivity()));
                finish();
            } else {
                Activities activities = Activities.INSTANCE;
                Preferences prefs3 = this.prefs;
                k_2.b(prefs3);
                activities.goToRightMediaActivity(this, prefs3);
            }

            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Replaces the Preferences instance that showInfoTable and the Up/home handler read.
     */
    public final void setPrefs(Preferences preferences) {
        this.prefs = preferences;
    }
}
