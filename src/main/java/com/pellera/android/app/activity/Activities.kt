/*
 * Routes the user between screens. It keeps the Class of every screen along with the action and
 * extra key strings that travel on intents. It has functions that choose the next screen from
 * stored preferences, granted permissions, the calling activity's exact class and an optional
 * action, and then start it. startInitialActivity chooses the entry screen and
 * startNextWizardActivity moves the setup flow forward one step. When a flow sends the user to
 * authActivity, an action string goes with it so the next step can route back to the right screen.
 * The object holds no mutable state, and every decision reads Preferences or permissions again at
 * call time.
 */
package com.pellera.android.app.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;

import com.pellera.android.api.media.MediaTools;
import com.pellera.android.app.PimType;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.RegisterResponse;
import com.pellera.android.toolkit.GsonTools;
import com.pellera.android.toolkit.Info;
import com.pellera.android.toolkit.Permissions;
import com.pellera.android.wizard.AuthorizationActivity;
import com.pellera.android.wizard.GDPRActivity;
import com.pellera.android.wizard.SelectAccountsActivity;
import com.pellera.android.wizard.SelectMediaActivity;
import com.pellera.android.wizard.SelectMediaFoldersActivity;
import com.pellera.android.wizard.SelectOtherMediaActivity;
import com.pellera.android.wizard.ThankYouActivity;
import com.pellera.android.wizard.WizardActivity;

/**
 * The Class values below are compared with equals in startActivityFromTile and
 * startNextWizardActivity. Two entries that hold the same class would make the later when branch
 * unreachable.
 */
object Activities {

    val startActivity = StartActivity::class.java
    val welcomeActivity = WelcomeActivity::class.java
    val wizardActivity = WizardActivity::class.java
    val scanQrCodeActivity = ScanQrCodeActivity::class.java
    val loginActivity = LoginActivity::class.java
    val registerActivity = RegistrationActivity::class.java

    val gdprActivity = GDPRActivity::class.java
    val authActivity = AuthorizationActivity::class.java
    val selectAccountsActivity = SelectAccountsActivity::class.java
    val selectMediaActivity = SelectMediaActivity::class.java
    val selectMediaFoldersActivity = SelectMediaFoldersActivity::class.java
    val selectOtherMediaActivity = SelectOtherMediaActivity::class.java
    val thankYouActivity = ThankYouActivity::class.java

    val passwordResetActivity = PasswordResetActivity::class.java
    val editEmailActivity = EditEmailActivity::class.java

    val mainActivity = MainActivity::class.java
    val overviewActivity = OverviewActivity::class.java
    val particularOverviewActivity = ParticularOverviewActivity::class.java
    val bottomMenuActivity = BottomMenuActivity::class.java

    val settingsActivity = SettingsActivity::class.java
    val mediaSyncSettingsActivity = MediaSyncSettingsActivity::class.java
    val mediaSyncFoldersActivity = MediaSyncFoldersActivity::class.java
    val mediaSyncGroupListActivity = MediaSyncGroupListActivity::class.java

    val selectActivationActivity = SelectActivationActivity::class.java
    val subscriptionActivity = SubscriptionActivity::class.java
    val enterLicenceKeyActivity = EnterLicenceKeyActivity::class.java
    val verifyConfirmMailBeforeSyncActivity = ConfirmMailBeforeSyncActivity::class.java

    val warningActivity = WarningActivity::class.java
    val deleteWarningDeviceActivity = DeleteWarningActivities.DeleteWarningDeviceActivity::class.java
    val deleteWarningServerActivity = DeleteWarningActivities.DeleteWarningServerActivity::class.java
    val deleteWarningFromClientActivity = DeleteWarningActivities.DeleteWarningFromClientActivity::class.java
    val deleteWarningFromServerActivity = DeleteWarningActivities.DeleteWarningFromServerActivity::class.java
    val deleteMediaWarningActivity = DeleteWarningActivities.DeleteMediaWarningActivity::class.java

    val showQrCodeActivity = ShowQrCodeActivity::class.java
    val aboutActivity = AboutActivity::class.java

    /**
     * Keys for the registration extras that startRegisterFinishActivity writes. The receiving
     * screen must read the same keys.
     */
    const val EXTRA_REGISTRATION_CODE = "EXTRA_REGISTRATION_CODE"
    const val EXTRA_REGISTRATION_EMAIL = "EXTRA_REGISTRATION_EMAIL"
    const val EXTRA_REGISTRATION_USERNAME = "EXTRA_REGISTRATION_USERNAME"

