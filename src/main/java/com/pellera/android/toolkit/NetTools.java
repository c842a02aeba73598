package com.pellera.android.toolkit;

import kotlin.Pair;
import kotlin.Unit;
import kotlin.io.ByteStreamsKt;
import kotlin.jvm.functions.Function1;
import kotlin.text.StringsKt;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.widget.Toast;

import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.pellera.android.R;
import com.pellera.android.api.media.MediaSyncAdapter;
import com.pellera.android.api.media.MediaTools;
import com.pellera.android.app.ChangesInfo;
import com.pellera.android.app.Config;
import com.pellera.android.app.ConnectionException;
import com.pellera.android.app.DodgerException;
import com.pellera.android.app.Features;
import com.pellera.android.app.FormApiException;
import com.pellera.android.app.MediaGroup;
import com.pellera.android.app.MediaInfo;
import com.pellera.android.app.MediaPlan;
import com.pellera.android.app.Preferences;
import com.pellera.android.app.QrCode;
import com.pellera.android.app.RestDeviceId;
import com.pellera.android.app.RestFullServerDeviceInfo;
import com.pellera.android.app.ServerApiException;
import com.pellera.android.app.StorageException;
import com.pellera.android.app.SyncWay;
import com.pellera.android.app.UnauthorizedException;
import com.pellera.android.app.activity.Activities;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Stateless singleton reached through INSTANCE. Each method creates its own RestApi and closes it
 * in a finally block, so no connection is shared between calls.
 */
public final class NetTools {

    public static final NetTools INSTANCE = new NetTools();

    private NetTools() {}

    public static final String PELLERA_URL = "https://www.sync-portal.example/";
    /**
     * Built by appending to PELLERA_URL, so it depends on that base ending with a slash.
     */
    public static final String DUPLICITY_MANAGER_URL = PELLERA_URL + "duplicates/";
    public static final String GET_QR_CODE_FOR_LOGIN = "GET_QR_CODE_FOR_LOGIN";
    public static final String GET_PROMO_QR_CODE = "GET_PROMO_QR_CODE";

    public static final String PC_LOGIN = "*PC-LOGIN*";
    public static final String PC_VOUCHER = "*PC-VOUCHER*";

    public void addVoucher(final Activity context, final String voucherKey, final DecoratedBarcodeView barcodeScannerView) {
        // The device id is read on the calling thread, before the background task starts.
        final RestDeviceId deviceId = new Preferences(context).getDeviceId();

        RestApi api = AppTools.INSTANCE.createRestApi(context);
        // The api is closed when the background work ends; closing it here, while the request
        // runs on the worker thread, would cut that request off.
        BackgroundTools.INSTANCE.backgroundWithProgress(
                context,
                context.getString(R.string.dialog_plan_activating),
                (Context ctx) -> {
                    try {
                        return api.sendLicenceKey(voucherKey, deviceId);
                    } finally {
                        api.close();
                    }
                },
                (String result, Exception exception) -> {
                    // Success and failure are checked separately, and each branch acts only
                    // when its own value is non-null.
                    if (result != null) {
                        Toast.makeText(
                                context,
                                context.getString(R.string.voucher_success),
                                Toast.LENGTH_LONG
                        ).show();
                        // NEW_TASK plus finish() takes the voucher screen off the back stack,
                        // so Back does not return to the scanner after the plan is activated.
                        Intent intent = new Intent(context, Activities.INSTANCE.getMainActivity());
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                        context.finish();
                    }
                    if (exception != null) {
                        String message = "";

                        // For a form error, field errors win over the general message. When
                        // a "vouchers" field error exists, only that entry is shown; otherwise
                        // the general message is used.
                        if (exception instanceof FormApiException) {
                            if (((FormApiException) exception).getFormApiError().getFieldErrors() != null &&
                                    ((FormApiException) exception).getFormApiError().getFieldErrors().get("vouchers") != null) {
                                message = ((FormApiException) exception).getFormApiError().getFieldErrors().get("vouchers");
                            } else {
                                message = ((FormApiException) exception).getFormApiError().getMessage();
                            }
                        } else if (exception.getMessage() != null) {
                            message = exception.getMessage();
                        } else {
                            // Used only when the exception carries no message of its own.
                            message = context.getString(R.string.subscription_error);
                        }

                        Toast.makeText(
                                context,
                                message,
                                Toast.LENGTH_LONG
                        ).show();

                        barcodeScannerView.resume();
                    }
                    return Unit.INSTANCE;
                }
        );
    }

