/*
 * Runs the registration part of a guide as one activity that switches between four content views
 * by setting their visibility: send registration email, email sent, verify code, and the
 * registration form. onCreate binds the four views and the progress bar, then handleIntent picks a
 * view from the incoming intent's action, and onNewIntent repeats that for later intents. The form
 * view starts a background task that loads the registration config and, only when the config asks
 * for one, a captcha whose ticket is stored for submission. Submitting, sending the email and
 * verifying the code each run a task object through BackgroundTools, passing the root view. The
 * stored action ties these together: it decides whether the form hides its password rows and where
 * up navigation leads.
 */
package com.pellera.android.guide;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.res.TypedArray;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.d_2;

import com.pellera.android.R_2;
import com.pellera.android.app.Captcha;
import com.pellera.android.app.CaptchaFormat;
import com.pellera.android.app.Config;
import com.pellera.android.app.RegisterResponse;
import com.pellera.android.app.RegistrationSubmit;
import com.pellera.android.app.SendRegistrationEmail;
import com.pellera.android.app.VerifyRegistrationCode;
import com.pellera.android.app.activity.Activities;
import com.pellera.android.toolkit.AppTools;
import com.pellera.android.toolkit.BackgroundTools;
import com.pellera.android.toolkit.CustomDialog;
import com.pellera.android.toolkit.RestApi;
import com.pellera.android.toolkit.Tools;
import com.pellera.android.toolkit.UITools;

import f2.l_2;

import f2.t_2;

import g2.H_2;

import java.util.Map;

import s2.k_2;

import z2.g_2;

public final class RegistrationActivity extends d_2 {

    /**
     * The whole map goes to RegistrationSubmit, and its values go to hideErrorMessages before a
     * button submit. "captcha" and "ticket" are both given the captcha error id, so the two share
     * one error view.
     */
    private final Map<String, Integer> errorTextViewIdsMap = H_2.k(
            new l_2("username", R_2.id.username_error),
            new l_2("password", R_2.id.password_error),
            new l_2("email", R_2.id.email_error),
            new l_2("captcha", R_2.id.captcha_error),
            new l_2("ticket", R_2.id.captcha_error));

    /**
     * Action of the last intent passed to handleIntent, or null when it had none, or the
     * send-email action after up navigation returns there. Up navigation and the Google sign-in
     * check read it.
     */
    private String action;

    public EditText captchaEdit;

    public ImageView captchaImage;

    public ProgressBar captchaProgress;

    public EditText emailEdit;

    public View emailSentContentView;

    public EditText passwordEdit;

    /**
     * Guide progress bar; each content change sets it from Tools.setGuideProgress with that step's
     * action string.
     */
    public ProgressBar progressBar;

    public View registrationContentView;

    /**
     * Set in onCreate from a framework view id; each background task gets it, and the captcha
     * label is looked up under it when no captcha is needed.
     */
    public View rootView;

    public View sendEmailContentView;

    /**
     * Ticket of the last captcha loaded by registrationInit, null until one loads;
     * RegistrationSubmit gets whatever value is current at the moment of submitting.
     */
    String ticket;

    public EditText usernameEdit;

    public View verifyContentView;

    /**
     * Stores the action before matching it, so even an action no case handles replaces the
     * previous one. Called from onCreate and onNewIntent after the content views are bound,
     * because every handled case ends in a show method that reads them through their getters.
     */
    private final void handleIntent(Intent intent) {
        this.action = intent.getAction();
        String str = this.action;
        if (str != null) {
            // Dispatches on the action's hash and confirms each case with equals, so only the four
            // exact action strings do anything; a VIEW intent without data, a null action and any
            // other action return with the views untouched.
            switch (str.hashCode()) {
                case -1173171990:
                    if (str.equals("android.intent.action.VIEW") && intent.getData() != null) {
                        // The verification code follows the first '=' of the link.
                        String data = String.valueOf(intent.getData());
                        // Everything from just after the found position to the end of the link
                        // string becomes the code; it is not trimmed further before
                        // showVerifyContent binds it to the verify button.
                        String substring = data.substring(g_2.I(data, "=", 0, false, 6, null) + 1, data.length());
                        k_2.d(substring, "substring(...)");
                        showVerifyContent(substring);
                        return;
                    }
                    return;
                case -843560612:
                    if (str.equals("ACTION_FINISH_REGISTRATION")) {
                        String username = intent.getStringExtra("EXTRA_REGISTRATION_USERNAME");
                        String email = intent.getStringExtra("EXTRA_REGISTRATION_EMAIL");
                        String code = intent.getStringExtra("EXTRA_REGISTRATION_CODE");
                        // The constructor takes code, email and username in that order, not the
                        // order the extras are read in.
                        showRegistrationForm(new RegisterResponse(code, email, username));
                        return;
                    }
                    return;
                case 382777016:
                    if (str.equals("ACTION_REGISTRATION_EMAIL_SENT")) {
                        showEmailSentContent();
                        return;
                    }
                    return;
                case 438828750:
                    // Builds the same response from the same extras as the finish-registration
                    // case; the difference shows only in showRegistrationForm, which reads the
                    // stored action to drop the password rows.
                    if (str.equals("ACTION_GOOGLE_SIGN_IN_REGISTRATION")) {
                        String username = intent.getStringExtra("EXTRA_REGISTRATION_USERNAME");
                        String email = intent.getStringExtra("EXTRA_REGISTRATION_EMAIL");
                        String code = intent.getStringExtra("EXTRA_REGISTRATION_CODE");
                        showRegistrationForm(new RegisterResponse(code, email, username));
                        return;
                    }
                    return;
                default:
                    return;
            }
        }
    }