    /**
     * Actions set on authActivity intents. When the current screen is authActivity,
     * startNextWizardActivity switches on them to pick the screen that follows.
     */
    const val ACTION_GO_TO_MEDIA_AUTH = "ACTION_GO_TO_MEDIA_AUTH"
    const val ACTION_GO_TO_SMS_AUTH = "ACTION_GO_TO_SMS_AUTH"
    const val ACTION_GO_TO_CONTACTS_AUTH = "ACTION_GO_TO_CONTACTS_AUTH"
    const val ACTION_GO_TO_CALL_LOG_AUTH = "ACTION_GO_TO_CALL_LOG_AUTH"
    const val ACTION_GO_TO_NOTIFICATIONS_AUTH = "ACTION_GO_TO_NOTIFICATIONS_AUTH"

    /**
     * Variants for when auth was reached from a settings screen. startNextWizardActivity sends the
     * first three back to settingsActivity and the MEDIA_SETTINGS one back to
     * mediaSyncSettingsActivity.
     */
    const val ACTION_GO_TO_SMS_AUTH_FROM_SETTINGS = "ACTION_GO_TO_SMS_AUTH_FROM_SETTINGS"
    const val ACTION_GO_TO_CALL_LOG_AUTH_FROM_SETTINGS = "ACTION_GO_TO_CALL_LOG_AUTH_FROM_SETTINGS"
    const val ACTION_GO_TO_MEDIA_AUTH_FROM_SETTINGS = "ACTION_GO_TO_MEDIA_AUTH_FROM_SETTINGS"
    const val ACTION_GO_TO_MEDIA_AUTH_FROM_MEDIA_SETTINGS = "ACTION_GO_TO_MEDIA_AUTH_FROM_MEDIA_SETTINGS"
    const val ACTION_GO_TO_CAMERA_AUTH = "ACTION_GO_TO_CAMERA_AUTH"


    const val ACTION_GOOGLE_SIGN_IN_REGISTRATION = "ACTION_GOOGLE_SIGN_IN_REGISTRATION"
    const val ACTION_REGISTRATION_VERIFY_CODE = "ACTION_REGISTRATION_VERIFY_CODE"
    const val ACTION_REGISTRATION_EMAIL_SENT = "ACTION_REGISTRATION_EMAIL_SENT"
    const val ACTION_REGISTRATION_SEND_EMAIL = "ACTION_REGISTRATION_SEND_EMAIL"
    const val ACTION_FINISH_REGISTRATION = "ACTION_FINISH_REGISTRATION"
    const val ACTION_REGISTRATION_FORM = "ACTION_REGISTRATION_FORM"
    const val ACTION_GO_TO_PASSWORD_RESET_FROM_GUIDE = "ACTION_GO_TO_PASSWORD_RESET_FROM_GUIDE"

    /**
     * The screen receives one of two literal action strings, chosen only by isPromoWithoutAuth.
     */
    fun startShowQrCodeActivity(context: Context, isPromoWithoutAuth: Boolean) {
        val intent = Intent(context, showQrCodeActivity)
        intent.action = if (isPromoWithoutAuth) "GET_PROMO_QR_CODE" else "GET_QR_CODE_FOR_LOGIN"
        context.startActivity(intent)
    }

    fun startActivityFromTile(
        context: Context,
        pimType: PimType,
        changesInfoJson: String?,
        deviceInfoJson: String?,
        isSync: Boolean
    ) {

        // This when is used as an expression and has no else branch, so it compiles only while
        // these branches cover every PimType. A new PimType needs a branch here.
        val activityClass = when (pimType) {
            PimType.photo, PimType.video -> {
                if (isSync) Activities.mediaSyncSettingsActivity
                else Activities.particularOverviewActivity
            }

            PimType.sms, PimType.phonecall -> {
                if (isSync) Activities.settingsActivity
                else Activities.particularOverviewActivity
            }

            // Contacts open the overview whether or not isSync is set.
            PimType.contact -> Activities.particularOverviewActivity
        }

        val intent = Intent(context, activityClass)

        // Only the overview screen gets the JSON extras. Its action is the PimType's toString(),
        // so the receiver tells types apart by that text.
        if (activityClass == Activities.particularOverviewActivity) {
            intent.action = pimType.toString();
            intent.putExtra("ChangesInfoJson", changesInfoJson)
            intent.putExtra("DeviceInfoJson", deviceInfoJson)
        }
        // The media settings path builds its own intent after a permission check, so the intent
        // built above is not used for it.
        if (activityClass == Activities.mediaSyncSettingsActivity) {
            startMediaSettingsWithPermissionCheck(context)
        } else context.startActivity(intent)
    }

