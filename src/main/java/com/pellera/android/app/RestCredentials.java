package com.pellera.android.app;

/**
 * Username and password of a user or device for Basic authentication; either may be null (the
 * user's password is dropped after log-in).
 */
public class RestCredentials {
    private String username;
    private String password;

    public RestCredentials(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public final String getUsername() {
        return this.username;
    }

    public final String getPassword() {
        return this.password;
    }

    public final void setUsername(String username) {
        this.username = username;
    }

    public final void setPassword(String password) {
        this.password = password;
    }
}
