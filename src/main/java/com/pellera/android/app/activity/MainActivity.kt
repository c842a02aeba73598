/*
 * Runs the main overview screen. It first makes sure a registered device exists, then asks a
 * TileViewModel for server and device data and fills one tile per data type with change counts:
 * contacts, SMS, photos, videos, and call log when that feature is on. Syncs start from buttons,
 * the drawer or incoming intents. A bound sync service pushes progress and results into
 * updateView, which swaps the tiles for a progress layout and, at the end, passes results to
 * processResult. The LiveData observers registered in onCreate chain the loading: the server
 * changes preview leads to client-data requests for contacts, SMS and call log, and the server
 * media info leads to requests for photos and videos. Shared fields such as serverChanges,
 * currentMediaList, wentToAuth and paused link these callbacks, and checkLoggedIn must pass before
 * any of it runs.
 */
package com.pellera.android.app.activity

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.PopupMenu
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import androidx.preference.PreferenceManager
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.WorkQuery

import com.google.android.material.navigation.NavigationView
import com.pellera.android.R
import com.pellera.android.api.media.MediaSyncAdapter
import com.pellera.android.api.media.MediaTools
import com.pellera.android.api.sms.SmsSyncAdapter
import com.pellera.android.app.ApiException
import com.pellera.android.app.BrandingLogoResult
import com.pellera.android.app.CertificateDateException
import com.pellera.android.app.ChangesInfo
import com.pellera.android.app.ChangesPreview
import com.pellera.android.app.ClientChangesChecker
import com.pellera.android.app.ConnectionException
import com.pellera.android.app.Fcm
import com.pellera.android.app.Features
import com.pellera.android.app.LocalBinder
import com.pellera.android.app.MediaFile
import com.pellera.android.app.MediaFileModification
import com.pellera.android.app.MediaFilesMapping
import com.pellera.android.app.MediaPlan
import com.pellera.android.app.MediaType
import com.pellera.android.app.NoAccountToSyncException
import com.pellera.android.app.NoPermissionException
import com.pellera.android.app.PimType
import com.pellera.android.app.Preferences
import com.pellera.android.app.RestDeviceId
import com.pellera.android.app.RestFullServerDeviceInfo
import com.pellera.android.app.RestSyncResultAdvanced
import com.pellera.android.app.ServerChangesPreviewResult
import com.pellera.android.app.ServerJsonResult
import com.pellera.android.app.ServerMediaInfoResult
import com.pellera.android.app.StorageException
import com.pellera.android.app.Sync
import com.pellera.android.app.SyncProgress
import com.pellera.android.app.SyncWay
import com.pellera.android.app.TotalChangesInfo
import com.pellera.android.app.TypeOfSync
import com.pellera.android.app.UnauthorizedException
import com.pellera.android.toolkit.AccountsTools
import com.pellera.android.toolkit.AppTools
import com.pellera.android.toolkit.BrandingLogo
import com.pellera.android.toolkit.Checks
import com.pellera.android.toolkit.CustomDialog
import com.pellera.android.toolkit.Dialogs
import com.pellera.android.toolkit.GsonTools
import com.pellera.android.toolkit.Info
import com.pellera.android.toolkit.Notifications
import com.pellera.android.toolkit.OverviewTools
import com.pellera.android.toolkit.Permissions
import com.pellera.android.toolkit.Receivers
import com.pellera.android.toolkit.SyncTools
import com.pellera.android.toolkit.Tools
import com.pellera.android.ui.TileViewModel
import com.pellera.android.ui.TileViewModelFactory

import java.net.UnknownHostException
import java.sql.Date
import java.util.concurrent.RejectedExecutionException

import kotlin.math.roundToInt

import kotlinx.coroutines.launch

/**
 * The activity is its own drawer listener, so drawer menu clicks reach onNavigationItemSelected
 * once layoutInit registers this instance.
 */
class MainActivity : AppCompatActivity(), NavigationView.OnNavigationItemSelectedListener {

    /**
     * The parsed form of deviceInfoJson. Both are set together in the device info observer, and
     * the raw JSON is also passed on to the graph and to every tile.
     */
    private var deviceInfo: RestFullServerDeviceInfo? = null
    private var deviceInfoJson: String? = null
    var prefs: Preferences? = null
    var listener: SharedPreferences.OnSharedPreferenceChangeListener? = null
    var logoView: ImageView? = null
    var progressBar: ProgressBar? = null
    var sharedPreferences: SharedPreferences? = null
    private var navigationView: NavigationView? = null
    private var stroke: View? = null
    var device: RestDeviceId? = null
    /**
     * Starts true, so the preference listener and processResult ignore events until the first
     * onResume. onPause sets it back to true.
     */
    private var paused = true
    var progressView: View? = null
    private var drawerLayout: DrawerLayout? = null
    private var errorView: View? = null
    /**
     * onResume replays this result through updateView once and then clears it, so it is shown at
     * most once.
     */
    internal var pendingSyncResult: RestSyncResultAdvanced? = null
    /**
     * Holds "SYNC" while the activity was opened to run a sync. setDefaults then shows progress
     * instead of tiles, and onResume skips its refresh. processResult resets it to null.
     */
    private var action: String? = null
    private var tileViewModel: TileViewModel? = null
    private var topButtonsView: View? = null
    private var bottomButtonsView: LinearLayout? = null
    var agreeButtons: LinearLayout? = null
    var synchronizeButton: Button? = null
    var progressText: TextView? = null
    private var lastSyncView: TextView? = null
    private var usernameView: TextView? = null
    private var graphView: View? = null
    private var backgroundImageView: View? = null
    private var tilesGroupView: ScrollView? = null
    var topButtons: RelativeLayout? = null
    private var contactsTile: ViewGroup? = null
    private var smsTile: ViewGroup? = null
    private var photosTile: ViewGroup? = null
    private var videosTile: ViewGroup? = null
    private var callLogTile: ViewGroup? = null
    /**
     * Latches to true in showChangesWarning as soon as any tile reports changes. Only
     * getAndSetTilesData resets it, so a later tile with zero changes does not clear the warning.
     */
    var unSyncedChanges: Boolean = false
    /**
     * Set when the sync service connects and cleared when it disconnects. Its service's listener
     * points at updateView while the connection lasts.
     */
    var syncBinder: LocalBinder<Sync.SyncService>? = null
    private var serverChanges: ChangesInfo? = null
    /**
     * Set after bindService in onResume. onDestroy checks it before unbinding.
     */
    private var syncServiceBound = false

    // set once a permission guide has been started
    private var wentToAuth = false

    // the pre-sync checks the permissions rationale holds until its permissions are granted
    var afterPermissions: (() -> Unit)? = null

    /**
     * Links the running sync service to this screen. On connect it keeps the binder and routes the
     * service's progress callbacks into updateView; on disconnect it detaches that callback and
     * drops the binder.
     */
    private val syncServiceConnection = object : ServiceConnection {
        @Suppress("UNCHECKED_CAST")
        override fun onServiceConnected(name: ComponentName, serviceBinder: IBinder) {
            // At runtime only the LocalBinder class is checked; its type argument is erased, which
            // is why the warning is suppressed.
            syncBinder = serviceBinder as LocalBinder<Sync.SyncService>
            val service = syncBinder?.service
            // A bound method reference, so each service callback reaches updateView with either a
            // progress value or a finished result.
            service?.listener = this@MainActivity::updateView
        }

        override fun onServiceDisconnected(name: ComponentName) {
            val service = syncBinder?.service
            service?.listener = null
            syncBinder = null
        }
    }
    /**
     * Filled by the server media info observer when media removal is on. onActivityResult reads it
     * after the delete permission request returns.
     */
    private var mediaToDelete: List<MediaFileModification> = ArrayList()
    /**
     * Luids already dropped from the saved mappings. The list only grows for the life of this
     * activity instance, so each file is handled once.
     */
    private var mediaToDeleteIdsToNotAsk: MutableList<String> = ArrayList()
    /**
     * Starts from the stored premium date in onCreate and is replaced once fresh device info
     * arrives from the server.
     */
    var isPremium = false


