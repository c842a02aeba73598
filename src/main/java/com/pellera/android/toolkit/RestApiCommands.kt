/*
 * Sends the app's REST requests through HttpURLConnection and builds the JSON bodies describing
 * the device and user settings. Each public request method opens a fresh connection from a URL
 * string, sets caching off, keep-alive and Accept-Language from the context locale, usually adds
 * authorization, and writes an optional body. It then hands the connection to
 * getHttpConnectionResponse, which turns error statuses and I/O failures into the app's exception
 * types. The latest connection is kept in a single field for close(), and every request overwrites
 * it, so an instance serves one request at a time and a returned stream should be consumed before
 * the next request. File transfer runs in chunks with custom Pc- headers in both directions.
 */
package com.pellera.android.toolkit

import android.graphics.BitmapFactory
import android.net.Uri
import android.util.Base64
import android.util.Log
import com.google.gson.Gson
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.pellera.android.app.ApiException
import com.pellera.android.app.Captcha
import com.pellera.android.app.CaptchaFormat
import com.pellera.android.app.ConnectionException
import com.pellera.android.app.DodgerException
import com.pellera.android.app.FormApiException
import com.pellera.android.app.MediaFile
import com.pellera.android.app.MediaFileMetadata
import com.pellera.android.app.MediaFileModification
import com.pellera.android.app.ModificationResult
import com.pellera.android.app.PimType
import com.pellera.android.app.Preferences
import com.pellera.android.app.RequestMethod
import com.pellera.android.app.RestApiContext
import com.pellera.android.app.RestCredentials
import com.pellera.android.app.RestDeviceInfo
import com.pellera.android.app.RestoredMediaFileChunk
import com.pellera.android.app.ServerApiException
import com.pellera.android.app.TypeOfSync
import com.pellera.android.app.UnauthorizedException
import java.io.BufferedWriter
import java.io.ByteArrayInputStream
import java.io.DataOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStreamWriter
import java.net.HttpURLConnection
import java.net.SocketException
import java.net.SocketTimeoutException
import java.net.URL
import java.net.UnknownHostException
import java.nio.charset.Charset
import java.text.ParseException
import javax.net.ssl.SSLException

class RestApiCommands(val context: RestApiContext) {

    // currently used for connection to the server
    private var urlConnection: HttpURLConnection? = null

    /**
     * Counter behind fetchNumber; it starts at 0, so the first number handed out is 1.
     */
    private var number: Int = 0
    /**
     * Shared by getCallLUID and getSmsLUID, so faked ids never repeat across both kinds within one
     * instance: a null call id followed by a null sms id yields faked ids built from 1 and then 2.
     */
    private var fakedLUID = 0

    /**
     * A null id gets a fresh counter-based LUID with the "faked" prefix; a real id gets the "call"
     * prefix.
     */
    private fun getCallLUID(id: String?): String {
        return if(id == null) {
            fakedLUID += 1
            Tools.givePrefixToLUID (fakedLUID.toString(), "faked")
        } else {
            Tools.givePrefixToLUID (id, "call")
        }
    }

