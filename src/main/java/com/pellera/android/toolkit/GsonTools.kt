/*
 * Converts between JSON text or streams and the app's sync, account, media, device and contact
 * model types using Gson. Each public function on GsonTools builds a fresh GsonBuilder with one
 * hand-written adapter from the nested classes, so no Gson instance or other state is kept between
 * calls. Deserializers read JsonObject members by key. Required keys are read without checks and
 * throw when absent, while optional keys are tested for null first. Several adapters create their
 * own inner Gson to parse a nested object with another adapter. Some serializer and deserializer
 * pairs use the same key names, so what one writes the other can read back.
 */
package com.pellera.android.toolkit

import com.google.gson.Gson
import com.google.gson.GsonBuilder
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import com.google.gson.reflect.TypeToken
import com.google.gson.JsonSyntaxException
import com.pellera.android.app.AccountInfo
import com.pellera.android.app.AccountInfoWithMeta
import com.pellera.android.app.AppVersion
import com.pellera.android.app.AppVersionInfo
import com.pellera.android.app.Call
import com.pellera.android.app.CallModification
import com.pellera.android.app.ChangesInfo
import com.pellera.android.app.ChangesPreview
import com.pellera.android.app.Config
import com.pellera.android.app.ConfigValue
import com.pellera.android.app.Contact
import com.pellera.android.app.ContactModification
import com.pellera.android.app.FcmMessage
import com.pellera.android.app.FormApiError
import com.pellera.android.app.LabelledAccountInfoWithMeta
import com.pellera.android.app.Limits
import com.pellera.android.app.LoginResponse
import com.pellera.android.app.MediaFile
import com.pellera.android.app.MediaFileBytesSummary
import com.pellera.android.app.MediaFileMetadata
import com.pellera.android.app.MediaFileSyncSummary
import com.pellera.android.app.MediaFolder
import com.pellera.android.app.MediaGroup
import com.pellera.android.app.MediaInfo
import com.pellera.android.app.MediaInfoItem
import com.pellera.android.app.MediaPlan
import com.pellera.android.app.MediaPlanProduct
import com.pellera.android.app.Modification
import com.pellera.android.app.ModificationType
import com.pellera.android.app.ModificationsVersionsString
import com.pellera.android.app.OAuthValue
import com.pellera.android.app.PimType
import com.pellera.android.app.QrCode
import com.pellera.android.app.RegisterResponse
import com.pellera.android.app.RestCredentials
import com.pellera.android.app.RestDataOnServerInfo
import com.pellera.android.app.RestDeviceId
import com.pellera.android.app.RestFullServerDeviceInfo
import com.pellera.android.app.RestSyncInfo
import com.pellera.android.app.RestSyncResultAdvanced
import com.pellera.android.app.RestUserId
import com.pellera.android.app.ServerModificationsResponse
import com.pellera.android.app.Sms
import com.pellera.android.app.SmsModification
import com.pellera.android.app.SyncDataRequest
import com.pellera.android.app.SyncPostLuidsRequest
import com.pellera.android.app.SyncRawSummary
import com.pellera.android.app.SyncSummary
import com.pellera.android.app.TotalChangesInfo

import java.io.IOException
import java.io.InputStream
import java.io.InputStreamReader
import java.lang.reflect.Type
import java.util.ArrayList

object GsonTools {
    /**
     * Reads the "sync" object through ServerModificationsDeSerializer. Gson returns null for empty
     * input, and the !! turns that into a NullPointerException, so callers always get a response
     * or an exception.
     */
    fun deSerializeServerModifications(input: String): ServerModificationsResponse {
        return GsonBuilder().registerTypeAdapter(ServerModificationsResponse::class.java, ServerModificationsDeSerializer()).create().fromJson(input, ServerModificationsResponse::class.java)!!
    }

    /**
     * Empty input gives null. Otherwise RestSyncInfoDeSerializer reads sync.meta and meta.id.ident
     * without checks, so a body missing either one throws instead of returning null.
     */
    fun deSerializeSyncTicketResponse(input: String): RestSyncInfo? {
        return GsonBuilder().registerTypeAdapter(RestSyncInfo::class.java, RestSyncInfoDeSerializer()).create().fromJson(input, RestSyncInfo::class.java)
    }

    /**
     * LoginResponseDeSerializer treats both the "device" and "user" blocks as optional. A bare {}
     * therefore yields a LoginResponse with neither deviceId nor userId set, and empty input
     * yields null.
     */
    fun deSerializeLoginResponse(input: String): LoginResponse? {
        return GsonBuilder().registerTypeAdapter(LoginResponse::class.java, LoginResponseDeSerializer()).create().fromJson(input, LoginResponse::class.java)
    }

    /**
     * Only the "user" block is read. An object without it produces a RegisterResponse whose email,
     * code and username are never assigned.
     */
    fun deSerializeRegisterResponse(input: String): RegisterResponse {
        return GsonBuilder().registerTypeAdapter(RegisterResponse::class.java, RegisterResponseDeSerializer()).create().fromJson(input, RegisterResponse::class.java)
    }

    /**
     * The adapter is registered for String itself, so the top-level string requested here comes
     * from DeviceResponseDeSerializer and its device.id.ident path, not from Gson's built-in
     * string handling.
     */
    fun deSerializeDeviceResponse(input: String): String? {
        return GsonBuilder().registerTypeAdapter(String::class.java, DeviceResponseDeSerializer()).create().fromJson(input, String::class.java)
    }

    /**
     * ConfigDeserializer reads registration.captcha_required and oauth.google without null checks,
     * so both must be present. Empty input fails at the !! instead.
     */
    fun deSerializeConfigResponse(input: String): Config {
        return GsonBuilder().registerTypeAdapter(Config::class.java, ConfigDeserializer()).create().fromJson(input, Config::class.java)!!
    }

    /**
     * Keeps error.message plus the form field messages that FormApiErrorDeSerializer knows. Empty
     * input yields null.
     */
    fun parseErrorResponse(input: String): FormApiError? {
        return GsonBuilder().registerTypeAdapter(FormApiError::class.java, FormApiErrorDeSerializer()).create().fromJson(input, FormApiError::class.java)
    }

    /**
     * Null input returns null without parsing. The parsed groups come back sorted by name in
     * ascending order. For example, names "Work", "Camera", "Family" are returned as "Camera",
     * "Family", "Work".
     */
    fun deSerializeGroupList(s: String?): List<MediaGroup>? {
        if (s != null) {
            val groups = GsonBuilder().registerTypeAdapter(Array<MediaGroup>::class.java, MediaGroupSeqDeserializer()).create().fromJson(s, Array<MediaGroup>::class.java)
            if (groups != null) {
                return groups.sortedBy { it.name }.toList()
            }
        }
        return null
    }

    fun deSerializeFolderList(s: String?): List<MediaFolder>? {
        if (s != null) {
            // The anonymous TypeToken subclass captures the full generic type List<MediaFolder>.
            // The adapter is registered under exactly this Type, and fromJson must be given the
            // same Type for Gson to pick MediaFolderSeqDeserializer.
            val typeToken: Type = object : TypeToken<List<MediaFolder>>() {}.type
            val receivedFolders = GsonBuilder().registerTypeAdapter(typeToken, MediaFolderSeqDeserializer()).create().fromJson<MutableList<MediaFolder>>(s, typeToken)
            // Sorts the mutable list returned by the deserializer in place by folder name. A null
            // result, from empty input, skips sorting and is returned as null.
            receivedFolders?.sortBy { it.name }
            return receivedFolders
        }
        return null
    }

    /**
     * Each folder becomes an object with id, name, count and path. serializeNulls is not enabled,
     * so null id, name or path values are left out of the text, and MediaFolderSeqDeserializer
     * maps those absent keys back to null.
     */
    fun serializeFolderList(input: List<MediaFolder>): String {
        val typeToken: Type = object : TypeToken<List<MediaFolder>>() {}.type
        return GsonBuilder().registerTypeAdapter(typeToken, MediaFolderSeqSerializer()).create().toJson(input, typeToken)!!
    }

    /**
     * A null array is written as the JSON literal null without calling MediaGroupSeqSerializer.
     * Otherwise every group is written with the five keys that MediaGroupSeqDeserializer reads
     * back.
     */
    fun serializeGroupList(groups: Array<MediaGroup>?): String {
        return GsonBuilder().registerTypeAdapter(Array<MediaGroup>::class.java, MediaGroupSeqSerializer()).create().toJson(groups, Array<MediaGroup>::class.java)!!
    }

    /**
     * Each map entry becomes an {"old": key, "new": value} object in the map's iteration order.
     * For example {a=b} is written as [{"old":"a","new":"b"}].
     */
    fun serializeRemapData(input: Map<String, String>): String {
        val typeToken = object : TypeToken<Map<String, String>>() {}.type
        return GsonBuilder().registerTypeAdapter(typeToken, RemapDataSerializer()).create().toJson(input, typeToken)!!
    }

    /**
     * serializeNulls makes null values written by SyncDataRequestSerializer appear as explicit
     * JSON nulls instead of being dropped. Examples are a missing luid or an absent contact name
     * part.
     */
    fun serializeSyncDataRequest(request: SyncDataRequest): String {
        return GsonBuilder().registerTypeAdapter(SyncDataRequest::class.java, SyncDataRequestSerializer()).serializeNulls().create().toJson(request, SyncDataRequest::class.java)!!
    }

    /**
     * serializeNulls keeps a null luid returned by getLUID as an explicit "luid": null in each map
     * entry.
     */
    fun serializeSyncPostLuidsRequest(request: SyncPostLuidsRequest): String {
        return GsonBuilder().registerTypeAdapter(SyncPostLuidsRequest::class.java, SyncPostLuidsRequestSerializer()).serializeNulls().create().toJson(request, SyncPostLuidsRequest::class.java)!!
    }

    fun serializeTotalChangesInfo(info: TotalChangesInfo?): String {
        val type = object : TypeToken<List<TotalChangesInfo?>?>() {}.type
        return GsonBuilder().registerTypeAdapter(type, ChangesInfoSerializer()).create().toJson(info, type)
    }

    /**
     * Uses the same adapter as deSerializeGroupList but keeps the server's order and returns the
     * raw array without sorting.
     */
    fun parseGroupList(input: String): Array<MediaGroup> {
        return GsonBuilder().registerTypeAdapter(Array<MediaGroup>::class.java, MediaGroupSeqDeserializer()).create().fromJson(input, Array<MediaGroup>::class.java)
    }

    @Throws(IOException::class)
    fun parseMediaList(input: InputStream): List<MediaFile> {
        val typeToken: Type = object : TypeToken<List<MediaFile>>() {}.type
        val gson = GsonBuilder().registerTypeAdapter(typeToken, MediaFileSeqDeserializer()).create()
        // If any entry's "created" date cannot be parsed, MediaFileSeqDeserializer returns null
        // for the whole list. The !! below then throws, so one bad entry fails the entire call.
        val receivedFiles = InputStreamReader(input).use { gson.fromJson<List<MediaFile>>(it, typeToken) }
        return receivedFiles!!
    }

    @Throws(IOException::class)
    fun parseChunkList(input: InputStream): Array<String> {
        val gson = GsonBuilder().registerTypeAdapter(Array<String>::class.java, MediaFileChunksSeqDeserializer()).create()
        val receivedChunkList = InputStreamReader(input).use { gson.fromJson(it, Array<String>::class.java) }
        return receivedChunkList!!
    }

