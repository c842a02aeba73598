/*
 * Runs the guide screen that asks for one runtime permission at a time: contacts, SMS, media, call
 * log, notifications or camera. Every screen reuses the same title, text view, grant button and
 * skip button. onCreate reads the intent action, and setContent uses it to pick the first screen;
 * with no known action it uses either the first entry from Permissions.getPermissionsToAllow or a
 * fixed order of checks. Each grant button requests permissions under its own request code, and
 * onRequestPermissionsResult uses that code together with the sync preferences to show another
 * screen or start another activity. The skip buttons set up by the SMS, media and call-log screens
 * turn off the matching sync preference before moving on, and whichever screen method ran last
 * decides what both buttons do.
 */
package com.pellera.android.guide;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pellera.android.R;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.activity.Activities;
import com.pellera.android.toolkit.Permissions;
import com.pellera.android.toolkit.Tools;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.internal.Intrinsics;

public final class AuthorizationActivity extends AppCompatActivity {
    /**
     * Intent action, read once in onCreate. It chooses the first screen in setContent and the
     * destination after a grant or a skip. It is only compared against fixed action strings, so
     * null or an unknown value takes the default branches.
     */
    private String action;
    /**
     * Shared grant button; each screen method replaces its click listener, so only the latest
     * screen's request is wired to it.
     */
    private Button button;
    /**
     * Shared skip button; each screen that uses it resets its visibility, label and listener,
     * because the previous screen may have changed them.
     */
    private Button buttonSkip;
    /**
     * Created in onCreate; most handlers checkNotNull it, so none of them may run before onCreate
     * has set it.
     */
    private Preferences prefs;
    private TextView textView;