    /**
     * Reading responseCode sends the request, and for POST or PUT the body has already been
     * written. Statuses below 300 return the connection. 401 and 403 throw at once, while 412, 429
     * and 507 return the connection so the caller can inspect the status. Any other status of 300
     * or more reads the error body and throws. Every exception, including the ones thrown here,
     * passes through the catch block, is reported and remapped, so this method never returns null
     * even though its type allows it.
     */
    @Throws(ConnectionException::class, DodgerException::class, FormApiException::class, ServerApiException::class, UnauthorizedException::class, IOException::class)
    private fun getHttpConnectionResponse(urlConnection: HttpURLConnection, commandName: String): HttpURLConnection? {
        return try {
            val serverResponseCode = urlConnection.responseCode
            if (serverResponseCode >= 300) {
                when (serverResponseCode) {
                    401 -> throw UnauthorizedException()
                    403 -> throw DodgerException("DODGER: Sync is forbidden for this device!")
                    // These statuses reach the wrappers, where
                    // getHttpConnectionResponseStatusAndStream hands the caller the error stream.
                    412, 429, 507 -> {
                        // these responses are returned to the caller
                    }
                    else -> {
                        var messageForUser: String? = null
                        var errorForUser: String? = null

                        try {
                            // errorStream is null when the server sent no body; readBytes then
                            // fails, and the catch falls back to the status-line message.
                            val errorStream = urlConnection.errorStream.readBytes()
                            messageForUser = String(errorStream, Charset.forName("UTF-8") )
                        } catch (ex: Exception) {
                            errorForUser = urlConnection.responseMessage
                        } finally {
                            // Runs whether or not reading worked; the safe call covers a reply
                            // without an error body.
                            urlConnection.errorStream?.close()
                        }
                        if (messageForUser != null) {
                            Log.e(Tools.LOG_TAG, "ERROR: serverResponseCode = $serverResponseCode / error = $messageForUser")
                            // A body that is not a parsable error response is thrown as
                            // ServerApiException with the raw text as both message and user error.
                            val apiError = try {
                                GsonTools.parseErrorResponse(messageForUser)
                            } catch (e: Exception){
                                throw ServerApiException(serverResponseCode, messageForUser, messageForUser)
                            }

                            if(apiError != null) {
                                errorForUser = apiError.message
                                // A parsed error must carry a non-null fieldErrors list. Any field
                                // error makes this a form error; otherwise only the message is
                                // kept for the user.
                                if (apiError.fieldErrors!!.isNotEmpty()) {
                                    throw FormApiException (apiError)
                                }
                            }
                        }
                        // An empty string stands in for a missing part: a 500 whose body could not
                        // be read gives ServerApiException(500, "", responseMessage).
                        throw ServerApiException(serverResponseCode, messageForUser ?: "", errorForUser ?: "")
                    }
                }
            }
            // else all good
            urlConnection
        } catch (e: Exception) {
            // Reporting happens before remapping, so failures raised inside the try block are
            // reported too.
            AppTools.reportException(e, commandName, null)
            when (e) {
                is ServerApiException -> {
                    // 408 and 410 become ConnectionException, so they are treated as connection
                    // trouble rather than server errors. For example, a 410 is thrown as
                    // ServerApiException(410, ...) above and arrives here as
                    // ConnectionException("Server connection").
                    when (e.statusCode) {
                        401 -> {
                            Log.w(Tools.LOG_TAG, String.format("%s server replied %d: %s", commandName, e.statusCode, e::class.java.name), e)
                            throw UnauthorizedException(e)
                        }
                        408, 410 -> {
                            Log.w(Tools.LOG_TAG, String.format("%s server replied %d: %s", commandName, e.statusCode, e::class.java.name), e)
                            // A real connection problem, we need to let the user know about that
                            throw ConnectionException("Server connection", e)
                        }
                        else -> {
                            Log.e(String.format("%s server failed: %s", commandName, e::class.java.name), e::class.java.name)
                            throw e
                        }
                    }
                }
                is ApiException -> {
                    Log.e(Tools.LOG_TAG, String.format("%s user failed: %s", commandName, e::class.java.name), e)
                    throw e
                }
                is SocketException,
                is SocketTimeoutException,
                is SSLException,
                is UnknownHostException,
                is IOException,
                is ConnectionException -> {
                    // A real connection problem, we need to let the user know about that
                    Log.w(Tools.LOG_TAG, String.format("%s connection failed: %s", commandName, e::class.java.name), e)
                    throw ConnectionException("Device connection", e)
                }
                else -> {
                    // Anything not matched above, such as a NullPointerException, is logged and
                    // rethrown unchanged.
                    Log.e(String.format("%s server failed: %s", commandName, e::class.java.name), e::class.java.name)
                    throw e
                }
            }
        }
    }

