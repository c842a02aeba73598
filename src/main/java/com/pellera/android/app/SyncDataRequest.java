/*
 * Immutable request for one sync step that holds the anchor, the outgoing modifications, the
 * commands and a final flag, all fixed at construction.
 */
package com.pellera.android.app;

import com.pellera.android.toolkit.RestApiCommands;

import java.util.List;

public final class SyncDataRequest {
    private final String anchor;
    private final List<Modification> modifications;
    private final RestApiCommands commands;
    private final boolean final_;

    public SyncDataRequest(
            String anchor,
            List<Modification> modifications,
            RestApiCommands commands,
            boolean final_) {
        this.anchor = anchor;
        // The list is stored as given, so later changes the caller makes to it show through
        // getModifications.
        this.modifications = modifications;
        this.commands = commands;
        this.final_ = final_;
    }

    public String getAnchor() {
        return this.anchor;
    }

    public RestApiCommands getCommands() {
        return commands;
    }

    public boolean getFinal() {
        return final_;
    }

    public List<Modification> getModifications() {
        return this.modifications;
    }
}
