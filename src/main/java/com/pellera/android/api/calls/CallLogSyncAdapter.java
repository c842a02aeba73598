package com.pellera.android.api.calls;

import android.content.ContentResolver;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.provider.CallLog;
import android.text.TextUtils;

import androidx.preference.PreferenceManager;

import com.pellera.android.app.Call;
import com.pellera.android.app.CallModification;
import com.pellera.android.app.CallType;
import com.pellera.android.app.MatchError;
import com.pellera.android.app.ModificationResult;
import com.pellera.android.app.ModificationType;
import com.pellera.android.app.ModificationsVersionsInfo;
import com.pellera.android.toolkit.CursorTools;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function2;
import kotlin.text.StringsKt;

public final class CallLogSyncAdapter {

    private final String KEY_CALL_LOG_VERSIONS = "CallLogVersions";
    private final String KEY_CALL_LOG_ANCHOR = "CallLogAnchor";

    private final ContentResolver contentResolver;
    private final SharedPreferences prefs;

    /**
     * Read by computeVersions: a non-empty list is what makes versionsMap get merged.
     */
    private List<ModificationResult> clientModificationResults = new ArrayList<>();

    /**
     * Entries here replace saved entries with the same id in computeVersions.
     */
    private Map<String, String> versionsMap = new LinkedHashMap<>();