    /**
     * Returns the status and the first Etag header value, or null for the ETag when the header is
     * absent. The body is not read.
     */
    @Throws(ConnectionException::class, DodgerException::class, FormApiException::class, ServerApiException::class, UnauthorizedException::class, IOException::class)
    private fun getHttpConnectionResponseStatusAndEtag(
        urlConnection: HttpURLConnection,
        commandName: String
    ): Pair<Int, String?>? {
        var ret: Pair<Int, String?>? = null
        val httpConnectionResponse = getHttpConnectionResponse(urlConnection, commandName)
        if(httpConnectionResponse != null) {
            val etagList = httpConnectionResponse.headerFields["Etag"]
            ret = Pair(
                httpConnectionResponse.responseCode,
                etagList?.first())
        }
        return ret
    }

    /**
     * The caller receives the stream and is responsible for reading and closing it before close()
     * or the next request disconnects the connection.
     */
    @Throws(ConnectionException::class, DodgerException::class, FormApiException::class, ServerApiException::class, UnauthorizedException::class, IOException::class)
    private fun getHttpConnectionResponseStatusAndStream(
        urlConnection: HttpURLConnection,
        commandName: String
    ): Pair<Int, InputStream?>? {
        var ret: Pair<Int, InputStream?>? = null
        val httpConnectionResponse = getHttpConnectionResponse(urlConnection, commandName)
        if(httpConnectionResponse != null) {
            // Reading inputStream happens outside the exception mapping in
            // getHttpConnectionResponse. For the 412, 429 and 507 statuses passed through,
            // inputStream would throw an IOException, so the error stream is returned instead.
            ret = Pair(httpConnectionResponse.responseCode, if (httpConnectionResponse.responseCode >= 400) httpConnectionResponse.errorStream else httpConnectionResponse.inputStream)
        }
        return ret
    }

    /**
     * Unlike the status-and-stream variant, this always reads inputStream. A passed-through 412,
     * 429 or 507 therefore surfaces as the IOException from inputStream, outside the exception
     * mapping.
     */
    @Throws(ConnectionException::class, DodgerException::class, FormApiException::class, ServerApiException::class, UnauthorizedException::class, IOException::class)
    private fun getHttpConnectionResponseStream(
        urlConnection: HttpURLConnection,
        commandName: String
    ): InputStream? {
        var ret: InputStream? = null
        val httpConnectionResponse = getHttpConnectionResponse(urlConnection, commandName)
        if(httpConnectionResponse != null) {
            ret = httpConnectionResponse.inputStream
        }
        return ret
    }

    /**
     * Same scheme as getCallLUID, with the "sms" prefix and the shared faked counter.
     */
    private fun getSmsLUID(id: String?): String {
        return if(id == null) {
            fakedLUID += 1
            Tools.givePrefixToLUID (fakedLUID.toString(), "faked")
        } else {
            Tools.givePrefixToLUID (id, "sms")
        }
    }

    /**
     * Disconnects only the connection from the most recent request, and does nothing if no request
     * has been made yet.
     */
    fun close() {
        urlConnection?.disconnect()
    }

