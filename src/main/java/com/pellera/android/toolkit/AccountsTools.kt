/*
 * Builds the list of contact accounts on the device and keeps the account selection saved in
 * Preferences in step with it. Raw contact rows supply the account names and types, and sync
 * adapter descriptions say which types accept uploads. A chain of Build checks adds a fixed local
 * account for the running device, and getAccountsInfoWithMeta merges these and counts each
 * account's contacts. getAccounts attaches display labels, which getSortedAccounts and
 * deleteRemovedAccountFromAccountList consume. saveAccountsFromList turns checked list rows plus
 * the SMS, media and call log pseudo-accounts into the JSON list that Preferences stores, keeping
 * the previous list as the last one.
 */
package com.pellera.android.toolkit

import android.accounts.AccountManager
import android.content.ContentResolver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Resources
import android.content.res.XmlResourceParser
import android.os.AsyncTask
import android.os.Build
import android.provider.ContactsContract
import android.util.Log
import android.widget.CheckBox
import android.widget.ExpandableListView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.Spinner

import com.pellera.android.R
import com.pellera.android.api.calls.CallLogTools
import com.pellera.android.api.contacts.ContactsTools
import com.pellera.android.api.media.MediaTools
import com.pellera.android.api.sms.SmsTools
import com.pellera.android.app.AccountInfo
import com.pellera.android.app.AccountInfoWithMeta
import com.pellera.android.app.LabelledAccountInfoWithIcon
import com.pellera.android.app.LabelledAccountInfoWithMeta
import com.pellera.android.app.Preferences
import com.pellera.android.app.ResourceId
import com.pellera.android.app.SyncAdapterInfo

import org.xmlpull.v1.XmlPullParser

/**
 * Holds no mutable state: every member is either a constant table or a function that reads the
 * device, the contacts provider or the given Preferences afresh on each call.
 */
object AccountsTools {

    val googleAccountType = "com.google"

    /**
     * Raw accounts of this type have their name ignored in getFriendlyAccountName, and in
     * getHardCodedAccounts their presence stops xiaomiPhoneDefault from being added.
     */
    private const val xiaomiAccountType = "com.xiaomi"

    private const val lgPhoneType = "com.mobileleader.sync"

    private const val sePhoneType = "com.sonyericsson.localcontacts"

    private const val lineageOSPhoneType = "com.android.contacts"

    private const val localPhoneAccountType = "Local Phone Account"

    /**
     * Each AccountInfo below is a (name, type) pair as it appears on raw contacts; these feed
     * knownAccounts for labels and getHardCodedAccounts for per-device fixed accounts.
     */
    private val huaweiPhone = AccountInfo("Phone", "com.android.huawei.phone")

    private val jollaPhone = AccountInfo("Alien_Sync", "com.myriadgroup.alien")

    private val smartUltraPhone = AccountInfo("local@special_local.com", "special_local.com")

    private val smartUltraPhoneSIM = AccountInfo("usim1@special_usim.com", "special_usim.com")

    private val LGEPhone = AccountInfo("Phone", "com.lge.sync")

    private val asusPhone = AccountInfo("Device", "asus.local.phone")

    private val localPhone = AccountInfo("PHONE", "com.android.localphone")

    private val sonyPhone = AccountInfo("Phone contacts", "com.sonyericsson.localcontacts")

    private val lineageOSPhone = AccountInfo("DEVICE", "com.android.contacts")

    private val ZtePhone = AccountInfo("local@ztespecial_local.com", "ztespecial_local.com")

    private val xiaomiPhoneDefault = AccountInfo("default", "com.android.contacts.default")

    /**
     * The null name pairs with getFriendlyAccountName, which looks up accounts of
     * xiaomiAccountType with a null name, so any account of that type matches this key.
     */
    private val xiaomiPhone = AccountInfo(null, "com.xiaomi")

    /**
     * phoneAccountLocal and localPhoneAccount hold the same two strings in opposite order, so both
     * arrangements get a label.
     */
    private val phoneAccountLocal = AccountInfo(localPhoneAccountType, "Phone")

    private val localPhoneAccount = AccountInfo("Phone", localPhoneAccountType)

    private val samsungOldSim = AccountInfo("vnd.sec.contact.sim", "vnd.sec.contact.sim")

    private val samsungPhone = AccountInfo("vnd.sec.contact.phone", "vnd.sec.contact.phone")

    private val htcPhone = AccountInfo("pcsc", "com.htc.android.pcsc")

    private val htcSim = AccountInfo("SIM", "com.htc.contacts.sim")

    /**
     * Literal "null" strings, the same values getLabelledAccountInfoWithMeta writes for a missing
     * name or type; getAccountsInfoWithMeta also maps accounts with both values missing onto this
     * one.
     */
    private val phoneContacts = AccountInfo("null", "null")

    private val phoneSim = AccountInfo("SIM", "com.anddroid.contacts.sim")

    private val blackBerryPhone = AccountInfo("blackberry", "com.rim")

    private val motorolaXT311 = AccountInfo("phone-contacts", "com.contacts.phone")

