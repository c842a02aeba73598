/*
 * Runs a QR-code login as a progress-dialog background task. process() logs the user in with the
 * scanned password and this device's UUID, stores the returned user, last user name and device id
 * in preferences, registers a new device when the server sent no usable device id, and stores any
 * premium date. Any exception is kept in error and response is cleared, so onSuccess treats a
 * non-null response as success. Only process() assigns prefs and error, so it must run before
 * onSuccess reads them.
 */
package com.pellera.android.wizard

import android.app.Activity
import android.widget.Toast
import com.journeyapps.barcodescanner.DecoratedBarcodeView
import com.pellera.android.AppResources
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
) : BackgroundTools.ProgressDialogTask<Unit, Unit>(context, context.getString(AppResources.string.please_wait), 1) {

    private var credentials: RestCredentials? = null
    /**
     * Holds the exception caught in process(); onSuccess reads it only when response is null.
     */
    private lateinit var error: Exception
    private var response: LoginResponse? = null
    lateinit var prefs: Preferences
    lateinit var api: RestApi

    public override fun onStart(): Boolean {
        super.onStart()
        return true
    }

    public override fun process() {
        try {
            prefs = com.pellera.android.app.Preferences(context)
            api = AppTools.createRestApi(context)
            val deviceInfo = api.context.deviceInfo
            // The login call comes before any preference write, so a failed login leaves the
            // stored user and device untouched.
            response = api.loginUserByQr(qrCodePassword, deviceInfo.uuid)
            //remember current user and its id
            val rememberUser = RestUserId()
            rememberUser.setId(response!!.userId!!.id)
            rememberUser.credentials.username = response!!.userId!!.credentials.username
            prefs.putUserId(rememberUser)
            prefs.setLastUser(response!!.userId!!.credentials.username!!)
            // Stores the device id exactly as returned, which is null when the server sent no
            // device.
            prefs.setLastDeviceId(response!!.deviceId?.id)
            // A null device, a null id or an empty id all lead to registration. The new id comes
            // from registerDeviceByQr and the credentials from the UUID, so the device id saved
            // below carries both.
            if (response!!.deviceId == null || response!!.deviceId!!.id == null || response!!.deviceId!!.id == "") {
                // Replaces the progress text while the extra registration request runs.
                setMessage(context.getString(AppResources.string.register_submit_creating_device), 1)
                val device = SecuredDevice()
                device.credentials = api.context.fromUUID()
                device.info = deviceInfo
                response!!.deviceId = RestDeviceId()
                val registered = api.registerDeviceByQr(qrCodePassword, device)
                response!!.deviceId!!.id = registered!!.deviceId?.id
                response!!.deviceId!!.credentials = device.credentials!!
            }
            //remember current device and its id
            if (response!!.deviceId != null) {
                prefs.putDeviceId(response!!.deviceId!!)
            }
            // The premium date is written only when it is present and non-empty; otherwise this
            // code leaves any stored value as it was.
            if ((response!!.userId != null) && (response!!.userId!!.premiumUntil != null) && (response!!.userId!!.premiumUntil != "")) {
                prefs.putPremiumUntil(response!!.userId!!.premiumUntil!!)
            }
        } catch (e: Exception) {
            // Clearing response also covers failures after the login itself, such as during device
            // registration, so onSuccess reports them as errors.
            error = e
            this.response = null
        } finally {
            // api is lateinit, so the check avoids a second exception when createRestApi itself
            // threw.
            if (this::api.isInitialized) api.close()
        }
    }


    public override fun onSuccess(result: Unit) {
        super.onSuccess(result)
        // Skips all UI work when the activity is already closing.
        if (context.isFinishing) return
        if (response != null) {
            Toast.makeText(
                context,
                AppResources.string.login_submit_success_title, Toast.LENGTH_LONG
            ).show()
            prefs.setCanSyncFlag(false)
            NetTools.getBasicServerInfoWithProgress(context)
        } else {
            // Server API errors show their own message, and any other exception gets the generic
            // error text.
            val error = if (this.error is ServerApiException) {
                this.error.message!!
            } else {
                context.getString(AppResources.string.login_submit_error_message)
            }
            val dialog = CustomDialog(
                context,
                context.getString(AppResources.string.login_submit_error_title),
                error, false, ""
            )
            // Retry resumes the barcode scanner so that a new code can be read.
            dialog.setPositiveButton(context.getString(AppResources.string.retry))
            { barcodeScannerView.resume(); dialog.dismiss() }
            dialog.show()
        }
    }
}
