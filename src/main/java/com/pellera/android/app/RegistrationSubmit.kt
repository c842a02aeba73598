/*
 * Registers a new account from the form fields. onStart builds the user from the username,
 * password, email and default time zone and stores a user id in Preferences. process checks the
 * two agreement checkboxes, calls the registration endpoint, and takes the device id from the
 * response when a registration code is given; otherwise it registers a new device. Any exception
 * is kept in error. onSuccess then shows a toast and fetches server info, or shows a dialog whose
 * message depends on the exception type.
 */
package com.pellera.android.app

import android.app.Activity
import android.view.View
import android.widget.CheckBox
import android.widget.EditText
import android.widget.Toast
import com.pellera.android.R
import com.pellera.android.toolkit.AppTools
import com.pellera.android.toolkit.BackgroundTools
import com.pellera.android.toolkit.CustomDialog
import com.pellera.android.toolkit.NetTools
import com.pellera.android.toolkit.RestApi
import com.pellera.android.toolkit.UITools
import java.util.TimeZone

class RegistrationSubmit(
    val context: Activity,
    val view: View,
    val errorTextViewIdsMap: Map<String, Int>,
    val ticket: String?,
    val registrationCode: String?,
    val action: String?,
) :
        BackgroundTools.ProgressDialogTask<Unit, Unit>(context, context.getString(R.string.register_submit_creating_user), 100) {

    /**
     * Nullable so the finally block closes it only when it was created.
     */
    private var api: RestApi? = null
    private lateinit var prefs: Preferences
    private lateinit var user: SecuredUser
    private lateinit var userId: RestUserId
    /**
     * null means success, and process resets it at the start of each run.
     */
    private var error: Exception? = null

    override fun onStart(): Boolean {
        super.onStart()
        // prefs, user and userId are set here, so process and onSuccess depend on onStart having
        // run first.
        prefs = Preferences(context)
        val usernameEdit = view.findViewById<EditText>(R.id.username_edit)
        val passwordEdit = view.findViewById<EditText>(R.id.password_edit)
        val credentials = RestCredentials(usernameEdit.text.toString(), passwordEdit.text.toString())

        val userInfo = UserInfo().also {
            it.email = view.findViewById<EditText>(R.id.email_edit).text.toString()
            it.timezone = TimeZone.getDefault().id
        }

        user = SecuredUser(credentials, userInfo)
        userId = RestUserId().also { it.credentials = user.credentials }

        // The user id, password included, is stored before any network call.
        prefs.putUserId(userId)

        return true
    }

    override fun onSuccess(result: Unit) {
        super.onSuccess(result)

        if (error == null) {
            prefs.setCurrentlyRegistered(true)

            prefs.setCanSyncFlag(false)

            Toast.makeText(context, R.string.register_submit_success_title, Toast.LENGTH_LONG).show()

            // Get basic information about the server.
            NetTools.getBasicServerInfoWithProgress(context)
        } else {
            var message: String

            // FormApiException is tested first so its field errors are also shown next to the
            // inputs.
            if (error is FormApiException) {
                val formApiError = (error as FormApiException).formApiError
                UITools.displayErrors(view, errorTextViewIdsMap, formApiError.fieldErrors!!)
                message = error!!.message!!
            } else if (error is ApiException) {
                message = error!!.message!!
            } else {
                // Any other exception gets the generic message, and unlike login this dialog
                // offers no retry.
                message = context.getString(R.string.register_submit_error_message)
            }

            val alert = CustomDialog(
                context,
                context.getString(R.string.register_submit_error_title),
                message,
                false,
                ""
            )
            alert.setPositiveButton(context.getString(android.R.string.ok)) { _: View -> alert.dismiss() }
            alert.show()
        }
    }

    override fun process() {
        // Cleared so a rerun does not report an earlier failure.
        error = null

        try {
            val agreeCheckbox = view.findViewById<CheckBox>(R.id.agree_checkbox)
            val agreeGdprCheckbox = view.findViewById<CheckBox>(R.id.agree_gdpr_checkbox)

            // If either box is unchecked, the thrown ApiException is caught below and its
            // localized text becomes the dialog message; no API client exists yet.
            if(!agreeCheckbox.isChecked || !agreeGdprCheckbox.isChecked) {
                throw ApiException(context.getString(R.string.register_submit_not_agreed_error_message), null)
            }

            // Create API.
            api = AppTools.createRestApi(context)

            val device = SecuredDevice()
            device.credentials = api!!.context.fromUUID()
            device.info = api!!.context.deviceInfo

            // The captcha text is read here, inside process, rather than in onStart.
            val captcha = view.findViewById<EditText>(R.id.captcha_edit).text.toString()

            // Perform actual registration.
            val response = api!!.registerUser(device.info!!, user, ticket, captcha, registrationCode, action)

            userId.id = response!!.userId!!.id

            // With a registration code, the device id from the response is used and asserted
            // non-null. Otherwise a separate registerDevice call creates it, with the progress
            // message and value 33 updated first.
            val deviceId = if (registrationCode != null) {
                response.deviceId!!
            } else {
                setMessage(context.getString(R.string.register_submit_creating_device), 33)
                RestDeviceId().also {
                    it.id = api!!.registerDevice(userId, device)
                    it.credentials = device.credentials!!
                }
            }

            // Set the newly created deviceId.
            prefs.putDeviceId(deviceId)
        } catch (e: Exception) {
            error = e
        } finally {
            // Delete password for security, whether or not the registration went through.
            userId.credentials.password = null

            // Set the newly created userId.
            prefs.putUserId(userId)

            api?.close()
        }
    }
}
