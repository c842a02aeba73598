/*
 * Loads server-side and on-device sync information off the main thread and publishes each outcome
 * through its own LiveData for the UI to observe. The repository-backed methods run their call on
 * the IO dispatcher and then post a result object that carries either the data or the exception,
 * with the other field null. getClientData counts local items and pending local changes for one
 * PIM type into a ChangesPreview. getInfoTableData merges parsed server device info with local
 * counts into a local/remote table and also stores the remote counts in preferences. Every backing
 * MutableLiveData is private and is exposed only as a read-only LiveData.
 */
package com.pellera.android.ui

import android.content.Context
import android.util.Log
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.pellera.android.api.calls.CallLogTools
import com.pellera.android.api.contacts.ContactsTools
import com.pellera.android.api.media.MediaTools
import com.pellera.android.api.media.getMediaChanges
import com.pellera.android.api.sms.SmsTools
import com.pellera.android.app.BrandingLogoResult
import com.pellera.android.app.ChangesPreview
import com.pellera.android.app.CountInfo
import com.pellera.android.app.InfoTableData
import com.pellera.android.app.InfoTableDataResult
import com.pellera.android.app.MediaType
import com.pellera.android.app.ModificationResult
import com.pellera.android.app.ModificationType
import com.pellera.android.app.PimType
import com.pellera.android.app.Preferences
import com.pellera.android.app.RestDeviceId
import com.pellera.android.app.Result
import com.pellera.android.app.ServerChangesPreviewResult
import com.pellera.android.app.ServerJsonResult
import com.pellera.android.app.ServerMediaInfoResult
import com.pellera.android.data.TileRepository
import com.pellera.android.toolkit.GsonTools
import com.pellera.android.toolkit.NetTools
import com.pellera.android.toolkit.Tools
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Every server read goes through tileRepository; updateDevicesToRestore is the only call that goes
 * to NetTools instead.
 */
class TileViewModel(val tileRepository: TileRepository) : ViewModel() {

    /**
     * Each private holder is written only by the method that fills it below, and observers see it
     * through the matching read-only property.
     */
    private val _deviceInfoResult = MutableLiveData<ServerJsonResult>()
    private val _mediaGroupsResult = MutableLiveData<ServerJsonResult>()
    private val _serverChangesInfoResult = MutableLiveData<ServerChangesPreviewResult>()
    private val _serverMediaInfoResult = MutableLiveData<ServerMediaInfoResult>()
    private val _brandingLogoResult = MutableLiveData<BrandingLogoResult>()
    /**
     * These five holders are all filled by getClientData, which picks one of them by PimType.
     */
    private val _clientContacts = MutableLiveData<ChangesPreview>()
    private val _clientSms = MutableLiveData<ChangesPreview>()
    private val _clientPhotos = MutableLiveData<ChangesPreview>()
    private val _clientVideos = MutableLiveData<ChangesPreview>()
    private val _clientCallLog = MutableLiveData<ChangesPreview>()
    private val _infoTableData = MutableLiveData<InfoTableDataResult>()

    val deviceInfoResult: LiveData<ServerJsonResult> = _deviceInfoResult
    val mediaGroupsResult: LiveData<ServerJsonResult> = _mediaGroupsResult
    /**
     * The public name differs from its backing field, which getServerChangesPreview writes.
     */
    val serverChangesResult: LiveData<ServerChangesPreviewResult> = _serverChangesInfoResult
    val serverMediaInfoResult: LiveData<ServerMediaInfoResult> = _serverMediaInfoResult
    val brandingLogoResult: LiveData<BrandingLogoResult> = _brandingLogoResult
    val clientContacts: LiveData<ChangesPreview> = _clientContacts
    val clientSms: LiveData<ChangesPreview> = _clientSms
    val clientPhotos: LiveData<ChangesPreview> = _clientPhotos
    val clientVideos: LiveData<ChangesPreview> = _clientVideos
    val clientCallLog: LiveData<ChangesPreview> = _clientCallLog
    val infoTableData: LiveData<InfoTableDataResult> = _infoTableData

    /**
     * Adds to the preview's existing counters rather than resetting them, so it must get a fresh
     * preview. For example, modifications created, created, deleted add 2 to created and 1 to
     * deleted, and leave updated unchanged.
     */
    private fun setModificationsCounts(preview: ChangesPreview, modif: List<ModificationResult>) {
        modif.forEach { m ->
            when (m.type) {
                ModificationType.created -> preview.created++
                ModificationType.updated -> preview.updated++
                ModificationType.deleted -> preview.deleted++
            }
        }
    }