    public void detectDeletedSmsFromServer(final Activity context) {
        // Deleted SMS are resolved from the same preview that detectServerChangesAndInfo fetches,
        // and errors go through that method's handling.
        detectServerChangesAndInfo(context, (ChangesInfo info) -> {
            Tools.INSTANCE.resolveDeletedSms(context, info);
            return Unit.INSTANCE;
        });
    }

    public static void detectDeletedMediaFilesFromServer(final Activity context) {

        final Preferences preferences = new Preferences(context);

        RestApi api = AppTools.INSTANCE.createRestApi(context);
        final RestDeviceId deviceId = preferences.getDeviceId();
        // Enabled media types are taken from preferences now, so a later change to the
        // settings does not affect this request.
        final List mediaTypes = MediaTools.INSTANCE.getEnabledMediaTypes(preferences);

        // The api is closed when the background work ends; closing it here, while the request
        // runs on the worker thread, would cut that request off.
        BackgroundTools.INSTANCE.backgroundWithOutProgress(
                context,
                (Context ctx) -> {
                    try {
                        return MediaTools.INSTANCE.getMediaListFromServer(
                                api,
                                new MediaSyncAdapter(context),
                                deviceId,
                                mediaTypes
                        );
                    } finally {
                        api.close();
                    }
                },
                (List result, Exception exception) -> {
                    if (result != null) {
                        try {
                            // the callee throws these without declaring them
                            if (false) {
                                throw (StorageException) null;
                            }
                            if (false) {
                                throw (UnauthorizedException) null;
                            }
                            // Deletions are resolved in two-way mode. Storage and
                            // authorization failures are routed to the resolver rather than
                            // thrown out of the callback.
                            MediaTools.INSTANCE.resolveDeletedMediaFilesFromServer(
                                    context, result, preferences, SyncWay.twoWay
                            );
                        } catch (StorageException e) {
                            AppTools.INSTANCE.sendErrorToResolver(context, e);
                        } catch (UnauthorizedException e) {
                            AppTools.INSTANCE.sendErrorToResolver(context, e);
                        }
                    }
                    // A failed fetch of the server media list goes to the same resolver as a
                    // failed resolution step.
                    if (exception != null) {
                        AppTools.INSTANCE.sendErrorToResolver(context, exception);
                    }
                    return Unit.INSTANCE;
                }
        );
    }

    /**
     * Checks whether there were any changes on the server.
     *
     * @param context current context
     * @param todo what to do after getting a result
     */
    public void detectServerChangesAndInfo(final Activity context, final Function1<ChangesInfo, Unit> todo) {
        final Preferences preferences = new Preferences(context);

        RestApi api = AppTools.INSTANCE.createRestApi(context);
        // The api is closed when the background work ends; closing it here, while the request
        // runs on the worker thread, would cut that request off.
        BackgroundTools.INSTANCE.backgroundWithOutProgress(
                context,
                (ctx) -> {
                    try {
                        return api.getServerChangesPreview(preferences.getDeviceId());
                    } finally {
                        api.close();
                    }
                },
                (ChangesInfo result, Exception exception) -> {
                    if (result != null) {
                        try {
                            // Any exception thrown by the caller's action is caught and sent
                            // to the resolver, so it never propagates out of the callback.
                            todo.invoke(result);
                        } catch (Exception e) {
                            AppTools.INSTANCE.sendErrorToResolver(context, e);
                        }
                    }
                    if (exception != null) {
                        AppTools.INSTANCE.sendErrorToResolver(context, exception);
                    }
                    return Unit.INSTANCE;
                }
        );
    }