    /**
     * The latest media list and plan from the server media info. The list feeds the photo and
     * video previews and the sync permission checks; the plan feeds the media plan dialog.
     */
    var currentMediaList: MutableList<MediaFile>? = null
    var currentMediaPlan: MediaPlan? = null

    var skipDeleteFromServer: Boolean = false
    var mediaSyncCancelButton: Button? = null
    /**
     * Guards setMediaSyncCancelButton so the cancel button is wired only once per sync run.
     * cancelMediaSyncButton clears it.
     */
    var mediaSyncCancelButtonSet = false

    /**
     * Both are taken from a "SYNC" intent in handleAction. resolveError later reads typeOfSync
     * with !!, so a permission error needs an earlier SYNC intent.
     */
    var syncWay: SyncWay? = null
    var typeOfSync: TypeOfSync? = null
    /**
     * Set to true after handleAction shows the sync-required dialog for a CHANGES_DETECTED intent.
     */
    var clientChangesDialogShown: Boolean = false

    /**
     * The order matters. Preferences come first because checkLoggedIn reads the device id from
     * them. The login check runs before any view lookup, so a redirect finishes the activity
     * without wiring the layout. All observers are registered before the first request in the last
     * line.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Must come before layoutInit, whose findViewById calls need the inflated layout.
        setContentView(R.layout.activity_main)

        this.prefs = Preferences(this)

        // reset the registration flag once the main screen is opened
        if (prefs!!.isCurrentlyRegistered) {
            prefs!!.isCurrentlyRegistered = false
        }

        // without a registered device checkLoggedIn redirects to login or welcome
        if (!checkLoggedIn()) return

        // Runs before setDefaults and the observers, which all write into the views looked up
        // here.
        layoutInit()

        val tileViewModelFactory = TileViewModelFactory()
        // The provider scopes the model to this activity, so its LiveData survives a configuration
        // change and observers re-attach to the same results.
        tileViewModel = ViewModelProvider(this, tileViewModelFactory).get(TileViewModel::class.java)

        // Reacts only while resumed, and maps each key to the smallest refresh it needs. Account
        // and per-type enable keys reload all tiles, the feature flag rebuilds the drawer titles,
        // the call-log feature resets and reloads the tiles, and a cleared last URL deletes the
        // cached logo.
        listener = SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (!paused) {
                if (key == prefs!!.accountListKey ||
                    key == prefs!!.smsSyncEnabledKey ||
                    key == prefs!!.photosSyncEnabledKey ||
                    key == prefs!!.videosSyncEnabledKey) {
                    getAndSetTilesData()
                } else if (key == prefs!!.featureO2GuruEnabledKey) {
                    setNavigationMenuDynamicTitles()
                } else if (key == prefs!!.featureCallLogsBackupEnabledKey) {
                    // setDefaultTiles also looks up callLogTile when the feature is on, so it must
                    // run before the reload fills that tile.
                    setDefaultTiles()
                    getAndSetTilesData()
                } else if (key == prefs!!.lastUrlKey) {
                    // Runs only when the URL became null. The branding observer sets it to null
                    // whenever it falls back to the default caption image, so a failed logo load
                    // while resumed also deletes the cached logo.
                    if (prefs!!.lastUrl == null) BrandingLogo.deleteCachedLogo(this)
                }
            }
        }
        // SharedPreferences keeps only a weak reference to registered listeners. The listener
        // field keeps this one alive until onDestroy unregisters it.
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this)
        sharedPreferences?.registerOnSharedPreferenceChangeListener(listener)
        ClientChangesChecker.setMediaSyncOfferChecker(this, prefs!!)
        isPremium = Info.isPremiumAccount(prefs!!.premiumUntil)
        // Runs before setDefaults so the action field is already set when setDefaults chooses
        // between the progress view and the tiles.
        handleAction(intent)
        setDefaults()

        // A result may carry an error, a success, or both, and each is handled on its own. A
        // success parses the JSON, draws the usage graph, requests the branding logo, refreshes
        // the premium flag and stores the device info and enabled features.
        tileViewModel?.deviceInfoResult?.observe(this) { result: ServerJsonResult? ->
            result ?: return@observe

            if (result.error != null) {
                processErrorAlways(result.error)
            }

            if (result.success != null) {
                deviceInfoJson = result.success
                deviceInfo = GsonTools.parseRestServeDeviceInfo(result.success!!)
                OverviewTools.showMainUsageGraph(graphView!!, deviceInfo!!, deviceInfoJson)
                // The branding logo is requested only after device info arrives, because the
                // request needs the branding field from that info.
                tileViewModel?.getBrandingLogo(this, prefs!!, deviceInfo?.branding)
                isPremium = Info.isPremiumAccount(deviceInfo!!.premiumUntil)
                AppTools.saveSomeServerDeviceInfo(deviceInfo, prefs!!)
                Features.saveEnabledFeatures(deviceInfo, prefs!!)
            }

            setResult(Activity.RESULT_OK)
        }
        // Both checks run in turn. With an error and a bitmap both present, the caption is set
        // first and then replaced by the bitmap. With no bitmap, the caption is shown and lastUrl
        // is cleared, which also fires the lastUrl branch of the preference listener.
        tileViewModel?.brandingLogoResult?.observe(this) { result: BrandingLogoResult? ->
            result ?: return@observe
            if (result.error != null) {
                logoView?.setImageResource(R.mipmap.caption)
                prefs?.lastUrl = null
            }
            if (result.success != null) logoView?.setImageBitmap(result.success)
            else {
                logoView?.setImageResource(R.mipmap.caption)
                prefs?.lastUrl = null
            }

            setResult(Activity.RESULT_OK)
        }
        // Only successful results are stored. Errors and null results are ignored, and no tile
        // depends on this result.
        tileViewModel?.mediaGroupsResult?.observe(this) { result: ServerJsonResult? ->
            if (result?.success != null) MediaTools.saveMediaGroups(prefs!!, result.success!!)
        }

        // Keeps the server preview for the tile observers, stores the expected contacts count (0
        // when the preview has no contacts entry), and then, for each type, either requests client
        // data or opens a permission guide. wentToAuth is shared by every branch here and in the
        // media observer and is never reset, so this activity instance starts at most one guide.
        tileViewModel?.serverChangesResult?.observe(this) { result: ServerChangesPreviewResult? ->
            result ?: return@observe
            if (result.success != null) {
                serverChanges = result.success
                prefs?.saveExpectedServerContactsChangesCount(result.success!!.contacts?.totalChanges
                    ?: 0)
                // Contacts are requested with no enable check, unlike the other types.
                if (Permissions.isContactsPermissionGranted(this)) {
                    tileViewModel?.getClientData(this, PimType.contact)
                } else {
                    if (!wentToAuth) {
                        wentToAuth = true
                        Activities.startGuideAuthWithAction(this, "ACTION_GO_TO_CONTACTS_AUTH")
                    }
                }
                if (prefs!!.smsSyncEnabled) {
                    if (Permissions.isSmsPermissionGranted(this)) {
                        if (SmsSyncAdapter(this).getSavedVersionsInfo() != null) {
                            // sms versions are already saved, so this is not the first sms sync
                            prefs!!.smsSyncFirstTimeEnabled = false
                        }
                        tileViewModel?.getClientData(this, PimType.sms)
                    } else {
                        if (!wentToAuth) {
                            wentToAuth = true
                            Activities.startGuideAuthWithAction(this, "ACTION_GO_TO_SMS_AUTH")
                        }
                    }
                } else {
                    // A disabled type gets its tile greyed out instead of a client-data request.
                    OverviewTools.disableMainTileItem(PimType.sms, smsTile)
                }

                // Without the call-log feature this whole branch is skipped, and callLogTile may
                // never be looked up.
                if (prefs!!.featureCallLogBackupEnabled) {
                    if (prefs!!.callLogSyncEnabled) {
                        if (Permissions.isCallLogPermissionGranted(this)) {
                            tileViewModel?.getClientData(this, PimType.phonecall)
                        } else {
                            if (!wentToAuth) {
                                wentToAuth = true
                                Activities.startGuideAuthWithAction(this, "ACTION_GO_TO_CALL_LOG_AUTH")
                            }
                        }
                    } else {
                        OverviewTools.disableMainTileItem(PimType.phonecall, callLogTile)
                    }
                }
            }
            setResult(Activity.RESULT_OK)
        }
        // Stores the plan and media list, optionally collects files deleted on the server, and
        // then requests photo and video client data under the same media permission.
        tileViewModel?.serverMediaInfoResult?.observe(this) { result: ServerMediaInfoResult? ->
            result ?: return@observe
            if (result.success != null) {
                currentMediaPlan = result.success!!.mediaPlan
                currentMediaList = result.success!!.mediaList

                // mediaToDelete keeps its previous value when the check returns null. The check is
                // skipped once request 13243 was cancelled, until processResult clears
                // skipDeleteFromServer.
                if (prefs!!.mediaSyncRemoving && !skipDeleteFromServer) {
                    val deletedMediaFromServer = MediaTools.checkForDeletedMediaFromServer(this, currentMediaList)
                    if (deletedMediaFromServer != null) this.mediaToDelete = deletedMediaFromServer
                }
                if (prefs!!.photosSyncEnabled) {
                    // Photos and videos share one permission check and one guide action, so a
                    // missing media permission opens the guide at most once for both.
                    if (Permissions.isMediaPermissionGranted(this)) {
                        tileViewModel?.getClientData(this, PimType.photo)
                    } else {
                        if (!wentToAuth) {
                            Activities.startGuideAuthWithAction(this, "ACTION_GO_TO_MEDIA_AUTH")
                            wentToAuth = true
                        }
                    }
                } else {
                    OverviewTools.disableMainTileItem(PimType.photo, photosTile)
                }
                if (prefs!!.videosSyncEnabled) {
                    if (Permissions.isMediaPermissionGranted(this)) {
                        tileViewModel?.getClientData(this, PimType.video)
                    } else {
                        if (!wentToAuth) {
                            Activities.startGuideAuthWithAction(this, "ACTION_GO_TO_MEDIA_AUTH")
                            wentToAuth = true
                        }
                    }
                } else {
                    OverviewTools.disableMainTileItem(PimType.video, videosTile)
                }
            }
            setResult(Activity.RESULT_OK)
        }

        // The tile shows the server total (0 without a server preview). The warning adds client
        // and server change counts, and the local and server totals are saved for later.
        tileViewModel?.clientContacts?.observe(this) { result: ChangesPreview? ->
            result ?: return@observe
            val contactChanges = this.serverChanges?.contacts
            OverviewTools.setMainTileItem(PimType.contact, this.contactsTile, contactChanges?.totalCount
                ?: 0, TotalChangesInfo(result, contactChanges), deviceInfoJson)

            showChangesWarning(result.totalChanges + (contactChanges?.totalChanges ?: 0))
            AppTools.saveLastCounts(PimType.contact, prefs!!, result.totalCount, contactChanges?.totalCount
                ?: 0)
            setResult(Activity.RESULT_OK)
        }
        // The !! requires the server preview to hold an sms entry by the time client SMS data
        // arrives.
        tileViewModel?.clientSms?.observe(this) { result: ChangesPreview? ->
            result ?: return@observe

            val smsChanges = this.serverChanges?.sms
            // These writes change the shared serverChanges object. Its SMS server changes stay at
            // zero for every later reader, and the tile shows only device-side changes.
            smsChanges?.totalChanges = 0
            smsChanges?.created = 0
            smsChanges?.deleted = 0
            OverviewTools.setMainTileItem(PimType.sms, this.smsTile, smsChanges?.totalCount
                ?: 0, TotalChangesInfo(result, smsChanges!!), deviceInfoJson)
            // Only client-side changes count here, because the server side was zeroed above.
            showChangesWarning(result.totalChanges)
            AppTools.saveLastCounts(PimType.sms, prefs!!, result.totalCount, smsChanges.totalCount)
            setResult(Activity.RESULT_OK)
        }
        tileViewModel?.clientPhotos?.observe(this) { result: ChangesPreview? ->
            result ?: return@observe

            // Unlike contacts and SMS, the server side for media is computed locally from
            // currentMediaList rather than taken from serverChanges. This needs the media info
            // observer to have run first.
            val photosChanges = MediaTools.getServerChangesPreview(this, prefs!!, currentMediaList, MediaType.photo)

            OverviewTools.setMainTileItem(PimType.photo, this.photosTile, photosChanges.totalCount,
                TotalChangesInfo(result, photosChanges), deviceInfoJson)
            showChangesWarning(result.totalChanges + photosChanges.totalChanges)
            setResult(Activity.RESULT_OK)
        }
        tileViewModel?.clientVideos?.observe(this) { result: ChangesPreview? ->
            result ?: return@observe

            val videosChanges = MediaTools.getServerChangesPreview(this, prefs!!, currentMediaList, MediaType.video)
            OverviewTools.setMainTileItem(PimType.video, this.videosTile, videosChanges.totalCount,
                TotalChangesInfo(result, videosChanges), deviceInfoJson)
            showChangesWarning(result.totalChanges + videosChanges.totalChanges)
            setResult(Activity.RESULT_OK)
        }

        // The observer is registered only if the feature is on when the activity is created.
        // Turning the feature on later does not add it.
        if (prefs!!.featureCallLogBackupEnabled) {
            tileViewModel?.clientCallLog?.observe(this) { result: ChangesPreview? ->
                result ?: return@observe
                val callLogChanges = this.serverChanges?.phonecalls
                // Zeroed so that only device-side call-log changes reach the tile and the warning.
                callLogChanges?.totalChanges = 0
                OverviewTools.setMainTileItem(PimType.phonecall, this.callLogTile, callLogChanges?.totalCount
                    ?: 0, TotalChangesInfo(result, callLogChanges), deviceInfoJson)
                showChangesWarning(result.totalChanges + (callLogChanges?.totalChanges ?: 0))
                AppTools.saveLastCounts(PimType.phonecall, prefs!!, result.totalCount, callLogChanges?.totalCount
                    ?: 0)
                setResult(Activity.RESULT_OK)
            }
        }

        // This is the only server request made in onCreate. The preview, device info and media
        // info requests come from getAndSetTilesData in onResume.
        tileViewModel?.getOtherMediaGroups(this, device)

    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // The device may have been unregistered while the activity lived, so the check runs again
        // before the new intent is handled.
        if (!checkLoggedIn()) {
            return
        }
        handleAction(intent)
    }

    /**
     * SYNC stores syncWay and typeOfSync, which resolveError later reads with !!. The extras must
     * hold a SyncWay and a TypeOfSync, or the casts throw.
     */
    private fun handleAction(intent: Intent) {
        val bundle = intent.extras
        val action = intent.action

        // Starts the sync right away with the extras from the intent. The "connecting" progress
        // shown by setDefaults covers the time until the service reports.
        if (action == "SYNC") {
            this.action = "SYNC"
            syncWay = bundle!!.get("syncWay") as SyncWay
            typeOfSync = bundle.get("typeOfSync") as TypeOfSync

            Sync.startSync(this, syncWay!!, typeOfSync!!)
        } else if (action == AppTools.ERROR) {
            val errorType = bundle!!.getString(AppTools.ERROR_TYPE)
            var exception: Exception? = null

            if (errorType != null) {
                // map the reported error type to an exception
                when {
                    // For example, a type text holding "org.apache.http" becomes a
                    // ConnectionException, which processErrorAlways shows as the connection error
                    // dialog.
                    errorType.contains("ConnectionException") || errorType.contains("org.apache.http") -> {
                        exception = ConnectionException(errorType, Throwable())
                    }

                    errorType.contains("UnauthorizedException") -> exception = UnauthorizedException()
                    errorType.contains("StorageException") -> exception = StorageException(errorType)
                }
            }

            processErrorAlways(exception)
        } else if (action == "CHANGES_DETECTED") {
            // The sync result arrives as JSON in the extras. A missing value shows no dialog and
            // leaves clientChangesDialogShown unchanged.
            val changesResult = bundle!!.getString("CHANGES_RESULT")
            if (changesResult != null) {
                val advanced = GsonTools.getSyncResultFromJson(changesResult)
                Dialogs.showSyncRequiredDialog(this, advanced)
                clientChangesDialogShown = true

            }
        } else if (action == Receivers.NOTIFICATION_SHOW_OFFER_STORAGE) {
            MediaTools.offerMediaSyncDueToStorage(this, false)
        } else if (action == Receivers.NOTIFICATION_ACTION_SHOW_MEDIA_SYNC_OFFER) {
            Dialogs.showMediaSyncOfferDialog(this)
        } else if (action == Receivers.NOTIFICATION_SHOW_SYNC_NOT_PERFORMED) {
            Dialogs.showSyncNotPerformedDialog(this)
        } else if (action == "FCM_NOTIFICATION_ACTION") {
            Dialogs.showFCMMessageDialog(this, prefs!!)
        } else if (action == "NOTIFICATION_SYNC_RESULTS") {
            // Reads the stored result JSON, shows the plan and result dialogs, reloads the tiles
            // and clears the stored JSON, so repeating the same intent later shows nothing.
            val syncResultJson = prefs!!.syncResultJson
            if (syncResultJson != null) {
                val advanced = GsonTools.getSyncResultFromJson(syncResultJson)

                Dialogs.showMediaPlanDialogIfNeed(this, currentMediaPlan, prefs!!, advanced)
                Dialogs.createSyncResultDialog(this, advanced, Unit)
                getAndSetTilesData()
                prefs?.saveSyncResultJson(null)
            }
        }

        // Runs for every intent, after whichever branch matched, including intents with no known
        // action.
        Receivers.manageNotificationAction(this, intent)
    }