    fun getBrandingLogo(context: Context, prefs: Preferences, url: String?) {
        // A launch with no dispatcher runs on viewModelScope's main dispatcher, so only the
        // repository call is moved to IO.
        viewModelScope.launch {
            val brandingResult = withContext(Dispatchers.IO) {
                tileRepository.getBrandingLogo(context, prefs, url)
            }

            // Any Result that is neither Success nor Error posts nothing, and observers keep the
            // previous value.
            if (brandingResult is Result.Success) {
                _brandingLogoResult.postValue(BrandingLogoResult(brandingResult.data, null))
            } else if (brandingResult is Result.Error) {
                _brandingLogoResult.postValue(BrandingLogoResult(null, brandingResult.exception))
            }
        }
    }

    fun getClientData(context: Context, pimType: PimType) {
        // The whole body runs on IO because the tool calls below query device data directly.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Preferences are only needed here for the photo and video folder selections.
                val prefs = Preferences(context)

                // Get total items count for PIM type
                val totalCount = when (pimType) {
                    PimType.contact -> ContactsTools.getSelectedContactsCount(context)
                    PimType.sms -> SmsTools.getAllSmsCount(context)
                    PimType.photo -> MediaTools.getMediaFilesCountByFolders(context, prefs, MediaType.photo)
                    PimType.video -> MediaTools.getMediaFilesCountByFolders(context, prefs, MediaType.video)
                    PimType.phonecall -> CallLogTools.getAllCallsCount(context)
                }

                // Get changes for PIM type
                val modif = when (pimType) {
                    PimType.contact -> ContactsTools.getContactsChanges(context)
                    PimType.sms -> SmsTools.getSmsChanges(context)
                    PimType.photo -> getMediaChanges(context, prefs, MediaType.photo)
                    PimType.video -> getMediaChanges(context, prefs, MediaType.video)
                    PimType.phonecall -> CallLogTools.getCallLogChanges(context)
                }

                // The preview combines the total with the change list. With totalCount 120 and
                // five modifications (3 created, 2 updated), totalChanges becomes 5 and created
                // and updated each grow by 3 and 2 from ChangesPreview's initial values.
                val cal = ChangesPreview()
                cal.totalCount = totalCount
                cal.totalChanges = modif.count()
                setModificationsCounts(cal, modif)

                // Update LiveData on main thread
                withContext(Dispatchers.Main) {
                    // Assigning .value requires the main thread, which is why this block switches
                    // to Dispatchers.Main instead of using postValue.
                    when (pimType) {
                        PimType.contact -> _clientContacts.value = cal
                        PimType.sms -> _clientSms.value = cal
                        PimType.photo -> _clientPhotos.value = cal
                        PimType.video -> _clientVideos.value = cal
                        PimType.phonecall -> _clientCallLog.value = cal
                    }
                }
            } catch (e: Exception) {
                // Any failure is only logged at info level, and no LiveData is updated, so
                // observers keep whatever preview they had before.
                Log.i(Tools.LOG_TAG, "getClientData: Error loading client data for $pimType", e)
            }
        }
    }

    fun getMediaServerInfo(context: Context, prefs: Preferences) {
        // The pattern matches getBrandingLogo: the repository call runs on IO, and the data or
        // exception is posted into a ServerMediaInfoResult.
        viewModelScope.launch {
            val mediaInfoResult = withContext(Dispatchers.IO) {
                tileRepository.getMediaServerInfo(context, prefs)
            }

            if (mediaInfoResult is Result.Success) {
                _serverMediaInfoResult.postValue(ServerMediaInfoResult(mediaInfoResult.data, null))
            } else if (mediaInfoResult is Result.Error) {
                _serverMediaInfoResult.postValue(ServerMediaInfoResult(null, mediaInfoResult.exception))
            }
        }
    }

    fun getOtherMediaGroups(context: Context, deviceId: RestDeviceId?) {
        // deviceId may be null and is passed to the repository unchanged.
        viewModelScope.launch {
            val mediaGroupsResult = withContext(Dispatchers.IO) {
                tileRepository.getOtherMediaGroups(context, deviceId)
            }

            if (mediaGroupsResult is Result.Success) {
                _mediaGroupsResult.postValue(ServerJsonResult(mediaGroupsResult.data, null))
            } else if (mediaGroupsResult is Result.Error) {
                _mediaGroupsResult.postValue(ServerJsonResult(null, mediaGroupsResult.exception))
            }
        }
    }

    fun getServerChangesPreview(context: Context, deviceId: RestDeviceId?) {
        // The result goes to the field that observers see as serverChangesResult.
        viewModelScope.launch {
            val changesPreviewResult = withContext(Dispatchers.IO) {
                tileRepository.getServerChangesPreview(context, deviceId)
            }

            if (changesPreviewResult is Result.Success) {
                _serverChangesInfoResult.postValue(ServerChangesPreviewResult(changesPreviewResult.data, null))
            } else if (changesPreviewResult is Result.Error) {
                _serverChangesInfoResult.postValue(ServerChangesPreviewResult(null, changesPreviewResult.exception))
            }
        }
    }

    fun getServerDeviceInfoJson(context: Context, deviceId: RestDeviceId?) {
        // This posts the raw JSON for observers. getInfoTableData fetches the same data separately
        // and does not touch this LiveData.
        viewModelScope.launch {
            val deviceInfoResult = withContext(Dispatchers.IO) {
                tileRepository.getServerDeviceInfoJson(context, deviceId)
            }

            if (deviceInfoResult is Result.Success) {
                _deviceInfoResult.postValue(ServerJsonResult(deviceInfoResult.data, null))
            } else if (deviceInfoResult is Result.Error) {
                _deviceInfoResult.postValue(ServerJsonResult(null, deviceInfoResult.exception))
            }
        }
    }

    fun updateDevicesToRestore(context: Context, deviceId: RestDeviceId, mediaGroupsJson: String?) {
        // Nothing is posted and the return value of NetTools.updateDevicesToRestore is discarded,
        // so callers get no completion signal from this method.
        viewModelScope.launch {
            withContext(Dispatchers.IO) {
                NetTools.updateDevicesToRestore(context, deviceId, mediaGroupsJson)
            }
        }
    }

    fun getInfoTableData(context: Context, prefs: Preferences) {
        // The repository is called directly here, not through getServerDeviceInfoJson, so
        // deviceInfoResult is not updated. The device id comes from prefs.
        viewModelScope.launch(Dispatchers.IO) {
            val deviceInfoResult = tileRepository.getServerDeviceInfoJson(context, prefs.deviceId)

            // A Success whose data is null matches neither branch, so nothing is posted.
            if (deviceInfoResult is Result.Success && deviceInfoResult.data != null) {
                val serverDeviceInfo = GsonTools.parseRestServeDeviceInfo(deviceInfoResult.data)

                val enabledMediaTypes = MediaTools.getEnabledMediaTypes(prefs)
                val localContactsCount = ContactsTools.getSelectedContactsCount(context)
                // Contacts are always counted. A missing dataOnServer section or a missing count
                // falls back to 0.
                val remoteContactsCount = serverDeviceInfo.dataOnServer?.contactCount ?: 0
                // When SMS sync is off, both sides are forced to 0, so the table shows 0/0 rather
                // than the server's count. The same rule applies to call logs below.
                val localSmsCount = if (prefs.smsSyncEnabled) SmsTools.getAllSmsCount(context) else 0
                val remoteSmsCount = if (prefs.smsSyncEnabled) serverDeviceInfo.dataOnServer?.smsCount ?: 0 else 0
                val localCallLogCount = if (prefs.callLogSyncEnabled) CallLogTools.getAllCallsCount(context) else 0
                val remoteCallLogCount = if (prefs.callLogSyncEnabled) serverDeviceInfo.dataOnServer?.phoneCallCount ?: 0 else 0
                // The size is computed if either photos or videos are enabled, formatting the
                // total bytes of the enabled media types. Otherwise it is the Int 0. The branches
                // mix String and Int, and the later toString turns either one into text.
                val localMediaSize =
                    if (prefs.photosSyncEnabled || prefs.videosSyncEnabled)
                        Tools.getMediaBytesToString(MediaTools.getMediaFilesTotalSize(context, prefs, enabledMediaTypes))
                    else 0
                val remoteMediaSize =
                    if (prefs.photosSyncEnabled || prefs.videosSyncEnabled)
                        // The remote size always uses the server's all.normal byte total,
                        // whichever media types are enabled locally.
                        Tools.getMediaBytesToString(serverDeviceInfo.mediaInfo?.all?.normal?.bytes ?: 0)
                    else 0

                // These remote counts are stored as expected server change counts before the table
                // is posted. When SMS sync is off, the saved SMS value is 0.
                prefs.saveExpectedServerContactsChangesCount(remoteContactsCount)
                prefs.saveExpectedServerSmsChangesCount(remoteSmsCount)

                // Every table cell holds text, a local value and a remote value, so the numbers
                // are converted with toString.
                val ret = InfoTableData()
                ret.contacts = CountInfo(localContactsCount.toString(), remoteContactsCount.toString())
                ret.sms = CountInfo(localSmsCount.toString(), remoteSmsCount.toString())
                ret.phonecalls = CountInfo(localCallLogCount.toString(), remoteCallLogCount.toString())
                ret.media = CountInfo(localMediaSize.toString(), remoteMediaSize.toString())
                _infoTableData.postValue(InfoTableDataResult(ret, null))
            } else if (deviceInfoResult is Result.Error) {
                // On a server error, the table is null and the exception is passed to observers.
                _infoTableData.postValue(InfoTableDataResult(null, deviceInfoResult.exception))
            }
        }
    }
}
