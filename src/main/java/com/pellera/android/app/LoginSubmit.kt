/*
 * Logs a user in from the username and password fields of a form, as a progress-dialog background
 * task. onStart copies the field text into credentials. process uses those credentials to call the
 * login endpoint, stores the returned user and device ids in Preferences, and registers a device
 * when the response carries none; it records either a response or an exception. onSuccess then
 * branches on which one was recorded: a toast and a server info fetch, or an error dialog chosen
 * by exception type. The stored user id has its password cleared both after a successful login and
 * in the catch path.
 */
package com.pellera.android.app

import android.app.Activity
import android.view.View
import android.widget.EditText
import android.widget.Toast
import com.pellera.android.R
import com.pellera.android.app.activity.Activities
import com.pellera.android.toolkit.AppTools
import com.pellera.android.toolkit.BackgroundTools
import com.pellera.android.toolkit.BrandingLogo
import com.pellera.android.toolkit.CustomDialog
import com.pellera.android.toolkit.Dialogs
import com.pellera.android.toolkit.NetTools
import com.pellera.android.toolkit.RestApi
import com.pellera.android.toolkit.Tools
import com.pellera.android.toolkit.UITools
import java.net.UnknownHostException

/**
 * errorTextViewIdsMap is passed unchanged to UITools.displayErrors together with the field errors
 * of a FormApiException.
 */
