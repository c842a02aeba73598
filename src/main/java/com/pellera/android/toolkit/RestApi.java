/*
 * Wraps the server's REST endpoints as blocking calls: configuration and captcha, user login and
 * registration, device registration, sync tickets and data exchange, media lists and chunked file
 * transfer, QR codes, vouchers and wake-up timers. Most methods build a URL in one of two ways:
 * they fill one of the path templates below with a device or user id and prefix the context's REST
 * base URL, or they take a ready URL from MediaTools. They then pass it, with optional JSON and
 * credentials, to the one shared RestApiCommands. That object answers with a pair of status code
 * and body stream, or with null. Callers here usually read the body as UTF-8, close the stream,
 * parse it with GsonTools and close the commands object before returning. Because each request
 * closes the same commands object and later requests use it again, the code relies on that object
 * being reusable after close().
 */
package com.pellera.android.toolkit;

import kotlin.NoWhenBranchMatchedException;
import kotlin.Pair;

import kotlin.collections.CollectionsKt;

import kotlin.io.ByteStreamsKt;

import kotlin.jvm.functions.Function2;

import kotlin.jvm.internal.Intrinsics;

import android.util.Log;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.pellera.android.api.media.MediaTools;
import com.pellera.android.app.Captcha;
import com.pellera.android.app.CaptchaFormat;
import com.pellera.android.app.ChangesInfo;
import com.pellera.android.app.Config;
import com.pellera.android.app.ConnectionException;
import com.pellera.android.app.DodgerException;
import com.pellera.android.app.FormApiException;
import com.pellera.android.app.LoginResponse;
import com.pellera.android.app.MediaFile;
import com.pellera.android.app.MediaFileModification;
import com.pellera.android.app.MediaGroup;
import com.pellera.android.app.MediaInfo;
import com.pellera.android.app.MediaPlan;
import com.pellera.android.app.Modification;
import com.pellera.android.app.ModificationResult;
import com.pellera.android.app.PimType;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.QrCode;
import com.pellera.android.app.RegisterResponse;
import com.pellera.android.app.RestApiContext;
import com.pellera.android.app.RestCredentials;
import com.pellera.android.app.RestDataOnServerInfo;
import com.pellera.android.app.RestDeviceId;
import com.pellera.android.app.RestDeviceInfo;
import com.pellera.android.app.RestFullServerDeviceInfo;
import com.pellera.android.app.RestSyncInfo;
import com.pellera.android.app.RestUserId;
import com.pellera.android.app.RestoredMediaFileChunk;
import com.pellera.android.app.SecuredDevice;
import com.pellera.android.app.SecuredId;
import com.pellera.android.app.SecuredUser;
import com.pellera.android.app.ServerApiException;
import com.pellera.android.app.ServerModificationsResponse;
import com.pellera.android.app.SyncDataRequest;
import com.pellera.android.app.SyncPostLuidsRequest;
import com.pellera.android.app.SyncWay;
import com.pellera.android.app.TypeOfSync;
import com.pellera.android.app.UnauthorizedException;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;
import java.text.ParseException;
import java.util.List;
import java.util.Map;

/**
 * Besides the cached RC flag, all fields are final strings or objects set once in the constructor;
 * the only mutable state is whatever the shared commands object keeps between its calls.
 */
public final class RestApi {

    /**
     * Supplies the REST base URL read by getUrl and the version info whose RC flag chooses between
     * MediaTools URL variants; the same context is handed to the commands object.
     */
    private final RestApiContext context;
    /**
     * Performs every HTTP call, chunk transfer and captcha request made here, and builds the
     * device and user JSON blocks that several bodies embed; request methods end by calling its
     * close().
     */
    private final RestApiCommands commands;

    /**
     * Used as the token "type" in the Google login body and as the scheme prefix of the Bearer
     * header in editEmail, so a token "abc" becomes the header value "Bearer google:abc".
     */
    private final String TYPE_GOOGLE = "google";

    /**
     * Read once at construction; only getGroupListJson uses this cached value, while the other
     * MediaTools lookups ask the context's version info again on every call.
     */
    private final boolean isRc;

    /**
     * The templates below are relative to context.restUrl() and are joined by getUrl; each %s is
     * filled by String.format, in most cases with a device or user id taken from the caller's id
     * object.
     */
    private final String CONFIG;

    private final String USER_LOGIN;                // free

    private final String USER_LOGIN_QR;                 // free
    private final String USER_REGISTRATION2_SIGNUP;             // free
    private final String USER_REGISTRATION2_VERIFICATION;       // free
    private final String USER_REGISTRATION2_FINISH;             // free
    /**
     * Filled with the user id; editEmail uses GOOGLE_SIGN_IN_USER_TOKEN instead when a Google
     * token is supplied.
     */
    private final String USER_EDIT_EMAIL;
    /**
     * Filled with the device id; sendUserAgreement posts to it with no body.
     */
    private final String USER_AGREEMENT;
    /**
     * Filled with the device id; resendConfirmEmail posts to it with no body and reports only the
     * status code.
     */
    private final String USER_RESEND_EMAIL;

    private final String GOOGLE_SIGN_IN_TOKEN_VERIFICATION; // free
    private final String GOOGLE_SIGN_IN_USER_REGISTRATION;  // free
    /**
     * Filled with the user id and paired with a Bearer header instead of basic credentials.
     */
    private final String GOOGLE_SIGN_IN_USER_TOKEN;

    private final String PASSWORD_RECOVERY; // free
    /**
     * Filled with the user id; the new device's own username and password travel in the body while
     * the user's credentials authenticate the call.
     */
    private final String DEVICE_REGISTRATION;
    private final String DEVICE_REGISTRATION_QR;    // free
    /**
     * Filled with the device id; read as raw JSON by getDeviceInfoJson and parsed by
     * getDeviceInfo.
     */
    private final String DEVICE_INFO;
    /**
     * Filled with the device id; getChangesInfo parses the answer into the same type as
     * DEVICE_INFO.
     */
    private final String DEVICE_CHANGES_INFO;
    /**
     * Filled with the device id; getServerChangesPreview parses the answer into ChangesInfo.
     */
    private final String DEVICE_CHANGES_PREVIEW;
    /**
     * Shared by getMediaPlan, which sends GET, and sendCurrentMediaPlanId, which sends POST with
     * the chosen plan id.
     */
    private final String DEVICE_MEDIA_PLAN;
    /**
     * Filled with the device id; getSyncTicket posts the sync request here and receives the ticket
     * used by the templates that follow.
     */
    private final String DEVICE_SYNC_TICKET;
    /**
     * Filled with device id then sync ticket; sendSyncData sends to it with PUT.
     */
    private final String DEVICE_SYNC_SEND_DATA;
    /**
     * Four slots: device id, ticket, the skip query and the optional limit query. For id "d1",
     * ticket "t9", skip 0 and limit 100 the result is "/device-basic/d1/sync/t9?skip=0&limit=100";
     * with a null limit it ends at "?skip=0".
     */
    private final String DEVICE_SYNC_GET_MODIFICATIONS;
    /**
     * Same text as DEVICE_SYNC_SEND_DATA; postSyncLuids also sends with PUT, so the two calls
     * differ only in their bodies.
     */
    private final String DEVICE_SYNC_POST_LUIDS;
    private final String DEVICE_QR_CODE_LOGIN;
    private final String DEVICE_VOUCHER;
    private final String O2_GURU_PROMO;
    /**
     * Slots are device id, timer name, minutes and two booleans. setWakeUpTimer with id "d1", name
     * "sync" and 30 minutes yields
     * "/device-basic/d1/wakeUpTimer?name=sync&minutes=30&periodical=true&textual=false".
     */
    private final String WAKE_UP_TIMER;
    /**
     * Only the timer name identifies the timer to remove; no minutes or flags are sent.
     */
    private final String DELETE_WAKE_UP_TIMER;
    /**
     * Not formatted; getCaptcha joins it with the base URL as is.
     */
    private final String CAPTCHA;


