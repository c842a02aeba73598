/*
 * Lists six folders for text messages, from inbox to failed.
 */
package com.pellera.android.app;

public enum SmsFolder {
    INBOX,
    SENT,
    DRAFT,
    OUTBOX,
    QUEUED,
    FAILED
}