    /**
     * Gets basic info about the server (agreement, contact and sms counts) and shows progress dialog.
     * Also gets the list of groups.
     * @param context act context
     */
    public static void getBasicServerInfoWithProgress(final Activity context) {
        final Preferences preferences = new Preferences(context);

        RestApi api = AppTools.INSTANCE.createRestApi(context);
        // The api is closed when the background work ends; closing it here, while the request
        // runs on the worker thread, would cut that request off.
        BackgroundTools.INSTANCE.backgroundWithProgress(
                context,
                context.getString(R.string.loading),
                (Context ctx) -> {
                    try {
                        // device info including agreementRequired and dataOnServer

                        final RestFullServerDeviceInfo deviceInfo = api.getDeviceInfo(preferences.getDeviceId());


                        // list of all media groups as JSON

                        final String groupList = api.getGroupListJson(preferences.getDeviceId());

                        // Device info and the group list come back together, so the callback can
                        // store both in one pass.
                        return new Pair<>(deviceInfo, groupList);
                    } finally {
                        api.close();
                    }
                },
                (result, exception) -> {
                    if (result != null) {
                        preferences.putAgreementRequired(result.getFirst().getAgreementRequired());

                        // Sets the flag only when the server holds neither contacts nor SMS,
                        // and never clears it. For example, 0 contacts and 5 SMS leave the
                        // stored value unchanged.
                        if (result.getFirst().getDataOnServer().getContactCount() == 0 &&
                                result.getFirst().getDataOnServer().getSmsCount() == 0) {
                            preferences.setFirstSyncRequired(true);
                        }

                        // Stored even when it is 0.
                        preferences.setLastSmsCountOnServer(result.getFirst().getDataOnServer().getSmsCount());

                        // keep the current group list as the saved one when the same user signs in again

                        String groupListToSave = preferences.getGroupList(preferences.getMediaGroupsListKey());
                        String username = preferences.getUsername();
                        String lastUser = preferences.getLastUser();
                        if (!"[]".equals(groupListToSave) && Objects.equals(username, lastUser)) {
                            preferences.putGroupList(groupListToSave, preferences.getSavedMediaGroupsListKey());
                        }

                        // save actual groups to preferences
                        MediaTools.INSTANCE.saveMediaGroups(preferences, result.getSecond());

                        Features.INSTANCE.saveEnabledFeatures(result.getFirst(), preferences);

                        // The wizard advances only after every value above has been stored.
                        Activities.INSTANCE.startNextWizardActivity(context, null);
                    }
                    // An unauthorized response signs the user out, and host or connection
                    // failures open a dialog. All other failures go to the error resolver,
                    // and the wizard stays where it is.
                    if (exception instanceof UnauthorizedException) {
                        AppTools.INSTANCE.signOut(context);
                    } else if (exception instanceof UnknownHostException ||
                            exception instanceof ConnectionException) {
                        Dialogs.INSTANCE.showConnectionErrorDialog(context);
                    } else if (exception != null) {
                        AppTools.INSTANCE.sendErrorToResolver(context, exception);
                    }

                    return Unit.INSTANCE;
                });
    }

    /**
     * Retrieves configuration from server.
     *
     * @param context current context
     * @return configuration from server
     */
    public Config getConfig(Context context) throws ConnectionException, DodgerException,
    FormApiException, ServerApiException, UnauthorizedException, IOException {
        RestApi api = AppTools.INSTANCE.createRestApi(context);
        try {
            // Runs synchronously on the caller's thread, unlike the background helpers in this
            // class.
            return api.getConfig();
        } finally {
            api.close();
        }
    }

