/*
 * A mutable set of six per-kind item counts (contacts, events, tasks, notes, SMS, phone calls) for
 * data held on the server. The no-argument constructor routes through the mask constructor with
 * every bit set, which zeroes all six counts. The setters change any count afterwards with no
 * range check, so negative values are accepted.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.DefaultConstructorMarker;

public class RestDataOnServerInfo {
    private int contactCount;
    private int eventCount;
    private int taskCount;
    private int noteCount;
    private int smsCount;
    private int phoneCallCount;

    public RestDataOnServerInfo() {
        // Mask 63 is binary 111111, one bit per count, so all six counts become 0 whatever values
        // are passed.
        this(0, 0, 0, 0, 0, 0, 63, null);
    }

    public final int getContactCount() {
        return this.contactCount;
    }

    public final int getEventCount() {
        return this.eventCount;
    }

    public final int getNoteCount() {
        return this.noteCount;
    }

    public final int getPhoneCallCount() {
        return this.phoneCallCount;
    }

    public final int getSmsCount() {
        return this.smsCount;
    }

    public final int getTaskCount() {
        return this.taskCount;
    }

    public final void setContactCount(int contactCount) {
        this.contactCount = contactCount;
    }

    public final void setEventCount(int eventCount) {
        this.eventCount = eventCount;
    }

    public final void setNoteCount(int noteCount) {
        this.noteCount = noteCount;
    }

    public final void setPhoneCallCount(int phoneCallCount) {
        this.phoneCallCount = phoneCallCount;
    }

    public final void setSmsCount(int smsCount) {
        this.smsCount = smsCount;
    }

    public final void setTaskCount(int taskCount) {
        this.taskCount = taskCount;
    }

    public RestDataOnServerInfo(int contactCount, int eventCount, int taskCount, int noteCount, int smsCount, int phoneCallCount) {
        this.contactCount = contactCount;
        this.eventCount = eventCount;
        this.taskCount = taskCount;
        this.noteCount = noteCount;
        this.smsCount = smsCount;
        this.phoneCallCount = phoneCallCount;
    }

    // Each set bit in mask replaces the matching argument with its default value.
    public RestDataOnServerInfo(int contactCount, int eventCount, int taskCount, int noteCount, int smsCount, int phoneCallCount, int mask, DefaultConstructorMarker marker) {
        // Bits map in parameter order: 1 contacts, 2 events, 4 tasks, 8 notes, 16 SMS, 32 phone
        // calls. For example, mask 5 zeroes contactCount and taskCount and keeps the other four
        // arguments.
        this((mask & 1) != 0 ? 0 : contactCount, (mask & 2) != 0 ? 0 : eventCount, (mask & 4) != 0 ? 0 : taskCount, (mask & 8) != 0 ? 0 : noteCount, (mask & 16) != 0 ? 0 : smsCount, (mask & 32) != 0 ? 0 : phoneCallCount);
    }
}
