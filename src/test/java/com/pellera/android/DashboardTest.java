/*
 * Tests the main screen's dashboard and the screens it leads to: tile detail, usage overview,
 * drawer, bottom menu, about, feedback mail and the rating dialog. Each test builds its dashboard
 * through dashboard(), which puts fixed data on the phone (two contacts, three text messages, one
 * call, one photo), logs a new user in and through the wizard, optionally brands that user on the
 * server, then opens MainActivity and waits for its tiles to be counted. Navigation is checked by
 * reading the next activity an activity started (started, assertStarts) or by building it (next).
 * synced() runs the first backup on the kept controller; feedback checks read the mailto intent
 * against the logged-in user.
 */
package com.pellera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.MailTo;
import android.provider.CallLog;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.navigation.NavigationView;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.activity.AboutActivity;
import com.pellera.android.app.activity.BottomMenuActivity;
import com.pellera.android.app.activity.EditEmailActivity;
import com.pellera.android.app.activity.MainActivity;
import com.pellera.android.app.activity.MediaSyncSettingsActivity;
import com.pellera.android.app.activity.OverviewActivity;
import com.pellera.android.app.activity.ParticularOverviewActivity;
import com.pellera.android.app.activity.SelectActivationActivity;
import com.pellera.android.app.activity.SettingsActivity;
import com.pellera.android.toolkit.Dialogs;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

/** The dashboard, tile detail and overview, bottom menu, about, feedback and rating. */
public class DashboardTest extends AppTest {
    /**
     * Set by dashboard() and read by assertFeedbackMail; logo stays null unless a test sets it
     * before calling dashboard(), and only then is the user branded.
     */
    private String user;
    private byte[] logo;

    /**
     * Kept so a test can pause and resume the same dashboard and so synced() can back it up.
     */
    private ActivityController<MainActivity> dashboard;

    @Before
    public void setUpHost() {
        SyncTest.host();
    }

    /** The dashboard of a user with 2 contacts, 3 messages, a call and a photo on the phone, once its tiles are counted. */
    private MainActivity dashboard() throws Exception {
        // One small PNG in the camera folder gives the photos tile its count of 1.
        PhoneData.addImage("DCIM/Camera", "a.jpg", png());
        PhoneData.addContact("Ann Smith", "+420111", null, null);
        PhoneData.addContact("Bob Brown", "+420222", null, null);
        for (int i = 0; i < 3; i++) PhoneData.addSms("inbox", "+420111", "hello " + i, 1000 + i);
        PhoneData.addCall("+420111", CallLog.Calls.INCOMING_TYPE, 1000, 60);
        user = logInAndSetUp();
        if (logo != null) server.brand(user, logo);
        // Clears what log-in and the wizard started on the application, so later checks of the
        // application's starts see only what follows.
        shadowOf(app()).clearNextStartedActivities();
        dashboard = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = dashboard.get();
        // Only the call and contact badges are awaited here; the text-message and photo counts can
        // come later, and tests that need them wait for them.
        waitFor(() -> text(main, R.id.tile_group_calls, R.id.count).equals("1") && text(main, R.id.tile_group_contacts, R.id.count).equals("2"));
        return main;
    }

    /** The first sync the dashboard's button offers, run by the sync service; the dashboard it ends on. */
    private MainActivity synced() {
        return SyncTest.backUp(dashboard).get();
    }

    private static String text(Activity activity, int group, int view) {
        TextView text = activity.findViewById(group).findViewById(view);
        // A missing view reads as the empty string, the same as an empty badge, so a cleared badge
        // compares as "".
        return text == null ? "" : text.getText().toString();
    }

    private static Intent started(Activity activity) {
        Intent[] intent = new Intent[1];
        // The start may follow background work, so this polls until the activity has started
        // something.
        waitFor(() -> (intent[0] = shadowOf(activity).getNextStartedActivity()) != null);
        return intent[0];
    }

    private static void assertStarts(Activity activity, Class<?> expected) {
        assertEquals(expected.getName(), started(activity).getComponent().getClassName());
    }

    private MailTo assertFeedbackMail(Activity activity) {
        Intent mail = started(activity);
        assertEquals(Intent.ACTION_VIEW, mail.getAction());
        // The mail goes out as a view of a mailto URI; MailTo splits it into recipient, subject
        // and body.
        MailTo mailTo = MailTo.parse(mail.getDataString());
        assertEquals("support@vendor.example", mailTo.getTo());
        assertTrue(mailTo.getSubject(), mailTo.getSubject().endsWith("feedback from user '" + user + "'"));
        return mailTo;
    }

