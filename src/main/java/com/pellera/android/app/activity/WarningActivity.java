/*
 * Shows a warning before a one-way sync and starts that sync when the user confirms with the
 * button. The intent action is turned into a SyncWay, and a missing action closes the screen at
 * once. For a sync from the client with nothing on the server, the sync starts without the
 * warning. Otherwise setActivityContent binds the views and the button. The method for that
 * direction then builds the title, body text and button label from string resources and preference
 * flags. The text view, button and preferences live in fields whose getters throw if read before
 * their setter has run. So onCreate and setActivityContent must set them before the show methods
 * run.
 */
package com.pellera.android.app.activity;

import kotlin.jvm.internal.Intrinsics;

import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pellera.android.AppResources;
import com.pellera.android.app.AccountInfo;
import com.pellera.android.app.ItemsCount;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.SyncWay;
import com.pellera.android.toolkit.AccountsTools;
import com.pellera.android.toolkit.Info;
import com.pellera.android.toolkit.SyncTools;


public final class WarningActivity extends AppCompatActivity {

    private boolean isPremium;
    public Preferences prefs;
    public TextView textView;
    public Button button;

    /**
     * Views are bound and the click listener is set before the switch, because both show methods
     * write through getTextView and getButton; any SyncWay other than the two cases leaves the
     * title, text and label as the layout has them.
     */
    private void setActivityContent(SyncWay syncWay) {
        String warning = getString(AppResources.string.warning_text);
        SpannableString warningText = new SpannableString(warning);
        // The span covers the whole string, so the entire warning is bold.
        warningText.setSpan(new StyleSpan(Typeface.BOLD), 0, warningText.length(), 0);

        LinearLayout warningLayout = findViewById(AppResources.id.warning);
        TextView warning_message = warningLayout.findViewById(AppResources.id.message);
        // The message view is looked up inside the warning layout; if it is absent, the bold text
        // is not set.
        if (warning_message != null) {
            warning_message.setText(warningText);
        }

        View findViewById = findViewById(AppResources.id.text);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        setTextView((TextView) findViewById);
        View findViewById2 = findViewById(AppResources.id.button);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        setButton((Button) findViewById2);
        getButton().setOnClickListener((final View view) ->
                SyncTools.INSTANCE.startSync(this, syncWay)
        );

        switch (syncWay) {
            case fromClient:
                showFromClientWarning();
                break;
            case fromServer:
                showFromServerWarning();
                break;
        }
    }

    private void setTextContent(String navTitle, String text, String button) {
        setTitle(navTitle);
        getTextView().setText(text);
        getButton().setText(button);
    }

    private void showFromClientWarning() {

        String navTitle = getString(AppResources.string.navBar_oneWaySyncFromClient);
        Intrinsics.checkNotNullExpressionValue(navTitle, "getString(...)");
        // Media text is added, with a leading space, only if photo or video sync is on; for
        // example, photos on and videos off gives " " plus the backup-media string, and both off
        // gives "".
        String mediaInfo = !getPrefs().getPhotosSyncEnabled() && !getPrefs().getVideosSyncEnabled() ? "" : " " + getString(AppResources.string.wizard_thankYou_backup_media);
        String str4 = getString(AppResources.string.warning_fromClient_text_1);
        String string = getString(AppResources.string.wizard_thankYou_backup_text);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        // The button label is the checked mark, a space and the same title as the navigation bar.
        String warning = getString(AppResources.string.checked_char) + " " + getString(AppResources.string.navBar_oneWaySyncFromClient);

        // Body text is the first warning paragraph, a blank line, then the backup text formatted
        // with mediaInfo as its argument.
        String textView = str4 + "\n\n" + String.format(string, mediaInfo);
        Intrinsics.checkNotNullExpressionValue(textView, "toString(...)");

        setTextContent(navTitle, textView, warning);
    }

