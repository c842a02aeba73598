/*
 * Walks the user through granting runtime permissions one screen at a time: SMS, call log,
 * contacts, media, notifications and camera. Every screen reuses the same layout views and only
 * swaps their text, icon and button listener. onCreate binds the views, stores the intent action
 * and calls setContent. setContent picks a screen from that action, from the first permission
 * still to allow when the sync flag is set, or from a fixed order of grant checks otherwise. Each
 * screen's button either requests the permission or opens a go-to-settings dialog.
 * onRequestPermissionsResult then shows the next missing screen or starts another activity and
 * finishes, routing on the request code, the sync flag and the shared action field.
 */
package com.pellera.android.wizard;

import kotlin.collections.CollectionsKt;

import kotlin.jvm.internal.Intrinsics;

import android.Manifest;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import org.jetbrains.annotations.NotNull;

import com.pellera.android.R;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.activity.Activities;
import com.pellera.android.toolkit.Dialogs;
import com.pellera.android.toolkit.Permissions;
import com.pellera.android.toolkit.Tools;

public final class AuthorizationActivity extends AppCompatActivity {

    /**
     * Created in onCreate before setContent runs. The button listeners dereference it without a
     * null check, so it must be set before any screen is shown.
     */
    private Preferences prefs;
    /**
     * These views are bound once in onCreate and shared by every screen, so each screen setter
     * overwrites whatever the previous screen put in them. Each setter guards them against null
     * before use.
     */
    private TextView headingView, functionTextView, permissionTextView;
    private Button button, buttonSkip;
    /**
     * Comes from the launching intent's action and may be null. When it is null, the first screen
     * setter that runs stores its own action name here. Later setters leave it alone because it is
     * no longer null. It decides which screen setContent picks, which progress value is shown, and
     * where the finishing branches navigate.
     */
    private String action;

    /**
     * Fills the shared views for the call log request. The button listener sends a single
     * READ_CALL_LOG request under the call log request code, and the skip button is hidden.
     */
    private void setCallLogPermissionScreenContent() {

        setTitle(getString(R.string.wizard_authorization_callLog_title));

        if (headingView != null) headingView.setText(getString(R.string.wizard_authorization_callLog_heading));
        if (headingView != null) headingView.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_call, 0);
        if (functionTextView != null) functionTextView.setText(getText(R.string.wizard_authorization_callLog_function_text));
        if (permissionTextView != null) permissionTextView.setText(getText(R.string.wizard_authorization_callLog_permission_text));
        if (button != null) button.setText(getString(R.string.wizard_authorization_callLog_button));
        if (button != null) button.setOnClickListener(view -> {
            // shouldShowRequestPermissionRationale is false both before the first request and
            // after a permanent denial, so a stored asked flag tells the two apart. First tap:
            // asked is false, so the flag is set and the request is made. After one denial the
            // rationale is true, so the request is made again. After a permanent denial the
            // rationale is false and asked is true, so only the settings dialog can help.
            final boolean askedCallLog = prefs.getAskedPermission(prefs.getAskedCallsKey());
            if (!ActivityCompat.shouldShowRequestPermissionRationale(AuthorizationActivity.this, Manifest.permission.READ_CALL_LOG) && askedCallLog) {
                Dialogs.INSTANCE.showGoToSettingsDialog(AuthorizationActivity.this);
            } else {
                if (!askedCallLog) prefs.setAskedPermission(prefs.getAskedCallsKey(), true);
                Permissions.INSTANCE.requestPermissions(AuthorizationActivity.this, new String[]{Manifest.permission.READ_CALL_LOG}, Permissions.PERMISSION_CALL_LOG_REQUEST_CODE);
            }
        });
        // The call log permission can't be skipped from this screen; only the media screen shows
        // the skip button.
        if (buttonSkip != null) buttonSkip.setVisibility(View.GONE);

