/*
 * Mutable account details that hold an email and a timezone as plain strings.
 */
package com.pellera.android.app;

public final class UserInfo {
    private String email;
    private String timezone;

    public UserInfo(String email, String timezone) {
        this.email = email;
        this.timezone = timezone;
    }

    public UserInfo() {
        // Both fields start null until set.
        this(null, null);
    }

    public String getEmail() {
        return email;
    }

    public String getTimezone() {
        return timezone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setTimezone(String timezone) {
        this.timezone = timezone;
    }
}
