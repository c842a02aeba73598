/*
 * Shows a full-window options menu whose buttons each open another screen or run an action, then
 * finish this activity. onCreate inflates the layout, stretches the window, creates Preferences
 * and then wires the buttons through addBottomButtonsView. That method looks up mediaButton before
 * calling actualizeMediaButton, which reads the field to style and wire the media button.
 */
package com.pellera.android.app.activity;

import kotlin.jvm.internal.Intrinsics;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pellera.android.AppResources;
import com.pellera.android.app.Preferences;
import com.pellera.android.toolkit.AppTools;

public final class BottomMenuActivity extends Activity {
    private LinearLayout bottomButtonsOptionsView;
    private LinearLayout mediaButton;
    private Preferences prefs;

    /**
     * Gives the media button its icon and a white label and makes it open media settings. If the
     * layout has no optionsButton_media view, mediaButton is null and nothing happens.
     */
    private final void actualizeMediaButton() {
        LinearLayout button = this.mediaButton;
        if (button != null) {
            Intrinsics.checkNotNull(button);
            ImageView icon = (ImageView) button.findViewById(AppResources.id.media_button_icon);
            LinearLayout linearLayout = this.mediaButton;
            Intrinsics.checkNotNull(linearLayout);
            TextView text = (TextView) linearLayout.findViewById(AppResources.id.media_button_text);
            icon.setImageResource(AppResources.drawable.media_button);
            text.setTextColor(getResources().getColor(AppResources.color.colorWhite));
            LinearLayout clickableButton = this.mediaButton;
            Intrinsics.checkNotNull(clickableButton);
            clickableButton.setOnClickListener(view -> {
                // The media settings are started first, then closeOptions finishes this menu so it
                // is removed from the back stack.
                Activities.INSTANCE.startMediaSettingsWithPermissionCheck(this);
                this.closeOptions();
            });
        }
    }

    private final void addBottomButtonsView() {
        this.bottomButtonsOptionsView = (LinearLayout) findViewById(AppResources.id.bottom_menu_buttons);
        ((LinearLayout) findViewById(AppResources.id.options_close_button)).setOnClickListener(view -> {
            closeOptions();
        });
        ((LinearLayout) findViewById(AppResources.id.optionsButton_sources)).setOnClickListener(view2 -> {
            startActivity(new Intent(this, Activities.INSTANCE.getSettingsActivity()));
            closeOptions();
        });

        LinearLayout buttonFeedback = (LinearLayout) findViewById(AppResources.id.optionsButton_feedback);
        // Throws if the layout lacks the feedback button, while a missing media button is
        // tolerated by the null check in actualizeMediaButton.
        Intrinsics.checkNotNull(buttonFeedback);
        buttonFeedback.setOnClickListener(view3 -> {
            AppTools.INSTANCE.sendFeedback(this);
            closeOptions();
        });

        // Must be assigned before actualizeMediaButton runs, because that method reads this field
        // rather than taking a parameter.
        this.mediaButton = (LinearLayout) findViewById(AppResources.id.optionsButton_media);
        actualizeMediaButton();
    }

    /**
     * Every button listener in this class ends here, so each action closes the menu after starting
     * its work.
     */
    private final void closeOptions() {
        finish();
    }

    public final LinearLayout getBottomButtonsOptionsView() {
        return this.bottomButtonsOptionsView;
    }

    public final LinearLayout getMediaButton() {
        return this.mediaButton;
    }

    public final Preferences getPrefs() {
        return this.prefs;
    }

    @Override
    @SuppressLint("SourceLockedOrientationActivity")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.layout.bottom_menu);
        // -1 is MATCH_PARENT for both width and height, so the window fills the screen instead of
        // wrapping its content.
        getWindow().setLayout(-1, -1);
        // Created before the buttons are wired, but this class only stores it and exposes it
        // through getPrefs and setPrefs.
        this.prefs = new Preferences(this);
        addBottomButtonsView();
    }

    public final void setBottomButtonsOptionsView(LinearLayout linearLayout) {
        this.bottomButtonsOptionsView = linearLayout;
    }

    public final void setMediaButton(LinearLayout linearLayout) {
        this.mediaButton = linearLayout;
    }

    public final void setPrefs(Preferences preferences) {
        this.prefs = preferences;
    }
}
