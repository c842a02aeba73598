/*
 * An Android screen that takes a user through registration in four panes that share one layout:
 * sending a registration email, an "email sent" notice, verifying a code from a link, and the
 * registration form with a captcha. onCreate binds the root view, progress bar and the four
 * content views, then handleIntent picks a pane from the intent action; onNewIntent makes the same
 * choice for intents delivered later. Showing the form binds the form views and starts
 * requestCaptcha. Its background task reads the server config and, when a captcha is required,
 * loads an image whose ticket is stored for submission. Sending, verifying and submitting are
 * handed to BackgroundTools, and the action field is shared state read by the up button, the form
 * and each submission.
 */
package com.pellera.android.app.activity;

import kotlin.Pair;

import kotlin.Unit;

import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;

import kotlin.text.StringsKt;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.pellera.android.R;
import com.pellera.android.app.Captcha;
import com.pellera.android.app.CaptchaFormat;
import com.pellera.android.app.Config;
import com.pellera.android.app.RegisterResponse;
import com.pellera.android.app.RegistrationSubmit;
import com.pellera.android.app.SendRegistrationEmail;
import com.pellera.android.app.VerifyRegistrationCode;
import com.pellera.android.toolkit.AppTools;
import com.pellera.android.toolkit.BackgroundTools;
import com.pellera.android.toolkit.CustomDialog;
import com.pellera.android.toolkit.RestApi;
import com.pellera.android.toolkit.Tools;
import com.pellera.android.toolkit.UITools;

import java.util.Map;

/**
 * View fields fall into two groups: the content views and progress bar bound in onCreate, and the
 * form and captcha views bound in showRegistrationForm.
 */
public final class RegistrationActivity extends AppCompatActivity {
    public EditText usernameEdit;
    public EditText passwordEdit;
    public EditText emailEdit;
    public EditText captchaEdit;
    public ImageView captchaImage;
    public ProgressBar captchaProgress;
    public ProgressBar progressBar;
    public View verifyContentView;
    public View registrationContentView;
    public View emailSentContentView;
    public View sendEmailContentView;
    public View rootView;
    /**
     * Holds the last intent action handled, or ACTION_REGISTRATION_SEND_EMAIL after the up button
     * goes back. It is passed with each submission and decides whether the password fields are
     * hidden.
     */
    private String action;
    /**
     * Ticket of the most recently loaded captcha. It stays null until a captcha arrives and is not
     * touched when the server disables captcha. The submit listeners read it when they fire, so
     * they always send the latest value.
     */
    String ticket;
    /**
     * Maps server field names to error TextView ids. Both "ticket" and "captcha" map to
     * captcha_error, so ticket problems appear under the captcha. The map's values are the set of
     * errors hidden before each submit.
     */
    private final Map<String, Integer> errorTextViewIdsMap = MapsKt.mapOf(
            new Pair<>("username", R.id.username_error),
            new Pair<>("password", R.id.password_error),
            new Pair<>("email", R.id.email_error),
            new Pair<>("captcha", R.id.captcha_error),
            new Pair<>("ticket", R.id.captcha_error)
    );

    /**
     * The action is stored before the switch, so unhandled actions and a VIEW intent without data
     * still update it. For those cases the visible pane is left as it was.
     */
    private final void handleIntent(Intent intent) {
        action = intent.getAction();
        switch (action != null ? action : "") {
            case "ACTION_REGISTRATION_EMAIL_SENT":
                showEmailSentContent();
                break;
            case "android.intent.action.VIEW":
                if (intent.getData() == null) {
                    return;
                }
                // the verification code follows the first '=' of the link
                String data = String.valueOf(intent.getData());
                showVerifyContent(data.substring(
                        StringsKt.indexOf(data, "=", 0, false) + 1,
                        data.length()));
                break;
            // Both actions open the same form. Extras that are missing come through as null from
            // getStringExtra.
            case "ACTION_GOOGLE_SIGN_IN_REGISTRATION":
            case "ACTION_FINISH_REGISTRATION":
                String username = intent.getStringExtra("EXTRA_REGISTRATION_USERNAME");
                String email = intent.getStringExtra("EXTRA_REGISTRATION_EMAIL");
                String code = intent.getStringExtra("EXTRA_REGISTRATION_CODE");
                showRegistrationForm(new RegisterResponse(code, email, username));
                break;
            default:
                return;
        }
    }

