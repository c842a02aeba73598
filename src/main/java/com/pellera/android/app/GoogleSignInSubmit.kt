/*
 * Logs the user in on the server with a Google sign-in account inside a progress-dialog task.
 * process() sends the device info and account through a REST client and returns the login
 * response. onError shows a connection dialog for unknown-host or connection failures and shows
 * the exception message in a dialog otherwise. onSuccess branches on the response. A registration
 * code sends the user to the register-finish screen, a completed login stores the user id, device
 * id and premium date in Preferences and then loads basic server info, and a null response shows a
 * failure dialog.
 */
package com.pellera.android.app

import android.app.Activity
import android.widget.Toast
import com.google.android.gms.auth.api.signin.GoogleSignInAccount
import com.pellera.android.AppResources
import com.pellera.android.app.activity.Activities
import com.pellera.android.toolkit.AppTools
import com.pellera.android.toolkit.BackgroundTools
import com.pellera.android.toolkit.CustomDialog
import com.pellera.android.toolkit.Dialogs
import com.pellera.android.toolkit.NetTools
import com.pellera.android.toolkit.RestApi
import com.pellera.android.toolkit.Tools
import java.io.IOException
import java.net.UnknownHostException

class GoogleSignInSubmit(
    val context: Activity,
    val userInfo: GoogleSignInAccount
) :
    BackgroundTools.ProgressDialogTask<Unit, LoginResponse?> (
        context,
        context.getString(AppResources.string.verifying_google_sign_in_id_token)
    ) {

    private lateinit var error: java.lang.Exception

    lateinit var prefs: Preferences
    lateinit var api: RestApi

    override fun onError(error: java.lang.Exception) {
        super.onError(error)

        // UnknownHostException and ConnectionException get the shared connection dialog; every
        // other exception shows its own message.
        if (error !is UnknownHostException && error !is ConnectionException) {
            val d = CustomDialog(
                context,
                context.getString(AppResources.string.login_submit_error_title),
                error.message.toString(),
                false,
                ""
            )
            d.setPositiveButton(context.getString(android.R.string.ok)) {
                d.dismiss()
            }
            d.show()
        } else {
            Dialogs.showConnectionErrorDialog(context)
        }
    }

    override fun onSuccess(loginResponse: LoginResponse?) {
        super.onSuccess(loginResponse)

        if (context.isFinishing)
            return

        if (loginResponse != null) {
            // A registration code means the registration still has to be finished
            if (loginResponse.userId?.registrationCode != null) {
                // Carries the registration code, email and username so the finishing screen can
                // complete the Google registration.
                val registerResponse = RegisterResponse(
                    loginResponse.userId!!.registrationCode,
                    loginResponse.userId!!.email,
                    loginResponse.userId!!.credentials.username
                )

                Activities.startRegisterFinishActivity(
                    context,
                    "ACTION_GOOGLE_SIGN_IN_REGISTRATION",
                    registerResponse
                )
            } else {
                Toast.makeText(context,
                    AppResources.string.login_submit_success_title, Toast.LENGTH_LONG).show()

                // Clears the can-sync flag before the new account's ids are stored.
                prefs.setCanSyncFlag(false)

                // ulozime
                prefs.putUserId(loginResponse.userId!!)

                // The device username is passed through replaceOldDeviceNameIfNeed and written
                // back into the response before putDeviceId, so the stored copy holds the replaced
                // name; the !! assumes the server returned a device id with a username.
                loginResponse.deviceId!!.credentials
                    .username = Tools.replaceOldDeviceNameIfNeed(loginResponse.deviceId!!.credentials.username!!)

                prefs.putDeviceId(loginResponse.deviceId!!)

                // The premium date is stored only when it is present and not empty; otherwise the
                // stored value is left as it was.
                if (loginResponse.userId?.premiumUntil != null && loginResponse.userId?.premiumUntil != "") {
                    prefs.putPremiumUntil(loginResponse.userId!!.premiumUntil!!)
                }
                // Server info is fetched last, after the new user and device ids are in
                // Preferences.
                NetTools.getBasicServerInfoWithProgress(context)
            }
        } else {
            val d = CustomDialog(
                context,
                context.getString(AppResources.string.login_submit_error_title),
                if (::error.isInitialized) error.message.toString() else "",
                false,
                ""
            )
            d.setPositiveButton(context.getString(android.R.string.ok)) {
                d.dismiss()
            }
            d.show()
        }
    }

    @Throws(IOException::class)
    override fun process(): LoginResponse? {
        prefs = Preferences(context)
        val api = AppTools.createRestApi(context)

        // Device info is read from the client's own context and sent together with the Google
        // account.
        val deviceInfo = api.getContext().deviceInfo

        return try {
            api.loginUserByGoogleSignIn(deviceInfo, userInfo)
        } finally {
            api.close()
        }

    }
}