    private static byte[] png() throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Width 7 is how the branding test recognises the server's logo once it replaces the
        // bundled one.
        ImageIO.write(new BufferedImage(7, 3, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }

    @Test
    public void dashboardShowsThePhonesAndTheServersCountsUsageAndBranding() throws Exception {
        logo = png();
        MainActivity main = dashboard();
        // the label counts what the server holds, the badge the changes waiting on both sides
        assertEquals("Contacts: 0", text(main, R.id.tile_group_contacts, R.id.label));
        assertEquals("2", text(main, R.id.tile_group_contacts, R.id.count));
        assertEquals("Text messages: 0", text(main, R.id.tile_group_sms, R.id.label));
        // The text-message count can arrive after the call and contact counts, so it is awaited.
        waitFor(() -> text(main, R.id.tile_group_sms, R.id.count).equals("3"));
        assertEquals("Call log: 0", text(main, R.id.tile_group_calls, R.id.label));
        waitFor(() -> text(main, R.id.tile_group_photos, R.id.count).equals("1"));
        assertEquals("No sync has been made yet.", text(main, R.id.error_container, R.id.message));
        // A fresh account holds nothing yet, so its storage reads fully free.
        waitFor(() -> text(main, R.id.overview_graph, R.id.free_space_percentage).equals("100% free"));
        assertEquals("Signed in as " + user, ((TextView) main.findViewById(R.id.username)).getText().toString());
        // the logo the server names replaces the bundled one
        ImageView logoView = main.findViewById(R.id.logo);
        // The logo is fetched in the background, so this waits for a bitmap 7 pixels wide, the
        // test image's width.
        waitFor(() -> logoView.getDrawable() instanceof BitmapDrawable && ((BitmapDrawable) logoView.getDrawable()).getBitmap().getWidth() == 7);

        // once synced, the server holds what the phone has and no changes wait
        MainActivity synced = synced();
        waitFor(() -> text(synced, R.id.tile_group_calls, R.id.label).equals("Call log: 1"));
        assertEquals("Contacts: 2", text(synced, R.id.tile_group_contacts, R.id.label));
        assertEquals("Text messages: 3", text(synced, R.id.tile_group_sms, R.id.label));
        // The empty string means no badge count is shown: nothing waits to sync.
        assertEquals("", text(synced, R.id.tile_group_contacts, R.id.count));
        waitFor(() -> text(synced, R.id.tile_group_photos, R.id.label).equals("Photos: 1"));
        assertEquals("", text(synced, R.id.tile_group_photos, R.id.count));
        // a contact added since waits, and the dashboard warns of it
        PhoneData.addContact("Cid Green", "+420333", null, null);
        // A new main screen counts afresh and finds just the one added contact waiting.
        MainActivity later = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor(() -> text(later, R.id.tile_group_contacts, R.id.count).equals("1"));
        assertEquals("There are changes that have not been synced yet.", text(later, R.id.error_container, R.id.message));
    }

    @Test
    public void drawerAndButtonsLeadToTheirScreens() throws Exception {
        MainActivity main = dashboard();
        NavigationView nav = main.findViewById(R.id.nav_view);
        assertEquals(user, ((TextView) nav.getHeaderView(0).findViewById(R.id.nav_username)).getText().toString());
        assertFalse(nav.getMenu().findItem(R.id.showQrCode).isVisible());
        main.findViewById(R.id.bottomButton_menu).performClick();
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        // the drawer slides in over the frames a phone would draw
        waitFor(() -> {
            // The drawer's open animation advances only as computeScroll is called, so each poll
            // steps it on.
            drawer.computeScroll();
            return drawer.isDrawerOpen(nav);
        });
        // performIdentifierAction runs the item's selection as a tap on the drawer item would.
        nav.getMenu().performIdentifierAction(R.id.editSources, 0);
        assertStarts(main, SettingsActivity.class);
        nav.getMenu().performIdentifierAction(R.id.aboutApp, 0);
        assertStarts(main, AboutActivity.class);
        main.findViewById(R.id.bottomButton_buy).performClick();
        assertStarts(main, SelectActivationActivity.class);
        main.findViewById(R.id.top_button_1).performClick();
        // The top button opens a popup menu; its edit-email item leads to the e-mail screen.
        ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(R.id.editEmail, 0);
        assertStarts(main, EditEmailActivity.class);
    }

    @Test
    public void tileOpensItsDetailWithTheFreeLimitsAndTheGraphTheOverview() throws Exception {
        MainActivity main = dashboard();
        // a tile counted before the server's device info came opens a detail that closes at once; back on the
        // dashboard (its tiles counted again, their badges new) every tile carries it
        waitFor(() -> main.findViewById(R.id.overview_graph).getVisibility() == View.VISIBLE);
        ViewGroup badge = main.findViewById(R.id.tile_group_contacts).findViewById(R.id.badge);
        View counted = badge.getChildAt(0);
        // Pausing and resuming recounts the tiles; the badge's first child being replaced shows
        // the count was drawn anew.
        dashboard.pause().resume();
        waitFor(() -> badge.getChildAt(0) != counted && text(main, R.id.tile_group_contacts, R.id.count).equals("2"));
        main.findViewById(R.id.tile_group_contacts).performClick();
        ParticularOverviewActivity tile = next(main, ParticularOverviewActivity.class);
        assertEquals("2", ((TextView) tile.findViewById(R.id.device_count)).getText().toString());
        assertEquals("0", ((TextView) tile.findViewById(R.id.server_count)).getText().toString());
        // The free limits' purchase button opens the vendor's site in a view intent.
        tile.findViewById(R.id.purchase_button).performClick();
        assertEquals("https://www.vendor.example/", started(tile).getDataString());

        // a type switched off in the settings greys its tile, which leads back to the settings
        new Preferences(app()).setSmsSyncEnabled(false);
        // A switched-off type's label drops its count.
        waitFor(() -> text(main, R.id.tile_group_sms, R.id.label).equals("Text messages"));
        main.findViewById(R.id.tile_group_sms).performClick();
        assertStarts(main, SettingsActivity.class);
        main.findViewById(R.id.overview_graph).performClick();
        OverviewActivity overview = next(main, OverviewActivity.class);
        // A fresh account shows nothing used of its 5 GB.
        assertEquals("0 KB of 5 GB used", text(overview, R.id.total_usage_overview, R.id.overview_usage));
        assertEquals("No photos backed up", text(overview, R.id.photos_usage_overview, R.id.overview_usage));
        assertEquals("No documents backed up", text(overview, R.id.documents_usage_overview, R.id.overview_usage));
    }

    @Test
    public void bottomMenuLeadsToSourcesMediaAndFeedback() throws Exception {
        MainActivity main = dashboard();
        main.findViewById(R.id.bottomButton_options).performClick();
        BottomMenuActivity menu = next(main, BottomMenuActivity.class);
        menu.findViewById(R.id.optionsButton_sources).performClick();
        assertStarts(menu, SettingsActivity.class);
        // The bottom menu finishes itself once it has started the chosen screen.
        assertTrue(menu.isFinishing());
        main.findViewById(R.id.bottomButton_options).performClick();
        menu = next(main, BottomMenuActivity.class);
        menu.findViewById(R.id.optionsButton_media).performClick();
        assertStarts(menu, MediaSyncSettingsActivity.class);
        main.findViewById(R.id.bottomButton_options).performClick();
        menu = next(main, BottomMenuActivity.class);
        menu.findViewById(R.id.optionsButton_feedback).performClick();
        assertFeedbackMail(menu);
    }

    @Test
    public void aboutShowsTheBuildAndItsLinksOpen() throws Exception {
        MainActivity main = dashboard();
        main.findViewById(R.id.top_button_2).performClick();
        AboutActivity about = next(main, AboutActivity.class);
        assertEquals("Version 3.10.5", ((TextView) about.findViewById(R.id.app_info_versionCode)).getText().toString());
        TextView terms = about.findViewById(R.id.terms_button);
        ((Spanned) terms.getText()).getSpans(0, terms.length(), URLSpan.class)[0].onClick(terms);
        assertEquals("https://www.vendor.example/pages_plain/terms_of_service", started(about).getDataString());
        about.findViewById(R.id.feedback_button).performClick();
        assertFeedbackMail(about);
    }

    @Test
    public void feedbackFromTheDrawerStartsAMailToSupport() throws Exception {
        MainActivity main = dashboard();
        ((NavigationView) main.findViewById(R.id.nav_view)).getMenu().performIdentifierAction(R.id.sendUsFeedback, 0);
        String body = assertFeedbackMail(main).getBody();
        assertTrue(body, body.startsWith("Manufacturer: ") && body.contains("App version: 310005"));
    }

    @Test
    public void afterTheFifthSyncTheRatingAsksAndLowStarsOfferFeedback() throws Exception {
        MainActivity main = dashboard();
        // Four earlier occurrences recorded, so the sync that follows is the fifth and brings up
        // the rating dialog.
        new Preferences(app()).setAppRatingOccurrencesCount(4);
        MainActivity synced = synced();
        waitFor(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog);
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(2);
        rating.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != rating);
        Dialog offer = ShadowDialog.getLatestDialog();
        assertEquals("Feedback", ((TextView) offer.findViewById(R.id.title)).getText().toString());
        offer.findViewById(R.id.positive_button).performClick();
        assertFeedbackMail(synced);
    }

    @Test
    public void ratingWaitsForTheFifthSyncOpensTheStoreForHighStarsThenRests() throws Exception {
        MainActivity main = dashboard();
        Preferences prefs = new Preferences(app());
        // With 3 occurrences recorded the call shows no rating dialog; with 4 the next call shows
        // it.
        prefs.setAppRatingOccurrencesCount(3);
        Dialogs.INSTANCE.showAppRatingDialog(main);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
        prefs.setAppRatingOccurrencesCount(4);
        Dialogs.INSTANCE.showAppRatingDialog(main);
        AlertDialog rating = (AlertDialog) ShadowDialog.getLatestDialog();
        ((RatingBar) rating.findViewById(R.id.ratingBar)).setRating(4);
        assertEquals("https://play.google.com/store/apps/details?id=com.pellera.android", started(main).getDataString());
        int shown = ShadowDialog.getShownDialogs().size();
        // A further call adds no dialog to those shown, so the rating rests once given.
        Dialogs.INSTANCE.showAppRatingDialog(main);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }
}