    /**
     * Builds a new, unstarted task on each call. An AsyncTask runs only once, so requestCaptcha,
     * including a retry from the error dialog, needs a fresh instance every time.
     */
    private final AsyncTask<CaptchaFormat, Unit, Captcha> registrationInit(Activity activity){
        return new AsyncTask<CaptchaFormat, Unit, Captcha>() {
            // Starts as true so that a failure before the config is read leads to the error dialog
            // rather than hiding the captcha.
            private boolean showCaptcha = true;

            @Override
            protected void onPreExecute() {
                // Swaps the image for the spinner while the request runs. This needs the captcha
                // views bound by showRegistrationForm.
                getCaptchaImage().setVisibility(View.GONE);
                getCaptchaProgress().setVisibility(View.VISIBLE);
            }

            public final boolean getShowCaptcha() {
                return showCaptcha;
            }

            public final void setShowCaptcha(boolean showCaptcha) {
                this.showCaptcha = showCaptcha;
            }

            @Override
            protected Captcha doInBackground(CaptchaFormat... params) {
                Intrinsics.checkNotNullParameter(params, "params");
                RestApi api = AppTools.INSTANCE.createRestApi(activity);
                Captcha captcha = null;
                try {
                    // Any exception, including a null config caught by checkNotNull or a failed
                    // captcha fetch, ends in a null result while showCaptcha is still true.
                    Config conf = api.getConfig();
                    Intrinsics.checkNotNull(conf);
                    showCaptcha = conf.getRegistration().getCaptcha();
                    if (showCaptcha) {
                        CaptchaFormat format = params[0];
                        Intrinsics.checkNotNull(format);
                        captcha = api.getCaptcha(format);
                    }
                } catch (Exception ignored) {
                    return null;
                } finally {
                    // The finally block closes the API on every path, including the early return
                    // from the catch.
                    api.close();
                }
                // A null result here can also mean the captcha is disabled. onPostExecute tells
                // these cases apart by showCaptcha, not by the result.
                return captcha;
            }

            @Override
            protected void onPostExecute(Captcha result) {
                // A null result while showCaptcha is true means config or captcha loading failed.
                if (showCaptcha) {
                    if (result != null) {
                        getCaptchaProgress().setVisibility(View.GONE);
                        getCaptchaImage().setImageBitmap(result.getBitmap());
                        getCaptchaImage().setVisibility(View.VISIBLE);
                        // The ticket pairs the shown image with the answer sent on submit.
                        ticket = result.getTicket();
                    } else {
                        Context context = activity;
                        String title = context.getString(R.string.register_init_error_title);
                        Intrinsics.checkNotNullExpressionValue(title, "getString(...)");
                        String text = activity.getString(R.string.register_init_error_message);
                        Intrinsics.checkNotNullExpressionValue(text, "getString(...)");
                        // In the error dialog, OK starts the login activity. Retry calls
                        // requestCaptcha, which runs a new task, and then dismisses the dialog.
                        CustomDialog dialog = new CustomDialog( context, title,text, false,"");
                        String string = activity.getString(android.R.string.ok);
                        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
                        Activity finalActivity = activity;
                        dialog.setPositiveButton(string, view ->
                                finalActivity.startActivity(
                                        new Intent(finalActivity, Activities.INSTANCE.getLoginActivity())));
                        String string2 = activity.getString(R.string.retry);
                        Intrinsics.checkNotNullExpressionValue(string2, "getString(...)");
                        dialog.setNegativeButton(string2, view -> {
                            requestCaptcha();
                            dialog.dismiss();
                        });
                        dialog.show();
                    }
                } else {
                    // With captcha disabled, the spinner, image, input and label are all hidden,
                    // so the form is submitted with no captcha.
                    getCaptchaProgress().setVisibility(View.GONE);
                    getCaptchaImage().setVisibility(View.GONE);
                    getCaptchaEdit().setVisibility(View.GONE);
                    ((TextView)getRootView().findViewById(R.id.captcha_label)).setVisibility(View.GONE);
                }
            }
        };
    }

    private final void showEmailSentContent() {
        getEmailSentContentView().setVisibility(View.VISIBLE);
        getSendEmailContentView().setVisibility(View.GONE);
        getVerifyContentView().setVisibility(View.GONE);
        getRegistrationContentView().setVisibility(View.GONE);
        // Each pane sets the guide progress value that Tools returns for its step key.
        getProgressBar().setProgress(Tools.INSTANCE.setGuideProgress(this, "ACTION_REGISTRATION_EMAIL_SENT"));
    }

