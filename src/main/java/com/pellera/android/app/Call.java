/*
 * Mutable call record with string time, number and category, a long duration and a
 * string-to-string metadata map. There is no explicit constructor, so every field starts at null
 * or 0 until a setter is called.
 */
package com.pellera.android.app;

import java.util.Map;

/**
 * Phonecall.
 */
public final class Call {
    private String time;
    private String number;
    private String category;
    private long duration;
    private Map<String, String> metadata;

    public final String getCategory() {
        return category;
    }

    public final long getDuration() {
        return duration;
    }

    public final Map<String, String> getMetadata() {
        return metadata;
    }

    public final String getNumber() {
        return number;
    }

    public final String getTime() {
        return time;
    }

    public final void setCategory(String value) {
        category = value;
    }

    public final void setDuration(long value) {
        duration = value;
    }

    public final void setMetadata(Map<String, String> map) {
        // Stores the caller's map reference itself, so later changes to that map show through
        // getMetadata.
        metadata = map;
    }

    public final void setNumber(String value) {
        number = value;
    }

    public final void setTime(String value){
        time = value;
    }
}
