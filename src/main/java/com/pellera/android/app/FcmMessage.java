/*
 * Message that also carries display options: whether to show a popup, and a user action with a
 * redirect URL and a redirect open value. title and message must be non-null, the other three
 * strings may be null, and every field is fixed at construction.
 */
package com.pellera.android.app;

import kotlin.jvm.internal.Intrinsics;

public final class FcmMessage extends Message {
    private final boolean showPopup;
    private final String userAction;
    private final String userActionRedirectOpen;
    private final String userActionRedirectUrl;

    public FcmMessage(String title, String message, boolean showPopup, String userAction, String userActionRedirectUrl, String userActionRedirectOpen) {
        super(title, message);
        // These checks run after both values have already reached Message's constructor.
        Intrinsics.checkNotNullParameter(title, "title");
        Intrinsics.checkNotNullParameter(message, "message");
        this.showPopup = showPopup;
        this.userAction = userAction;
        this.userActionRedirectUrl = userActionRedirectUrl;
        this.userActionRedirectOpen = userActionRedirectOpen;
    }

    public final boolean getShowPopup() {
        return this.showPopup;
    }

    public final String getUserAction() {
        return this.userAction;
    }

    public final String getUserActionRedirectOpen() {
        return this.userActionRedirectOpen;
    }

    public final String getUserActionRedirectUrl() {
        return this.userActionRedirectUrl;
    }
}