    /**
     * Binds the form views again on every call and must run before any form or captcha getter is
     * used. Both submit paths capture registerResponse, so its code goes with every submission
     * from this form.
     */
    private final void showRegistrationForm(RegisterResponse registerResponse) {
        View findViewById = findViewById(R.id.username_edit);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        setUsernameEdit((EditText) findViewById);
        View findViewById2 = findViewById(R.id.password_edit);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        setPasswordEdit((EditText) findViewById2);
        View findViewById3 = findViewById(R.id.email_edit);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
        setEmailEdit((EditText) findViewById3);
        TextView textView = (TextView) findViewById(R.id.agree_text);
        // LinkMovementMethod makes the links in the agreement texts tappable.
        LinkMovementMethod linkMovementMethod = (LinkMovementMethod) LinkMovementMethod.getInstance();
        textView.setMovementMethod(linkMovementMethod);
        TextView textView2 = (TextView) findViewById(R.id.agree_gdpr_link);
        LinkMovementMethod linkMovementMethod2 = (LinkMovementMethod) LinkMovementMethod.getInstance();
        textView2.setMovementMethod(linkMovementMethod2);

        View findViewById4 = findViewById(R.id.captcha_edit);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
        setCaptchaEdit((EditText) findViewById4);
        // Pressing Go on the captcha field submits the same way as the button, but without first
        // hiding old errors. Other editor actions return false and keep their default handling.
        getCaptchaEdit().setOnEditorActionListener((view, actionId, event) -> {
            if (actionId != EditorInfo.IME_ACTION_GO) {
                return false;
            }
            BackgroundTools.INSTANCE.backgroundRun(
                    new RegistrationSubmit(
                            RegistrationActivity.this, RegistrationActivity.this.getRootView(),
                            RegistrationActivity.this.errorTextViewIdsMap,
                            RegistrationActivity.this.ticket,
                            registerResponse.getCode(), RegistrationActivity.this.action)
            );
            return true;
        });

        View findViewById5 = findViewById(R.id.captcha_image);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(...)");
        setCaptchaImage((ImageView) findViewById5);
        View findViewById6 = findViewById(R.id.captcha_progress);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(...)");
        setCaptchaProgress((ProgressBar) findViewById6);
        ((Button) findViewById(R.id.submit_button)).setOnClickListener(v -> {
            // Earlier error messages are cleared before a new attempt, so only the errors from
            // this submission remain.
            UITools.INSTANCE.hideErrorMessages(getRootView(), errorTextViewIdsMap.values());
            BackgroundTools.INSTANCE.backgroundRun(
                    new RegistrationSubmit(this, getRootView(), errorTextViewIdsMap, ticket, registerResponse.getCode(), action)
            );
        });
        // This call must come after the captcha image and progress views are bound, since the
        // task's onPreExecute reads them through getters that throw when a view is unset.
        requestCaptcha();
        getUsernameEdit().setText(registerResponse.getUsername());
        getEmailEdit().setText(registerResponse.getEmail());
        // The email is filled in from the response and locked against editing.
        getEmailEdit().setEnabled(false);
        // Registration through Google sign-in hides both the password label and its input box.
        if (Intrinsics.areEqual(action, "ACTION_GOOGLE_SIGN_IN_REGISTRATION")) {
            findViewById(R.id.password_label).setVisibility(View.GONE);
            findViewById(R.id.password_box).setVisibility(View.GONE);
        }
        getProgressBar().setProgress(Tools.INSTANCE.setGuideProgress(this, "ACTION_REGISTRATION_FORM"));
        getSendEmailContentView().setVisibility(View.GONE);
        getEmailSentContentView().setVisibility(View.GONE);
        getVerifyContentView().setVisibility(View.GONE);
        getRegistrationContentView().setVisibility(View.VISIBLE);
    }

    /**
     * Unlike the other panes, this one leaves the progress bar value unchanged.
     */
    private final void showSendEmailContent() {
        getEmailSentContentView().setVisibility(View.GONE);
        getVerifyContentView().setVisibility(View.GONE);
        getRegistrationContentView().setVisibility(View.GONE);
        getSendEmailContentView().setVisibility(View.VISIBLE);
    }

    /**
     * Each call replaces the verify button's listener, so only the latest code is sent.
     */
    private final void showVerifyContent(String code) {
        getSendEmailContentView().setVisibility(View.GONE);
        getEmailSentContentView().setVisibility(View.GONE);
        getRegistrationContentView().setVisibility(View.GONE);
        getVerifyContentView().setVisibility(View.VISIBLE);
        ((Button) findViewById(R.id.verify_button)).setOnClickListener(view ->
                BackgroundTools.INSTANCE.backgroundRun(
                        new VerifyRegistrationCode(
                                RegistrationActivity.this,
                                code,
                                RegistrationActivity.this.getRootView()))
        );
        getProgressBar().setProgress(Tools.INSTANCE.setGuideProgress(this, "ACTION_REGISTRATION_VERIFY_CODE"));
    }

