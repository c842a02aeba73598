/*
 * Logs a user in with a scanned QR password, as a background task behind a progress dialog, and
 * stores the identities that come back. process() does the network work: it logs in with the QR
 * password and the device UUID, then saves the user id and last user name. If the server returned
 * no device id, it registers a new device with the same QR password, then saves the device id and
 * any premium end value. Any exception is kept in `error` and clears `response`, so onSuccess
 * tells success from failure by whether `response` is null.
 */
package com.pellera.android.guide

import android.app.Activity
import android.widget.Toast
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.pellera.android.R
import com.pellera.android.app.LoginResponse
import com.pellera.android.app.Preferences
import com.pellera.android.app.RestCredentials
import com.pellera.android.app.RestDeviceId
import com.pellera.android.app.RestUserId
import com.pellera.android.app.SecuredDevice
import com.pellera.android.app.ServerApiException
import com.pellera.android.toolkit.AppTools
import com.pellera.android.toolkit.BackgroundTools
import com.pellera.android.toolkit.CustomDialog
import com.pellera.android.toolkit.NetTools
import com.pellera.android.toolkit.RestApi

class LoginByQrSubmit(
        val context: Activity,
        val qrCodePassword: String,
        val barcodeScannerView: DecoratedBarcodeView
) : BackgroundTools.ProgressDialogTask<Unit>(context, context.getString(R.string.please_wait), 1) {
    lateinit var prefs: Preferences
    /**
     * Non-null after process() only when every step finished without throwing; onSuccess uses it
     * as the success marker.
     */
    private var response: LoginResponse? = null
    /**
     * Assigned only in the catch block and read only on the failure branch of onSuccess.
     */
    private lateinit var error: Exception
    private var credentials: RestCredentials? = null
    lateinit var api: RestApi

    override fun onStart(): Boolean {
        super.onStart()
        return true
    }

    override fun process() {
        try {
            prefs = Preferences(context)
            api = AppTools.createRestApi(context)
            // The same device info supplies the UUID for login and becomes the info of a device
            // registered below.
            val info = api.context.deviceInfo
            response = api.loginUserByQr(qrCodePassword, info.uuid)
            val user = RestUserId()
            user.id = response!!.userId!!.id
            user.credentials.username = response!!.userId!!.credentials.username
            prefs.putUserId(user)
            prefs.lastUser = response!!.userId!!.credentials.username!!
            prefs.lastDeviceId =
                    if (response!!.deviceId != null) response!!.deviceId!!.id else null
            // A missing device object and an empty id both count as "no device"; for example, a
            // response with a RestDeviceId whose id is "" still triggers registration.
            if (response!!.deviceId?.id == null || response!!.deviceId?.id == "") {
                setMessage(context.getString(R.string.register_submit_creating_device), 1)
                val device = SecuredDevice()
                device.credentials = api.context.fromUUID()
                device.info = info
                // A fresh RestDeviceId replaces whatever login returned, so only the registered id
                // and the locally generated credentials get saved.
                response!!.deviceId = RestDeviceId()
                val deviceId =
                        api.registerDeviceByQr(qrCodePassword, device)
                response!!.deviceId!!.id = deviceId!!.deviceId?.id
                response!!.deviceId!!.credentials = device.credentials!!
            }
            if (response!!.deviceId != null) {
                prefs.putDeviceId(response!!.deviceId!!)
            }
            if (response!!.userId?.premiumUntil != null && response!!.userId?.premiumUntil != "") {
                prefs.putPremiumUntil(response!!.userId!!.premiumUntil!!)
            }
        } catch (e: Exception) {
            error = e
            response = null
        } finally {
            // The API is closed on both the success and the exception path.
            api.close()
        }
    }

    override fun onSuccess(result: Unit) {
        super.onSuccess(result)
        // If the activity is finishing, neither the toast nor the error dialog is shown.
        if (context.isFinishing) {
            return
        }
        if (response != null) {
            Toast.makeText(context, R.string.login_submit_success_title, Toast.LENGTH_LONG).show()
            prefs.canSyncFlag = false
            NetTools.getBasicServerInfoWithProgress(context)
        } else {
            // A ServerApiException's own message is shown as is; any other exception gets the
            // generic error text.
            val errorMessage: String = when (error) {
                is ServerApiException -> (error as ServerApiException).message!!
                else -> context.getString(R.string.login_submit_error_message)
            }
            val dialog = CustomDialog(
                    context,
                    context.getString(R.string.login_submit_error_title),
                    errorMessage, false, "")
            // Retry calls h() on the scanner view and then closes the dialog.
            dialog.setPositiveButton(context.getString(R.string.retry)) {
                barcodeScannerView.h()
                dialog.dismiss()
            }
            dialog.show()
        }
    }
}
