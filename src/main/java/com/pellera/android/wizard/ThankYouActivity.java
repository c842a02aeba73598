/*
 * Final wizard screen. It allows syncing, shows a table of client and server counts loaded through
 * TileViewModel, and builds sync choices whose buttons call SyncTools.startSync with a SyncWay. A
 * registered user gets only a backup choice (fromClient). Anyone else gets a two-way sync choice
 * (twoWaySlow), a backup choice and a restore choice (fromServer). The prefs field is shared by
 * onCreate, showInfoTable and the Up handler, and the Up handler clears the sync flag set in
 * onCreate.
 */
package com.pellera.android.wizard;

import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.pellera.android.R;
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

public final class ThankYouActivity extends AppCompatActivity {
  private Preferences prefs;

  /**
   * set values and clickListener for given syncButtonContainer view
   */
  private final void setSyncButtonContainer(
            View syncButtonContainerView,
            String buttonText,
            String labelText,
            String infoText,
            String messageText,
            String tipText,
            SyncWay syncDirection) {
    // The container must contain views with ids label, text, tip, button and message_box holding
    // message; a missing one fails with a null reference. Each container stays hidden until it is
    // filled here.
    TextView labelView =
      syncButtonContainerView.findViewById(R.id.label);
    TextView infoView =
        syncButtonContainerView.findViewById(R.id.text);
    TextView tipView =
        syncButtonContainerView.findViewById(R.id.tip);

    labelView.setText(labelText);
    infoView.setText(infoText);
    tipView.setText(tipText);
    Button syncBtn =
      syncButtonContainerView.findViewById(R.id.button);
    syncBtn.setText(buttonText);
    ThankYouActivity theActivity = this;
    // The direction is captured when the container is set up, so each button always starts the
    // sync it was built for.
    syncBtn.setOnClickListener(view ->
      SyncTools.INSTANCE.startSync(theActivity, syncDirection));

    LinearLayout messageLinearLayout =
        syncButtonContainerView.findViewById(R.id.message_box);
    TextView messageView =
        messageLinearLayout.findViewById(R.id.message);
    messageView.setText(messageText);

    syncButtonContainerView.setVisibility(View.VISIBLE);
  }

  private final void showInfoTable(InfoTableData info) {
    View loadingSpinner = findViewById(R.id.loading_spinner);
    View infoTable = findViewById(R.id.info_table);

    // A null argument shows the loading spinner in place of the table. A non-null argument fills
    // the table, then swaps the spinner for it.
    if (info == null) {
      loadingSpinner.setVisibility(View.VISIBLE);
      infoTable.setVisibility(View.GONE);
    } else {
      TextView clientContacts =
          infoTable.findViewById(R.id.client_contacts);
      TextView clientSms = infoTable.findViewById(R.id.client_sms);
      TextView clientCalls =
        infoTable.findViewById(R.id.client_calls);
      TextView clientMedia =
        infoTable.findViewById(R.id.client_media);
      TextView serverContacts =
        infoTable.findViewById(R.id.server_contacts);
      TextView serverSms = infoTable.findViewById(R.id.server_sms);
      TextView serverCalls =
        infoTable.findViewById(R.id.server_calls);
      TextView serverMedia =
        infoTable.findViewById(R.id.server_media);

      // A missing category gives setText(null), which a TextView shows as empty text.
      clientContacts.setText(
          info.getContacts() == null ? null : info.getContacts().getClient()
      );
      serverContacts.setText(
          info.getContacts() == null ? null : info.getContacts().getServer()
      );

      // When a category's sync is disabled, its icon and both of its cells are hidden, not just
      // left blank.
      if (prefs.getSmsSyncEnabled()) {
        clientSms.setText(info.getSms() == null ? null : info.getSms().getClient());
        serverSms.setText(info.getSms() == null ? null : info.getSms().getServer());
      } else {
        View infoSmsIcon = infoTable.findViewById(R.id.icon_sms);
        infoSmsIcon.setVisibility(View.GONE);
        clientSms.setVisibility(View.GONE);
        serverSms.setVisibility(View.GONE);
      }

      if (prefs.getCallLogSyncEnabled()) {
        clientCalls.setText(info.getPhonecalls() == null ? null : info.getPhonecalls().getClient());
        serverCalls.setText(info.getPhonecalls() == null ? null : info.getPhonecalls().getServer());
      } else {
        View infoCallsIcon = infoTable.findViewById(R.id.icon_calls);
        infoCallsIcon.setVisibility(View.GONE);
        clientCalls.setVisibility(View.GONE);
        serverCalls.setVisibility(View.GONE);
      }

      // The media row stays visible if either photos or videos are enabled.
      if (prefs.getPhotosSyncEnabled() || prefs.getVideosSyncEnabled()) {
        clientMedia.setText(info.getMedia() == null ? null : info.getMedia().getClient());
        serverMedia.setText(info.getMedia() == null ? null : info.getMedia().getServer());
      } else {
        View infoMediaIcon = infoTable.findViewById(R.id.icon_media);
        infoMediaIcon.setVisibility(View.GONE);
        clientMedia.setVisibility(View.GONE);
        serverMedia.setVisibility(View.GONE);
      }

      loadingSpinner.setVisibility(View.GONE);
      infoTable.setVisibility(View.VISIBLE);
    }
  }