    /**
     * Getters like this one report an unset field through Intrinsics.throwUninitializedPropertyAccessException instead of
     * returning it. Content views are set in onCreate; the form and captcha views are set only in
     * showRegistrationForm.
     */
    public final EditText getCaptchaEdit() {
        EditText editText = captchaEdit;
        if(editText != null) {
            return editText;
        }
        Intrinsics.throwUninitializedPropertyAccessException("captchaEdit");
        return null;
    }

    public final ImageView getCaptchaImage() {
        ImageView imageView = captchaImage;
        if(imageView != null){
            return imageView;
        }
        Intrinsics.throwUninitializedPropertyAccessException("captchaImage");
        return null;
    }

    public final ProgressBar getCaptchaProgress() {
        ProgressBar progressBar = captchaProgress;
        if(progressBar != null) {
            return progressBar;
        }
        Intrinsics.throwUninitializedPropertyAccessException("captchaProgress");
        return null;
    }

    public final EditText getEmailEdit() {
        EditText editText = emailEdit;
        if (editText != null) {
            return editText;
        }
        Intrinsics.throwUninitializedPropertyAccessException("emailEdit");
        return null;
    }

    public final View getEmailSentContentView() {
        View view = emailSentContentView;
        if (view != null) {
            return view;
        }
        Intrinsics.throwUninitializedPropertyAccessException("emailSentContentView");
        return null;
    }

    public final EditText getPasswordEdit() {
        EditText editText = passwordEdit;
        if (editText != null) {
            return editText;
        }
        Intrinsics.throwUninitializedPropertyAccessException("passwordEdit");
        return null;
    }

    public final ProgressBar getProgressBar() {
        ProgressBar progressBar = this.progressBar;
        if (progressBar != null) {
            return progressBar;
        }
        Intrinsics.throwUninitializedPropertyAccessException("progressBar");
        return null;
    }

    public final View getRegistrationContentView() {
        View view = registrationContentView;
        if (view != null) {
            return view;
        }
        Intrinsics.throwUninitializedPropertyAccessException("registrationContentView");
        return null;
    }

    public final View getRootView() {
        View view = rootView;
        if (view != null) {
            return view;
        }
        Intrinsics.throwUninitializedPropertyAccessException("rootView");
        return null;
    }

    public final View getSendEmailContentView() {
        View view = sendEmailContentView;
        if (view != null) {
            return view;
        }
        Intrinsics.throwUninitializedPropertyAccessException("sendEmailContentView");
        return null;
    }

    public final EditText getUsernameEdit() {
        EditText editText = usernameEdit;
        if (editText != null) {
            return editText;
        }
        Intrinsics.throwUninitializedPropertyAccessException("usernameEdit");
        return null;
    }

    public final View getVerifyContentView() {
        View view = verifyContentView;
        if (view != null) {
            return view;
        }
        Intrinsics.throwUninitializedPropertyAccessException("verifyContentView");
        return null;
    }

    @Override
    public void onBackPressed() {
        // Back always goes to the welcome screen and finishes this activity, whatever pane is
        // showing.
        startActivity(new Intent(this, Activities.INSTANCE.getWelcomeActivity()));
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.registration);
        View findViewById = findViewById(android.R.id.content);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        setRootView(findViewById);
        View findViewById2 = findViewById(R.id.guide_progressbar);
        Intrinsics.checkNotNullExpressionValue(findViewById2, "findViewById(...)");
        setProgressBar((ProgressBar) findViewById2);
        View findViewById3 = findViewById(R.id.send_registration_email_view);
        Intrinsics.checkNotNullExpressionValue(findViewById3, "findViewById(...)");
        setSendEmailContentView(findViewById3);
        View findViewById4 = findViewById(R.id.after_registration_email_sent_view);
        Intrinsics.checkNotNullExpressionValue(findViewById4, "findViewById(...)");
        setEmailSentContentView(findViewById4);
        View findViewById5 = findViewById(R.id.verify_registration_code_view);
        Intrinsics.checkNotNullExpressionValue(findViewById5, "findViewById(...)");
        setVerifyContentView(findViewById5);
        View findViewById6 = findViewById(R.id.registration_form_view);
        Intrinsics.checkNotNullExpressionValue(findViewById6, "findViewById(...)");
        setRegistrationContentView(findViewById6);
        // Sets the send-email step as the default progress. handleIntent may then replace it with
        // the progress of the pane it shows.
        getProgressBar().setProgress(Tools.INSTANCE.setGuideProgress(this, "ACTION_REGISTRATION_SEND_EMAIL"));
        Intent intent = getIntent();
        Intrinsics.checkNotNullExpressionValue(intent, "getIntent(...)");
        // This must run after all four content views are bound, because the show methods reach
        // them through throwing getters.
        handleIntent(intent);