    /**
     * A null context throws at the first line, before any field is set; the commands object built
     * here is the only one this instance ever uses.
     */
    public RestApi(RestApiContext context) {
        Intrinsics.checkNotNullParameter(context, "context");
        this.context = context;
        this.commands = new RestApiCommands(context);

        // Cached here only for getGroupListJson and the isRc() getter.
        isRc = context.getVersionInfo().isRC();

        CONFIG = "/config";

        USER_LOGIN = "/users/login";

        USER_LOGIN_QR = "/users/otp/login";
        USER_REGISTRATION2_SIGNUP = "/users/registration2/signup";
        USER_REGISTRATION2_VERIFICATION = "/users/registration2/verification";
        USER_REGISTRATION2_FINISH = "/users/registration2/finish";
        USER_EDIT_EMAIL = "/user/%s/";
        USER_AGREEMENT = "/device-basic/%s/userAgreement";
        USER_RESEND_EMAIL = "/device-basic/%s/emailResend";

        GOOGLE_SIGN_IN_TOKEN_VERIFICATION = "/users/oauth/verification";
        GOOGLE_SIGN_IN_USER_REGISTRATION = "/users/oauth/registration";
        GOOGLE_SIGN_IN_USER_TOKEN = "/user-token/%s";

        PASSWORD_RECOVERY = "/users/password";
        DEVICE_REGISTRATION = "/user/%s/newDevice";
        DEVICE_REGISTRATION_QR = "/users/otp/newDevice";
        DEVICE_INFO = "/device-basic/%s/info/";
        DEVICE_CHANGES_INFO = "/device-basic/%s/syncEstimate/";
        DEVICE_CHANGES_PREVIEW = "/device-basic/%s/changesPreview/";
        DEVICE_MEDIA_PLAN = "/device-basic/%s/mediaPlan";
        DEVICE_SYNC_TICKET = "/device-basic/%s/sync/";
        DEVICE_SYNC_SEND_DATA = "/device-basic/%s/sync/%s";
        DEVICE_SYNC_GET_MODIFICATIONS = "/device-basic/%s/sync/%s%s%s";
        DEVICE_SYNC_POST_LUIDS = "/device-basic/%s/sync/%s";
        DEVICE_QR_CODE_LOGIN = "/device-basic/%s/otp";
        DEVICE_VOUCHER = "/device-basic/%s/vouchers";
        O2_GURU_PROMO = "/device-basic/%s/partners/o2GuruPromo";
        WAKE_UP_TIMER = "/device-basic/%s/wakeUpTimer?name=%s&minutes=%s&periodical=%s&textual=%s";
        DELETE_WAKE_UP_TIMER = "/device-basic/%s/wakeUpTimer?name=%s";

        CAPTCHA = "/captcha/";
    }

    /**
     * Joins by plain concatenation with no separator logic, so a base "B" and CONFIG give
     * "B/config"; every template here already begins with a slash.
     */
    private String getUrl(String path) {
        return this.context.restUrl() + path;
    }