  public final Preferences getPrefs() {
    return prefs;
  }

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setContentView(R.layout.guide_thanks);

    prefs = new Preferences(this);

    // Sync is allowed once this screen is reached. Up navigation turns the flag off again.
    prefs.setCanSyncFlag(true);

    // The view model is created through TileViewModelFactory, and ViewModelProvider keeps the same
    // instance across configuration changes of this activity.
    ViewModelProvider providerFactory = new ViewModelProvider(this, new TileViewModelFactory());
    TileViewModel tileViewModel = providerFactory.get(TileViewModel.class);

    // Null results are ignored, and the table is only filled when a success value is present.
    // RESULT_OK is set for any non-null result, even one without success data.
    final Observer<InfoTableDataResult> viewObserver = (InfoTableDataResult infoTableDataResult) -> {
      if (infoTableDataResult == null) {
        return;
      }

      if (infoTableDataResult.getSuccess() != null) {
        showInfoTable(infoTableDataResult.getSuccess());
      }
      setResult(RESULT_OK);
    };

    // The observer is bound to this activity's lifecycle, and the load is then requested with this
    // context and prefs.
    tileViewModel.getInfoTableData().observe(this, viewObserver);
    tileViewModel.getInfoTableData(this, prefs);

    boolean mediaSyncRestoring = prefs.getMediaSyncRestoring();
    // Media text is added only when restoring is on and photos or videos are enabled. For example,
    // restoring with videos on gives a leading space followed by the media string; restoring off
    // gives "". The same value fills both the backup text and the restore text.
    boolean hasMedia = mediaSyncRestoring && (prefs.getPhotosSyncEnabled() || prefs.getVideosSyncEnabled());
    String restoreMediaInfo = !hasMedia ? "" : " " + getString(R.string.wizard_thankYou_backup_media);

    boolean hasSms = prefs.getSmsSyncEnabled();
    // The SMS text, with a leading space, is added to both message formats only when SMS sync is
    // enabled.
    String introTextMessage = !hasSms ? "" : " " +  getString(R.string.smsText);

    StringBuilder infoBuilder = new StringBuilder();
    String backupText = String.format(
      getString(R.string.wizard_thankYou_backup_text),
      restoreMediaInfo
    );
    infoBuilder.append(backupText);