    /**
     * The caller is finished only when it is an Activity. With any other Context the current
     * screen stays in place.
     */
    fun startGuideAuthWithAction(context: Context, action: String) {
        val i = Intent(context, authActivity)
        i.action = action
        context.startActivity(i)
        if (context is Activity) {
            context.finish()
        }
    }

    /**
     * Copies code, email and username from the RegisterResponse into the three registration
     * extras.
     */
    fun startRegisterFinishActivity(
        context: Context,
        action: String,
        data: RegisterResponse
    ) {
        val intent = Intent(context, registerActivity)
        intent.action = action
        intent.putExtra(EXTRA_REGISTRATION_CODE, data.code)
        intent.putExtra(EXTRA_REGISTRATION_EMAIL, data.email)
        intent.putExtra(EXTRA_REGISTRATION_USERNAME, data.username)
        context.startActivity(intent)
    }

    fun startScanQrCodeActivity(
        context: Context,
        action: String
    ) {
        val intent = Intent(context, scanQrCodeActivity)
        intent.action = action
        context.startActivity(intent)
    }

    /**
     * Without media permission the user goes to authActivity with
     * ACTION_GO_TO_MEDIA_AUTH_FROM_MEDIA_SETTINGS. After that step, startNextWizardActivity maps
     * this action to mediaSyncSettingsActivity, so the user still ends up in media settings.
     */
    fun startMediaSettingsWithPermissionCheck(context: Context) {
        val areMediaPermissionsAllowed = Permissions.isMediaPermissionGranted(context)
        if (areMediaPermissionsAllowed) {
            context.startActivity(
                Intent(
                    context,
                    mediaSyncSettingsActivity
                )
            )
        } else startGuideAuthWithAction(
            context,
            ACTION_GO_TO_MEDIA_AUTH_FROM_MEDIA_SETTINGS
        )
    }

    fun goToRightMediaActivity(context: Context, prefs: Preferences) {
        val photosEnabled = prefs.photosSyncEnabled
        val videosEnabled = prefs.videosSyncEnabled
        val groupListString = prefs.getGroupList(prefs.mediaGroupsListKey)
        // Counts the stored media groups whose count is above zero. A missing list, or a
        // deserialize result of null, gives 0. Example: groups with counts [0, 3] give mediaGroups
        // = 1.
        val mediaGroups = groupListString?.let {
            GsonTools.deSerializeGroupList(it)
                ?.filter { group -> group.count > 0 }
                ?.size
        } ?: 0

        // Missing media permission always leads to authActivity, whatever the sync flags are. With
        // permission, the other-media screen is used only when photos or videos sync is on and at
        // least one non-empty group exists. For example, photos on and mediaGroups = 1 give
        // selectOtherMediaActivity.
        val activityClass: Class<*> = if (Permissions.isMediaPermissionGranted(context)) {
            if (photosEnabled || videosEnabled) {
                if (mediaGroups > 0) selectOtherMediaActivity else selectMediaActivity
            } else selectMediaActivity
        } else {
            authActivity
        }
        val intent = Intent(context, activityClass)
        context.startActivity(intent)
        if (context is Activity) {
            context.finish()
        }
    }

    /**
     * Checks run in this order. A user who is not logged in goes to welcome. A logged-in user goes
     * to the wizard if a contact source still has to be chosen or syncing is not allowed.
     * Otherwise, pending permissions send a non-premium account to auth, and everyone else goes to
     * main. Premium accounts skip the auth screen even with permissions pending. Unlike the other
     * routing functions, this one does not finish the caller.
     */
    fun startInitialActivity(context: Activity, prefs: Preferences) {
        val shouldSelectContactSource =
            Info.shouldSelectContactsSource(prefs)
        val isAnyPermissionToAllow =
            Info.isAnyPermissionToAllow(context)
        val isPremiumAccount = Info.isPremiumAccount(
            prefs.premiumUntil
        )
        val isLoggedIn =
            Info.isLoggedIn(prefs)
        val canSync = prefs.canSyncFlag

        val activity = if (isLoggedIn) {
            if (shouldSelectContactSource || !canSync) {
                wizardActivity
            } else if (isAnyPermissionToAllow && !isPremiumAccount) {
                authActivity
            } else mainActivity
        } else {
            welcomeActivity
        }

        val intent = Intent(context, activity)
        context.startActivity(intent)
    }

