package com.pellera.android;

import A2.u_2;

import P.a_2;
import P.b_2;

import android.app.Application;
import android.content.Context;

import com.pellera.android.toolkit.Notifications;

import j3.f_2;
import j3.i_2;
import j3.j_2;

import org.acra.data.StringFormat;
import org.acra.sender.HttpSender;

public final class App extends Application {

    /**
     * Crash reports are posted to this address by the HTTP sender configured below.
     */
    private final String REPORT_URI = "https://www.sync-service.example/ws/rest/report/?source=android";

    public final String getREPORT_URI() {
        return REPORT_URI;
    }

    /**
     * Runs before onCreate, so crash reporting is already set up for any failure during onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        b_2.k(this);
        o3.a_2.a(this, config -> configureAcra((f_2) config));
    }

    // Crash reports are sent as a key/value list via HTTP POST
    private u_2 configureAcra(f_2 config) {
        config.F(a_2.class);
        config.H(StringFormat.KEY_VALUE_LIST);
        j_2.a(config, sender -> configureHttpSender((i_2) sender));
        return u_2.a;
    }

    private u_2 configureHttpSender(i_2 sender) {
        sender.t(REPORT_URI);
        sender.s(HttpSender.Method.POST);
        return u_2.a;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on every process start.
        Notifications.INSTANCE.createAllNotificationChannels(this);
    }
}
