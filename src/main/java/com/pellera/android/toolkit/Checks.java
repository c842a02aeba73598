/*
 * Gates the start of a sync behind a chain of checks, each of which either stops at a screen or
 * dialog or passes on to the next. checkConfirmEmail requires a confirmed email, then either
 * resolves pending server changes or moves to the roaming check. checkIfRoamingIsActiveBeforeSync
 * either shows a roaming dialog or moves to the free-account limit check, which may show an
 * upgrade dialog. Otherwise continueWithSyncWay sends one-way syncs to a warning screen and
 * two-way syncs to checkDeviceId. checkDeviceId then starts the sync, unless the selected contacts
 * on this device appear to have been emptied since the saved run.
 */
package com.pellera.android.toolkit;

import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.pellera.android.AppResources;
import com.pellera.android.api.contacts.ContactsTools;
import com.pellera.android.api.sms.SmsTools;
import com.pellera.android.app.ChangesInfo;
import com.pellera.android.app.MediaFile;
import com.pellera.android.app.PimType;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.RestDataOnServerInfo;
import com.pellera.android.app.SecuredId;
import com.pellera.android.app.SyncWay;
import com.pellera.android.app.activity.Activities;

import java.util.List;

public final class Checks {
    /**
     * The only instance; the static methods use it to reach checkDeviceId, which is an instance
     * method.
     */
    public static final Checks INSTANCE = new Checks();

    private Checks() {
    }

    /**
     * Chooses between starting the sync and showing a delete warning, by comparing the current
     * selected-contact count with the device id and count saved from an earlier run.
     */
    public final void checkDeviceId(Activity context, SyncWay syncWay) {
        Preferences preferences = new Preferences(context);
        SecuredId securedDeviceId = preferences.getDeviceId();
        String deviceId = securedDeviceId.getId();
        String lastDeviceId = preferences.getLastDeviceId();
        int countOnDevice = ContactsTools.INSTANCE.getSelectedContactsCount(context);
        int lastCountOnDevice = preferences.getLastContactCount().getCountOnDevice();
        // A missing saved device id or a saved count of -1 leaves nothing to compare with, so the
        // sync starts directly.
        if (lastDeviceId == null || lastCountOnDevice == -1) {
            SyncTools.INSTANCE.startSync(context, syncWay);
        } else if (StringsKt.equals(deviceId, lastDeviceId, false) && countOnDevice == 0 && lastCountOnDevice != countOnDevice) {
            Intent intent = new Intent(context, Activities.INSTANCE.getDeleteWarningDeviceActivity());
            intent.putExtra("pimType", PimType.contact);
            context.startActivity(intent);
        } else {
            SyncTools.INSTANCE.startSync(context, syncWay);
        }
    }

    /**
     * When the device is roaming, the roaming dialog is shown and given the sync way; otherwise
     * control goes straight to the account limit check.
     */
    public static final void checkIfRoamingIsActiveBeforeSync(Activity context, SyncWay syncWay) {
        if (Info.INSTANCE.isOnRoaming(context)) {
            Dialogs.INSTANCE.showRoamingIsActiveDialog(context, syncWay);
        } else {
            checkIfPremiumBeforeSync(context, syncWay);
        }
    }