    /**
     * Notification permission is checked only on API 33 and above. Lower versions always continue
     * to thankYouActivity.
     */
    fun handleNotificationPermissionCase(context: Activity): Class<out AppCompatActivity> {

        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            if (!Permissions.isNotificationPermissionGranted(context)) authActivity
            else thankYouActivity
        } else thankYouActivity
    }

    /**
     * Chooses the next screen from the exact runtime class of context, so a subclass of a listed
     * activity falls through to else and goes to mainActivity. The given action, if any, is copied
     * onto the next intent.
     */
    fun startNextWizardActivity(context: Activity, action: String?) {

        val preferences = Preferences(context)
        val photosEnabled = preferences.photosSyncEnabled
        val videosEnabled = preferences.videosSyncEnabled

        val agreementRequired = preferences.getAgreementRequired()
        val canSync = preferences.canSyncFlag
        val activityClass: Class<*> = context.javaClass
        val activity = when (activityClass) {
            welcomeActivity, scanQrCodeActivity -> {
                // A non-empty agreement string puts the GDPR screen before the wizard. Null or
                // empty skips it.
                if (!agreementRequired.isNullOrEmpty()) gdprActivity else wizardActivity
            }

            // After login or registration, an account that can already sync goes straight to main.
            loginActivity, registerActivity -> {
                if (canSync) mainActivity
                else {
                    if (!agreementRequired.isNullOrEmpty()) gdprActivity else wizardActivity
                }
            }

            // selectAccountsActivity is used only when SMS, call log and contacts permissions are
            // all granted. If any one of them is missing, the user goes back to auth.
            wizardActivity -> {
                val isReadPermissionGranted = Permissions.isSmsPermissionGranted(context)
                val isCallLogsPermissionGranted =
                    Permissions.isCallLogPermissionGranted(context)
                val isContactsPermissionGranted =
                    Permissions.isContactsPermissionGranted(context)
                if (isReadPermissionGranted &&
                    isCallLogsPermissionGranted &&
                    isContactsPermissionGranted
                ) selectAccountsActivity
                else authActivity
            }

            authActivity -> {
                // A null or unlisted action falls to else. Because the action is copied onto the
                // next intent, the branches that return authActivity start it again with the same
                // action.
                when (action) {
                    ACTION_GO_TO_SMS_AUTH -> if (canSync) mainActivity else selectMediaActivity
                    ACTION_GO_TO_CALL_LOG_AUTH -> authActivity
                    ACTION_GO_TO_MEDIA_AUTH -> if (canSync) mainActivity else authActivity
                    ACTION_GO_TO_SMS_AUTH_FROM_SETTINGS -> settingsActivity
                    ACTION_GO_TO_CALL_LOG_AUTH_FROM_SETTINGS -> settingsActivity
                    ACTION_GO_TO_MEDIA_AUTH_FROM_SETTINGS -> settingsActivity
                    ACTION_GO_TO_MEDIA_AUTH_FROM_MEDIA_SETTINGS -> mediaSyncSettingsActivity
                    ACTION_GO_TO_NOTIFICATIONS_AUTH -> authActivity
                    else -> {
                        if (canSync) mainActivity
                        else selectAccountsActivity
                    }
                }
            }

            // The steps after consent run in a fixed order: GDPR, then auth, then account
            // selection, then media selection.
            gdprActivity -> authActivity
            selectAccountsActivity -> selectMediaActivity
            selectMediaActivity -> {
                // With both photo and video sync off, media folder selection is skipped and the
                // notification check decides the next screen.
                if (!photosEnabled && !videosEnabled) handleNotificationPermissionCase(context)
                else selectMediaFoldersActivity
            }

            selectMediaFoldersActivity -> {
                val mediaGroups =
                    MediaTools.getMediaGroups(preferences, false)
                // The other-media screen is shown only when photo or video sync is on and
                // MediaTools reports at least one media group. Otherwise the flow moves on to the
                // notification check.
                if ((!photosEnabled && !videosEnabled) || mediaGroups.isEmpty()) {
                    handleNotificationPermissionCase(context)
                } else selectOtherMediaActivity

            }

            selectOtherMediaActivity -> handleNotificationPermissionCase(context)
            thankYouActivity -> mainActivity
            else -> {
                mainActivity
            }
        }
        val intent = Intent(context, activity)
        if (action != null) intent.action = action
        // Leaving thankYouActivity clears the task, so mainActivity starts as its only activity
        // and Back cannot return into the setup screens.
        if (context::class.java == thankYouActivity) {
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
        }
        context.startActivity(intent)
        // The caller is always finished here, because the parameter type already guarantees an
        // Activity.
        context.finish()
    }
}