    override fun onBackPressed() {
        // The drawer opens from the END edge, so Back closes it before leaving the activity.
        if (drawerLayout!!.isDrawerOpen(GravityCompat.END)) {
            drawerLayout!!.closeDrawer(GravityCompat.END)
        } else {
            super.onBackPressed()
        }
    }

    override fun onPause() {
        super.onPause()
        this.paused = true
    }

    override fun onResume() {
        super.onResume()
        // Cleared before anything else so the preference listener and processResult work again for
        // the rest of this resume.
        paused = false
        // bind to the sync service only with a registered device
        if (checkLoggedIn()) {
            val i = Intent(this, Sync.SyncService::class.java)
            // Flag 0 means no BIND_AUTO_CREATE, so the connection only comes up if the sync
            // service is already running. Otherwise syncBinder stays null.
            bindService(i, syncServiceConnection, 0)
            syncServiceBound = true
            observeAutoSyncWorker()

            // Replays a result kept while the screen was away. updateView with a null progress
            // restores the tiles and passes the result to processResult.
            if (pendingSyncResult != null) {
                updateView(null, pendingSyncResult)
                pendingSyncResult = null
            }

            // Skipped while a SYNC action is pending, because the screen is showing progress.
            // processResult clears the action, so later resumes refresh normally.
            if (this.action != "SYNC") {
                Fcm.obtainFirebaseTokenAndId(prefs!!)
                hideO2GuruVoucherSideMenuForOthers(navigationView!!, prefs!!.featureO2GuruEnabled)
                showUsernameAndMailtoNavigation(prefs!!)
                setNavigationMenuDynamicTitles()

                showLastSync()
                showUsername()
                getAndSetTilesData()
            }
        }

    }

