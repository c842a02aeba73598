/*
 * Requests a password-recovery email for one address and reports the outcome. process makes the
 * call and stores either the reply in response or the exception in error, and onSuccess reads
 * those fields afterward. Every failure ends as one line of text inside the supplied error layout.
 * An empty reply opens a confirmation dialog whose button opens the login or main activity,
 * depending on action.
 */
package com.pellera.android.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.pellera.android.R
import com.pellera.android.app.activity.Activities
import com.pellera.android.toolkit.AppTools
import com.pellera.android.toolkit.BackgroundTools
import com.pellera.android.toolkit.CustomDialog
import java.net.UnknownHostException

class SendEmailToPasswordRecovery(
    val context: Activity,
    val email: String,
    val emailErrorView: LinearLayout,
    val action: String?
) : BackgroundTools.ProgressDialogTask<Unit, Unit>(context, context.getString(R.string.recoveryPassword_progress)) {

    private var response: String? = null
    private lateinit var error: Exception
    override fun onStart(): Boolean {
        super.onStart()
        // The error layout is hidden before each attempt, so only the latest failure is visible.
        emailErrorView.visibility = View.GONE
        return true
    }

    override fun process() {
        val api = AppTools.createRestApi(context)
        try {
            response = api.sendEmailToPasswordRecovery(email)
        } catch (e: Exception) {
            this.error = e
            response = null
        } finally {
            api.close()
        }
    }

    override fun onSuccess(result: Unit) {
        super.onSuccess(result)
        if (context.isFinishing) {
            return
        }

        if (response == null) {
            var emailError: String? = null
            if (error is FormApiException) {
                val fieldErrors = (error as FormApiException).formApiError.fieldErrors!!
                emailError = fieldErrors["email"]
                // When the form response has no "email" entry, the general "_message" entry is
                // shown instead. If both entries are absent, the shown text is null.
                emailError = if (emailError == null) {
                    fieldErrors["_message"]
                } else {
                    emailError
                }
            } else if (error is UnknownHostException || error is ConnectionException) {
                // Connection problems get a fixed no-connection string in the same layout rather
                // than a separate dialog.
                emailError = context.getString(R.string.connecting_noConnection)
            } else {
                // Any other exception shows its message, which becomes "null" when the exception
                // has none.
                emailError = error.message.toString()
            }
            emailErrorView.visibility = View.VISIBLE
            // The text goes into the child view with id message inside the layout.
            emailErrorView.findViewById<TextView>(R.id.message).text = emailError
        } else {
            // Only an empty reply counts as success; any other non-null reply leaves the screen
            // unchanged.
            if (response == "") {
                val customDialog = CustomDialog(
                    context = context,
                    titleText = context.getString(R.string.recoveryPassword_button),
                    messageText = context.getString(
                        R.string.recoveryPassword_dialog_title_success, email
                    ),
                    messageLeftAlign = false,
                    ""
                )
                customDialog.setPositiveButton(
                    buttonText = context.getString(android.R.string.ok)
                ) {
                    // Only the exact action "ACTION_GO_TO_PASSWORD_RESET_FROM_GUIDE" leads to the
                    // login activity; null or any other value leads to the main activity.
                    val targetIntentClass =
                        if (action == "ACTION_GO_TO_PASSWORD_RESET_FROM_GUIDE") {
                            Activities.loginActivity
                        } else {
                            Activities.mainActivity
                        }

                    context.startActivity(Intent(context, targetIntentClass))
                    customDialog.dismiss()
                }
                customDialog.show()
            }
        }

    }
}