    /**
     * TotalChangesInfoDeserializer needs a "server" object and a non-null "client" preview. Each
     * preview must carry all five counters.
     */
    fun parseTotalChangesInfo(input: String): TotalChangesInfo {
        return GsonBuilder().registerTypeAdapter(TotalChangesInfo::class.java, TotalChangesInfoDeserializer()).create().fromJson(input, TotalChangesInfo::class.java)
    }

    /**
     * An IllegalStateException or JsonSyntaxException during parsing is turned into a null result.
     * Any other exception, such as the NullPointerException from a missing required key, reaches
     * the caller.
     */
    fun parseJsonModificationVersionsInfo(responseString: String): Array<ModificationsVersionsString>? {
        val gson = GsonBuilder().registerTypeAdapter(Array<ModificationsVersionsString>::class.java, ModificationsVersionsStringSeqDeserializer()).create()
        try {
            return gson.fromJson(responseString, Array<ModificationsVersionsString>::class.java)
        } catch (ex: IllegalStateException) {
            return null
        } catch (ex: JsonSyntaxException) {
            return null
        }
    }

    /**
     * Any exception yields null instead of a list. This covers missing keys, a non-array root, and
     * empty input, where the !! fails. A valid empty array gives an empty ArrayList.
     */
    fun parseJsonAccountList(responseString: String): ArrayList<LabelledAccountInfoWithMeta>? {
        val gson = GsonBuilder().registerTypeAdapter(Array<LabelledAccountInfoWithMeta>::class.java, LabelledAccountInfoWithMetaArrayListDeserializer()).create()
        try {
            val props = gson.fromJson(responseString, Array<LabelledAccountInfoWithMeta>::class.java)
            val result = ArrayList<LabelledAccountInfoWithMeta>()
            // Copies the parsed array element by element into a new ArrayList, keeping the
            // server's order.
            for (prop in props!!) result.add(prop)
            return result
        } catch (ex: Exception) {
            return null
        }
    }

    /**
     * MetadataDeserializer requires both "collection" and "uri" strings, and empty input fails at
     * the !!.
     */
    fun parseMetadata(input: String): MediaFileMetadata {
        return GsonBuilder().registerTypeAdapter(MediaFileMetadata::class.java, MetadataDeserializer()).create().fromJson(input, MediaFileMetadata::class.java)!!
    }

    /**
     * Every level of the info.changesOnServer path is optional. Missing sections leave the
     * matching ChangesInfo field at its initial value.
     */
    fun parseServeChangesPreview(input: String): ChangesInfo {
        return GsonBuilder().registerTypeAdapter(ChangesInfo::class.java, ServerChangesInfoDeserializer()).create().fromJson(input, ChangesInfo::class.java)
    }

    /**
     * "info" and info.dataOnServer are required. All other device fields are optional and keep
     * their defaults when absent.
     */
    fun parseRestServeDeviceInfo(input: String): RestFullServerDeviceInfo {
        return GsonBuilder().registerTypeAdapter(RestFullServerDeviceInfo::class.java, RestFullServerDeviceInfoDeserializer()).create().fromJson(input, RestFullServerDeviceInfo::class.java)
    }

    /**
     * Gson returns null for a null or empty string, so callers get null when no limits text is
     * available. Individual missing limits become -1.
     */
    fun getUserLimitsFromJson(s: String?): Limits? {
        return GsonBuilder().registerTypeAdapter(Limits::class.java, LimitsDeserializer()).create().fromJson(s, Limits::class.java)
    }

    @Throws(IOException::class)
    fun parseMediaPlan(input: InputStream): MediaPlan {
        val gson = GsonBuilder().registerTypeAdapter(MediaPlan::class.java, MediaPlanDeserializer()).create()
        val receivedMediaPlan = InputStreamReader(input).use { gson.fromJson(it, MediaPlan::class.java) }
        return receivedMediaPlan!!
    }

    @Throws(IOException::class)
    fun parseQrCodeResponse(input: InputStream): QrCode {
        val gson = GsonBuilder().registerTypeAdapter(QrCode::class.java, QrCodeDeserializer()).create()
        val receivedQrCode = InputStreamReader(input).use { gson.fromJson(it, QrCode::class.java) }
        return receivedQrCode!!
    }

    /**
     * Expects a top-level array whose items each carry "name" and "type" strings. Empty input
     * yields null.
     */
    fun getRawAccountsFromJson(json: String): Array<AccountInfo>? {
        return GsonBuilder().registerTypeAdapter(Array<AccountInfo>::class.java, AccountInfoArrayDeserializer()).create().fromJson(json, Array<AccountInfo>::class.java)
    }

    @Throws(IOException::class)
    fun getAppVersionInfoFromStream(input: InputStream): AppVersionInfo {
        val gson = GsonBuilder().registerTypeAdapter(AppVersionInfo::class.java, AppVersionInfoDeserializer()).create()
        val json = InputStreamReader(input).use { gson.fromJson(it, AppVersionInfo::class.java) }
        return json!!
    }

    /**
     * Reads the format written by createJsonFromSyncResult. That serializer writes every refusal
     * counter this reader requires, so a result written there can be read back here.
     */
    fun getSyncResultFromJson(json: String): RestSyncResultAdvanced {
        val gson = GsonBuilder().registerTypeAdapter(RestSyncResultAdvanced::class.java, SyncResultDeserializer()).create()
        return gson.fromJson(json, RestSyncResultAdvanced::class.java)!!
    }

    /**
     * Reads the nested contact format: a name object, organization units, photo.data_b64 and item
     * arrays. Sections that fail to parse keep the Contact defaults instead of failing the call.
     */
    fun getContactFromJson(json: String): Contact {
        val gson = GsonBuilder().registerTypeAdapter(Contact::class.java, ContactDeserializer()).create()
        return gson.fromJson(json, Contact::class.java)!!
    }

    /**
     * Uses Gson's default handling for Any. Objects become maps, arrays become lists, and every
     * number becomes a Double, so "3" comes back as 3.0. Empty input fails at the !!.
     */
    fun getDataFromJson(json: String): Any {
        val adapter = GsonBuilder().create()
        return adapter.fromJson(json, Any::class.java)!!
    }

    /**
     * Plain reflective Gson with no custom adapter, so FcmMessage's field names must match the
     * JSON keys.
     */
    fun getFcmMessageFromJson(json: String): FcmMessage {
        val adapter = Gson()
        return adapter.fromJson(json, FcmMessage::class.java)!!
    }

    /**
     * Reflective serialization of any object with default settings, so null fields are omitted
     * from the text.
     */
    fun createJsonFromSimplyData(data: Any): String {
        return Gson().toJson(data)!!
    }

    /**
     * SyncResultSerializer is registered with registerTypeAdapter, so it applies to the exact
     * RestSyncResultAdvanced class only. The contact, limits and media info writers below use
     * hierarchy adapters instead.
     */
    fun createJsonFromSyncResult(input: RestSyncResultAdvanced): String {
        val gsonBuilder = GsonBuilder()
        val gson = gsonBuilder.registerTypeAdapter(RestSyncResultAdvanced::class.java, SyncResultSerializer()).create()
        return gson.toJson(input, RestSyncResultAdvanced::class.java)!!
    }

    /**
     * registerTypeHierarchyAdapter makes ContactSerializer apply to subclasses of Contact as well.
     * The text uses flat keys such as firstName, whereas ContactDeserializer reads names from a
     * nested name object.
     */
    fun createJsonFromContact(data: Contact): String {
        val gsonBuilder = GsonBuilder()
        val gson = gsonBuilder.registerTypeHierarchyAdapter(Contact::class.java, ContactSerializer()).create()
        return gson.toJson(data)!!
    }

    @Throws(IOException::class)
    fun getMediaInfoFromStream(input: InputStream): MediaInfo {
        val gson = GsonBuilder().registerTypeAdapter(MediaInfo::class.java, MediaInfoDeserializer()).create()
        val json = InputStreamReader(input).use { gson.fromJson(it, MediaInfo::class.java) }
        return json!!
    }

    /**
     * Also called by RestFullServerDeviceInfoDeserializer with the "mediaInfo" subtree written
     * back to text. Empty input returns null.
     */
    fun getMediaInfoFromJson(json: String): MediaInfo? {
        val gson = GsonBuilder().registerTypeAdapter(MediaInfo::class.java, MediaInfoDeserializer()).create()
        return gson.fromJson(json, MediaInfo::class.java)
    }

    /**
     * LimitsSerializer writes the singular keys that LimitsDeserializer checks first. All six
     * counts, including -1 for an unknown limit, read back unchanged.
     */
    fun createJsonFromUserLimits(data: Limits): String {
        return GsonBuilder().registerTypeHierarchyAdapter(Limits::class.java, LimitsSerializer()).create().toJson(data, Limits::class.java)!!
    }

    /**
     * MediaInfoSerializer asserts quota, total, normal and deleted and writes only those four.
     * History, chunks and the nested MediaInfo parts are not written, so they are absent after
     * reading this text back.
     */
    fun createJsonFromMediaInfo(data: MediaInfo): String {
        return GsonBuilder().registerTypeHierarchyAdapter(MediaInfo::class.java, MediaInfoSerializer()).create().toJson(data, MediaInfo::class.java)!!
    }