        final EditText text =
                (EditText) findViewById(R.id.email);
        final Button button =
                (Button) findViewById(R.id.button);
        final Button mailClientButton =
                (Button) findViewById(R.id.mail_button);
        button.setOnClickListener(v -> {
            // The email is read when the button is tapped and is passed on without being checked
            // here.
            String email = text.getText().toString();
            BackgroundTools.INSTANCE.backgroundRun(
                    new SendRegistrationEmail(RegistrationActivity.this, email, getRootView()));
        });
        mailClientButton.setOnClickListener(v ->
                Tools.INSTANCE.openEmailClientsChooser(this));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Intrinsics.checkNotNullParameter(intent, "intent");
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intrinsics.checkNotNullParameter(item, "item");
        // Only the Home (up) item is handled here; every other item goes to the superclass.
        if (item.getItemId() != android.R.id.home) {
            return super.onOptionsItemSelected(item);
        }
        // From any other pane, up returns to the send-email pane; from that pane, or with no
        // action, it leaves for the welcome screen. Example: after a verify link the action is
        // VIEW, so the first up shows send-email and the second opens welcome.
        if (action != null && !Intrinsics.areEqual(action, "ACTION_REGISTRATION_SEND_EMAIL")) {
            action = "ACTION_REGISTRATION_SEND_EMAIL";
            showSendEmailContent();
        } else {
            startActivity(new Intent(this, Activities.INSTANCE.getWelcomeActivity()));
            finish();
        }
        return true;
    }

    @SuppressLint("ResourceType")
    public final void requestCaptcha() {
        CaptchaFormat info = new CaptchaFormat();
        info.setImageWidth(300);
        TypedArray a = getTheme().obtainStyledAttributes(new int[]{android.R.attr.colorBackground, android.R.attr.textColorPrimary});
        Intrinsics.checkNotNullExpressionValue(a, "obtainStyledAttributes(...)");
        // The second argument of each getColor is the fallback used when the theme attribute does
        // not resolve.
        info.setBackgroundColor(a.getColor(0, 0));
        info.setTextColor(a.getColor(1, 16777215));
        // The TypedArray is recycled only after both colours have been read from it.
        a.recycle();
        registrationInit(this).execute(info);
    }

    /**
     * Setters reject null through Intrinsics.checkNotNullParameter.
     */
    public final void setCaptchaEdit(EditText editText) {
        Intrinsics.checkNotNullParameter(editText, "<set-?>");
        captchaEdit = editText;
    }

    public final void setCaptchaImage(ImageView imageView) {
        Intrinsics.checkNotNullParameter(imageView, "<set-?>");
        captchaImage = imageView;
    }

    public final void setCaptchaProgress(ProgressBar progressBar) {
        Intrinsics.checkNotNullParameter(progressBar, "<set-?>");
        captchaProgress = progressBar;
    }

    public final void setEmailEdit(EditText editText) {
        Intrinsics.checkNotNullParameter(editText, "<set-?>");
        emailEdit = editText;
    }

    public final void setEmailSentContentView(View view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        emailSentContentView = view;
    }

    public final void setPasswordEdit(EditText editText) {
        Intrinsics.checkNotNullParameter(editText, "<set-?>");
        passwordEdit = editText;
    }

    public final void setProgressBar(ProgressBar progressBar) {
        Intrinsics.checkNotNullParameter(progressBar, "<set-?>");
        this.progressBar = progressBar;
    }

    public final void setRegistrationContentView(View view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        registrationContentView = view;
    }

    public final void setRootView(View view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        rootView = view;
    }

    public final void setSendEmailContentView(View view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        sendEmailContentView = view;
    }

    public final void setUsernameEdit(EditText editText) {
        Intrinsics.checkNotNullParameter(editText, "<set-?>");
        usernameEdit = editText;
    }

    public final void setVerifyContentView(View view) {
        Intrinsics.checkNotNullParameter(view, "<set-?>");
        verifyContentView = view;
    }
}
