/*
 * Checks a registration code with the server in the background behind a progress dialog, then
 * either opens the registration-finish screen or shows an error inside the given root view.
 * onStart finds the error panel and its message text and hides the panel. process calls
 * verifyCode, which stores either the server response or the caught exception in fields. onSuccess
 * reads those fields, so the result moves through shared state rather than through the Unit that
 * process returns. onStart must run before onSuccess, because onSuccess uses the views that
 * onStart assigns.
 */
package com.pellera.android.app;

import kotlin.Unit;

import kotlin.jvm.internal.Intrinsics;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.pellera.android.AppResources;
import com.pellera.android.app.activity.Activities;
import com.pellera.android.toolkit.AppTools;
import com.pellera.android.toolkit.BackgroundTools;
import com.pellera.android.toolkit.RestApi;

import java.net.UnknownHostException;
import java.util.Map;

public final class VerifyRegistrationCode extends BackgroundTools.ProgressDialogTask {

    private final Activity context;

    private final String code;

    /** The root view holding the error widgets. */
    private final View rootView;

    /**
     * Set only when the server call throws; it is paired with response being null.
     */
    private Exception error;

    /**
     * Holds the server reply when verification succeeds and is null after a failure, which is how
     * onSuccess chooses its branch.
     */
    private RegisterResponse response;

    private TextView errorTextView;

    private View errorView;

    public VerifyRegistrationCode(Activity context, String code, View rootView) {
        // The argument checks and the message lookup sit in a static helper so they can run before
        // the superclass constructor, which needs the progress text.
        super(context, verifyingText(context, code, rootView), 100);
        this.context = context;
        this.code = code;
        this.rootView = rootView;
    }

    /** Checks the constructor arguments before the superclass call and builds the progress message. */
    private static String verifyingText(Activity context, String code, View rootView) {
        Intrinsics.checkNotNullParameter(context, "context");
        Intrinsics.checkNotNullParameter(code, "code");
        Intrinsics.checkNotNullParameter(rootView, "rootView");
        String string = context.getString(AppResources.string.register_verifying_code);
        Intrinsics.checkNotNullExpressionValue(string, "getString(...)");
        return string;
    }

    public final String getCode() {
        return this.code;
    }

    public final Activity getContext() {
        return this.context;
    }

    public final View getRootView() {
        return this.rootView;
    }

    @Override
    public boolean onStart() {
        super.onStart();
        View view = getRootView().findViewById(AppResources.id.error);
        Intrinsics.checkNotNullExpressionValue(view, "findViewById(...)");
        this.errorView = view;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("errorView");
            view = null;
        }
        TextView findViewById = view.findViewById(AppResources.id.message);
        Intrinsics.checkNotNullExpressionValue(findViewById, "findViewById(...)");
        this.errorTextView = (TextView) findViewById;
        // The panel starts hidden while the code is being verified; only the failure path in
        // onSuccess makes it visible again.
        this.errorView.setVisibility(View.GONE);
        return true;
    }

    @Override
    public void onSuccess(Object o) {
        // A bridge from the untyped callback to the Unit overload, matching the Unit that process
        // returns.
        onSuccess((Unit) o);
    }

    @Override
    public Object process() {
        verifyCode();
        return Unit.INSTANCE;
    }

    public void onSuccess(Unit result) {
        Intrinsics.checkNotNullParameter(result, "result");
        super.onSuccess(result);
        // Once the activity is closing, no screen is started and no error is shown.
        if (context.isFinishing()) {
            return;
        }
        if (this.response != null) {
            RegisterResponse registerResponse = this.response;
            // Passes a fresh copy holding only the code, email and username to the finish screen.
            RegisterResponse finishResponse = new RegisterResponse(registerResponse.getCode(), registerResponse.getEmail(), registerResponse.getUsername());
            Activities.INSTANCE.startRegisterFinishActivity(context, "ACTION_FINISH_REGISTRATION", finishResponse);
            return;
        }
        String string = null;
        if (this.error instanceof FormApiException) {
            Map<String, String> map = ((FormApiException) this.error).getFormApiError().getFieldErrors();
            Intrinsics.checkNotNull(map);
            // A field error for "code" takes priority, and "_message" is used only when it is
            // absent. When neither key exists, the text is set to null.
            string = map.get("code");
            String str = map.get("_message");
            if (string == null) {
                string = str;
            }
        } else if ((this.error instanceof UnknownHostException) || (this.error instanceof ConnectionException)) {
            // A lookup or connection failure shows a fixed no-connection message instead of the
            // exception text.
            string = context.getString(AppResources.string.connecting_noConnection);
        } else {
            if (this.error == null) {
                Intrinsics.throwUninitializedPropertyAccessException("error");
            }
            // String.valueOf turns a missing message into the text "null" rather than failing.
            string = String.valueOf(this.error.getMessage());
        }
        TextView errorTextView = this.errorTextView;
        if (errorTextView == null) {
            Intrinsics.throwUninitializedPropertyAccessException("errorTextView");
            errorTextView = null;
        }
        errorTextView.setText(string);
        View view = this.errorView;
        if (view == null) {
            Intrinsics.throwUninitializedPropertyAccessException("errorView");
            view = null;
        }
        view.setVisibility(View.VISIBLE);
    }

    public void verifyCode() {
        RestApi api = AppTools.INSTANCE.createRestApi(this.context);
        try {
            this.response = api.verifyRegistrationCode(this.code);
        } catch (Exception e) {
            this.error = e;
            this.response = null;
        } finally {
            // The API is closed in finally, so it is released on success and on failure alike.
            api.close();
        }
    }
}
