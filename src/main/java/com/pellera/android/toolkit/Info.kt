/*
 * Answers yes/no questions about the device, the app and the signed-in account. Each check asks a
 * system service, the package manager, a sticky broadcast, the preferences or a date parse at the
 * moment of the call. The object has no fields, so nothing is cached and the checks can be called
 * in any order. Several checks catch exceptions and answer false instead.
 */
package com.pellera.android.toolkit

import android.app.Activity
import android.app.ActivityManager
import android.app.role.RoleManager
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.os.BatteryManager
import android.os.Build
import android.provider.Telephony
import android.util.DisplayMetrics

import androidx.preference.PreferenceManager

import com.pellera.android.app.Preferences

import java.util.Date

import kotlin.math.pow
import kotlin.math.sqrt

object Info {

    fun isAnyPermissionToAllow(context: Activity): Boolean {
        val permissionsToAllow = Permissions.getPermissionsToAllow(context)
        return permissionsToAllow.isNotEmpty()
    }

    fun isAppInForeground(context: Context): Boolean {
        val manager: ActivityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // A null process list counts as not in the foreground. Only a process named exactly like
        // the package counts, so a separate process with a suffixed name does not.
        val processes = manager.runningAppProcesses ?: return false
        val packageName = context.packageName

        if (processes.isNullOrEmpty()) {
            return false
        }

        for (appProcess in processes) {
            if (appProcess.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND && appProcess.processName == packageName) {
                return true
            }
        }
        return false
    }

    fun isDefaultSmsApp(context: Context): Boolean {
        // From Android Q the SMS role is queried directly. Older versions compare the default SMS
        // package name with this app's package name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            val roleManager = context.getSystemService(Context.ROLE_SERVICE) as RoleManager
            return roleManager.isRoleHeld(RoleManager.ROLE_SMS)
        }
        else {
            return Telephony.Sms.getDefaultSmsPackage(context) == context.packageName
        }
    }

    fun isGmsIncluded(context: Context): Boolean {
        val pm: PackageManager = context.getPackageManager()
        try {
            // Only whether the package is installed is tested. NameNotFoundException means it is
            // absent, so the answer is false.
            pm.getPackageInfo("com.google.android.gms", 0)
            return true
        } catch (e: PackageManager.NameNotFoundException) {
            return false
        }
    }

    fun isLoggedIn(prefs: Preferences): Boolean {
        // prefs.deviceId must be set, because !! throws otherwise. A device id whose id is
        // non-null counts as logged in.
        return prefs.deviceId!!.id != null
    }

    fun isOnRoaming(context: Context): Boolean {
        try {
            val connectivityManager: ConnectivityManager  = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // With no active network the chain yields null, so !! throws and the catch returns
            // false.
            return connectivityManager?.activeNetworkInfo?.isRoaming!!
        } catch (e: Exception) {
            return false
        }
    }

    fun isOnline(context: Context): Boolean {
        val connectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val activeNetworkInfo = connectivityManager.activeNetworkInfo
        return activeNetworkInfo != null && activeNetworkInfo.isConnected
    }

    fun isPluggedOrCharging(context: Context): Boolean {
        // Registering a null receiver for the sticky ACTION_BATTERY_CHANGED broadcast returns the
        // last battery intent without leaving a receiver registered.
        val batteryStatus: Intent? = IntentFilter(Intent.ACTION_BATTERY_CHANGED).let { ifilter ->
            context.registerReceiver(null, ifilter)
        }
        val status: Int = batteryStatus!!.getIntExtra(BatteryManager.EXTRA_STATUS, -1)
        val plugged: Int = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)!!
        val usbCharge = plugged == BatteryManager.BATTERY_PLUGGED_USB
        val acCharge = plugged == BatteryManager.BATTERY_PLUGGED_AC
        val wireCharge = plugged == BatteryManager.BATTERY_PLUGGED_WIRELESS
        val plugged1 = usbCharge || acCharge || wireCharge

        val isCharging: Boolean = status == BatteryManager.BATTERY_STATUS_CHARGING ||
                status == BatteryManager.BATTERY_STATUS_FULL

        // Both conditions must hold: a USB, AC or wireless source is attached, and the status is
        // charging or full. The -1 defaults match neither test, and being plugged in while
        // discharging gives false.
        return plugged1 && isCharging
    }

    fun isPremiumAccount(premiumUntilString: String?): Boolean {
        // Null or empty gives false. Otherwise the current time goes through formatTodayFromLong
        // and the same parse as the stored value, and an expiry equal to the result still counts
        // as premium.
        if (premiumUntilString != "" && premiumUntilString != null) {
            val premiumUntil: Long = Tools.parsePremiumUntilDate(premiumUntilString)!!.time
            val currentTime: Long =
                Tools.parsePremiumUntilDate(Tools.formatTodayFromLong(Date().time))!!.time
            if (premiumUntil >= currentTime) {
                return true
            }
        }
        return false
    }

    fun isProbablyTablet(context: Context): Boolean {
        try {
            val dm: DisplayMetrics = context.getResources().getDisplayMetrics()
            // Pixels divided by physical dpi give inches, and the diagonal is compared with 6.5.
            // For example, 1080 × 1920 at 400 dpi gives 2.7 and 4.8 inches, a diagonal of about
            // 5.51, so the result is false.
            val widthInches = dm.widthPixels / dm.xdpi
            val heightInches = dm.heightPixels / dm.ydpi
            return sqrt((widthInches.toDouble().pow(2) + heightInches.toDouble()
                .pow(2))) > 6.5
        } catch (e: Exception) {
        }
        return false
    }

    fun isServiceInForeground(context: Context, serviceClass: Class<*>): Boolean {
        val manager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The first running service whose class name matches decides the result through its
        // foreground flag. No match gives false.
        for (service: ActivityManager.RunningServiceInfo in manager.getRunningServices(
            Integer.MAX_VALUE)) {
            val runService = serviceClass.getName()
            if (runService == service.service.className) {
                return service.foreground
            }
        }
        return false
    }

    fun isWifiConnected(context: Context): Boolean {
        try {
            val wifiManager: ConnectivityManager  = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // A missing Wi-Fi NetworkInfo makes the chain null, so !! throws and the catch returns
            // false.
            return wifiManager?.getNetworkInfo(ConnectivityManager.TYPE_WIFI)?.isConnected!!
        } catch (e: Exception) {
            return false
        }
    }

    fun shouldSelectContactsSource(prefs: Preferences): Boolean {
        return prefs.labelledAccountList == null || prefs.labelledAccountList!!.isEmpty()
    }

    fun wasAlreadySynced(context: Context): Boolean {
        // Only the presence of the ContactsVersions key is tested, not its value.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("ContactsVersions", null) != null
    }
}