    /**
     * Compares the selected contact count and the SMS count with the free-account limits stored as
     * JSON, then either shows an upgrade dialog or continues with the sync way.
     */
    public static final void checkIfPremiumBeforeSync(final Activity context, final SyncWay syncWay) {
        final Preferences preferences = new Preferences(context);
        boolean premiumAccount = Info.INSTANCE.isPremiumAccount(preferences.getAutoSyncPreferences().getPremiumUntil());
        int selectedContactsCount = ContactsTools.INSTANCE.getSelectedContactsCount(context);
        boolean smsSyncEnabled = preferences.getSmsSyncEnabled();
        int i = 0;
        // If counting SMS throws, the count stays 0 and SMS sync is treated as off for this check
        // only; the stored preference is left unchanged.
        try {
            i = SmsTools.INSTANCE.getAllSmsCount(context);
        } catch (Exception unused) {
            smsSyncEnabled = false;
        }
        final int smsCount = i;
        String userLimitsJson = preferences.getUserLimitsJson();
        // Premium accounts, and accounts with no stored limits, skip every limit test.
        if (premiumAccount || userLimitsJson == null) {
            continueWithSyncWay(syncWay, context);
            return;
        }
        RestDataOnServerInfo userLimits = GsonTools.INSTANCE.getUserLimitsFromJson(userLimitsJson);
        String titleString = context.getString(syncWay == SyncWay.fromServer ? AppResources.string.sync_sms_notPremium_title_oneWay : AppResources.string.sync_sms_notPremium_title);
        String message = "";
        boolean showSmsSyncDialog = true;
        // Free accounts over the contact or SMS limit are offered an upgrade before syncing
        switch (syncWay) {
            case twoWay:
            case fromClient:
            case twoWaySlow:
                if (smsSyncEnabled) {
                    // A count at its limit is within it; only a count above the limit is over.
                    if (selectedContactsCount > userLimits.getContactCount() && smsCount <= userLimits.getSmsCount()) {
                        // With limits of 500 contacts and 1000 SMS, a count of 620 contacts and
                        // 800 SMS lands here, and the message shows 620 against the limit 500.
                        message = context.getString(AppResources.string.sync_sms_notPremium_message_overLimit, context.getString(AppResources.string.sync_sms_notPremium_message_contacts, String.valueOf(selectedContactsCount)), String.valueOf(userLimits.getContactCount()), context.getString(AppResources.string.sync_sms_notPremium_message_twoWay));
                    } else if (selectedContactsCount <= userLimits.getContactCount() && smsCount > userLimits.getSmsCount()) {
                        message = context.getString(AppResources.string.sync_sms_notPremium_message_overLimit, context.getString(AppResources.string.sync_sms_notPremium_message_sms, String.valueOf(smsCount)), String.valueOf(userLimits.getSmsCount()), context.getString(AppResources.string.sync_sms_notPremium_message_twoWay));
                    } else if (selectedContactsCount > userLimits.getContactCount() && smsCount > userLimits.getSmsCount()) {
                        // When both counts are over, the two limits are shown as one string, such
                        // as 500/1000.
                        message = context.getString(AppResources.string.sync_sms_notPremium_message_overLimit, context.getString(AppResources.string.sync_sms_notPremium_message_both, String.valueOf(selectedContactsCount), String.valueOf(smsCount)), userLimits.getContactCount() + "/" + userLimits.getSmsCount(), context.getString(AppResources.string.sync_sms_notPremium_message_twoWay));
                    } else if (selectedContactsCount <= userLimits.getContactCount() && smsCount <= userLimits.getSmsCount()) {
                        showSmsSyncDialog = false;
                    }
                } else if (selectedContactsCount > userLimits.getContactCount()) {
                    message = context.getString(AppResources.string.sync_sms_notPremium_message_overLimit, context.getString(AppResources.string.sync_sms_notPremium_message_contacts, String.valueOf(selectedContactsCount)), String.valueOf(userLimits.getContactCount()), context.getString(AppResources.string.sync_sms_notPremium_message_twoWay));
                } else {
                    showSmsSyncDialog = false;
                }
                break;
            case fromServer:
                // A sync from the server never shows the limit dialog.
                showSmsSyncDialog = false;
                break;
            default:
                break;
        }
        if (showSmsSyncDialog) {
            final CustomDialog smsSyncDialog = new CustomDialog(context, titleString, message, false, "");
            String buyText = context.getString(AppResources.string.sync_sms_notPremium_buy);
            // The buy button opens the more-info page. Neither it nor cancel continues the sync,
            // so after either one the sync stays stopped.
            smsSyncDialog.setPositiveButton(buyText, new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AppTools.INSTANCE.openShowMoreInfoUrl(context);
                    smsSyncDialog.dismiss();
                }
            });
            String cancelText = context.getString(android.R.string.cancel);
            smsSyncDialog.setNegativeButton(cancelText, new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    smsSyncDialog.dismiss();
                }
            });
            if (syncWay == SyncWay.fromServer) {
                String continueWithoutSmsContent = context.getString(AppResources.string.sms_sync_message_continue);
                smsSyncDialog.setNeutralButton(continueWithoutSmsContent, new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        preferences.setFromServerSyncWithoutSMS(true);
                        Checks.INSTANCE.continueWithSyncWay(syncWay, context);
                        smsSyncDialog.dismiss();
                    }
                });
            }
            smsSyncDialog.show();
            return;
        }
        continueWithSyncWay(syncWay, context);
    }

    /**
     * One-way syncs open the warning screen, with the sync way's name as the intent action.
     * Two-way syncs, and any other value, go on to the device id check.
     */
    private static final void continueWithSyncWay(SyncWay syncWay, Activity context) {
        switch (syncWay) {
            case fromServer:
            case fromClient:
                Intent intent = new Intent(context, Activities.INSTANCE.getWarningActivity());
                intent.setAction(syncWay.toString());
                context.startActivity(intent);
                break;
            case twoWaySlow:
            case twoWay:
            default:
                INSTANCE.checkDeviceId(context, syncWay);
                break;
        }
    }

    /**
     * Entry point of the chain. With a confirmed email, the sync proceeds in one of two ways: if
     * changesInfo is given, the server changes are resolved together with the auto-sync media
     * list; if changesInfo is null, control moves to the roaming check.
     */
    public static final void checkConfirmEmail(Activity context, ChangesInfo changesInfo, List<MediaFile> listAutoSync, SyncWay syncWay) {
        Preferences preferences = new Preferences(context);
        if (preferences.getEmailInfo().getEmailConfirmed()) {
            if (changesInfo != null) {
                Tools.INSTANCE.resolveServerChangesAndInfo(context, changesInfo, listAutoSync, syncWay);
                return;
            } else {
                checkIfRoamingIsActiveBeforeSync(context, syncWay);
                return;
            }
        }
        // Without a confirmed email, the verification screen opens with the sync way's name in the
        // syncWay extra, and nothing else runs.
        Intent intent = new Intent(context, Activities.INSTANCE.getVerifyConfirmMailBeforeSyncActivity());
        intent.putExtra("syncWay", syncWay.toString());
        context.startActivity(intent);
    }
}