    override fun onDestroy() {
        super.onDestroy()

        // Detaches updateView first so the service no longer calls back into this destroyed
        // activity.
        val service = syncBinder?.service
        service?.listener = null

        // unbinding a connection that was never bound throws
        if (syncServiceBound) {
            unbindService(syncServiceConnection)
        }

        // Mirrors the registration in onCreate. The field is nulled after it is unregistered.
        sharedPreferences?.unregisterOnSharedPreferenceChangeListener(listener)
        listener = null

    }

    /**
     * Two-way sync goes straight to the permission checks; one-way syncs go through the email
     * confirmation check first. Every click closes the drawer and reports the item as handled.
     */
    override fun onNavigationItemSelected(item: MenuItem): Boolean {
        // Handle navigation view item clicks here.
        val id = item.itemId
        if (id == R.id.sendUsFeedback) {
            AppTools.sendFeedback(this)
        } else if (id == R.id.sync) {
            Permissions.checkPermissionsBeforeSync(this, this.serverChanges, this.currentMediaList, SyncWay.twoWay)
        } else if (id == R.id.oneWaySyncFromClient) {
            Checks.checkConfirmEmail(this, serverChanges, currentMediaList, SyncWay.fromClient)
        } else if (id == R.id.oneWaySyncFromServer) {
            Checks.checkConfirmEmail(this, serverChanges, currentMediaList, SyncWay.fromServer)
        } else if (id == R.id.editSources) {
            val intent = Intent(this, Activities.settingsActivity)
            startActivity(intent)
        } else if (id == R.id.editMedia) {
            Activities.startMediaSettingsWithPermissionCheck(this)
        } else if (id == R.id.showQrCode) {
            Activities.startShowQrCodeActivity(this, prefs!!.featureO2GuruEnabled)
        } else if (id == R.id.aboutApp) {
            val intent = Intent(this, Activities.aboutActivity)
            startActivity(intent)
        }
        drawerLayout!!.closeDrawer(GravityCompat.END)
        return true
    }

    /**
     * Rebuilds the titles from preferences. The sync item uses the text half of the helper's pair.
     * Both one-way items are coloured red over their full length, and the server title gets the
     * media restore note only when restoring is on and photos or videos are enabled; otherwise it
     * gets an empty argument.
     */
    private fun setNavigationMenuDynamicTitles() {
        val menu = navigationView!!.menu
        val syncWayAndSyncButtonText = AppTools.getSyncWayAndSyncButtonText(this, prefs!!)
        menu.findItem(R.id.sync).title = syncWayAndSyncButtonText.second
        val oneWaySyncFromClientTitle = SpannableString(getString(R.string.navBar_oneWaySyncFromClient))
        oneWaySyncFromClientTitle.setSpan(ForegroundColorSpan(Color.RED), 0, oneWaySyncFromClientTitle.length, 0)
        val comment = if (prefs!!.mediaSyncRestoring && (prefs!!.photosSyncEnabled || prefs!!.videosSyncEnabled)) getString(R.string.sync_success_slowSync_message_media) else ""
        val oneWaySyncFromServerTitle = SpannableString(getString(R.string.navBar_oneWaySyncFromServer, comment))
        oneWaySyncFromServerTitle.setSpan(ForegroundColorSpan(Color.RED), 0, oneWaySyncFromServerTitle.length, 0)
        menu.findItem(R.id.oneWaySyncFromClient).title = oneWaySyncFromClientTitle
        menu.findItem(R.id.oneWaySyncFromServer).title = oneWaySyncFromServerTitle

        val showQrCodeLabel = if (prefs!!.featureO2GuruEnabled) getString(R.string.navBar_qrForPromo)
        else getString(R.string.navBar_qrForLogin)
        menu.findItem(R.id.showQrCode).title = showQrCodeLabel
    }