    // Registered users see only the backup container. The sync and restore containers are never
    // filled, so they stay hidden.
    if (prefs.isCurrentlyRegistered()) {
      // if registered show only the backup info text and button
      String infoText = infoBuilder.toString();
      String messageText = String.format(
        getString(R.string.wizard_thankYou_backup_message),
        introTextMessage
      );
      View backupButtonContainerView = findViewById(R.id.backup_container);
      setSyncButtonContainer(
        backupButtonContainerView,
        getString(R.string.navBar_oneWaySyncFromClient),
        getString(R.string.wizard_thankYou_backup_label),
        infoText,
        messageText,
        getString(R.string.wizard_thankYou_tip),
        SyncWay.fromClient
      );
    } else {
      // if not registered explain the three functions
      StringBuilder syncInfoBuilder = new StringBuilder();
      // With SMS enabled, the SMS line gets " " plus the calls phrase as its format argument when
      // call logs are also synced. With only call logs enabled, a separate calls line is added on
      // a new line instead.
      if (prefs.getSmsSyncEnabled()) {
        String backupAndLogs = prefs.getCallLogSyncEnabled() ?
          " " + getString(R.string.wizard_thankYou_and_calls)
          : "";
        syncInfoBuilder.append(
          getString(R.string.wizard_thankYou_backup_sms, backupAndLogs)
        );
      } else {
        if (prefs.getCallLogSyncEnabled()) {
          syncInfoBuilder.append("\n");
          syncInfoBuilder.append(getString(R.string.wizard_thankYou_backup_calls));
        }
      }

      // The contacts line is always added. Media gets its own line only when photos or videos are
      // enabled.
      syncInfoBuilder.append("\n");
      syncInfoBuilder.append(getString(
          R.string.wizard_thankYou_sync_contacts_text
      ));

      if (prefs.getPhotosSyncEnabled() || prefs.getVideosSyncEnabled()) {
        syncInfoBuilder.append("\n");
        syncInfoBuilder.append(getString(
            R.string.wizard_thankYou_sync_media
        ));
      }
      View syncButtonContainerView = findViewById(R.id.sync_container);

      String messageText = String.format(
        getString(R.string.wizard_thankYou_sync_message),
        introTextMessage
      );
      setSyncButtonContainer(
        syncButtonContainerView,
        getString(R.string.main_sync_button),
        getString(R.string.wizard_thankYou_sync_label),
        syncInfoBuilder.toString(),
        messageText,
        getString(R.string.wizard_thankYou_sync_tip),
        SyncWay.twoWaySlow
      );

      View backupButtonContainerView = findViewById(R.id.backup_container);
      // The backup message is built the same way as in the registered branch. It reuses
      // messageText after the sync container has taken its own copy.
      messageText = String.format(
        getString(R.string.wizard_thankYou_backup_message),
        introTextMessage
      );
      setSyncButtonContainer(
        backupButtonContainerView,
        getString(R.string.navBar_oneWaySyncFromClient),
        getString(R.string.wizard_thankYou_backup_label),
        infoBuilder.toString(),
        messageText,
        getString(R.string.wizard_thankYou_tip),
        SyncWay.fromClient
      );

      // restoreMediaText is the format argument of the restore button label. It stays "" unless
      // restoring is on and photos or videos are enabled.
      String restoreMediaText = "";
      if (mediaSyncRestoring) {
        hasMedia = prefs.getPhotosSyncEnabled() || prefs.getVideosSyncEnabled();
        restoreMediaText = !hasMedia ? "" : getString(R.string.sync_success_slowSync_message_media);
      }

      View restoreButtonContainerView = findViewById(R.id.restore_container);
      setSyncButtonContainer(
        restoreButtonContainerView,
        getString(R.string.navBar_oneWaySyncFromServer, restoreMediaText),
        getString(R.string.wizard_thankYou_restore_label),
        getString(R.string.wizard_thankYou_restore_text, restoreMediaInfo),
        getString(R.string.wizard_thankYou_restore_message),
        getString(R.string.wizard_thankYou_tip),
        SyncWay.fromServer
      );
    }

    ThankYouActivity theActivity = this;
    // This button starts the next wizard activity without starting any sync.
    Button button = findViewById(R.id.later_button);
    button.setOnClickListener(v -> Activities.INSTANCE.startNextWizardActivity(theActivity, null));

    ProgressBar progress = findViewById(R.id.guide_progressbar);
    progress.setProgress(Tools.INSTANCE.setGuideProgress(this, null));

    AccountsTools.INSTANCE.actualizeAccountList(this);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    // Up turns off the sync flag set in onCreate before going back through goToRightMediaActivity,
    // so leaving the screen this way withdraws the permission to sync.
    if (item.getItemId() == android.R.id.home) {
      // go back to the matching media activity
      prefs.setCanSyncFlag(false);
      Activities.INSTANCE.goToRightMediaActivity(this, prefs);
      return true;
    } else {
      return super.onOptionsItemSelected(item);
    }
  }

  /**
   * Replacing prefs changes what showInfoTable and the Up handler read from this point on. The
   * texts already built in onCreate are not rebuilt.
   */
  public final void setPrefs(Preferences preferences) {
    this.prefs = preferences;
  }
}