    /**
     * Issues a GET, the default method, for one chunk of a stored file. Offset and length go in
     * Pc- headers, and the first chunk also asks for an md5 checksum. Only a 200 reply produces a
     * result; the passed-through 412, 429 and 507, or any other 2xx status, return null. On
     * success the file's metadata is rebuilt from the response headers, and the open body stream
     * goes to the caller inside RestoredMediaFileChunk.
     */
    @Throws(ConnectionException::class, DodgerException::class, FormApiException::class, ServerApiException::class, UnauthorizedException::class, IOException::class, ParseException::class)
    fun downloadFileChunk(
        name: String,
        urlSource: String,
        credentials: RestCredentials,
        fileId: String,
        chunkSize: Long,
        chunkOffset: Int
    ): RestoredMediaFileChunk? {
        var restoredMediaFileChunk: RestoredMediaFileChunk? = null

        val url = URL(urlSource)
        urlConnection = url.openConnection() as HttpURLConnection
        urlConnection!!.useCaches = false
        urlConnection!!.setRequestProperty("Connection", "Keep-Alive")
        urlConnection!!.setRequestProperty("Accept-Language", context.locale.toString())
        // credentials
        val basicAuth = "Basic " + Base64.encodeToString(
            "${credentials.username}:${credentials.password}".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
        // The value is Base64 of "username:password" in UTF-8. NO_WRAP keeps line breaks out of
        // it, which would otherwise corrupt the header. The other request methods build the same
        // value.
        urlConnection!!.setRequestProperty("Authorization", basicAuth)

        urlConnection!!.setRequestProperty("Pc-Chunk-Offset", chunkOffset.toString())
        urlConnection!!.setRequestProperty("Pc-Chunk-Length", chunkSize.toString())
        // Only the first chunk asks for a checksum method.
        if(chunkOffset == 0) {
            urlConnection!!.setRequestProperty("Pc-Checksum-Method", "md5")
        }

        val httpConnectionResponse = getHttpConnectionResponse(urlConnection!!, name)
        if (httpConnectionResponse != null && httpConnectionResponse.responseCode == 200) {
            val fileToRestore = MediaFile()
            fileToRestore.id = fileId
            var isFinalChunk = false
            // 1. create MediaFile object with metadata
            for ((key, _) in httpConnectionResponse.headerFields) {
                // Unknown header keys, and the null key that stands for the status line, match no
                // branch and are ignored.
                when (key) {
                    "Pc-Byte-Size" -> fileToRestore.size =
                        httpConnectionResponse.getHeaderField(key).toLong()
                    "Pc-Content-Type" -> fileToRestore.mimeType =
                        httpConnectionResponse.getHeaderField(key)
                    "Pc-Display-Name" -> fileToRestore.displayName =
                        Tools.decodeUrlString(httpConnectionResponse.getHeaderField(key))
                    "Pc-Created" -> {
                        // ensure that we have always first 19 characters - always the same format
                        val orig = httpConnectionResponse.getHeaderField(key)
                        // Only the first 19 characters are parsed, dropping any trailing part. A
                        // shorter value throws StringIndexOutOfBoundsException, and an unparsable
                        // one fails on date!!. Neither is caught here.
                        val firstNineteen = orig.substring(0, 19)
                        val date = Tools.parseHeaderDate(firstNineteen)
                        fileToRestore.dateTaken = date!!.time.toString()
                    }
                    "Pc-Metadata" ->
                        try {
                            // Failures in this block are swallowed, which leaves bucketName and
                            // uri unset while the other fields still apply.
                            val str = httpConnectionResponse.getHeaderField(key)
                            val decodedStr = Tools.decodeUrlString(str)
                            val metadata: MediaFileMetadata = GsonTools.parseMetadata(decodedStr)
                            fileToRestore.bucketName = metadata.collection
                            fileToRestore.uri = metadata.uri
                        } catch (e: Exception) {
                            // unparsable metadata is ignored
                        }
                    "Pc-Group-Id" -> fileToRestore.groupId =
                        httpConnectionResponse.getHeaderField(key)
                    "Etag" -> fileToRestore.eTag =
                        httpConnectionResponse.getHeaderField(key)
                    "Pc-Final-Chunk" ->
                        isFinalChunk = httpConnectionResponse.getHeaderField(key) == "1"
                }
            }

            // The stream is not read here; it stays tied to urlConnection, which the next request
            // or close() replaces or disconnects.
            val inputStream = httpConnectionResponse.inputStream
            // HttpURLConnection reports -1 when the length is unknown, and that value is passed on
            // as is.
            val contentLength = httpConnectionResponse.contentLength.toLong()

            restoredMediaFileChunk = RestoredMediaFileChunk(fileToRestore, inputStream,
                contentLength, isFinalChunk)
        }

        return restoredMediaFileChunk
    }

    /**
     * Pre-increment: successive calls return 1, 2, 3 and so on.
     */
    fun fetchNumber(): Int {
        return ++number
    }

    /**
     * sms and phonecall results go through the prefix helpers, where a null luid gets a faked id.
     * Every other type must carry a non-null luid, or !! throws.
     */
    fun getLUID(modification: ModificationResult): String {
        return when(modification.pimType) {
            PimType.sms -> getSmsLUID(modification.luid)
            PimType.phonecall -> getCallLUID(modification.luid)
            else -> modification.luid!!
        }
    }

    /**
     * DELETE with Basic authorization and no body. The result is the same status-and-stream pair
     * as GET.
     */
    @Throws(ConnectionException::class, DodgerException::class, FormApiException::class, ServerApiException::class, UnauthorizedException::class, IOException::class)
    fun httpConnectionDelete(
        name: String,
        urlSource: String,
        credentials: RestCredentials
    ): Pair<Int, InputStream?>? {
        var ret: Pair<Int, InputStream?>? = null
        val url = URL(urlSource)
        urlConnection = url.openConnection() as HttpURLConnection?

        if (urlConnection != null) {
            urlConnection!!.requestMethod = RequestMethod.DELETE.toString()
            urlConnection!!.useCaches = false
            urlConnection!!.setRequestProperty("Connection", "Keep-Alive")
            urlConnection!!.setRequestProperty("Accept-Language", context.locale.toString())
            // credentials
            val basicAuth = "Basic " + Base64.encodeToString(
                "${credentials.username}:${credentials.password}".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            urlConnection!!.setRequestProperty("Authorization", basicAuth)
            ret = getHttpConnectionResponseStatusAndStream(urlConnection!!, name)
        }
        return ret
    }

    /**
     * Uses the default GET method. When credentials is null, no Authorization header is sent at
     * all.
     */
    @Throws(ConnectionException::class, DodgerException::class, FormApiException::class, ServerApiException::class, UnauthorizedException::class, IOException::class)
    fun httpConnectionGet(
        name: String,
        urlSource: String,
        credentials: RestCredentials?
    ): Pair<Int, InputStream?>? {
        var ret: Pair<Int, InputStream?>? = null
        val url = URL(urlSource)
        urlConnection = url.openConnection() as HttpURLConnection?

        if (urlConnection != null) {
            urlConnection!!.useCaches = false
            urlConnection!!.setRequestProperty("Connection", "Keep-Alive")
            urlConnection!!.setRequestProperty("Accept-Language", context.locale.toString())
            if(credentials != null) {
                val basicAuth = "Basic " + Base64.encodeToString(
                    "${credentials.username}:${credentials.password}".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                urlConnection!!.setRequestProperty(
                    "Authorization",
                    basicAuth
                )
            }
            urlConnection!!.setRequestProperty("Accept", "application/json")

            ret = getHttpConnectionResponseStatusAndStream(urlConnection!!, name)
        }
        return ret
    }

    /**
     * POST with optional Basic credentials or a raw token. setRequestProperty replaces an earlier
     * value, so when both are given the authToken is what gets sent. A null or empty jsonString
     * sends no body and no Content-Type.
     */
    fun httpConnectionPost(
        name: String,
        urlSource: String,
        jsonString: String?,
        credentials: RestCredentials?,
        authToken: String?
    ): Pair<Int, InputStream?>? {
        var ret: Pair<Int, InputStream?>? = null
        val url = URL(urlSource)
        urlConnection = url.openConnection() as HttpURLConnection?

        if (urlConnection != null) {
            urlConnection!!.requestMethod = RequestMethod.POST.toString()
            urlConnection!!.useCaches = false
            urlConnection!!.setRequestProperty("Connection", "Keep-Alive")
            urlConnection!!.setRequestProperty("Accept-Language", context.locale.toString())
            // we accept JSON
            urlConnection!!.setRequestProperty("Accept", "application/json")
            if (credentials != null) {
                val basicAuth = "Basic " + Base64.encodeToString(
                    "${credentials.username}:${credentials.password}".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
                urlConnection!!.setRequestProperty(
                    "Authorization",
                    basicAuth
                )
            }
            if (authToken != null) {
                urlConnection!!.setRequestProperty(
                    "Authorization",
                    authToken
                )
            }
            if (jsonString != null && jsonString != "") {
                urlConnection!!.setRequestProperty(
                    "Content-Type",
                    "application/json"
                )
                urlConnection!!.doOutput = true
                // Setting doOutput before asking for outputStream is what lets the connection
                // accept a body.
                val outputStream = urlConnection!!.outputStream
                val dataOutputStream = DataOutputStream(outputStream)
                val writer = OutputStreamWriter(
                    dataOutputStream,
                    "UTF-8"
                )
                val bufferedWriter = BufferedWriter(writer)
                bufferedWriter.write(jsonString)
                // Closing the BufferedWriter flushes the JSON and closes the streams it wraps,
                // right down to the connection's output stream.
                bufferedWriter.close()

                dataOutputStream.flush()
                dataOutputStream.close()
            }
            // Returns straight away, so the ret assignment pattern of the other methods is not
            // used here.
            return getHttpConnectionResponseStatusAndStream(urlConnection!!, name)
        }
        return ret
    }

    /**
     * Same as POST but uses PUT, requires credentials, and has no token option.
     */
    @Throws(ConnectionException::class, DodgerException::class, FormApiException::class, ServerApiException::class, UnauthorizedException::class, IOException::class)
    fun httpConnectionPut(
        name: String,
        urlSource: String,
        jsonString: String?,
        credentials: RestCredentials
    ): Pair<Int, InputStream?>? {
        var ret: Pair<Int, InputStream?>? = null
        val url = URL(urlSource)
        urlConnection = url.openConnection() as HttpURLConnection?

        if (urlConnection != null) {
            urlConnection!!.requestMethod = RequestMethod.PUT.toString()
            urlConnection!!.useCaches = false
            urlConnection!!.setRequestProperty("Connection", "Keep-Alive")
            urlConnection!!.setRequestProperty("Accept-Language", context.locale.toString())
            // we accept JSON
            urlConnection!!.setRequestProperty("Accept", "application/json")
            // credentials
            val basicAuth = "Basic " + Base64.encodeToString(
                "${credentials.username}:${credentials.password}".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            urlConnection!!.setRequestProperty("Authorization", basicAuth)
            if (jsonString != null && jsonString != "") {
                urlConnection!!.setRequestProperty("Content-Type", "application/json")
                urlConnection!!.doOutput = true
                val outputStream = urlConnection!!.outputStream
                val dataOutputStream = DataOutputStream(outputStream)
                val writer = OutputStreamWriter(
                    dataOutputStream,
                    "UTF-8"
                )
                val bufferedWriter = BufferedWriter(writer)
                bufferedWriter.write(jsonString)
                bufferedWriter.close()

                dataOutputStream.flush()
                dataOutputStream.close()
            }
            ret = getHttpConnectionResponseStatusAndStream(urlConnection!!, name)
        }
        return ret
    }

    /**
     * POSTs the image options as a URL-encoded query string in the body and decodes the reply body
     * into a bitmap. The ticket code is read from the x-ticket-code header. A missing header or an
     * undecodable image makes the !! checks throw.
     */
    @Throws(ConnectionException::class, DodgerException::class, FormApiException::class, ServerApiException::class, UnauthorizedException::class, IOException::class)
    fun requestCaptcha(format: CaptchaFormat, urlSource: String, name: String): Captcha {
        val url = URL(urlSource)
        urlConnection = url.openConnection() as HttpURLConnection

        urlConnection!!.requestMethod = RequestMethod.POST.toString()
        urlConnection!!.useCaches = false
        urlConnection!!.setRequestProperty("Connection", "Keep-Alive")
        urlConnection!!.setRequestProperty("Accept-Language", context.locale.toString())

        // Uri.Builder percent-encodes each value. An imageWidth of 300 yields a body starting
        // "imageWidth=300&backgroundColor=" followed by the encoded colour values.
        val postDataParams = Uri.Builder()
            .appendQueryParameter("imageWidth", format.imageWidth.toString())
            .appendQueryParameter("backgroundColor", format.backgroundColor.toString())
            .appendQueryParameter("textColor", format.textColor.toString())
            .build()
            .encodedQuery

        urlConnection!!.setRequestProperty("Content-Type", "image/jpeg")

        urlConnection!!.doOutput = true
        val outputStream = urlConnection!!.outputStream
        val writer = OutputStreamWriter(outputStream, "UTF-8")
        val bufferedWriter = BufferedWriter(writer)
        bufferedWriter.write(postDataParams)
        bufferedWriter.flush()
        bufferedWriter.close()

        val image: InputStream? = getHttpConnectionResponseStream(urlConnection!!, name)
        val bitmap = BitmapFactory.decodeStream(image)
        // The header is still readable after the body was decoded, because it belongs to the same
        // connection.
        val ticketCode = urlConnection!!.getHeaderField("x-ticket-code")
        return Captcha(ticketCode!!, bitmap!!)
    }

    /**
     * Sends one chunk by PUT and returns the status together with the new ETag. The first chunk
     * (offset 0) carries the file's metadata headers. Later chunks send If-Match with the ETag
     * returned by the previous call, so a mismatch comes back as 412, which
     * getHttpConnectionResponse passes through. For example, the first call returns E1, the second
     * sends If-Match: E1, and the last also sends PC-Final-Chunk: 1.
     */
    @Throws(ConnectionException::class, DodgerException::class, FormApiException::class, ServerApiException::class, UnauthorizedException::class, IOException::class)
    fun uploadFileChunk(
        name: String,
        urlSource: String,
        credentials: RestCredentials,
        fileMimeType: String,
        fileModification: MediaFileModification,
        chunkStream: ByteArrayInputStream,
        chunkOffset: Long,
        previousETag: String,
        finalChunk: Boolean
    ): Pair<Int, String?>? {
        var ret: Pair<Int, String?>? = null
        val url = URL(urlSource)

        urlConnection = url.openConnection() as HttpURLConnection?

        if (urlConnection != null) {
            urlConnection!!.requestMethod = RequestMethod.PUT.toString()
            urlConnection!!.useCaches = false
            urlConnection!!.setRequestProperty("Connection", "Keep-Alive")
            urlConnection!!.setRequestProperty("Accept-Language", context.locale.toString())
            // credentials
            val basicAuth = "Basic " + Base64.encodeToString(
                "${credentials.username}:${credentials.password}".toByteArray(Charsets.UTF_8), Base64.NO_WRAP)
            urlConnection!!.setRequestProperty("Authorization", basicAuth)
            urlConnection!!.setRequestProperty(
                "Content-Type",
                "application/x-pc-chunk")
            urlConnection!!.setRequestProperty("PC-Chunk-Offset", chunkOffset.toString())
            // The first chunk needs file, modified, bucketName and uri all non-null, or the !!
            // checks throw before anything is sent.
            if(chunkOffset == 0.toLong()) {
                val createdStr = Tools.formatISO8601DateFromLong(fileModification.file!!.modified!!.toLong())
                val metadata = MediaFileMetadata(
                    fileModification.file!!.bucketName!!,
                    fileModification.file!!.uri!!)
                // The metadata JSON is URL-encoded so that it fits in a header value, and
                // downloadFileChunk decodes it the same way.
                val metadataStr = Tools.encodeUrlString(Gson().toJson(metadata))

                urlConnection!!.setRequestProperty("PC-Byte-Size", fileModification.file!!.size.toString())
                urlConnection!!.setRequestProperty("PC-Content-Type", fileMimeType)
                urlConnection!!.setRequestProperty("PC-Display-Name",
                    Tools.encodeUrlString(fileModification.file!!.displayName))
                urlConnection!!.setRequestProperty("PC-Created", createdStr)
                urlConnection!!.setRequestProperty("PC-Metadata", metadataStr)
            } else {
                // previousETag is ignored for the first chunk.
                urlConnection!!.setRequestProperty("If-Match", previousETag)
            }
            if(finalChunk) {
                urlConnection!!.setRequestProperty("PC-Final-Chunk", "1")
            }

            urlConnection!!.doOutput = true
            val outputStream = urlConnection!!.outputStream
            val dataOutputStream = DataOutputStream(outputStream)
            // The rest of chunkStream is read into memory and written in one go, so the stream
            // ends up consumed.
            val outputBuffer = chunkStream.readBytes()
            dataOutputStream.write(outputBuffer)
            dataOutputStream.flush()
            dataOutputStream.close()

            // The response body is never read; only the status and the ETag are returned.
            ret = getHttpConnectionResponseStatusAndEtag(urlConnection!!, name)
        }
        return ret
    }

    /**
     * Gson stores a null String value as JSON null, so missing device fields still appear as keys.
     * Only token is left out entirely when it is null.
     */
    fun writeDeviceInfo(device: RestDeviceInfo): JsonObject {
        val jsonObject = JsonObject()

        jsonObject.addProperty("manufacturer", device.manufacturer)
        jsonObject.addProperty("name", device.name)
        jsonObject.addProperty("model", device.model)
        jsonObject.addProperty("version", device.version)
        jsonObject.addProperty("uuid", device.uuid)
        // this 2 fields are send always
        jsonObject.addProperty("appName", "PelleRa for Android")
        jsonObject.addProperty("appVersion", device.appVersion)
        if(device.token != null) {
            jsonObject.addProperty("token", device.token)
        }

        return jsonObject
    }

    /**
     * Builds the diagnostic description of the user's sync setup from prefs.
     */
    fun writeUserInfo(prefs: Preferences, typeOfSync: TypeOfSync): JsonObject {
        val jsonObject = JsonObject()

        jsonObject.addProperty("userName", prefs.username)
        // premium account or not?
        jsonObject.addProperty("premiumUser", Info.isPremiumAccount(prefs.premiumUntil))

        jsonObject.addProperty("typeOfSync", typeOfSync.toString())
        if (typeOfSync != TypeOfSync.manual) {

            // A fixed value that does not depend on prefs: 7200/60 gives the string "120 minutes"
            // for every non-manual sync type.
            val minutes: Long = 7200L/60
            val textMinutes = "$minutes minutes"
            jsonObject.addProperty("intervalOfAutoSync", textMinutes)
        }
        jsonObject.addProperty("defaultAccount",
            prefs.defaultAccountInfoRaw)
        val accountListArray = AccountsTools.getAccountList(prefs.accountListString)
        val jsonArray = JsonArray()
        // getAccountList must return non-null. An empty list produces the string "empty!" instead
        // of an array, so readers of accountsToSync must handle both shapes.
        if(accountListArray!!.isNotEmpty()) {
            for(accountInfo in accountListArray) {
                val jsonAccountObject = JsonObject()

                jsonAccountObject.addProperty("name", accountInfo.name)
                jsonAccountObject.addProperty("type", accountInfo.type)
                jsonAccountObject.addProperty("count", accountInfo.itemsCount)
                jsonArray.add(jsonAccountObject)
            }
            jsonObject.add("accountsToSync", jsonArray)
        } else {
            jsonObject.addProperty("accountsToSync", "empty!")
        }

        // The contacts count is always included; the sms and calls counts appear only when their
        // sync is enabled.
        val jsonCounts = JsonObject()
        jsonCounts.addProperty("contacts", prefs.lastContactCount.countOnServer)
        if (prefs.smsSyncEnabled)
            jsonCounts.addProperty("sms", prefs.lastSmsCount.countOnServer)
        if (prefs.callLogSyncEnabled)
            jsonCounts.addProperty("calls", prefs.lastCallsCount.countOnServer)

        jsonObject.add("countsOnServer", jsonCounts)

        return jsonObject
    }
}