    /**
     * Display labels keyed by the exact (name, type) pair; getFriendlyAccountName compares both
     * fields, so an account with a listed type but a different name gets no label from here.
     */
    private val knownAccounts = mapOf<AccountInfo, String>(
        Pair(smartUltraPhoneSIM, "SIM"),
        Pair(smartUltraPhone, "Phone"),
        Pair(phoneContacts, "Phone"),
        Pair(localPhone, "Phone"),
        Pair(phoneSim, "SIM"),
        Pair(htcPhone, "Phone"),
        Pair(ZtePhone, "Phone contacts"),
        Pair(sonyPhone, "Phone contacts"),
        Pair(lineageOSPhone, "Phone"),
        Pair(phoneAccountLocal, "Phone contacts"),
        Pair(localPhoneAccount, "Phone contacts"),
        Pair(xiaomiPhone, "Xiaomi contacts"),
        Pair(xiaomiPhoneDefault, "Xiaomi contacts"),
        Pair(samsungPhone, "Samsung Phone"),
        Pair(samsungOldSim, "Samsung SIM"),
        Pair(htcSim, "SIM"),
        Pair(blackBerryPhone, "BlackBerry contacts"),
        Pair(AccountInfo(sePhoneType, "Phone contacts"), "SE Contacts"),
        Pair(AccountInfo(lgPhoneType, "LG PC Suite"), "LG Contacts"),
        Pair(AccountInfo("Weather", "com.htc.sync.provider.weather"), "HTC Weather"),
        Pair(AccountInfo("News", "com.htc.newsreader"), "HTC News"),
        Pair(AccountInfo("Show Me", "com.htc.showme"), "Show Me"),
        Pair(AccountInfo("pcsc", "com.motorola.android.buacontactadapter"), "Motorola Contacts"),
        Pair(AccountInfo("tmobile", "com.tmobile.nab"), "T-Mobile Nab"),
        Pair(AccountInfo("T-Mobile Contacts", "vnd.tmobileus.contact.phone"), "T-Mobile US"),
        Pair(AccountInfo("MyPhonebook", "com.htc.android.myphonebook"), "HTC Phonebook"),
        Pair(AccountInfo("Backup Assistant", "com.htc.VzWBASync"), "HTC Backup"),
        Pair(AccountInfo("Stocks", "com.htc.android.Stock"), "HTC Stock"),
        Pair(AccountInfo("Contacts", "com.motorola.blur.contacts.UNCONNECTED_ACCOUNT"), "Motorola Blur Contacts"),
        Pair(AccountInfo("AT&T Address Book", "com.att.aab"), "AT&T"),
        Pair(AccountInfo("MyPhonebook", "com.android.tmo_myphonebook"), "T-Mobile Phonebook"),
        Pair(AccountInfo("Sync Tango contacts", "com.sgiggle.production.account"), "Sync Tango"),
        Pair(AccountInfo("Backup Assistant", "com.fusionone.account"), "FusionOne Backup"),
        Pair(AccountInfo("SIM", "com.android.huawei.sim"), "Huawei SIM"),
        Pair(AccountInfo("UIM", "com.android.huawei.sim"), "Huawei UIM"),
        Pair(AccountInfo("Phone", "com.android.acersync"), "Acer Contacts")
    ).toMap()

    /**
     * Display labels keyed by account type alone.
     */
    private val knownAccountTypes = mapOf<String, String>(
        Pair(googleAccountType, "Google"),
        Pair(lgPhoneType, "LG"),
        Pair("com.whatsapp", "WhatsApp"),
        Pair("com.facebook.auth.login", "Facebook"),
        Pair("com.htc.socialnetwork.facebook", "HTC Facebook"),
        Pair("com.htc.android.mail", "HTC Mail"),
        Pair("com.htc.cs", "HTC Contacts"),
        Pair("com.sec.android.app.snsaccountfacebook.account_type", "SNS Facebook"),
        Pair("com.htc.android.mail.eas", "HTC Mail EAS"),
        Pair("com.yahoo.mobile.client.share.sync", "Yahoo"),
        Pair("com.android.exchange", "Exchange"),
        Pair("com.motorola.blur.service.bsutils.MOTHER_USER_CREDS_TYPE", "Motorola Blur"),
        Pair("com.android.email", "Email"),
        Pair("com.android.acersync", "Acer"),
        Pair("com.skype.contacts.sync", "Skype"),
        Pair("com.viber.voip.account", "Viber"),
        Pair("com.seven.Z7.msn", "7Z MSN"),
        Pair("com.seven.Z7.yahoo", "7Z Yahoo"),
        Pair("com.twitter.android.auth.login", "Twitter"),
        Pair("vnd.android.cursor.item/vnd.sonyericsson.syncml.account", "SE SyncML"),
        Pair("com.sonyericsson.facebook.account", "SE Facebook"),
        Pair("com.motorola.blur", "Motorola Blur"),
        Pair("com.motorola.blur.provider.facebook", "Blur Facebook"),
        Pair("com.motorola.blur.provider.email", "Blur Email"),
        Pair("com.motorola.contacts.preloaded", "Motorola Preloaded"),
        Pair("com.htc.htctwitter", "HTC Twitter"),
        Pair("com.funambol", "Funambol"),
        Pair("com.linkedin.android", "LinkedIn"),
        Pair("net.extbrain.android.sync", "ExtBrain")
    ).toMap()

    /**
     * Maps each account type whose sync adapter serves the contacts authority to that adapter's
     * supportsUploading flag. Null entries and adapters for other authorities are dropped; when
     * two adapters declare the same type, toMap keeps the later one, so the result follows the
     * order PackageManager returned them in.
     */
    private fun getAccountTypes(context: Context): Map<String, Boolean> =
        getSyncAdapterInfoBase(context).filter {
            it?.accountType != null
                    && it.contentAuthority == ContactsTools.contactAuthority
        }.map {
            // The !! cannot fail, because the filter above kept only non-null entries with a
            // non-null accountType.
            Pair(it!!.accountType!!, it.supportsUploading)
        }.toMap()

    /**
     * Current accounts with labels, in the order getAccountsInfoWithMeta produced them, in a fresh
     * mutable list that getSortedAccounts removes from.
     */
    private fun getAccounts(context: Context): ArrayList<LabelledAccountInfoWithMeta> {
        val accounts = ArrayList<LabelledAccountInfoWithMeta>()
        getAccountsInfoWithMeta(
            context = context
        ).map {
            getLabelledAccountInfoWithMeta(it)
        }.toCollection(accounts)
        return accounts
    }

    private fun getAccountsInfoWithMeta(
        context: Context
    ): Array<AccountInfoWithMeta> {

        // Built once per call; types without a contacts sync adapter are absent, which gives null
        // in the pairing below.
        val accountTypes = getAccountTypes(context)
        val contentResolver = context.contentResolver
        return getRawAccounts(contentResolver).map {
            Pair(
                it,
                accountTypes[it.type]
            )
        }.map {
            // The flag here is true for an account with neither name nor type, else the adapter's
            // flag, else false for a type with no contacts adapter. Example: type com.example with
            // no adapter gives false.
            val account = AccountInfo(it.first.name, it.first.type)
            // accounts with neither name nor type are treated as uploadable
            val supportsUploading =
                if (account.name.isNullOrEmpty() && account.type.isNullOrEmpty()) true
                else it.second ?: false
            getAccountInfoWithMeta(context, account, supportsUploading)
        }.map {
            // Every branch builds a new AccountInfoWithMeta, with a second contacts query and its
            // own upload flag, so the flag from the step above does not reach the result.
            // Both-null or both-"null" accounts become phoneContacts, uploadable. Types containing
            // "sim" in any case, or one of the four listed messaging types, are kept but not
            // uploadable. All others are uploadable unless the type is exactly DeviceOnly.
            // Example: type "vnd.Sim.contacts" takes the second branch and gets false.
            if (it.type == null && it.name == null || it.type == "null" && it.name == "null")
                getAccountInfoWithMeta(context, phoneContacts, true)
            else if (it.type?.lowercase()?.contains("sim") == true ||
                it.type == "com.viber.voip" ||
                it.type == "com.skype.contacts.sync" ||
                it.type == "com.google.android.apps.tachyon" ||
                it.type == "com.whatsapp"
            ) getAccountInfoWithMeta(context, AccountInfo(it.name, it.type), false)
            else getAccountInfoWithMeta(context, it, it.type != "DeviceOnly")
        }.toTypedArray()
            .let { rawAccounts ->
                rawAccounts
                    .plus(getHardCodedAccounts(context, rawAccounts))
                    .distinctBy {
                        // distinctBy keeps the first element for each pair, and the raw accounts
                        // come before the hard-coded ones, so an account already present on the
                        // device keeps its raw entry's flag and count.
                        Pair(it.name, it.type)
                    }.toTypedArray()
            }
    }

