/*
 * Mutable holder for a batch of modifications plus a final flag, with setters and a no-argument
 * constructor so it can be filled field by field.
 */
package com.pellera.android.app;

import java.util.List;

public final class ServerModificationsResponse {
    private boolean final_;
    private List<Modification> modifications;

    public ServerModificationsResponse(boolean final_, List<Modification> modifications) {
        this.final_ = final_;
        this.modifications = modifications;
    }

    public ServerModificationsResponse() {
        // Defaults to not final with a null list, not an empty one, so readers must handle a null
        // getModifications.
        this(false, null);
    }

    public boolean getFinal() {
        return final_;
    }

    public List<Modification> getModifications() {
        return modifications;
    }

    public void setFinal(boolean final_) {
        this.final_ = final_;
    }

    public void setModifications(List<Modification> modifications) {
        this.modifications = modifications;
    }
}