    /**
     * Builds the call-log screen, whose skip button lets the user continue without call-log sync.
     * Every view is null-checked here, so a layout without one of these views still gets the
     * title.
     */
    private final void setCallLogPermissionScreenContent() {
        setTitle(getString(R.string.guide_authorization_callLog_title));
        TextView textView = this.textView;
        if (textView != null) {
            textView.setText(getString(R.string.guide_authorization_callLog_text));
        }
        View button = this.button;
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AuthorizationActivity.setCallLogPermissionScreenContent$lambda$7(AuthorizationActivity.this, view);
                }
            });
        }
        View buttonSkip = this.buttonSkip;
        if (buttonSkip != null) {
            // Made visible again because the contacts and notification screens hide this same
            // shared button.
            buttonSkip.setVisibility(0);
        }
        // Button extends TextView, so setText on this reference changes the skip button's label.
        TextView buttonSkipText = this.buttonSkip;
        if (buttonSkipText != null) {
            buttonSkipText.setText(getString(R.string.calls_sync_message_continue));
        }
        View buttonSkipView = this.buttonSkip;
        if (buttonSkipView != null) {
            buttonSkipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AuthorizationActivity.setCallLogPermissionScreenContent$lambda$8(AuthorizationActivity.this, view);
                }
            });
        }
    }

    private static final void setCallLogPermissionScreenContent$lambda$7(AuthorizationActivity authorizationActivity, View view) {
        Intrinsics.checkNotNullParameter(authorizationActivity, "this$0");
        // Request code 10005 routes the system answer to the call-log case of
        // onRequestPermissionsResult.
        Permissions.INSTANCE.requestPermissions(authorizationActivity, new String[]{"android.permission.READ_CALL_LOG"}, 10005);
    }

    /**
     * Skip handler for the call-log screen: it turns off call-log sync and then chooses where to
     * go by action.
     */
    private static final void setCallLogPermissionScreenContent$lambda$8(AuthorizationActivity authorizationActivity, View view) {
        Intrinsics.checkNotNullParameter(authorizationActivity, "this$0");
        Preferences preferences = authorizationActivity.prefs;
        Intrinsics.checkNotNull(preferences);
        preferences.setCallLogSyncEnabled(false);
        // On API 33+ a missing notification grant takes priority over every action route. Below 33
        // the check falls through to the action routes; for example, "ACTION_GO_TO_CALL_LOG_AUTH"
        // on API 30 opens the thank-you activity.
        if (!Permissions.INSTANCE.isNotificationPermissionGranted(authorizationActivity) && Build.VERSION.SDK_INT >= 33) {
            authorizationActivity.setNotificationPermissionScreenContent();
        } else if (Intrinsics.areEqual(authorizationActivity.action, "ACTION_GO_TO_CALL_LOG_AUTH_FROM_SETTINGS")) {
            authorizationActivity.startActivity(new Intent(authorizationActivity, Activities.INSTANCE.getSettingsActivity()));
        } else if (Intrinsics.areEqual(authorizationActivity.action, "ACTION_GO_TO_CALL_LOG_AUTH")) {
            authorizationActivity.startActivity(new Intent(authorizationActivity, Activities.INSTANCE.getThankYouActivity()));
        } else {
            // Any other action, including null, is passed on so the shared guide flow picks the
            // next step.
            Activities.INSTANCE.startNextGuideActivity(authorizationActivity, authorizationActivity.action);
        }
    }

    /**
     * Builds the camera screen. checkNotNull makes a missing text view or button fail fast, and
     * the skip button is left in whatever state it already has.
     */
    private final void setCameraPermissionScreenContent() {
        setTitle(getString(R.string.guide_authorization_camera_title));
        TextView textView = this.textView;
        Intrinsics.checkNotNull(textView);
        textView.setText(getString(R.string.guide_authorization_camera_text));
        View button = this.button;
        Intrinsics.checkNotNull(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AuthorizationActivity.setCameraPermissionScreenContent$lambda$6(AuthorizationActivity.this, view);
            }
        });
    }

    private static final void setCameraPermissionScreenContent$lambda$6(AuthorizationActivity authorizationActivity, View view) {
        Intrinsics.checkNotNullParameter(authorizationActivity, "this$0");
        // Request code 10006 leads to the QR-code scan when the camera is granted.
        Permissions.INSTANCE.requestPermissions(authorizationActivity, new String[]{"android.permission.CAMERA"}, 10006);
    }

    /**
     * Builds the contacts screen; the skip button is hidden, so the contacts step can only be
     * passed by answering the permission request.
     */
    private final void setContactsPermissionScreenContent() {
        setTitle(getString(R.string.guide_authorization_contacts_title));
        TextView textView = this.textView;
        Intrinsics.checkNotNull(textView);
        textView.setText(getString(R.string.guide_authorization_contacts_text));
        View button = this.button;
        Intrinsics.checkNotNull(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AuthorizationActivity.setContactsPermissionScreenContent$lambda$0(AuthorizationActivity.this, view);
            }
        });
        View buttonSkip = this.buttonSkip;
        if (buttonSkip != null) {
            buttonSkip.setVisibility(8);
        }
    }

    private static final void setContactsPermissionScreenContent$lambda$0(AuthorizationActivity authorizationActivity, View view) {
        Intrinsics.checkNotNullParameter(authorizationActivity, "this$0");
        // Read and write contacts are asked for in one dialog under code 10002, and the result
        // handler checks grant state itself.
        Permissions.INSTANCE.requestPermissions(authorizationActivity, new String[]{"android.permission.READ_CONTACTS", "android.permission.WRITE_CONTACTS"}, 10002);
    }

    /**
     * Picks the screen to show. An explicit action goes straight to its screen. Otherwise, when
     * the can-sync flag is set, the first permission still to allow decides. Failing both, a fixed
     * check order runs: contacts, SMS, media, call log and notifications.
     */
    private final void setContent() {
        String action = this.action;
        // The guard is needed because a Java switch on a null String throws NullPointerException.
        if (action != null) {
            switch (action) {
                case "ACTION_GO_TO_CONTACTS_AUTH":
                    setContactsPermissionScreenContent();
                    return;
                case "ACTION_GO_TO_SMS_AUTH":
                case "ACTION_GO_TO_SMS_AUTH_FROM_SETTINGS":
                    setSmsPermissionScreenContent();
                    return;
                case "ACTION_GO_TO_NOTIFICATIONS_AUTH":
                    setNotificationPermissionScreenContent();
                    return;
                case "ACTION_GO_TO_CALL_LOG_AUTH":
                case "ACTION_GO_TO_CALL_LOG_AUTH_FROM_SETTINGS":
                    setCallLogPermissionScreenContent();
                    return;
                case "ACTION_GO_TO_CAMERA_AUTH":
                    setCameraPermissionScreenContent();
                    return;
                case "ACTION_GO_TO_MEDIA_AUTH":
                case "ACTION_GO_TO_MEDIA_AUTH_FROM_SETTINGS":
                // All three media actions share one check, and an already granted media permission
                // goes straight to the next guide step with the same action.
                case "ACTION_GO_TO_MEDIA_AUTH_FROM_MEDIA_SETTINGS":
                    // Android 13+ splits media access into separate photo and video permissions
                    if (Build.VERSION.SDK_INT >= 33) {
                        Permissions permissions = Permissions.INSTANCE;
                        boolean isPhotosPermissionGranted = permissions.isPhotosPermissionGranted(this);
                        boolean isVideosPermissionGranted = permissions.isVideosPermissionGranted(this);
                        if (!isPhotosPermissionGranted || !isVideosPermissionGranted) {
                            setMediaPermissionScreenContent();
                            return;
                        }
                        Activities.INSTANCE.startNextGuideActivity(this, this.action);
                        return;
                    }
                    // Below API 33, media access is judged by the write-storage grant alone.
                    if (!Permissions.INSTANCE.isWriteStoragePermissionGranted(this)) {
                        setMediaPermissionScreenContent();
                        return;
                    }
                    Activities.INSTANCE.startNextGuideActivity(this, this.action);
                    return;
                // Unknown actions fall through to the inference below instead of showing a screen.
                default:
                    break;
            }
        }
        Preferences preferences = this.prefs;
        // A null prefs compares as null, not TRUE, so this branch runs only when the flag is
        // really true.
        if (Intrinsics.areEqual(preferences != null ? Boolean.valueOf(preferences.getCanSyncFlag()) : null, Boolean.TRUE)) {
            // CollectionsKt.first throws NoSuchElementException on an empty list, so this path
            // needs at least one permission still missing. The list's order decides which screen
            // appears first.
            String firstPermission = (String) CollectionsKt.first(Permissions.INSTANCE.getPermissionsToAllow(this));
            switch (firstPermission) {
                case "android.permission.POST_NOTIFICATIONS":
                    setNotificationPermissionScreenContent();
                    return;
                case "android.permission.READ_CALL_LOG":
                    setCallLogPermissionScreenContent();
                    return;
                case "android.permission.READ_SMS":
                case "android.permission.WRITE_SMS":
                    setSmsPermissionScreenContent();
                    return;
                case "android.permission.READ_MEDIA_IMAGES":
                case "android.permission.READ_MEDIA_VIDEO":
                case "android.permission.WRITE_EXTERNAL_STORAGE":
                    setMediaPermissionScreenContent();
                    return;
                case "android.permission.READ_CONTACTS":
                case "android.permission.WRITE_CONTACTS":
                    setContactsPermissionScreenContent();
                    return;
                // A permission with no screen of its own here, such as camera, falls to the next
                // guide step.
                default:
                    break;
            }
            Activities.INSTANCE.startNextGuideActivity(this, this.action);
            return;
        }
        // Fixed order without the can-sync flag: contacts, then SMS, then media, then call log if
        // the backup feature is on, then notifications on API 33+. For example, with contacts and
        // SMS granted but media missing, the media screen is shown.
        Permissions permissions = Permissions.INSTANCE;
        boolean isContactsPermissionGranted = permissions.isContactsPermissionGranted(this);
        boolean isSmsPermissionGranted = permissions.isSmsPermissionGranted(this);
        boolean isNotificationPermissionGranted = permissions.isNotificationPermissionGranted(this);
        boolean isCallLogPermissionGranted = permissions.isCallLogPermissionGranted(this);
        Preferences preferences2 = this.prefs;
        Intrinsics.checkNotNull(preferences2);
        boolean featureCallLogBackupEnabled = preferences2.getFeatureCallLogBackupEnabled();
        if (!isContactsPermissionGranted) {
            setContactsPermissionScreenContent();
        } else if (!isSmsPermissionGranted) {
            setSmsPermissionScreenContent();
        } else if (!permissions.isMediaPermissionGranted(this)) {
            setMediaPermissionScreenContent();
        } else if (isCallLogPermissionGranted || !featureCallLogBackupEnabled) {
            if (!isNotificationPermissionGranted && Build.VERSION.SDK_INT >= 33) {
                setNotificationPermissionScreenContent();
            } else {
                Activities.INSTANCE.startNextGuideActivity(this, this.action);
            }
        } else {
            setCallLogPermissionScreenContent();
        }
    }

    /**
     * Builds the media screen; its skip button continues without photo and video sync.
     */
    private final void setMediaPermissionScreenContent() {
        setTitle(getString(R.string.guide_authorization_media_title));
        TextView textView = this.textView;
        Intrinsics.checkNotNull(textView);
        textView.setText(getString(R.string.guide_authorization_media_text));
        View button = this.button;
        Intrinsics.checkNotNull(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AuthorizationActivity.setMediaPermissionScreenContent$lambda$3(AuthorizationActivity.this, view);
            }
        });
        View buttonSkip = this.buttonSkip;
        if (buttonSkip != null) {
            buttonSkip.setVisibility(0);
        }
        TextView buttonSkipText = this.buttonSkip;
        if (buttonSkipText != null) {
            buttonSkipText.setText(getString(R.string.error_permissionsDenied_continue));
        }
        View buttonSkipView = this.buttonSkip;
        if (buttonSkipView != null) {
            buttonSkipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AuthorizationActivity.setMediaPermissionScreenContent$lambda$4(AuthorizationActivity.this, view);
                }
            });
        }
    }

    /**
     * Skip handler for the media screen: it turns off photo and video sync, then routes by the
     * can-sync flag and the action.
     */
    private static final void setMediaPermissionScreenContent$lambda$4(AuthorizationActivity authorizationActivity, View view) {
        Intrinsics.checkNotNullParameter(authorizationActivity, "this$0");
        Preferences preferences = authorizationActivity.prefs;
        Intrinsics.checkNotNull(preferences);
        preferences.setPhotosSyncEnabled(false);
        Preferences preferences2 = authorizationActivity.prefs;
        Intrinsics.checkNotNull(preferences2);
        preferences2.setVideosSyncEnabled(false);
        Preferences preferences3 = authorizationActivity.prefs;
        Intrinsics.checkNotNull(preferences3);
        if (preferences3.getCanSyncFlag()) {
            String action = authorizationActivity.action;
            // Default destination; only the action checks below can replace it.
            Class<?> mainActivity = Activities.INSTANCE.getMainActivity();
            if (action != null) {
                // Each hash comparison is confirmed with equals, so only the exact action string
                // changes the target, and any other non-null action keeps the main activity.
                int hashCode = action.hashCode();
                if (hashCode != -639043699) {
                    if (hashCode != 474130610) {
                        if (hashCode == 1420863133 && action.equals("ACTION_GO_TO_SMS_AUTH_FROM_SETTINGS")) {
                            mainActivity = Activities.INSTANCE.getSettingsActivity();
                        }
                    } else if (action.equals("ACTION_GO_TO_MEDIA_AUTH_FROM_SETTINGS")) {
                        mainActivity = Activities.INSTANCE.getSettingsActivity();
                    }
                } else if (action.equals("ACTION_GO_TO_MEDIA_AUTH_FROM_MEDIA_SETTINGS")) {
                    Permissions permissions = Permissions.INSTANCE;
                    // Coming from media settings, the user returns there only if media access is
                    // granted anyway; otherwise the main activity is used.
                    if (permissions.isMediaPermissionGranted(authorizationActivity)) {
                        mainActivity = Activities.INSTANCE.getMediaSyncSettingsActivity();
                    }
                }
            }
            Preferences preferences4 = authorizationActivity.prefs;
            Intrinsics.checkNotNull(preferences4);
            if (preferences4.getFeatureCallLogBackupEnabled()) {
                Permissions permissions2 = Permissions.INSTANCE;
                // With the call-log feature on, the user leaves only if call log is already
                // granted or the user came from media settings. Otherwise the call-log screen
                // replaces this one in place, without finishing.
                if (permissions2.isCallLogPermissionGranted(authorizationActivity) || Intrinsics.areEqual(authorizationActivity.action, "ACTION_GO_TO_MEDIA_AUTH_FROM_MEDIA_SETTINGS")) {
                    authorizationActivity.startActivity(new Intent(authorizationActivity, mainActivity));
                    authorizationActivity.finish();
                    return;
                }
                authorizationActivity.setCallLogPermissionScreenContent();
                return;
            }
            authorizationActivity.startActivity(new Intent(authorizationActivity, mainActivity));
            authorizationActivity.finish();
            return;
        } else if (Permissions.INSTANCE.isMediaPermissionGranted(authorizationActivity)) {
            authorizationActivity.startActivity(new Intent(authorizationActivity, Activities.INSTANCE.getSelectMediaActivity()));
        } else {
            Preferences preferences5 = authorizationActivity.prefs;
            Intrinsics.checkNotNull(preferences5);
            // Fallback chain: the call-log guide if that feature is on, else the notification
            // guide on API 33+, else the thank-you activity.
            if (preferences5.getFeatureCallLogBackupEnabled()) {
                Activities.INSTANCE.startNextGuideActivity(authorizationActivity, "ACTION_GO_TO_CALL_LOG_AUTH");
            } else if (Build.VERSION.SDK_INT >= 33) {
                Activities.INSTANCE.startNextGuideActivity(authorizationActivity, "ACTION_GO_TO_NOTIFICATIONS_AUTH");
            } else {
                authorizationActivity.startActivity(new Intent(authorizationActivity, Activities.INSTANCE.getThankYouActivity()));
            }
        }
        // Reached only by the branches without the can-sync flag, closing this screen after the
        // next one starts.
        authorizationActivity.finish();
    }

    private static final void setMediaPermissionScreenContent$lambda$3(AuthorizationActivity authorizationActivity, View view) {
        Intrinsics.checkNotNullParameter(authorizationActivity, "this$0");
        // API 33+ asks for image and video read access, and older releases ask for write storage.
        // Both use code 10004, so one result case serves them.
        String[] mediaPermissions = Build.VERSION.SDK_INT >= 33 ? new String[]{"android.permission.READ_MEDIA_IMAGES", "android.permission.READ_MEDIA_VIDEO"} : new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"};
        Permissions.INSTANCE.requestPermissions(authorizationActivity, mediaPermissions, 10004);
    }

    /**
     * Builds the notifications screen and hides the skip button, so the user must answer the
     * request to move on.
     */
    private final void setNotificationPermissionScreenContent() {
        setTitle(getString(R.string.guide_authorization_notifications_title));
        TextView textView = this.textView;
        Intrinsics.checkNotNull(textView);
        textView.setText(getString(R.string.guide_authorization_notifications_text));
        View button = this.button;
        Intrinsics.checkNotNull(button);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                AuthorizationActivity.setNotificationPermissionScreenContent$lambda$5(AuthorizationActivity.this, view);
            }
        });
        View buttonSkip = this.buttonSkip;
        if (buttonSkip != null) {
            buttonSkip.setVisibility(8);
        }
    }

    private static final void setNotificationPermissionScreenContent$lambda$5(AuthorizationActivity authorizationActivity, View view) {
        Intrinsics.checkNotNullParameter(authorizationActivity, "this$0");
        // Request code 10001 maps to the notifications case of onRequestPermissionsResult.
        Permissions.INSTANCE.requestPermissions(authorizationActivity, new String[]{"android.permission.POST_NOTIFICATIONS"}, 10001);
    }

    /**
     * Builds the SMS screen; its skip button continues without SMS sync.
     */
    private final void setSmsPermissionScreenContent() {
        setTitle(getString(R.string.guide_authorization_sms_title));
        TextView textView = this.textView;
        if (textView != null) {
            textView.setText(getString(R.string.guide_authorization_sms_text));
        }
        View button = this.button;
        if (button != null) {
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AuthorizationActivity.setSmsPermissionScreenContent$lambda$1(AuthorizationActivity.this, view);
                }
            });
        }
        View buttonSkip = this.buttonSkip;
        if (buttonSkip != null) {
            buttonSkip.setVisibility(0);
        }
        TextView buttonSkipText = this.buttonSkip;
        if (buttonSkipText != null) {
            buttonSkipText.setText(getString(R.string.sms_sync_message_continue));
        }
        View buttonSkipView = this.buttonSkip;
        if (buttonSkipView != null) {
            buttonSkipView.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    AuthorizationActivity.setSmsPermissionScreenContent$lambda$2(AuthorizationActivity.this, view);
                }
            });
        }
    }

    private static final void setSmsPermissionScreenContent$lambda$1(AuthorizationActivity authorizationActivity, View view) {
        Intrinsics.checkNotNullParameter(authorizationActivity, "this$0");
        // Read and write SMS go in one request under code 10003.
        Permissions.INSTANCE.requestPermissions(authorizationActivity, new String[]{"android.permission.READ_SMS", "android.permission.WRITE_SMS"}, 10003);
    }

    /**
     * Skip handler for the SMS screen: it turns off SMS sync, and the media step follows unless
     * media access is already granted.
     */
    private static final void setSmsPermissionScreenContent$lambda$2(AuthorizationActivity authorizationActivity, View view) {
        Intrinsics.checkNotNullParameter(authorizationActivity, "this$0");
        Preferences preferences = authorizationActivity.prefs;
        Intrinsics.checkNotNull(preferences);
        preferences.setSmsSyncEnabled(false);
        if (Permissions.INSTANCE.isMediaPermissionGranted(authorizationActivity)) {
            // From SMS settings the user returns to settings; other actions go to the next guide
            // step.
            if (Intrinsics.areEqual(authorizationActivity.action, "ACTION_GO_TO_SMS_AUTH_FROM_SETTINGS")) {
                authorizationActivity.startActivity(new Intent(authorizationActivity, Activities.INSTANCE.getSettingsActivity()));
                return;
            }
            Activities.INSTANCE.startNextGuideActivity(authorizationActivity, authorizationActivity.action);
            return;
        }
        // Media not granted: the media screen is shown in place and the current action is kept.
        authorizationActivity.setMediaPermissionScreenContent();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // -1 and 0 are Activity.RESULT_OK and RESULT_CANCELED, so either outcome moves on.
        if ((resultCode == -1 || resultCode == 0) && requestCode == 10004) {
            Preferences preferences = this.prefs;
            Intrinsics.checkNotNull(preferences);
            // With the can-sync flag, the target is chosen by action; without it, media selection
            // opens.
            if (preferences.getCanSyncFlag()) {
                String action = this.action;
                Class<?> mainActivity = Activities.INSTANCE.getMainActivity();
                if (Intrinsics.areEqual(action, "ACTION_GO_TO_MEDIA_AUTH_FROM_MEDIA_SETTINGS")) {
                    mainActivity = Activities.INSTANCE.getMediaSyncSettingsActivity();
                } else if (Intrinsics.areEqual(action, "ACTION_GO_TO_MEDIA_AUTH_FROM_SETTINGS")) {
                    mainActivity = Activities.INSTANCE.getSettingsActivity();
                }
                startActivity(new Intent(this, mainActivity));
                finish();
                return;
            }
            startActivity(new Intent(this, Activities.INSTANCE.getSelectMediaActivity()));
            finish();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.guide_authorization);
        this.prefs = new Preferences(this);
        this.textView = (TextView) findViewById(R.id.text);
        this.button = (Button) findViewById(R.id.button);
        this.buttonSkip = (Button) findViewById(R.id.button_skip);
        ((TextView) findViewById(R.id.privacy_link)).setMovementMethod(LinkMovementMethod.getInstance());
        this.action = getIntent().getAction();
        ((ProgressBar) findViewById(R.id.guide_progressbar)).setProgress(Tools.INSTANCE.setGuideProgress(this, this.action));
        setContent();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setContent();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        Intrinsics.checkNotNullParameter(permissions, "permissions");
        Intrinsics.checkNotNullParameter(grantResults, "grantResults");
        Preferences preferences = this.prefs;
        Intrinsics.checkNotNull(preferences);
        boolean canSyncFlag = preferences.getCanSyncFlag();
        Permissions permissionsHelper = Permissions.INSTANCE;
        boolean isSmsPermissionGranted = permissionsHelper.isSmsPermissionGranted(this);
        boolean isCallLogPermissionGranted = permissionsHelper.isCallLogPermissionGranted(this);
        boolean isNotificationPermissionGranted = permissionsHelper.isNotificationPermissionGranted(this);
        Preferences preferences2 = this.prefs;
        Intrinsics.checkNotNull(preferences2);
        // True when either photo or video sync is on; the media step is needed only then.
        boolean mediaSyncEnabled = preferences2.getPhotosSyncEnabled() || this.prefs.getVideosSyncEnabled();
        switch (requestCode) {
            // Notifications, code 10001. With the can-sync flag, it goes to main once granted or
            // below API 33, else the same screen is shown again. Without the flag, it opens the
            // thank-you activity.
            case 10001:
                if (canSyncFlag) {
                    if (isNotificationPermissionGranted || Build.VERSION.SDK_INT < 33) {
                        startActivity(new Intent(this, Activities.INSTANCE.getMainActivity()));
                        finish();
                        return;
                    }
                    setNotificationPermissionScreenContent();
                    return;
                }
                startActivity(new Intent(this, Activities.INSTANCE.getThankYouActivity()));
                return;
            // Contacts, code 10002. With the can-sync flag it walks through SMS (if SMS sync is
            // on), media (if media sync is on), call log (if call-log sync is on), notifications
            // and then main. Example: SMS sync on and SMS not granted shows the SMS screen.
            case 10002:
                if (canSyncFlag) {
                    Preferences preferences3 = this.prefs;
                    Intrinsics.checkNotNull(preferences3);
                    if (!preferences3.getSmsSyncEnabled() || isSmsPermissionGranted) {
                        if (permissionsHelper.isMediaPermissionGranted(this) || !mediaSyncEnabled) {
                            Preferences preferences4 = this.prefs;
                            Intrinsics.checkNotNull(preferences4);
                            if (!preferences4.getCallLogSyncEnabled() || permissionsHelper.isCallLogPermissionGranted(this)) {
                                if (permissionsHelper.isNotificationPermissionGranted(this)) {
                                    startActivity(new Intent(this, Activities.INSTANCE.getMainActivity()));
                                    finish();
                                    return;
                                }
                                setNotificationPermissionScreenContent();
                                return;
                            }
                            setCallLogPermissionScreenContent();
                            return;
                        }
                        setMediaPermissionScreenContent();
                        return;
                    }
                    setSmsPermissionScreenContent();
                    return;
                } else if (permissionsHelper.isContactsPermissionGranted(this)) {
                    startActivity(new Intent(this, Activities.INSTANCE.getSelectAccountsActivity()));
                    finish();
                    return;
                } else {
                    return;
                }
            // SMS, code 10003. It walks the same chain as contacts, starting at media, and the
            // final step returns to settings when the action came from SMS settings.
            case 10003:
                if (canSyncFlag) {
                    if (permissionsHelper.isMediaPermissionGranted(this) || !mediaSyncEnabled) {
                        Preferences preferences5 = this.prefs;
                        Intrinsics.checkNotNull(preferences5);
                        if (!preferences5.getCallLogSyncEnabled() || permissionsHelper.isCallLogPermissionGranted(this)) {
                            if (permissionsHelper.isNotificationPermissionGranted(this)) {
                                startActivity(new Intent(this, Intrinsics.areEqual(this.action, "ACTION_GO_TO_SMS_AUTH_FROM_SETTINGS") ? Activities.INSTANCE.getSettingsActivity() : Activities.INSTANCE.getMainActivity()));
                                finish();
                                return;
                            }
                            setNotificationPermissionScreenContent();
                            return;
                        }
                        setCallLogPermissionScreenContent();
                        return;
                    }
                    setMediaPermissionScreenContent();
                    return;
                } else if (isSmsPermissionGranted) {
                    startActivity(new Intent(this, Activities.INSTANCE.getSelectSmsActivity()));
                    return;
                } else {
                    return;
                }
            // Media, code 10004. With the flag, it leaves for the action's target whether or not
            // the grant succeeded.
            case 10004:
                if (canSyncFlag) {
                    String action = this.action;
                    Class<?> mainActivity = Activities.INSTANCE.getMainActivity();
                    if (action != null) {
                        int hashCode = action.hashCode();
                        if (hashCode != -639043699) {
                            if (hashCode != 474130610) {
                                if (hashCode == 1420863133 && action.equals("ACTION_GO_TO_SMS_AUTH_FROM_SETTINGS")) {
                                    mainActivity = Activities.INSTANCE.getSettingsActivity();
                                }
                            } else if (action.equals("ACTION_GO_TO_MEDIA_AUTH_FROM_SETTINGS")) {
                                mainActivity = Activities.INSTANCE.getSettingsActivity();
                            }
                        } else if (action.equals("ACTION_GO_TO_MEDIA_AUTH_FROM_MEDIA_SETTINGS")) {
                            mainActivity = Activities.INSTANCE.getMediaSyncSettingsActivity();
                        }
                    }
                    startActivity(new Intent(this, mainActivity));
                    finish();
                    return;
                } else if (permissionsHelper.isMediaPermissionGranted(this)) {
                    startActivity(new Intent(this, Activities.INSTANCE.getSelectMediaActivity()));
                    finish();
                    return;
                } else {
                    return;
                }
            // Call log, code 10005. With the flag, it goes to settings or main once notifications
            // are granted or below API 33, else the notification screen follows.
            case 10005:
                if (canSyncFlag) {
                    if (isNotificationPermissionGranted || Build.VERSION.SDK_INT < 33) {
                        startActivity(new Intent(this, Intrinsics.areEqual(this.action, "ACTION_GO_TO_CALL_LOG_AUTH_FROM_SETTINGS") ? Activities.INSTANCE.getSettingsActivity() : Activities.INSTANCE.getMainActivity()));
                        finish();
                        return;
                    }
                    setNotificationPermissionScreenContent();
                    return;
                } else if (isCallLogPermissionGranted) {
                    startActivity(new Intent(this, Activities.INSTANCE.getSelectCallsActivity()));
                    return;
                } else {
                    return;
                }
            // Camera, code 10006. A grant starts the QR scan in login mode and closes this screen,
            // and a denial leaves the camera screen up.
            case 10006:
                if (permissionsHelper.isCameraPermissionGranted(this)) {
                    Activities.INSTANCE.startScanQrCodeActivity(this, "GET_QR_CODE_FOR_LOGIN");
                    finish();
                    return;
                }
                return;
            default:
                return;
        }
    }
}
