package com.pellera.android.api.calls;

import kotlin.collections.CollectionsKt;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.CallLog;
import android.util.Log;

import com.pellera.android.app.CallModification;
import com.pellera.android.app.CallType;
import com.pellera.android.app.ModificationResult;
import com.pellera.android.app.ModificationsVersionsInfo;
import com.pellera.android.app.StorageException;
import com.pellera.android.toolkit.Tools;

import java.util.ArrayList;
import java.util.List;

public final class CallLogTools {

    public static final CallLogTools INSTANCE = new CallLogTools();

    /**
     * readCall reads only these columns; any new column it reads must be added here.
     */
    private static final String[] projection = {
            CallLog.Calls._ID,
            CallLog.Calls.DATE,
            CallLog.Calls.TYPE,
            CallLog.Calls.NUMBER,
            CallLog.Calls.DURATION
    };

    private static final String CALL_LOG_URI = "content://call_log/calls";

    private CallLogTools() {}

    /**
     * Never returns null. Any failure, including a null cursor, is thrown as StorageException
     * without a checked declaration.
     */
    public static final Cursor queryAllCalls(ContentResolver contentResolver) {
        try {
            Cursor cursor = contentResolver.query(Uri.parse(CALL_LOG_URI), projection, null, null, null);
            if (cursor == null) {
                throw new StorageException("queryAllCalls() returned null cursor");
            }
            return cursor;
        } catch (Exception e) {
            throw CallLogTools.<RuntimeException>sneakyThrow(
                    new StorageException("queryAllCalls() returned null cursor"));
        }
    }

    /**
     * Returns null after printing the stack trace if the query throws.
     */
    public final Cursor queryCall(ContentResolver contentResolver, String rawId) {
        Uri uri = Uri.parse(CALL_LOG_URI);
        try {
            return contentResolver.query(uri, projection, Tools.Query.INSTANCE.and(CallLog.Calls._ID),
                    new String[]{rawId}, null);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    public static final int getAllCallsCount(Context context) {
        return Tools.Query.INSTANCE.getCount(queryAllCalls(context.getContentResolver()));
    }

    public static final List<CallModification> getCallLogModifications(Context context, boolean fromSync) {
        long startTime = System.currentTimeMillis();
        List<CallModification> allModifications = new ArrayList<>();
        CallLogSyncAdapter adapter = new CallLogSyncAdapter(context);
        ModificationsVersionsInfo savedVersionsInfo = adapter.getSavedVersionsInfo();
        // The map passed in is mutated by getModifications and not saved back here. Progress
        // reports are discarded.
        allModifications.addAll(
                adapter.getModifications(fromSync, savedVersionsInfo != null ? savedVersionsInfo.getVersion() : null,
                        (step, count) -> 0));
        Log.i(Tools.INSTANCE.getLOG_TAG(),
                "getCallLogModifications [fromSync = " + fromSync + "]: modifications count = "
                        + allModifications.size() + " | took "
                        + (System.currentTimeMillis() - startTime) + " ms");
        return allModifications;
    }

    public static final List<ModificationResult> getCallLogChanges(Context context) {
        List<ModificationResult> results = new ArrayList<>();
        // fromSync is false, so call details are not read, only ids and change types.
        for (CallModification modification : getCallLogModifications(context, false)) {
            results.add(modification.toResult());
        }
        return CollectionsKt.toList(results);
    }

    /**
     * Codes follow the CallLog.Calls type constants, 1 through 7. Any other code gives null.
     */
    public final CallType getCallTypeFromInt(int callInt) {
        switch (callInt) {
            case 1:
                return CallType.INCOMING;
            case 2:
                return CallType.OUTGOING;
            case 3:
                return CallType.MISSED;
            case 4:
                return CallType.VOICEMAIL;
            case 5:
                return CallType.REJECTED;
            case 6:
                return CallType.BLOCKED;
            case 7:
                return CallType.ANSWERED_EXTERNALLY;
            default:
                return null;
        }
    }

    // Throws the given exception without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked, so T is inferred as RuntimeException at the call site and the
        // checked exception needs no throws clause.
        throw (T) thrown;
    }
}