    public CallLogSyncAdapter(Context context) {
        contentResolver = context.getContentResolver();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public final ContentResolver getContentResolver() {
        return contentResolver;
    }

    public final List<ModificationResult> getClientModificationResults() {
        return clientModificationResults;
    }

    public final void setClientModificationResults(List<ModificationResult> clientModificationResults) {
        this.clientModificationResults = clientModificationResults;
    }

    public final Map<String, String> getVersionsMap() {
        return versionsMap;
    }

    public final void setVersionsMap(Map<String, String> versionsMap) {
        this.versionsMap = versionsMap;
    }

    // Stored as "id:date" pairs separated by ";"
    public final ModificationsVersionsInfo getSavedVersionsInfo() {
        // If versions are saved but the anchor is missing, requireNonNull below throws.
        String anchor = prefs.getString(KEY_CALL_LOG_ANCHOR, null);
        String prefsValue = prefs.getString(KEY_CALL_LOG_VERSIONS, null);
        // No saved versions means there is no earlier sync state to compare against.
        if (prefsValue == null) {
            return null;
        }
        Map<String, String> versions = new LinkedHashMap<>();
        for (Object item : CollectionsKt.toMutableList(StringsKt.split(prefsValue, new String[]{";"}, false, 0))) {
            String entry = (String) item;
            if (entry.isEmpty()) {
                continue;
            }
            List<?> pair = StringsKt.split(entry, new String[]{":"}, false, 0);
            // Ids and dates must not contain ":" or ";", or saved state fails to load with
            // MatchError.
            if (pair.size() != 2) {
                throw new MatchError("Incorrect preferences");
            }
            versions.put((String) pair.get(0), (String) pair.get(1));
        }
        return new ModificationsVersionsInfo(Objects.requireNonNull(anchor), versions);
    }

    /**
     * A null version map writes a null string, which SharedPreferences treats as removal, so
     * getSavedVersionsInfo later returns null.
     */
    public final void saveVersionsInfo(ModificationsVersionsInfo callVersions) {
        Map<String, String> version = callVersions.getVersion();
        String versions = null;
        if (version != null) {
            List<String> items = new ArrayList<>(version.size());
            for (Map.Entry<String, String> entry : version.entrySet()) {
                items.add(String.format("%s:%s", entry.getKey(), entry.getValue()));
            }
            versions = TextUtils.join(";", items);
        }
        prefs.edit()
                .putString(KEY_CALL_LOG_VERSIONS, versions)
                .putString(KEY_CALL_LOG_ANCHOR, callVersions.getAnchor())
                .apply();
    }

    public final void deleteVersionsInfo() {
        prefs.edit()
                .remove(KEY_CALL_LOG_VERSIONS)
                .remove(KEY_CALL_LOG_ANCHOR)
                .apply();
    }

    /**
     * Returns one modification for each row that is new or whose DATE changed. Every id matched in
     * versions is removed from it, so ids left afterwards are no longer in the log.
     */
    public final List<CallModification> getModifications(boolean fromSync, Map<String, String> versions,
            Function2<? super Long, ? super Long, ?> notifyRow) {
        List<CallModification> modifications = new ArrayList<>();
        Cursor cursor = CallLogTools.INSTANCE.queryAllCalls(contentResolver);
        try {
            while (cursor.moveToNext()) {
                CallModification modification = toCallModification(cursor, versions, fromSync, this, notifyRow);
                if (modification != null) {
                    modifications.add(modification);
                }
            }
        } finally {
            cursor.close();
        }
        return modifications;
    }

    // Returns null when the call is unchanged since the saved version; removes seen ids from versions
    private static CallModification toCallModification(Cursor cursor, Map<String, String> versions,
            boolean fromSync, CallLogSyncAdapter callLogSyncAdapter, Function2<? super Long, ? super Long, ?> notifyRow) {
        String id = cursor.getString(cursor.getColumnIndex(CallLog.Calls._ID));
        ModificationType modificationType = ModificationType.created;
        Call call = null;
        if (versions != null) {
            // Removing the id, not just reading it, is what leaves only vanished ids in the map.
            String prevDate = versions.remove(id);
            if (prevDate != null) {
                // Only DATE is compared. Changes to number, type or duration alone are not
                // reported.
                if (Objects.equals(cursor.getString(cursor.getColumnIndex(CallLog.Calls.DATE)), prevDate)) {
                    return null;
                }
                modificationType = ModificationType.updated;
            }
        }
        // Without fromSync the modification carries a null call and only id, type and position
        // matter.
        if (fromSync) {
            call = callLogSyncAdapter.readCall(id);
        }
        // Position is zero-based. With 10 rows the last report is (9, 10).
        notifyRow.invoke((long) cursor.getPosition(), (long) cursor.getCount());
        return new CallModification(call, modificationType, cursor.getPosition(), id);
    }

    public final String assignValueToNumber(String number) {
        // Null, empty, or "-"-prefixed numbers are stored as no number.
        if (number == null || number.isEmpty() || number.startsWith("-")) {
            return null;
        }
        return number;
    }

    private Call readCall(String id) {
        Call call = new Call();
        // Throws NullPointerException if the query failed and returned null.
        Cursor cursor = Objects.requireNonNull(CallLogTools.INSTANCE.queryCall(contentResolver, id));
        CursorTools.INSTANCE.read(new CursorTools.CursorReader(cursor) {
            @Override
            public void readRow() {
                String type = getString(CallLog.Calls.TYPE);
                // A non-numeric TYPE throws NumberFormatException. Unknown numeric codes are kept
                // as the raw string.
                CallType callType = CallLogTools.INSTANCE.getCallTypeFromInt(Integer.parseInt(type));
                call.setCategory(callType != null ? callType.toString() : type);
                call.setTime(getString(CallLog.Calls.DATE));
                call.setNumber(assignValueToNumber(getString(CallLog.Calls.NUMBER)));
                call.setDuration(Long.parseLong(getString(CallLog.Calls.DURATION)));
                call.setMetadata(new LinkedHashMap<>());
            }
        });
        return call;
    }

    /**
     * Works on a copy, so the saved map itself is not changed. Deleted ids are dropped first, then
     * versionsMap entries are added over the rest. With no client results, the saved versions are
     * only given the new anchor.
     */
    public final ModificationsVersionsInfo computeVersions(String anchor) {
        ModificationsVersionsInfo savedVersionsInfo = getSavedVersionsInfo();
        Map<String, String> version = savedVersionsInfo != null ? savedVersionsInfo.getVersion() : null;
        Map<String, String> prefsVersions = version != null ? new LinkedHashMap<>(version) : new LinkedHashMap<>();
        if (!clientModificationResults.isEmpty()) {
            for (ModificationResult result : clientModificationResults) {
                if (result.getType() == ModificationType.deleted) {
                    prefsVersions.remove(result.getLuid());
                }
            }
            prefsVersions.putAll(versionsMap);
            return new ModificationsVersionsInfo(anchor, prefsVersions);
        }
        return new ModificationsVersionsInfo(anchor, prefsVersions);
    }
}
