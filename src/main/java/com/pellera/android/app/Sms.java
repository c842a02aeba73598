/*
 * Mutable bean for one text message: creation value, folder, number, body and a string metadata
 * map, all held as strings or maps and all null until set.
 */
package com.pellera.android.app;

import java.util.Map;

public final class Sms {
    /**
     * This is the value SmsModification copies into its result.
     */
    private String created;
    /**
     * Held as a plain string; nothing here checks it against the SmsFolder names.
     */
    private String folder;
    private Map<String, String> metadata;
    private String number;
    private String text;

    public Sms() {
    }

    public String getCreated() {
        return created;
    }

    public String getFolder() {
        return folder;
    }

    public Map<String, String> getMetadata() {
        return metadata;
    }

    public String getNumber() {
        return number;
    }

    public String getText() {
        return text;
    }

    public void setCreated(String created) {
        this.created = created;
    }

    public void setFolder(String folder) {
        this.folder = folder;
    }

    public void setMetadata(Map<String, String> metadata) {
        this.metadata = metadata;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public void setText(String text) {
        this.text = text;
    }
}