    /**
     * Only ever hides the item. Nothing here makes it visible again once the condition turns true.
     */
    private fun hideO2GuruVoucherSideMenuForOthers(view: NavigationView, condition: Boolean) {
        if (!condition) view.menu.findItem(R.id.showQrCode).isVisible = false
    }

    private fun showUsernameAndMailtoNavigation(preferences: Preferences) {
        // Reads the first header view of the drawer, which holds the username and email views.
        val hView = findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)
        val nav_user = hView.findViewById<TextView>(R.id.nav_username)
        nav_user.text = preferences.userId.credentials.username
        val nav_email = hView.findViewById<TextView>(R.id.nav_email)
        nav_email.text = preferences.emailInfo.email
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        // Both paths below go on with the checks the permissions rationale handed over.
        if (requestCode == Tools.REQUEST_CODE_ASK_PERMISSIONS) {

            if (!Permissions.wasAnyPermissionDenied(grantResults)) {
                afterPermissions?.invoke()
            } else {

                // permissions denied in this request, listed in the dialog
                val deniedPermissionsAfterRequest = Permissions.sortPermissionArray(permissions, grantResults)

                // With nothing listed, the code goes on with the held checks as if the request had
                // passed.
                if (deniedPermissionsAfterRequest.isNotEmpty()) {
                    Dialogs.showPermissionsDeniedDialog(this, deniedPermissionsAfterRequest, Tools.REQUEST_CODE_ASK_PERMISSIONS, true)
                } else {
                    // nothing newly denied, so go on towards the sync
                    afterPermissions?.invoke()
                }
            }
        } else super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Also refreshes the device field. Because it can start another activity and finish this one,
     * each of its callers (onCreate, onNewIntent, onResume, getAndSetTilesData) must stop when it
     * returns false. The !! requires prefs to return a device object, even one with a null id.
     */
    private fun checkLoggedIn(): Boolean {
        // get registered device from shared preferences
        device = prefs!!.deviceId
        // without a device id open login (or welcome if the user never could sync) and finish
        if (device!!.id == null) {
            val nextActivity = if (prefs!!.canSyncFlag) Activities.loginActivity else Activities.welcomeActivity
            startActivity(Intent(this, nextActivity))
            finish()
            return false
        }
        return true
    }

    private fun layoutInit() {
        navigationView = findViewById(R.id.nav_view)
        navigationView?.setNavigationItemSelectedListener(this)
        progressText = findViewById(R.id.progress_text)
        progressBar = findViewById(R.id.progress_bar)
        progressView = findViewById(R.id.progress_view)
        agreeButtons = findViewById(R.id.agree_buttons)
        synchronizeButton = findViewById(R.id.synchronize_button)
        drawerLayout = findViewById(R.id.drawer_layout)
        stroke = findViewById(R.id.stroke)
        topButtonsView = findViewById(R.id.top_buttons_container)
        // The logo and top buttons are looked up inside the top container rather than in the whole
        // layout.
        logoView = topButtonsView?.findViewById(R.id.logo)
        topButtons = topButtonsView?.findViewById(R.id.top_buttons)
        bottomButtonsView = findViewById(R.id.bottom_buttons_container)
        usernameView = findViewById(R.id.username)
        lastSyncView = findViewById(R.id.lastSync)
        errorView = findViewById(R.id.error_container)
        graphView = findViewById(R.id.overview_graph)
        backgroundImageView = findViewById(R.id.background_image)
        setTilesViews()
    }

    /**
     * In SYNC mode it shows progress at 0 with the connecting title; otherwise it shows the user,
     * the last sync and zeroed tiles. The buttons are wired in both cases so they work once the
     * sync ends.
     */
    private fun setDefaults() {
        if (this.action == "SYNC") {
            val title = getString(R.string.connecting_service)
            val progress = SyncProgress(title, 0.0)
            // For example, percentage 0.0 is not NaN, so a determinate bar shows the title
            // followed by ": 0%" and sits at 0.
            updateView(progress, null)
        } else {
            showUsername()
            showLastSync()
            setDefaultTiles()
        }

        setTopButtons(topButtonsView)
        setSyncButton()
        setBottomButtons(bottomButtonsView)
    }

    /**
     * A non-null progress hides the overview, locks the drawer closed and shows the progress
     * layout. A null progress does the reverse, removes the media cancel button and hands any
     * result to processResult. The error banner is hidden in both cases, so a later tile update
     * has to show it again.
     */
    internal fun updateView(progress: SyncProgress?, advanced: RestSyncResultAdvanced?) {
        errorView?.visibility = View.GONE
        if (progress != null) {
            usernameView?.visibility = View.GONE
            lastSyncView?.visibility = View.GONE
            graphView?.visibility = View.GONE
            tilesGroupView?.visibility = View.GONE
            backgroundImageView?.visibility = View.GONE
            stroke?.visibility = View.GONE
            bottomButtonsView?.visibility = View.GONE
            topButtons?.visibility = View.GONE
            synchronizeButton?.visibility = View.GONE
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
            val progressBar = this.progressBar
            // numeric progress
            if (!progress.percentage.isNaN() &&
                progressBar != null &&
                !progressBar.isIndeterminate) {

                // For example, percentage 0.375 on a bar with max 100 shows "<message>: 38%",
                // because roundToInt rounds 37.5 up, while the bar is set to 37, because toInt
                // truncates.
                progressText?.text = String.format("%s: %s%%", progress.message, (progress.percentage * 100).roundToInt())
                progressBar.progress = (progress.percentage * progressBar.max).toInt()

            } else progressText?.text = progress.message

            progressView?.visibility = View.VISIBLE

            // Checked on every progress update, because the media phase only shows in the message
            // text.
            setMediaSyncCancelButton(progress)

        } else {
            progressView?.visibility = View.GONE
            usernameView?.visibility = View.VISIBLE
            lastSyncView?.visibility = View.VISIBLE
            graphView?.visibility = View.VISIBLE
            tilesGroupView?.visibility = View.VISIBLE
            backgroundImageView?.visibility = View.VISIBLE
            stroke?.visibility = View.VISIBLE
            bottomButtonsView?.visibility = View.VISIBLE
            topButtons?.visibility = View.VISIBLE
            synchronizeButton?.visibility = View.VISIBLE
            drawerLayout?.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
            cancelMediaSyncButton()

            if (advanced != null) {
                processResult(advanced)
            }
        }
    }

