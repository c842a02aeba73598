package com.pellera.android.toolkit;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.PorterDuff;
import android.graphics.drawable.LayerDrawable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pellera.android.R;
import com.pellera.android.app.Preferences;

/**
 * Creates an AlertDialog that can conditionally prompt the user to rate the app. The dialog
 * consists of a RatingBar and three buttons: one to submit the user's rating, one to postpone it
 * for a longer period, and one to dismiss it for now. If the user's rating is below the upper
 * bound, a FeedbackOfferDialog is presented to them.
 */
public class AppRatingDialog implements DialogInterface.OnClickListener {

    /**
     * The activity context.
     */
    private final Activity context;

    /**
     * Preferences holding the app rating data.
     */
    private final Preferences prefs;

    /**
     * The star rating bar.
     */
    private RatingBar ratingBar;

    /**
     * The dialog.
     */
    private AlertDialog alertDialog;

    /**
     * Whether to open the Google Play store as soon as the rating reaches the upper bound.
     */
    private boolean isForceMode = false;

    /**
     * The bound, at or above which the user will be presented with a Google Play review screen.
     * Below it they will be asked to submit feedback.
     */
    private int upperBound = 4;

    /**
     * The color of the rating stars.
     */
    private int starColor;

    /**
     * Default constructor.
     *
     * @param context the activity context
     */
    public AppRatingDialog(Activity context) {
        this.context = context;
        prefs = new Preferences(context);
    }

    /**
     * The lowest number of stars which sends the user to the Google Play store review.
     * The default is 4.
     *
     * @param upperBound the minimum number of stars to trigger a review
     * @return the dialog
     */
    public AppRatingDialog setUpperBound(final int upperBound) {
        this.upperBound = upperBound;
        return this;
    }

    /**
     * If true, the Play store review is opened as soon as the rating reaches the upper bound.
     * Default is false.
     *
     * @param isForceMode whether to force the user into giving a rating at the Play store
     * @return the dialog
     */
    public AppRatingDialog setForceMode(final boolean isForceMode) {
        this.isForceMode = isForceMode;
        return this;
    }

    /**
     * The color to make the rating stars.
     *
     * @param starColor the stars' color
     * @return the dialog
     */
    public AppRatingDialog setStarColor(final int starColor) {
        this.starColor = starColor;
        return this;
    }

    /**
     * Creates the dialog from the specified layout and then either prompts the user to give a rating,
     * or doesn't, depending on how many times the dialog has already occurred.
     *
     * @param after dialog will be presented after this many calls
     */
    public void showAfter(final int after) {
        // The dialog is built before the count check even when it will not be shown. The count is
        // only read here, never incremented. For example, with after = 3 it shows once the stored
        // count is 2 or more.
        build();
        final int numberOfTimes = prefs.getAppRatingOccurrencesCount();
        // show() can still suppress the dialog while the last disable period is running.
        if (numberOfTimes + 1 >= after) show();
    }

    /**
     * Builds the dialog from the specified layout.
     */
    private void build() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        final LayoutInflater inflater = LayoutInflater.from(context);
        final View layout = inflater.inflate(R.layout.rating_stars, null);
        final TextView textView = layout.findViewById(R.id.ratingText);
        textView.setText(R.string.appRating_dialog_text);

        ratingBar = layout.findViewById(R.id.ratingBar);
        ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
            @Override
            public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                // fromUser is not checked, so a rating set from code triggers the same store jump
                // as a user tap.
                Log.d(Tools.INSTANCE.getLOG_TAG(), "Rating changed: " + rating);
                if (isForceMode) {
                    // Go to store
                    if (rating >= upperBound) {
                        AppTools.INSTANCE.openGooglePlayStore(context);
                        disable(false);
                    }
                }
            }
        });

        // set stars color if necessary
        if (starColor != -1) {
            // The cast fails unless the progress drawable is a LayerDrawable. Layers 1 and 2 are
            // tinted and layer 0 keeps its own color.
            LayerDrawable stars = (LayerDrawable) ratingBar.getProgressDrawable();
            stars.getDrawable(1).setColorFilter(starColor, PorterDuff.Mode.SRC_ATOP);
            stars.getDrawable(2).setColorFilter(starColor, PorterDuff.Mode.SRC_ATOP);
        }

        builder.setTitle(R.string.appRating_dialog_title)
                .setView(layout)
                .setPositiveButton(R.string.appRating_dialog_positiveButton, this)
                .setNegativeButton(R.string.appRating_dialog_negativeButton, this)
                .setNeutralButton(R.string.appRating_dialog_neutralButton, this);
        alertDialog = builder.create();

    }

    /**
     * Disable dialog presentation for the next period
     */
    private void disable(boolean disableMonth) {
        long currentTime = System.currentTimeMillis();
        // The current time starts the suppression window that show() measures against. The flag
        // picks the longer period there.
        prefs.setAppRatingDisabledDate(currentTime);
        prefs.setAppRatingDisableForYear(disableMonth);
        alertDialog.dismiss();
    }

    /**
     * Show dialog to rate the app
     */
    private void show() {
        long currentTime = System.currentTimeMillis();
        long appInfoDisabledDate = prefs.getAppRatingDisabledDate();
        long appDisablePeriod;
        // A false flag selects the shorter period. For example, after a disable at time t, the
        // dialog can show again from t + 778476000 ms.
        if (!prefs.getAppRatingDisableForYear()) {
            appDisablePeriod = 778476000 /* about 9 days */;
        } else {
            appDisablePeriod = 1556952000 /* about 18 days */;
        }
        // A stored date of 0 means no disable was ever recorded, so the dialog shows immediately.
        if (appInfoDisabledDate == 0 || (currentTime - appInfoDisabledDate) >= appDisablePeriod) {
            build();
            alertDialog.show();
        }
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Rating positive
            if (ratingBar.getRating() < upperBound) {
                Dialogs.INSTANCE.showFeedbackOfferDialog(context);
            } else if (!isForceMode) {  // set up to visit google play store, if necessary
                AppTools.INSTANCE.openGooglePlayStore(context);
            }
            disable(false);
        }
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            // Negative
            disable(true);
        }
        if (which == DialogInterface.BUTTON_NEUTRAL) {
            // Neutral
            prefs.setAppRatingOccurrencesCount(0);
            alertDialog.hide();
        }
    }
}