    private void showFromServerWarning() {

        // Slow-sync wording applies only while media restoring is on and photo or video sync is
        // enabled; str2 below uses the same test.
        boolean needSlowSync = getPrefs().getMediaSyncRestoring() && (getPrefs().getPhotosSyncEnabled() || getPrefs().getVideosSyncEnabled());
        String string = needSlowSync ? getString(AppResources.string.sync_success_slowSync_message_media) : "";
        Intrinsics.checkNotNull(string);

        String str2 = getPrefs().getMediaSyncRestoring() && (getPrefs().getPhotosSyncEnabled() || getPrefs().getVideosSyncEnabled()) ? " " + getString(AppResources.string.wizard_thankYou_backup_media) : "";
        // The title resource is formatted with the slow-sync message, or with an empty string when
        // none applies; the button label repeats it.
        String str3 = getString(AppResources.string.navBar_oneWaySyncFromServer, string);
        Intrinsics.checkNotNullExpressionValue(str3, "getString(...)");

        StringBuilder sb = new StringBuilder();
        sb.append(getString(AppResources.string.warning_fromServer_text_1));
        sb.append("\n\n");

        AccountInfo info = getPrefs().getDefaultAccountInfoWithMeta();
        Intrinsics.checkNotNull(info);

        // The Gmail paragraph is added only when the default account's type equals the Google
        // account type, giving text 1, the optional Gmail note, text 2 and text 3, separated by
        // blank lines.
        if (Intrinsics.areEqual(info.getType(), AccountsTools.INSTANCE.getGoogleAccountType())) {
            sb.append(getString(AppResources.string.syncSelect_fromServer_warningGmail));
            sb.append("\n\n");
        }
        sb.append(getString(AppResources.string.warning_fromServer_text_2));
        sb.append("\n\n");
        sb.append(getString(AppResources.string.warning_fromServer_text_3, str2));

        String button = getString(AppResources.string.checked_char) + " " + getString(AppResources.string.navBar_oneWaySyncFromServer, string);
        String textView = sb.toString();
        Intrinsics.checkNotNullExpressionValue(textView, "toString(...)");

        setTextContent(str3, textView, button);
    }

    /**
     * While the field is null, this getter and the two below throw an uninitialized-property
     * exception instead of returning null.
     */
    public final Button getButton() {
        if (button == null) {
            Intrinsics.throwUninitializedPropertyAccessException("button");
        }
        return button;
    }

    public final Preferences getPrefs() {
        if (prefs == null) {
            Intrinsics.throwUninitializedPropertyAccessException("prefs");
        }
        return prefs;
    }

    public final TextView getTextView() {
        if (textView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("textView");
        }
        return textView;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.warning);
        setPrefs(new Preferences(this));

        isPremium = Info.INSTANCE.isPremiumAccount(getPrefs().getAutoSyncPreferences().getPremiumUntil());

        if (getIntent().getAction() != null) {
            SyncWay.Companion companion = SyncWay.Companion;
            String str = getIntent().getAction();
            Intrinsics.checkNotNull(str);
            SyncWay syncWay = companion.fromString(str);
            // The action must name a SyncWay; checkNotNull throws if fromString returns null.
            Intrinsics.checkNotNull(syncWay);

            if (syncWay == SyncWay.fromClient) {
                ItemsCount lastContactsCount = getPrefs().getLastContactCount();
                ItemsCount lastSmsCount = getPrefs().getLastSmsCount();
                // If the server has no contacts, SMS sync is on and the server has no SMS, the
                // sync starts at once and the activity finishes without showing the warning.
                if (lastContactsCount.getCountOnServer() == 0 && getPrefs().getSmsSyncEnabled() && lastSmsCount.getCountOnServer() == 0) {
                    SyncTools.INSTANCE.startSync(this, syncWay);
                    finish();
                    return;
                }
            }
            setActivityContent(syncWay);
        } else {
            // Without an action there is no sync direction, so the screen closes without showing
            // anything.
            finish();
        }
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // The toolbar's home (up) button acts like the back button.
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    public final void setButton(Button button2) {
        // Setters reject null through checkNotNullParameter, so these fields only go from unset to
        // set.
        Intrinsics.checkNotNullParameter(button2, "<set-?>");
        button = button2;
    }

    public final void setPrefs(Preferences p) {
        Intrinsics.checkNotNullParameter(p, "<set-?>");
        prefs = p;
    }

    public final void setTextView(TextView textView2) {
        Intrinsics.checkNotNullParameter(textView2, "<set-?>");
        textView = textView2;
    }
}