    private fun processResult(advanced: RestSyncResultAdvanced) {
        // results are handled only while the activity is in the foreground
        if (paused) return

        // Clears the stored result so the NOTIFICATION_SYNC_RESULTS path cannot show it a second
        // time.
        prefs?.saveSyncResultJson(null)
        // disable action for next time
        action = null
        // Re-enables the server-deletion check in the media info observer for the next load.
        skipDeleteFromServer = false

        cancelMediaSyncButton()

        if (advanced.error == null) {
            Dialogs.showMediaPlanDialogIfNeed(this, currentMediaPlan, prefs!!, advanced)

            Dialogs.createSyncResultDialog(this, advanced, Unit)

            // Only manual syncs clear the first-sync flag and offer the rating dialog.
            if (advanced.typeOfSync == TypeOfSync.manual) {
                prefs!!.firstSyncRequired = false
                // The no-argument Handler uses the current thread's looper, here the main thread,
                // and the rating dialog appears 1000 ms after the result dialog.
                Handler().postDelayed({ Dialogs.showAppRatingDialog(this) }, 1000L)
            }
        } else {
            // error ocurred
            resolveError(advanced.error!!, advanced.syncWay)
        }

        // The refreshes run after success and after errors alike, and they rebuild the tiles from
        // zeroed defaults.
        AccountsTools.actualizeAccountList(this)
        setSyncButton()
        hideChangesWarning()
        setDefaultTiles()
        // refresh other tiles info after sync
        getAndSetTilesData()
        showLastSync()
        showUsername()

        // cancel the sync notification if it is still shown
        Notifications.cancelNotification(this, Notifications.NOTIFICATION_LOCAL_ID)
    }

    /**
     * Chooses a dialog by exception type. A permission error needs typeOfSync from an earlier SYNC
     * intent. A missing account leads to settings. Unauthorized offers login or a retry with the
     * same sync way. Everything else gets a generic dialog.
     */
    private fun resolveError(exception: Throwable, way: SyncWay) {
        if (exception is NoPermissionException) {
            Dialogs.showNoPermissionsDialog(this, exception.message!!, way, typeOfSync!!)
        } else if (exception is NoAccountToSyncException) {
            val title = getString(R.string.sync_error_title)
            val message = getString(R.string.sync_error_noAccountToSync_message)
            val dialog = CustomDialog(this, title, message, false, "")

            dialog.setPositiveButton(getString(android.R.string.ok)) { v: View ->
                startActivity(Intent(this, Activities.settingsActivity))
                dialog.dismiss()
            }
            dialog.show()
        } else if (exception is UnauthorizedException) {
            val title = getString(R.string.sync_error_title)
            val message = getString(R.string.sync_error_unauthorized_message)
            val dialog = CustomDialog(this, title, message, false, "")

            dialog.setPositiveButton(getString(android.R.string.ok)) { v: View ->
                startActivity(Intent(this, Activities.loginActivity))
                dialog.dismiss()
            }

            dialog.setNegativeButton(getString(R.string.retry)) { v: View ->
                SyncTools.startSync(this, way)
                dialog.dismiss()
            }

            dialog.show()
        } else {
            val title = getString(R.string.sync_error_title)
            val isNetworkError =
                exception is ConnectionException ||
                exception is UnknownHostException

            // Network errors get a fixed connection message. An ApiException shows its own
            // message, which must be non-null, and out-of-memory and all other errors get their
            // own fixed texts.
            val message = if (isNetworkError) {
                getString(R.string.sync_error_connection)
            } else {
                if (exception is ApiException) {
                    exception.message!!
                } else if (exception is OutOfMemoryError) {
                    getString(R.string.sync_error_memory_message)
                } else {
                    getString(R.string.sync_error_internal_message)
                }
            }

            val dialog = CustomDialog(this, title, message, false, "")
            // Only network errors offer a retry, which restarts the sync with the same way. Every
            // other error gets a single OK button.
            if (isNetworkError) {
                dialog.setPositiveButton(getString(R.string.retry)) { v: View ->
                    SyncTools.startSync(this, way)
                    dialog.dismiss()
                }

                dialog.setNeutralButton(getString(android.R.string.cancel)) { v: View ->
                    dialog.dismiss()
                }
            } else {
                dialog.setPositiveButton(getString(android.R.string.ok)) { v: View -> dialog.dismiss() }
            }
            dialog.show()
        }
    }

    /**
     * On RESULT_OK for request 13243, with media removal on, each entry of mediaToDelete whose
     * luid is not yet in mediaToDeleteIdsToNotAsk is dropped from the saved mapping of its media
     * type. Only enabled types are visited, and the luid is remembered so the same file is not
     * handled again. RESULT_CANCELED sets skipDeleteFromServer instead.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, result: Intent?) {
        super.onActivityResult(requestCode, resultCode, result)

        if (resultCode == Activity.RESULT_OK && requestCode == MediaTools.REQUEST_PERM_MEDIA_DELETE) {
            if (prefs!!.mediaSyncRemoving) {
                // Built as a new array on each +=, keeping only entries not handled before.
                var toDelete = arrayOf<MediaFileModification>()
                mediaToDelete.forEach {
                    if (!mediaToDeleteIdsToNotAsk.contains(it.luid)) toDelete += it
                }
                if (toDelete.isNotEmpty()) {
                    val mediaSyncAdapter = MediaSyncAdapter(this@MainActivity)
                    val groups = MediaTools.getEnabledMediaTypes(prefs!!)
                    // One timestamp is taken for all groups, so every mapping saved in this pass
                    // gets the same date.
                    val nowAsDate = Tools.formatDate(java.util.Date(System.currentTimeMillis()))
                    for (group in groups) {
                        // A group with no saved version removes nothing and saves nothing, but its
                        // luids are still remembered as handled.
                        val version = mediaSyncAdapter.getSavedMediaFilesMapping(group).version
                        val deleteMapping = toDelete.filter { it.mediaType == group }
                        deleteMapping.forEach {
                            val luid = it.luid
                            if (luid != null) {
                                version?.remove(luid)
                                mediaToDeleteIdsToNotAsk.add(luid)
                            }
                        }
                        if (version != null) {
                            mediaSyncAdapter.saveMediaFilesMapping(group, MediaFilesMapping(nowAsDate, version))
                        }
                    }
                    // The dialog gets the whole mediaToDelete list, including entries skipped
                    // above as already handled.
                    Dialogs.showMediaChangesFromServerDialog(this, mediaToDelete)
                }
            }
        }
        if (resultCode == Activity.RESULT_CANCELED && requestCode == MediaTools.REQUEST_PERM_MEDIA_DELETE) skipDeleteFromServer = true
        // Coming back from the Wi-Fi settings reloads the tiles whatever the result code is.
        if (requestCode == Tools.GO_TO_WIFI_SETTINGS) getAndSetTilesData()
    }

    /**
     * Chooses the tile layout by the call-log feature once, when the layout is set up. Old
     * children are removed before the new group is added. The call-log tile is looked up later, in
     * setDefaultTiles.
     */
    private fun setTilesViews() {
        val layoutInflater = layoutInflater
        val tilesViews: View
        val rootLayout: Int = if (prefs!!.featureCallLogBackupEnabled) R.layout.tiles_group_with_calls
        else R.layout.tiles_group
        // Inflating with a null parent ignores the root's layout parameters, and addView then
        // applies the container's defaults.
        tilesViews = layoutInflater.inflate(rootLayout, null)
        tilesGroupView = findViewById(R.id.tiles_group)
        // remove old views
        tilesGroupView?.removeAllViews()

        // set new one
        tilesGroupView?.addView(tilesViews)
        photosTile = tilesGroupView?.findViewById(R.id.tile_group_photos)
        videosTile = tilesGroupView?.findViewById(R.id.tile_group_videos)
        contactsTile = tilesGroupView?.findViewById(R.id.tile_group_contacts)
        smsTile = tilesGroupView?.findViewById(R.id.tile_group_sms)
    }

