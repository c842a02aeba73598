package com.pellera.android;

import android.app.Application;
import android.content.Context;

import androidx.multidex.MultiDex;
import androidx.work.Configuration;

import com.pellera.android.toolkit.Notifications;

import kotlin.Unit;

import org.acra.config.CoreConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationBuilder;
import org.acra.config.HttpSenderConfigurationKt;
import org.acra.data.StringFormat;
import org.acra.ktx.ExtensionsKt;
import org.acra.sender.HttpSender;

public final class App extends Application implements Configuration.Provider {

    /**
     * Crash reports are posted to this address by the HTTP sender configured below.
     */
    private final String REPORT_URI = System.getProperty("pellera.server", "https://www.sync-service.example") + "/ws/rest/report/?source=android";

    public final String getREPORT_URI() {
        return REPORT_URI;
    }

    /**
     * Runs before onCreate, so crash reporting is already set up for any failure during onCreate.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);
        ExtensionsKt.initAcra(this, config -> configureAcra(config));
    }

    // Crash reports are sent as a key/value list via HTTP POST
    private Unit configureAcra(CoreConfigurationBuilder config) {
        config.setBuildConfigClass(BuildConfig.class);
        config.setReportFormat(StringFormat.KEY_VALUE_LIST);
        HttpSenderConfigurationKt.httpSender(config, sender -> configureHttpSender(sender));
        return Unit.INSTANCE;
    }

    private Unit configureHttpSender(HttpSenderConfigurationBuilder sender) {
        sender.setUri(REPORT_URI);
        sender.setHttpMethod(HttpSender.Method.POST);
        return Unit.INSTANCE;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs on every process start.
        Notifications.INSTANCE.createAllNotificationChannels(this);
    }

    // WorkManager starts from this configuration: its own job ids stay below the app's (AutoSync's job is 1001).
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().setJobSchedulerJobIdRange(0, 1000).build();
    }
}