    public static void getGroupListAndShow(final Activity context) {
        final Preferences preferences = new Preferences(context);

        RestApi api = AppTools.INSTANCE.createRestApi(context);
        // The api is closed when the background work ends; closing it here, while the request
        // runs on the worker thread, would cut that request off.
        BackgroundTools.INSTANCE.backgroundWithProgress(
                context,
                context.getString(R.string.mediaSync_settings_loading_groups),
                (Context ctx) -> {
                    try {
                        return api.getGroupListJson(preferences.getDeviceId());
                    } finally {
                        api.close();
                    }
                },
                (String result, Exception exception) -> {
                    if (result != null) {
                        // The fresh list is stored before the group list screen is opened.
                        MediaTools.INSTANCE.saveMediaGroups(preferences, result);

                        MediaGroup[] actualList = GsonTools.INSTANCE.parseGroupList(result);

                        // find all others (without active)

                        List<MediaGroup> othersList = new ArrayList<>();
                        // A group counts as "other" only if it has items and is not the active
                        // device. Empty groups and the current device are skipped.
                        for (MediaGroup group : actualList) {
                            if (group.getCount() > 0 && !group.getActiveDevice()) {
                                othersList.add(group);
                            }
                        }
                        // Equivalent to othersList.isEmpty().
                        boolean isOthersEmpty = othersList.toArray(new MediaGroup[0]).length == 0;

                        if (!isOthersEmpty) {
                            Intent intent = new Intent(
                                    context,
                                    Activities.INSTANCE.getMediaSyncGroupListActivity()
                            );
                            context.startActivity(intent);
                        } else {
                            // With no other groups, the saved list is reset to "[]". That
                            // value makes the sign-in path above skip copying the current
                            // list.
                            preferences.putGroupList("[]", preferences.getSavedMediaGroupsListKey());
                            Toast.makeText(
                                    context,
                                    R.string.mediaSync_settings_groupList_noOne,
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    // Any failure shows the same no-connection message, whatever its cause.
                    if (exception != null) {
                        Toast.makeText(
                                context,
                                R.string.mediaSync_settings_groupList_noConnection,
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    return Unit.INSTANCE;
                }
        );
    }

    public static MediaInfo getMediaInfo(Context context) {
        final Preferences preferences = new Preferences(context);
        RestApi api = AppTools.INSTANCE.createRestApi(context);
        try {
            // Synchronous call. The device id comes from preferences at call time.
            return api.getMediaInfo(preferences.getDeviceId());
        } finally {
            api.close();
        }
    }

    public static MediaPlan getMediaPlan(Context context) {
        final Preferences preferences = new Preferences(context);
        RestApi api = AppTools.INSTANCE.createRestApi(context);
        try {
            return api.getMediaPlan(preferences.getDeviceId());
        } finally {
            api.close();
        }
    }

    public QrCode getPromoQrCode(
            Context context,
            RestDeviceId deviceId
    ) throws ConnectionException, DodgerException,
            FormApiException, ServerApiException, UnauthorizedException, IOException {
        RestApi api = AppTools.INSTANCE.createRestApi(context);
        try {
            // Synchronous call. The caller supplies the device id, which is passed on unchanged.
            return api.getPromoQrCode(deviceId);
        } finally {
            api.close();
        }
    }

    public QrCode getQrCodeForLogin(
            Context context,
            RestDeviceId deviceId
    ) throws ConnectionException, DodgerException,
            FormApiException, ServerApiException, UnauthorizedException, IOException {

        RestApi api = AppTools.INSTANCE.createRestApi(context);
        try {
            return api.getQrCodeForLogin(deviceId);
        } finally {
            api.close();
        }
    }

    public RestFullServerDeviceInfo getServerChanges(
            Context context,
            RestDeviceId deviceId
    ) throws ConnectionException, DodgerException,
            FormApiException, ServerApiException, UnauthorizedException, IOException {

        RestApi api = AppTools.INSTANCE.createRestApi(context);
        try {
            return api.getChangesInfo(deviceId);
        } finally {
            api.close();
        }
    }

    /**
     * Get response from url from the parameter.
     *
     * @param context current context
     * @param urlSource url as String
     * @return response as String
     */
    public String httpGet(
            final Context context, final String urlSource
    ) throws IOException {
        // Opens a plain connection outside RestApi, so none of the API's handling applies here.
        HttpURLConnection conn = null;
        try {
            final URL url = new URL(urlSource);
            conn = (HttpURLConnection) url.openConnection();
            // A null connection gives a null result instead of an exception, so callers must
            // handle null.
            if (conn == null) {
                return null;
            }
            // Caching is turned off so each call reaches the server.
            conn.setUseCaches(false);
            conn.setRequestProperty("Connection", "Keep-Alive");
            // The app's locale is sent so the server can answer in the user's language.
            conn.setRequestProperty("Accept-Language", AppTools.INSTANCE.getLocale(context).toString());
            // The whole body is read and decoded as UTF-8 regardless of the declared charset.
            // HttpURLConnection throws IOException here for 4xx and 5xx responses, so error bodies
            // are never returned.
            return new String(ByteStreamsKt.readBytes(conn.getInputStream()), Charset.forName("UTF-8"));
        } finally {
            // Runs on both the success and the failure path, including when reading the body
            // throws.
            if (conn != null)
                conn.disconnect();
        }
    }

    /**
     * Resend confirmation email.
     * @param context context
     */
    public void resendConfirmEmail(final Activity context, final Function1<Activity, Unit> target) {
        final Preferences preferences = new Preferences(context);
        RestApi api = AppTools.INSTANCE.createRestApi(context);
        // The api is closed when the background work ends; closing it here, while the request
        // runs on the worker thread, would cut that request off.
        BackgroundTools.INSTANCE.backgroundWithProgress(
                context,
                context.getString(R.string.emailSent_sending),
                (Context ctx) -> {
                    try {
                        return api.resendConfirmEmail(preferences.getDeviceId());
                    } finally {
                        api.close();
                    }
                },
                (String result, Exception exception) -> {
                    if (result != null) {
                        Toast.makeText(
                                context,
                                R.string.emailSent_success,
                                Toast.LENGTH_LONG
                        ).show();
                        // The caller's action runs before the activity finishes, and the same
                        // pair runs on failure as well.
                        target.invoke(context);
                        context.finish();
                    }
                    if (exception != null) {
                        final String failText = context.getString(R.string.emailSent_fail_not_exist_text);
                        final String reason;
                        // The server's own message is shown only when this check against the
                        // not-exist text passes. Otherwise a generic make-sure hint fills the
                        // placeholder.
                        if (exception.getMessage() != null && StringsKt.contains(
                                exception.getMessage(),
                                failText,
                                false
                        )) {
                            reason = exception.getMessage();
                        } else {
                            reason = context.getString(R.string.emailSent_fail_make_sure);
                        }

                        Tools.INSTANCE.showCenteredToast(
                                context, context.getString(R.string.emailSent_fail, reason)
                        );
                        target.invoke(context);
                        context.finish();
                    }
                    return Unit.INSTANCE;
                }
        );
    }

    /**
     * Sends chosen mediaPlanId to server.
     *
     * @param context current context
     * @param mediaPlanId ID of chosen media plan
     */
    public static void sendChosenMediaPlanId(final Activity context, final int mediaPlanId) {
        final RestDeviceId deviceId = new Preferences(context).getDeviceId();
        // Without a stored device id that carries a non-null id, nothing is sent and the user sees
        // no message.
        if (deviceId != null && deviceId.getId() != null) {
            RestApi api = AppTools.INSTANCE.createRestApi(context);
            // The api is closed when the request on the worker thread ends; closing it here would
            // cut that request off.
            BackgroundTools.INSTANCE.backgroundWithProgress(
                    context,
                    context.getString(R.string.dialog_plan_activating),
                    (Context ctx) -> {
                        try {
                            return api.sendCurrentMediaPlanId(deviceId, mediaPlanId);
                        } finally {
                            api.close();
                        }
                    },
                    (String result, Exception exception) -> {
                        if (result != null) {
                            // Opens the main screen without finishing the current activity, so
                            // Back returns to the plan chooser.
                            context.startActivity(new Intent(
                                    context, Activities.INSTANCE.getMainActivity()
                            ));
                        }
                        if (exception != null) {
                            // Falls back to the generic subscription error when the exception
                            // has no message.
                            Toast.makeText(
                                    context,
                                    exception.getMessage() != null ?
                                            exception.getMessage() :
                                            context.getString(R.string.subscription_error),
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                        return Unit.INSTANCE;
                    }
            );
        }
    }

    /**
     * Sends user agreement to server within background activity.
     */
    public void sendUserAgreementInBackground(final Activity context) {
        final Preferences preferences = new Preferences(context);
        RestApi api = AppTools.INSTANCE.createRestApi(context);
        // The api is closed when the background work ends; closing it here, while the request
        // runs on the worker thread, would cut that request off.
        BackgroundTools.INSTANCE.backgroundWithProgress(
                context,
                context.getString(R.string.userAgreement_sending),
                (Context ctx) -> {
                    try {
                        return api.sendUserAgreement(preferences.getDeviceId());
                    } finally {
                        api.close();
                    }
                },
                (Boolean result, Exception exception) -> {
                    // On failure nothing is shown, and the wizard stays on the agreement step.
                    if (result != null) {
                        Activities.INSTANCE.startNextWizardActivity(context, null);
                    }
                    return Unit.INSTANCE;
                }
        );
    }

    /**
     * Sets wake up timer in background.
     *
     * @param context current context
     * @param timerName name of timer
     * @param seconds timer value sent to the server
     */
    public void setWakeUpTimerInBackground(final Context context, final String timerName,
            final int seconds) {
        final Preferences preferences = new Preferences(context);
        RestApi api = AppTools.INSTANCE.createRestApi(context);
        // The api is closed when the background work ends; closing it here, while the request
        // runs on the worker thread, would cut that request off.
        BackgroundTools.INSTANCE.backgroundWithOutProgress(
                context,
                (ctx) -> {
                    // The number of seconds is passed to the server unchanged.
                    try {
                        return api.setWakeUpTimer(preferences.getDeviceId(), timerName, seconds);
                    } finally {
                        api.close();
                    }
                },
                (Boolean result, Exception exception) -> {
                    // Failures are only logged, at info level, and success is not logged at
                    // all.
                    if (exception != null) {
                        Log.i(
                                Tools.INSTANCE.getLOG_TAG(),
                                "Wake up timer [" + timerName + "] ERROR DURING SETTING TIMER!"
                        );
                    }
                    return Unit.INSTANCE;
                }
        );
    }

    /**
     * Delete wake up timer in background.
     *
     * @param context current context
     * @param timerName name of timer
     */
    public void deleteWakeUpTimerInBackground(final Context context, final String timerName) {
        final Preferences preferences = new Preferences(context);
        RestApi api = AppTools.INSTANCE.createRestApi(context);
        // The api is closed when the background work ends; closing it here, while the request
        // runs on the worker thread, would cut that request off.
        BackgroundTools.INSTANCE.backgroundWithOutProgress(
                context,
                (ctx) -> {
                    try {
                        return api.deleteWakeUpTimer(preferences.getDeviceId(), timerName);
                    } finally {
                        api.close();
                    }
                },
                (Boolean result, Exception exception) -> {
                    // Both outcomes are logged at info level, and callers get no result back.
                    if (result != null) {
                        Log.i(
                                Tools.INSTANCE.getLOG_TAG(),
                                "Wake up timer [" + timerName + "] DELETED!"
                        );
                    }
                    if (exception != null) {
                        Log.i(
                                Tools.INSTANCE.getLOG_TAG(),
                                "Wake up timer [" + timerName + "] ERROR DURING DELETING TIMER!"
                        );
                    }
                    return Unit.INSTANCE;
                }
        );
    }

    /**
     * Update devices to restore list via API.
     *
     * @param context current context
     * @param deviceId current device id
     * @param groupHash current group hash
     */
    public static void updateDevicesToRestore(Context context, RestDeviceId deviceId, String groupHash) {
        final RestApi api = AppTools.INSTANCE.createRestApi(context);
        try {
            // Synchronous. The RestApi is closed once the update returns or throws.
            MediaTools.INSTANCE.updateDevicesToRestore(api, deviceId, groupHash);
        } finally {
            api.close();
        }
    }
}