class LoginSubmit(val context: Activity, val view: View, val errorTextViewIdsMap: Map<String, Int>) :
        BackgroundTools.ProgressDialogTask<Unit, Unit>(context, context.getString(R.string.please_wait), 1) {

    /**
     * prefs and api are assigned only inside process, so they must not be read before it runs.
     */
    lateinit var prefs: Preferences
    lateinit var api: RestApi
    private lateinit var credentials: RestCredentials
    /**
     * A non-null response is how onSuccess tells success from failure.
     */
    private var response: LoginResponse? = null
    /**
     * Assigned only in the catch block of process, which also resets response to null.
     */
    private lateinit var error: Exception

    override fun onStart(): Boolean {
        super.onStart()

        // The view must contain username_edit and password_edit, or findViewById returns null and
        // reading the text fails.
        val usernameEdit = view.findViewById<EditText>(R.id.username_edit)
        val passwordEdit = view.findViewById<EditText>(R.id.password_edit)

        credentials = RestCredentials(usernameEdit.text.toString(), passwordEdit.text.toString())
        return true
    }

    override fun onSuccess(result: Unit) {
        super.onSuccess(result)

        // Returns early so no toast, dialog or server-info request is started on an activity that
        // is closing.
        if (context.isFinishing) return // don't touch activity if we're finishing

        if (response != null) {
            // The toast and the sync flag reset are skipped when the activity's local class name
            // equals the settings activity's simple name.
            if (context.localClassName != Activities.settingsActivity.simpleName) {
                Toast.makeText(context, R.string.login_submit_success_title, Toast.LENGTH_LONG).show()

                prefs.setCanSyncFlag(false)
            }

            // Get basic information about the server.
            NetTools.getBasicServerInfoWithProgress(context)
        } else {
            // Form errors are tested first, then server errors, then connection failures, and
            // anything else falls through to the generic dialog.
            if (error is FormApiException) {
                // fieldErrors is asserted non-null, so a form error without field errors throws
                // here.
                val errors = (error as FormApiException).formApiError.fieldErrors!!
                UITools.displayErrors(view, errorTextViewIdsMap, errors)
                val message = error.message!!
                val alert = CustomDialog(
                    context,
                    context.getString(R.string.login_submit_error_title),
                    message,
                    false,
                    ""
                )
                alert.setPositiveButton(context.getString(android.R.string.ok)) { _: View -> alert.dismiss() }
                alert.show()
            } else if (error is ServerApiException) {
                val alert = CustomDialog(
                    context,
                    context.getString(R.string.login_submit_error_title),
                    error.message!!,
                    false,
                    ""
                )
                alert.setPositiveButton(context.getString(android.R.string.ok)) { _: View -> alert.dismiss() }
                alert.show()
            } else if (error is UnknownHostException || error is ConnectionException) {
                Dialogs.showConnectionErrorDialog(context)
            } else {
                val alert = CustomDialog(
                    context,
                    context.getString(R.string.login_submit_error_title),
                    context.getString(R.string.login_submit_error_message),
                    false,
                    ""
                )
                alert.setPositiveButton(context.getString(android.R.string.ok)) { _: View -> alert.dismiss() }
                // The fallback dialog offers a retry that reruns the task through the base class
                // before dismissing.
                alert.setNegativeButton(context.getString(R.string.retry)) { _: View ->
                    retry()
                    alert.dismiss()
                }
                alert.show()
            }
        }
    }

    /**
     * Exceptions from any step are caught and stored in error rather than propagated, so onSuccess
     * still runs.
     */
    override fun process() {
        try {
            // Init preferences.
            prefs = Preferences(context)

            // The user id starts out holding the typed credentials, password included, and is
            // stored before the login call.
            val userId = RestUserId().also {
                it.credentials = credentials
            }

            // Put credentials to prefs
            prefs.putUserId(userId)

            // Create API.
            api = AppTools.createRestApi(context)

            // The same device info is sent with the login and, if needed, with the device
            // registration below.
            val deviceInfo = api.context.deviceInfo

            response = api.loginUser(deviceInfo, credentials)

            // Update credentials from responded user id.
            userId.id = response!!.userId!!.id
            userId.credentials.username = response!!.userId!!.credentials.username

            // If this is different user then before, reset cache.
            if (prefs.userId.credentials.username != prefs.lastUser) {
                if (prefs.lastUser != null) {
                    // Remove cached branding logo if it exists.
                    BrandingLogo.deleteCachedLogo(context)

                    prefs.lastUrl = null
                }

                prefs.lastUser = prefs.userId.credentials.username!!
            }

            // The device id is stored as received, possibly null, before deciding whether a device
            // has to be registered.
            prefs.setLastDeviceId(response!!.deviceId?.id)

            // Create a device if the response has none.
            if (response!!.deviceId == null || response!!.deviceId?.id == null || response!!.deviceId?.id == "") {
                setMessage(context.getString(R.string.register_submit_creating_device), 1)

                val device = SecuredDevice()
                device.credentials = api.context.fromUUID()
                device.info = deviceInfo

                // Writing the new id into response lets the save step below store the registered
                // device.
                response!!.deviceId = RestDeviceId().also {
                    it.id = api.registerDevice(userId, device)
                    it.credentials = device.credentials!!
                }
            }

            // delete credentials password from userId to prevent store it into sharedPreferences
            userId.credentials.password = null

            // Set the newly created userId.
            prefs.putUserId(userId)

            // Set the newly created deviceId.
            response!!.deviceId?.let {
                // The device name goes through Tools.replaceOldDeviceNameIfNeed before it is
                // saved, and a null username throws here.
                it.credentials.username = Tools.replaceOldDeviceNameIfNeed(it.credentials.username!!)
                prefs.putDeviceId(it)
            }

            // Set the new premiumUntil.
            response!!.userId?.premiumUntil?.let {
                // An empty premiumUntil is ignored, so any value already stored is kept.
                if (it != "")
                    prefs.putPremiumUntil(it)
            }
        } catch (e: Exception) {
            error = e
            // prefs is unset if the Preferences constructor itself threw, and the check avoids an
            // UninitializedPropertyAccessException.
            if (::prefs.isInitialized) {
                prefs.userId?.let {
                    it.credentials.password = null
                    prefs.putUserId(it)
                }
            }
            // Cleared so onSuccess takes the error path, even when loginUser succeeded before a
            // later step failed.
            response = null
        } finally {
            // api is closed on every path once it exists; the check covers a failure before
            // createRestApi returned.
            if (::api.isInitialized) api.close()
        }
    }
}
