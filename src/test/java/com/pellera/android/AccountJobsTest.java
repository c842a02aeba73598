package com.pellera.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.activity.ConfirmMailBeforeSyncActivity;
import com.pellera.android.app.activity.EditEmailActivity;
import com.pellera.android.app.activity.EnterLicenceKeyActivity;
import com.pellera.android.app.Sync;
import com.pellera.android.app.activity.LoginActivity;
import com.pellera.android.app.activity.MainActivity;
import com.pellera.android.app.activity.PasswordResetActivity;
import com.pellera.android.app.activity.RegistrationActivity;
import com.pellera.android.app.activity.ScanQrCodeActivity;
import com.pellera.android.app.activity.SelectActivationActivity;
import com.pellera.android.app.activity.ShowQrCodeActivity;
import com.pellera.android.app.activity.StartActivity;
import com.pellera.android.app.activity.WelcomeActivity;
import com.pellera.android.toolkit.Info;
import com.pellera.android.toolkit.SyncTools;
import com.pellera.android.wizard.AuthorizationActivity;
import com.pellera.android.wizard.GDPRActivity;
import com.pellera.android.wizard.WizardActivity;

import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Account jobs: welcome, log in, register, recovery, agreement. */
public class AccountJobsTest extends AppTest {
    /** The log-in form creates this device on the server and saves what the server tells about the account. */
    @Test
    public void logInCreatesDeviceAndSavesServerInfo() {
        String user = logIn();
        Preferences prefs = new Preferences(app());
        assertEquals(user, prefs.getUsername());
        assertNotNull(prefs.getDeviceId().getId());
        assertTrue(prefs.getFirstSyncRequired());
        assertTrue(app().getSharedPreferences(app().getPackageName() + "_preferences", 0).getBoolean(prefs.getFeatureCallLogsBackupEnabledKey(), false));
    }