    /**
     * Missing "name" or "type" leaves the literal string "null", because the NullPointerException
     * from .asString on an absent key is caught. "itemsCount" and "supportsUploading" have no such
     * guard and must be present.
     */
    class AccountInfoWithMetaDeserializer : JsonDeserializer<AccountInfoWithMeta> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): AccountInfoWithMeta {
            val jsonObject = jElement.asJsonObject
            var name = "null"
            var type = "null"
            try {
                name = jsonObject.get("name").asString
            } catch (ex: NullPointerException) {
            }
            try {
                type = jsonObject.get("type").asString
            } catch (ex: NullPointerException) {
            }
            val itemsCount = jsonObject.get("itemsCount").asInt
            val supportsUploading = jsonObject.get("supportsUploading").asBoolean
            return AccountInfoWithMeta(name, type, itemsCount, supportsUploading)
        }
    }

    /**
     * Parses each element with an inner Gson that holds LabelledAccountInfoWithMetaDeserializer. A
     * non-array root fails at asJsonArray. A JSON null element makes Gson return null, and the
     * cast to a non-null type then throws.
     */
    class LabelledAccountInfoWithMetaArrayListDeserializer : JsonDeserializer<Array<LabelledAccountInfoWithMeta>> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Array<LabelledAccountInfoWithMeta> {
            val mainArr = jElement.asJsonArray
            var resultProperties = emptyArray<LabelledAccountInfoWithMeta>()
            val gson = GsonBuilder().registerTypeAdapter(LabelledAccountInfoWithMeta::class.java, LabelledAccountInfoWithMetaDeserializer()).create()
            for (obj in mainArr) {
                resultProperties += gson.fromJson(obj, LabelledAccountInfoWithMeta::class.java) as LabelledAccountInfoWithMeta
            }
            return resultProperties
        }
    }

    /**
     * All five keys, including "label", are required. Unlike AccountInfoWithMetaDeserializer,
     * there is no fallback for a missing name or type.
     */
    class LabelledAccountInfoWithMetaDeserializer : JsonDeserializer<LabelledAccountInfoWithMeta> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): LabelledAccountInfoWithMeta {
            val jsonObject = jElement.asJsonObject
            val name = jsonObject.get("name").asString
            val type = jsonObject.get("type").asString
            val itemsCount = jsonObject.get("itemsCount").asInt
            val supportsUploading = jsonObject.get("supportsUploading").asBoolean
            val label = jsonObject.get("label").asString
            return LabelledAccountInfoWithMeta(name, type, itemsCount, supportsUploading, label)
        }
    }

    /**
     * Each entry needs an "account" object and a "version" string. The account is parsed with
     * AccountInfoWithMetaDeserializer through an inner Gson, so its name and type may be missing
     * but its count and upload flag may not.
     */
    class ModificationsVersionsStringDeserializer : JsonDeserializer<ModificationsVersionsString> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ModificationsVersionsString {
            val jsonObject = jElement.asJsonObject
            val accountObj = jsonObject.get("account").asJsonObject
            val gson = GsonBuilder().registerTypeAdapter(AccountInfoWithMeta::class.java, AccountInfoWithMetaDeserializer()).create()
            val account = gson.fromJson(accountObj, AccountInfoWithMeta::class.java)
            val version = jsonObject.get("version").asString
            return ModificationsVersionsString(account!!, version)
        }
    }

    /**
     * Same per-element pattern as the labelled account reader. parseJsonModificationVersionsInfo
     * is the caller that turns some failures into null.
     */
    class ModificationsVersionsStringSeqDeserializer : JsonDeserializer<Array<ModificationsVersionsString>> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Array<ModificationsVersionsString> {
            val mainArr = jElement.asJsonArray
            var resultProperties = emptyArray<ModificationsVersionsString>()
            val gson = GsonBuilder().registerTypeAdapter(ModificationsVersionsString::class.java, ModificationsVersionsStringDeserializer()).create()
            for (obj in mainArr) {
                resultProperties += gson.fromJson(obj, ModificationsVersionsString::class.java) as ModificationsVersionsString
            }
            return resultProperties
        }
    }

    /**
     * "server" is read with asJsonObject, so it must be present. The client preview is asserted
     * with !!. Both previews go through ServerChangesPreviewDeserializer and need all five
     * counters. This is the shape ChangesInfoSerializer writes.
     */
    class TotalChangesInfoDeserializer : JsonDeserializer<TotalChangesInfo> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): TotalChangesInfo {
            val gson = GsonBuilder().registerTypeAdapter(ChangesPreview::class.java, ServerChangesPreviewDeserializer()).create()
            val jsonObject = jElement.asJsonObject
            val clientObj = jsonObject.get("client")
            val serverPreviewObj = jsonObject.get("server").asJsonObject
            // clientObj may be a null JsonElement when "client" is absent. Gson returns null for
            // it, and the !! below turns that into an exception.
            val clientPreview = gson.fromJson(clientObj, ChangesPreview::class.java)
            val serverPreview = gson.fromJson(serverPreviewObj, ChangesPreview::class.java) as ChangesPreview?
            return TotalChangesInfo(clientPreview!!, serverPreview)
        }
    }

    /**
     * Client counters are written as they are. Server counters are written as 0 when server is
     * null. A TotalChangesInfo without a server therefore reads back with a server preview of all
     * zeros rather than null.
     */
    class ChangesInfoSerializer : JsonSerializer<TotalChangesInfo> {
        override fun serialize(src: TotalChangesInfo, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            val obj = JsonObject()
            val clientObj = JsonObject()
            clientObj.addProperty("totalChanges", src.client.totalChanges)
            clientObj.addProperty("totalCount", src.client.totalCount)
            clientObj.addProperty("created", src.client.created)
            clientObj.addProperty("updated", src.client.updated)
            clientObj.addProperty("deleted", src.client.deleted)
            val serverObj = JsonObject()
            serverObj.addProperty("totalChanges", src.server?.totalChanges ?: 0)
            serverObj.addProperty("totalCount", src.server?.totalCount ?: 0)
            serverObj.addProperty("created", src.server?.created ?: 0)
            serverObj.addProperty("updated", src.server?.updated ?: 0)
            serverObj.addProperty("deleted", src.server?.deleted ?: 0)
            obj.add("client", clientObj)
            obj.add("server", serverObj)
            return obj
        }
    }

    /**
     * Walks sync.modifications and turns each entry into a ContactModification or SmsModification.
     * The "final" flag comes from sync.meta.final and stays false when meta or the flag is
     * missing. Any exception while reading one entry drops only that entry, so the response can
     * hold fewer items than the JSON array.
     */
    class ServerModificationsDeSerializer : JsonDeserializer<ServerModificationsResponse> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ServerModificationsResponse {
            var final = false
            var modifications = emptyArray<Modification>()
            // The inner Gson has only the contact adapter, so SMS bodies below are bound by Gson's
            // reflection onto Sms.
            val gson = GsonBuilder().registerTypeAdapter(Contact::class.java, ContactDeserializer()).create()
            // "sync" is required. A missing "modifications" array leaves the list empty while
            // "final" is still read.
            val ti_body = jElement.asJsonObject.getAsJsonObject("sync")
            val modificationsObj = ti_body.getAsJsonArray("modifications")
            val metaObj = if (ti_body.get("meta") != null) ti_body.get("meta").asJsonObject else null
            if (metaObj != null) if (metaObj.get("final") != null) final = metaObj.get("final").asBoolean
            if (modificationsObj != null) {
                for (lItem in modificationsObj) {
                    try {
                        val obj = lItem.asJsonObject
                        // "type" must exactly name a ModificationType constant, because valueOf
                        // throws IllegalArgumentException otherwise. That exception is caught
                        // below and the entry is skipped.
                        val type = obj.get("type").asString
                        val number = obj.get("number").asInt
                        var luid: String? = null
                        if (obj.get("luid") != null) luid = obj.get("luid").asString
                        val pimObj = if (obj.get("pim") != null) obj.get("pim").asJsonObject else null
                        var pimType: String? = null
                        if (obj.get("pimtype") != null) pimType = obj.get("pimtype").asString
                        // With a full "pim" object, the pim's own pimtype picks the class, and a
                        // pimtype other than contact or sms adds nothing. Without pim, the outer
                        // pimtype decides: contact gives a body-less ContactModification, and
                        // anything else, including a missing pimtype, gives a body-less
                        // SmsModification. For example,
                        // {"type":"deleted","number":4,"pimtype":"phonecall"} becomes an
                        // SmsModification with a null body.
                        if (pimObj != null) {
                            val pimTypeFromPIM = pimObj.get("pimtype").asString
                            if (pimTypeFromPIM == PimType.contact.toString()) {
                                val contact = gson.fromJson(pimObj, Contact::class.java)
                                modifications += ContactModification(contact, ModificationType.valueOf(type), number, luid)
                            } else if (pimTypeFromPIM == PimType.sms.toString()) {
                                val sms = gson.fromJson(pimObj, Sms::class.java)
                                modifications += SmsModification(sms, ModificationType.valueOf(type), number, luid)
                            }
                        } else if (pimType == PimType.contact.toString()) modifications += ContactModification(null, ModificationType.valueOf(type), number, luid) else modifications += SmsModification(null, ModificationType.valueOf(type), number, luid)
                    } catch (markerException: Exception) {
                    }
                }
            }
            // Copies the accumulated array into a mutable list for the response, keeping the JSON
            // order of the entries that were kept.
            return ServerModificationsResponse(final, modifications.toMutableList())
        }
    }

    /**
     * Single-entry version of the loop above. When a pim is present, any pimtype other than
     * contact is read as an SMS body. Exceptions propagate to the caller instead of being
     * swallowed.
     */
    class ServerModificationDeSerializer : JsonDeserializer<Modification> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Modification? {
            val gson = GsonBuilder().registerTypeAdapter(Contact::class.java, ContactDeserializer()).create()
            val obj = jElement.asJsonObject
            val type = obj.get("type").asString
            val number = obj.get("number").asInt
            var luid: String? = null
            if (obj.get("luid") != null) luid = obj.get("luid").asString
            val pimObj = if (obj.get("pim") != null) obj.get("pim").asJsonObject else null
            var pimType: String? = null
            if (obj.get("pimtype") != null) pimType = obj.get("pimtype").asString
            return if (pimObj != null) {
                val pimTypeFromPIM = pimObj.get("pimtype").asString
                if (pimTypeFromPIM == PimType.contact.toString()) ContactModification(gson.fromJson(pimObj, Contact::class.java), ModificationType.valueOf(type), number, luid) else {
                    val sms = gson.fromJson(pimObj, Sms::class.java)
                    SmsModification(sms, ModificationType.valueOf(type), number, luid)
                }
            } else if (pimType == PimType.contact.toString()) ContactModification(null, ModificationType.valueOf(type), number, luid) else SmsModification(null, ModificationType.valueOf(type), number, luid)
        }
    }

    /**
     * sync.meta and meta.id.ident are required, while "slow" and "fast" are optional booleans.
     */
    class RestSyncInfoDeSerializer : JsonDeserializer<RestSyncInfo> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): RestSyncInfo {
            val syncObj = jElement.asJsonObject.get("sync").asJsonObject
            val metaObj = syncObj.get("meta").asJsonObject
            // Worked cases for the result: {"slow":true,"fast":true} gives isFast false,
            // {"slow":false} gives true, {"fast":true} gives true, and neither key gives false.
            var isSlow: Boolean? = null
            if (metaObj.get("slow") != null) isSlow = metaObj.get("slow").asBoolean
            var isFast: Boolean? = null
            if (metaObj.get("fast") != null) isFast = metaObj.get("fast").asBoolean
            val ident = metaObj.get("id").asJsonObject.get("ident").asString
            // "slow" takes precedence over "fast"
            return RestSyncInfo(ident!!, if (isSlow != null) !isSlow else isFast ?: false)
        }
    }

    /**
     * Requires the full path device.id.ident and returns only that string. Every other device
     * field is ignored.
     */
    class DeviceResponseDeSerializer : JsonDeserializer<String> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): String {
            val ti_body = jElement.asJsonObject
            return ti_body.get("device").asJsonObject.get("id").asJsonObject.get("ident").asString!!
        }
    }

    /**
     * Starts from an empty LoginResponse and fills deviceId and userId only for the blocks that
     * are present, so either may stay unset.
     */
    class LoginResponseDeSerializer : JsonDeserializer<LoginResponse> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): LoginResponse {
            val result = LoginResponse()
            val ti_body = jElement.asJsonObject

            /* DEVICE */
            if (ti_body.get("device") != null) {
                // Inside "device", the "id" object is required. ident, uri, username, password and
                // name may each be missing and become null through the safe calls.
                val deviceIdObj = ti_body.get("device").asJsonObject
                val deviceId = deviceIdObj.get("id").asJsonObject.get("ident")
                val deviceUri = deviceIdObj.get("id").asJsonObject.get("uri")
                val username = deviceIdObj.get("username")
                val password = deviceIdObj.get("password")
                val name = deviceIdObj.get("name")
                val id = RestDeviceId(name?.asString, deviceUri?.asString)
                id.credentials = RestCredentials(username?.asString, password?.asString)
                id.id = deviceId?.asString
                result.deviceId = id
            }

            /* USER */
            if (ti_body.get("user") != null) {
                // Every field of "user", including its id object, is optional. The user's
                // credentials carry only the username, with a null password.
                val userObj = ti_body.get("user").asJsonObject
                val username = userObj.get("username")
                val email = userObj.get("email")
                val premiumUntil = userObj.get("premiumUntil")
                val code = userObj.get("code")
                val userEntity = RestUserId(email?.asString, premiumUntil?.asString, code?.asString)
                userEntity.credentials = RestCredentials(username?.asString, null)
                if (userObj.get("id") != null) {
                    val id = userObj.get("id").asJsonObject.get("ident")
                    userEntity.id = id?.asString
                }
                result.userId = userEntity
            }
            return result
        }
    }

    /**
     * Only email, code and username are copied, and each becomes null when absent.
     */
    class RegisterResponseDeSerializer : JsonDeserializer<RegisterResponse> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): RegisterResponse {
            val result = RegisterResponse()
            val ti_body = jElement.asJsonObject
            if (ti_body.get("user") != null) {
                val userObj = ti_body.get("user").asJsonObject
                val email = userObj.get("email")
                val code = userObj.get("code")
                val username = userObj.get("username")
                result.email = email?.asString
                result.code = code?.asString
                result.username = username?.asString
            }
            return result
        }
    }

    class ConfigDeserializer : JsonDeserializer<Config> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Config {
            val ti_body = jElement.asJsonObject
            val captchaRequired = ti_body.get("registration").asJsonObject.get("captcha_required").asBoolean
            val google = ti_body.get("oauth").asJsonObject.get("google").asBoolean
            return Config(ConfigValue(captchaRequired), OAuthValue(google))
        }
    }

    /**
     * "error" and error.message are required. Only the nine listed form keys are copied, so other
     * form keys are ignored. For example, {"error":{"message":"Invalid","form":{"email":"taken"}}}
     * gives message "Invalid" and the map {email=taken}.
     */
    class FormApiErrorDeSerializer : JsonDeserializer<FormApiError> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): FormApiError {
            val ti_body = jElement.asJsonObject
            // The map is read-only. Each += builds a new map containing the added pair, and the
            // keys are distinct, so no entry is overwritten.
            var result: Map<String, String> = emptyMap()
            val errorObj = ti_body.get("error").asJsonObject
            val message = errorObj.get("message").asString
            if (errorObj.get("form") != null) {
                val formObj = errorObj.get("form").asJsonObject
                if (formObj.get("username") != null) result += Pair("username", formObj.get("username").asString)
                if (formObj.get("email") != null) result += Pair("email", formObj.get("email").asString)
                if (formObj.get("password") != null) result += Pair("password", formObj.get("password").asString)
                if (formObj.get("timezone") != null) result += Pair("timezone", formObj.get("timezone").asString)
                if (formObj.get("ticket") != null) result += Pair("ticket", formObj.get("ticket").asString)
                if (formObj.get("captcha") != null) result += Pair("captcha", formObj.get("captcha").asString)
                if (formObj.get("vouchers") != null) result += Pair("vouchers", formObj.get("vouchers").asString)
                if (formObj.get("_message") != null) result += Pair("_message", formObj.get("_message").asString)
                if (formObj.get("code") != null) result += Pair("code", formObj.get("code").asString)
            }
            return FormApiError(message, result)
        }
    }

    /**
     * Every group must carry id, name, count, active_device and default. MediaGroupSeqSerializer
     * writes the same five keys, so its output reads back here.
     */
    class MediaGroupSeqDeserializer : JsonDeserializer<Array<MediaGroup>> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Array<MediaGroup> {
            val mainArr = jElement.asJsonArray
            var resultGroups = emptyArray<MediaGroup>()
            for (arrItem in mainArr) {
                val group = MediaGroup()
                val obj = arrItem.asJsonObject
                group.id = obj.get("id").asString
                group.name = obj.get("name").asString
                group.count = obj.get("count").asInt
                group.activeDevice = obj.get("active_device").asBoolean
                group.default = obj.get("default").asBoolean
                resultGroups += group
            }
            return resultGroups
        }
    }

    class MediaGroupSeqSerializer : JsonSerializer<Array<MediaGroup>> {
        override fun serialize(src: Array<MediaGroup>, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            val mainArray = JsonArray()
            for (group in src) {
                val obj = JsonObject()
                obj.addProperty("id", group.id)
                obj.addProperty("name", group.name)
                obj.addProperty("count", group.count)
                obj.addProperty("active_device", group.activeDevice)
                obj.addProperty("default", group.default)
                mainArray.add(obj)
            }
            return mainArray
        }
    }

    /**
     * Every key is optional. Missing id, name or path become null, and a missing count becomes 0,
     * so {} yields a folder with null strings and count 0. A MutableList is returned so
     * deSerializeFolderList can sort it in place.
     */
    class MediaFolderSeqDeserializer : JsonDeserializer<List<MediaFolder>> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MutableList<MediaFolder> {
            val mainArr = jElement.asJsonArray
            val resultFolders = mutableListOf<MediaFolder>()
            for (arrItem in mainArr) {
                val folder = MediaFolder()
                val obj = arrItem.asJsonObject
                folder.id = if (obj.get("id") != null) obj.get("id").asString else null
                folder.name = if (obj.get("name") != null) obj.get("name").asString else null
                folder.path = if (obj.get("path") != null) obj.get("path").asString else null
                folder.count = if (obj.get("count") != null) obj.get("count").asInt else 0
                resultFolders += folder
            }
            return resultFolders
        }
    }

    /**
     * Writes the four keys MediaFolderSeqDeserializer reads, in the list's order.
     */
    class MediaFolderSeqSerializer : JsonSerializer<List<MediaFolder>> {
        override fun serialize(src: List<MediaFolder>, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            val mainArray = JsonArray()
            for (folder in src) {
                val obj = JsonObject()
                obj.addProperty("id", folder.id)
                obj.addProperty("name", folder.name)
                obj.addProperty("count", folder.count)
                obj.addProperty("path", folder.path)
                mainArray.add(obj)
            }
            return mainArray
        }
    }

    /**
     * Returns null when "appVersionInfo" is missing. Inside it, production and beta are optional,
     * but each one present needs both an integer "code" and a string "name".
     */
    class AppVersionInfoDeserializer : JsonDeserializer<AppVersionInfo> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): AppVersionInfo? {
            val jsonObject = jElement.asJsonObject
            if (jsonObject.get("appVersionInfo") != null) {
                val versionObject = jsonObject.get("appVersionInfo").asJsonObject

                var production: AppVersion? = null
                var beta: AppVersion? = null
                if(versionObject.get("production") != null) {
                    val productionObject = versionObject.get("production").asJsonObject
                    val newProductionCode = productionObject.get("code").asInt
                    val newProductionVersion = productionObject.get("name").asString
                    production = AppVersion(newProductionCode, newProductionVersion)
                }
                if(versionObject.get("beta") != null) {
                    val betaObject = versionObject.get("beta").asJsonObject
                    val newBetaCode = betaObject.get("code").asInt
                    val newBetaVersion = betaObject.get("name").asString
                    beta = AppVersion(newBetaCode, newBetaVersion)
                }

                return AppVersionInfo(production, beta)
            }
            return null
        }
    }

    /**
     * Reads the "id" of every chunk in the array.
     */
    class MediaFileChunksSeqDeserializer : JsonDeserializer<Array<String>> {
        /**
         * Every element must be an object with a string "id". A non-object element throws from
         * asJsonObject, and a missing id throws from asString.
         */
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Array<String> {
            val mainArr = jElement.asJsonArray
            var chunks = emptyArray<String>()
            for (arrItem in mainArr) {
                val obj = arrItem.asJsonObject
                val id = obj.get("id").asString
                chunks += id
            }
            return chunks
        }
    }

    /**
     * Builds MediaFile entries in array order. The date is read first, and a date failure returns
     * null for the whole list. Every other field below is required and throws when absent.
     */
    class MediaFileSeqDeserializer : JsonDeserializer<List<MediaFile>> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): List<MediaFile>? {
            val mainArr = jElement.asJsonArray
            val resultFiles = mutableListOf<MediaFile>()
            for (arrItem in mainArr) {
                val mediaFile = MediaFile()
                val obj = arrItem.asJsonObject
                try {
                    val dateCreated = obj.get("created").asString
                    // The parsed value's time is stored as a decimal string in dateTaken. A null
                    // parse result fails at the !! and is handled by the same catch.
                    val parsedDate = Tools.parseHeaderDate(dateCreated)
                    mediaFile.dateTaken = parsedDate!!.time.toString()
                } catch (ex: Exception) { //On error break parsing
                    return null
                }
                // These keys have no guard. The JSON keys "etag" and "byteSize" fill eTag and
                // size.
                mediaFile.id = obj.get("id").asString
                mediaFile.groupId = obj.get("groupId").asString
                mediaFile.displayName = obj.get("displayName").asString
                mediaFile.mimeType = obj.get("mimeType").asString
                mediaFile.eTag = obj.get("etag").asString
                mediaFile.size = obj.get("byteSize").asLong
                resultFiles.add(mediaFile)
            }
            return resultFiles
        }
    }

    /**
     * Each optional key fills one field. The item-shaped keys, history through deletedHistory, go
     * through MediaInfoItemDeserializer. The nested MediaInfo keys, all through document, are
     * parsed by the inner Gson, which has no MediaInfo adapter and so binds them by reflection.
     */
    class MediaInfoDeserializer : JsonDeserializer<MediaInfo> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MediaInfo {
            val mainObj = jElement.asJsonObject
            val gson = GsonBuilder().registerTypeAdapter(MediaInfoItem::class.java, MediaInfoItemDeserializer()).create()
            val info = MediaInfo()
            if (mainObj.get("history") != null) {
                info.history = gson.fromJson(mainObj.get("history").asJsonObject, MediaInfoItem::class.java)
            }
            if (mainObj.get("chunks") != null) {
                info.chunks = gson.fromJson(mainObj.get("chunks").asJsonObject, MediaInfoItem::class.java)
            }
            if (mainObj.get("quota") != null) {
                info.quota = gson.fromJson(mainObj.get("quota").asJsonObject, MediaInfoItem::class.java)
            }
            if (mainObj.get("total") != null) {
                info.total = gson.fromJson(mainObj.get("total").asJsonObject, MediaInfoItem::class.java)
            }
            if (mainObj.get("normal") != null) {
                info.normal = gson.fromJson(mainObj.get("normal").asJsonObject, MediaInfoItem::class.java)
            }
            if (mainObj.get("deleted") != null) {
                info.deleted = gson.fromJson(mainObj.get("deleted").asJsonObject, MediaInfoItem::class.java)
            }
            if (mainObj.get("normalHistory") != null) {
                info.normalHistory = gson.fromJson(mainObj.get("normalHistory").asJsonObject, MediaInfoItem::class.java)
            }
            if (mainObj.get("deletedHistory") != null) {
                info.deletedHistory = gson.fromJson(mainObj.get("deletedHistory").asJsonObject, MediaInfoItem::class.java)
            }
            if (mainObj.get("all") != null) {
                info.all = gson.fromJson(mainObj.get("all").asJsonObject, MediaInfo::class.java)
            }
            if (mainObj.get("media") != null) {
                info.media = gson.fromJson(mainObj.get("media").asJsonObject, MediaInfo::class.java)
            }
            if (mainObj.get("mediaImage") != null) {
                info.mediaImage = gson.fromJson(mainObj.get("mediaImage").asJsonObject, MediaInfo::class.java)
            }
            if (mainObj.get("mediaVideo") != null) {
                info.mediaVideo = gson.fromJson(mainObj.get("mediaVideo").asJsonObject, MediaInfo::class.java)
            }
            if (mainObj.get("mediaOther") != null) {
                info.mediaOther = gson.fromJson(mainObj.get("mediaOther").asJsonObject, MediaInfo::class.java)
            }
            if (mainObj.get("document") != null) {
                info.document = gson.fromJson(mainObj.get("document").asJsonObject, MediaInfo::class.java)
            }
            return info
        }
    }

    /**
     * "bytes" is required. "count" falls back to 0 when it is missing or unreadable, because any
     * exception from it is swallowed.
     */
    class MediaInfoItemDeserializer : JsonDeserializer<MediaInfoItem> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MediaInfoItem {
            val mainObj = jElement.asJsonObject
            var count = 0
            val bytes = mainObj.get("bytes").asLong
            // "count" is optional
            try {
                count = mainObj.get("count").asInt
            } catch (ex: Exception) {
            }
            val item = MediaInfoItem()
            item.bytes = bytes
            item.count = count
            return item
        }
    }

    /**
     * Asserts quota, total, normal and deleted with !!, so a MediaInfo missing any of them throws
     * a NullPointerException. Each is written as an object holding count and bytes.
     */
    class MediaInfoSerializer : JsonSerializer<MediaInfo> {
        override fun serialize(src: MediaInfo, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            val quotaObj = JsonObject()
            quotaObj.addProperty("count", src.quota!!.count)
            quotaObj.addProperty("bytes", src.quota!!.bytes)
            val totalObj = JsonObject()
            totalObj.addProperty("count", src.total!!.count)
            totalObj.addProperty("bytes", src.total!!.bytes)
            val normalObj = JsonObject()
            normalObj.addProperty("count", src.normal!!.count)
            normalObj.addProperty("bytes", src.normal!!.bytes)
            val deletedObj = JsonObject()
            deletedObj.addProperty("count", src.deleted!!.count)
            deletedObj.addProperty("bytes", src.deleted!!.bytes)
            val obj = JsonObject()
            obj.add("quota", quotaObj)
            obj.add("total", totalObj)
            obj.add("normal", normalObj)
            obj.add("deleted", deletedObj)
            return obj
        }
    }

    /**
     * Requires mediaPlan.current.id and a products array. Each product's "description" is stored
     * in text, and plan.mediaPlan receives the products in JSON order.
     */
    class MediaPlanDeserializer : JsonDeserializer<MediaPlan> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MediaPlan {
            val jsonObject = jElement.asJsonObject
            val plan = MediaPlan()
            val mediaPlanObj = jsonObject.get("mediaPlan").asJsonObject
            plan.currentId = mediaPlanObj.get("current").asJsonObject.get("id").asInt
            var products = emptyArray<MediaPlanProduct>()
            val productsArr = mediaPlanObj.get("products").asJsonArray
            for (productItem in productsArr) {
                val product = MediaPlanProduct()
                val productObj = productItem.asJsonObject
                product.id = productObj.get("id").asInt
                product.amount = productObj.get("amount").asDouble
                product.bytes = productObj.get("bytes").asLong
                product.currency = productObj.get("currency").asString
                product.duration = productObj.get("duration").asInt
                product.text = productObj.get("description").asString
                products += product
            }
            plan.mediaPlan = products
            return plan
        }
    }

    /**
     * Both keys must be present strings, otherwise the call throws.
     */
    class MetadataDeserializer : JsonDeserializer<MediaFileMetadata> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): MediaFileMetadata {
            val jsonObject = jElement.asJsonObject
            val collection = jsonObject.get("collection").asString
            val uri = jsonObject.get("uri").asString
            return MediaFileMetadata(collection, uri)
        }
    }

    /**
     * imageType, imageData and text may each be missing and become null. A missing "qrCode" object
     * makes the whole result null.
     */
    class QrCodeDeserializer : JsonDeserializer<QrCode> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): QrCode? {
            val jsonObject = jElement.asJsonObject
            val qrCodeObj = if (jsonObject.get("qrCode") != null) jsonObject.get("qrCode").asJsonObject else null
            if (qrCodeObj != null) {
                val imageType = if (qrCodeObj.get("imageType") != null) qrCodeObj.get("imageType").asString else null
                val imageData = if (qrCodeObj.get("imageData") != null) qrCodeObj.get("imageData").asString else null
                val text = if (qrCodeObj.get("text") != null) qrCodeObj.get("text").asString else null
                return QrCode(imageType, imageData, text)
            }
            return null
        }
    }

    /**
     * "info" and info.dataOnServer are required. Every other field is optional and keeps the
     * RestFullServerDeviceInfo default when absent.
     */
    class RestFullServerDeviceInfoDeserializer : JsonDeserializer<RestFullServerDeviceInfo> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): RestFullServerDeviceInfo {
            val info = RestFullServerDeviceInfo()
            val infoObj = jElement.asJsonObject.get("info").asJsonObject
            val featuresObj = infoObj.get("features")
            // features defaults to an empty array, not null, when the key is missing.
            var features = emptyArray<String>()
            if (featuresObj != null) {
                val featuresArr = featuresObj.asJsonArray
                if (featuresArr != null) {
                    for (feature in featuresArr) {
                        features += feature.asString
                    }
                }
            }
            info.features = features
            val mediaInfoObj = infoObj.get("mediaInfo")
            if (mediaInfoObj != null) {
                // The subtree is written back to JSON text and parsed by the matching GsonTools
                // function with its own adapter. mediaInfo and limits therefore follow the same
                // rules as their standalone parsers, including -1 for absent limits.
                info.mediaInfo = GsonTools.getMediaInfoFromJson(mediaInfoObj.toString())
            }
            val limitsObj = infoObj.get("limits")
            if (limitsObj != null) {
                info.limits = GsonTools.getUserLimitsFromJson(limitsObj.toString())
            }
            val dataOnServerObj = infoObj.get("dataOnServer").asJsonObject
            // Each count key (contact, sms, phonecall, note, event, task) is set only when
            // present. Absent keys keep RestDataOnServerInfo's initial values.
            val dataOnServer = RestDataOnServerInfo()
            val contactCount = dataOnServerObj.get("contact")
            if (contactCount != null) {
                dataOnServer.contactCount = contactCount.asInt
            }
            val smsCount = dataOnServerObj.get("sms")
            if (smsCount != null) {
                dataOnServer.smsCount = smsCount.asInt
            }
            val phoneCallCount = dataOnServerObj.get("phonecall")
            if (phoneCallCount != null) {
                dataOnServer.phoneCallCount = phoneCallCount.asInt
            }
            val noteCount = dataOnServerObj.get("note")
            if (noteCount != null) {
                dataOnServer.noteCount = noteCount.asInt
            }
            val eventCount = dataOnServerObj.get("event")
            if (eventCount != null) {
                dataOnServer.eventCount = eventCount.asInt
            }
            val taskCount = dataOnServerObj.get("task")
            if (taskCount != null) {
                dataOnServer.taskCount = taskCount.asInt
            }
            info.dataOnServer = dataOnServer
            val branding = infoObj.get("branding")
            if (branding != null) {
                info.branding = branding.asString
            }
            val premiumUntil = infoObj.get("premiumUntil")
            if (premiumUntil != null) {
                info.premiumUntil = premiumUntil.asString
            }
            val agreementRequired = infoObj.get("agreementRequired")
            if (agreementRequired != null) {
                info.agreementRequired = agreementRequired.asString
            }
            val emailConfirmed = infoObj.get("emailConfirmed")
            if (emailConfirmed != null) {
                info.emailConfirmed = emailConfirmed.asBoolean
            }
            val notifications = infoObj.get("notifications")
            if (notifications != null) {
                info.notifications = notifications.asInt
            }
            val email = infoObj.get("email")
            if (email != null) {
                info.email = email.asString
            }
            return info
        }
    }

    /**
     * All levels are optional. Under changesOnServer, "contact", "sms" and "phonecall" fill
     * contacts, sms and phonecalls, and each present section needs all five counters.
     */
    class ServerChangesInfoDeserializer : JsonDeserializer<ChangesInfo> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ChangesInfo {
            val jsonObject = jElement.asJsonObject
            val gson = GsonBuilder().registerTypeAdapter(ChangesPreview::class.java, ServerChangesPreviewDeserializer()).create()
            val info = ChangesInfo()
            if (jsonObject.get("info") != null) {
                val infoObj = jsonObject.get("info").asJsonObject
                if (infoObj.get("changesOnServer") != null) {
                    val changesObj = infoObj.get("changesOnServer").asJsonObject
                    if (changesObj.get("contact") != null) {
                        info.contacts = gson.fromJson(changesObj.get("contact").asJsonObject, ChangesPreview::class.java)
                    }
                    if (changesObj.get("sms") != null) {
                        info.sms = gson.fromJson(changesObj.get("sms").asJsonObject, ChangesPreview::class.java)
                    }
                    if (changesObj.get("phonecall") != null) {
                        info.phonecalls = gson.fromJson(changesObj.get("phonecall").asJsonObject, ChangesPreview::class.java)
                    }
                }
            }
            return info
        }
    }

    /**
     * All five counters are required integers, and a missing one throws.
     */
    class ServerChangesPreviewDeserializer : JsonDeserializer<ChangesPreview> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): ChangesPreview {
            val jsonObject = jElement.asJsonObject
            val preview = ChangesPreview()
            preview.created = jsonObject.get("created").asInt
            preview.updated = jsonObject.get("updated").asInt
            preview.deleted = jsonObject.get("deleted").asInt
            preview.totalChanges = jsonObject.get("totalChanges").asInt
            preview.totalCount = jsonObject.get("totalCount").asInt
            return preview
        }
    }

    /**
     * Builds {"sync":{"number","meta","modifications":[...]}}. Each modification carries type,
     * number and the luid that src.commands maps to it. Non-deleted contact, sms and phonecall
     * modifications also carry a "pim" body, and other pim types get none.
     */
    class SyncDataRequestSerializer : JsonSerializer<SyncDataRequest> {
        override fun serialize(src: SyncDataRequest, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            val obj = JsonObject()
            val meta = JsonObject()
            meta.addProperty("anchor", src.anchor)
            // "final" is written only when true, so a non-final request has a meta object with
            // just the anchor.
            if (src.final) {
                meta.addProperty("final", java.lang.Boolean.TRUE)
            }
            val sync = JsonObject()
            sync.addProperty("number", src.commands.fetchNumber())
            sync.add("meta", meta)
            val modifications = JsonArray()
            for (mItem in src.modifications) {
                val mod = JsonObject()
                mod.addProperty("type", mItem?.type.toString())
                mod.addProperty("number", mItem?.number)
                // The luid comes from src.commands.getLUID applied to the modification's
                // toResult(). Because the caller enables serializeNulls, a null luid is written as
                // an explicit null.
                val localLuid = mItem?.toResult()?.let { src.commands.getLUID(it) }
                mod.addProperty("luid", localLuid)
                // Deleted modifications send only type, number and luid, with no pim body.
                if (mItem?.type != ModificationType.deleted) {
                    when (mItem?.pimType) {
                        PimType.contact -> {
                            val pim = JsonObject()
                            val mMod = mItem as ContactModification
                            val contact = mMod.contact
                            pim.addProperty("pimtype", mMod.pimType.toString())
                            val name = JsonObject()
                            name.addProperty("given", contact?.firstName)
                            name.addProperty("family", contact?.lastName)
                            name.addProperty("prefix", contact?.namePrefix)
                            name.addProperty("suffix", contact?.nameSuffix)
                            name.addProperty("other", contact?.otherName)
                            name.addProperty("nickname", contact?.nickName)
                            name.addProperty("title", contact?.title)
                            pim.add("name", name)
                            val org = JsonObject()
                            // The department is sent as a one-element "units" array, and only when
                            // non-empty. ContactDeserializer keeps the first unit, so a single
                            // department round-trips.
                            if (contact?.department != null && contact.department != "") {
                                val departmentArr = JsonArray()
                                departmentArr.add(contact.department)
                                org.add("units", departmentArr)
                            }
                            org.addProperty("name", contact?.organization)
                            pim.add("organization", org)
                            // The photo is wrapped as {"data_b64": photo}, the key
                            // ContactDeserializer reads.
                            val photo = contact?.photo
                            if (photo != null) {
                                val obj = JsonObject()
                                obj.addProperty("data_b64", photo)
                                pim.add("photo", obj)
                            }
                            pim.addProperty("note", contact?.note)
                            val birthday = contact?.birthday
                            if (birthday != null) pim.addProperty("birthday", Tools.formatDate(birthday))
                            // Copies only number, type and preferred into fresh Phone objects,
                            // then lets the context serialize the array. A contact with null
                            // phones sends an empty array rather than omitting the key. The email,
                            // address and url blocks below follow the same pattern.
                            var phones: Array<Contact.Companion.Phone>? = emptyArray()
                            if(contact?.phones != null) {
                                for (contactPhone in contact.phones!!) {
                                    val p = Contact.Companion.Phone()
                                    p.number = contactPhone.number
                                    p.type = contactPhone.type
                                    p.preferred = contactPhone.preferred
                                    phones = phones!! + p
                                }
                            }
                            pim.add("phones", context.serialize(phones))
                            var emails: Array<Contact.Companion.Email>? = emptyArray()
                            if(contact?.emails != null) {
                                for (contactEmail in contact.emails!!) {
                                    val m = Contact.Companion.Email()
                                    m.address = contactEmail.address
                                    m.type = contactEmail.type
                                    m.preferred = contactEmail.preferred
                                    emails = emails!! + m
                                }
                            }
                            pim.add("emails", context.serialize(emails))
                            var addresses: Array<Contact.Companion.Address>? = emptyArray()
                            if(contact?.addresses != null) {
                                for (contactAddress in contact.addresses!!) {
                                    val a = Contact.Companion.Address()
                                    a.pobox = contactAddress.pobox
                                    a.city = contactAddress.city
                                    a.region = contactAddress.region
                                    a.street = contactAddress.street
                                    a.country = contactAddress.country
                                    a.code = contactAddress.code
                                    a.extended = contactAddress.extended
                                    a.type = contactAddress.type
                                    a.preferred = contactAddress.preferred
                                    addresses = addresses!! + a
                                }
                            }
                            pim.add("addresses", context.serialize(addresses))
                            var urls: Array<Contact.Companion.Url>? = emptyArray()
                            if(contact?.urls != null) {
                                for (contactUrl in contact.urls!!) {
                                    val u = Contact.Companion.Url()
                                    u.uri = contactUrl.uri
                                    u.type = contactUrl.type
                                    u.preferred = contactUrl.preferred
                                    urls = urls!! + u
                                }
                            }
                            pim.add("urls", context.serialize(urls))

                            // Metadata
                            val metadata = mutableMapOf<String, String>()
                            // The metadata map is copied entry by entry and serialized as a JSON
                            // object. Null metadata sends {}.
                            if(contact?.metadata != null) {
                                for (entry in contact.metadata!!.entries) {
                                    metadata[entry.key] = entry.value
                                }
                            }
                            pim.add("metadata", context.serialize(metadata))
                            mod.add("pim", pim)
                        }
                        PimType.sms -> {
                            val pim = JsonObject()
                            val mInt = mItem as SmsModification
                            val sms: Sms? = mInt.sms
                            // A null sms or null created gives 0L, so formatDateFromLong always
                            // receives a value.
                            val timeLong = sms?.created?.toLong() ?: 0L
                            val formattedDate = Tools.formatDateFromLong(timeLong)
                            pim.addProperty("pimtype", mInt.pimType.toString())
                            pim.addProperty("text", sms?.text)
                            pim.addProperty("created", formattedDate)
                            pim.addProperty("number", sms?.number)
                            pim.addProperty("folder", sms?.folder)
                            mod.add("pim", pim)
                        }
                        PimType.phonecall -> {
                            val pim = JsonObject()
                            val mInt = mItem as CallModification
                            val call: Call? = mInt.call
                            // A null call or null time gives 0L for formatDateFromLong, as in the
                            // SMS branch.
                            val timeLong = call?.time?.toLong() ?: 0L
                            val formattedDate = Tools.formatDateFromLong(timeLong)
                            pim.addProperty("pimtype", mInt.pimType.toString())
                            pim.addProperty("time", formattedDate)
                            pim.addProperty("duration", call?.duration)
                            pim.addProperty("number", call?.number)
                            pim.addProperty("category", call?.category)
                            mod.add("pim", pim)
                        }
                        else -> {
                        }
                    }
                }
                modifications.add(mod)
            }
            sync.add("modifications", modifications)
            obj.add("sync", sync)
            return obj
        }
    }

    /**
     * Sends luid mappings for created modifications only. For example, created #1, updated #2 and
     * created #3 produce map entries for numbers 1 and 3.
     */
    class SyncPostLuidsRequestSerializer : JsonSerializer<SyncPostLuidsRequest> {
        override fun serialize(src: SyncPostLuidsRequest, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            val obj = JsonObject()
            val meta = JsonObject()
            // "final" is always written, true or false, unlike SyncDataRequestSerializer, which
            // omits it when false.
            meta.addProperty("final", src.final)
            val sync = JsonObject()
            sync.addProperty("number", src.commands.fetchNumber())
            sync.add("meta", meta)
            val modifications = JsonArray()
            for (mod in src.modifications) {
                if (mod.type == ModificationType.created) {
                    val mObj = JsonObject()
                    mObj.addProperty("number", mod.number)
                    mObj.addProperty("luid", src.commands.getLUID(mod))
                    modifications.add(mObj)
                }
            }
            // The mappings go under "maps", not "modifications".
            sync.add("maps", modifications)
            obj.add("sync", sync)
            return obj
        }
    }

    class RemapDataSerializer : JsonSerializer<Map<String, String>> {
        override fun serialize(src: Map<String, String>, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            val mainArray = JsonArray()
            for ((key, value) in src) {
                val obj = JsonObject()
                obj.addProperty("old", key)
                obj.addProperty("new", value)
                mainArray.add(obj)
            }
            return mainArray
        }
    }

    /**
     * The contact is turned into JSON text by an inner Gson holding ContactSerializer. That text
     * is stored as the string value of "pim", not as a nested object.
     */
    class ContactModificationSerializer : JsonSerializer<ContactModification> {
        override fun serialize(src: ContactModification, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            val modificationObj = JsonObject()
            modificationObj.addProperty("type", src.type.toString())
            modificationObj.addProperty("number", src.number)
            modificationObj.addProperty("luid", src.luid)
            val gson = GsonBuilder().registerTypeAdapter(Contact::class.java, ContactSerializer()).create()
            modificationObj.addProperty("pim", gson.toJson(src.contact, Contact::class.java))
            return modificationObj
        }
    }

    /**
     * Every top-level key is optional. Contact, photo and video summaries read created, updated
     * and deleted for each side. SMS and call log summaries read only created and deleted.
     */
    class SyncResultDeserializer : JsonDeserializer<RestSyncResultAdvanced> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): RestSyncResultAdvanced {
            // Local helper for photo and video summaries. All sixteen refusal counters are
            // required. "totalBytes" is optional, but when present it needs all ten byte counters.
            fun getOtherProperties(summary: MediaFileSyncSummary, obj: JsonObject) {
                summary.quotaLimitRefused = obj.get("quotaLimitRefused").asInt
                summary.clientErrorRefused = obj.get("clientErrorRefused").asInt
                summary.clientConnectionRefused = obj.get("clientConnectionRefused").asInt
                summary.clientWifiLimitRefused = obj.get("clientWifiLimitRefused").asInt
                summary.clientDataLimitRefused = obj.get("clientDataLimitRefused").asInt
                summary.clientRoamingRefused = obj.get("clientRoamingRefused").asInt
                summary.clientCancelRefused = obj.get("clientCancelRefused").asInt
                summary.clientChargingRefused = obj.get("clientChargingRefused").asInt
                summary.clientNoSpaceRefused = obj.get("clientNoSpaceRefused").asInt
                summary.serverErrorRefused = obj.get("serverErrorRefused").asInt
                summary.serverConnectionRefused = obj.get("serverConnectionRefused").asInt
                summary.serverWifiLimitRefused = obj.get("serverWifiLimitRefused").asInt
                summary.serverDataLimitRefused = obj.get("serverDataLimitRefused").asInt
                summary.serverRoamingRefused = obj.get("serverRoamingRefused").asInt
                summary.serverCancelRefused = obj.get("serverCancelRefused").asInt
                summary.serverChargingRefused = obj.get("serverChargingRefused").asInt

                val totalBytesObj = obj.get("totalBytes")

                if (totalBytesObj != null) {
                    val totalBytes = totalBytesObj.asJsonObject
                    if(totalBytes != null) {
                        val fileBytesSummary = MediaFileBytesSummary()
                        fileBytesSummary.created = totalBytes.get("created").asLong
                        fileBytesSummary.updated = totalBytes.get("updated").asLong
                        fileBytesSummary.quotaLimitRefused = totalBytes.get("quotaLimitRefused").asLong
                        fileBytesSummary.serverErrorRefused = totalBytes.get("serverErrorRefused").asLong
                        fileBytesSummary.serverConnectionRefused = totalBytes.get("serverConnectionRefused").asLong
                        fileBytesSummary.serverWifiLimitRefused = totalBytes.get("serverWifiLimitRefused").asLong
                        fileBytesSummary.serverDataLimitRefused = totalBytes.get("serverDataLimitRefused").asLong
                        fileBytesSummary.serverRoamingRefused = totalBytes.get("serverRoamingRefused").asLong
                        fileBytesSummary.serverCancelRefused = totalBytes.get("serverCancelRefused").asLong
                        fileBytesSummary.serverChargingRefused = totalBytes.get("serverChargingRefused").asLong

                        summary.totalBytes = fileBytesSummary
                    }
                }
            }

            val result = RestSyncResultAdvanced()
            val ti_body = jElement.asJsonObject
            // syncInfo is built with an empty ident and only the isFast flag.
            if (ti_body.get("isFast") != null) result.syncInfo = RestSyncInfo("", ti_body.get("isFast").asBoolean)
            if (ti_body.get("smsSyncRequired") != null) result.smsSyncRequired = ti_body.get("smsSyncRequired").asBoolean
            if (ti_body.get("summaryContacts") != null) {
                val contacts = ti_body.get("summaryContacts").asJsonObject
                if (contacts != null) {
                    val summary = SyncSummary()
                    if (contacts.get("client") != null) {
                        val clientContacts = contacts.get("client").asJsonObject
                        if (clientContacts != null) {
                            val summaryRaw = SyncRawSummary()
                            summaryRaw.created = clientContacts.get("created").asInt
                            summaryRaw.updated = clientContacts.get("updated").asInt
                            summaryRaw.deleted = clientContacts.get("deleted").asInt
                            summary.client = summaryRaw
                        }
                    }
                    if (contacts.get("server") != null) {
                        val serverContacts = contacts.get("server").asJsonObject
                        if (serverContacts != null) {
                            val summaryRaw = SyncRawSummary()
                            summaryRaw.created = serverContacts.get("created").asInt
                            summaryRaw.updated = serverContacts.get("updated").asInt
                            summaryRaw.deleted = serverContacts.get("deleted").asInt
                            summary.server = summaryRaw
                        }
                    }
                    result.summaryContacts = summary
                }
            }
            if (ti_body.get("summarySms") != null) {
                val smses = ti_body.get("summarySms").asJsonObject
                if (smses != null) {
                    val summary = SyncSummary()
                    if (smses.get("client") != null) {
                        val clientSmses = smses.get("client").asJsonObject
                        if (clientSmses != null) {
                            val summaryRaw = SyncRawSummary()
                            summaryRaw.created = clientSmses.get("created").asInt
                            summaryRaw.deleted = clientSmses.get("deleted").asInt
                            summary.client = summaryRaw
                        }
                    }
                    if (smses.get("server") != null) {
                        val serverSmses = smses.get("server").asJsonObject
                        if (serverSmses != null) {
                            val summaryRaw = SyncRawSummary()
                            summaryRaw.created = serverSmses.get("created").asInt
                            summaryRaw.deleted = serverSmses.get("deleted").asInt
                            summary.server = summaryRaw
                        }
                    }
                    result.summarySms = summary
                }
            }
            if (ti_body.get("summaryCallLogs") != null) {
                val calllogs = ti_body.get("summaryCallLogs").asJsonObject
                if (calllogs != null) {
                    val summary = SyncSummary()
                    if (calllogs.get("client") != null) {
                        val clientCallLogs = calllogs.get("client").asJsonObject
                        if (clientCallLogs != null) {
                            val summaryRaw = SyncRawSummary()
                            summaryRaw.created = clientCallLogs.get("created").asInt
                            summaryRaw.deleted = clientCallLogs.get("deleted").asInt
                            summary.client = summaryRaw
                        }
                    }
                    if (calllogs.get("server") != null) {
                        val serverCallLogs = calllogs.get("server").asJsonObject
                        if (serverCallLogs != null) {
                            val summaryRaw = SyncRawSummary()
                            summaryRaw.created = serverCallLogs.get("created").asInt
                            summaryRaw.deleted = serverCallLogs.get("deleted").asInt
                            summary.server = summaryRaw
                        }
                    }
                    result.summaryCallLogs = summary
                }
            }
            if (ti_body.get("summaryPhotos") != null) {
                val photos = ti_body.get("summaryPhotos").asJsonObject
                if (photos != null) {
                    val summary = MediaFileSyncSummary()
                    if (photos.get("client") != null) {
                        val clientPhotos = photos.get("client").asJsonObject
                        if (clientPhotos != null) {
                            val summaryRaw = SyncRawSummary()
                            summaryRaw.created = clientPhotos.get("created").asInt
                            summaryRaw.updated = clientPhotos.get("updated").asInt
                            summaryRaw.deleted = clientPhotos.get("deleted").asInt
                            summary.client = summaryRaw
                        }
                    }
                    if (photos.get("server") != null) {
                        val serverPhotos = photos.get("server").asJsonObject
                        if (serverPhotos != null) {
                            val summaryRaw = SyncRawSummary()
                            summaryRaw.created = serverPhotos.get("created").asInt
                            summaryRaw.updated = serverPhotos.get("updated").asInt
                            summaryRaw.deleted = serverPhotos.get("deleted").asInt
                            summary.server = summaryRaw
                        }
                    }
                    // The refusal counters are read from the summaryPhotos object itself, next to
                    // its client and server entries.
                    getOtherProperties(summary, photos)
                    result.summaryPhotos = summary
                }
            }
            if (ti_body.get("summaryVideos") != null) {
                val videos = ti_body.get("summaryVideos").asJsonObject
                if (videos != null) {
                    val summary = MediaFileSyncSummary()
                    if (videos.asJsonObject.get("client") != null) {
                        val clientVideos = videos.asJsonObject.get("client").asJsonObject
                        if (clientVideos != null) {
                            val summaryRaw = SyncRawSummary()
                            summaryRaw.created = clientVideos.get("created").asInt
                            summaryRaw.updated = clientVideos.get("updated").asInt
                            summaryRaw.deleted = clientVideos.get("deleted").asInt
                            summary.client = summaryRaw
                        }
                    }
                    if (videos.asJsonObject.get("server") != null) {
                        val serverVideos = videos.asJsonObject.get("server").asJsonObject
                        if (serverVideos != null) {
                            val summaryRaw = SyncRawSummary()
                            summaryRaw.created = serverVideos.get("created").asInt
                            summaryRaw.updated = serverVideos.get("updated").asInt
                            summaryRaw.deleted = serverVideos.get("deleted").asInt
                            summary.server = summaryRaw
                        }
                    }
                    // The video summary uses the same helper and key set as photos.
                    getOtherProperties(summary, videos)
                    result.summaryVideos = summary
                }
            }
            return result
        }
    }

    /**
     * Every array item needs string "name" and "type" values. A missing one throws.
     */
    class AccountInfoArrayDeserializer : JsonDeserializer<Array<AccountInfo>> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Array<AccountInfo> {
            val mainArr = jElement.asJsonArray
            var infos = emptyArray<AccountInfo>()
            for (arrItem in mainArr) {
                val obj = arrItem.asJsonObject
                val name = obj.get("name").asString
                val type = obj.get("type").asString
                infos += AccountInfo(name, type)
            }
            return infos
        }
    }

    class LimitsDeserializer : JsonDeserializer<Limits> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Limits {
            val obj = jElement.asJsonObject
            // Each limit may come under a singular or a plural key; -1 when absent
            val contactCount = if (obj.get("contact") != null) obj.get("contact").asInt else if (obj.get("contacts") != null) obj.get("contacts").asInt else -1
            // SMS has only the singular key. For example, {"contacts":500} gives contactCount 500
            // and smsCount -1.
            val smsCount = if (obj.get("sms") != null) obj.get("sms").asInt else -1
            val noteCount = if (obj.get("note") != null) obj.get("note").asInt else if (obj.get("notes") != null) obj.get("notes").asInt else -1
            val eventCount = if (obj.get("event") != null) obj.get("event").asInt else if (obj.get("events") != null) obj.get("events").asInt else -1
            val deviceCount = if (obj.get("device") != null) obj.get("device").asInt else if (obj.get("devices") != null) obj.get("devices").asInt else -1
            val taskCount = if (obj.get("task") != null) obj.get("task").asInt else if (obj.get("tasks") != null) obj.get("tasks").asInt else -1
            val limits = Limits()
            limits.contactCount = contactCount
            limits.smsCount = smsCount
            limits.noteCount = noteCount
            limits.eventCount = eventCount
            limits.deviceCount = deviceCount
            limits.taskCount = taskCount
            return limits
        }
    }

    /**
     * Writes only the singular keys, which LimitsDeserializer checks before the plural ones.
     */
    class LimitsSerializer : JsonSerializer<Limits> {
        override fun serialize(src: Limits, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            val obj = JsonObject()
            obj.addProperty("contact", src.contactCount)
            obj.addProperty("event", src.eventCount)
            obj.addProperty("task", src.taskCount)
            obj.addProperty("note", src.noteCount)
            obj.addProperty("sms", src.smsCount)
            obj.addProperty("device", src.deviceCount)
            return obj
        }
    }

    /**
     * Mirror of SyncResultDeserializer. Each summary is written only when set, and within it
     * client and server only when set. isFast is written only when syncInfo exists, and
     * smsSyncRequired is always written.
     */
    class SyncResultSerializer : JsonSerializer<RestSyncResultAdvanced> {
        override fun serialize(src: RestSyncResultAdvanced, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            // Writes the sixteen refusal counters into the same object as client and server. When
            // totalBytes is set, its ten byte counters go into a nested object.
            fun addOtherProperties(obj: JsonObject, summaryPhotos: MediaFileSyncSummary?) {
                obj.addProperty("quotaLimitRefused", summaryPhotos?.quotaLimitRefused)
                obj.addProperty("clientErrorRefused", summaryPhotos?.clientErrorRefused)
                obj.addProperty("clientConnectionRefused", summaryPhotos?.clientConnectionRefused)
                obj.addProperty("clientWifiLimitRefused", summaryPhotos?.clientWifiLimitRefused)
                obj.addProperty("clientDataLimitRefused", summaryPhotos?.clientDataLimitRefused)
                obj.addProperty("clientRoamingRefused", summaryPhotos?.clientRoamingRefused)
                obj.addProperty("clientCancelRefused", summaryPhotos?.clientCancelRefused)
                obj.addProperty("clientChargingRefused", summaryPhotos?.clientChargingRefused)
                obj.addProperty("clientNoSpaceRefused", summaryPhotos?.clientNoSpaceRefused)
                obj.addProperty("serverErrorRefused", summaryPhotos?.serverErrorRefused)
                obj.addProperty("serverConnectionRefused", summaryPhotos?.serverConnectionRefused)
                obj.addProperty("serverWifiLimitRefused", summaryPhotos?.serverWifiLimitRefused)
                obj.addProperty("serverDataLimitRefused", summaryPhotos?.serverDataLimitRefused)
                obj.addProperty("serverRoamingRefused", summaryPhotos?.serverRoamingRefused)
                obj.addProperty("serverCancelRefused", summaryPhotos?.serverCancelRefused)
                obj.addProperty("serverChargingRefused", summaryPhotos?.serverChargingRefused)

                val totalBytesSum = summaryPhotos?.totalBytes
                if(totalBytesSum != null) {
                    val totalBytesObj = JsonObject()
                    totalBytesObj.addProperty("created", totalBytesSum.created)
                    totalBytesObj.addProperty("updated", totalBytesSum.updated)
                    totalBytesObj.addProperty("quotaLimitRefused", totalBytesSum.quotaLimitRefused)
                    totalBytesObj.addProperty("serverErrorRefused", totalBytesSum.serverErrorRefused)
                    totalBytesObj.addProperty("serverConnectionRefused", totalBytesSum.serverConnectionRefused)
                    totalBytesObj.addProperty("serverWifiLimitRefused", totalBytesSum.serverWifiLimitRefused)
                    totalBytesObj.addProperty("serverDataLimitRefused", totalBytesSum.serverDataLimitRefused)
                    totalBytesObj.addProperty("serverRoamingRefused", totalBytesSum.serverRoamingRefused)
                    totalBytesObj.addProperty("serverCancelRefused", totalBytesSum.serverCancelRefused)
                    totalBytesObj.addProperty("serverChargingRefused", totalBytesSum.serverChargingRefused)

                    obj.add("totalBytes", totalBytesObj)
                }
            }

            val obj = JsonObject()
            if (src.summaryContacts != null) {
                val sum = JsonObject()
                val client = src.summaryContacts?.client
                if (client != null) {
                    val clientObj = JsonObject()
                    clientObj.addProperty("created", client.created)
                    clientObj.addProperty("updated", client.updated)
                    clientObj.addProperty("deleted", client.deleted)
                    sum.add("client", clientObj)
                }
                val server = src.summaryContacts?.server
                if (server != null) {
                    val serverObj = JsonObject()
                    serverObj.addProperty("created", server.created)
                    serverObj.addProperty("updated", server.updated)
                    serverObj.addProperty("deleted", server.deleted)
                    sum.add("server", serverObj)
                }
                obj.add("summaryContacts", sum)
            }
            if (src.summarySms != null) {
                val sum = JsonObject()
                val client = src.summarySms?.client
                if (client != null) {
                    val clientObj = JsonObject()
                    clientObj.addProperty("created", client.created)
                    clientObj.addProperty("deleted", client.deleted)
                    sum.add("client", clientObj)
                }
                val server = src.summarySms?.server
                if (server != null) {
                    val serverObj = JsonObject()
                    serverObj.addProperty("created", server.created)
                    serverObj.addProperty("deleted", server.deleted)
                    sum.add("server", serverObj)
                }
                obj.add("summarySms", sum)
            }
            if (src.summaryCallLogs != null) {
                val sum = JsonObject()
                val client = src.summaryCallLogs?.client
                if (client != null) {
                    val clientObj = JsonObject()
                    clientObj.addProperty("created", client.created)
                    clientObj.addProperty("deleted", client.deleted)
                    sum.add("client", clientObj)
                }
                val server = src.summaryCallLogs?.server
                if (server != null) {
                    val serverObj = JsonObject()
                    serverObj.addProperty("created", server.created)
                    serverObj.addProperty("deleted", server.deleted)
                    sum.add("server", serverObj)
                }
                obj.add("summaryCallLogs", sum)
            }
            if (src.summaryPhotos != null) {
                val sum = JsonObject()
                val client = src.summaryPhotos?.client
                if (client != null) {
                    val clientObj = JsonObject()
                    clientObj.addProperty("created", client.created)
                    clientObj.addProperty("updated", client.updated)
                    clientObj.addProperty("deleted", client.deleted)
                    sum.add("client", clientObj)
                }
                val server = src.summaryPhotos?.server
                if (server != null) {
                    val serverObj = JsonObject()
                    serverObj.addProperty("created", server.created)
                    serverObj.addProperty("updated", server.updated)
                    serverObj.addProperty("deleted", server.deleted)
                    sum.add("server", serverObj)
                }
                addOtherProperties(sum, src.summaryPhotos)
                obj.add("summaryPhotos", sum)
            }
            if (src.summaryVideos != null) {
                val sum = JsonObject()
                val client = src.summaryVideos?.client
                if (client != null) {
                    val clientObj = JsonObject()
                    clientObj.addProperty("created", client.created)
                    clientObj.addProperty("updated", client.updated)
                    clientObj.addProperty("deleted", client.deleted)
                    sum.add("client", clientObj)
                }
                val server = src.summaryVideos?.server
                if (server != null) {
                    val serverObj = JsonObject()
                    serverObj.addProperty("created", server.created)
                    serverObj.addProperty("updated", server.updated)
                    serverObj.addProperty("deleted", server.deleted)
                    sum.add("server", serverObj)
                }
                addOtherProperties(sum, src.summaryVideos)
                obj.add("summaryVideos", sum)
            }
            if (src.syncInfo != null) {
                obj.addProperty("isFast", src.syncInfo?.isFast)
            }
            obj.addProperty("smsSyncRequired", src.smsSyncRequired)
            return obj
        }
    }

    /**
     * Flat layout: name parts, department, organization, photo and note are top-level keys. The
     * birthday uses its toString() form. The item lists are copied the same way as in
     * SyncDataRequestSerializer, and metadata becomes a JSON object.
     */
    class ContactSerializer : JsonSerializer<Contact> {
        override fun serialize(src: Contact, typeOfSrc: Type, context: JsonSerializationContext): JsonElement {
            val pimObj = JsonObject()
            pimObj.addProperty("pimtype", PimType.contact.toString())
            pimObj.addProperty("firstName", src.firstName)
            pimObj.addProperty("lastName", src.lastName)
            pimObj.addProperty("namePrefix", src.namePrefix)
            pimObj.addProperty("nameSuffix", src.nameSuffix)
            pimObj.addProperty("otherName", src.otherName)
            pimObj.addProperty("nickName", src.nickName)
            pimObj.addProperty("title", src.title)
            pimObj.addProperty("department", src.department)
            pimObj.addProperty("organization", src.organization)
            pimObj.addProperty("photo", src.photo)
            pimObj.addProperty("note", src.note)
            if(src.birthday != null) {
                pimObj.addProperty("birthday", src.birthday.toString())
            }
            var phones: Array<Contact.Companion.Phone>? = emptyArray()
            if(src.phones != null) {
                for (contactPhone in src.phones!!) {
                    val p = Contact.Companion.Phone()
                    p.number = contactPhone.number
                    p.type = contactPhone.type
                    p.preferred = contactPhone.preferred
                    phones = phones!! + p
                }
            }
            pimObj.add("phones", context.serialize(phones))
            var emails: Array<Contact.Companion.Email>? = emptyArray()
            if(src.emails != null) {
                for (contactEmail in src.emails!!) {
                    val m = Contact.Companion.Email()
                    m.address = contactEmail.address
                    m.type = contactEmail.type
                    m.preferred = contactEmail.preferred
                    emails = emails!! + m
                }
            }
            pimObj.add("emails", context.serialize(emails))
            var addresses: Array<Contact.Companion.Address>? = emptyArray()
            if(src.addresses != null) {
                for (contactAddress in src.addresses!!) {
                    val a = Contact.Companion.Address()
                    a.pobox = contactAddress.pobox
                    a.city = contactAddress.city
                    a.region = contactAddress.region
                    a.street = contactAddress.street
                    a.country = contactAddress.country
                    a.code = contactAddress.code
                    a.extended = contactAddress.extended
                    a.type = contactAddress.type
                    a.preferred = contactAddress.preferred
                    addresses = addresses!! + a
                }
            }
            pimObj.add("addresses", context.serialize(addresses))
            var urls: Array<Contact.Companion.Url>? = emptyArray()
            if(src.urls != null) {
                for (contactUrl in src.urls!!) {
                    val u = Contact.Companion.Url()
                    u.uri = contactUrl.uri
                    u.type = contactUrl.type
                    u.preferred = contactUrl.preferred
                    urls = urls!! + u
                }
            }
            pimObj.add("urls", context.serialize(urls))

            // Metadata
            val metadata = mutableMapOf<String, String>()
            if(src.metadata != null) {
                for (entry in src.metadata!!.entries) {
                    metadata[entry.key] = entry.value
                }
            }
            pimObj.add("metadata", context.serialize(metadata))
            return pimObj
        }
    }

    /**
     * Parses each array element with ContactDeserializer through an inner Gson, keeping array
     * order.
     */
    class ContactSeqDeserializer : JsonDeserializer<Array<Contact>> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Array<Contact> {
            val mainArr = jElement.asJsonArray
            val gson = GsonBuilder().registerTypeAdapter(Contact::class.java, ContactDeserializer()).create()
            var contacts = emptyArray<Contact>()
            for (arrItem in mainArr) {
                contacts += gson.fromJson(arrItem, Contact::class.java) as Contact
            }
            return contacts
        }
    }

    /**
     * Each section sits in its own try block. A missing or malformed section leaves those Contact
     * fields at their defaults without failing the whole contact. note and birthday are outside
     * any try and must be strings when present.
     */
    class ContactDeserializer : JsonDeserializer<Contact> {
        override fun deserialize(jElement: JsonElement, typeOfT: Type, context: JsonDeserializationContext): Contact {
            val jsonObject = jElement.asJsonObject
            val contact = Contact()

            // Name
            try {
                val nameObj = jsonObject.get("name").asJsonObject
                val nameGiven = nameObj.get("given")
                val nameFamily = nameObj.get("family")
                val namePrefix = nameObj.get("prefix")
                val nameSuffix = nameObj.get("suffix")
                val nameOther = nameObj.get("other")
                val nameNickName = nameObj.get("nickname")
                val nameTitle = nameObj.get("title")

                contact.firstName = nameGiven?.asString
                contact.lastName = nameFamily?.asString
                contact.namePrefix = namePrefix?.asString
                contact.nameSuffix = nameSuffix?.asString
                contact.otherName = nameOther?.asString
                contact.nickName = nameNickName?.asString
                contact.title = nameTitle?.asString
            } catch (ex: Exception) {
            }

            //MISC
            val note = jsonObject.get("note")
            val birthday = jsonObject.get("birthday")
            // Plain reflective Gson for phone, email, address and url items, so their JSON keys
            // must match those classes' field names.
            val gson = Gson()

            contact.note = note?.asString
            // A present birthday string is passed to Tools.editDate. An absent one leaves birthday
            // null.
            contact.birthday = if (birthday != null) Tools.editDate(birthday.asString) else null

            // Organization; only the first unit is kept as the department
            try {
                val organizationObj = jsonObject.get("organization").asJsonObject
                val organizationCompay = organizationObj.get("name")
                contact.organization = organizationCompay?.asString
                // The organization name is set before units are read. A missing "units" array
                // throws after that point, so the name is kept while the department stays unset.
                val organizationUnits = organizationObj.get("units").asJsonArray
                var units = emptyArray<String>()
                for (organizationUnit in organizationUnits) {
                    units += organizationUnit.asString
                }
                contact.department = if (units.isEmpty()) null else units[0]
            } catch (ex: Exception) {
            }

            // Photo
            try {
                val photo = jsonObject.get("photo").asJsonObject
                val photo_b64 = photo.get("data_b64")
                // A photo object without "data_b64" leaves photo null, while a missing "photo"
                // object is swallowed by the catch.
                contact.photo = if (photo_b64 != null) photo_b64.asString else null
            } catch (ex: Exception) {
            }

            // Phones
            try {
                val phones = jsonObject.get("phones").asJsonArray
                var _phones = emptyArray<Contact.Companion.Phone>()
                for (phone in phones) {
                    // The try surrounds the whole loop, so one malformed phone entry discards the
                    // entire phones list. The same holds for emails, addresses and urls.
                    _phones += gson.fromJson(phone, Contact.Companion.Phone::class.java) as Contact.Companion.Phone
                }
                contact.phones = _phones
            } catch (ex: Exception) {
            }

            // Emails
            try {
                val emails = jsonObject.get("emails").asJsonArray
                var _emails = emptyArray<Contact.Companion.Email>()
                for (email in emails) {
                    _emails += gson.fromJson(email, Contact.Companion.Email::class.java) as Contact.Companion.Email
                }
                contact.emails = _emails
            } catch (ex: Exception) {
            }

            // Addresses
            try {
                val addresses = jsonObject.get("addresses").asJsonArray
                var _addresses = emptyArray<Contact.Companion.Address>()
                for (address in addresses) {
                    _addresses += gson.fromJson(address, Contact.Companion.Address::class.java) as Contact.Companion.Address
                }
                contact.addresses = _addresses
            } catch (ex: Exception) {
            }

            // URLs
            try {
                val urls = jsonObject.get("urls").asJsonArray
                var _urls = emptyArray<Contact.Companion.Url>()
                for (url in urls) {
                    _urls += gson.fromJson(url, Contact.Companion.Url::class.java) as Contact.Companion.Url
                }
                contact.urls = _urls
            } catch (ex: Exception) {
            }

            //Metadata
            val metadata = jsonObject.get("metadata")
            contact.metadata = mutableMapOf()

            return contact
        }
    }
}