    // Loads the registration config and, when the server asks for it, a captcha image.
    private final AsyncTask<CaptchaFormat, t_2, Captcha> registrationInit(final Activity activity) {
        // A new task is built on each call because an AsyncTask can execute only once;
        // requestCaptcha creates and executes one per request, including retries from the error
        // dialog.
        return new AsyncTask<CaptchaFormat, t_2, Captcha>() {

            // Starts true, so if the config request fails before the flag is read, onPostExecute
            // takes the error-dialog path.
            private boolean showCaptcha = true;

            public final boolean getShowCaptcha() {
                return this.showCaptcha;
            }

            @Override
            protected void onPreExecute() {
                // Runs on the main thread before the background work: the captcha image gets
                // visibility 8 and its progress bar 0 while loading. Both getters need
                // showRegistrationForm to have bound these views first.
                RegistrationActivity.this.getCaptchaImage().setVisibility(8);
                RegistrationActivity.this.getCaptchaProgress().setVisibility(0);
            }

            public final void setShowCaptcha(boolean z) {
                this.showCaptcha = z;
            }

            @Override
            protected Captcha doInBackground(CaptchaFormat... captchaFormatArr) {
                k_2.e(captchaFormatArr, "params");
                RestApi createRestApi = AppTools.INSTANCE.createRestApi(activity);
                Captcha captcha = null;
                try {
                    Config config = createRestApi.getConfig();
                    k_2.b(config);
                    // Example: if getConfig throws, this line is skipped, showCaptcha stays true
                    // and null is returned; if the config disables the captcha, no captcha request
                    // is made and null is returned with showCaptcha false.
                    this.showCaptcha = config.getRegistration().getCaptcha();
                    if (this.showCaptcha) {
                        // Only the first format is used; requestCaptcha passes exactly one.
                        CaptchaFormat captchaFormat = captchaFormatArr[0];
                        k_2.b(captchaFormat);
                        captcha = createRestApi.getCaptcha(captchaFormat);
                    }
                } catch (Exception unused) {
                } catch (Throwable th) {
                    createRestApi.close();
                    throw th;
                }
                createRestApi.close();
                return captcha;
            }

            @Override
            protected void onPostExecute(Captcha captcha) {
                // Three outcomes: captcha wanted and loaded shows the image and stores its ticket;
                // wanted but null, from a failed config or captcha request, opens the error
                // dialog; not wanted sets the captcha image, progress, input and label all to
                // visibility 8.
                if (this.showCaptcha) {
                    if (captcha != null) {
                        RegistrationActivity.this.getCaptchaProgress().setVisibility(8);
                        RegistrationActivity.this.getCaptchaImage().setImageBitmap(captcha.getBitmap());
                        RegistrationActivity.this.getCaptchaImage().setVisibility(0);
                        RegistrationActivity.this.ticket = captcha.getTicket();
                        return;
                    }
                    String string = activity.getString(R_2.string.register_init_error_title);
                    k_2.d(string, "getString(...)");
                    String string2 = activity.getString(R_2.string.register_init_error_message);
                    k_2.d(string2, "getString(...)");
                    // The dialog offers the login activity or a retry; retry starts a fresh load
                    // through requestCaptcha and dismisses the dialog, while the login button only
                    // starts the login activity.
                    final CustomDialog customDialog = new CustomDialog(activity, string, string2, false, "");
                    String string3 = activity.getString(17039370);
                    k_2.d(string3, "getString(...)");
                    customDialog.setPositiveButton(string3, new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            activity.startActivity(new Intent(activity, Activities.INSTANCE.getLoginActivity()));
                        }
                    });
                    String string4 = activity.getString(R_2.string.retry);
                    k_2.d(string4, "getString(...)");
                    final RegistrationActivity registrationActivity = RegistrationActivity.this;
                    customDialog.setNegativeButton(string4, new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {
                            registrationActivity.requestCaptcha();
                            customDialog.dismiss();
                        }
                    });
                    customDialog.show();
                    return;
                }
                RegistrationActivity.this.getCaptchaProgress().setVisibility(8);
                RegistrationActivity.this.getCaptchaImage().setVisibility(8);
                RegistrationActivity.this.getCaptchaEdit().setVisibility(8);
                ((TextView) RegistrationActivity.this.getRootView().findViewById(R_2.id.captcha_label)).setVisibility(8);
            }
        };
    }

    /**
     * Reached from the email-sent action; gives the email-sent view visibility 0, the other three
     * 8, and moves the guide progress to that step.
     */
    private final void showEmailSentContent() {
        getEmailSentContentView().setVisibility(0);
        getSendEmailContentView().setVisibility(8);
        getVerifyContentView().setVisibility(8);
        getRegistrationContentView().setVisibility(8);
        getProgressBar().setProgress(Tools.INSTANCE.setGuideProgress(this, "ACTION_REGISTRATION_EMAIL_SENT"));
    }

    /**
     * Binds the form's inputs and buttons, starts the captcha load, pre-fills username and email
     * from the response, and makes the form the visible content. The captcha image and progress
     * views are bound before requestCaptcha runs because its task's onPreExecute uses their
     * getters at once.
     */
    private final void showRegistrationForm(final RegisterResponse registerResponse) {
        setUsernameEdit((EditText) findViewById(R_2.id.username_edit));
        setPasswordEdit((EditText) findViewById(R_2.id.password_edit));
        setEmailEdit((EditText) findViewById(R_2.id.email_edit));
        ((TextView) findViewById(R_2.id.agree_text)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView) findViewById(R_2.id.agree_gdpr_link)).setMovementMethod(LinkMovementMethod.getInstance());
        setCaptchaEdit((EditText) findViewById(R_2.id.captcha_edit));
        final RegistrationActivity registrationActivity = this;
        getCaptchaEdit().setOnEditorActionListener(new TextView.OnEditorActionListener() {

            @Override
            public final boolean onEditorAction(TextView textView, int i, KeyEvent keyEvent) {
                // 2 is the "go" IME action
                if (i == 2) {
                    // ticket and action are read when the key is pressed, so the latest captcha
                    // ticket is sent, while the registration code is the one captured when the
                    // form was built. This path submits without first calling hideErrorMessages,
                    // unlike the submit button.
                    BackgroundTools.INSTANCE.backgroundRun(new RegistrationSubmit(registrationActivity,
                            registrationActivity.getRootView(), registrationActivity.errorTextViewIdsMap,
                            registrationActivity.ticket, registerResponse.getCode(), registrationActivity.action));
                    // Returning true marks the go action as handled; other actions return false so
                    // the default editor handling applies.
                    return true;
                }
                return false;
            }
        });
        setCaptchaImage((ImageView) findViewById(R_2.id.captcha_image));
        setCaptchaProgress((ProgressBar) findViewById(R_2.id.captcha_progress));
        ((Button) findViewById(R_2.id.submit_button)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                // Calls hideErrorMessages with every mapped error id before submitting with the
                // same arguments as the keyboard path.
                UITools.INSTANCE.hideErrorMessages(registrationActivity.getRootView(),
                        registrationActivity.errorTextViewIdsMap.values());
                BackgroundTools.INSTANCE.backgroundRun(new RegistrationSubmit(registrationActivity,
                        registrationActivity.getRootView(), registrationActivity.errorTextViewIdsMap,
                        registrationActivity.ticket, registerResponse.getCode(), registrationActivity.action));
            }
        });
        requestCaptcha();
        getUsernameEdit().setText(registerResponse.getUsername());
        getEmailEdit().setText(registerResponse.getEmail());
        // The email comes from the response and cannot be edited here.
        getEmailEdit().setEnabled(false);
        // For a Google sign-in registration the password label and box get visibility 8, so no
        // password is entered on that path.
        if (k_2.a(this.action, "ACTION_GOOGLE_SIGN_IN_REGISTRATION")) {
            findViewById(R_2.id.password_label).setVisibility(8);
            findViewById(R_2.id.password_box).setVisibility(8);
        }
        getProgressBar().setProgress(Tools.INSTANCE.setGuideProgress(this, "ACTION_REGISTRATION_FORM"));
        getSendEmailContentView().setVisibility(8);
        getEmailSentContentView().setVisibility(8);
        getVerifyContentView().setVisibility(8);
        getRegistrationContentView().setVisibility(0);
    }

    /**
     * Used by up navigation; unlike the other show methods it leaves the guide progress bar as it
     * is.
     */
    private final void showSendEmailContent() {
        getEmailSentContentView().setVisibility(8);
        getVerifyContentView().setVisibility(8);
        getRegistrationContentView().setVisibility(8);
        getSendEmailContentView().setVisibility(0);
    }

    /**
     * The code is captured by the verify button's listener; a later call replaces that listener
     * with one carrying the new code.
     */
    private final void showVerifyContent(final String str) {
        getSendEmailContentView().setVisibility(8);
        getEmailSentContentView().setVisibility(8);
        getRegistrationContentView().setVisibility(8);
        getVerifyContentView().setVisibility(0);
        final RegistrationActivity registrationActivity = this;
        ((Button) findViewById(R_2.id.verify_button)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                BackgroundTools.INSTANCE.backgroundRun(new VerifyRegistrationCode(registrationActivity, str,
                        registrationActivity.getRootView()));
            }
        });
        getProgressBar().setProgress(Tools.INSTANCE.setGuideProgress(this, "ACTION_REGISTRATION_VERIFY_CODE"));
    }

    /**
     * Each view getter returns its field once the matching setter has run, and otherwise hands the
     * field name to k_2.n. onCreate binds the content views, root view and progress bar;
     * showRegistrationForm binds the form inputs and captcha views.
     */
    public final EditText getCaptchaEdit() {
        EditText editText = this.captchaEdit;
        if (editText != null) {
            return editText;
        }
        k_2.n("captchaEdit");
        return null;
    }

    public final ImageView getCaptchaImage() {
        ImageView imageView = this.captchaImage;
        if (imageView != null) {
            return imageView;
        }
        k_2.n("captchaImage");
        return null;
    }

    public final ProgressBar getCaptchaProgress() {
        ProgressBar progressBar = this.captchaProgress;
        if (progressBar != null) {
            return progressBar;
        }
        k_2.n("captchaProgress");
        return null;
    }

    public final EditText getEmailEdit() {
        EditText editText = this.emailEdit;
        if (editText != null) {
            return editText;
        }
        k_2.n("emailEdit");
        return null;
    }

    public final View getEmailSentContentView() {
        View view = this.emailSentContentView;
        if (view != null) {
            return view;
        }
        k_2.n("emailSentContentView");
        return null;
    }

    public final EditText getPasswordEdit() {
        EditText editText = this.passwordEdit;
        if (editText != null) {
            return editText;
        }
        k_2.n("passwordEdit");
        return null;
    }

    public final ProgressBar getProgressBar() {
        ProgressBar progressBar = this.progressBar;
        if (progressBar != null) {
            return progressBar;
        }
        k_2.n("progressBar");
        return null;
    }

    public final View getRegistrationContentView() {
        View view = this.registrationContentView;
        if (view != null) {
            return view;
        }
        k_2.n("registrationContentView");
        return null;
    }

    public final View getRootView() {
        View view = this.rootView;
        if (view != null) {
            return view;
        }
        k_2.n("rootView");
        return null;
    }

    public final View getSendEmailContentView() {
        View view = this.sendEmailContentView;
        if (view != null) {
            return view;
        }
        k_2.n("sendEmailContentView");
        return null;
    }

    public final EditText getUsernameEdit() {
        EditText editText = this.usernameEdit;
        if (editText != null) {
            return editText;
        }
        k_2.n("usernameEdit");
        return null;
    }

    public final View getVerifyContentView() {
        View view = this.verifyContentView;
        if (view != null) {
            return view;
        }
        k_2.n("verifyContentView");
        return null;
    }

    /**
     * Back opens the welcome activity and finishes this one whatever content view is showing,
     * rather than stepping back through the views.
     */
    @Override
    public void onBackPressed() {
        startActivity(new Intent(this, Activities.INSTANCE.getWelcomeActivity()));
        finish();
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R_2.layout.registration);
        setRootView(findViewById(16908290));
        setProgressBar((ProgressBar) findViewById(R_2.id.guide_progressbar));
        setSendEmailContentView(findViewById(R_2.id.send_registration_email_view));
        setEmailSentContentView(findViewById(R_2.id.after_registration_email_sent_view));
        setVerifyContentView(findViewById(R_2.id.verify_registration_code_view));
        setRegistrationContentView(findViewById(R_2.id.registration_form_view));
        getProgressBar().setProgress(Tools.INSTANCE.setGuideProgress(this, "ACTION_REGISTRATION_SEND_EMAIL"));
        Intent intent = getIntent();
        k_2.d(intent, "getIntent(...)");
        handleIntent(intent);
        final RegistrationActivity registrationActivity = this;
        // The email field and send button belong to the send-email view; the field's text is read
        // only when the button is clicked.
        final EditText editText = (EditText) findViewById(R_2.id.email);
        Button button = (Button) findViewById(R_2.id.button);
        ((Button) findViewById(R_2.id.mail_button)).setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                Tools.INSTANCE.openEmailClientsChooser(registrationActivity);
            }
        });
        button.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View view) {
                String email = editText.getText().toString();
                BackgroundTools.INSTANCE.backgroundRun(new SendRegistrationEmail(registrationActivity, email,
                        registrationActivity.getRootView()));
            }
        });
    }

    @Override
    protected void onNewIntent(Intent intent) {
        k_2.e(intent, "intent");
        super.onNewIntent(intent);
        handleIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        k_2.e(menuItem, "item");
        if (menuItem.getItemId() != 16908332) {
            return super.onOptionsItemSelected(menuItem);
        }
        String str = this.action;
        if (str == null || k_2.a(str, "ACTION_REGISTRATION_SEND_EMAIL")) {
            startActivity(new Intent(this, Activities.INSTANCE.getWelcomeActivity()));
            finish();
        } else {
            this.action = "ACTION_REGISTRATION_SEND_EMAIL";
            showSendEmailContent();
        }
        return true;
    }

    @SuppressLint({"ResourceType"})
    public final void requestCaptcha() {
        CaptchaFormat captchaFormat = new CaptchaFormat();
        captchaFormat.setImageWidth(300);
        TypedArray obtainStyledAttributes = getTheme().obtainStyledAttributes(new int[]{16842801, 16842806});
        k_2.d(obtainStyledAttributes, "obtainStyledAttributes(...)");
        captchaFormat.setBackgroundColor(obtainStyledAttributes.getColor(0, 0));
        captchaFormat.setTextColor(obtainStyledAttributes.getColor(1, 16777215));
        obtainStyledAttributes.recycle();
        registrationInit(this).execute(captchaFormat);
    }

    /**
     * Each setter passes its argument to k_2.e before storing it; the getters above read these
     * fields.
     */
    public final void setCaptchaEdit(EditText editText) {
        k_2.e(editText, "<set-?>");
        this.captchaEdit = editText;
    }

    public final void setCaptchaImage(ImageView imageView) {
        k_2.e(imageView, "<set-?>");
        this.captchaImage = imageView;
    }

    public final void setCaptchaProgress(ProgressBar progressBar) {
        k_2.e(progressBar, "<set-?>");
        this.captchaProgress = progressBar;
    }

    public final void setEmailEdit(EditText editText) {
        k_2.e(editText, "<set-?>");
        this.emailEdit = editText;
    }

    public final void setEmailSentContentView(View view) {
        k_2.e(view, "<set-?>");
        this.emailSentContentView = view;
    }

    public final void setPasswordEdit(EditText editText) {
        k_2.e(editText, "<set-?>");
        this.passwordEdit = editText;
    }

    public final void setProgressBar(ProgressBar progressBar) {
        k_2.e(progressBar, "<set-?>");
        this.progressBar = progressBar;
    }

    public final void setRegistrationContentView(View view) {
        k_2.e(view, "<set-?>");
        this.registrationContentView = view;
    }

    public final void setRootView(View view) {
        k_2.e(view, "<set-?>");
        this.rootView = view;
    }

    public final void setSendEmailContentView(View view) {
        k_2.e(view, "<set-?>");
        this.sendEmailContentView = view;
    }

    public final void setUsernameEdit(EditText editText) {
        k_2.e(editText, "<set-?>");
        this.usernameEdit = editText;
    }

    public final void setVerifyContentView(View view) {
        k_2.e(view, "<set-?>");
        this.verifyContentView = view;
    }
}
