/*
 * Submits a licence key for the stored device through a REST call inside a progress-dialog task
 * and reports the outcome on the activity. process() builds the API client, sends the key with the
 * device id and records either the server's response or the thrown exception in fields. onSuccess
 * then reads those fields: a form error for "vouchers" appears in the keyError view, any other
 * exception appears in a dialog, and an empty response string brings up a success dialog whose OK
 * button opens the main activity. onStart hides keyError so an earlier error does not stay visible
 * during a new attempt.
 */
package com.pellera.android.app

import android.app.Activity
import android.content.Intent
import android.view.View
import android.widget.TextView
import com.pellera.android.AppResources
import com.pellera.android.app.activity.Activities
import com.pellera.android.toolkit.AppTools
import com.pellera.android.toolkit.BackgroundTools
import com.pellera.android.toolkit.CustomDialog
import com.pellera.android.toolkit.RestApi

class EnterLicenceKeySubmit(
    val context: Activity,
    val key: String,
    val keyError: TextView
) :
    BackgroundTools.ProgressDialogTask<Unit, Unit> (
        context,
        context.getString(AppResources.string.activation_activate)
    ) {

    lateinit var prefs: Preferences
    lateinit var api: RestApi

    /**
     * Set only when sendLicenceKey throws; onSuccess reads it only when response is null.
     */
    private lateinit var error: java.lang.Exception
    /**
     * Null means the call failed or never ran; onSuccess treats an empty string as success.
     */
    private var response: String? = null

    override fun onStart(): Boolean {
        super.onStart()

        keyError.visibility = View.GONE

        return true
    }

    override fun onSuccess(result: Unit) {
        super.onSuccess(result)

        // Skips all UI work once the activity is closing, so no dialog is attached to a finishing
        // window.
        if (context.isFinishing)
            return

        if (response == null) {
            val localError = error

            if (localError is FormApiException) {
                val formApiError = localError.formApiError

                // The message for the vouchers field becomes the text under the key field; the !!
                // assumes the server sent field errors.
                val redeemErrors = formApiError.fieldErrors!!["vouchers"]

                keyError.visibility = View.VISIBLE
                keyError.text = redeemErrors
            } else {
                val d = CustomDialog(
                    context,
                    context.getString(AppResources.string.activation_failed_title),
                    localError.message.toString(),
                    false,
                    ""
                )
                d.setPositiveButton(context.getString(android.R.string.ok)) {
                    d.dismiss()
                }
                d.show()
            }

            return
        }

        // Only an empty response counts as success; any other non-null text leaves the screen
        // unchanged.
        if (response == ""){
            val d = CustomDialog(
                context,
                context.getString(AppResources.string.activation_success_title),
                context.getString(AppResources.string.activation_success),
                false,
                ""
            )

            d.setPositiveButton(context.getString(android.R.string.ok)) {
                val intent = Intent(context, Activities.mainActivity)
                context.startActivity(intent)
                d.dismiss()
            }
            d.show()
        }
    }

    override fun process() {
        prefs = Preferences(context)
        val api = AppTools.createRestApi(context)

        val deviceId = prefs.getDeviceId()

        // Without a stored device id that has an id, no request is sent and response stays null.
        if (deviceId?.id == null) {
            return
        }

        try {
            response = api.sendLicenceKey(key, deviceId)
        } catch (e: Exception) {
            error = e
            response = null
        } finally {
            api.close()
        }
    }
}