    private fun getHardCodedAccounts(
        context: Context,
        accounts: Array<AccountInfoWithMeta>
    ): Array<AccountInfoWithMeta> {
        // Only the first matching branch of this if/else chain runs, so order matters: a zte/zte
        // device with DEVICE aviva takes the ZtePhone branch before reaching the wider isZte()
        // group. Most branches add their account even with zero contacts. samsungOldSim and
        // phoneSim are added only when they hold contacts. xiaomiPhoneDefault is added only when
        // accounts has no entry of xiaomiAccountType.
        var result = arrayOf<AccountInfoWithMeta>()
        // In the long localPhoneAccount condition below, && binds tighter than ||, so only the
        // last term is qualified. A device for which isNokiaBrand() holds but
        // isNokiaManufacturer() does not lands there; one for which both hold reaches the
        // localPhone branch further down.
        if (isVivo() || isRealme() || isOppo()) {
            result += getAccountInfoWithMeta(context, phoneContacts, true)
        } else if (isBlackBerry()) {
            result += getAccountInfoWithMeta(context, blackBerryPhone, true)
        } else if (isHuawei() || isHonor()) {
            result += getAccountInfoWithMeta(context, huaweiPhone, true)
        } else if (isSamsung() || hasHardcodedSamsung(context)) {
            result += getAccountInfoWithMeta(context, samsungPhone, true)
            // hasHardcodedSamsung is evaluated again here, so a device matched only by isSamsung()
            // gets samsungPhone alone.
            if (hasHardcodedSamsung(context)) {
                val samsungOldSimAI = getAccountInfoWithMeta(context, samsungOldSim, true)
                // the old Samsung SIM account is added only when it has contacts
                if (samsungOldSimAI.itemsCount > 0) result += samsungOldSimAI
            }
        } else if (isZteAviva() || isZteNice()) {
            result += getAccountInfoWithMeta(context, ZtePhone, true)
        } else if (isBlackview() || isDuoQin() || isFakeP40() || isUlefone() || isMicromax() || isAplsMicromax() ||
            isLenovo() || isAcer() || isQMobile() || isZte() || isCoolPad() || isTct() || isSageReal() || isTecno() ||
            isCompal() || isMicromaxDevice() || isSamsungGTN7100() || isSamsungSerrano() || isEnspert() || isBlu() ||
            isPrestigio() || isBluAlps() || isPanasonic() || isNokiaBrand() && !isNokiaManufacturer()
        ) result += getAccountInfoWithMeta(context, localPhoneAccount, true)
        else if (isAlps()) result += getAccountInfoWithMeta(context, phoneAccountLocal, true)
        else if (isAsus()) result += getAccountInfoWithMeta(context, asusPhone, true)
        else if (isJolla()) result += getAccountInfoWithMeta(context, jollaPhone, true)
        else if (isLGE()) result += getAccountInfoWithMeta(context, LGEPhone, true)
        else if (isSmartUltra6()) result += getAccountInfoWithMeta(context, smartUltraPhone, true)
        else if (isMotorolaXT311()) result += getAccountInfoWithMeta(context, motorolaXT311, true)
        else if (isXiaomi()) {
            // accounts holds the raw accounts already processed, so a raw account of
            // xiaomiAccountType means the device's own store is present and no default is added.
            val xiaomiAccount = accounts.firstOrNull { it.type == xiaomiAccountType }
            if (xiaomiAccount == null) result += getAccountInfoWithMeta(
                context,
                xiaomiPhoneDefault,
                true
            )
        } else if (isOnePlus() ||
            isNokiaManufacturer() ||
            isPhicomm() ||
            isWiko() ||
            isSmartPrime6() ||
            isLyf() ||
            isSmartV8() ||
            isNewBlackBerry()
        ) result += getAccountInfoWithMeta(context, localPhone, true)
        else if (isHtc()) {
            // This branch adds two entries: htcPhone as uploadable and htcSim as not uploadable,
            // both regardless of their contact counts.
            result += getAccountInfoWithMeta(
                context,
                htcPhone,
                true
            )
            result += getAccountInfoWithMeta(context, htcSim, false)
        }
        else if (isSmartN9Lite()) result += getAccountInfoWithMeta(
            context,
            localPhoneAccount,
            true
        )
        else if (isSonyLineageOS() || isGoogleLineageOS()) result += getAccountInfoWithMeta(
            context,
            lineageOSPhone,
            true
        )
        else if (isSony() || isSonyC6903()) result += getAccountInfoWithMeta(
            context,
            sonyPhone,
            true
        )
        else {
            // Fallback for any device not matched above: phoneSim is queried and kept only when it
            // holds at least one contact, so the result may be empty.
            val phoneSimAccInfo = getAccountInfoWithMeta(context, phoneSim, true)
            if (phoneSimAccInfo.itemsCount > 0) result += phoneSimAccInfo
        }
        return result
    }