    /** A wrong password shows the server's message under the password field and in a dialog, and logs nobody in. */
    @Test
    public void wrongPasswordShowsFormError() {
        server.addUser("wrongpw", PASSWORD, "wrongpw@example.com", true);
        LoginActivity login = submitLogIn("wrongpw", "nope");
        waitFor(() -> showingDialog() != null);
        assertEquals("Invalid username or password", dialogMessage());
        assertEquals("Invalid username or password", errorText(login, R.id.password_error));
        assertNull(new Preferences(app()).getDeviceId().getId());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    /** Logged out, the start screen's /config turns Google sign-in on, and welcome offers log in, register and Google. */
    @Test
    public void welcomeOffersLogInRegisterAndGoogle() {
        playServicesInstalled();
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        WelcomeActivity welcome = next(start, WelcomeActivity.class);
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.google_sign_in_box).getVisibility());
        welcome.findViewById(R.id.login_button).performClick();
        next(welcome, LoginActivity.class);
        welcome.findViewById(R.id.register_button).performClick();
        next(welcome, RegistrationActivity.class);
    }

    /** Once logged in and set up, welcome moves straight on to the main screen. */
    @Test
    public void welcomeMovesOnWhenLoggedIn() {
        logIn();
        new Preferences(app()).setCanSyncFlag(true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        assertEquals(activities().getMainActivity().getName(), shadowOf(welcome).getNextStartedActivity().getComponent().getClassName());
        assertTrue(welcome.isFinishing());
    }

    /**
     * E-mail -> the link from the outbox -> the form (with the captcha the server asks for); an empty password
     * is refused with its message, then the account and its device are made and the app goes on into the wizard.
     */
    @Test
    public void registersFromEmailToWizard() {
        server.requireCaptcha(true);
        try {
            RegistrationActivity start = Robolectric.buildActivity(RegistrationActivity.class).setup().get();
            ((EditText) start.findViewById(R.id.email)).setText("newbie@example.com");
            start.findViewById(R.id.button).performClick();
            RegistrationActivity sent = next(start, RegistrationActivity.class);
            assertEquals(View.VISIBLE, sent.findViewById(R.id.after_registration_email_sent_view).getVisibility());

            String link = server.lastMail("newbie@example.com").replaceAll(".* ", "");
            RegistrationActivity verify = Robolectric.buildActivity(RegistrationActivity.class,
                    new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
            verify.findViewById(R.id.verify_button).performClick();
            RegistrationActivity form = next(verify, RegistrationActivity.class);
            assertEquals("newbie", ((EditText) form.findViewById(R.id.username_edit)).getText().toString());
            waitFor(() -> form.findViewById(R.id.captcha_image).getVisibility() == View.VISIBLE);
            ((EditText) form.findViewById(R.id.captcha_edit)).setText(server.lastCaptcha());
            ((CheckBox) form.findViewById(R.id.agree_checkbox)).setChecked(true);
            ((CheckBox) form.findViewById(R.id.agree_gdpr_checkbox)).setChecked(true);
            form.findViewById(R.id.submit_button).performClick();
            waitFor(() -> showingDialog() != null);
            assertEquals("Enter a password", errorText(form, R.id.password_error));
            clickDialog(R.id.positive_button);

            ((EditText) form.findViewById(R.id.password_edit)).setText(PASSWORD);
            form.findViewById(R.id.submit_button).performClick();
            next(form, WizardActivity.class);
            assertTrue(new Preferences(app()).isCurrentlyRegistered());
            assertNotNull(new Preferences(app()).getDeviceId().getId());
            assertTrue(server.emailConfirmed("newbie"));
        } finally {
            server.requireCaptcha(false);
        }
    }

    /** "Forgot password" on the log-in screen mails a reset link, and the dialog's OK goes back to log in. */
    @Test
    public void passwordRecoveryMailsResetLink() {
        server.addUser("forgetful", PASSWORD, "forgetful@example.com", true);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.forgotPassword_button).performClick();
        PasswordResetActivity reset = next(login, PasswordResetActivity.class);
        ((EditText) reset.findViewById(R.id.email)).setText("forgetful@example.com");
        reset.findViewById(R.id.button).performClick();
        waitFor(() -> showingDialog() != null);
        assertTrue(server.lastMail("forgetful@example.com").startsWith("Set a new password"));
        clickDialog(R.id.positive_button);
        next(reset, LoginActivity.class);
    }

    /** A user who has not accepted the agreement is shown it after log-in; agreeing tells the server and goes on. */
    @Test
    public void agreementIsAcceptedAfterLogIn() {
        server.addUser("unagreed", PASSWORD, "unagreed@example.com", false);
        GDPRActivity gdpr = next(submitLogIn("unagreed", PASSWORD), GDPRActivity.class);
        gdpr.findViewById(R.id.agree_button).performClick();
        next(gdpr, AuthorizationActivity.class);
        assertTrue(server.agreementAccepted("unagreed"));
    }

    /**
     * The Google button starts Google's sign-in; its answer (from the stand-in below) goes through
     * GoogleSignInSubmit to the server's token check: a new address finishes registration on the form without
     * a password and goes on into the wizard, and the same account signs straight in the next time.
     */
    @Test
    public void googleSignInRegistersThenSignsIn() {
        playServicesInstalled();
        new Preferences(app()).setGoogleOAuthEnabled(true);
        WelcomeActivity welcome = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        GoogleSignInStandIn.signIn(welcome, "goo@example.com");
        RegistrationActivity form = next(welcome, RegistrationActivity.class);
        assertEquals(View.GONE, form.findViewById(R.id.password_box).getVisibility());
        assertEquals("goo@example.com", ((EditText) form.findViewById(R.id.email_edit)).getText().toString());
        ((CheckBox) form.findViewById(R.id.agree_checkbox)).setChecked(true);
        ((CheckBox) form.findViewById(R.id.agree_gdpr_checkbox)).setChecked(true);
        form.findViewById(R.id.submit_button).performClick();
        next(form, WizardActivity.class);
        assertTrue(server.emailConfirmed("goo@example.com"));

        app().getSharedPreferences(app().getPackageName() + "_preferences", 0).edit().clear().commit();
        new Preferences(app()).setGoogleOAuthEnabled(true);
        WelcomeActivity again = Robolectric.buildActivity(WelcomeActivity.class).setup().get();
        GoogleSignInStandIn.signIn(again, "goo@example.com");
        next(again, WizardActivity.class);
        assertEquals("goo", new Preferences(app()).getUsername());
    }

    /**
     * Stands in for Google Play services' sign-in screen, which Robolectric can't run: it answers the sign-in intent
     * the app started with the signed-in account, put in the result intent as Play services does, its ID token
     * being the e-mail address (which the server stand-in takes as the token's address).
     */
    static final class GoogleSignInStandIn {
        static void signIn(WelcomeActivity welcome, String email) {
            // the button the user taps is the one inside Google's SignInButton
            ((android.view.ViewGroup) welcome.findViewById(R.id.login_by_google)).getChildAt(0).performClick();
            org.robolectric.shadows.ShadowActivity.IntentForResult started;
            do {  // (the app's earlier plain starts are listed here too, with request code -1)
                started = shadowOf(welcome).getNextStartedActivityForResult();
            } while (started.requestCode != com.pellera.android.toolkit.Tools.INSTANCE.getGOOGLE_SIGN_IN_REQUEST_CODE());
            assertEquals(started.intent, shadowOf(welcome).getNextStartedActivity());
            try {
                com.google.android.gms.auth.api.signin.GoogleSignInAccount account = com.google.android.gms.auth.api.signin.GoogleSignInAccount.zab(
                        "{\"id\":\"1\",\"tokenId\":\"" + email + "\",\"email\":\"" + email + "\",\"expirationTime\":\"9999999999\","
                                + "\"obfuscatedIdentifier\":\"1\",\"grantedScopes\":[\"email\",\"openid\"]}");
                shadowOf(welcome).receiveResult(started.intent, Activity.RESULT_OK, new Intent().putExtra("googleSignInAccount", account));
            } catch (org.json.JSONException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Device A shows its log-in QR code; device B (a phone with nothing of A's) opens the scanner from
     * its log-in screen, reads the code and is logged in to the same account, going on into the wizard.
     */
    @Test
    public void qrCodeLogsSecondDeviceIntoSameAccount() {
        String user = logIn();
        ShowQrCodeActivity shown = next(mainMenu(R.id.showQrCode), ShowQrCodeActivity.class);
        waitFor(() -> ((ImageView) shown.findViewById(R.id.showQrCode)).getDrawable() != null);
        String code = "*PC-LOGIN*" + server.lastOtp();

        app().getSharedPreferences(app().getPackageName() + "_preferences", 0).edit().clear().commit();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.login_qr_button).performClick();
        ScanQrCodeActivity scanner = next(login, ScanQrCodeActivity.class);
        scan(scanner, code);
        next(scanner, WizardActivity.class);
        assertEquals(user, new Preferences(app()).getUsername());
        assertNotNull(new Preferences(app()).getDeviceId().getId());
    }

    /** A log-in code the server can't be asked for shows the connection error. */
    @Test
    public void qrCodeThatCantBeFetchedShowsTheConnectionError() {
        logIn();
        String serverUrl = System.getProperty("pellera.server");
        System.setProperty("pellera.server", "http://127.0.0.1:1");
        try {
            Robolectric.buildActivity(ShowQrCodeActivity.class, new Intent("GET_QR_CODE_FOR_LOGIN")).setup();
            waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.title) != null);
        } finally {
            System.setProperty("pellera.server", serverUrl);
        }
        assertTrue(SyncTest.dialogText().startsWith(app().getString(R.string.error_connection)));
    }

    /** A scanned voucher goes to the server, which refuses it; the refusal is shown, the next code is read, the app stays unpaid. */
    @Test
    public void voucherIsRefusedAndAppStaysUnpaid() {
        logIn();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        ScanQrCodeActivity scanner = next(mainMenu(R.id.scanVoucher), ScanQrCodeActivity.class);
        scan(scanner, "*PC-VOUCHER*FREEYEAR");
        waitFor(() -> "Licence key is not valid".equals(ShadowToast.getTextOfLatestToast()));
        scan(scanner, "hello from a poster");
        waitFor(() -> app().getString(R.string.qr_voucherCode_invalid).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(scanner.isFinishing());
        assertFalse(Info.INSTANCE.isPremiumAccount(new Preferences(app()).getPremiumUntil()));
    }

    /** A licence key entered on the activation screen is refused by the server; the refusal shows under the key. */
    @Test
    public void licenceKeyIsRefusedAndAppStaysUnpaid() {
        logIn();
        MainActivity main = mainMenu(0);
        main.findViewById(R.id.bottomButton_buy).performClick();
        SelectActivationActivity activation = next(main, SelectActivationActivity.class);
        activation.findViewById(R.id.enterKey_button).performClick();
        EnterLicenceKeyActivity enter = next(activation, EnterLicenceKeyActivity.class);
        ((EditText) enter.findViewById(R.id.licenceKey)).setText(" ABCD-EFGH-IJKL ");
        enter.findViewById(R.id.licenceKey_button).performClick();
        TextView error = enter.findViewById(R.id.licenceKey_error);
        waitFor(() -> error.getVisibility() == View.VISIBLE);
        assertEquals("Licence key is not valid", error.getText().toString());
        assertFalse(Info.INSTANCE.isPremiumAccount(new Preferences(app()).getPremiumUntil()));
    }

    /** Purchase opens the vendor's page in the browser; nothing is bought in the app. */
    @Test
    public void purchaseOpensVendorPage() {
        SelectActivationActivity activation = Robolectric.buildActivity(SelectActivationActivity.class).setup().get();
        activation.findViewById(R.id.purchase_button).performClick();
        Intent started = shadowOf(activation).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals("https://www.vendor.example/", started.getDataString());
    }

    /** A new e-mail address, confirmed by the password, is saved on the server unconfirmed and a confirmation link mailed. */
    @Test
    public void changesEmail() {
        String user = logIn();
        EditEmailActivity edit = next(mainMenu(R.id.editEmail), EditEmailActivity.class);
        ((EditText) edit.findViewById(R.id.email_edit)).setText(user + "@example.org");
        ((EditText) edit.findViewById(R.id.password_edit)).setText(PASSWORD);
        edit.findViewById(R.id.submit_button).performClick();
        waitFor(() -> showingDialog() != null);
        assertFalse(server.emailConfirmed(user + "@example.org"));
        assertTrue(server.lastMail(user + "@example.org").startsWith("Confirm your e-mail address"));
        clickDialog(R.id.positive_button);
        assertEquals(activities().getMainActivity().getName(), shadowOf(edit).getNextStartedActivity().getComponent().getClassName());
    }

    /** Before a one-way backup an unconfirmed address can have its confirmation e-mail sent again; the backup then goes on. */
    @Test
    public void resendsConfirmationEmailBeforeOneWaySync() {
        String user = logIn();
        int mails = server.mails(user + "@example.com").size();
        ConfirmMailBeforeSyncActivity confirm = Robolectric.buildActivity(ConfirmMailBeforeSyncActivity.class,
                new Intent(app(), ConfirmMailBeforeSyncActivity.class).putExtra("syncWay", "fromClient")).setup().get();
        confirm.findViewById(R.id.confirmMail_resendButton).performClick();
        waitFor(() -> confirm.isFinishing());
        assertEquals(mails + 1, server.mails(user + "@example.com").size());
        assertEquals(app().getString(R.string.emailSent_success), ShadowToast.getTextOfLatestToast());
        Intent started = shadowOf(confirm).getNextStartedActivity();
        assertEquals(activities().getWarningActivity().getName(), started.getComponent().getClassName());
        assertEquals("fromClient", started.getAction());
    }

    /** Signing out from the main menu cancels the background jobs, clears preferences and sync mappings, and shows welcome. */
    @Test
    public void signOutClearsEverythingAndShowsWelcome() {
        logIn();
        SyncTools.enableAutoSync(app());
        android.content.SharedPreferences prefs = app().getSharedPreferences(app().getPackageName() + "_preferences", 0);
        prefs.edit().putString("ContactsAnchor", "7").commit();  // as a finished sync leaves it
        JobScheduler jobs = app().getSystemService(JobScheduler.class);
        assertFalse(jobs.getAllPendingJobs().isEmpty());
        MainActivity host = mainMenu(R.id.logOut);
        clickDialog(R.id.positive_button);
        assertEquals(WelcomeActivity.class.getName(), shadowOf(host).getNextStartedActivity().getComponent().getClassName());
        waitFor(() -> !prefs.contains("DeviceId"));
        assertFalse(prefs.contains("UserUsername") || prefs.contains("ContactsAnchor"));
        assertNull(new Preferences(app()).getDeviceId().getId());
        assertEquals(List.of(), jobs.getAllPendingJobs());
    }

    // ---- helpers of these tests

    static com.pellera.android.app.activity.Activities activities() {
        return com.pellera.android.app.activity.Activities.INSTANCE;
    }

    static LoginActivity submitLogIn(String user, String password) {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.username_edit)).setText(user);
        ((EditText) login.findViewById(R.id.password_edit)).setText(password);
        login.findViewById(R.id.submit_button).performClick();
        return login;
    }

    /** The main screen (of a user set up to sync) with an item of its top-left account menu chosen (0: none). */
    static MainActivity mainMenu(int item) {
        new Preferences(app()).setCanSyncFlag(true);
        shadowOf(app()).declareComponentUnbindable(new ComponentName(app(), Sync.SyncService.class));
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(app()).clearNextStartedActivities();
        if (item != 0) {
            main.findViewById(R.id.top_button_1).performClick();
            ShadowPopupMenu.getLatestPopupMenu().getMenu().performIdentifierAction(item, 0);
        }
        return main;
    }

    /** Makes Google Play services look installed, as the app checks by its package. */
    static void playServicesInstalled() {
        android.content.pm.PackageInfo gms = new android.content.pm.PackageInfo();
        gms.packageName = "com.google.android.gms";
        shadowOf(app().getPackageManager()).installPackage(gms);
    }

    /** Hands the scanner a decoded QR code, as zxing's decoder thread does when the camera sees one. */
    static void scan(ScanQrCodeActivity scanner, String text) {
        try {
            java.lang.reflect.Field handler = BarcodeView.class.getDeclaredField("resultHandler");
            handler.setAccessible(true);
            Message.obtain((Handler) handler.get(scanner.barcodeScannerView.getBarcodeView()),
                    com.google.zxing.client.android.R.id.zxing_decode_succeeded,
                    new BarcodeResult(new Result(text, null, null, BarcodeFormat.QR_CODE), null)).sendToTarget();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The app's own dialog (a CustomDialog) now showing, or null; progress dialogs don't count. */
    static Dialog showingDialog() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.positive_button) != null ? d : null;
    }

    static String dialogMessage() {
        return ((TextView) showingDialog().findViewById(R.id.message)).getText().toString();
    }

    static void clickDialog(int button) {
        showingDialog().findViewById(button).performClick();
    }

    /** The text of a form field's error box (shown), or null when it is hidden. */
    static String errorText(Activity activity, int errorBox) {
        View box = activity.findViewById(errorBox);
        return box.getVisibility() == View.VISIBLE ? ((TextView) box.findViewById(R.id.message)).getText().toString() : null;
    }
}
