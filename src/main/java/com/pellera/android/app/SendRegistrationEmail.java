/*
 * Runs a registration-email request as a progress-dialog background task and shows its outcome in
 * the UI. onStart finds and hides the result views. process then calls sendEmail, which stores
 * either the server response or the caught exception in fields. onSuccess reads those fields, so
 * it relies on both earlier steps having run. A response opens the register or login screen. An
 * exception is shown inline as a field error, a no-connection message or the exception's own
 * message.
 */
package com.pellera.android.app;

import kotlin.Unit;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.pellera.android.AppResources;
import com.pellera.android.app.activity.Activities;
import com.pellera.android.toolkit.AppTools;
import com.pellera.android.toolkit.BackgroundTools;
import com.pellera.android.toolkit.RestApi;

import java.net.UnknownHostException;
import java.util.Map;

public final class SendRegistrationEmail extends BackgroundTools.ProgressDialogTask<Unit, Unit> {
    private final Activity context;
    private final String email;
    /**
     * Set by sendEmail and left null after a failed request; onSuccess uses that null to choose
     * the error branch.
     */
    private RegisterResponse response;
    private Exception error;

    private final View rootView;

    private TextView errorTextView;
    private TextView emailErrorTextView;
    private View errorView;
    private View emailErrorView;
    private View afterSentView;

    private ProgressBar progressBar;

    public SendRegistrationEmail(Activity context, String email, View rootView) {
        super(context, context.getString(AppResources.string.recoveryPassword_progress), 100);
        this.context = context;
        this.email = email;
        this.rootView = rootView;
    }

    public Activity getContext() {
        return context;
    }

    public String getEmail() {
        return email;
    }

    public View getRootView() {
        return rootView;
    }

    @Override
    public boolean onStart() {
        super.onStart();
        // get views that will be used
        afterSentView = rootView.findViewById(AppResources.id.after_registration_email_sent_view);
        errorView = rootView.findViewById(AppResources.id.error);
        emailErrorView = rootView.findViewById(AppResources.id.input_error);
        // Both message TextViews share one id, so each is looked up inside its own container
        // rather than from rootView.
        errorTextView = (TextView) errorView.findViewById(AppResources.id.message);
        emailErrorTextView = (TextView) emailErrorView.findViewById(AppResources.id.message);
        progressBar = (ProgressBar) rootView.findViewById(AppResources.id.guide_progressbar);
        // hide needed views
        afterSentView.setVisibility(View.GONE);
        errorView.setVisibility(View.GONE);
        emailErrorView.setVisibility(View.GONE);
        return true;
    }

    @Override
    public Unit process() {
        sendEmail();
        // The result carries no data; the outcome reaches onSuccess through the response and error
        // fields instead.
        return Unit.INSTANCE;
    }

    @Override
    public void onSuccess(Unit result) {
        super.onSuccess(result);
        // When the activity is closing, no screen is started and no view is touched.
        if (getContext().isFinishing())
            return;
        if (response != null) {
            if (response.getEmail() == null) {
                // no email in the response: show the registration page in its "email sent" state
                Intent intent = new Intent(getContext(), Activities.INSTANCE.getRegisterActivity());
                intent.setAction("ACTION_REGISTRATION_EMAIL_SENT");
                getContext().startActivity(intent);
            } else {
                // response carries an email: open login and pass the email as the intent action
                Intent intent = new Intent(getContext(), Activities.INSTANCE.getLoginActivity());
                intent.setAction(response.getEmail());
                getContext().startActivity(intent);
            }
        } else {
            if (error instanceof FormApiException) {
                Map<String, String> formErrors = ((FormApiException) error).
                        getFormApiError().getFieldErrors();

                // The email field error wins; when it is absent the form-wide _message entry is
                // used, and if both are missing the text is set to null.
                String email = formErrors.get("email");
                if (email == null)
                    email = formErrors.get("_message");
                emailErrorView.setVisibility(View.VISIBLE);
                emailErrorTextView.setText(email);
            } else if ((error instanceof UnknownHostException) || (error instanceof ConnectionException)) {
                errorView.setVisibility(View.VISIBLE);
                errorTextView.setText(getContext().getString(AppResources.string.connecting_noConnection));

            } else {
                // unknown/unexpected error
                errorView.setVisibility(View.VISIBLE);
                // String.valueOf turns a null message into the text "null" rather than throwing.
                errorTextView.setText(String.valueOf(error.getMessage()));
            }
        }
    }

    public void sendEmail() {
        // A fresh RestApi is made for each call and closed in finally, whether the request
        // succeeds or throws.
        RestApi api = AppTools.INSTANCE.createRestApi(context);
        try {
            response = api.sendRegistrationEmail(email);
        } catch (Exception e) {
            error = e;
            response = null;
        } finally {
            api.close();
        }
    }

}