    /**
     * Reads one row per non-deleted raw contact and reduces the rows to distinct (name, type)
     * pairs in first-seen order; a null cursor yields an empty array. Example: three raw contacts
     * of one account and one of another give two entries.
     */
    private fun getRawAccounts(resolver: ContentResolver): Array<AccountInfo> {
        resolver.query(
            ContactsContract.RawContacts.CONTENT_URI,
            arrayOf(
                ContactsContract.RawContacts.ACCOUNT_TYPE,
                ContactsContract.RawContacts.ACCOUNT_NAME
            ),
            "deleted=? ",
            arrayOf("0"),
            null
        ).use { cursor ->
            val rawAccounts = arrayListOf<AccountInfo>()
            cursor?.let {
                val accountNameIdx = it.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_NAME)
                val accountTypeIdx = it.getColumnIndex(ContactsContract.RawContacts.ACCOUNT_TYPE)
                while (it.moveToNext()) {
                    rawAccounts.add(
                        AccountInfo(
                            it.getString(accountNameIdx),
                            it.getString(accountTypeIdx)
                        )
                    )
                }
            }
            // Returning from inside use still closes the cursor.
            return rawAccounts.distinctBy { Pair(it.name, it.type) }.toTypedArray()
        }
    }

    /**
     * Checks whether the activity that handles inserting a contact is one of the two listed editor
     * classes, in a package that also has an activity whose name starts with com.sec.
     */
    private fun hasHardcodedSamsung(
        context: Context
    ): Boolean {
        val newContact = Intent(Intent.ACTION_INSERT)
        newContact.type = ContactsContract.Contacts.CONTENT_TYPE
        val pm = context.packageManager
        // the last resolved activity decides the result
        var result = false
        for (resolveInfo in pm.queryIntentActivities(
            newContact,
            PackageManager.MATCH_DEFAULT_ONLY
        )) {
            // This is a prefix match, so activity names that extend these class names also count.
            val res = (resolveInfo.activityInfo.name.startsWith(
                "com.android.contacts.ui.EditContactActivity"
            ) || resolveInfo.activityInfo.name.startsWith(
                "com.android.contacts.activities.ContactEditorActivity"
            ))
            result = if (res) {
                pm.getPackageInfo(
                    resolveInfo.activityInfo.packageName,
                    PackageManager.GET_ACTIVITIES
                ).let {
                    // activities is null when the package declares none; == true turns that into
                    // false.
                    it.activities?.any {
                        it.name.startsWith(
                            "com.sec."
                        )
                    } == true
                }
            } else false
        }
        return result
    }

    /**
     * Runs deleteRemovedAccountFromAccountList on an AsyncTask background thread and returns at
     * once, with no result or completion callback; the task builds its own Preferences from the
     * same context.
     */
    fun actualizeAccountList(context: Context) {
        val actualizeAccountListTask = object : AsyncTask<Void, Void, Unit>() {
            override fun doInBackground(vararg params: Void?) {
                deleteRemovedAccountFromAccountList(context, Preferences(context))
            }
        }
        actualizeAccountListTask.execute()
    }

    /**
     * Pseudo-account for SMS: name SMS, type sms, the message count as item count, and uploadable.
     * Any exception while counting yields null, and saveAccountsFromList then leaves it out.
     */
    fun createSmsAccount(context: Context): LabelledAccountInfoWithMeta? {
        return try {
            val smsCount = SmsTools.getAllSmsCount(context)
            LabelledAccountInfoWithMeta(
                "SMS", "sms", smsCount, true, context.getString(
                    R.string.sync_sms_label
                )
            )
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Same shape as createSmsAccount, with name and type phonecalls and the call log count; any
     * exception yields null.
     */
    fun createCallLogAccount(context: Context): LabelledAccountInfoWithMeta? {
        return try {
            val callsCount = CallLogTools.getAllCallsCount(context)
            LabelledAccountInfoWithMeta(
                "phonecalls", "phonecalls", callsCount, true, context.getString(
                    R.string.tile_calls
                )
            )
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Sums the folder counts across every enabled media type; with none enabled the loop is
     * skipped and the account carries 0 items. Any exception yields null.
     */
    fun createMediaAccount(context: Context, prefs: Preferences): LabelledAccountInfoWithMeta? {
        try {
            var sumCount = 0
            val enabledMediaTypes = MediaTools.getEnabledMediaTypes(prefs)
            for (mediaType in enabledMediaTypes) {
                sumCount += MediaTools.getMediaFilesCountByFolders(context, prefs, mediaType)
            }
            return LabelledAccountInfoWithMeta(
                "media",
                "media",
                sumCount,
                true,
                context.getString(R.string.mediaSync_media_label)
            )
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * A saved entry counts as removed when no current account has the same name and type. Only the
     * sms, media and phonecalls entries are exempt. An empty current list marks nothing as removed, so the
     * saved list is written back unchanged.
     */
    fun deleteRemovedAccountFromAccountList(context: Context, prefs: Preferences) {
        // Read before the lists are compared, so the default can be cleared if its account is
        // among those removed.
        val accountFromPreferences = prefs.defaultAccountInfoWithMeta
        val labelledAccountList = prefs.labelledAccountList
        // This queries the contacts provider and PackageManager; actualizeAccountList calls this
        // method on a background thread.
        val labelledAccountListUpdatedArray = getAccounts(
            context
        )
        val labelledAccountListSizeDiff = ArrayList<LabelledAccountInfoWithMeta>()
        try {
            if (!labelledAccountList.isNullOrEmpty()) {
                // Example: saved [A, sms, B] with current [A] gives the removal list [B]; A is
                // still present and sms is exempt.
                labelledAccountList.forEach { labelledAccountListOption ->
                    if (labelledAccountListUpdatedArray.isNullOrEmpty() ||
                        labelledAccountListUpdatedArray.any { labelledAccountListUpdatedArrayOption ->
                            labelledAccountListUpdatedArrayOption.name == labelledAccountListOption.name &&
                                    labelledAccountListUpdatedArrayOption.type == labelledAccountListOption.type
                        }
                    ) return@forEach
                    if (labelledAccountListOption.type != "sms" &&
                        labelledAccountListOption.type != "media" &&
                        labelledAccountListOption.type != "phonecalls"
                    ) labelledAccountListSizeDiff.add(labelledAccountListOption)
                }
            }
            if (!labelledAccountListSizeDiff.isNullOrEmpty()) {
                // Clears the default account when it matches a removed entry by name and type.
                labelledAccountListSizeDiff.forEach { labelledAccountListSizeDiff ->
                    if (accountFromPreferences != null &&
                        accountFromPreferences.name == labelledAccountListSizeDiff.name &&
                        accountFromPreferences.type == labelledAccountListSizeDiff.type
                    ) prefs.removeDefaultAccount()
                }
            }
            // The removal list holds the same objects taken from labelledAccountList, so contains
            // finds them. The list is written back even when nothing was removed.
            if (labelledAccountList != null) {
                val updatedArrayList = ArrayList<LabelledAccountInfoWithMeta>()
                for (item in labelledAccountList) {
                    if (!labelledAccountListSizeDiff.contains(item)) updatedArrayList.add(item)
                }
                prefs.putAccountList(
                    GsonTools.createJsonFromSimplyData(updatedArrayList)
                )
            }
        } catch (npe: NullPointerException) {
            // A NullPointerException anywhere above ends the method quietly; if it happens before
            // putAccountList, the saved list stays as it was.
            return
        }
    }

    /**
     * Drops the sms, media and phonecalls pseudo-accounts and keeps the order of the rest; null
     * input gives null, and an empty list gives an empty array.
     */
    fun filterAccounts(accountList: ArrayList<AccountInfoWithMeta>?): Array<AccountInfoWithMeta>? {
        if (accountList != null) {
            var accounts = arrayOf<AccountInfoWithMeta>()
            accountList.forEach { account ->
                if (account.type != "sms" && account.type != "media" && account.type != "phonecalls")
                    accounts += account
            }
            return accounts
        }
        return null
    }

    /**
     * The item count is what Tools.Query.getCount returns for a cursor over the account's raw
     * contacts, queried with only the _ID and VERSION columns. Every call runs a new provider
     * query, including each call made from getAccountsInfoWithMeta and getHardCodedAccounts.
     */
    fun getAccountInfoWithMeta(
        context: Context,
        account: AccountInfo,
        supportsUploading: Boolean
    ): AccountInfoWithMeta {
        val contentResolver = context.contentResolver
        val accountCursor = ContactsTools.queryContacts(
            contentResolver,
            account,
            listOf<String>(ContactsContract.RawContacts._ID, ContactsContract.RawContacts.VERSION)
                .toTypedArray()
        )
        return AccountInfoWithMeta(
            account.name,
            account.type,
            Tools.Query.getCount(accountCursor),
            supportsUploading
        )
    }

    /**
     * Converts a stored labelled list back to AccountInfoWithMeta and drops the labels. A null
     * json gives null, and parsedJson!! throws when GsonTools returns null.
     */
    fun getAccountList(json: String?): ArrayList<AccountInfoWithMeta>? {
        if (json == null) return null// not found
        val parsedJson = GsonTools.parseJsonAccountList(json)
        val accountList = ArrayList<AccountInfoWithMeta>()
        parsedJson!!.forEach { accountInfo: LabelledAccountInfoWithMeta ->
            accountList.add(
                AccountInfoWithMeta(
                    accountInfo.name, accountInfo.type, accountInfo.itemsCount,
                    accountInfo.supportsUploading
                )
            )
        }
        return accountList
    }

    /**
     * Finds the AccountManager authenticator registered for accountType and returns its package
     * name and small icon id. No matching authenticator, or any exception, gives null, and
     * getIconsToAccounts then falls back to built-in icons.
     */
    fun getAccountSmallIconResId(
        context: Context,
        accountType: String
    ): ResourceId? {
        try {
            val lamAccountType = AccountManager.get(context)
                .authenticatorTypes.firstOrNull {
                    it.type == accountType
                }
            return if (lamAccountType != null) {
                ResourceId(lamAccountType.packageName, lamAccountType.smallIconId)
            } else null
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Null when Preferences has no saved labelled list; otherwise the JSON of the
     * getIconsToAccounts result.
     */
    fun getAccountsWithIconsJson(context: Context, prefs: Preferences): String? {
        val idsToAccounts = getIconsToAccounts(context, prefs)
        if (idsToAccounts == null) return null
        else {
            return GsonTools.createJsonFromSimplyData(idsToAccounts)
        }
    }

    fun getFriendlyAccountName(account: AccountInfo): String? {
        try {
            // For accounts of xiaomiAccountType the name is compared as null, so any such account
            // matches the xiaomiPhone key whatever its real name. Other accounts need the exact
            // pair: ("null", "null") finds phoneContacts and gets "Phone", while ("Phone",
            // "com.example") finds nothing and gives null.
            val candidates = knownAccounts.filter {
                it.key.name == (if (account.type != xiaomiAccountType)
                        account.name else null) && it.key.type ==
                    account
                        .type
            }
            return candidates.values.firstOrNull()
        } catch (e: Exception) {
            return null
        }
    }

    /**
     * Builds one icon entry per saved account, in the same order. The !! on name and type hold for
     * entries built by getLabelledAccountInfoWithMeta, which stores "null" strings instead of
     * nulls.
     */
    fun getIconsToAccounts(
        context: Context,
        prefs: Preferences
    ): ArrayList<LabelledAccountInfoWithIcon>? {
        val accountList = prefs.labelledAccountList
        val listIconsToAccounts = ArrayList<LabelledAccountInfoWithIcon>()
        if (accountList == null) return null // not found
        // Get every 'ResourceId' from LabelledAccountInfoWithMeta
        accountList.forEach { account: LabelledAccountInfoWithMeta ->
            val acTypeRes: ResourceId? = getAccountSmallIconResId(
                context,
                account.type!!
            )
            val resourceUrl =
                if (acTypeRes != null) {
                    // If getAccountSmallIcon return id from non-android resources add this package name and id to URL
                    String.format(
                        "content://resources/%s/%d",
                        acTypeRes.authority,
                        acTypeRes.id
                    )
                } else {
                    // no icon found: built-in icons for SMS and media accounts,
                    // a default icon for all others
                    if (account.type == "sms")
                        String.format(
                            "content://resources/android/%d",
                            android.R.drawable.sym_action_email
                        )
                    else if (account.type == "media")
                        String.format(
                            "content://resources/android/%d",
                            android.R.drawable.ic_menu_camera
                        )
                    else
                        "android.resource://com.pellera.android/drawable/ic_menu_allfriends"
                }
            listIconsToAccounts.add(
                LabelledAccountInfoWithIcon(
                    account.name!!,
                    account.type!!,
                    account.itemsCount,
                    account.supportsUploading,
                    account.label,
                    resourceUrl
                )
            )
        }
        return listIconsToAccounts
    }

    /**
     * A null name or type becomes the string "null". The label is the friendly name looked up with
     * the original fields, else the raw name, else "Phone". Example: (null, "com.example") gets
     * name "null" and label "Phone"; ("work", "com.example") gets label "work".
     */
    fun getLabelledAccountInfoWithMeta(account: AccountInfoWithMeta): LabelledAccountInfoWithMeta {
        return (LabelledAccountInfoWithMeta(
            account.name ?: "null", account.type ?: "null",
            account.itemsCount, account.supportsUploading,
            getFriendlyAccountName(
                account
            ) ?: (account.name
                ?: "Phone")
        ))
    }

    /**
     * Parses the JSON list stored as detectedRawAccountListString; null when nothing is stored.
     */
    fun getSavedRawAccounts(context: Context): Array<AccountInfo>? {
        val pr = Preferences(context)
        val savedRawAccountListInJson = pr.detectedRawAccountListString
        if (savedRawAccountListInJson != null) {
            return GsonTools.getRawAccountsFromJson(savedRawAccountListInJson)
        }
        return null
    }

    fun getSortedAccounts(
        context: Context,
        group: Boolean
    ): List<LabelledAccountInfoWithMeta> {
        // Splits the current accounts into uploadable and non-uploadable parts, each sorted
        // ascending by itemsCount with a stable sort. group true returns the non-uploadable part,
        // false the uploadable part. Example: counts 5 (uploadable), 2 (not), 1 (uploadable) with
        // group false give [1, 5].
        val sortedArray = getAccounts(context)

        // create filtered or non-filtered collection in dependence of 'group' variable
        val removed = sortedArray.filter { !it.supportsUploading }.toMutableList()
        for (remove in removed) {
            sortedArray.remove(remove)
        }
        val byCount = Comparator<LabelledAccountInfoWithMeta> { first, second ->
            first.itemsCount.compareTo(second.itemsCount)
        }
        sortedArray.sortWith(byCount)
        removed.sortWith(byCount)
        val accounts = if (group) removed else sortedArray

        return accounts
    }

    /**
     * Returns one entry per service that answers the sync adapter intent, in PackageManager order.
     * The entry is null when the package's resources, its meta-data, the XML resource id or the
     * XML file is missing, and each such case is logged with the package name.
     */
    fun getSyncAdapterInfoBase(
        context: Context
    ): List<SyncAdapterInfo?> {
        val TAG_IN_APK = "android.content.SyncAdapter"

        val NS_ANDROID = "http://schemas.android.com/apk/res/android"

        val pm = context.packageManager

        // GET_META_DATA is required for serviceInfo.metaData below to be filled in.
        return pm.queryIntentServices(Intent(TAG_IN_APK), PackageManager.GET_META_DATA).map { ri ->
            val packageName = ri.serviceInfo.packageName
            // stays null when the package has no readable sync adapter description
            var info: SyncAdapterInfo? = null
            var res: Resources? = null

            try {
                res = pm.getResourcesForApplication(packageName)
            } catch (e: PackageManager.NameNotFoundException) {
                Log.w(Tools.LOG_TAG, String.format("getResourcesForApplication(%s)", packageName), e)
            }

            if (res == null) {
                Log.w(Tools.LOG_TAG, String.format("%s - no resources", packageName))
            } else {
                val metaData = ri.serviceInfo.metaData

                if (metaData == null) {
                    Log.w(Tools.LOG_TAG, String.format("%s - no metadata", packageName))
                } else {
                    // getInt returns 0 when the key is absent, and the next check treats 0 as
                    // missing.
                    val resourceId = metaData.getInt(TAG_IN_APK)

                    if (resourceId == 0) {
                        Log.w(Tools.LOG_TAG, String.format("%s resourceId = 0", packageName))
                    } else {
                        var xmlResource: XmlResourceParser? = null

                        try {
                            xmlResource = res.getXml(resourceId)
                        } catch (e: Resources.NotFoundException) {
                            Log.w(
                                Tools.LOG_TAG,
                                String.format("%s resourceId = %s - not found", packageName, resourceId),
                                e
                            )
                        }

                        if (xmlResource == null) {
                            Log.w(Tools.LOG_TAG, String.format("%s xmlResource - not XmlResourceParser", packageName))
                        } else {
                            // the last start tag of the document wins
                            var eventType = xmlResource.eventType
                            while (eventType != XmlPullParser.END_DOCUMENT) {
                                if (eventType == XmlPullParser.START_TAG) {
                                    val accountType =
                                        xmlResource.getAttributeValue(NS_ANDROID, "accountType")
                                    val contentAuthority =
                                        xmlResource.getAttributeValue(NS_ANDROID, "contentAuthority")
                                    // A missing supportsUploading attribute counts as true.
                                    // Example: an adapter that declares accountType com.example
                                    // and the contacts authority without this attribute is
                                    // uploadable in getAccountTypes.
                                    val supportsUploading = xmlResource.getAttributeBooleanValue(
                                        NS_ANDROID,
                                        "supportsUploading",
                                        true
                                    )
                                    info = SyncAdapterInfo(
                                        accountType,
                                        contentAuthority,
                                        packageName,
                                        supportsUploading
                                    )
                                }
                                eventType = xmlResource.next()
                            }

                            xmlResource.close()
                        }
                    }
                }
            }
            // Last expression of the map lambda: the entry for this service.
            info
        }
    }

    /**
     * Device predicates compare android.os.Build strings after lowercase(), which uses the root
     * locale, so letter case in the build values does not matter unless a check says otherwise.
     */
    fun isAcer() = Build.MANUFACTURER.lowercase() == "acer" && Build.BRAND.lowercase() == "acer"

    fun isAlps() = Build.MANUFACTURER.lowercase() == "alps"

    fun isAplsMicromax() =
        Build.MANUFACTURER.lowercase() == "alps" && Build.BRAND.lowercase() == "micromax"

    fun isAsus() = Build.MANUFACTURER.lowercase() == "asus" && Build.BRAND.lowercase() == "asus"

    /**
     * Case-sensitive comparison, unlike most checks here.
     */
    fun isBlackBerry() = Build.MANUFACTURER == "RIM" && Build.PRODUCT == "BlackBerry"

    fun isBlackview() =
        Build.MANUFACTURER.lowercase() == "blackview" && Build.BRAND.lowercase() == "blackview"

    fun isBlu() = Build.MANUFACTURER.lowercase() == "blu" && Build.BRAND.lowercase() == "blu"

    fun isBluAlps() =
        Build.MANUFACTURER.lowercase() == "blu" && Build.BRAND.lowercase() == "alps"

    fun isCompal() =
        Build.MANUFACTURER.lowercase() == "compal" && Build.BRAND.lowercase() == "cat"

    fun isCoolPad() =
        Build.MANUFACTURER.lowercase() == "coolpad" && Build.BRAND.lowercase() == "coolpad"

    fun isDuoQin() =
        Build.MANUFACTURER.lowercase() == "duoqin" && Build.BRAND.lowercase() == "qin"

    fun isEnspert() =
        Build.MANUFACTURER.lowercase() == "enspert" && Build.BRAND.lowercase() == "wiko"

    fun isFakeP40() =
        Build.MANUFACTURER.lowercase() == "p40 pro" && Build.BRAND.lowercase() == "p40 pro" && Build.MODEL.lowercase() == "p40 pro"


    fun isGoogleLineageOS() =
        Build.MANUFACTURER.lowercase() == "google" && Build.BRAND.lowercase() == "google" &&
                Build.PRODUCT.lowercase() == "sunfish"

    fun isHonor() =
        Build.MANUFACTURER.lowercase() == "huawei" && Build.BRAND.lowercase() == "honor"

    fun isHtc() = Build.MANUFACTURER.lowercase() == "htc"

    fun isHuawei() =
        Build.MANUFACTURER.lowercase() == "huawei" && Build.BRAND.lowercase() == "huawei"

    fun isJolla() = Build.BRAND.lowercase() == "jolla" && Build.MODEL.lowercase() == "jolla"

    fun isLGE() =
        Build.MANUFACTURER.lowercase() == "lge" && Build.BRAND.lowercase() == "lge"

    fun isLenovo() =
        Build.MANUFACTURER.lowercase() == "lenovo" && Build.BRAND.lowercase() == "lenovo"

    /**
     * Either field is enough here, unlike the checks that need both.
     */
    fun isLyf() =
        Build.MANUFACTURER.lowercase() == "lyf" || Build.BRAND.lowercase() == "lyf"

    fun isMicromax() =
        Build.MANUFACTURER.lowercase() == "micromax" && Build.BRAND.lowercase() == "micromax"

    fun isMicromaxDevice() =
        Build.MANUFACTURER.lowercase() == "micromax" && Build.BRAND.lowercase() == "device"

    /**
     * Case-sensitive on both fields.
     */
    fun isMotorolaXT311() =
        Build.MANUFACTURER == "Motorola" && Build.MODEL == "XT311"

    fun isNewBlackBerry() =
        Build.MANUFACTURER.lowercase() == "blackberry" && Build.BRAND.lowercase() == "blackberry"

    fun isNokiaBrand() = Build.BRAND.lowercase() == "nokia"

    /**
     * Requires both fields, so it implies isNokiaBrand(); getHardCodedAccounts branches on the
     * difference between the two.
     */
    fun isNokiaManufacturer() = Build.MANUFACTURER.lowercase() == "nokia" && isNokiaBrand()

    fun isOnePlus() = Build.MANUFACTURER.lowercase() == "oneplus" && Build.BRAND.lowercase() == "oneplus"

    fun isOppo() =
        Build.MANUFACTURER.lowercase() == "oppo" && Build.BRAND.lowercase() == "oppo" && Build.MODEL.lowercase() == "cph2343"

    fun isPanasonic() =
        Build.MANUFACTURER.lowercase() == "panasonic" && Build.BRAND.lowercase() == "panasonic"

    fun isPhicomm() =
        Build.MANUFACTURER.lowercase() == "phicomm" && Build.BRAND.lowercase() == "phicomm"

    fun isPhilco() =
        Build.MANUFACTURER.lowercase() == "philco" && Build.BRAND.lowercase() == "philco"

    fun isPrestigio() =
        Build.MANUFACTURER.lowercase() == "prestigio" && Build.BRAND.lowercase() == "prestigio"

    fun isQMobile() =
        Build.MANUFACTURER.lowercase() == "qmobile" && Build.BRAND.lowercase() == "qmobile"

    fun isRealme() = Build.MANUFACTURER.lowercase() == "realme" && Build.BRAND.lowercase() == "realme"

    fun isSageReal() =
        Build.MANUFACTURER.lowercase() == "sagereal" && Build.BRAND.lowercase() == "symphony"

    /**
     * Manufacturer only, so any brand passes.
     */
    fun isSamsung() =
        Build.MANUFACTURER.lowercase() == "samsung"

    /**
     * The manufacturer is compared case-sensitively; only the brand is lowercased.
     */
    fun isSamsungGTN7100() =
        Build.MANUFACTURER == "GT-N7100" && Build.BRAND.lowercase() == "samsung"

    fun isSamsungSerrano() =
        Build.MANUFACTURER.lowercase() == "samsung" && Build.BRAND.lowercase() == "samsung" &&
                Build.PRODUCT == "serrano3g"

    fun isSmartN9Lite() = Build.MANUFACTURER.lowercase() == "vodafone" && Build.BRAND.lowercase() == "vodafone" &&
                Build.PRODUCT.lowercase() == "smart_n9_lite"

    fun isSmartPrime6() = Build.MANUFACTURER.lowercase() == "vodafone" && Build.BRAND.lowercase() == "vodafone" &&
                Build.DEVICE.lowercase() == "vf-895n"

    fun isSmartUltra6() = Build.MANUFACTURER.lowercase() == "vodafone" && Build.BRAND.lowercase() == "vodafone" &&
                Build.PRODUCT.lowercase() == "p839v55"

    fun isSmartV8() = Build.MANUFACTURER.lowercase() == "vodafone" && Build.BRAND.lowercase() == "vodafone" &&
                Build.PRODUCT.lowercase() == "smart_v8"

    fun isSony() = Build.MANUFACTURER.lowercase() == "sony" && Build.BRAND.lowercase() == "sony"

    fun isSonyC6903() = Build.MANUFACTURER.lowercase() == "sony" && Build.MODEL.lowercase() == "c6903"

    fun isSonyLineageOS() =
        Build.MANUFACTURER.lowercase() == "sony" && Build.BRAND.lowercase() == "sony" &&
                Build.PRODUCT.lowercase() == "g8441"

    fun isTct() = Build.MANUFACTURER.lowercase() == "tct" && Build.BRAND.lowercase() == "tct"

    fun isTecno() = Build.MANUFACTURER.lowercase() == "tecno" && Build.BRAND.lowercase() == "tecno"

    fun isUlefone() =
        Build.MANUFACTURER.lowercase() == "ulefone" && Build.BRAND.lowercase() == "ulefone"

    fun isVivo() =
        Build.MANUFACTURER.lowercase() == "vivo" && Build.BRAND.lowercase() == "vivo"

    fun isWiko() = Build.MANUFACTURER.lowercase() == "wiko" && Build.BRAND.lowercase() == "wiko"

    fun isXiaomi() = Build.MANUFACTURER.lowercase() == "xiaomi" && Build.BRAND.lowercase() == "xiaomi"

    fun isZte() = Build.MANUFACTURER.lowercase() == "zte" && Build.BRAND.lowercase() == "zte"

    fun isZteAviva() =
        Build.MANUFACTURER.lowercase() == "zte" && Build.BRAND.lowercase() == "zte" &&
                Build.DEVICE.lowercase() == "aviva"

    fun isZteNice() =
        Build.MANUFACTURER.lowercase() == "zte" && Build.BRAND.lowercase() == "zte" &&
                Build.DEVICE.lowercase() == "nice"

    /**
     * Replaces the whole saved list with the JSON of accounts.
     */
    fun saveAccounts(prefs: Preferences, accounts: ArrayList<LabelledAccountInfoWithMeta>) {
        prefs.putAccountList(GsonTools.createJsonFromSimplyData(accounts))
    }

    fun saveAccountsFromList(
        context: Context,
        prefs: Preferences,
        firstAccountsView: ListView?,
        secondAccountsView: ExpandableListView?,
        accountsSpinner: Spinner?
    ): Boolean {
        val oldAccountListJson = prefs.accountListString
        // Runs first, so the spinner's default account is stored even when this method later
        // returns false; the spinner must not be null.
        if (!saveDefaultAccount(accountsSpinner!!, prefs)) return false
        val accountList = ArrayList<LabelledAccountInfoWithMeta>()
        // save accounts from ListView, selected by checkboxes
        var count = firstAccountsView?.childCount
        // no visible accounts: nothing is saved
        if (count == 0) return false
        // Child i is paired with adapter item i. When firstAccountsView is null, count is null and
        // the range is 0..-1, so the loop does nothing; three children give 0..2.
        for (index in 0..(count?.minus(1) ?: -1)) {
            // Each row must be a LinearLayout whose first child is the CheckBox, or the casts
            // throw.
            val childView = firstAccountsView?.getChildAt(index) as LinearLayout
            val toggle = childView.getChildAt(0) as CheckBox
            val account =
                firstAccountsView?.adapter?.getItem(index) as LabelledAccountInfoWithMeta
            if (toggle.isChecked) accountList.add(account)
        }
        // the same procedure for the expandable list, skipping its first row
        count = secondAccountsView?.childCount
        if (count == 0) return false
        // Starts at 1, so item 0 of the expandable list is never saved; a null view gives 1 until
        // 0, an empty range.
        for (index in 1 until (count ?: 0)) {
            val childView =
                secondAccountsView?.getChildAt(index) as LinearLayout
            val toggle = childView.getChildAt(0) as CheckBox
            val account =
                secondAccountsView?.adapter?.getItem(index) as LabelledAccountInfoWithMeta
            if (toggle.isChecked) accountList.add(account)
        }
        // save the old json, which will be compared with the new selection
        if (oldAccountListJson != null)
            // Stored before the new list replaces the current one, so the two can be compared
            // later.
            prefs.putLastAccountList(oldAccountListJson)
        // save also sms
        if (prefs.smsSyncChecked) {
            val smsAccount = createSmsAccount(context)
            if (smsAccount != null) {
                accountList.add(smsAccount)
                prefs.smsSyncEnabled = true
            }
        } else {
            AppTools.removeSmsPreferences(context)
            prefs.smsSyncEnabled = false
        }
        // The checked flag is reset after every save, so the next save adds SMS only if it is set
        // again.
        prefs.smsSyncChecked = false
        // Media is added whenever photo or video sync is on; there is no else branch that clears
        // media settings.
        if (prefs.photosSyncEnabled || prefs.videosSyncEnabled) {
            val mediaAccount = createMediaAccount(context, prefs)
            if (mediaAccount != null) {
                accountList.add(mediaAccount)
                saveMediaToSync(
                    prefs,
                    prefs.photosSyncEnabled,
                    prefs.videosSyncEnabled
                )
            }
        }
        // save also call log
        if (prefs.callLogSyncChecked) {
            val callLogAccount = createCallLogAccount(context)
            if (callLogAccount != null) {
                accountList.add(callLogAccount)
                prefs.callLogSyncEnabled = true
            }
        } else {
            AppTools.removeCallLogPreferences(context)
            prefs.callLogSyncEnabled = false
        }
        prefs.callLogSyncChecked = false
        // Written last, after all pseudo-accounts have been appended.
        saveAccounts(prefs, accountList)
        return true
    }

    fun saveDefaultAccount(accountSpinner: Spinner, prefs: Preferences): Boolean {
        // An empty adapter stores nothing and returns false. Otherwise the selected item is
        // stored; when nothing is selected, or the selected item is not an AccountInfoWithMeta and
        // the cast throws, item 0 is stored instead.
        if (accountSpinner.adapter.count != 0) {
            var selectedAccount: AccountInfoWithMeta?
            try {
                selectedAccount = accountSpinner.selectedItem as AccountInfoWithMeta?
                if (selectedAccount == null) selectedAccount =
                    accountSpinner.adapter.getItem(0) as AccountInfoWithMeta
            } catch (e: Exception) {
                selectedAccount = accountSpinner.adapter.getItem(0) as AccountInfoWithMeta
            }
            prefs.putDefaultAccount(selectedAccount)
            return true
        }
        return false
    }

    fun saveMediaToSync(prefs: Preferences, photos: Boolean, videos: Boolean) {
        // The !! requires a value to be stored already; that value is kept as previousMediaToSync
        // before it is overwritten.
        val mediaToSyncStr = prefs.mediaToSync!!
        // save current value
        prefs.previousMediaToSync = mediaToSyncStr
        // store the new value for the enabled media types
        prefs.mediaToSync =
            when {
                // Packs the two flags into one string: photos false with videos true gives "2",
                // and both true gives "3".
                !photos && !videos -> "0"
                photos && !videos -> "1"
                !photos && videos -> "2"
                else -> "3"
            }
    }
}
