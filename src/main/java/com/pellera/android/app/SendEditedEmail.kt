/*
 * Submits a change of the account email, sending the new address, an optional token and the stored
 * user record with its password replaced by the one typed in. process makes the call and leaves
 * its outcome in two fields: response on success and error on failure. onSuccess reads those
 * fields to decide what the user sees. A failure is routed by exception type to an inline email
 * message, an inline password message, a connection dialog or a generic dialog. An empty reply
 * opens a confirmation dialog that leads to the main activity.
 */
package com.pellera.android.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.pellera.android.R
import com.pellera.android.app.activity.Activities
import com.pellera.android.toolkit.AppTools
import com.pellera.android.toolkit.BackgroundTools
import com.pellera.android.toolkit.CustomDialog
import com.pellera.android.toolkit.Dialogs
import java.net.UnknownHostException

class SendEditedEmail(
    val context: Activity,
    val email: String,
    val userPassword: String,
    val emailError: TextView,
    val passwordError: TextView,
    val token: String?

) : BackgroundTools.ProgressDialogTask<Unit, Unit>(context, context.getString(R.string.recoveryPassword_progress)) {

    /**
     * Null means the call failed. An empty string is the only reply treated as success, and any
     * other text leads to no visible reaction.
     */
    private var response: String? = null
    private lateinit var error: Exception
    override fun onStart(): Boolean {
        super.onStart()
        // Both inline errors are hidden before each attempt so a message from an earlier
        // submission does not stay on screen.
        emailError.visibility = View.GONE
        passwordError.visibility = View.GONE
        return true
    }

    override fun process() {
        val api = AppTools.createRestApi(context)
        val localConfigStore = Preferences(context)

        try {
            val userId = localConfigStore.userId
            // The typed password is written into the stored user's credentials before the call, so
            // it is sent in the same request as the new address.
            userId.credentials.password = userPassword
            response = api.editEmail(email, userId, token)
        } catch (e: Exception) {
            this.error = e
            response = null
        } finally {
            // The API client is closed whether the call returned or threw.
            api.close()
        }
    }

    override fun onSuccess(result: Unit) {
        super.onSuccess(result)
        // Returns early when the activity is finishing, so no view or dialog is touched.
        if (context.isFinishing) {
            return
        }

        if (response == null) {
            if (error is FormApiException) {
                // Only the "email" field error is shown; any other field errors in the form
                // response are not displayed.
                val fieldErrors = (error as FormApiException).formApiError.fieldErrors
                val emailError =
                    fieldErrors!!["email"]
                this.emailError.visibility = View.VISIBLE
                this.emailError.text = emailError
                return
            }
            // An unauthorized reply is shown as a fixed password error under the password field.
            if (error is UnauthorizedException) {
                val passwordError = context.getString(R.string.editEmail_passError)
                this.passwordError.visibility = View.VISIBLE
                this.passwordError.text = passwordError
                return
            }

            if (error is UnknownHostException || error is ConnectionException) {
                Dialogs.showConnectionErrorDialog(context)
                return
            }

            // Any other exception shows its message in a dialog, and the text becomes "null" when
            // the exception has no message.
            val customDialog = CustomDialog(
                context = context, titleText = context.getString(R.string.editEmail_title),
                messageText = error.message.toString(), messageLeftAlign = false, ""
            )
            customDialog.setPositiveButton(
                buttonText = context.getString(android.R.string.ok)
            ) {
                customDialog.dismiss()
            }
            customDialog.show()
        } else {
            if (response == "") {
                val customDialog = CustomDialog(
                    context = context, titleText = context.getString(R.string.editEmail_title),
                    messageText = context.getString(R.string.editEmail_title_success, email),
                    messageLeftAlign = false, ""
                )
                customDialog.setPositiveButton(
                    buttonText = context.getString(android.R.string.ok)
                ) {
                    // Confirming opens the main activity and then dismisses the dialog.
                    context.startActivity(Intent(context, Activities.mainActivity))
                    customDialog.dismiss()
                }
                customDialog.show()
            }
        }
    }

}