    private fun showLastSync() {
        val lastSyncDateMls = prefs!!.lastSyncDateMls
        // 0 means no sync yet. In that case the hint appears in the error banner and the last-sync
        // line is hidden.
        if (lastSyncDateMls != 0L) {
            lastSyncView?.text = getString(R.string.mainSummary_lastSync, Tools.getFormattedDateFromLong(this, lastSyncDateMls, false))
            lastSyncView?.visibility = View.VISIBLE
        } else {
            val message = getString(R.string.autoSync_lastSyncDate_text)
            showErrorMessage(message)
            lastSyncView?.visibility = View.GONE
        }
    }

    private fun showUsername() {
        // The username comes from the stored credentials, so this method does not wait for device
        // info.
        usernameView?.text = getString(R.string.main_user_text, prefs!!.userId.credentials.username)
    }

    /**
     * Shares one banner with the unsynced-changes warning, so whichever message is written last is
     * the one shown.
     */
    private fun showErrorMessage(message: String) {
        val messageView = errorView?.findViewById<TextView>(R.id.message)
        messageView?.text = message
        errorView?.visibility = View.VISIBLE
    }

    private fun hideChangesWarning() {
        errorView?.visibility = View.GONE
    }

    private fun setTopButtons(view: View?) {
        // assign listener to left button
        val button_1 = view?.findViewById<LinearLayout>(R.id.top_button_1)
        button_1?.setOnClickListener { showPopupAccountMenu(button_1) }
        // assign listener to right-top button
        val button_2 = view?.findViewById<LinearLayout>(R.id.top_button_2)
        // Unlike the other buttons, this one starts AboutActivity by its class directly.
        button_2?.setOnClickListener { startActivity(Intent(this, AboutActivity::class.java)) }
    }

    /**
     * The menu resource depends on the feature flag. Every item click is reported as handled,
     * including ids not listed here.
     */
    private fun showPopupAccountMenu(anchorView: View) {
        val popupMenu = PopupMenu(this, anchorView)
        popupMenu.setOnMenuItemClickListener { item: MenuItem ->
            val id = item.itemId
            if (id == R.id.scanVoucher) {
                Activities.startScanQrCodeActivity(this, "GET_PROMO_QR_CODE")
            } else if (id == R.id.showQrCode) {
                val isO2Gurio = prefs!!.featureO2GuruEnabled
                Activities.startShowQrCodeActivity(this, isO2Gurio)
            } else if (id == R.id.recoveryPassword) {
                startActivity(Intent(this, Activities.passwordResetActivity))
            } else if (id == R.id.editEmail) {
                startActivity(Intent(this, Activities.editEmailActivity))
            } else if (id == R.id.logOut) {
                Dialogs.showSignOutDialog(this)
            }
            true
        }
        val inflater = menuInflater
        val menuResource = if (prefs!!.featureO2GuruEnabled) R.menu.top_left_menu_o2guru else R.menu.top_left_menu
        inflater.inflate(menuResource, popupMenu.menu)
        popupMenu.show()
    }

    private fun setBottomButtons(view: View?) {
        // assign click listeners
        val bottomButton_options = view?.findViewById<LinearLayout>(R.id.bottomButton_options)
        bottomButton_options?.setOnClickListener { startActivity(Intent(this, Activities.bottomMenuActivity)) }
        val bottomButton_buy = view?.findViewById<LinearLayout>(R.id.bottomButton_buy)
        bottomButton_buy?.setOnClickListener { startActivity(Intent(this, Activities.selectActivationActivity)) }
        val bottomButton_menu = view?.findViewById<LinearLayout>(R.id.bottomButton_menu)

        // Opens the drawer only if it is closed. Back or a drawer item closes it.
        bottomButton_menu?.setOnClickListener {
            if (!drawerLayout!!.isDrawerOpen(GravityCompat.END)) {
                drawerLayout!!.openDrawer(GravityCompat.END)
            }
        }
    }

    /**
     * The sync way is captured when the listener is set, so a change in preferences takes effect
     * only on the next call. processResult and the running-work observer make that call.
     */
    private fun setSyncButton() {
        val syncInfo = AppTools.getSyncWayAndSyncButtonText(this, prefs!!)
        synchronizeButton?.text = syncInfo.second
        synchronizeButton?.setOnClickListener {
            // A sync already running in the foreground blocks a new one with a toast.
            if (Info.isServiceInForeground(this, Sync.SyncService::class.java)) {
                Toast.makeText(this, getString(R.string.service_running_toast), Toast.LENGTH_LONG).show()
                return@setOnClickListener
            }
            Permissions.checkPermissionsBeforeSync(this, this.serverChanges, this.currentMediaList, syncInfo.first)
        }
    }

    /**
     * Resets every tile to zero with no change info, and looks up the call-log tile only when the
     * feature is on.
     */
    private fun setDefaultTiles() {
        OverviewTools.setMainTileItem(PimType.contact, this.contactsTile, 0, null, null)
        OverviewTools.setMainTileItem(PimType.sms, this.smsTile, 0, null, null)
        OverviewTools.setMainTileItem(PimType.photo, this.photosTile, 0, null, null)
        OverviewTools.setMainTileItem(PimType.video, this.videosTile, 0, null, null)
        if (prefs!!.featureCallLogBackupEnabled) {
            this.callLogTile = tilesGroupView?.findViewById(R.id.tile_group_calls)
            OverviewTools.setMainTileItem(PimType.phonecall, this.callLogTile, 0, null, null)
        }

    }

    /**
     * Returns early when no device is registered (which may also finish the activity) or while a
     * sync runs. Otherwise it clears the warning latch and fires three requests whose observers
     * fill the tiles.
     */
    internal fun getAndSetTilesData() {
        // tiles are not reloaded while the sync service is running
        val serviceRunning = Info.isServiceInForeground(this, Sync.SyncService::class.java)
        if (!checkLoggedIn() || serviceRunning) return

        unSyncedChanges = false
        tileViewModel?.getServerChangesPreview(this, prefs?.deviceId)
        tileViewModel?.getServerDeviceInfoJson(this, prefs?.deviceId)
        tileViewModel?.getMediaServerInfo(this, prefs!!)
    }

    /**
     * Called once per tile result. For example, contacts reporting 2 changes set the latch and
     * show the warning; photos reporting 0 afterwards keep it shown, because the latch stays true
     * until the next reload.
     */
    private fun showChangesWarning(changes: Int) {
        // no warning before the first sync
        if (prefs!!.lastSyncDateMls == 0L) return

        if (changes > 0) unSyncedChanges = true
        val serviceRunning = Info.isServiceInForeground(this, Sync.SyncService::class.java)
        // While the sync service runs, the warning is hidden even if changes are pending.
        if (unSyncedChanges && !serviceRunning) {
            val message = getString(R.string.main_unsynchronized_changes)
            showErrorMessage(message)
        } else {
            hideChangesWarning()
        }
    }