        // Only fills in the action when none was given, so a screen reached later in the same run
        // keeps the first action name.
        if (action == null) action = "ACTION_GO_TO_CALL_LOG_AUTH";
        ProgressBar pBar = findViewById(R.id.guide_progressbar);
        // The bar value comes entirely from Tools.setGuideProgress for the current action. Because
        // the action is fixed by the first screen shown, later screens in one run pass that same
        // action.
        int progress = Tools.INSTANCE.setGuideProgress(this, action);
        pBar.setProgress(progress);
    }

    /**
     * Sets only the title, the heading text, the function text and the main button. The heading
     * icon, the permission text and the skip button keep whatever an earlier screen left in them.
     * The button requests CAMERA under the camera request code, and the result leads to the QR
     * code scan.
     */
    private void setCameraPermissionScreenContent() {

        setTitle(getString(R.string.wizard_authorization_camera_title));

        if (headingView != null) headingView.setText(getString(R.string.wizard_authorization_camera_heading));
        if (functionTextView != null) functionTextView.setText(getText(R.string.wizard_authorization_camera_function_text));
        if (button != null) button.setText(getString(R.string.wizard_authorization_camera_button));
        if (button != null) button.setOnClickListener(view -> {
            final boolean askedCamera = prefs.getAskedPermission(prefs.getAskedCameraKey());
            if (!ActivityCompat.shouldShowRequestPermissionRationale(AuthorizationActivity.this, Manifest.permission.CAMERA) && askedCamera) {
                Dialogs.INSTANCE.showGoToSettingsDialog(AuthorizationActivity.this);
            } else {
                if (!askedCamera) prefs.setAskedPermission(prefs.getAskedCameraKey(), true);
                Permissions.INSTANCE.requestPermissions(AuthorizationActivity.this, new String[]{Manifest.permission.CAMERA}, Permissions.PERMISSION_CAMERA_REQUEST_CODE);
            }
        });

        if (action == null) action = "ACTION_GO_TO_CAMERA_AUTH";
        ProgressBar pBar = findViewById(R.id.guide_progressbar);
        int progress = Tools.INSTANCE.setGuideProgress(this, action);
        pBar.setProgress(progress);
    }

    /**
     * Same pattern as the call log screen, but with the contacts strings, the contacts icon and
     * the contacts asked flag.
     */
    private void setContactsPermissionScreenContent() {

        setTitle(getString(R.string.wizard_authorization_contacts_title));

        if (headingView != null) headingView.setText(getString(R.string.wizard_authorization_contacts_heading));
        if (headingView != null) headingView.setCompoundDrawablesWithIntrinsicBounds(0, 0, R.drawable.ic_menu_allfriends, 0);
        if (functionTextView != null) functionTextView.setText(getText(R.string.wizard_authorization_contacts_function_text));
        if (permissionTextView != null) permissionTextView.setText(getText(R.string.wizard_authorization_contacts_permission_text));
        if (button != null) button.setText(getString(R.string.wizard_authorization_contacts_button));
        if (button != null) button.setOnClickListener(view -> {
            final boolean askedContacts = prefs.getAskedPermission(prefs.getAskedContactsKey());
            // Only READ_CONTACTS is checked for the rationale, even though the request below asks
            // for two permissions.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(AuthorizationActivity.this, Manifest.permission.READ_CONTACTS) && askedContacts) {
                Dialogs.INSTANCE.showGoToSettingsDialog(AuthorizationActivity.this);
            } else {
                if (!askedContacts) prefs.setAskedPermission(prefs.getAskedContactsKey(), true);
                // Read and write contacts go out in one request under one request code, so the
                // result handler checks them together through isContactsPermissionGranted.
                Permissions.INSTANCE.requestPermissions(AuthorizationActivity.this, new String[]{Manifest.permission.READ_CONTACTS, Manifest.permission.WRITE_CONTACTS}, Permissions.PERMISSION_CONTACTS_REQUEST_CODE);
            }
        });
        if (buttonSkip != null) buttonSkip.setVisibility(View.GONE);

        if (action == null) action = "ACTION_GO_TO_CONTACTS_AUTH";
        ProgressBar pBar = findViewById(R.id.guide_progressbar);
        int progress = Tools.INSTANCE.setGuideProgress(this, action);
        pBar.setProgress(progress);
    }

    /**
     * Chooses which permission screen to show, or skips ahead in the wizard when nothing is
     * missing. An action matching one of the listed cases wins outright and returns. Otherwise the
     * choice depends on the stored sync flag.
     */
    private void setContent() {

        // The null guard is needed because switching on a null String throws a
        // NullPointerException. An action that matches no case falls through to the flag-based
        // selection below.
        if (action != null) {
            switch (action) {
                case "ACTION_GO_TO_NOTIFICATIONS_AUTH":
                    setNotificationPermissionScreenContent();
                    return;
                case "ACTION_GO_TO_CONTACTS_AUTH":
                    setContactsPermissionScreenContent();
                    return;
                case "ACTION_GO_TO_MEDIA_AUTH":
                case "ACTION_GO_TO_MEDIA_AUTH_FROM_SETTINGS":
                case "ACTION_GO_TO_MEDIA_AUTH_FROM_MEDIA_SETTINGS":
                    // From API 33 media access is split into separate image and video permissions,
                    // and either one missing shows the media screen. Below 33 the single
                    // write-storage permission decides.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                        boolean isPhotosPermissionGranted = Permissions.INSTANCE.isPhotosPermissionGranted(this);
                        boolean isVideosPermissionGranted = Permissions.INSTANCE.isVideosPermissionGranted(this);
                        if (!isPhotosPermissionGranted) {
                            setMediaPermissionScreenContent();
                        } else if (!isVideosPermissionGranted) {
                            setMediaPermissionScreenContent();
                        } else {
                            // Both media permissions are already held, so the wizard moves on with
                            // the same action instead of showing this screen.
                            Activities.INSTANCE.startNextWizardActivity(this, action);
                        }
                    } else {
                        boolean isRWPermissionGranted = Permissions.INSTANCE.isWriteStoragePermissionGranted(this);
                        if (!isRWPermissionGranted) {
                            setMediaPermissionScreenContent();
                        } else {
                            Activities.INSTANCE.startNextWizardActivity(this, action);
                        }
                    }
                    return;
                case "ACTION_GO_TO_SMS_AUTH":
                case "ACTION_GO_TO_SMS_AUTH_FROM_SETTINGS":
                    setSmsPermissionScreenContent();
                    return;
                case "ACTION_GO_TO_CALL_LOG_AUTH":
                case "ACTION_GO_TO_CALL_LOG_AUTH_FROM_SETTINGS":
                    setCallLogPermissionScreenContent();
                    return;
                case "ACTION_GO_TO_CAMERA_AUTH":
                    setCameraPermissionScreenContent();
                    return;
            }
        }

        // The sync flag being set means the user has been through the wizard before. In that case
        // the screen comes from the first entry of the permissions list that still needs allowing.
        if (prefs != null && prefs.getCanSyncFlag()) {

            // CollectionsKt.first throws NoSuchElementException on an empty list. This call
            // therefore needs getPermissionsToAllow to return at least one entry whenever the flag
            // is set.
            switch (CollectionsKt.first(Permissions.INSTANCE.getPermissionsToAllow(this))) {
                case Manifest.permission.READ_CONTACTS:
                case Manifest.permission.WRITE_CONTACTS:
                    setContactsPermissionScreenContent();
                    break;
                case Manifest.permission.READ_CALL_LOG:
                    setCallLogPermissionScreenContent();
                    break;
                case Manifest.permission.READ_SMS:
                    setSmsPermissionScreenContent();
                    break;
                case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                case Manifest.permission.READ_MEDIA_IMAGES:
                case Manifest.permission.READ_MEDIA_VIDEO:
                    setMediaPermissionScreenContent();
                    break;
                case Manifest.permission.POST_NOTIFICATIONS:
                    setNotificationPermissionScreenContent();
                    break;
                default:
                    // A first entry matching none of the cases, such as CAMERA, advances the
                    // wizard with the current action instead of showing a screen.
                    Activities.INSTANCE.startNextWizardActivity(this, action);
            }

        } else {
            // First run: all five grants are read up front and the first one missing wins, in the
            // fixed order SMS, call log, contacts, media, notifications.
            final boolean isSmsPermissionGranted = Permissions.INSTANCE.isSmsPermissionGranted(this);
            final boolean isCallLogPermissionGranted = Permissions.INSTANCE.isCallLogPermissionGranted(this);
            final boolean isContactsPermissionGranted = Permissions.INSTANCE.isContactsPermissionGranted(this);
            final boolean isMediaPermissionGranted = Permissions.INSTANCE.isMediaPermissionGranted(this);
            final boolean isNotificationPermissionGranted = Permissions.INSTANCE.isNotificationPermissionGranted(this);

            if (!isSmsPermissionGranted) {
                setSmsPermissionScreenContent();
            } else if (!isCallLogPermissionGranted) {
                setCallLogPermissionScreenContent();
            } else if (!isContactsPermissionGranted) {
                setContactsPermissionScreenContent();
            } else if (!isMediaPermissionGranted) {
                setMediaPermissionScreenContent();
            } else if (!isNotificationPermissionGranted && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                setNotificationPermissionScreenContent();
            } else {
                Activities.INSTANCE.startNextWizardActivity(this, action);
            }
        }
    }

    /**
     * Fills the shared views for the media request. This is the only screen that offers a skip
     * button, and the only one that enables the Up button in the action bar.
     */
    private void setMediaPermissionScreenContent() {

        setTitle(getString(R.string.wizard_authorization_media_title));

        if (headingView != null) headingView.setText(getString(R.string.wizard_authorization_media_heading));
        if (headingView != null) headingView.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_menu_gallery, 0);
        if (functionTextView != null) functionTextView.setText(getText(R.string.wizard_authorization_media_function_text));
        if (button != null) button.setText(getString(R.string.wizard_authorization_media_button));
        if (button != null) button.setOnClickListener(view -> {
            // On API 33+ the rationale counts if either the image or the video permission would
            // show one. This keeps the asked-flag logic working when only one of the two was
            // denied.
            final boolean askedMedia = prefs.getAskedPermission(prefs.getAskedMediaKey());
            final boolean showMediaRequestPermissionRationale;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                showMediaRequestPermissionRationale =
                        ActivityCompat.shouldShowRequestPermissionRationale(AuthorizationActivity.this, Manifest.permission.READ_MEDIA_IMAGES) ||
                                ActivityCompat.shouldShowRequestPermissionRationale(AuthorizationActivity.this, Manifest.permission.READ_MEDIA_VIDEO);
            } else {
                showMediaRequestPermissionRationale =
                        ActivityCompat.shouldShowRequestPermissionRationale(AuthorizationActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE);
            }
            if (!showMediaRequestPermissionRationale && askedMedia) {
                Dialogs.INSTANCE.showGoToSettingsDialog(AuthorizationActivity.this);
            } else {
                if (!askedMedia) prefs.setAskedPermission(prefs.getAskedMediaKey(), true);
                String[] permissions;
                // The permission list depends on the platform version: two media permissions from
                // API 33, and the single storage permission below it. The same split is used in
                // setContent and in the result handler.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    permissions = new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO};
                } else {
                    permissions = new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE};
                }
                Permissions.INSTANCE.requestPermissions(AuthorizationActivity.this, permissions, Permissions.PERMISSION_MEDIA_REQUEST_CODE);
            }
        });
        // Visibility is set to VISIBLE explicitly because the other screens set it to GONE on the
        // same shared button.
        if (buttonSkip != null) buttonSkip.setVisibility(View.VISIBLE);
        if (buttonSkip != null) buttonSkip.setText(getString(R.string.error_permissionsDenied_continue));
        // Skipping turns off both photo and video sync and then leaves the screen. Where it goes
        // depends on the sync flag and the action, and the activity finishes on every path.
        if (buttonSkip != null) buttonSkip.setOnClickListener(view -> {
            if (prefs != null) {
                prefs.setPhotosSyncEnabled(false);
            }
            if (prefs != null) {
                prefs.setVideosSyncEnabled(false);
            }
            // This dereferences prefs without the guard used just above.
            if (prefs.getCanSyncFlag()) {
                // Returning user: the main activity is the default destination. The two
                // FROM_SETTINGS actions return to settings.
                Class<?> actClass = Activities.INSTANCE.getMainActivity();
                if (action != null) {
                    if (action.equals("ACTION_GO_TO_MEDIA_AUTH_FROM_SETTINGS")) {
                        actClass = Activities.INSTANCE.getSettingsActivity();
                    } else if (action.equals("ACTION_GO_TO_SMS_AUTH_FROM_SETTINGS")) {
                        actClass = Activities.INSTANCE.getSettingsActivity();
                    } else if (action.equals("ACTION_GO_TO_MEDIA_AUTH_FROM_MEDIA_SETTINGS")) {
                        // For the media-settings action, media sync settings is opened only if the
                        // permission is actually held. Otherwise the user lands on the main
                        // activity.
                        if (Permissions.INSTANCE.isMediaPermissionGranted(this)) {
                            actClass = Activities.INSTANCE.getMediaSyncSettingsActivity();
                        }
                    }
                }
                startActivity(new Intent(AuthorizationActivity.this, actClass));
                finish();
            } else {
                // First run: with media granted the next stop is media selection. Otherwise, on
                // API 33+, the user goes to the thank-you screen if notifications are granted, or
                // else the wizard continues with the notifications action. Below 33 the user goes
                // straight to the thank-you screen.
                if (Permissions.INSTANCE.isMediaPermissionGranted(this)) {
                    startActivity(new Intent(AuthorizationActivity.this, Activities.INSTANCE.getSelectMediaActivity()));
                } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    if (Permissions.INSTANCE.isNotificationPermissionGranted(this)) {
                        startActivity(new Intent(AuthorizationActivity.this, Activities.INSTANCE.getThankYouActivity()));
                    } else {
                        Activities.INSTANCE.startNextWizardActivity(this, "ACTION_GO_TO_NOTIFICATIONS_AUTH");
                    }
                } else {
                    startActivity(new Intent(AuthorizationActivity.this, Activities.INSTANCE.getThankYouActivity()));
                }
                finish();
            }
        });

        // Stores the media action only if none is set. The Up button is shown only when the sync
        // flag is false, and pressing it returns to account selection through
        // onOptionsItemSelected.
        if (action == null) action = "ACTION_GO_TO_MEDIA_AUTH";
        ProgressBar pBar = findViewById(R.id.guide_progressbar);
        int progress = Tools.INSTANCE.setGuideProgress(this, action);
        pBar.setProgress(progress);

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(!prefs.getCanSyncFlag());
        }
    }

    /**
     * Fills the shared views for the POST_NOTIFICATIONS request and hides the skip button. Like
     * the camera screen, it leaves the heading icon and the permission text as an earlier screen
     * set them.
     */
    private void setNotificationPermissionScreenContent() {

        setTitle(getString(R.string.wizard_authorization_notifications_title));

        if (headingView != null) headingView.setText(getString(R.string.wizard_authorization_notifications_heading));
        if (functionTextView != null) functionTextView.setText(getString(R.string.wizard_authorization_notifications_function_text));
        if (button != null) button.setText(getString(R.string.wizard_authorization_notifications_button));
        if (button != null) button.setOnClickListener(view -> {
            final boolean askedNotifications = prefs.getAskedPermission(prefs.getAskedNotificationsKey());
            if (!ActivityCompat.shouldShowRequestPermissionRationale(AuthorizationActivity.this, Manifest.permission.POST_NOTIFICATIONS) && askedNotifications) {
                Dialogs.INSTANCE.showGoToSettingsDialog(AuthorizationActivity.this);
            } else {
                if (!askedNotifications) prefs.setAskedPermission(prefs.getAskedNotificationsKey(), true);
                // Inside the lambda, this still refers to the activity, so the request goes
                // through the same activity as the other screens.
                Permissions.INSTANCE.requestPermissions(this, new String[]{Manifest.permission.POST_NOTIFICATIONS}, Permissions.PERMISSION_NOTIFICATIONS_REQUEST_CODE);
            }
        });
        if (buttonSkip != null) buttonSkip.setVisibility(View.GONE);

        if (action == null) action = "ACTION_GO_TO_NOTIFICATIONS_AUTH";
        ProgressBar pBar = findViewById(R.id.guide_progressbar);
        int progress = Tools.INSTANCE.setGuideProgress(this, action);
        pBar.setProgress(progress);
    }

    /**
     * Fills the shared views for a single READ_SMS request under the SMS request code. It uses the
     * same asked-flag and rationale check as the other screens, and the skip button is hidden.
     */
    private void setSmsPermissionScreenContent() {

        setTitle(getString(R.string.wizard_authorization_sms_title));

        if (headingView != null) headingView.setText(getString(R.string.wizard_authorization_sms_heading));
        if (headingView != null) headingView.setCompoundDrawablesWithIntrinsicBounds(0, 0, android.R.drawable.ic_dialog_email, 0);
        if (functionTextView != null) functionTextView.setText(getText(R.string.wizard_authorization_sms_function_text));
        if (permissionTextView != null) permissionTextView.setText(getText(R.string.wizard_authorization_sms_permission_text));
        if (button != null) button.setText(getString(R.string.wizard_authorization_sms_button));
        if (button != null) button.setOnClickListener(view -> {
            final boolean askedMessages = prefs.getAskedPermission(prefs.getAskedSMSKey());
            if (!ActivityCompat.shouldShowRequestPermissionRationale(AuthorizationActivity.this, Manifest.permission.READ_SMS) && askedMessages) {
                Dialogs.INSTANCE.showGoToSettingsDialog(AuthorizationActivity.this);
            } else {
                if (!askedMessages) prefs.setAskedPermission(prefs.getAskedSMSKey(), true);
                Permissions.INSTANCE.requestPermissions(AuthorizationActivity.this, new String[]{Manifest.permission.READ_SMS}, Permissions.PERMISSION_SMS_REQUEST_CODE);
            }
        });
        if (buttonSkip != null) buttonSkip.setVisibility(View.GONE);

        if (action == null) action = "ACTION_GO_TO_SMS_AUTH";
        ProgressBar pBar = findViewById(R.id.guide_progressbar);
        int progress = Tools.INSTANCE.setGuideProgress(this, action);
        pBar.setProgress(progress);
    }

    /**
     * Only the media request code is handled, and RESULT_OK and RESULT_CANCELED lead to the same
     * path. A returning user goes to media sync settings, settings or main according to the
     * action. A first-run user goes to media selection. Both paths finish the activity.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any other result code or request code does nothing beyond the superclass call.
        if (resultCode == RESULT_OK || resultCode == RESULT_CANCELED) {

            if (requestCode == Permissions.PERMISSION_MEDIA_REQUEST_CODE) {
                if (prefs.getCanSyncFlag()) {
                    Class<?> actClass = Activities.INSTANCE.getMainActivity();
                    if (Intrinsics.areEqual(action, "ACTION_GO_TO_MEDIA_AUTH_FROM_MEDIA_SETTINGS")) {
                        actClass = Activities.INSTANCE.getMediaSyncSettingsActivity();
                    } else if (Intrinsics.areEqual(action, "ACTION_GO_TO_MEDIA_AUTH_FROM_SETTINGS")) {
                        actClass = Activities.INSTANCE.getSettingsActivity();
                    }
                    startActivity(new Intent(AuthorizationActivity.this, actClass));
                    finish();
                } else {
                    startActivity(new Intent(AuthorizationActivity.this, Activities.INSTANCE.getSelectMediaActivity()));
                    finish();
                }
            }
        }
    }

    /**
     * The order of steps matters. The layout must be set before findViewById can bind the views,
     * and prefs and action must be assigned before setContent reads them.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.guide_authorization);

        prefs = new Preferences(AuthorizationActivity.this);

        headingView = findViewById(R.id.heading);
        functionTextView = findViewById(R.id.function_text);
        permissionTextView = findViewById(R.id.permission_text);
        button = findViewById(R.id.button);
        buttonSkip = findViewById(R.id.button_skip);

        final TextView privacyLink = findViewById(R.id.privacy_link);
        // LinkMovementMethod makes links inside the privacy text clickable. Without it they would
        // render as plain text.
        privacyLink.setMovementMethod(LinkMovementMethod.getInstance());

        // May be null, for example when the activity is launched without an action. The screen
        // setters then supply a default.
        action = getIntent().getAction();

        setContent();
    }

    /**
     * Rebuilds the screen by calling setContent with the action field as it currently stands. The
     * new intent's action is not read here.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setContent();
    }

    /**
     * The Up arrow, enabled only on the media screen for first-run users, goes back to account
     * selection and finishes this activity. Other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home: {
                startActivity(new Intent(AuthorizationActivity.this, Activities.INSTANCE.getSelectAccountsActivity()));
                finish();
                return true;
            }
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Decides what follows a permission dialog. The grant state of every permission is re-read
     * through Permissions instead of using grantResults, so each branch can jump to whichever
     * screen is still missing.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NotNull String[] permissions,
                                           @NotNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // A true sync flag selects the returning-user paths, which chain through every missing
        // permission. A false flag selects the first-run paths, which step through the wizard
        // order.
        final boolean alreadySynced = prefs.getCanSyncFlag();
        final boolean isSmsPermissionGranted = Permissions.INSTANCE.isSmsPermissionGranted(this);
        final boolean isCallLogPermissionGranted = Permissions.INSTANCE.isCallLogPermissionGranted(this);
        final boolean isContactsPermissionGranted = Permissions.INSTANCE.isContactsPermissionGranted(this);
        final boolean isMediaPermissionGranted = Permissions.INSTANCE.isMediaPermissionGranted(this);
        final boolean isNotificationPermissionGranted = Permissions.INSTANCE.isNotificationPermissionGranted(this);
        final boolean isCameraPermissionGranted = Permissions.INSTANCE.isCameraPermissionGranted(this);

        // The media screen is only shown again when photo or video sync is enabled.
        final boolean syncMedia;

        if (!prefs.getPhotosSyncEnabled() && !prefs.getVideosSyncEnabled()) {
            syncMedia = false;
        } else {
            syncMedia = true;
        }

        // Returning user after the contacts request: checks SMS, then call log, then media, then
        // notifications. The first one still needed, and not disabled in the sync settings, gets
        // its screen. If none is needed the user goes to the main activity. Contacts itself is not
        // re-checked on this path.
        if (requestCode == Permissions.PERMISSION_CONTACTS_REQUEST_CODE) {
            if (alreadySynced) {
                if (isSmsPermissionGranted || !prefs.getSmsSyncEnabled()) {
                    if (isCallLogPermissionGranted || !prefs.getCallLogSyncEnabled()) {
                        if (isMediaPermissionGranted || !syncMedia) {
                            if (isNotificationPermissionGranted) {
                                startActivity(new Intent(AuthorizationActivity.this, Activities.INSTANCE.getMainActivity()));
                                finish();
                            } else {
                                setNotificationPermissionScreenContent();
                            }
                        } else {
                            setMediaPermissionScreenContent();
                        }
                    } else {
                        setCallLogPermissionScreenContent();
                    }
                } else {
                    setSmsPermissionScreenContent();
                }
            } else {
                // First run: granted contacts ends the permission steps and opens account
                // selection. Example order: SMS granted leads to the call log screen, call log
                // granted leads to the contacts screen, and contacts granted leads to account
                // selection.
                if (isContactsPermissionGranted) {
                    startActivity(new Intent(AuthorizationActivity.this, Activities.INSTANCE.getSelectAccountsActivity()));
                    finish();
                } else {
                    // A true rationale means the user denied without choosing "don't ask again",
                    // so a toast is enough. A false rationale after a denial means the system
                    // dialog will not appear again, so settings is the only remaining route.
                    if (ActivityCompat.shouldShowRequestPermissionRationale(AuthorizationActivity.this, Manifest.permission.READ_CONTACTS)) {
                        Toast.makeText(AuthorizationActivity.this, getString(R.string.wizard_authorization_coreFunction_text), Toast.LENGTH_LONG).show();
                    } else {
                        Dialogs.INSTANCE.showGoToSettingsDialog(AuthorizationActivity.this);
                    }
                }
            }

        } else if (requestCode == Permissions.PERMISSION_SMS_REQUEST_CODE) {
            // Returning user after the SMS request: the call log, contacts, media and
            // notifications checks run in that order. Contacts has no sync-disabled escape, so it
            // must be granted to get past this chain.
            if (alreadySynced) {
                if (isCallLogPermissionGranted || !prefs.getCallLogSyncEnabled()) {
                    if (isContactsPermissionGranted) {
                        if (isMediaPermissionGranted || !syncMedia) {
                            if (isNotificationPermissionGranted) {
                                // When everything is held, the user returns to settings if they
                                // came from the SMS settings entry, and to the main activity
                                // otherwise.
                                startActivity(new Intent(AuthorizationActivity.this, (Intrinsics.areEqual(action, "ACTION_GO_TO_SMS_AUTH_FROM_SETTINGS")) ? Activities.INSTANCE.getSettingsActivity() : Activities.INSTANCE.getMainActivity()));
                                finish();
                            } else {
                                setNotificationPermissionScreenContent();
                            }
                        } else {
                            setMediaPermissionScreenContent();
                        }
                    } else {
                        setContactsPermissionScreenContent();
                    }
                } else {
                    setCallLogPermissionScreenContent();
                }
            } else {
                // First run: granting SMS marks SMS sync as checked and moves to the call log
                // screen. A denial only shows a toast, with no settings dialog on this path.
                if (isSmsPermissionGranted) {
                    if (prefs != null) prefs.setSmsSyncChecked(true);
                    setCallLogPermissionScreenContent();
                } else {
                    Toast.makeText(AuthorizationActivity.this, getString(R.string.wizard_authorization_coreFunction_text), Toast.LENGTH_LONG).show();
                }
            }

        } else if (requestCode == Permissions.PERMISSION_MEDIA_REQUEST_CODE) {
            // Returning user: navigation depends only on the action, whether or not media was
            // granted. The default is the main activity, and the two FROM_SETTINGS actions lead
            // back to settings.
            if (alreadySynced) {
                Class<?> actClass = Activities.INSTANCE.getMainActivity();
                if (action != null) {
                    if (action.equals("ACTION_GO_TO_MEDIA_AUTH_FROM_MEDIA_SETTINGS")) {
                        actClass = Activities.INSTANCE.getMediaSyncSettingsActivity();
                    } else if (action.equals("ACTION_GO_TO_MEDIA_AUTH_FROM_SETTINGS")) {
                        actClass = Activities.INSTANCE.getSettingsActivity();
                    } else if (action.equals("ACTION_GO_TO_SMS_AUTH_FROM_SETTINGS")) {
                        actClass = Activities.INSTANCE.getSettingsActivity();
                    }
                }
                startActivity(new Intent(AuthorizationActivity.this, actClass));
                finish();
            } else {
                // First run: a grant opens media selection. A denial shows either the explanation
                // toast or the settings dialog, using the same version-dependent rationale test as
                // the media button.
                if (isMediaPermissionGranted) {
                    startActivity(new Intent(AuthorizationActivity.this, Activities.INSTANCE.getSelectMediaActivity()));
                    finish();
                } else {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                            ? (ActivityCompat.shouldShowRequestPermissionRationale(AuthorizationActivity.this, Manifest.permission.READ_MEDIA_IMAGES) || ActivityCompat.shouldShowRequestPermissionRationale(AuthorizationActivity.this, Manifest.permission.READ_MEDIA_VIDEO))
                            : ActivityCompat.shouldShowRequestPermissionRationale(AuthorizationActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                        Toast.makeText(AuthorizationActivity.this, getString(R.string.wizard_authorization_function_media_text), Toast.LENGTH_LONG).show();
                    } else {
                        Dialogs.INSTANCE.showGoToSettingsDialog(AuthorizationActivity.this);
                    }
                }
            }

        } else if (requestCode == Permissions.PERMISSION_CALL_LOG_REQUEST_CODE) {
            // Returning user after the call log request: the SMS check (or SMS sync disabled),
            // contacts, media and notifications checks run in that order. If all pass, the user
            // goes to settings for the call log settings action and to the main activity
            // otherwise.
            if (alreadySynced) {
                if (isSmsPermissionGranted || !prefs.getSmsSyncEnabled()) {
                    if (isContactsPermissionGranted) {
                        if (isMediaPermissionGranted || !syncMedia) {
                            if (isNotificationPermissionGranted) {
                                startActivity(new Intent(AuthorizationActivity.this, (Intrinsics.areEqual(action, "ACTION_GO_TO_CALL_LOG_AUTH_FROM_SETTINGS")) ? Activities.INSTANCE.getSettingsActivity() : Activities.INSTANCE.getMainActivity()));
                                finish();
                            } else {
                                setNotificationPermissionScreenContent();
                            }
                        } else {
                            setMediaPermissionScreenContent();
                        }
                    } else {
                        setContactsPermissionScreenContent();
                    }
                } else {
                    setSmsPermissionScreenContent();
                }
            } else {
                // First run: granting the call log marks call log sync as checked and moves on to
                // the contacts screen, the next step in the wizard order.
                if (isCallLogPermissionGranted) {
                    if (prefs != null) prefs.setCallLogSyncChecked(true);
                    setContactsPermissionScreenContent();
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(AuthorizationActivity.this, Manifest.permission.READ_CALL_LOG)) {
                        Toast.makeText(AuthorizationActivity.this, getString(R.string.wizard_authorization_coreFunction_text), Toast.LENGTH_LONG).show();
                    } else {
                        Dialogs.INSTANCE.showGoToSettingsDialog(AuthorizationActivity.this);
                    }
                }
            }

        } else if (requestCode == Permissions.PERMISSION_NOTIFICATIONS_REQUEST_CODE) {
            // Returning user: below API 33 there is no runtime notification permission, so the
            // user goes to the main activity regardless. From API 33 a denial re-shows the same
            // screen.
            if (alreadySynced) {
                if (isNotificationPermissionGranted || Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
                    startActivity(new Intent(AuthorizationActivity.this, Activities.INSTANCE.getMainActivity()));
                    finish();
                } else {
                    setNotificationPermissionScreenContent();
                }
            } else {
                // First run: the notification grant is the last step and leads to the thank-you
                // screen. A denial uses the same toast-or-settings choice as the other screens.
                if (isNotificationPermissionGranted) {
                    startActivity(new Intent(AuthorizationActivity.this, Activities.INSTANCE.getThankYouActivity()));
                    finish();
                } else {
                    if (ActivityCompat.shouldShowRequestPermissionRationale(AuthorizationActivity.this, Manifest.permission.POST_NOTIFICATIONS)) {
                        Toast.makeText(AuthorizationActivity.this, getString(R.string.wizard_authorization_coreFunction_text), Toast.LENGTH_LONG).show();
                    } else {
                        Dialogs.INSTANCE.showGoToSettingsDialog(AuthorizationActivity.this);
                    }
                }
            }

        } else if (requestCode == Permissions.PERMISSION_CAMERA_REQUEST_CODE) {

            // The camera result ignores the sync flag. A grant starts the QR scan with the login
            // request string and finishes, and a denial shows the camera explanation or the
            // settings dialog.
            if (isCameraPermissionGranted) {
                Activities.INSTANCE.startScanQrCodeActivity(this, "GET_QR_CODE_FOR_LOGIN");
                finish();
            } else {
                if (ActivityCompat.shouldShowRequestPermissionRationale(AuthorizationActivity.this, Manifest.permission.CAMERA)) {
                    Toast.makeText(AuthorizationActivity.this, getString(R.string.wizard_authorization_function_camera_text), Toast.LENGTH_LONG).show();
                } else {
                    Dialogs.INSTANCE.showGoToSettingsDialog(AuthorizationActivity.this);
                }
            }
        }
    }
}