    /**
     * Sends a POST with no body and no extra authorization to the MediaTools clear-chunks URL,
     * authenticated with the device credentials; the response pair is not inspected and nothing is
     * returned to the caller.
     */
    public final void clearChunksOnServer(RestDeviceId deviceId) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        String clearChunksUrl = MediaTools.INSTANCE.clearChunksOnServerUrl(this.context.getVersionInfo().isRC());
        this.commands.httpConnectionPost("Clear uploaded chunks on the server", clearChunksUrl, null, deviceId.getCredentials(), null);
        this.commands.close();
    }

    public final void close() {
        this.commands.close();
    }

    /**
     * Formats the MediaTools big-file URL, the chunk variant when chunks is true, with the uuid
     * and sends DELETE. A 204 or a 404 returns true; any other status, or a null response from
     * commands, returns false. For example a 500 gives false, while a file already gone (404)
     * gives true.
     */
    public final boolean deleteBigFile(RestDeviceId deviceId, String uuid, boolean chunks) throws ConnectionException, DodgerException, FormApiException, ServerApiException, UnauthorizedException, IOException {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(uuid, "uuid");
        String url = String.format(MediaTools.INSTANCE.bigFileUrl(this.context.getVersionInfo().isRC(), chunks), uuid);
        Intrinsics.checkNotNullExpressionValue(url, "format(...)");
        Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionDelete("Sending file (" + uuid + ") " + (chunks ? "chunks" : " to delete"), url, deviceId.getCredentials());
        // Closed before the status is examined; only the code in the pair's first element is used
        // afterwards.
        this.commands.close();
        if (httpResponse != null) {
            int statusCode = httpResponse.getFirst().intValue();
            if (statusCode == 204) {
                return true;
            }
            // a file the server no longer has counts as deleted
            if (statusCode == 404) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same status handling as deleteBigFile, but the uuid fills the single-file URL from
     * MediaTools rather than the big-file one.
     */
    public final boolean deleteFile(RestDeviceId deviceId, String uuid) throws ConnectionException, DodgerException, FormApiException, ServerApiException, UnauthorizedException, IOException {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(uuid, "uuid");
        String url = String.format(MediaTools.INSTANCE.fileUrl(this.context.getVersionInfo().isRC()), uuid);
        Intrinsics.checkNotNullExpressionValue(url, "format(...)");
        Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionDelete("Sending file (" + uuid + ") to delete", url, deviceId.getCredentials());
        this.commands.close();
        if (httpResponse != null) {
            int statusCode = httpResponse.getFirst().intValue();
            if (statusCode == 204) {
                return true;
            }
            // a file the server no longer has counts as deleted
            if (statusCode == 404) {
                return true;
            }
        }
        return false;
    }

    /**
     * The body runs inside try/catch so checked exceptions raised by commands reach the caller
     * unchanged through sneakyThrow without a throws clause. A null device, a null id or an empty
     * id throws UnauthorizedException before any request; on success 204 and 404 both count as
     * removed, anything else returns false.
     */
    public final boolean deleteWakeUpTimer(RestDeviceId deviceId, String timerName) {
        try {
            Intrinsics.checkNotNullParameter(timerName, "timerName");
            if ((deviceId == null ? null : deviceId.getId()) == null || deviceId.getId().length() == 0) {
                throw new UnauthorizedException(null, 1, null);
            }
            String format = String.format(this.DELETE_WAKE_UP_TIMER, deviceId.getId(), timerName);
            Intrinsics.checkNotNullExpressionValue(format, "format(...)");
            String url = getUrl(format);
            Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionDelete("Delete wake up timer [" + timerName + "]", url, deviceId.getCredentials());
            // The body stream, when present, is closed first because only the status code matters
            // for the result.
            if (httpResponse != null && httpResponse.getSecond() != null) {
                httpResponse.getSecond().close();
            }
            this.commands.close();
            if (httpResponse != null) {
                int statusCode = httpResponse.getFirst().intValue();
                if (statusCode == 204) {
                    return true;
                }
                if (statusCode == 404) {
                    return true;
                }
            }
            return false;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Unauthenticated GET of the configuration; with a response, the body is parsed into Config
     * and its captcha and Google OAuth flags are logged. With no response, null is returned and
     * the caller must handle the missing config.
     */
    public final Config getConfig() throws ConnectionException, DodgerException, FormApiException, ServerApiException, UnauthorizedException, IOException {

        String url = getUrl(CONFIG);

        Config config = null;
        Pair<Integer, InputStream> response = this.commands.httpConnectionGet("Get configuration", url, null);
        if (response != null) {
            String responseString = new String(ByteStreamsKt.readBytes(response.getSecond()), Charset.forName("UTF-8"));
            response.getSecond().close();
            config = GsonTools.INSTANCE.deSerializeConfigResponse(responseString);
            Log.i(Tools.INSTANCE.getLOG_TAG(), "getConfig: captcha " + (config.getRegistration().getCaptcha() ? "required." : "not required" + (config.getOauth().getGoogle() ? " / oauth: google enabled." : "")));
        }
        this.commands.close();

        return config;
    }

    /**
     * The getters below return the raw templates with their %s slots unfilled, so a caller using
     * them directly must format them the same way the request methods do.
     */
    public final String getDELETE_WAKE_UP_TIMER() {
        return this.DELETE_WAKE_UP_TIMER;
    }

    public final String getDEVICE_CHANGES_INFO() {
        return this.DEVICE_CHANGES_INFO;
    }

    public final String getDEVICE_CHANGES_PREVIEW() {
        return this.DEVICE_CHANGES_PREVIEW;
    }

    public final String getDEVICE_INFO() {
        return this.DEVICE_INFO;
    }

    public final String getDEVICE_MEDIA_PLAN() {
        return this.DEVICE_MEDIA_PLAN;
    }

    public final String getDEVICE_QR_CODE_LOGIN() {
        return this.DEVICE_QR_CODE_LOGIN;
    }

    public final String getDEVICE_REGISTRATION() {
        return this.DEVICE_REGISTRATION;
    }

    public final String getDEVICE_REGISTRATION_QR() {
        return this.DEVICE_REGISTRATION_QR;
    }

    public final String getDEVICE_SYNC_GET_MODIFICATIONS() {
        return this.DEVICE_SYNC_GET_MODIFICATIONS;
    }

    public final String getDEVICE_SYNC_POST_LUIDS() {
        return this.DEVICE_SYNC_POST_LUIDS;
    }

    public final String getDEVICE_SYNC_SEND_DATA() {
        return this.DEVICE_SYNC_SEND_DATA;
    }

    public final String getDEVICE_SYNC_TICKET() {
        return this.DEVICE_SYNC_TICKET;
    }

    public final String getDEVICE_VOUCHER() {
        return this.DEVICE_VOUCHER;
    }

    public final String getGOOGLE_SIGN_IN_TOKEN_VERIFICATION() {
        return this.GOOGLE_SIGN_IN_TOKEN_VERIFICATION;
    }

    public final String getGOOGLE_SIGN_IN_USER_REGISTRATION() {
        return this.GOOGLE_SIGN_IN_USER_REGISTRATION;
    }

    public final String getGOOGLE_SIGN_IN_USER_TOKEN() {
        return this.GOOGLE_SIGN_IN_USER_TOKEN;
    }

    public final String getO2_GURU_PROMO() {
        return this.O2_GURU_PROMO;
    }

    public final String getPASSWORD_RECOVERY() {
        return this.PASSWORD_RECOVERY;
    }

    public final String getTYPE_GOOGLE() {
        return this.TYPE_GOOGLE;
    }

    public final String getUSER_AGREEMENT() {
        return this.USER_AGREEMENT;
    }

    public final String getUSER_EDIT_EMAIL() {
        return this.USER_EDIT_EMAIL;
    }

    public final String getUSER_LOGIN() {
        return this.USER_LOGIN;
    }

    public final String getUSER_LOGIN_QR() {
        return this.USER_LOGIN_QR;
    }

    public final String getUSER_REGISTRATION2_FINISH() {
        return this.USER_REGISTRATION2_FINISH;
    }

    public final String getUSER_REGISTRATION2_SIGNUP() {
        return this.USER_REGISTRATION2_SIGNUP;
    }

    public final String getUSER_REGISTRATION2_VERIFICATION() {
        return this.USER_REGISTRATION2_VERIFICATION;
    }

    public final String getUSER_RESEND_EMAIL() {
        return this.USER_RESEND_EMAIL;
    }

    public final String getWAKE_UP_TIMER() {
        return this.WAKE_UP_TIMER;
    }

    /**
     * Fetches one part of a big file through commands.downloadFileChunk, passing offsetStart and
     * range along with the formatted big-file URL. A null chunk returns null without notifying;
     * otherwise notifyPost is called once with (1, 1), so progress advances one unit per chunk.
     * This method does not call commands.close().
     */
    public final RestoredMediaFileChunk downloadFileChunk(RestDeviceId deviceId, String mediaId, long offsetStart, int range, Function2<? super Long, ? super Long, ?> notifyPost) throws ConnectionException, DodgerException, FormApiException, ServerApiException, UnauthorizedException, IOException, ParseException {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        // The check message names the parameter "fileId", and that is the name the resulting
        // exception reports for a null mediaId.
        Intrinsics.checkNotNullParameter(mediaId, "fileId");
        Intrinsics.checkNotNullParameter(notifyPost, "notifyPost");

        String path = String.format(MediaTools.INSTANCE.bigFileUrl(this.context.getVersionInfo().isRC(), false), mediaId);
        Intrinsics.checkNotNullExpressionValue(path, "format(...)");

        RestoredMediaFileChunk restoredChunk = this.commands.downloadFileChunk("Downloading chunk [offset = " + range + "] of BigFile (" + mediaId + ") to device", path, deviceId.getCredentials(), mediaId, offsetStart, range);
        if (restoredChunk == null) {
            return null;
        }
        // One boxed value serves as both arguments of the progress callback.
        Long rowUp = (long) 1;
        notifyPost.invoke(rowUp, rowUp);
        Log.i(Tools.INSTANCE.getLOG_TAG(), "downloadFileChunk: [offset = " + range + "] of BigFile (" + mediaId + ") to device");

        return restoredChunk;
    }

    /**
     * Sends body {"user":{"email":...}}. With a Google token it posts to the user-token path with
     * a Bearer header and no basic credentials; without one it posts to the user path with the
     * user's credentials. Returns the raw response body text, or null when commands returns no
     * response.
     */
    public final String editEmail(String email, RestUserId userId, String googleSignInToken) throws UnauthorizedException, IOException {
        Intrinsics.checkNotNullParameter(email, "email");
        Intrinsics.checkNotNullParameter(userId, "userId");
        String path = "";
        if (googleSignInToken != null) {
            path = String.format(this.GOOGLE_SIGN_IN_USER_TOKEN, userId.getId());//"/user-token/%s"
        } else {
            path = String.format(this.USER_EDIT_EMAIL, userId.getId());//"/user/%s/"
        }
        Intrinsics.checkNotNullExpressionValue(path, "format(...)");
        // The id check comes after formatting; String.format renders a null id as "null", but the
        // exception here stops that path from ever being used.
        if (userId.getId() == null || userId.getId().length() == 0) {
            throw new UnauthorizedException(null, 1, null);
        }

        String url = getUrl(path);

        JsonObject root = new JsonObject();
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        root.add("user", user);
        String postJson = root.toString();
        Intrinsics.checkNotNullExpressionValue(postJson, "toString(...)");

        String authorization = null;
        if (googleSignInToken != null) {
            // For a token "abc" this gives "Bearer google:abc".
            authorization = "Bearer " + this.TYPE_GOOGLE + ":" + googleSignInToken;
        }

        // Exactly one of credentials and authorization is non-null in this call, chosen by whether
        // a Google token was given; the log label changes to match.
        Pair<Integer, InputStream> response = this.commands.httpConnectionPost(authorization != null ? "Edit e-mail address (signed by Google Sign In)" : "Edit e-mail address", url, postJson, authorization != null ? null : userId.getCredentials(), authorization);
        String responseString = null;
        if (response != null) {
            byte[] readBytes = ByteStreamsKt.readBytes(response.getSecond());
            Charset forName = Charset.forName("UTF-8");
            Intrinsics.checkNotNullExpressionValue(forName, "forName(...)");
            responseString = new String(readBytes, forName);
            response.getSecond().close();
            Log.i(Tools.INSTANCE.getLOG_TAG(), "E-mail changed!");
        }
        this.commands.close();

        return responseString;
    }

    public final String getCAPTCHA() {
        return this.CAPTCHA;
    }

    public final String getCONFIG() {
        return this.CONFIG;
    }

    /**
     * Requests a captcha of the given format from the unformatted CAPTCHA path. A null result
     * makes the Kotlin not-null check throw; otherwise the ticket, which a later registration call
     * sends with the solved captcha, is logged.
     */
    public final Captcha getCaptcha(CaptchaFormat format) throws ConnectionException, DodgerException, FormApiException, ServerApiException, UnauthorizedException, IOException {
        Intrinsics.checkNotNullParameter(format, "format");
        Captcha captcha = this.commands.requestCaptcha(format, getUrl(this.CAPTCHA), "Captcha");

        Intrinsics.checkNotNull(captcha);
        Log.i(Tools.INSTANCE.getLOG_TAG(), String.format("getCaptcha: ticket=%s", captcha.getTicket()));

        this.commands.close();
        return captcha;
    }

    /**
     * GET of the sync estimate for the secured id, parsed into RestFullServerDeviceInfo; the
     * contact and SMS counts of its data-on-server part are logged. The not-null check throws if
     * that part is absent. A null response returns null.
     */
    public final RestFullServerDeviceInfo getChangesInfo(SecuredId securedId) throws ConnectionException, DodgerException, FormApiException, ServerApiException, UnauthorizedException, IOException {
        if ((securedId == null ? null : securedId.getId()) == null || securedId.getId().length() == 0) {
            throw new UnauthorizedException(null, 1, null);
        }

        // The null guard on securedId repeats the check above; by this point the id is known to be
        // non-null and non-empty.
        String format = String.format(this.DEVICE_CHANGES_INFO, securedId == null ? null : securedId.getId());//device-basic/%s/syncEstimate/
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        String url = getUrl(format);

        RestFullServerDeviceInfo deviceInfo = null;
        Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionGet("Get changes info from server", url, securedId == null ? null : securedId.getCredentials());
        if (httpResponse != null) {
            String readBytes = new String(ByteStreamsKt.readBytes(httpResponse.getSecond()), Charset.forName("UTF-8"));
            httpResponse.getSecond().close();
            Intrinsics.checkNotNull(readBytes);
            deviceInfo = GsonTools.INSTANCE.parseRestServeDeviceInfo(readBytes);
            RestDataOnServerInfo dataOnServer = deviceInfo.getDataOnServer();
            Intrinsics.checkNotNull(dataOnServer);
            Log.i(Tools.INSTANCE.getLOG_TAG(), String.format("getChangesInfo: contactsChangesCount = %s smsChangesCount = %s", dataOnServer.getContactCount(), dataOnServer.getSmsCount()));
        }

        this.commands.close();
        return deviceInfo;
    }

    public final RestApiCommands getCommands() {
        return this.commands;
    }

    /**
     * GET of the MediaTools chunk list. Parse errors are swallowed and leave the result null,
     * while the finally block closes the stream whatever happens; the status code is logged even
     * when parsing failed.
     */
    public final String[] getChunkList(RestDeviceId deviceId) throws ConnectionException, DodgerException, FormApiException, ServerApiException, UnauthorizedException, IOException {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        String chunkListUrl = MediaTools.INSTANCE.chunkListUrl(this.context.getVersionInfo().isRC());
        Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionGet("Get chunk list", chunkListUrl, deviceId.getCredentials());
        String[] strArr = null;
        if (httpResponse != null) {
            try {
                strArr = GsonTools.INSTANCE.parseChunkList(httpResponse.getSecond());
            } catch (Exception e) {
                // an unparsable answer leaves the list null
            } finally {
                httpResponse.getSecond().close();
            }

            Log.i(Tools.INSTANCE.getLOG_TAG(), "getChunkList: statusCode = " + httpResponse.getFirst());
        }

        this.commands.close();
        return strArr;
    }

    public final RestApiContext getContext() {
        return this.context;
    }

    /**
     * Parsing layer over getDeviceInfoJson, which also supplies the id check and the sneaky
     * rethrow; null JSON returns null, otherwise the parsed e-mail and its confirmation flag are
     * logged.
     */
    public final RestFullServerDeviceInfo getDeviceInfo(SecuredId securedId) {
        String deviceInfoJsonString = getDeviceInfoJson(securedId);
        if (deviceInfoJsonString == null) {
            return null;
        }
        Intrinsics.checkNotNull(deviceInfoJsonString);
        RestFullServerDeviceInfo deviceInfo = GsonTools.INSTANCE.parseRestServeDeviceInfo(deviceInfoJsonString);

        Log.i(Tools.INSTANCE.getLOG_TAG(), String.format("getDeviceInfo: email = %s emailConfirmed = %s", deviceInfo.getEmail(), deviceInfo.getEmailConfirmed()));
        return deviceInfo;
    }

    /**
     * GET of full device info returned as unparsed UTF-8 text, or null without a response; a null
     * or empty id throws UnauthorizedException before any request.
     */
    public final String getDeviceInfoJson(SecuredId securedId) {
        try {
            if ((securedId == null ? null : securedId.getId()) == null || securedId.getId().length() == 0) {
                throw new UnauthorizedException(null, 1, null);
            }
            String format = String.format(this.DEVICE_INFO, securedId.getId());//"/device-basic/%s/info/")
            Intrinsics.checkNotNullExpressionValue(format, "format(...)");
            String url = getUrl(format);
            String str = null;

            Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionGet("Get full device info", url, securedId.getCredentials());
            if (httpResponse != null) {
                byte[] readBytes = ByteStreamsKt.readBytes(httpResponse.getSecond());
                Charset forName = Charset.forName("UTF-8");
                Intrinsics.checkNotNullExpressionValue(forName, "forName(...)");
                str = new String(readBytes, forName);
                httpResponse.getSecond().close();
            }
            this.commands.close();
            return str;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }


    /**
     * Parses the text from getGroupListJson into an array and logs its length; null text returns
     * null before parsing.
     */
    public final MediaGroup[] getGroupList(RestDeviceId restDeviceId) {
        String groupListJson = getGroupListJson(restDeviceId);
        if (groupListJson == null) {
            return null;
        }
        MediaGroup[] parseGroupList = GsonTools.INSTANCE.parseGroupList(groupListJson);
        Log.i(Tools.INSTANCE.getLOG_TAG(), "group list size = " + parseGroupList.length);
        return parseGroupList;
    }

    /**
     * POST with no body to the MediaTools group-list URL, authenticated with the device
     * credentials; returns the raw body text, and the URL variant follows the RC flag cached at
     * construction.
     */
    public final String getGroupListJson(RestDeviceId restDeviceId) {
        try {
            String groupListUrl;

            if ((restDeviceId == null ? null : restDeviceId.getId()) == null || restDeviceId.getId().length() == 0) {
                throw new UnauthorizedException(null, 1, null);
            }
            groupListUrl = MediaTools.INSTANCE.groupListUrl(this.isRc);
            String str = null;

            Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionPost("Get group list", groupListUrl, null, restDeviceId.getCredentials(), null);
            if (httpResponse != null) {
                byte[] readBytes = ByteStreamsKt.readBytes(httpResponse.getSecond());
                Charset forName = Charset.forName("UTF-8");
                Intrinsics.checkNotNullExpressionValue(forName, "forName(...)");
                str = new String(readBytes, forName);
                httpResponse.getSecond().close();
            }
            this.commands.close();
            return str;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Only a 200 answer is parsed; another status, a null response or a parse failure all give
     * null. Parse exceptions are swallowed, and the finally block closes the stream of a 200
     * answer.
     */
    public final MediaInfo getMediaInfo(RestDeviceId deviceId) {
        try {
            Intrinsics.checkNotNullParameter(deviceId, "deviceId");
            String mediaInfoUrl = MediaTools.INSTANCE.mediaInfoUrl(this.context.getVersionInfo().isRC());
            MediaInfo mediaInfo = null;
            Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionGet("Get media info", mediaInfoUrl, deviceId.getCredentials());
            if (httpResponse != null && httpResponse.getFirst().intValue() == 200) {
                try {
                    Log.i(Tools.INSTANCE.getLOG_TAG(), "getMediaInfo: statusCode = " + httpResponse.getFirst());
                    mediaInfo = GsonTools.INSTANCE.getMediaInfoFromStream(httpResponse.getSecond());
                } catch (Exception e) {
                    // an unparsable answer leaves the info null
                } finally {
                    httpResponse.getSecond().close();
                }
            }
            this.commands.close();
            return mediaInfo;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * isLocked picks the sync-locked list URL instead of the regular media list; both are fetched
     * by GET with the device credentials. A parse failure is swallowed and returns null.
     */
    public final List<MediaFile> getMediaList(RestDeviceId deviceId, boolean isLocked) {
        try {
            Intrinsics.checkNotNullParameter(deviceId, "deviceId");
            String syncLockedListUrl = isLocked ? MediaTools.INSTANCE.syncLockedListUrl(this.context.getVersionInfo().isRC()) : MediaTools.INSTANCE.mediaListUrl(this.context.getVersionInfo().isRC());
            List<MediaFile> mediaList = null;
            Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionGet("Get media list", syncLockedListUrl, deviceId.getCredentials());
            if (httpResponse != null) {
                try {
                    mediaList = GsonTools.INSTANCE.parseMediaList(httpResponse.getSecond());
                } catch (Exception e) {
                    // an unparsable answer leaves the list null
                } finally {
                    httpResponse.getSecond().close();
                }

                // With 12 files the log line ends " / media count = 12"; with a null list nothing
                // is appended.
                String str = mediaList != null ? " / media count = " + mediaList.size() : "";
                Log.i(Tools.INSTANCE.getLOG_TAG(), "getMediaList: statusCode = " + httpResponse.getFirst() + str);
            }
            this.commands.close();
            return mediaList;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Starts from a fresh MediaPlan, so a null response or a failed parse returns that default
     * object rather than null. A null or empty id still throws UnauthorizedException before any
     * request.
     */
    public final MediaPlan getMediaPlan(RestDeviceId deviceId) {
        try {
            Intrinsics.checkNotNullParameter(deviceId, "deviceId");
            MediaPlan mediaPlan = new MediaPlan();

            if (deviceId.getId() == null || deviceId.getId().length() == 0) {
                throw new UnauthorizedException(null, 1, null);
            }

            String format = String.format(this.DEVICE_MEDIA_PLAN, deviceId.getId());
            Intrinsics.checkNotNullExpressionValue(format, "format(...)");
            String url = getUrl(format);

            Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionGet("Get media plan", url, deviceId.getCredentials());
            if (httpResponse != null) {
                try {
                    mediaPlan = GsonTools.INSTANCE.parseMediaPlan(httpResponse.getSecond());
                } catch (Exception e) {
                    // an unparsable answer keeps the default plan
                } finally {
                    httpResponse.getSecond().close();
                }

                Log.i(Tools.INSTANCE.getLOG_TAG(), "getMediaPlan: statusCode = " + httpResponse.getFirst());
            }
            this.commands.close();
            return mediaPlan;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * GET of the partner promo QR code for the device; a parse failure is swallowed and returns
     * null, and the stream is closed in finally.
     */
    public final QrCode getPromoQrCode(RestDeviceId deviceId) throws ConnectionException, DodgerException, FormApiException, ServerApiException, UnauthorizedException, IOException {
        QrCode parseQrCodeResponse;

        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        if (deviceId.getId() == null || deviceId.getId().length() == 0) {
            throw new UnauthorizedException(null, 1, null);
        }
        String format = String.format(this.O2_GURU_PROMO, deviceId.getId());
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        String url = getUrl(format);

        QrCode qrCode = null;
        Pair<Integer, InputStream> response = this.commands.httpConnectionGet("Get PROMO QR code", url, deviceId.getCredentials());
        if (response != null) {
            try {
                parseQrCodeResponse = GsonTools.INSTANCE.parseQrCodeResponse(response.getSecond());
                qrCode = parseQrCodeResponse;
            } catch (Exception e) {
                // an unparsable answer leaves the code null
            } finally {
                response.getSecond().close();
            }

            Log.i(Tools.INSTANCE.getLOG_TAG(), "getPromoQrCode response = " + response.getFirst());
        }
        this.commands.close();
        return qrCode;
    }

    /**
     * Same flow as getPromoQrCode against the device's login QR path, producing the code another
     * device can use with loginUserByQr or registerDeviceByQr.
     */
    public final QrCode getQrCodeForLogin(RestDeviceId deviceId) throws ConnectionException, DodgerException, FormApiException, ServerApiException, UnauthorizedException, IOException {
        QrCode parseQrCodeResponse;

        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        if (deviceId.getId() == null || deviceId.getId().length() == 0) {
            throw new UnauthorizedException(null, 1, null);
        }
        String format = String.format(this.DEVICE_QR_CODE_LOGIN, deviceId.getId());
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        String url = getUrl(format);

        QrCode qrCode = null;
        Pair<Integer, InputStream> response = this.commands.httpConnectionGet("Get QR code for login", url, deviceId.getCredentials());
        if (response != null) {
            try {
                parseQrCodeResponse = GsonTools.INSTANCE.parseQrCodeResponse(response.getSecond());
                qrCode = parseQrCodeResponse;
            } catch (Exception e) {
                // an unparsable answer leaves the code null
            } finally {
                response.getSecond().close();
            }

            Log.i(Tools.INSTANCE.getLOG_TAG(), "getQrCodeForLogin response = " + response.getFirst());
        }
        this.commands.close();
        return qrCode;
    }

    /**
     * GET of the changes preview for the secured id, parsed into ChangesInfo; a null response
     * returns null, and parse errors, like all others, reach the caller through sneakyThrow.
     */
    public final ChangesInfo getServerChangesPreview(SecuredId securedId) {
        try {
            if ((securedId == null ? null : securedId.getId()) == null || securedId.getId().length() == 0) {
                throw new UnauthorizedException(null, 1, null);
            }

            ChangesInfo changesInfo = null;

            String format = String.format(this.DEVICE_CHANGES_PREVIEW, securedId == null ? null : securedId.getId());
            Intrinsics.checkNotNullExpressionValue(format, "format(...)");
            String url = getUrl(format);

            Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionGet("Get changes preview from server", url, securedId == null ? null : securedId.getCredentials());
            if (httpResponse != null) {
                String readBytes = new String(ByteStreamsKt.readBytes(httpResponse.getSecond()), Charset.forName("UTF-8"));
                httpResponse.getSecond().close();

                Intrinsics.checkNotNull(readBytes);
                changesInfo = GsonTools.INSTANCE.parseServeChangesPreview(readBytes);
            }
            this.commands.close();
            return changesInfo;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Fetches one page of server modifications for a sync ticket. skip is always sent and limit
     * only when non-null, so a caller pages by raising skip, for example 0, 100, 200 with limit
     * 100. The parsed response is returned, or null without a response.
     */
    public final ServerModificationsResponse getSyncModifications(RestDeviceId deviceId, String syncTicket, int skip, Integer limit) throws ConnectionException, DodgerException, FormApiException, ServerApiException, UnauthorizedException, IOException {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(syncTicket, "syncTicket");

        String format = String.format(this.DEVICE_SYNC_GET_MODIFICATIONS, deviceId.getId(), syncTicket, "?skip=" + skip, limit != null ? "&limit=" + limit : "");
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        String url = getUrl(format);

        ServerModificationsResponse serverModificationsResponse = null;
        Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionGet("Receiving sync modifications from server", url, deviceId.getCredentials());
        if (httpResponse != null) {
            String readBytes = new String(ByteStreamsKt.readBytes(httpResponse.getSecond()), Charset.forName("UTF-8"));
            httpResponse.getSecond().close();
            Intrinsics.checkNotNull(readBytes);
            serverModificationsResponse = GsonTools.INSTANCE.deSerializeServerModifications(readBytes);
            List<Modification> modifications = serverModificationsResponse.getModifications();
            // When the response carries no list the log shows "modifications count = null" rather
            // than failing.
            Object modificationsCount = modifications == null ? null : Integer.valueOf(modifications.size());
            String countText = String.format(" modifications count = %s", modificationsCount);
            Log.i(Tools.INSTANCE.getLOG_TAG(), "getSyncModifications: statusCode = " + httpResponse.getFirst() + countText);
        }

        this.commands.close();
        return serverModificationsResponse;
    }

    /**
     * Asks the server for a sync ticket. The body is {"appNote":..., "device":{..., "protocol":3},
     * "sync":{"meta":{...}}}, where meta says slow or fast, the way, optional autosync and the PIM
     * types. The returned RestSyncInfo carries the ticket and whether the server accepted a fast
     * sync; it is null without a response.
     */
    public final RestSyncInfo getSyncTicket(RestDeviceInfo deviceInfo, RestDeviceId deviceId, SyncWay syncWay, TypeOfSync typeOfSync, String anchor, PimType[] pimTypeTags, Preferences prefs) throws UnauthorizedException, IOException {
        Intrinsics.checkNotNullParameter(deviceInfo, "deviceInfo");
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(syncWay, "syncWay");
        Intrinsics.checkNotNullParameter(typeOfSync, "typeOfSync");
        Intrinsics.checkNotNullParameter(pimTypeTags, "pimTypeTags");
        Intrinsics.checkNotNullParameter(prefs, "prefs");
        if (deviceId.getId() == null || deviceId.getId().length() == 0) {
            throw new UnauthorizedException(null, 1, null);
        }
        String format = String.format(this.DEVICE_SYNC_TICKET, deviceId.getId());//device-basic/%s/sync/
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        String url = getUrl(format);

        JsonObject meta = new JsonObject();
        // Slow whenever there is no anchor or the way is twoWaySlow, fromClient or fromServer;
        // only archive or twoWay with an anchor ask for fast. Example: twoWay with anchor "a1"
        // gives {"fast":true,"anchor":"a1",...}, while fromServer with the same anchor gives
        // {"slow":true,...} and drops the anchor.
        if (anchor == null || syncWay == SyncWay.twoWaySlow || syncWay == SyncWay.fromClient || syncWay == SyncWay.fromServer) {
            meta.addProperty("slow", (Boolean) true);
        } else {
            meta.addProperty("fast", (Boolean) true);
            meta.addProperty("anchor", anchor);
        }
        JsonObject way = new JsonObject();
        String wayType;
        // twoWay and twoWaySlow both map to "twoway"; the slowness reaches the server only through
        // the slow flag set above. Any constant not listed throws NoWhenBranchMatchedException.
        switch (syncWay) {
            case archive:
                wayType = "archive";
                break;
            case twoWay:
            case twoWaySlow:
                wayType = "twoway";
                break;
            case fromClient:
                wayType = "fromClient";
                break;
            case fromServer:
                wayType = "fromServer";
                break;
            default:
                throw new NoWhenBranchMatchedException();
        }
        way.addProperty("type", wayType);
        meta.add("way", way);

        if (typeOfSync == TypeOfSync.auto) {
            meta.addProperty("autosync", (Boolean) true);
        }

        JsonObject pimTypes = new JsonObject();
        // Each tag becomes a key set to true; a tag repeated in the array collapses to one key
        // because JsonObject replaces an existing member of the same name.
        for (PimType type : pimTypeTags) {
            pimTypes.addProperty(type.toString(), (Boolean) true);
        }
        meta.add("pimtypes", pimTypes);

        JsonObject root = new JsonObject();
        root.add("meta", meta);

        // The device block comes from commands and the user note depends on prefs and on whether
        // the sync is automatic.
        JsonObject device = this.commands.writeDeviceInfo(deviceInfo);
        device.addProperty("protocol", 3);
        JsonObject appNote = this.commands.writeUserInfo(prefs, typeOfSync);

        JsonObject postJson = new JsonObject();
        postJson.add("appNote", appNote);
        postJson.add("device", device);
        postJson.add("sync", root);

        String postValue = postJson.toString();
        Intrinsics.checkNotNullExpressionValue(postValue, "toString(...)");

        RestSyncInfo syncInfo = null;
        Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionPost("Sync ticket", url, postValue, deviceId.getCredentials(), null);
        if (httpResponse != null) {
            String readBytes = new String(ByteStreamsKt.readBytes(httpResponse.getSecond()), Charset.forName("UTF-8"));
            Intrinsics.checkNotNullExpressionValue(readBytes, "toString(...)");
            // Parsed before the stream is closed; the not-null check then makes a body that parses
            // to null throw.
            syncInfo = GsonTools.INSTANCE.deSerializeSyncTicketResponse(readBytes);
            httpResponse.getSecond().close();
            Intrinsics.checkNotNull(syncInfo);
            String details = String.format(" isFast = %s ticket = %s", Boolean.valueOf(syncInfo.isFast()), syncInfo.getTicket());
            Log.i(Tools.INSTANCE.getLOG_TAG(), "getSyncTicket: statusCode = " + httpResponse.getFirst() + details);
        }
        this.commands.close();
        return syncInfo;
    }

    public final boolean isRc() {
        return this.isRc;
    }

    /**
     * Unauthenticated login: the username and password travel in the body next to the device
     * block. Returns the parsed LoginResponse, or null without a response.
     */
    public final LoginResponse loginUser(RestDeviceInfo deviceInfo, RestCredentials user) throws IOException {
        Intrinsics.checkNotNullParameter(deviceInfo, "deviceInfo");
        Intrinsics.checkNotNullParameter(user, "user");

        JsonObject userObject = new JsonObject();
        userObject.addProperty("username", user.getUsername());
        userObject.addProperty("password", user.getPassword());
        JsonObject root = new JsonObject();
        JsonObject device = this.commands.writeDeviceInfo(deviceInfo);
        root.add("device", device);
        root.add("user", userObject);

        String postJson = root.toString();
        Intrinsics.checkNotNullExpressionValue(postJson, "toString(...)");

        LoginResponse loginResponse = null;
        Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionPost("User login", getUrl(this.USER_LOGIN), postJson, null, null);
        if (httpResponse != null) {
            String readBytes = new String(ByteStreamsKt.readBytes(httpResponse.getSecond()), Charset.forName("UTF-8"));
            Intrinsics.checkNotNullExpressionValue(readBytes, "toString(...)");
            loginResponse = GsonTools.INSTANCE.deSerializeLoginResponse(readBytes);
            httpResponse.getSecond().close();
        }

        this.commands.close();
        return loginResponse;
    }

    /**
     * Logs in with a Google ID token: the body's user.token has type "google" and the token as
     * data. Gson writes a null ID token as JSON null. No credentials are sent; the result is
     * parsed like a password login.
     */
    public final LoginResponse loginUserByGoogleSignIn(RestDeviceInfo deviceInfo, GoogleSignInAccount userInfo) throws IOException {
        Intrinsics.checkNotNullParameter(deviceInfo, "deviceInfo");
        Intrinsics.checkNotNullParameter(userInfo, "userInfo");
        JsonObject token = new JsonObject();
        token.addProperty("type", this.TYPE_GOOGLE);
        token.addProperty("data", userInfo.getIdToken());
        JsonObject user = new JsonObject();
        user.add("token", token);
        JsonObject root = new JsonObject();
        JsonObject device = this.commands.writeDeviceInfo(deviceInfo);
        root.add("device", device);
        root.add("user", user);
        String postValue = root.toString();
        Intrinsics.checkNotNullExpressionValue(postValue, "toString(...)");
        LoginResponse loginResponse = null;
        Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionPost("Verification of Google Sing in Id token", getUrl(this.GOOGLE_SIGN_IN_TOKEN_VERIFICATION), postValue, null, null);
        if (httpResponse != null) {
            String responseString = new String(ByteStreamsKt.readBytes(httpResponse.getSecond()), Charset.forName("UTF-8"));
            httpResponse.getSecond().close();
            loginResponse = GsonTools.INSTANCE.deSerializeLoginResponse(responseString);
        }
        this.commands.close();
        return loginResponse;
    }

    /**
     * Unauthenticated login with the one-time password read from a QR code; only the device uuid
     * identifies the device, without the full device block the other logins send.
     */
    public final LoginResponse loginUserByQr(String qrCodePassword, String deviceUuid) throws IOException {
        Intrinsics.checkNotNullParameter(qrCodePassword, "qrCodePassword");
        Intrinsics.checkNotNullParameter(deviceUuid, "deviceUuid");
        JsonObject user = new JsonObject();
        user.addProperty("password", qrCodePassword);
        JsonObject device = new JsonObject();
        device.addProperty("uuid", deviceUuid);
        JsonObject root = new JsonObject();
        root.add("device", device);
        root.add("user", user);

        String postJson = root.toString();
        Intrinsics.checkNotNullExpressionValue(postJson, "toString(...)");

        LoginResponse loginResponse = null;
        Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionPost("User login by QR code", getUrl(this.USER_LOGIN_QR), postJson, null, null);
        if (httpResponse != null) {
            String readBytes = new String(ByteStreamsKt.readBytes(httpResponse.getSecond()), Charset.forName("UTF-8"));
            Intrinsics.checkNotNullExpressionValue(readBytes, "toString(...)");
            loginResponse = GsonTools.INSTANCE.deSerializeLoginResponse(readBytes);
            httpResponse.getSecond().close();
        }

        this.commands.close();
        return loginResponse;
    }

    /**
     * Reports local ids back to the server in parts of at most 500 results, each sent with PUT.
     * For 1201 results the parts hold 500, 500 and 201, notifyRow receives (1,3), (2,3) and (3,3),
     * and only part 3 is flagged as last. An empty list still sends one request flagged as last
     * and notifies (1,1).
     */
    public final void postSyncLuids(RestDeviceId deviceId, String syncTicket, List<ModificationResult> modifications, Function2<? super Long, ? super Long, ?> notifyRow) throws ConnectionException, DodgerException, FormApiException, ServerApiException, UnauthorizedException, IOException {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(syncTicket, "syncTicket");
        Intrinsics.checkNotNullParameter(modifications, "modifications");
        Intrinsics.checkNotNullParameter(notifyRow, "notifyRow");
        String format = String.format(this.DEVICE_SYNC_POST_LUIDS, deviceId.getId(), syncTicket);
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        String url = getUrl(format);

        final int maxModifications = 500;
        // chunked keeps order and leaves the last part shorter when the size is not a multiple of
        // 500; it yields an empty list for an empty input, which selects the else branch.
        List<List<ModificationResult>> mmm = CollectionsKt.chunked(modifications, maxModifications);
        int realParts = mmm.size();
        if (!mmm.isEmpty()) {
            int partCount = 1;
            for (List<ModificationResult> part : mmm) {
                // Only the final part carries the last flag; the server can take it as the end of
                // the LUID upload for this ticket.
                boolean isLastPart = partCount == realParts;
                SyncPostLuidsRequest postLuidsRequest = new SyncPostLuidsRequest(part, this.commands, isLastPart);
                String json = GsonTools.INSTANCE.serializeSyncPostLuidsRequest(postLuidsRequest);
                Pair<Integer, InputStream> response = this.commands.httpConnectionPut("Posting sync LUIDs", url, json, deviceId.getCredentials());
                notifyRow.invoke(Long.valueOf(partCount), Long.valueOf(realParts));

                // The final part's log shows "FINAL!" in place of its status code.
                String status = isLastPart ? "FINAL! " : " status code = " + (response == null ? null : response.getFirst());
                Log.i(Tools.INSTANCE.getLOG_TAG(), String.format("postSyncLuids: sending part %d/%d [per " + maxModifications + "] %s", partCount, realParts, status));
                if (!(response == null || response.getSecond() == null)) {
                    response.getSecond().close();
                }
                partCount++;
            }
        } else {
            SyncPostLuidsRequest postLuidsRequest = new SyncPostLuidsRequest(modifications, this.commands, true);
            String json = GsonTools.INSTANCE.serializeSyncPostLuidsRequest(postLuidsRequest);
            Pair<Integer, InputStream> response = this.commands.httpConnectionPut("Posting sync LUIDs", url, json, deviceId.getCredentials());
            notifyRow.invoke(1L, 1L);

            Log.i(Tools.INSTANCE.getLOG_TAG(), String.format("postSyncLuids: FINAL! status code = %s", response == null ? null : response.getFirst()));
            if (!(response == null || response.getSecond() == null)) {
                response.getSecond().close();
            }
        }

        this.commands.close();
        // Clears the caller's own list after sending, so the results cannot be reused after this
        // call returns.
        modifications.clear();
    }

    /**
     * Registers a new device under a user: the body holds the device block plus the device's own
     * username and password, and the user's credentials authenticate the request. Returns the
     * device id parsed from the answer, or null without a response.
     */
    public final String registerDevice(RestUserId user, SecuredDevice device) throws IOException {
        Intrinsics.checkNotNullParameter(user, "user");
        Intrinsics.checkNotNullParameter(device, "device");
        JsonObject root = new JsonObject();

        JsonObject deviceObject = this.commands.writeDeviceInfo(device.getInfo());
        deviceObject.addProperty("username", device.getCredentials().getUsername());
        deviceObject.addProperty("password", device.getCredentials().getPassword());

        root.add("device", deviceObject);

        String postValue = root.toString();
        Intrinsics.checkNotNullExpressionValue(postValue, "toString(...)");

        String str = null;
        Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionPost("Device registration", getUrl(String.format(this.DEVICE_REGISTRATION, user.getId())), postValue, user.getCredentials(), null);
        if (httpResponse != null) {
            byte[] readBytes = ByteStreamsKt.readBytes(httpResponse.getSecond());
            Intrinsics.checkNotNullExpressionValue(readBytes, "readBytes(...)");
            str = GsonTools.INSTANCE.deSerializeDeviceResponse(new String(readBytes, Charset.forName("UTF-8")));
            httpResponse.getSecond().close();

            Log.i(Tools.INSTANCE.getLOG_TAG(), String.format("registerDevice: deviceId = %s", str));
        }
        this.commands.close();
        return str;
    }

    /**
     * Registers a device using a QR one-time password instead of user credentials; no
     * authentication is sent, and the answer is parsed as a LoginResponse so it yields the new
     * device id along with the login data.
     */
    public final LoginResponse registerDeviceByQr(String qrCodePassword, SecuredDevice device) throws IOException {
        Intrinsics.checkNotNullParameter(qrCodePassword, "qrCodePassword");
        Intrinsics.checkNotNullParameter(device, "device");
        JsonObject root = new JsonObject();
        JsonObject user = new JsonObject();
        user.addProperty("password", qrCodePassword);
        JsonObject deviceObject = this.commands.writeDeviceInfo(device.getInfo());
        deviceObject.addProperty("username", device.getCredentials().getUsername());
        deviceObject.addProperty("password", device.getCredentials().getPassword());
        root.add("device", deviceObject);
        root.add("user", user);

        LoginResponse loginResponse = null;

        String postValue = root.toString();
        Intrinsics.checkNotNullExpressionValue(postValue, "toString(...)");

        Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionPost("Device registration by QR code", getUrl(this.DEVICE_REGISTRATION_QR), postValue, null, null);
        if (httpResponse != null) {
            String readBytes = new String(ByteStreamsKt.readBytes(httpResponse.getSecond()), Charset.forName("UTF-8"));
            Intrinsics.checkNotNullExpressionValue(readBytes, "toString(...)");
            loginResponse = GsonTools.INSTANCE.deSerializeLoginResponse(readBytes);
            httpResponse.getSecond().close();

            Log.i(Tools.INSTANCE.getLOG_TAG(), String.format("registerDevice by QR code: deviceId = %s", loginResponse == null ? null : loginResponse.getDeviceId()));
        }
        this.commands.close();

        return loginResponse;
    }

    /**
     * Final registration step. action decides two things: "ACTION_FINISH_REGISTRATION" adds the
     * password, and "ACTION_GOOGLE_SIGN_IN_REGISTRATION" selects the Google registration path; any
     * other value, null included, posts to the finish path. For example a null action posts to the
     * finish path without a password.
     */
    public final LoginResponse registerUser(RestDeviceInfo deviceInfo, SecuredUser user, String ticket, String captcha, String code, String action) throws IOException {
        Intrinsics.checkNotNullParameter(deviceInfo, "deviceInfo");
        Intrinsics.checkNotNullParameter(user, "user");
        JsonObject userObject = new JsonObject();
        userObject.addProperty("username", user.getCredentials().getUsername());
        if (Intrinsics.areEqual(action, "ACTION_FINISH_REGISTRATION")) {
            userObject.addProperty("password", user.getCredentials().getPassword());
        }

        userObject.addProperty("email", user.getInfo().getEmail());
        // The code from the registration e-mail is sent only when given.
        if (code != null) {
            userObject.addProperty("code", code);
        }
        // Ticket and captcha are sent only as a pair; if either is null, neither is added.
        if (!(ticket == null || captcha == null)) {
            userObject.addProperty("ticket", ticket);
            userObject.addProperty("captcha", captcha);
        }
        JsonObject timezone = new JsonObject();
        timezone.addProperty("format", "location");
        timezone.addProperty("timezone", user.getInfo().getTimezone());
        userObject.add("timezone", timezone);
        // Agreement is always sent as true; the body has no path for declining.
        userObject.addProperty("agreement", (Boolean) true);
        JsonObject root = new JsonObject();

        root.add("device", this.commands.writeDeviceInfo(deviceInfo));
        root.add("user", userObject);
        String postValue = root.toString();
        Intrinsics.checkNotNullExpressionValue(postValue, "toString(...)");

        LoginResponse loginResponse = null;
        Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionPost(Intrinsics.areEqual(action, "ACTION_GOOGLE_SIGN_IN_REGISTRATION") ? "User Google Sign In registration" : "User registration", getUrl(Intrinsics.areEqual(action, "ACTION_GOOGLE_SIGN_IN_REGISTRATION") ? this.GOOGLE_SIGN_IN_USER_REGISTRATION : this.USER_REGISTRATION2_FINISH), postValue, null, null);
        if (httpResponse != null) {
            String readBytes = new String(ByteStreamsKt.readBytes(httpResponse.getSecond()), Charset.forName("UTF-8"));
            httpResponse.getSecond().close();
            loginResponse = GsonTools.INSTANCE.deSerializeLoginResponse(readBytes);

            // Throws if the body parses to null, so a response always yields a non-null result or
            // an exception.
            Intrinsics.checkNotNull(loginResponse);
            Log.i(Tools.INSTANCE.getLOG_TAG(), String.format("registerUser: userId = %s", loginResponse.getUserId()));
        }

        this.commands.close();
        return loginResponse;
    }

    /**
     * Posts the serialized id mapping to the MediaTools remap URL; only a 204 returns true, and
     * any other status or no response returns false.
     */
    public final boolean remapMediaIdsRequest(RestDeviceId deviceId, Map<String, String> remapData) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(remapData, "remapData");
        boolean z = false;
        String remapUrl = MediaTools.INSTANCE.remapUrl(this.context.getVersionInfo().isRC());
        String serializeRemapData = GsonTools.INSTANCE.serializeRemapData(remapData);
        Pair<Integer, InputStream> httpConnectionPost = this.commands.httpConnectionPost("Remapping media ids", remapUrl, serializeRemapData, deviceId.getCredentials(), null);
        if (!(httpConnectionPost == null || httpConnectionPost.getFirst().intValue() != 204)) {
            z = true;
        }
        this.commands.close();
        return z;
    }

    /**
     * Returns the HTTP status as text, for example "200", or null without a response; a null or
     * empty id throws UnauthorizedException before any request.
     */
    public final String resendConfirmEmail(RestDeviceId restDeviceId) {
        try {
            String format;
            if ((restDeviceId == null ? null : restDeviceId.getId()) == null || restDeviceId.getId().length() == 0) {
                throw new UnauthorizedException(null, 1, null);
            }
            format = String.format(this.USER_RESEND_EMAIL, restDeviceId.getId());
            Intrinsics.checkNotNullExpressionValue(format, "format(...)");
            String url = getUrl(format);
            String str = null;
            Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionPost("Resend confirm email", url, null, restDeviceId.getCredentials(), null);
            if (httpResponse != null) {
                str = String.valueOf(httpResponse.getFirst().intValue());
                httpResponse.getSecond().close();

                Log.i(Tools.INSTANCE.getLOG_TAG(), "resendConfirmEmail: responseCode = " + str);
            }
            this.commands.close();
            return str;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * POST with no body to the MediaTools unlock URL; the result is not inspected and nothing is
     * returned.
     */
    public final void unlockMediaFileSync(RestDeviceId deviceId) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        String unlockSyncUrl = MediaTools.INSTANCE.unlockSyncUrl(this.context.getVersionInfo().isRC());
        this.commands.httpConnectionPost("Unlock device for sync", unlockSyncUrl, null, deviceId.getCredentials(), null);
        this.commands.close();
    }

    /**
     * Posts {"mediaPlan":{"current":{"id":7}}} for id 7 to the same path getMediaPlan reads, and
     * returns the raw response body text, or null without a response.
     */
    public final String sendCurrentMediaPlanId(RestDeviceId deviceId, int id) {
        try {
            String format;
            Intrinsics.checkNotNullParameter(deviceId, "deviceId");
            if (deviceId.getId() == null || deviceId.getId().length() == 0) {
                throw new UnauthorizedException(null, 1, null);
            }

            format = String.format(this.DEVICE_MEDIA_PLAN, deviceId.getId());
            Intrinsics.checkNotNullExpressionValue(format, "format(...)");
            String url = getUrl(format);

            String str = null;

            JsonObject newMediaPlan = new JsonObject();
            JsonObject mediaPlan = new JsonObject();
            JsonObject current = new JsonObject();
            current.addProperty("id", id);
            mediaPlan.add("current", current);
            newMediaPlan.add("mediaPlan", mediaPlan);
            String postValue = newMediaPlan.toString();
            Intrinsics.checkNotNullExpressionValue(postValue, "toString(...)");
            Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionPost("Send media plan Id", url, postValue, deviceId.getCredentials(), null);
            if (httpResponse != null) {
                byte[] readBytes = ByteStreamsKt.readBytes(httpResponse.getSecond());
                Intrinsics.checkNotNullExpressionValue(readBytes, "readBytes(...)");
                str = new String(readBytes, Charset.forName("UTF-8"));
                httpResponse.getSecond().close();

                Log.i(Tools.INSTANCE.getLOG_TAG(), "sendCurrentMediaPlanId: responseCode = " + str);
            }
            this.commands.close();
            return str;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Unauthenticated request to start password recovery for the e-mail; returns the raw body
     * text, or null without a response.
     */
    public final String sendEmailToPasswordRecovery(String email) throws IOException {
        Intrinsics.checkNotNullParameter(email, "email");
        JsonObject root = new JsonObject();
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        root.add("user", user);

        String str = null;
        Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionPost("Send email for password recovery", getUrl(this.PASSWORD_RECOVERY), root.toString(), null, null);
        if (httpResponse != null) {
            byte[] readBytes = ByteStreamsKt.readBytes(httpResponse.getSecond());
            Intrinsics.checkNotNullExpressionValue(readBytes, "readBytes(...)");
            str = new String(readBytes, Charset.forName("UTF-8"));
            httpResponse.getSecond().close();
            Log.i(Tools.INSTANCE.getLOG_TAG(), "sendEmailToPasswordRecovery: email sent!");
        }
        this.commands.close();
        return str;
    }

    /**
     * Posts one voucher as {"user":{"vouchers":[{"code":...}]}} with the device credentials and
     * returns the raw body text; a null or empty id throws UnauthorizedException first.
     */
    public final String sendLicenceKey(String licenceKey, RestDeviceId deviceId) {
        try {
            Intrinsics.checkNotNullParameter(licenceKey, "licenceKey");
            Intrinsics.checkNotNullParameter(deviceId, "deviceId");
            if (deviceId.getId() == null || deviceId.getId().length() == 0) {
                throw new UnauthorizedException(null, 1, null);
            }

            String format = String.format(this.DEVICE_VOUCHER, deviceId.getId());//"/device-basic/%s/vouchers"
            Intrinsics.checkNotNullExpressionValue(format, "format(...)");
            String url = getUrl(format);
            String str = null;

            JsonObject root = new JsonObject();
            JsonArray vouchers = new JsonArray();
            JsonObject voucher = new JsonObject();
            voucher.addProperty("code", licenceKey);
            vouchers.add(voucher);
            JsonObject user = new JsonObject();
            user.add("vouchers", vouchers);
            root.add("user", user);

            Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionPost("Send licence key from voucher", url, root.toString(), deviceId.getCredentials(), null);
            if (httpResponse != null) {
                byte[] readBytes = ByteStreamsKt.readBytes(httpResponse.getSecond());
                Intrinsics.checkNotNullExpressionValue(readBytes, "readBytes(...)");
                str = new String(readBytes, Charset.forName("UTF-8"));
                httpResponse.getSecond().close();
                Log.i(Tools.INSTANCE.getLOG_TAG(), "QR voucher sent!");
            }
            this.commands.close();
            return str;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * First registration step: posts the e-mail unauthenticated and parses the answer into
     * RegisterResponse.
     */
    public final RegisterResponse sendRegistrationEmail(String email) throws IOException {
        Intrinsics.checkNotNullParameter(email, "email");
        JsonObject root = new JsonObject();
        JsonObject user = new JsonObject();
        user.addProperty("email", email);
        root.add("user", user);

        RegisterResponse registerResponse = null;
        Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionPost("Send email for registration", getUrl(this.USER_REGISTRATION2_SIGNUP), root.toString(), null, null);
        if (httpResponse != null) {
            byte[] readBytes = ByteStreamsKt.readBytes(httpResponse.getSecond());
            Intrinsics.checkNotNullExpressionValue(readBytes, "readBytes(...)");
            registerResponse = GsonTools.INSTANCE.deSerializeRegisterResponse(new String(readBytes, Charset.forName("UTF-8")));
            httpResponse.getSecond().close();
            // A null code in the answer is logged as an existing user with the returned e-mail;
            // otherwise the code itself is logged.
            Object valueOf = registerResponse.getCode() == null ? "existing user: " + registerResponse.getEmail() : String.valueOf(registerResponse.getCode());
            Log.i(Tools.INSTANCE.getLOG_TAG(), "sendRegistrationEmail: " + valueOf);
        }
        this.commands.close();
        return registerResponse;
    }

    /**
     * Sends local modifications for a sync ticket with PUT; anchor and z are passed unchanged into
     * SyncDataRequest. The response is not inspected.
     */
    public final void sendSyncData(RestDeviceId deviceId, String syncTicket, String anchor, List<Modification> modifications, boolean z) throws ConnectionException, DodgerException, FormApiException, ServerApiException, UnauthorizedException, IOException {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(syncTicket, "syncTicket");
        Intrinsics.checkNotNullParameter(anchor, "anchor");
        Intrinsics.checkNotNullParameter(modifications, "modifications");

        if (deviceId.getId() == null || deviceId.getId().length() == 0) {
            throw new UnauthorizedException(null, 1, null);
        }

        String format = String.format(this.DEVICE_SYNC_SEND_DATA, deviceId.getId(), syncTicket);//device-basic/%s/sync/%s
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        String url = getUrl(format);

        SyncDataRequest syncDataRequest = new SyncDataRequest(anchor, modifications, this.commands, z);
        String json = GsonTools.INSTANCE.serializeSyncDataRequest(syncDataRequest);
        // The request is serialized before its list is cleared, so the JSON already holds every
        // entry; swapping these two lines would send an empty list.
        syncDataRequest.getModifications().clear();
        this.commands.httpConnectionPut("Sending sync data", url, json, deviceId.getCredentials());
        this.commands.close();
    }

    /**
     * Returns true for any response, whatever its status, and false only when commands returns
     * none; a null or empty id throws UnauthorizedException first.
     */
    public final boolean sendUserAgreement(RestDeviceId deviceId) {
        try {
            Intrinsics.checkNotNullParameter(deviceId, "deviceId");
            if (deviceId.getId() == null || deviceId.getId().length() == 0) {
                throw new UnauthorizedException(null, 1, null);
            }

            String url = getUrl(String.format(this.USER_AGREEMENT, deviceId.getId()));

            Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionPost("Send user agreement (GDPR)", url, null, deviceId.getCredentials(), null);
            if (httpResponse == null) {
                this.commands.close();
                return false;
            }
            if (httpResponse.getSecond() != null) {
                httpResponse.getSecond().close();
            }

            Log.i(Tools.INSTANCE.getLOG_TAG(), "sendUserAgreement (GDPR) sent!");
            this.commands.close();

            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Sets a periodical, non-textual timer: periodical is fixed to true and textual to false in
     * the query. Returns false only without a response; with one, an event naming the timer and
     * minutes is logged through Logger before returning true.
     */
    public final boolean setWakeUpTimer(RestDeviceId deviceId, String timerName, int minutes) {
        try {
            Intrinsics.checkNotNullParameter(timerName, "timerName");
            if ((deviceId == null ? null : deviceId.getId()) == null || deviceId.getId().length() == 0) {
                throw new UnauthorizedException(null, 1, null);
            }

            String url = getUrl(String.format(this.WAKE_UP_TIMER, deviceId == null ? null : deviceId.getId(), timerName, minutes, true, false));

            Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionPost("Set wake up periodical timer", url, null, deviceId == null ? null : deviceId.getCredentials(), null);
            if (httpResponse == null) {
                this.commands.close();
                return false;
            }
            Logger.INSTANCE.logEvent(this.commands.getContext().getContext(), "Wake up timer [" + timerName + "] was set for " + minutes + " minutes!");
            httpResponse.getSecond().close();
            this.commands.close();
            return true;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    /**
     * Posts the caller's JSON unchanged to the MediaTools subscriptions URL; only a 204 returns
     * true.
     */
    public final boolean updateSubscriptions(RestDeviceId deviceId, String groupIdsJson) {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(groupIdsJson, "groupIdsJson");
        boolean z = false;
        String updateSubscriptionsUrl = MediaTools.INSTANCE.updateSubscriptionsUrl(this.context.getVersionInfo().isRC());
        Pair<Integer, InputStream> httpConnectionPost = this.commands.httpConnectionPost("Update subscription / ids of devices for restoring", updateSubscriptionsUrl, groupIdsJson, deviceId.getCredentials(), null);
        if (!(httpConnectionPost == null || httpConnectionPost.getFirst().intValue() != 204)) {
            z = true;
        }
        this.commands.close();
        return z;
    }

    /**
     * Uploads one chunk of a big file keyed by the modification's luid. afterOffset and
     * previousETag go to commands, which answers with the status code and the new ETag; a caller
     * can pass that ETag as previousETag for the following chunk. Without an answer the result is
     * null and no progress is reported.
     */
    public final Pair<Integer, String> uploadFileChunk(RestDeviceId deviceId, String fileMimeType, MediaFileModification fileModification, ByteArrayInputStream chunkStream, long offset, long afterOffset, String previousETag, boolean zip, Function2<? super Long, ? super Long, ?> notifyPost) throws ConnectionException, DodgerException, FormApiException, ServerApiException, UnauthorizedException, IOException {
        Intrinsics.checkNotNullParameter(deviceId, "deviceId");
        Intrinsics.checkNotNullParameter(fileMimeType, "fileMimeType");
        Intrinsics.checkNotNullParameter(fileModification, "fileModification");
        Intrinsics.checkNotNullParameter(chunkStream, "chunkStream");
        Intrinsics.checkNotNullParameter(previousETag, "previousETag");
        Intrinsics.checkNotNullParameter(notifyPost, "notifyPost");
        final PimType type = fileModification.getPimType();

        String format = String.format(MediaTools.INSTANCE.bigFileUrl(this.context.getVersionInfo().isRC(), false), fileModification.getLuid());
        Intrinsics.checkNotNullExpressionValue(format, "format(...)");
        Pair<Integer, String> uploadFileChunk = this.commands.uploadFileChunk("Uploading chunk [offset = " + afterOffset + "] of " + type + " BigFile (" + fileModification.getLuid() + ") to create or update", format, deviceId.getCredentials(), fileMimeType, fileModification, chunkStream, afterOffset, previousETag, zip);
        Pair<Integer, String> httpResponse = null;
        if (uploadFileChunk != null) {
            // The status code and the new ETag the server answered with.
            httpResponse = new Pair<>(uploadFileChunk.getFirst(), uploadFileChunk.getSecond());

            Long rowUp = (long) 1;
            // Progress advances by one unit per uploaded chunk, mirroring downloadFileChunk.
            notifyPost.invoke(rowUp, rowUp);
        }
        this.commands.close();
        return httpResponse;
    }

    /**
     * Second registration step: posts the code from the e-mail unauthenticated and returns the
     * parsed RegisterResponse, or null without a response.
     */
    public final RegisterResponse verifyRegistrationCode(String code) throws IOException {
        Intrinsics.checkNotNullParameter(code, "code");
        JsonObject root = new JsonObject();
        JsonObject user = new JsonObject();
        user.addProperty("code", code);
        root.add("user", user);
        RegisterResponse registerResponse = null;
        Pair<Integer, InputStream> httpResponse = this.commands.httpConnectionPost("Send code for registration", getUrl(this.USER_REGISTRATION2_VERIFICATION), root.toString(), null, null);
        if (httpResponse != null) {
            byte[] readBytes = ByteStreamsKt.readBytes(httpResponse.getSecond());
            Intrinsics.checkNotNullExpressionValue(readBytes, "readBytes(...)");
            registerResponse = GsonTools.INSTANCE.deSerializeRegisterResponse(new String(readBytes, Charset.forName("UTF-8")));
            httpResponse.getSecond().close();

            Log.i(Tools.INSTANCE.getLOG_TAG(), "verifyRegistrationCode: code sent!");
        }
        this.commands.close();
        return registerResponse;
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at run time, so this throws the original throwable itself; the
        // RuntimeException return type only lets callers write "throw sneakyThrow(x)" so the
        // compiler treats the catch block as ending there.
        throw (T) thrown;
    }
}