    // shows a dialog, signs out or redirects depending on the error type
    private fun processErrorAlways(exception: Throwable?) {
        // A null exception, such as an unmatched error type from handleAction, shows nothing.
        exception ?: return

        when (exception) {
            is SecurityException -> {
                val nextActivity = Activities.authActivity
                startActivity(Intent(this, nextActivity))
                finish()
            }
            is UnauthorizedException, is NullPointerException -> {
                Toast.makeText(this, R.string.sync_error_unauthorized_message, Toast.LENGTH_LONG).show()
                AppTools.signOut(this)
            }
            is RejectedExecutionException -> {
                val title = getString(R.string.main_error_title)
                val message = getString(R.string.sync_error_memory_message)
                val dialog = CustomDialog(this, title, message, false, "")
                // Both buttons only dismiss. Cancelling the dialog by tapping outside or pressing
                // Back finishes the activity.
                dialog.setPositiveButton(getString(R.string.retry)) { v -> dialog.dismiss() }
                dialog.setOnCancelListener { finish() }
                dialog.setNegativeButton(getString(android.R.string.cancel)) { v -> dialog.dismiss() }
                dialog.show()
            }
            is ConnectionException, is UnknownHostException -> Dialogs.showConnectionErrorDialog(this)
            is CertificateDateException -> {
                // Shows the device's current date, so the user can compare it with the real one.
                val incorrectDate = Tools.getDateFromLong(this, Date(System.currentTimeMillis()).time)

                val title = getString(R.string.main_error_title)
                val message = getString(R.string.main_error_message_invalidCertificateDate, incorrectDate)
                val dialog = CustomDialog(this, title, message, false, "")
                dialog.setPositiveButton(getString(R.string.retry)) { v: View -> dialog.dismiss() }
                // if user tap outside of the dialog then exit application
                dialog.setOnCancelListener { finish() }
                // The settings button is added only when some activity can handle the date
                // settings intent.
                val isDevicePropertiesActivityIntent = packageManager
                    .queryIntentActivities(Tools.INTENT_DATETIME_SETTINGS, PackageManager.MATCH_DEFAULT_ONLY)
                if (isDevicePropertiesActivityIntent.isNotEmpty()) {
                    dialog.setNegativeButton(getString(R.string.autoSyncSettings)) { v: View ->
                        startActivity(Tools.INTENT_DATETIME_SETTINGS)
                        dialog.dismiss()
                    }
                }
                dialog.show()
            }
            is StorageException -> {
                val title = getString(R.string.main_error_title)
                // The message must be non-null. Text containing "queryContacts" selects the
                // contacts storage message, and any other text selects the SMS one.
                val isContacts = exception.message!!.contains("queryContacts")
                val messageStringId = if (isContacts) R.string.sync_error_storage
                else R.string.sync_error_storage_sms
                val message = getString(messageStringId)

                val dialog = CustomDialog(this, title, message, false, "")
                dialog.setPositiveButton(getString(android.R.string.ok)) { v ->
                    val isContacts = exception.message!!.contains("queryContacts")
                    // For SMS storage errors, OK turns off SMS sync and opens the settings.
                    if (!isContacts) {
                        // disable sms sync and show the settings
                        prefs!!.smsSyncEnabled = false
                        val intent = Intent(this, Activities.settingsActivity)
                        startActivity(intent)
                    }
                    dialog.dismiss()
                }

                // cancel button only for sms storage errors
                if (!exception.message!!.contains("queryContacts")) {
                    dialog.setNeutralButton(getString(android.R.string.cancel)) { v: View -> dialog.dismiss() }
                }

                // Exit finishes the activity whichever storage message was shown.
                dialog.setNegativeButton(getString(R.string.exit)) { v: View -> finish() }
                dialog.show()
            }
            else -> {
                // Shows the class name and a trimmed message. For example, "x: y [z]" has its
                // colon at index 1, so start is 2, which is the space, and the bracket is at 5.
                // The text becomes " y " and the dialog shows "<class name>:  y ". Without ": ",
                // start is 0 and the text runs to the first "[" or to the end.
                val name = exception.javaClass.name
                // keep the part of the message between ": " and "[" (or its end)
                var message = "Unknown error message"

                exception.message?.let {
                    val start = it.indexOf(": ") + 1
                    val end = it.indexOf("[", start)
                    message = it.substring(start, if (end >= 0) end else it.length)
                }

                message = "$name: $message"
                val title = getString(R.string.main_error_title)
                val dialog = CustomDialog(this, title, message, false, "")
                dialog.setPositiveButton(getString(android.R.string.ok)) { v: View -> dialog.dismiss() }
                dialog.show()
            }
        }
    }

    /**
     * Shows the cancel button at most once per run, and only when the user has not already
     * cancelled and the message matches a photo or video media phase.
     */
    private fun setMediaSyncCancelButton(progress: SyncProgress) {
        val mediaPhotosSyncRunning = detectIfMediaSyncRunning(progress, MediaType.photo)
        val mediaVideosSyncRunning = detectIfMediaSyncRunning(progress, MediaType.video)

        if (!prefs!!.mediaSyncCanceled && !this.mediaSyncCancelButtonSet && (mediaPhotosSyncRunning||mediaVideosSyncRunning)) {
            this.mediaSyncCancelButton = findViewById(R.id.cancel_mediaSync_button)

            this.mediaSyncCancelButton?.visibility = View.VISIBLE
            this.mediaSyncCancelButton?.setOnClickListener {
                prefs?.mediaSyncCanceled = true
                deactivateMediaSyncCancelButton()
            }
            this.mediaSyncCancelButtonSet = true
        }
    }

    /**
     * Compares the progress message for exact equality with each formatted phase text, so a
     * message with any extra text does not match. Media types other than photo and video are
     * formatted with an empty name.
     */
    private fun detectIfMediaSyncRunning(progress: SyncProgress, mediaType: MediaType): Boolean {
        val mediaName = when (mediaType) {
            MediaType.photo -> getString(R.string.sync_photos_label)
            MediaType.video -> getString(R.string.sync_videos_label)
            else -> ""
        }
        val counting = getString(R.string.mediaSync_counting_items, mediaName)
        val analyzing = getString(R.string.sync_loading_items, mediaName)
        val sending = getString(R.string.sync_sending_items, mediaName)
        val deleting_server = getString(R.string.mediaSync_deleting_items_s, mediaName)
        val deleting_device = getString(R.string.mediaSync_deleting_items_d, mediaName)
        val receiving = getString(R.string.sync_downloading_items, mediaName)
        val restoring = getString(R.string.mediaSync_restoring_items, mediaName)
        val finalizing = getString(R.string.mediaSync_sync_finalizing, mediaName)

        return (progress.message == counting
                || progress.message == analyzing
                || progress.message == sending
                || progress.message == deleting_server
                || progress.message == deleting_device
                || progress.message == receiving
                || progress.message == restoring
                || progress.message == finalizing)
    }

    /**
     * Hides the button and points the field at the "canceled" label, shown grey and not clickable.
     * A later cancelMediaSyncButton then hides that label instead.
     */
    private fun deactivateMediaSyncCancelButton() {
        this.mediaSyncCancelButton?.visibility = View.GONE
        this.mediaSyncCancelButton = findViewById(R.id.canceled_mediaSync_label)
        this.mediaSyncCancelButton?.isClickable = false
        this.mediaSyncCancelButton?.setBackgroundColor(Color.LTGRAY)
        this.mediaSyncCancelButton?.visibility = View.VISIBLE
    }
    /**
     * Does nothing if no button was ever looked up. Otherwise it hides the current view and clears
     * both the stored cancel flag and the wiring guard for the next sync.
     */
    private fun cancelMediaSyncButton() {
        if (this.mediaSyncCancelButton != null) {
            this.mediaSyncCancelButton?.visibility = View.GONE
            prefs?.mediaSyncCanceled=false
            this.mediaSyncCancelButtonSet=false
        }
    }

    /**
     * Collects in lifecycleScope, so collection stops when the activity is destroyed. Each
     * emission of the running-work list, including an empty one, rewrites the sync button.
     */
    private fun observeAutoSyncWorker() {
        val workManager = WorkManager.getInstance(this)
        // refresh the sync button while background work is running
        lifecycleScope.launch {
            workManager.getWorkInfosFlow(WorkQuery.fromStates(WorkInfo.State.RUNNING)).collect {
                setSyncButton()
            }
        }
    }
}
