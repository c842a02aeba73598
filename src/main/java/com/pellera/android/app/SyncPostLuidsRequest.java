/*
 * Immutable request that sends modification results back, together with commands and a final flag.
 */
package com.pellera.android.app;

import com.pellera.android.toolkit.RestApiCommands;

import java.util.List;

public final class SyncPostLuidsRequest {
    private final RestApiCommands commands;
    private final List<ModificationResult> modifications;
    private final boolean final_;

    public SyncPostLuidsRequest(
            List<? extends ModificationResult> modifications,
            RestApiCommands commands,
            boolean final_) {
        // The cast lets a list of any ModificationResult subtype, such as SmsModificationResult,
        // be stored; the list is kept as given, not copied.
        this.modifications = (List<ModificationResult>) modifications;
        this.commands = commands;
        this.final_ = final_;
    }

    public RestApiCommands getCommands() {
        return commands;
    }

    public boolean getFinal() {
        return final_;
    }

    public List<ModificationResult> getModifications() {
        return modifications;
    }
}
